/*
 * Draws a non-focusable form row with an image and, optionally, a text label to its right. The
 * constructors work out the row height as the larger of the image height and the font height (the
 * font counts only when there is text), and getPreferredHeight adds the margins. paint uses kind
 * and index as the drawing position and x as the image anchor.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageTextItem extends FormItem {

    private Image image;
    private String text;
    private int contentHeight;
    private Font font;
    private int textOffset;

    public ImageTextItem(int x, int y, int width, int height,
                         int marginLeft, int marginTop, BaseScreen owner, Image image) {
        super(x, y, width, height, marginLeft, marginTop, owner);
        this.image = image;
        contentHeight = image.getHeight();
    }

    /**
     * Without a font the shared default font is used; textOffset, taken from that font, sets how
     * far down the text baseline sits.
     */
    public ImageTextItem(int x, int y, int width, int height,
                         int marginLeft, int marginTop, BaseScreen owner, Image image, String text, Font font) {

        this(x, y, width, height, marginLeft, marginTop, owner, image);
        this.text = text;
        if (font != null) {
            this.font = font;
        } else {
            this.font = MediaPlayerHelper.defaultFont;
        }

        textOffset = MediaPlayerHelper.getFontSpan(this.font);

        // An image of height 16 with an 18-pixel font gives a contentHeight of 18; with no text it
        // stays 16.
        if (text != null) {
            if (this.font.getHeight() > contentHeight) {
                contentHeight = this.font.getHeight();
            }
        }

    }

    public void paint(Graphics graphics) {
        int w = 0;
        // Only for these anchor values, when kind equals half of resetContent(), the row is
        // shifted left by half of getScrollbarSpace() rounded up; for example 7 gives 4.
        if (x == 17 || x == 65 || x == 33 || x == 3) {
            if (owner != null && kind == (owner.getCanvasWidth() / 2)) {
                int scrWidth = BaseScreen.getScrollbarSpace();
                if (scrWidth % 2 != 0) {
                    scrWidth++;
                }
                w = scrWidth / 2;
            }
        }
        // Without an image nothing is drawn, not even the text.
        if (image != null) {
            // Here x is the anchor argument, kind the horizontal position and index plus
            // marginLeft the vertical one.
            graphics.drawImage(image, kind - w, index + marginLeft, x);

            if (text != null) {
                graphics.setColor(0);
                graphics.setFont(font);
                // The text is drawn in black, 4 pixels right of the image edge, with its baseline
                // one pixel below textOffset.
                graphics.drawString(text,
                    kind + image.getWidth() + 4 - w,
                    index + marginLeft + textOffset + 1,
                    Graphics.BASELINE | Graphics.LEFT);
            }
        }

    }

    /**
     * The row cannot take focus and consumes no keys, so navigation passes over it.
     */
    public boolean isFocusable() {
        return false;
    }

    public boolean handleKey(int keyCode, int type) {
        return false;
    }

    /**
     * marginLeft is added here because paint also uses it as a vertical offset.
     */
    public int getPreferredHeight() {
        return contentHeight + marginLeft + marginTop;
    }
}
