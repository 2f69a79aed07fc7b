/*
 * Shows one scrolling chat log at a time for a list of entries (contacts or groups), with a header
 * row drawn over the top band. items and histories are parallel Vectors: addEntry appends an entry
 * together with an empty log, and appendMessage, appendLines and removeTagged find the log through
 * findIndex. Each change ends with updateScroll, which recomputes contentHeight and scrollOffset
 * for the shown log. paint walks that log from scrollOffset and draws only rows inside the visible
 * band, while handleKey switches the shown entry or scrolls by hand.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChatView extends FormItem {
    /**
     * Full item height; the log area is height - lineHeight - 3, since the header band of
     * lineHeight + 3 pixels sits at the top.
     */
    private int height;
    /**
     * Parallel to histories: position i of histories holds the log of item i, and addEntry and
     * removeSelected always add or remove both at the same position.
     */
    private Vector items;
    private ContactItem header;
    private Font nameFont;
    private Font textFont;
    /**
     * Baseline offsets from getFontSpan, added to a row's top y so text drawn with
     * Graphics.BASELINE lands inside the row.
     */
    private int nameAscent;
    private int textAscent;
    /**
     * Height of textFont; it also sizes the header and the top band that the log scrolls under.
     */
    private int lineHeight;
    //current item
    private Object current;
    /**
     * Position of current in items, or -1 after the last entry has been removed.
     */
    private int currentIndex;
    //chat log for each item
    private Vector histories;
    private ColorPool colorPalette = null;
    //true if the user scrolled the log manually
    private static boolean userScrolling = false;
    /**
     * Cleared by computeRowHeight once the font is taller than a smiley row, and never set back to
     * true.
     */
    private boolean centerText = true;
    /**
     * Row height for FROM headers and tagged system lines: text font height plus 2.
     */
    private int rowHeightHint;
    /**
     * Wrap width for message bodies: screen width minus 8 pixels.
     */
    private int wrapWidth;

    public ChatView(int width, int height, BaseScreen parentScreen) {
        super(0, 20, 0, 0, 0, 0, parentScreen);
        // visibleLength and totalLength must be set before initFonts, because the header is
        // created with totalLength as its width.
        visibleLength = width;
        totalLength = visibleLength;
        updateVisibleLength();
        this.height = height;
        items = new Vector();
        histories = new Vector();
        colorPalette = new ColorPool();
        initFonts(parentScreen);
        wrapWidth = this.parentScreen.getScreenWidth() - 5 - 1 - 2;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Can be called again after a font-size change: the existing header is kept and only its
     * height is updated to the new line height.
     */
    public void initFonts(BaseScreen parentScreen) {
        nameFont = MediaPlayerHelper.getFontForSize(MediaPlayerHelper.getFontSize());
        nameAscent = MediaPlayerHelper.getFontSpan(nameFont);
        // Message bodies are wrapped and drawn with nameFont, while author names and row heights
        // use this bold textFont.
        textFont = MediaPlayerHelper.getBoldFontForSize(RecordStorage.loadSettings().fontSize);
        textAscent = MediaPlayerHelper.getFontSpan(textFont);
        lineHeight = textFont.getHeight();
        if (header == null) {
            header = new ContactItem(parentScreen, totalLength, lineHeight);
        } else {
            header.setHeight(lineHeight);
        }
        rowHeightHint = textFont.getHeight() + 2;
    }

    public Vector getItems() {
        return items;
    }

    /**
     * Adds the entry and an empty history only if it is not already present by equality or by
     * RosterContact.matches, so repeated calls never create a second history.
     */
    public void addEntry(Object item) {
        if (findIndex(item) == -1) {
            synchronized (items) {
                items.addElement(item);
            }
            Vector storage = new Vector(50);
            histories.addElement(storage);
        }
    }

    /**
     * Returns -1 when absent; a RosterContact that is not equal is still found when matches accepts an
     * existing RosterContact.
     */
    private int findIndex(Object item) {
        int listIndex = -1;
        synchronized (items) {
            if (items != null && items.size() > 0) {
                listIndex = items.indexOf(item);
                if (listIndex == -1 && item instanceof RosterContact) {
                    int j = items.size();
                    for (int i = 0; i < j; i++) {
                        Object object = items.elementAt(i);
                        if (object instanceof RosterContact) {
                            if (((RosterContact) object).sameJidAs((RosterContact) item)) {
                                listIndex = i;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return listIndex;
    }

    /**
     * addEntry runs first so that findIndex is sure to find the contact; the scroll is then
     * recomputed for that entry's log.
     */
    public void select(Object contact) {
        addEntry(contact);
        current = contact;
        currentIndex = findIndex(contact);
        updateScroll();
    }

    public Object getSelected() {
        return current;
    }

    public void removeSelected() {
        // Clears and drops the shown log and its entry together, keeping items and histories
        // aligned.
        Vector storage = (Vector) histories.elementAt(currentIndex);
        storage.removeAllElements();
        histories.removeElementAt(currentIndex);
        synchronized (items) {
            items.removeElementAt(currentIndex);
        }
        // With entries left, the first one becomes the shown entry and its palette slot is
        // released; with none left, the index goes to -1 and the palette is cleared.
        if (items.size() > 0) {
            colorPalette.release(currentIndex);
            currentIndex = 0;
            current = items.elementAt(currentIndex);
            updateScroll();
        } else {
            currentIndex = -1;
            current = null;
            colorPalette.clear();
        }
        getParentScreen().setScrollbarHeight(-1);
        requestRepaint();
    }

    public void addMember(Object conf, RosterContact contact) {
        if (conf instanceof ContactGroup) {
            ContactGroup group = (ContactGroup) conf;
            // Adds the contact only if the group does not already hold it, so repeated calls add
            // no duplicate.
            if (group.getAllContacts().indexOf(contact) == -1) {
                group.addContact((Object) contact);
            }
        }
    }

    public void removeMember(Object conf, RosterContact contact) {
        if (conf instanceof ContactGroup) {
            ContactGroup group = (ContactGroup) conf;
            group.removeContact(contact);
        }
    }

    public void addSystemMessage(String message) {
        // With no contact, the line goes to the shown entry's log under the author "Moi", the same
        // header used for the user's own messages.
        appendMessage(null, null, message, null);
    }

    public void appendMessage(Object contact, String name, String message, String date) {
        String sender = null;
        if (contact != null) {
            // A null contact writes to the shown entry's log; a non-null one gets its own log,
            // created on demand by addEntry.
            if (currentIndex == -1) {
                // The last entry was closed: the new one becomes the shown entry.
                select(contact);
            } else {
                addEntry(contact);
            }
            sender = name;
        }
        if (message != null && message.length() > 0) {
            String autor;
            // Builds the header row "\tFROM:<sender>\t\tTIME:<date>\t"; a null sender, from a null
            // contact or null name, gives "Moi", which paint draws with the own-message bar.
            if (sender == null) {
                autor = "\tFROM:Moi\t"; // NOI18N
            } else {
                autor = "\tFROM:"
                        + sender
                        + "\t"; // NOI18N
            }
            // A missing or empty date is replaced by the current time from TextUtils.formatTime.
            if (date == null || date.length() == 0) {
                date = TextUtils.formatTime(System.currentTimeMillis());
            }
            autor += "\tTIME:"
                    + date
                    + "\t"; // NOI18N
            int index = -1;
            if (contact != null) {
                index = findIndex(contact);
            } else {
                index = currentIndex;
            }
            Vector storage = (Vector) histories.elementAt(index);
            // Logs hold at most 50 rows; the oldest row is dropped so the header still fits.
            if (storage.size() + 1 > 50) {
                storage.removeElementAt(0);
            }
            //add autor to chat log
            storage.addElement(new SmileyText(autor));
            //add message to chat log
            SmileyText[] slines = null;
            SmileyText semoine = SmileyText.parse(message);
            // Bodies of TYPE_PARTED_TEXT are wrapped by SmileyText.wrap; any other body is wrapped
            // as plain text and each line becomes its own SmileyText.
            if (semoine.type == SmileyText.TYPE_PARTED_TEXT) {
                slines = semoine.wrap(nameFont, wrapWidth);
            } else {
                String[] lines = TextUtils.wrapText(semoine.text, nameFont, wrapWidth, wrapWidth, true);
                slines = new SmileyText[lines.length];
                for (int i = 0; i < lines.length; i++) {
                    slines[i] = new SmileyText(lines[i]);
                }
            }
            // Drops the oldest rows until the body fits, but always keeps at least the header just
            // added, since it is the last element.
            while (storage.size() + slines.length > 50 && storage.size() > 1) {
                storage.removeElementAt(0);
            }
            int d = 0;
            int d1 = slines.length;
            if (d1 > 49) {
                d = d1 - 49;
            }
            for (int i = d; i < slines.length; i++) {
                storage.addElement(slines[i]);
            }
            // A message for an entry other than the shown one, and not from a ChatRoom, adds an
            // OTHER notice to the shown log; handleKey clears OTHER lines from an entry when the
            // user switches to it.
            if (contact != null && findIndex(contact) != currentIndex && !(contact instanceof ChatRoom)) {
                appendLines(current, "OTHER", "" + sender + " discute...");
            }
            updateScroll();
            requestRepaint();
        }
    }

    public void appendLines(Object contact, String tag, String message) {
        //add system messages to chat log
        int index = findIndex(contact);
        if (index > -1) {
            Vector storage = (Vector) histories.elementAt(index);
            // Each line is stored as "\t<tag>\t<text>", so removeTagged can find it later and
            // isSystemLine gives it the system row height.
            String[] lines = TextUtils.wrapText(message, textFont, visibleLength - 4, visibleLength - 4, true);
            // Trims the oldest rows until the new lines fit within 50; unlike appendMessage, this
            // may empty the log.
            while (storage.size() + lines.length > 50 && storage.size() > 0) {
                storage.removeElementAt(0);
            }
            for (int i = 0; i < lines.length; i++) {
                storage.addElement(new SmileyText("\t"
                        + tag
                        + "\t" + lines[i]));
            }
            updateScroll();
            requestRepaint();
        }
    }

    public void removeTagged(Object contact, String tag) {
        String taggedLine = "\t" + tag + "\t"; // NOI18N
        int index = findIndex(contact);
        if (index != -1) {
            boolean changed = false;
            Vector storage = (Vector) histories.elementAt(index);
            // Walks from the end so that removing a row does not shift the rows still to be
            // checked.
            for (int i = storage.size() - 1; i >= 0; i--) {
                String line = ((SmileyText) storage.elementAt(i)).text;
                if (line != null && line.startsWith(taggedLine)) {
                    storage.removeElementAt(i);
                    changed = true;
                }
            }
            // Scroll and repaint are redone only when at least one row was removed.
            if (changed) {
                updateScroll();
                getParentScreen().setScrollbarHeight(-1);
                requestRepaint();
            }
        }
    }

    /**
     * Recomputes the total log height and sets the scroll offset, zero or negative, so that the
     * newest line sits at the bottom of the visible area unless the user has scrolled by hand.
     */
    public void updateScroll() {
        Vector list = (Vector) histories.elementAt(currentIndex);
        // Header and tagged rows count rowHeightHint, other rows computeRowHeight, matching how
        // paint advances its y.
        int textLineHeight = computeRowHeight();
        contentHeight = 0;
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                SmileyText semoine = (SmileyText) list.elementAt(i);
                if (semoine != null) {
                    String text = semoine.text;
                    if (isSystemLine(text)) {
                        contentHeight += rowHeightHint;
                    } else {
                        contentHeight += textLineHeight;
                    }
                }
            }
        }
        // Example: height 200 and lineHeight 16 give a 181-pixel area; with contentHeight 300,
        // scrollOffset becomes 181 - 300 = -119, so the last row ends at the bottom edge.
        if (contentHeight > height - lineHeight - 3) {
            if (!userScrolling) {
                scrollOffset = height - lineHeight - 3 - contentHeight;
            }
        } else {
            scrollOffset = 0;
        }
    }

    private boolean isSystemLine(String line) {
        // FROM headers count as system lines here, so they also take the rowHeightHint height.
        return line != null && (line.startsWith("\tFROM:")  // NOI18N
                || line.startsWith("\tSTATUS\t") // NOI18N
                || line.startsWith("\tCHATSTATE\t") // NOI18N
                || line.startsWith("\tOTHER\t") // NOI18N
                || line.startsWith("\tGROUP\t") // NOI18N
                || line.startsWith("\tROOMINFO\t")); // NOI18N
    }

    public boolean handleKey(int keyCode, int type) {
        boolean handled = false;
        // Left and right switch the shown entry, but not when the key is the digit 4 or 6; the
        // switch turns hand scrolling off so the new log shows its newest lines.
        if (type == Canvas.LEFT && keyCode != Canvas.KEY_NUM4) {
            //scrollLeft
            if (items.size() > 1 && currentIndex > 0) {
                userScrolling = false;
                currentIndex--;
                current = items.elementAt(currentIndex);
                removeTagged(current, "OTHER"); // NOI18N
                updateScroll();
                handled = true;
            }
        } else if (type == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6) {
            //scrollRight
            if (items.size() > 1 && currentIndex < items.size() - 1) {
                userScrolling = false;
                currentIndex++;
                current = items.elementAt(currentIndex);
                removeTagged(current, "OTHER"); // NOI18N
                updateScroll();
                handled = true;
            }
        } else if (type == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
            //scrollUp
            userScrolling = true;
            // top is how many pixels of log are hidden above the area; each press moves one smiley
            // height, or one font height when that is 0, clamped so scrollOffset never goes above
            // 0.
            int top = -scrollOffset;
            if (top > 0) {
                int delta = SmileyText.getSmileyHeight();
                if (delta == 0) {
                    delta = textFont.getHeight();
                }
                if (delta > top) {
                    delta = top;
                }
                scrollOffset += delta;
                handled = true;
            }
        } else if (type == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
            //scrollDown
            int totalHeight = contentHeight;
            // bottom is how many pixels are hidden below the area; once it reaches 0, hand
            // scrolling ends and updateScroll follows new lines again.
            int bottom = totalHeight + scrollOffset - (height - lineHeight - 3);
            if (bottom > 0) {
                int delta = SmileyText.getSmileyHeight();
                if (delta == 0) {
                    delta = textFont.getHeight();
                }
                if (delta > bottom) {
                    delta = bottom;
                }
                scrollOffset -= delta;
                handled = true;
            } else {
                userScrolling = false;
            }
        }
        return handled;
    }

    public void paint(Graphics graphics) {
        int zebra = 0;
        int selectBg = 0x6699CC;
        int selectFg = 0x336699;
        if (items.size() > 0) {
            // Row y starts below the header band (index plus lineHeight + 3) and is shifted by
            // scrollOffset, which is zero or negative.
            int totalHeight = index + (lineHeight + 3) + scrollOffset;
            Vector list = (Vector) histories.elementAt(currentIndex);
            Object item = current;
            boolean active;
            if (item instanceof RosterContact) {
                // Rows are drawn grey (0x777777) for a RosterContact whose icon index is 5, unless
                // its service type is "skype".
                active = ((RosterContact) item).getIconIndex() != 5 || ((RosterContact) item).serviceType.equals("skype");
                // For a RosterContact the bar colours come from the palette by position and
                // display name, and the foreground is also passed to the header as zebra.
                selectBg = colorPalette.getColor(currentIndex, ((RosterContact) item).displayName, true);
                selectFg = colorPalette.getColor(currentIndex, ((RosterContact) item).displayName, false);
                zebra = selectFg;
            } else {
                active = true;
            }
            int softkeyHeight = 0;
            // When softkeys are shown, every bar is one pixel narrower.
            if (parentScreen.getSoftkeyHeight() > 0) {
                softkeyHeight = 1;
            }
            //draw chat history
            int logicalLineHeight = computeRowHeight();
            for (int i = 0; i < list.size(); i++) {
                SmileyText semoine = (SmileyText) list.elementAt(i);
                int itemHeight = logicalLineHeight;
                String text = semoine.text;
                if (isSystemLine(text)) {
                    itemHeight = rowHeightHint;
                }
                // A row is drawn only if its bottom reaches below the header band and its top is
                // above index + height; rows outside still advance totalHeight.
                if (totalHeight + itemHeight > index + lineHeight + 3
                        && totalHeight < index + height) {
                    //messagge line
                    if (text != null && text.startsWith("\tFROM:")) {
                        // For "\tFROM:Bob\t\tTIME:12:34\t", end is 9, the author is "Bob" (from
                        // index 6) and the date is the five characters from end + 7, "12:34"; the
                        // time must therefore carry at least five characters.
                        int end = text.indexOf("\t", 1);
                        String author = text.substring(6, end);
                        String date = text.substring(end + 7, end + 7 + 5);
                        if (author.equals("Moi")) {
                            //own message header
                            MediaPlayerHelper.drawGradientBar(graphics, 0, totalHeight, visibleLength - softkeyHeight, textFont.getHeight(), 0xFE6500, 0xCD3400, true);
                        } else {
                            graphics.setColor(0x6699CC);
                            // Entries that are not a RosterContact, such as groups, colour each
                            // header by its author name instead.
                            if (!(current instanceof RosterContact)) {
                                selectBg = colorPalette.getColor(currentIndex, author, true);
                                selectFg = colorPalette.getColor(currentIndex, author, false);
                            }
                            MediaPlayerHelper.drawGradientBar(graphics, 0, totalHeight, visibleLength - softkeyHeight, textFont.getHeight(), selectBg, selectFg, true);
                        }
                        graphics.setColor(((active) ? 0xFFFFFF : 0x777777));
                        graphics.setFont(textFont);
                        // The author is cut to fit left of the right-aligned date, with a 3-pixel
                        // gap.
                        int x = visibleLength - 3 - softkeyHeight - textFont.stringWidth(date);
                        graphics.drawString(TextUtils.truncateText(textFont, x - 3, author), 2, totalHeight + textAscent, Graphics.BASELINE | Graphics.LEFT);
                        //date on the right of the same line
                        graphics.setFont(nameFont);
                        graphics.drawString(date, visibleLength - 3 - softkeyHeight, totalHeight + nameAscent, Graphics.BASELINE | Graphics.RIGHT);
                    } else if (text != null && (text.startsWith("\tSTATUS\t") || text.startsWith("\tCHATSTATE\t") || text.startsWith("\tOTHER\t") || text.startsWith("\tGROUP\t") || text.startsWith("\tROOMINFO\t"))) {
                        //system messages
                        graphics.setColor(0xFFD270);
                        graphics.fillRect(0, totalHeight, visibleLength - softkeyHeight, nameFont.getHeight());
                        //mark internal messagges
                        graphics.setColor(((active) ? 0x000000 : 0x777777));
                        // Draws the text after the tag, skipping the "\t<tag>\t" prefix.
                        int end = text.indexOf("\t", 1);
                        graphics.setFont(nameFont);
                        graphics.drawString(text.substring(end + 1), 2, totalHeight + textAscent, Graphics.BASELINE | Graphics.LEFT);
                    } else {
                        //plain text
                        graphics.setColor(((active) ? 0x000000 : 0x777777));
                        graphics.setFont(nameFont);
                        Vector smileys = semoine.parts;
                        if (smileys != null) {
                            int x = 2;
                            // Parts are drawn left to right: smileys are centred in the row, and a
                            // smiley without an image still takes the fixed smiley width.
                            for (int l = 0; l < smileys.size(); l++) {
                                if (semoine.isSmiley(l)) {
                                    Image icon = semoine.getSmileyImage(l);
                                    if (icon != null) {
                                        graphics.drawImage(icon, x, totalHeight + ((itemHeight - icon.getHeight()) / 2) - 1, Graphics.LEFT | Graphics.TOP);
                                        x += icon.getWidth();
                                    } else {
                                        x += SmileyText.getSmileyWidth();
                                    }
                                } else {
                                    String chunk = semoine.getText(l);
                                    int chunkY = totalHeight;
                                    if (centerText) {
                                        chunkY += (itemHeight - nameFont.getHeight()) / 2;
                                    }
                                    graphics.drawString(chunk, x, chunkY, Graphics.LEFT | Graphics.TOP);
                                    x += nameFont.stringWidth(chunk);
                                }
                            }
                        } else {
                            int textY = totalHeight;
                            if (centerText) {
                                textY += (itemHeight - nameFont.getHeight()) / 2;
                            }
                            graphics.drawString(text, 2, textY, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }
                totalHeight += itemHeight;
            }

            //paint scrollbar
            header.setupAndPaint(graphics, items, current, kind, index, zebra);
        }
    }

    private int computeRowHeight() {
        // Row height is smiley height plus 4, unless the text font is taller; for example smiley
        // 16 gives 20, but a 22-pixel font gives 24 and turns off vertical centring.
        int logicalLineHeight = SmileyText.getSmileyHeight() + 4;
        if (logicalLineHeight == 0 || textFont.getHeight() > logicalLineHeight) {
            centerText = false;
            logicalLineHeight = textFont.getHeight() + 2;
        }
        return logicalLineHeight;
    }

    public boolean isFocusable() {
        return false;
    }

    public int getPreferredHeight() {
        return height;
    }

    public ContactItem getHeader() {
        return header;
    }
}
