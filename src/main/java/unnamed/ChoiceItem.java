/*
 * Draws and toggles one selectable row of a form: a checkbox, a radio button, or a menu entry with
 * optional state images, followed by word-wrapped text. The constructors measure the font, derive
 * the box size and row height, and wrap the text to the width left beside the indicator. The menu
 * constructor then stores the images and wraps again, because the first wrap ran while they were
 * still null. handleKey flips or sets the checked state, and paint reads checked, disabled,
 * selected, pressed and linkStyle to choose colours, the indicator and the text layout.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChoiceItem extends FormItem {

	// check mode types
	public final static int TYPE_CHECKBOX = 1;
	public final static int TYPE_RADIO = 2;
	public final static int TYPE_MENUITEM = 3;

    private String[] lines;
    private int fontHeight;
    private int ascent;
    private int rowHeight;		// vertical spacing between each text row
    /**
     * Height of the whole wrapped text, lines.length times rowHeight; paint uses it for the
     * highlight bar and getPreferredHeight adds the margins to it.
     */
    private int textHeight;

    private Font font;

    private int mode;
    private int boxSize;
    private boolean checked;
    private boolean disabled;

    private Image uncheckedImage;
    private Image checkedImage;
    private Image disabledImage;
    /**
     * When set, paint skips the full-width bar and instead highlights each line under its own
     * text, in link colours.
     */
    private boolean linkStyle;
    
    /** Creates a new instance of a ChoiceItem. **/
    public ChoiceItem(int x, int y, int width, int height,
    		int marginleft, int margintop,
    		BaseScreen target, Font font, int mode, String text) {
        super(x, y, width, height, marginleft, margintop, target);

        if (font != null)
        	this.font = font;
        else {
        	// Without a caller font, falls back to the helper's font for its current size setting.
        	this.font = MediaPlayerHelper.getFontForSize(MediaPlayerHelper.getFontSize());
        }
        // font size
        this.ascent = MediaPlayerHelper.getFontSpan(this.font);
        this.fontHeight = this.font.getHeight();
        this.rowHeight = this.fontHeight + 4;
        // The box is three quarters of the font height, rounded down to an even number: a 15-pixel
        // font gives 11, which becomes 10.
        this.boxSize = fontHeight * 3 / 4;
        if (boxSize % 2 != 0) boxSize--; // boxSize has to be divisible by 2

        // check mode
        this.mode = mode;

        // Six pixels of the screen width are excluded, so a 240-pixel screen gives 234; the wrap
        // widths below start from this.
        this.availableWidth = parentScreen.getScreenWidth() - 5 - 1;

        // In this constructor the images are still null, so the text wraps beside the box even in
        // menu mode.
        wrapText(text);
        this.textHeight = this.lines.length * this.rowHeight;
    }

	/**
	 * Both width arguments are equal, so every line gets the same width: availableWidth less
	 * marginRight, marginBottom, a 4-pixel gap and the indicator width. With availableWidth 234,
	 * margins of 2 and 0 and boxSize 10, lines may be 218 pixels wide.
	 */
	private void wrapText(String text) {
		// wrap menu item text
		if (mode  == TYPE_MENUITEM && uncheckedImage != null) {
			lines = TextUtils.wrapText(text, font,
					availableWidth - marginRight - marginBottom - 4 - uncheckedImage.getWidth(),
					availableWidth - marginRight - marginBottom - 4  - uncheckedImage.getWidth(), true);
		} else {
			lines = TextUtils.wrapText(text, font,
					availableWidth - marginRight - marginBottom - 4 - boxSize,
					availableWidth - marginRight - marginBottom - 4  - boxSize, true);
		}
	}

	/** Creates a new instance of a menu ChoiceItem. **/
    public ChoiceItem(int x, int y, int width, int height,
    		int marginleft, int margintop,
    		BaseScreen target, Font font,
    		Image unchecked, Image checked, Image disabled, String text) {
    	this(x, y, width, height, marginleft, margintop, target, font, TYPE_MENUITEM, text);

    	this.uncheckedImage = unchecked;
    	this.checkedImage = checked;
    	this.disabledImage = disabled;

    	// Missing checked or disabled images fall back to the unchecked one, so once an unchecked
    	// image is given, paint has an image for every state.
    	if (uncheckedImage != null && checkedImage == null) {
    		checkedImage = uncheckedImage;
    	}

    	if (uncheckedImage != null && disabledImage == null) {
    		disabledImage = uncheckedImage;
    	}

    	// wrap menu item text
		wrapText(text);

		// font size
        if (uncheckedImage != null) {
        	// figure out row height
        	rowHeight = uncheckedImage.getHeight() + 4;
        	// The row is the taller of image and font plus 4: a 20-pixel image with a 16-pixel
        	// font gives 24, while a 10-pixel image gives 20.
        	if (rowHeight < this.font.getHeight() + 4) {
        		rowHeight = this.font.getHeight() + 4;
        	}
        } else {
        	this.rowHeight = this.fontHeight + 4;
        }

        // Recomputed because the rewrap may have changed the line count and the row height may
        // have changed.
        this.textHeight = lines.length * rowHeight;
    }

    /**
     * Sets the state directly, with no mode or disabled check, and requests a repaint.
     */
    public void setChecked(boolean checked) {
		this.checked = checked;
		requestRepaint();
    }

    public boolean isChecked() {
    	return this.checked;
    }

    /**
     * Draws a grey outline when disabled and a black one otherwise, fills the inside white, and
     * when checked draws an orange cross whose two diagonals are each three adjacent lines thick,
     * inset 3 pixels from the edge.
     */
    private void drawCheckbox(Graphics g, int l, int t) {
    	if (disabled)
    		g.setColor(0xA8A8A8);
    	else
    		g.setColor(0x000000);
    	g.drawRect(l, t, boxSize, boxSize);
    	g.setColor(0xFFFFFF);
    	g.fillRect(l + 1, t + 1, boxSize - 1, boxSize - 1);
    	if (checked) {
    		g.setColor(0xFF6600);
    		g.drawLine(l + 3, t + 3, l + boxSize - 3, t + boxSize - 3);
    		g.drawLine(l + 4, t + 3, l + boxSize - 3, t + boxSize - 4);
    		g.drawLine(l + 3, t + 4, l + boxSize - 4, t + boxSize - 3);
    		g.drawLine(l + 3, t + boxSize - 3, l + boxSize - 3, t + 3);
    		g.drawLine(l + 3, t + boxSize - 4, l + boxSize - 4, t + 3);
    		g.drawLine(l + 4, t + boxSize - 3, l + boxSize - 3, t + 4);
    	}
    }

    /**
     * Draws a white disc with a grey or black outline and, when checked, an orange dot. With
     * boxSize 12, inset is 3 and adjust is 5, so the dot is 7 pixels wide and starts 3 pixels in.
     */
    private void drawRadio(Graphics g, int l, int t) {
    	g.setColor(0xFFFFFF);
    	g.fillRoundRect(l, t, boxSize, boxSize, boxSize, boxSize);
    	if (disabled)
    		g.setColor(0xA8A8A8);
    	else
    		g.setColor(0x000000);
    	g.drawRoundRect(l, t, boxSize, boxSize, boxSize, boxSize);
    	if (checked) {
    		g.setColor(0xFF6600);
    		int inset = boxSize / 4;
    		int adjust = (inset * 2) - 1;
    		g.fillRoundRect(l + inset, t + inset, boxSize - adjust, boxSize - adjust,
    				boxSize - adjust, boxSize - adjust);
    	}
    }

    /* ************ widget methods   *******************/

    public void setDisabled(boolean disabled) {
		// Only stores the flag; paint then greys the item and isFocusable reports false.
		this.disabled = disabled;
    }

    /** Handles a key event. **/
    public boolean handleKey(int keyCode, int type) {
    	boolean handled = false;
    	// Acts only on the fire action from a key other than the 5 key, and never while disabled.
    	if (!this.disabled && type == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
    		switch(this.mode) {
    		case TYPE_CHECKBOX:
    		case TYPE_MENUITEM:
    			this.checked = !this.checked;
    			handled = true;
    			break;
    		// A radio only turns on; pressing a checked radio leaves it checked and reports the
    		// key as unhandled.
    		case TYPE_RADIO:
    			if (!this.checked) {
    				this.checked = true;
    				handled = true;
    			}
    			break;
    		}
    	}
    	return handled;
    }

    /** Tells if the widget is focusable. **/
    public boolean isFocusable() {
		return !this.disabled;
	}

    /* ************ paint and layout methods   *******************/

    public void paint(Graphics g) {
		// t starts at this item's top coordinate and moves down as each text line is drawn.
		int t = this.index;
		if (selected) {
			// A pressed menu item gets the darker blue.
			if (mode == TYPE_MENUITEM && pressed) {
				g.setColor(0x336699);
			} else {
				g.setColor(0x6699CC);
			}
			if (!linkStyle) {
			g.fillRect(kind+marginRight-1, t+marginLeft, availableWidth-kind-marginRight-marginBottom+2,
					this.textHeight-2);
			}
		}
		// draw checkbox or radio button
		switch (mode) {
		case TYPE_CHECKBOX:
			// The box is centred vertically on the first text row: a 16-pixel font with a 12-pixel
			// box puts it 2 pixels down.
			drawCheckbox(g, kind+marginRight, t + marginLeft + (fontHeight - boxSize)/2);
			break;
		case TYPE_RADIO:
			drawRadio(g, kind+marginRight, t + marginLeft + (fontHeight - boxSize)/2);
			break;
		case TYPE_MENUITEM:
			Image img = null;
			if (disabled) {
				img = disabledImage;
			} else {
				img = checked ? checkedImage : uncheckedImage;
			}

			// Anchor 20 is TOP|LEFT, which aligns a multi-line item's image with its first row;
			// anchor 6 is VCENTER|LEFT, which centres a single-row image on half of textHeight.
			if (img != null) {
				// more than one row
				if (lines.length > 1) {
					g.drawImage(img,
						kind+marginRight,
						t + marginLeft + (fontHeight - uncheckedImage.getHeight())/2 + 1, 20);
				} else {
					// single row
					g.drawImage(img,
							kind+marginRight,
							t + marginLeft + this.textHeight/2 - 1, 6);
				}
			}
			break;
		}
		// draw text, highlight
		boolean center = false;
		int startOffset = 0;
		// Centring applies only to link-style items whose x is 65.
		if (linkStyle && x == 65)
			center = true;
		if (lines != null && lines.length > 0) {
			if (disabled)
				g.setColor(0xA8A8A8);
			else
				if (selected)
					g.setColor(0xFFFFFF);
				else {
					if (!linkStyle)
						g.setColor(0x000000);
					else
						g.setColor(0x336699);
				}
			// radio or checkbox
			int offset = 0;
			// Text starts after the indicator plus a 4-pixel gap; a menu item without an image
			// starts at the left edge.
			if (mode == TYPE_MENUITEM) {
				if (uncheckedImage != null) {
					offset = uncheckedImage.getWidth() + 4;
				}
			} else {
				offset = boxSize + 4;
			}
			g.setFont(this.font);
			String line1;
			for (int i = 0; i < lines.length; i++) {
				// In link style the colour is reset on every line, darker while pressed.
				if (linkStyle && pressed) {
					g.setColor(0x336699);
				} else if(linkStyle){
					g.setColor(0x6699CC);
				}
				// Half the leftover width: a 100-pixel line in 234 pixels of width gets
				// startOffset 67.
				if (center)
					startOffset = (availableWidth-font.stringWidth(lines[i]))/2;

				// A selected link highlights only the width of this line's text and draws it in
				// white.
				if (linkStyle) {
					if (selected) {
						g.fillRect(kind + marginRight + offset - 1+startOffset, t+marginLeft -1,
								font.stringWidth(lines[i]) + 1, fontHeight+3);
						g.setColor(0xffffff);
					} else
						g.setColor(0x336699);
				}
				line1 = lines[i];
				// The first line advances t by rowHeight, while later lines advance it only by
				// fontHeight.
				if (i == 0) {
					g.drawString(line1, kind+marginRight+offset+startOffset, t + marginLeft + ascent + (rowHeight - font.getHeight()) / 2,
							Graphics.LEFT | Graphics.BASELINE);
					t += rowHeight;
				}
				else {
					g.drawString(line1, kind+marginRight+offset+startOffset, t + marginLeft + ascent + (rowHeight - font.getHeight()) / 2,
							Graphics.LEFT | Graphics.BASELINE);
					t += fontHeight;
				}
			}
		}
    }

    public int getPreferredHeight() {
		return textHeight + marginLeft + marginTop;
    }
    public void setLinkStyle(boolean selected) {
    	this.linkStyle = selected;
    };
}
