package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An item within a menu
 */
public class MenuItem {
	// Types
	
	/** Normal menu item */
	private static final int TYPE_ITEM = 1;
	
	/** Separator */
	private static final int TYPE_SEPARATOR = 2;
	
	// Identifiers
	
	/** Menu item identifier */
	public int id = -1;
	
	/** Menu item value */
	public int value = 0;
	
	/** Menu entry */
	public String label = "";
	
	/** Type */
	public int type = TYPE_SEPARATOR;
	
	/** Define if item is checked */
	public boolean checked = false;
	
	/** Top position of item */
	public int top = 0;
	
	/** Bottom position of item */
	public int bottom = 0;
	
	/** Should the item be painted using the enabled or disabled color scheme */
	public boolean enabled = true;
	
	/** Label lines */
	public String[] lines;
	
	/** Width */
	public int width = 0;
	
	/** Height */
	public int height = 0;
	
	/** 
	 * The height of each line label (pixel) 
	 */
	public int lineHeight = 0;
	
	/** The image of item */
	private Image icon;

	/** overlay of icon image */
	private Image overlay;
	
	/** The x of the overlay */
	private int overlayX;

	/** The y of the overlay */
	private int overlayY;
	
	/** Define if focus is on item */
	private boolean focused;
	
	/** Define if arrow exists in item */
	private boolean hasArrow;
	
	/** The height of the arrow */
	private int arrowHeight;
	
	/** The width of the arrow */
	private int arrowWidth;
	
	/**
	 * Creates a separator
	 */
	public MenuItem() {
		this.type = TYPE_SEPARATOR;
	}
	
	/**
	 * Default constructor
	 * 
	 * @param id The identifier
	 * @param label The menu item label
	 */
	public MenuItem(int id, String label) {
		this(id, label, false, false);
	}
	
	/**
	 * Default constructor
	 * 
	 * @param id The identifier
	 * @param label The menu item label
	 * @param icon The icon
	 * @param enabled Define if item should be enable
	 * @param hasArrow Is item has arrow?
	 */
	public MenuItem(int id, String label, Image icon, boolean enabled, boolean hasArrow) {
		this(id, label);
		
		this.icon = icon;
		this.enabled = enabled;
		this.hasArrow = hasArrow;
	}
	
	/**
	 * Default constructor
	 * 
	 * @param id The identifier
	 * @param label The menu item label
	 * @param icon The icon
	 * @param overlay The overlay of the icon
	 * @param x The x of the overlay
	 * @param y The y of the overlay
	 * @param enabled Define if item should be enable
	 * @param hasArrow Is item has arrow?
	 */
	public MenuItem(int id, String label, Image icon, Image overlay, int x, int y, boolean enabled, boolean hasArrow) {
		this(id, label, icon, enabled, hasArrow);
		
		this.overlay = overlay;
		this.overlayX = x;
		this.overlayY = y;
	}
	
	/**
	 * Default constructor
	 * 
	 * @param id The identifier
	 * @param label The menu item label
	 * @param checked Does the menu item have a checkmark?
	 * @param hasArrow Is item has arrow?
	 */
	public MenuItem(int id, String label, boolean checked, boolean hasArrow) {
		this.type = TYPE_ITEM;
		this.id = id;
		this.label = label;
		this.checked = checked;
		this.hasArrow = hasArrow;
	}
	
	/**
	 * Lays out the item
	 * 
	 * @param width The full width of the item
	 */
	public void layout(Font font, int width) {
		if (type == TYPE_ITEM) {
			if (label != null) {
				int maxLines = 0;
				int iconGap = 0;
				int iconWidth = 0;
				int iconHeight = 0;
				int iconPadding = 6;
				
				int labelWidth = 0;
				
				boolean useIcon = false;
				
				if (icon != null) {
					useIcon = true;
					iconHeight = icon.getHeight();
					iconWidth = icon.getWidth();
					
					if (iconWidth > 0) {
						// The icon takes its width plus 6 pixels of padding and a further 4 pixel
						// gap from the label width.
						iconWidth += iconPadding;
						iconGap = iconPadding - 2;
					}
				}
									
				if (useIcon && iconHeight > font.getHeight()) {
					// set menu item height with space
					
					this.lineHeight = iconHeight + 4;
				} else {
					// set menu item height using the font height
					
					this.lineHeight = font.getHeight() + 2;
				}
				
						
				// ensure that item height can be divided by 2, for centralize
				if (this.lineHeight % 2 != 0) {
					this.lineHeight++;
				}
				
				
				// calculate the width of lable
				labelWidth = width - iconWidth - iconGap - 12;
				
				this.lines = TextUtils.wrapText(this.label, font, labelWidth, labelWidth, true);
				
				maxLines = 0;
				
				if (this.lines != null) {
					// calculate the height of lable lines
					
					this.height = this.lines.length * this.lineHeight;
					
					// The width is taken from the first wrapped line only.
					this.width = iconWidth + font.stringWidth(this.lines[0]);
					
					if (this.hasArrow) {
						// assign arrow height
						this.arrowHeight = 9;
						
						// assign arrow width
						this.arrowWidth = 6;
								
						// calculate total width of list item
						this.width += this.arrowWidth;
					} 
					

				} else {
					this.height = this.lineHeight;
				}
			}
		} else {
			// calculate the height for the separator line
			this.height = font.getHeight() / 4;
			
			// ensure that the height is odd
			if (this.height % 2 == 0) {
				this.height--;
			}				
		}
	}
	
	/**
	 * Paints the item
	 * 
	 * @param g Graphics to paint onto 
	 * @param originalTop The initial position for drawing
	 * @param font Font to paint with
	 * @param right Distance from the right of the canvas
	 * @param left Distance from the left of the canvas
	 * @param width The full width of the canvas
	 * @return The ending top position
	 */
	public int paint(Graphics g, int originalTop, Font font, int right, int left, int width, boolean pressed, boolean isFocusOnList) {
		int top = originalTop;
		
		this.top = top;
		// top and bottom are recorded on each paint; isVisible relies on them being up to date.
		this.bottom = originalTop + this.height;

		if (type == TYPE_ITEM) {
			paintSelection(g, originalTop, (width) - 3, pressed, left);

			g.setFont(font);
			
			int vOffset = originalTop + 1;
			
			int hOffset;

			int leftOffset = 6;
			
			if (this.hasArrow) {
				// The arrow is centred in the first line; an even margin is moved down by one
				// pixel.
				int arrowMarginTop =  (this.lineHeight - this.arrowHeight) / 2;
				
				if (arrowMarginTop % 2 == 0) {
					arrowMarginTop += 1;
				}
			
				int vertex1y = originalTop + arrowMarginTop;
				int vertex3y = vertex1y + this.arrowHeight - 1;
				
				// The triangle points right: two vertices on the left edge and the tip at the
				// vertical middle.
				int vertex2y = vertex1y + (this.arrowHeight / 2);
				int vertex1x = left + (width - this.arrowWidth - 2);
				int vertex2x = vertex1x + this.arrowWidth - 2;

				if (this.focused) {
					g.setColor(0xFFFFFF);
				} else {
					g.setColor(0x000000);
				}	

				TextUtils.fillTriangle(g, vertex1x, vertex1y, vertex1x, vertex3y, vertex2x, vertex2y);
			}
			
			hOffset = 0;
			
			if (this.icon != null) {
				int x = left + 6;
				int orgin = Graphics.LEFT | Graphics.TOP;
				int iconHeight = this.icon.getHeight();
				int icontTop = originalTop + ((this.lineHeight - iconHeight) / 2);

				// The text offset uses the icon height rather than its width, so it only lines up
				// for square icons.
				hOffset += iconHeight + 4;

				g.drawImage(this.icon, x, icontTop, orgin);
				
				// icon is higher than the text
				if (font.getHeight() < iconHeight) {
					// When the icon is taller than the font, the text is centred against the icon
					// instead of the top of the line.
					vOffset = icontTop + (iconHeight  - font.getHeight()) / 2;
				}

				if (this.overlay != null) {
					g.drawImage(this.overlay, x + this.overlayX, icontTop + this.overlayY, orgin);
				}
			}				

			// check if current menu item is enable
			if (this.enabled) {
				// menu item on focus
				if (this.focused) {
					g.setColor(0xFFFFFF);
				}
				// menu item not on focus
				else {
					g.setColor(0x000000);
				}
			}
			// menu item is disabled
			else {
				g.setColor(0xA8A8A8);
			}

			for (int i = 0; i < this.lines.length; i++) {
				g.drawString(this.lines[i], left + leftOffset + hOffset, vOffset, Graphics.LEFT | Graphics.TOP);	
				
				vOffset += this.lineHeight;
				top += this.lineHeight;

			}
		} else if (type == TYPE_SEPARATOR) {
			g.setColor(0x999999);
			g.drawLine(left + 6, top + this.height / 2, left + 6 + (width - 12), top + this.height / 2);

			top += this.height;
		}
		
		return top;
	}
	
	/**
	 * Draws the selection
	 * 
	 * @param g Graphics to paint onto
	 * @param top The top of the item
	 * @param fullWidth The width of the selection
	 * @param pressed Whether the item is pressed
	 * @param left The left of the item
	 */
	private void paintSelection(Graphics g, int top, int fullWidth, boolean pressed, int left) {
		if (this.focused) {
			int colour;

			// Select colour
			if (pressed) {
				colour = 0x336699;
			}
			// Normal shade
			else {
				colour = 0x6699CC;
			}

			g.setColor(colour);
			g.fillRect(left + 2, top, fullWidth, this.height);
			
			g.setColor(0xFFFFFF);			
		} else {
			g.setColor(0x000000);
		}
	}
	
	/**
	 * Sets whether the item is selected
	 * 
	 * @param selected Is item selected?
	 */
	public void setFocused(boolean selected) {
		this.focused = selected;
	}
	

	/**
	 * Check whether item is visible
	 * 
	 * @return True if it's visible, otherwise return false
	 */
	public boolean isVisible(int vScrollOffset, int viewHeight, int index) {
		// An item counts as visible only if its bottom is in the view and its top is strictly
		// below index.
		return this.bottom <= vScrollOffset + viewHeight && this.top > index;
	}
	
	/**
	 * Check whether has arrow
	 * 
	 * @return True if founded, otherwise return false
	 */
	public boolean hasArrow() {
		return this.hasArrow;
	}
}
