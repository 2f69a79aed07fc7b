/*
 * Paints one non-focusable row naming the selected roster contact, group or chat room. When there
 * are several entries, it also shows the names before and after the selected one beside orange
 * arrows. setupAndPaint stores the entries, position, font and colour and then paints at once; the
 * inherited index field carries the row's y coordinate. Entries are labelled the same way
 * throughout: the display name, "Groupe: " plus the label, or the room name in brackets.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ContactItem extends FormItem {

	private Vector items;
	private int height, baseline;
	private int highlightColor;
	private Object selected2;
	private Font font;

	public ContactItem(BaseScreen container, int width, int height) {
		super(0, 20, 0, 0, 0, 0, container);
		// visibleLength holds the row width used for truncation and layout.
		visibleLength = width;
		this.height = height;
	}

	public int getPreferredHeight() {
		return height;
	}

	public void paint(Graphics g) {
		int width = visibleLength, y = index;
		// Draw the background for this element
		MediaPlayerHelper.drawGradientBar(g, x, y, x + width, height + 1, 0xFFFFFF, 0xCECECE, false);
		g.setColor(0x999999);
		g.drawLine(x, y + height + 1, x + width - 1, y + height + 1);
		int infoLength;
		// infoLength is the arrow size, 6 less than the row height; a height of 20 gives 14.
		infoLength = height - 6;
		String text = null;
		if (selected2 instanceof RosterContact) text = ((RosterContact) selected2).displayName;
		else if (selected2 instanceof ContactGroup) text = "Groupe: " + ((ContactGroup) selected2).label;
		else if (selected2 instanceof ChatRoom) text = "[" + ((ChatRoom) selected2).name + "]";
		String fullText = text, name = null;
		if (items.size() > 1) {
			name = TextUtils.truncateText(font, width - (2 * infoLength), text);
		} else {
			name = TextUtils.truncateText(font, width, text);
		}
		g.setFont(font);
		// A single entry is drawn centred, with no arrows.
		if (items.size() == 1) {
			g.setColor(highlightColor);
			g.drawString(name, (width / 2), (y + baseline + 1), Graphics.BASELINE | Graphics.HCENTER);
		} else {
			String prevText, nextText;
			int prevIndex, nextIndex, infoX;
			infoX = 5;
			int selectedIndex;
			// 9999 marks a missing neighbour; selectedIndex stays 0 if no name matches.
			prevIndex = nextIndex = 9999;
			selectedIndex = 0;
			prevText = nextText = "";
			for (int p = 0; p < items.size(); p++) {
				text = null;
				Object item2 = items.elementAt(p);
				if (item2 instanceof RosterContact) text = ((RosterContact) item2).displayName;
				else if (item2 instanceof ContactGroup) text = "Groupe: " + ((ContactGroup) item2).label;
				else if (item2 instanceof ChatRoom) text = "[" + ((ChatRoom) item2).name + "]";
				// Matches are found case-insensitively against the full, untruncated name.
				if ((text != null) && text.toLowerCase().equals(fullText.toLowerCase())) selectedIndex = p;
			}
			for (int p = 0; p < items.size(); p++) {
				// The neighbours are the entries just before and after the selected one; the first
				// entry has no previous one, and the last has no next one.
				if ((selectedIndex < (items.size() - 1)) && (selectedIndex > 0)) {
					prevIndex = selectedIndex - 1;
					nextIndex = selectedIndex + 1;
				} else if ((selectedIndex < (items.size() - 1)) && (selectedIndex == 0)) {
					nextIndex = selectedIndex + 1;
				}
				if ((selectedIndex == (items.size() - 1)) && (selectedIndex > 0)) {
					prevIndex = selectedIndex - 1;
				}
				String item = "";
				// The selected name loses room for each arrow shown: with a height of 20 and a
				// width of 176, one arrow leaves 150 pixels and two leave 130.
				if ((nextIndex == 9999) && (prevIndex == 9999)) {
					item = TextUtils.truncateText(font, width, name);
				} else if (((nextIndex == 9999) && (prevIndex != 9999)) || ((nextIndex != 9999) && (prevIndex == 9999))) {
					item = TextUtils.truncateText(font, width - (infoLength + 12), name);
				} else if ((nextIndex != 9999) && (prevIndex != 9999)) {
					item = TextUtils.truncateText(font, width - (infoLength + infoLength + 18), name);
				}
				text = null;
				Object item2 = items.elementAt(p);
				if (item2 instanceof RosterContact) text = ((RosterContact) item2).displayName;
				else if (item2 instanceof ContactGroup) text = "Groupe: " + ((ContactGroup) item2).label;
				else if (item2 instanceof ChatRoom) text = "[" + ((ChatRoom) item2).name + "]";
				// prevText collects every name from the first up to the previous neighbour, joined
				// by two spaces; nextText collects every name from the next neighbour to the end.
				if (p <= prevIndex) {
					if (p != 0) {
						prevText = prevText + "  " + text;
					} else
						prevText = text;
				}
				if (p >= nextIndex) {
					if (p != nextIndex) {
						nextText = nextText + "  " + text;
					} else
						nextText = text;
				}
				// When the left part overflows, infoX moves left so the selected name stays in
				// view: prevText 150 wide, item 40, arrow 14 and width 176 give 224 > 176, so
				// infoX becomes 5-224+176 = -43.
				if ((p == prevIndex)
						&& (((font.stringWidth(prevText) + font.stringWidth(item)) + infoLength) + 20 > width)
						&& (nextIndex == 9999)) {
					infoX = infoX - (((font.stringWidth(prevText) + font.stringWidth(item)) + infoLength) + 20) + width;
				}
				// The same shift applies when a next arrow is also shown, counting a second arrow
				// and 25 pixels of spacing.
				if ((p == prevIndex)
						&& (((font.stringWidth(prevText) + font.stringWidth(item)) + infoLength + infoLength) + 25 > width)
						&& (nextIndex != 9999)) {
					infoX = (infoX - (((font.stringWidth(prevText) + font.stringWidth(item)) + infoLength + infoLength) + 25))
							+ width;
				}
				if (p == prevIndex) {
					g.setColor(0x666666);
					g.drawString(prevText, infoX, (y + baseline + 1), Graphics.BASELINE | Graphics.LEFT);
					infoX += font.stringWidth(prevText) + 5;
					g.setColor(0xFF6600);
					// A left-pointing triangle: its tip is at infoX and its base infoLength to the
					// right, spanning y+4 to y+4+infoLength.
					TextUtils.fillTriangle(g, infoX, (y + (height / 2) + 1), infoX + infoLength, (y + 4),
							infoX + infoLength, (y + 4 + infoLength));
					infoX += infoLength + 5;
				}
				if (p == selectedIndex) {
					g.setColor(highlightColor);
					g.drawString(item, infoX, (y + baseline + 1), Graphics.BASELINE | Graphics.LEFT);
				}
				// The next arrow and the following names are drawn once, on the last pass, placed
				// after the selected name's width.
				if ((p == (items.size() - 1)) && (nextIndex != 9999)) {
					infoX += font.stringWidth(item) + 5;
					g.setColor(0xFF6600);
					TextUtils.fillTriangle(g, infoX + infoLength, (y + (height / 2) + 1), infoX, (y + 4), infoX,
							(y + 4 + infoLength));
					infoX += infoLength + 5;
					g.setColor(0x666666);
					g.drawString(nextText, infoX, (y + baseline + 1), Graphics.BASELINE | Graphics.LEFT);
				}
			}
		}
	}

	public void setupAndPaint(Graphics graphics, Vector items, Object selected, int x, int y, int color) {
		this.items = items;
		this.x = x;
		this.index = y;
		// The font is chosen again on every paint from the current font size setting.
		font = MediaPlayerHelper.getBoldFontForSize(MediaPlayerHelper.getFontSize());
		// The span from getFontSpan is added to y to place the text baseline.
		baseline = MediaPlayerHelper.getFontSpan(font);
		selected2 = selected;
		highlightColor = color;
		paint(graphics);
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public boolean isFocusable() {
		return false;
	}

	public boolean handleKey(int keyCode, int type) {
		return false;
	}
}
