/*
 * Draws a row of count rectangular cells under an optional label and lets key events move an
 * integer value that the cells show. In the default mode the first value cells are filled orange
 * and the rest white. In step mode, set by the shorter constructor with count 1, one cell is drawn
 * with an inner bar whose width follows the value, so the range is 0..cellWidth instead of
 * 0..count. handleKey and reset both change the value through setValue, which clamps it and
 * repaints unless autoApply was turned off.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Gauge extends FormItem {

    private Font font;

    private String label;
    private int cellSize;
    private int count;
    private boolean multiColumn;
    private int rowHeight;
    private int innerWidth;
    private int cellWidth;
    private int value;
    private int columnStep;

    private boolean zeroAllowed = true;

    private boolean disabled = false;
    private boolean locked = false;

    private boolean stepMode = false;

    private boolean autoApply = true;


    public Gauge(int left, int index, int kind, int availableWidth, int marginLeft, int marginTop, BaseScreen parent, Font font,
            String label, int cellSize) {
        this(left, index, kind, availableWidth, marginLeft, marginTop, parent, font, label, cellSize, 1, false);
        stepMode = true;
    }

    public Gauge(int left, int index, int kind, int availableWidth, int marginLeft, int marginTop, BaseScreen parent, Font font,
            String label, int cellSize, int count, boolean multiColumn) {
        super(left, index, kind, availableWidth, marginLeft, marginTop, parent);

        value = 0;

        if (font != null) {
            this.font = font;
        } else {
            this.font = MediaPlayerHelper.defaultFont;
        }

        this.label = label;
        this.cellSize = cellSize;
        this.count = count;
        this.multiColumn = multiColumn;

        // Width left for the cells: availableWidth less kind, marginRight and marginBottom, the
        // same span that paint uses for the selection bar.
        this.innerWidth = this.availableWidth - this.kind - this.marginRight - this.marginBottom;
        // Each cell keeps 2 pixels for the gap after it. With innerWidth 100 and count 5,
        // cellWidth is 18 and getContentWidth() returns 100.
        this.cellWidth = (this.innerWidth - 2 * this.count) / this.count;
        // The row height holds the label line, a 2 pixel gap and a cell of height cellSize;
        // getPreferredHeight adds marginLeft and marginTop to it.
        this.rowHeight = this.font.getHeight() + 2 + this.cellSize;

        if (this.multiColumn) {
            // Height step for the staircase layout: with cellSize 20 and count 5, each cell is 4
            // pixels taller than the one before it, giving heights 4, 8, 12, 16 and 20.
            this.columnStep = this.cellSize / this.count;
        }

    }

    /**
     * Clamps to 0..count, or to 0..cellWidth in step mode; with count 5, setValue(7) stores 5 and
     * setValue(-1) stores 0. When zeroAllowed is false, an in-range 0 leaves the old value, but a
     * negative input still stores 0.
     */
    public void setValue(int value) {
        int maxVal = this.count;
        if (stepMode) {
            maxVal = this.cellWidth;
        }
        if (value > maxVal) {
            this.value = maxVal;
        } else if (value < 0) {
            this.value = 0;
        } else {
            if (!this.zeroAllowed) {
                if (value != 0) {
                    this.value = value;
                }
            } else {
                this.value = value;
            }
        }
        if (this.autoApply) {
            requestRepaint();
        }
    }

    public int getValue() {
        return value;
    }

    public boolean handleKey(int keyCode, int type) {
        boolean consumed = false;

        if (!disabled && !locked) {
            // Type 2 lowers and type 5 raises the value by one, except for key codes 52 and 54,
            // which are left unconsumed.
            if (type == 2 && keyCode != 52) {
                setValue(value - 1);
                consumed = true;
            } else if (type == 5 && keyCode != 54) {
                setValue(value + 1);
                consumed = true;
            }
        }

        return consumed;
    }

    public void paint(Graphics g) {
        int yOff = this.index;

        if (selected) {
            MediaPlayerHelper.drawClampedBlueBar(g, this.kind + this.marginRight - 1, yOff + this.marginLeft - 1, (this.availableWidth - this.kind - this.marginRight - this.marginBottom) + 2, this.rowHeight + 4);
        }

        if (label != null && label.length() > 0) {
            if (selected) {
                g.setColor(0xffffff);
            } else if (disabled) {
                g.setColor(0xa8a8a8);
            } else {
                g.setColor(0);
            }

            g.setFont(font);
            g.drawString(label, this.kind + this.marginRight, yOff + this.marginLeft, Graphics.TOP | Graphics.LEFT);
        }

        if (disabled) {
            g.setColor(0xa8a8a8);
        } else {
            g.setColor(0);
        }

        int startY = yOff + (this.marginLeft + this.font.getHeight() + 2);
        int startX = this.kind + this.marginRight;
        int cellHeight;
        if (multiColumn) {
            // Staircase mode: the first cell gets the smallest height and is moved down, so every
            // cell's bottom edge stays at the original startY + cellSize as the loop grows the
            // height and moves the top up.
            cellHeight = this.cellSize - this.columnStep * (this.count - 1);
            startY += this.cellSize - cellHeight;
        } else {
            cellHeight = this.cellSize;
        }

        int cellWidth = this.cellWidth;
        for (int i = 0; i < this.count; i++) {

            if (!stepMode) {
                if (i + 1 > value) {
                    g.setColor(0xffffff);
                } else if (disabled) {
                    g.setColor(0xa8a8a8);
                } else {
                    g.setColor(0xff6600);
                }

            } else {
                g.setColor(0xff6600);
                // In step mode the orange inner bar is value - 3 pixels wide and starts 2 pixels
                // inside a grey cell of full cellWidth.
                cellWidth = value;
            }

            if (!stepMode) {
                g.fillRect(startX, startY, cellWidth, cellHeight);
            } else {
                g.setColor(0xcecece);
                g.fillRect(startX, startY, this.cellWidth, cellHeight);
                g.setColor(0xff9900);
                g.fillRect(startX + 2, startY + 2, cellWidth - 3, cellHeight - 3);

            }


            if (disabled) {
                g.setColor(0x999999);
            } else {
                g.setColor(0);
            }

            g.drawRect(startX, startY, this.cellWidth, cellHeight);
            // Steps by the cell width plus the 2 pixel gap that the constructor set aside for each
            // cell.
            startX += this.cellWidth + 2;
            if (multiColumn) {
                cellHeight += this.columnStep;
                startY -= this.columnStep;
            }
        }

    }

    public boolean isFocusable() {
        boolean focusable;
        if (disabled || locked) {
            focusable = false;
        } else {
            focusable = true;
        }

        return focusable;
    }

    public int getPreferredHeight() {
        return rowHeight + this.marginLeft + this.marginTop;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public int getCellSize() {
        return cellSize;
    }

    public int getContentWidth() {
        return this.count * (this.cellWidth + 2);
    }

    public int getLeft() {
        return this.kind;
    }

    public void setLeft(int left) {
        this.kind = left;
    }

    /**
     * Fills the gauge: count cells, or the full cellWidth in step mode.
     */
    public void reset() {
        if (!stepMode) {
            setValue(this.count);
        } else {
            setValue(this.cellWidth);
        }
    }

    public void setAutoApply(boolean autoApply) {
        this.autoApply = autoApply;
    }

    public int getHeight() {
        return this.marginBottom;
    }

    public int getWidth() {
        return this.marginRight;
    }
}
