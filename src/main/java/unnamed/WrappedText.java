/*
 * Form item that wraps a string once, at construction, into lines sized from the parent screen
 * width and margins, and paints them in black one font height apart. Without a font it uses the
 * device default. It takes no focus and handles no keys, and its preferred height is the wrapped
 * text plus two margins.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class WrappedText extends FormItem {
    private String text;
    private Font font;
    private int textHeight;
    private int lineHeight;
    private String[] lines;

    public WrappedText(int x, int y, int lm, int tm, int rm, int bm, BaseScreen screen, String text,
            Font font) {

        super(x, y, lm, tm, rm, bm, screen);

        this.text = text;
        if (font != null) {
            this.font = font;
        } else {
            this.font = Font.getDefaultFont();
        }

        layoutText();
    }

    /**
     * The wrap width comes from the screen width less 6 pixels and the right and bottom margins.
     * availableWidth holds that width.
     */
    private void layoutText() {

        lineHeight = font.getHeight();

        availableWidth = parentScreen.getScreenWidth() - 5
                - 1;
      
        lines = TextUtils.wrapText(text, font, availableWidth
                - marginRight - marginBottom, availableWidth - marginRight - marginBottom, true);
        // textHeight feeds getPreferredHeight; for example, 4 lines of 14 px give 56.
        textHeight = lines.length * lineHeight;

        
    }

    public void paint(Graphics g) {

        if (text != null && text.length() > 0) {

            // Drawing starts at index plus marginLeft, the same margin that getPreferredHeight
            // adds.
            int y = index + marginLeft;

            g.setFont(font);
            g.setColor(0x000000);
            int DepthCenterOffset = 0;
            int m = marginRight;
            // horizontally centred anchors
            if (x == (Graphics.TOP | Graphics.HCENTER) || x == (Graphics.BASELINE | Graphics.HCENTER)
                    || x == (Graphics.BOTTOM | Graphics.HCENTER) || x == (Graphics.VCENTER | Graphics.HCENTER)) {
                // For a centred anchor, the x position moves left by half the scrollbar space,
                // rounded up to an even width, and the right margin is dropped. For example, 7 px
                // of scrollbar space becomes 8, giving an offset of 4.
                int width = BaseScreen.getScrollbarSpace();
                if(width % 2 != 0){
                  width++;
                }
                DepthCenterOffset = width / 2;
                m = 0;
            }

            for (int i = 0; i < lines.length; i++) {
                // The x field is passed as the anchor and kind as the base x coordinate.
                g.drawString(lines[i], kind + m - DepthCenterOffset, y, x);
                y += lineHeight;
            }
        }
    }
    
    public boolean isFocusable() {
        return false;
    }

    public boolean handleKey(int keycode, int command) {
        return false;
    }

    public int getPreferredHeight() {
        return textHeight + marginLeft + marginTop;
    }
}
