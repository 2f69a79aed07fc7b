/*
 * Draws a one-line search box fixed above the bottom of the canvas and turns digit keys into
 * letters by repeated presses, using a table that maps each digit to its letters. The first digit
 * puts the box into its changed state, notifies the listener and starts a DelayWatcher thread.
 * Later digits either cycle the last letter, when the same key is pressed again within 500 ms, or
 * append a new one. Clear keys delete a character, and on empty text they reset the box and notify
 * the listener again. layout sets the geometry and maxLength from the font and icon, and setText
 * works out the shortened text that paint draws.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Scroller {

    protected int left;

    protected int top;

    protected int width;

    protected boolean focused = false;

    private Font font;
    private int fontAscent;

    private int baseline;

    private String text = "";
    private String displayText = "";

    /**
     * The index is the digit, found as key code minus 48. Entries of length 1 (0 and 1) never
     * cycle, so each press appends while under maxLength.
     */
    private static final String[] KEY_LETTERS = { "0", "1", "abc2", "def3","ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };

    private int boxHeight;
    private int rowHeight;
    private int bottomOffset;

    private boolean active = false;
    private boolean changed = false;

    private int lastKey = -1;
    private int letterIndex = 0;


    private Image icon;
    private int iconSpace;
    private int iconOffsetY = 0;



    private boolean dirty = false;

    private SelectionListener listener;

    public long previousKeyTime = 0;
    public long lastKeyTime = 0;
    private DelayWatcher repeatTimer;

    private int maxLength = 8;

    public Scroller(int left, Font font, int bottomOffset, SelectionListener listener) {
        this.left = left;
        this.listener = listener;
        this.icon = MainController.getInstance().getMediaHelper().loadImage("find");
        layout(bottomOffset, font);
    }

    public void layout(int bottomOffset, Font font) {
        if (font != null) {
            this.font = font;
        } else {
            this.font = MediaPlayerHelper.defaultFont;
        }
        this.bottomOffset = bottomOffset;

        // The row fits the taller of the font and the icon, plus 3 pixels, and the icon is centred
        // in it vertically.
        rowHeight = this.font.getHeight() + 3;
        if (icon != null && rowHeight < icon.getHeight() + 3) {
            rowHeight = icon.getHeight() + 3;
        }

        if (icon != null) {
            iconOffsetY = (rowHeight - icon.getHeight()) / 2;
        }

        boxHeight = rowHeight + 2;
        fontAscent = MediaPlayerHelper.getFontSpan(this.font);

        baseline = fontAscent + 3;
        iconSpace = 0;
        if (icon != null) {
            iconSpace = icon.getWidth() + 3;
        }
        // The box runs from left to 2 pixels short of the right edge of the canvas.
        width = MainController.getInstance().getCanvasWidth() - left - 2;

        // Places the box bottomOffset + 1 pixels above the value from getCanvasHeight, so
        // getHeightBelow() returns boxHeight + 1.
        top = MainController.getInstance().getCanvasHeight() - this.bottomOffset - boxHeight - 1;

        // Pixel width for text: from where the text starts (left + 4 + iconSpace) to the right
        // edge, less room for a counter such as " N" and 2 pixel margins.
        int maxTextWidth = this.left + this.width - 2 - this.font.stringWidth(" N") - (this.left + 4 + iconSpace) - 2;
        int byteCount = 0;
        StringBuffer maxTest = new StringBuffer();
        this.maxLength = 0;
        // Counts the 'N' characters that fit, including the one that reaches the limit: with 'N' 6
        // pixels wide and 40 pixels free, the loop stops at 7 characters (42 pixels), so maxLength
        // is 7. A limit of 0 or less gives maxLength 0.
        while (byteCount < maxTextWidth) {
            maxTest.append("N");
            byteCount = this.font.stringWidth(maxTest.toString());
            this.maxLength++;
        }
    }

    public void setText(String newText) {
        if (newText != null) {
            text = newText;
        } else {
            text = "";
        }

        String fullText = text;
        // Wraps at width - left - 1; if the text needs two or more lines, only the first line is
        // shown, with its last 3 characters replaced by "...".
        String[] lines = TextUtils.wrapText(fullText, this.font, this.width - this.left - 1, this.width - this.left - 1, false);
        if (lines.length < 2) {
            this.displayText = fullText;
        } else {
            String firstLine = lines[0];
            String trimmed = firstLine.substring(0, firstLine.length() - 3);
            this.displayText = new StringBuffer().append(trimmed).append("...").toString();
        }

        refresh();
    }

    public synchronized String getText() {
        return text;
    }

    public synchronized void paint(Graphics g) {
        int currentTop = top;

        g.setFont(font);
        g.setColor(0xffffff);
        g.fillRect(left, currentTop, width, boxHeight);
        g.setColor(0);

        int textBoxTop = currentTop + (boxHeight - rowHeight) / 2;
        g.drawRect(left, textBoxTop, width, rowHeight);
        if (icon != null) {
            g.drawImage(icon, left + 2, textBoxTop + iconOffsetY + 1, Graphics.TOP | Graphics.LEFT);
        }

        // The counter shows the characters left, maxLength minus the text length: " 3" with
        // maxLength 8 and 5 characters typed.
        String remainingText = " 5";
        if (getText() != null) {
            int remaining = this.maxLength - getText().length();
            remainingText = new StringBuffer().append(" ").append(remaining).toString();
        }
        g.setColor(0xa8a8a8);
        g.drawString(remainingText, left + width - 2, textBoxTop + baseline, Graphics.RIGHT | Graphics.BOTTOM);

        g.setColor(0);
        g.setFont(font);
        g.drawString(displayText, left + 4 + iconSpace, textBoxTop + baseline, Graphics.LEFT | Graphics.BOTTOM);
    }

    protected void refresh() {
        MainController.getInstance().repaint();
    }

    /**
     * Returns the active flag set by setFocused.
     */
    public boolean getFocused() {
        return active;
    }

    public void setFocused(boolean focused) {
        this.active = focused;
    }

    /**
     * Returns the changed flag, which is true from the first digit until reset.
     */
    public boolean getActive() {
        return changed;
    }

    public synchronized boolean handleKey(int keyCode, int actionType) {
        boolean consumed = false;
        this.dirty = false;

        // Clear keys act only once input has started: on empty text they reset the box, otherwise
        // they drop the last character and record the time.
        if (keyCode == -7 || isClearKey(keyCode)) {
            lastKey = keyCode;
            if (changed) {
                if (getText().length() == 0) {
                    reset();
                } else {
                    lastKeyTime = System.currentTimeMillis();
                    int length = getText().length();
                    if (length > 0) {
                        setText(getText().substring(0, length - 1));
                    } else {
                        setText("");
                    }
                }
                consumed = true;
            }
        } else if (keyCode == -6) {
            if (changed) {
                consumed = true;
            }
        } else if (keyCode >= 48 && keyCode <= 57) {
            // The two timestamps let handleDigit measure the gap since the previous digit.
            previousKeyTime = lastKeyTime;
            lastKeyTime = System.currentTimeMillis();
            if (!changed) {
                lastKey = keyCode;
                startDigit(keyCode);
                changed = true;
                dirty = true;
                if (listener != null) {
                    listener.onDecrement();
                }
                // The watcher thread is created once per input session; reset stops it and clears
                // the reference.
                if (repeatTimer == null) {
                    repeatTimer = new DelayWatcher(this);
                    new Thread(repeatTimer).start();
                }
            } else {
                handleDigit(keyCode);
            }
            consumed = true;
        }

        return consumed;
    }

    private synchronized void handleDigit(int keyCode) {
        boolean hasPreviousKeyTime = false;
        boolean startNew = false;
        if (previousKeyTime != 0) {
            hasPreviousKeyTime = true;
        }

        // A gap of more than 500 ms since the previous digit starts a new letter even when the
        // same key is pressed.
        if (hasPreviousKeyTime && lastKeyTime - previousKeyTime > 500L) {
            startNew = true;
        }

        int indexPos = keyCode - 48;
        if (!startNew && KEY_LETTERS[indexPos].length() == 1) {
            startNew = true;
        }

        // The same key within the time limit moves to the next letter and wraps after the last:
        // pressing 2 gives a, then b, c, the digit 2, and a again.
        if (keyCode == lastKey && !startNew) {
            if (letterIndex + 1 == KEY_LETTERS[indexPos].length()) {
                replaceLast(KEY_LETTERS[indexPos].substring(0, 1));
                letterIndex = 0;
            } else {
                replaceLast(KEY_LETTERS[indexPos].substring(letterIndex + 1, letterIndex + 2));
                letterIndex++;
            }
        } else if (getText().length() < maxLength) {
            startDigit(keyCode);
        } else {
            replaceLast(KEY_LETTERS[indexPos].substring(0, 1));
            letterIndex = 0;
        }

        lastKey = keyCode;
    }

    /**
     * Replaces the last character, or sets the whole text when the text is empty.
     */
    private synchronized void replaceLast(String replacement) {
        String currentText = getText();
        int length = currentText.length();
        String newText = currentText;
        if (length > 0) {
            newText = new StringBuffer().append(currentText.substring(0, length - 1)).append(replacement).toString();
        } else {
            newText = replacement;
        }
        setText(newText);
    }

    private void startDigit(int keyCode) {
        String letter = KEY_LETTERS[keyCode - 48].substring(0, 1);
        letterIndex = 0;
        setText(new StringBuffer().append(getText()).append(letter).toString());
    }

    /**
     * Returns to the idle state: clears the text and the key timing, stops the watcher thread and
     * notifies the listener.
     */
    public synchronized void reset() {
        changed = false;

        setText("");

        lastKey = -1;
        letterIndex = 0;
        previousKeyTime = 0;
        lastKeyTime = 0;
        dirty = true;

        repeatTimer.stop();
        repeatTimer = null;

        if (listener != null) {
            listener.onIncrement();
        }

        refresh();
    }

    public String getActionLabel() {
        if (getText().length() == 0) {
            return "Annuler";
        }
        return "Effacer";
    }

    /**
     * Because of how layout places top, this returns boxHeight + 1.
     */
    public int getHeightBelow() {
        return MainController.getInstance().getCanvasHeight() - top - bottomOffset;
    }

    private boolean isClearKey(int keyCode) {
        if (keyCode == -8) {
            return true;
        }
        return false;
    }

    static SelectionListener getListener(Scroller scroller) {
        return scroller.listener;
    }

}
