/*
 * Shows one line of editable text as an optional label above a bordered box, and hands editing to
 * the owning screen. setText stores the full text and derives displayText, masked with asterisks
 * for password input and cut to its first wrapped line with an ellipsis when too long; paint draws
 * only displayText. handleKey opens the owner's text input and sets busy, and onResult clears busy
 * and, for non-null input, stores the new text.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public class TextFieldItem extends FormItem implements KeyHandler {

    private Font font;
    private Font labelFont;
    private int baseline;
    private int textOffset;
    private String text = "";
    /**
     * Shortened and possibly masked form of text that paint draws; getText still returns the full
     * text.
     */
    private String displayText = "";
    private int inputType;
    private String label;
    private int maxChars;
    private int totalHeight;
    private int boxHeight;
    /**
     * Set while the owner's input editor is open, so further keys do not open it again.
     */
    private boolean busy = false;
    
	/** Creates a new instance of TextField. */
    public TextFieldItem(
    		int x, int y, int width, int height, int marginleft, int margintop,
    		BaseScreen target, Font font, int inputType, int maxChars, String label, Font labelFont) {
        super(x, y, width, height, marginleft, margintop, target);
        if (font != null) {
        	this.font = font;
        } else {
        	this.font = MediaPlayerHelper.defaultFont;
        }
        if (labelFont != null) {
        	this.labelFont = labelFont;
        } else {
        	this.labelFont = MediaPlayerHelper.defaultFont;
        }
        this.inputType = inputType;
        this.maxChars = maxChars;
		if (label != null && label.length() > 0) {
			// The stored label gets a trailing colon, and an empty label is treated as none.
			this.label = label +":";
		}
		this.boxHeight = this.font.getHeight() + 4;
		if (label!=null && label.length()>0) {
			// With a 14-pixel font the box is 18 pixels high, and the total is 33 with a label or
			// 19 without.
			this.totalHeight = this.font.getHeight() + this.boxHeight + 1;
		} else {
			this.totalHeight = this.boxHeight + 1;
		}
		this.baseline = MediaPlayerHelper.getFontSpan(this.font);
		// The text baseline sits 3 pixels below the box top plus the font span.
		this.textOffset = this.baseline + 3;
    }

    public void setText(String text) {
    	if (text != null) {
    		this.text = text;
    	} else {
    		this.text = "";
    	}
    	String s = null;
    	// Password text is replaced by one asterisk per character, so abc displays as ***.
    	if (inputType == TextField.PASSWORD) {
    		char[] chars = this.text.toCharArray();
    		for (int i=0; i<chars.length; i++) {
    			chars[i] = '*';
    		}
    		s = String.valueOf(chars);
    	} else {
    		s = this.text;
    	}
    	String[] lines = TextUtils.wrapText(
				s, font, availableWidth - kind - marginRight - marginBottom - 1,
				availableWidth - kind - marginRight - marginBottom - 1, false);
		// Only the first wrapped line is kept when the text needs more: its last three characters
		// give way to an ellipsis. Math.max keeps a first line shorter than three characters from
		// a negative substring end.
		if (lines.length < 2) {
			this.displayText = s;
		} else {
			String first = lines[0];
			this.displayText = first.substring(0, Math.max(0, first.length() - 3)) + "...";
		}
		requestRepaint(); 
    }

    public String getText() {
		return this.text;
    }

    public void paint(Graphics g) {
    	int t = this.index;
        g.setFont(font);
        if (label!=null && label.length()>0) {
        	g.setColor(0x000000);
        	g.setFont(labelFont);
        	g.drawString(label, kind+marginRight, t + marginLeft + baseline, Graphics.LEFT | Graphics.BASELINE);
        	// The box is drawn below the label, moved down by the label font's height.
        	t += labelFont.getHeight();
        }
        // draw the text box
        if (selected) {
    		if (pressed) g.setColor(0x336699);
    		else g.setColor(0x6699CC);
    		// Selected boxes fill blue, darker while pressed, and others fill white; every box
    		// then gets a black border.
    		g.fillRect(kind+marginRight, t + marginLeft,
    				availableWidth-kind-marginRight-marginBottom-1, boxHeight);
        } else {
        	g.setColor(0xffffff);
    		g.fillRect(kind+marginRight, t + marginLeft, availableWidth-kind-marginRight-marginBottom-1,
    				boxHeight);
        }
        g.setColor(0x000000);
        g.drawRect(kind+marginRight, t + marginLeft,
				availableWidth-kind-marginRight-marginBottom-1, boxHeight);

        // draw the text on the text box
        if (selected)
            g.setColor(0xffffff);
        else
            g.setColor(0x000000);
        g.setFont(font);
        // Text is drawn 4 pixels in from the box's left edge.
        g.drawString(displayText, kind+marginRight+4, t + marginLeft + textOffset, Graphics.LEFT | Graphics.BASELINE);
    }
    
    /* ************ widget methods   *******************/

    /** Tells if the widget is focusable. **/
    public boolean isFocusable() {
		return true;
	}

    /** Handles a key event. **/
    public boolean handleKey(int keyCode, int type) {
    	boolean handled = false;
    	// FIRE or digit keys 1-9 open the editor, but only while selected. busy prevents reopening
    	// it until onResult runs. The method returns false either way.
    	if (((type == Canvas.FIRE)||
    			(Canvas.KEY_NUM1 <= keyCode && keyCode <= Canvas.KEY_NUM9))
    			&& isSelected() && !busy) {
    		busy = true;
    		this.owner.showTextInput(
    				null, this, label, this.text, maxChars, inputType, false, null, null, false);
    	}
    	return handled;
    }

    public int getPreferredHeight() {
		return totalHeight + marginLeft + marginTop;
    }
    
    /**
     * Both branches clear busy so the editor can open again; only non-null text replaces the value
     * and repaints.
     */
    public void onResult(String text) {
		if (text != null) {
			this.busy = false;
			this.setText(text);
		} else {
			this.busy = false;
		}
    }
    
}
