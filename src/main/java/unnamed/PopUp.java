/*
 * Draws a framed popup over a screen, either as a scrollable list of MenuItems or, through the
 * second constructor, as wrapped text with an optional icon above it. Both paths work out one box:
 * maxWidth is its left edge, scrollX its top, scrollY the top of the content under the title bar,
 * cellWidth and cellHeight its size, and pressIndex a vertical offset added to content y when
 * painting. In text mode keyPressed moves that offset. In menu mode keyReleased drives
 * handleScrollKey and its helpers, which move selectedIndex, hoverIndex and the offset together
 * and pass chosen items to the ScreenListener.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PopUp extends MenuList {
    private static final int MODE_MENU = 1;
    private static final int MODE_TEXT = 2;
    /**
     * MODE_MENU or MODE_TEXT once a constructor has finished; paint, keyPressed and keyReleased
     * branch on it.
     */
    private int mode;

    /**
     * Wrapped text lines in text mode; null when the constructor got no text.
     */
    private String[] lines;

    /**
     * Set only by the text constructor: each line is drawn horizontally centred on textX.
     */
    private int anchor;

    /**
     * Horizontal centre of the box in text mode. Lines are centred on it, while the icon is drawn
     * with its left edge there.
     */
    private int textX;

    private int lineHeight;
    /**
     * Top padding that centres text and icon when the text constructor's centred flag is set; it
     * is clamped at 0.
     */
    private int verticalOffset;

    private String title;
    /**
     * Height of the bold title font, or 0 without a title. It is subtracted from every content
     * height and added to scrollX to get scrollY.
     */
    private int titleHeight;
    private Font titleFont;

    /**
     * Font span added to the box top to place the title baseline inside the title bar.
     */
    private int titleBaseline;

    /**
     * Requested top edge for the menu box, or -1 for none. placeAtPreferred may lower it in place
     * so the box stays above the softkeys, which changes it for later layouts too.
     */
    protected int preferredY;

    /**
     * Cleared while handleScrollKey runs one step and set back to true at its end; a step only
     * runs when it is true on entry.
     */
    private boolean keyBusy;

    /**
     * Y just below the last text line from the most recent paint, or -1 before any paint.
     * keyPressed scrolls down only while it lies below the box.
     */
    private int textBottom;

    /**
     * Action labels passed to the text constructor; hasText and the getters expose them and the
     * popup does not draw them.
     */
    private String primaryText;

    private String secondaryText;

    /**
     * Text-popup kind: invokeLeft and invokeRight pass it to the listener, and isPrimary and
     * isSecondary test it for 0 and 2.
     */
    private int kind;
    private Image icon;

    /**
     * Icon height and the 3-pixel gap below it, both 0 without an icon. Layout counts them as part
     * of the text block.
     */
    private int iconHeight;
    private int iconGap;

    /**
     * Menu constructor: MenuList sets up the items and size first, then the title font is chosen
     * and the box is positioned.
     */
    public PopUp(MenuItem[] ua, ScreenListener style, BaseScreen screen, int y, int cellWidth, String title, boolean centered, int preferredY, int flags) {

        super(ua, style, screen, y, cellWidth, flags, centered);
        mode = -1;
        keyBusy = true;
        verticalOffset = 0;
        titleHeight = 0;
        textBottom = -1;
        iconHeight = 0;
        iconGap = 0;

        mode = MODE_MENU;
        this.title = title;
        this.preferredY = preferredY;

        // initTitleFont has to run before layout, because layout subtracts titleHeight and, with
        // flags 1, initTitleFont first grows cellHeight by the title.
        initTitleFont();
        layout(screen);
    }

    /**
     * Text constructor. It starts with a box almost as tall as the area between the screen title
     * and the softkeys, wraps the text to the box width, and then shrinks and moves the box if the
     * text needs less room.
     */
    public PopUp(int kind, String text, ScreenListener style, BaseScreen screen, boolean centered,
                  int cellWidth, String title, String secondaryText, String primaryText, Image icon) {
        mode = -1;
        keyBusy = true;
        verticalOffset = 0;
        titleHeight = 0;
        textBottom = -1;
        iconHeight = 0;
        iconGap = 0;

        this.kind = kind;

        mode = MODE_TEXT;
        this.title = title;
        this.screen = screen;
        anchor = Graphics.TOP | Graphics.HCENTER;
        this.secondaryText = secondaryText;
        this.primaryText = primaryText;
        this.style = style;
        this.icon = icon;


        // The font size chosen here is the one initTitleFont uses for the bold title font.
        fontSize = MediaPlayerHelper.getFontSize();
        font = MediaPlayerHelper.getFontForSize(fontSize);

        // Full height between the screen title and the softkeys, less 10 pixels. For example,
        // canvas 320, softkeys 30 and title 20 give 260.
        cellHeight = app.getCanvasHeight() - screen
                .getSoftkeyHeight() - screen.getTitleHeight()
                - 10;




        initTitleFont();
        // rowCount holds the content height below the title bar.
        rowCount = cellHeight - titleHeight;
        this.cellWidth = cellWidth;

        // Default top is 5 pixels under the screen title, and the box is centred horizontally. For
        // example, canvas width 240 and box width 220 give a left edge of 10.
        scrollX = screen.getTitleHeight() + 5;
        maxWidth = (app.getCanvasWidth() - this.cellWidth)
                / 2;

        scrollY = scrollX + titleHeight;
        if (this.icon != null) {
            iconHeight = this.icon.getHeight();
            iconGap = 3;
        }

        lineHeight = font.getHeight();

        if (text != null) {
            // The same width, the box width less 4 pixels, is passed for both wrap widths.
            lines = TextUtils.wrapText(text.trim(),
                    font, this.cellWidth - 4,
                    this.cellWidth - 4, true);

            // Height the content needs: the lines plus the title, 8 pixels of padding, and the
            // icon with its gap. For example, 3 lines of 15 px and a 20 px title with no icon need
            // 45 + 20 + 8 = 73.
            int textHeight = lineHeight * lines.length;
            int availableHeight = textHeight + titleHeight
                    + 8 + iconHeight + iconGap;

            // The box only ever shrinks here. Text taller than the area keeps the full height and
            // is scrolled with keyPressed.
            if (cellHeight > availableHeight) {

                cellHeight = availableHeight;
                // kinds 0 and 2 are centred, kind 1 sits just above the softkeys
                if (this.kind == 0
                        || this.kind == 2) {
                    int top = (this.screen.getContentHeight() - cellHeight) / 2;
                    scrollX = this.screen.getTitleHeight() + top;
                } else if (this.kind == 1) {
                    // Puts the box bottom 2 pixels above the softkeys. Other kinds keep the
                    // default top.
                    scrollX = screen.getScreenHeight()
                            - screen.getSoftkeyHeight() - cellHeight - 2;
                }
                // scrollY and rowCount are derived from the top and height, so they must follow
                // the new values.
                scrollY = scrollX + titleHeight;
                rowCount = cellHeight - titleHeight;

            }
            if (centered) {
                // Splits the leftover height evenly. For example, a 200 px box with a 20 px title
                // holding 100 px of text gets 40. After the box has shrunk, the leftover is always
                // the 8-pixel padding, so the offset is 4.
                verticalOffset = (cellHeight - titleHeight - (textHeight
                        + iconHeight + iconGap)) / 2;
                if (verticalOffset < 0) {
                    verticalOffset = 0;
                }
            }
        } else {
            lines = null;
        }

        // Must come after maxWidth and cellWidth are final; for example, left 10 and width 220
        // give a centre of 120.
        textX = maxWidth + this.cellWidth / 2;
    }

    /**
     * Menu popup with the box width set to the screen width less 20, no centring, no preferred top
     * (-1) and flags 1.
     */
    public static PopUp createText(MenuItem[] ua,
            ScreenListener style, BaseScreen screen, String title) {
        return new PopUp(ua, style, screen, 10,
                screen.getScreenWidth() - 20, title, false, -1, 1);
    }

    /**
     * Centred text popup whose width is the screen width less 20.
     */
    public static PopUp createWithActions(int kind, String text,
            ScreenListener style, BaseScreen screen, String title,
            String secondaryText, String primaryText, Image icon) {

        return new PopUp(kind, text, style, screen, true,
                screen.getScreenWidth() - 20,
                title, secondaryText, primaryText, icon);
    }

    /**
     * The bold font is picked even without a title, but titleHeight and titleBaseline are set only
     * when there is one, so an untitled popup keeps titleHeight 0. With flags 1 the box height
     * becomes rowCount plus the title height.
     */
    private void initTitleFont() {
        titleFont = MediaPlayerHelper
                .getBoldFontForSize(fontSize);

        if (title != null) {

            titleHeight = titleFont.getHeight();
            titleBaseline = MediaPlayerHelper
                    .getFontSpan(titleFont);

            if (flags == 1) {
                cellHeight = rowCount + titleHeight;
            }
        }
    }

    /**
     * Room for menu content: canvas height less the softkeys, the screen title, a 10-pixel margin
     * and the popup title. For example, 320 - 30 - 20 - 10 - 20 = 240. Returns true when the
     * content had to be cut to that height.
     */
    protected boolean layout(BaseScreen screen) {
        int menuY = app.getCanvasHeight()  - screen.getSoftkeyHeight()
                - screen.getTitleHeight() - 10
                - titleHeight;
        boolean added = placeAt(screen, menuY, 5);
        clampHorizontal();
        return added;
    }

    /**
     * When the content (rowCount) is taller than py, the box is cut to py plus the title and
     * pinned gap pixels under the screen title. In the example above, content of 300 gives height
     * 260 and top 25, so the bottom sits at 285, 5 pixels above the softkeys. Otherwise
     * placeVertical keeps the natural height.
     */
    protected boolean placeAt(BaseScreen screen, int py, int gap) {
        boolean added = false;
        if (py < rowCount) {
            cellHeight = py + titleHeight;
            scrollX = screen.getTitleHeight() + gap;
            added = true;
        } else {
            placeVertical();
        }
        scrollY = scrollX + titleHeight;
        return added;
    }

    /**
     * Pulls the box left so its right edge stays at canvas width less 11, but not left of x = 2.
     * For example, canvas 240, left 10 and width 230 give a limit of 229; 240 exceeds it by 11, so
     * the left edge would be -1 and is clamped to 2.
     */
    protected void clampHorizontal() {
        int right = app.getCanvasWidth() - 5 - 1 - 5;
        if (maxWidth + cellWidth > right) {
            maxWidth -= (maxWidth + cellWidth) - right;
            if (maxWidth < 2) {
                maxWidth = 2;
            }
        }
    }

    /**
     * With enabled false the box is centred in the screen's content area; otherwise it goes to
     * preferredY.
     */
    protected void placeVertical() {
        if (!enabled) {

            int top = (screen.getContentHeight() - cellHeight) / 2;
            scrollX = screen.getTitleHeight() + top;
        } else {
            placeAtPreferred();
        }
    }

    /**
     * Does nothing when preferredY is -1, so the top stays where layoutItems or the constructor
     * put it. If the box would reach within 5 px of the softkeys, it moves up by the overflow. If
     * that lifts it above the screen title plus 2, it is centred instead. For example, canvas 320
     * and softkeys 30 give a limit of 285, so a box 100 high at 200 moves up to 185.
     */
    protected void placeAtPreferred() {

        if (preferredY > -1) {
            boolean ok = true;
            if (preferredY + cellHeight > app
                .getCanvasHeight() - screen.getSoftkeyHeight() - 5) {
                preferredY -= (preferredY + cellHeight)
                        - (app.getCanvasHeight()
                        - screen.getSoftkeyHeight() - 5);
                if (preferredY < (screen.getTitleHeight() + 2)) {
                    ok = false;
                }
            }
            if (ok) {
                scrollX = preferredY;
            } else {
                int top = (screen.getContentHeight() - cellHeight) / 2;
                scrollX = screen.getTitleHeight() + top;
            }
        }
    }

    /**
     * Also returns the content offset to 0, so the list is shown from its top again.
     */
    public void resetSelection() {
        super.resetSelection();
        pressIndex = 0;
    }

    /**
     * Content height is 3 pixels plus every item's height. The box is placed so its bottom is 3
     * pixels above the softkeys, and an empty item list gives a zero-sized box. With flags 1 and
     * enabled false the box is centred horizontally, while a left edge of -1 becomes 2.
     */
    protected void layoutItems() {
        if (items.length == 0) {
            cellWidth = 0;
            cellHeight = 0;
        } else {
            rowCount = 3;
            for (int i = 0; i < items.length; i++) {
                rowCount += items[i].height;
            }
            cellHeight = rowCount;

            measureWidth();

            if (maxWidth == -1) {
                maxWidth = 2;
            } else if ((flags == 1)
                    && !enabled) {
                maxWidth = (screen.getScreenWidth() - cellWidth)
                        / 2;
            }
            scrollX = app
                    .getCanvasHeight() - screen.getSoftkeyHeight()
                    - cellHeight - 3;

        }
    }

    /**
     * Width is the widest type-1 item plus 6 pixels on each side, capped at the screen width less
     * 20 and, with flags 1, raised to at least half the screen. Items of other types do not count.
     * For example, on a 240 px screen the widest item 80 gives 92, which is raised to 120.
     */
    protected void measureWidth() {
        int width = 0;
        for (int k = 0; k < items.length; k++) {
            if (items[k].type == 1) {
                if (items[k].width > width) {
                    width = items[k].width;
                }
            }
        }
        cellWidth = width + 6 * 2;

        int screenWidth = screen.getScreenWidth() / 2;

        if (cellWidth > (screen.getScreenWidth() - 20)) {
            cellWidth = screen.getScreenWidth() - 20;
        } else if ((flags == 1) && (cellWidth < screenWidth)) {
            cellWidth = screenWidth;
        }
    }

    /**
     * Paints the background, then the clipped content, then resets the clip so the title bar,
     * border and scroll arrows draw over everything.
     */
    public void paint(Graphics g) {

        boolean arrowDown = false;
        boolean arrowUp = false;
        paintBackground(g);

        // The clip keeps scrolled items or lines from painting over the title bar or past the
        // frame.
        g.setClip(maxWidth, scrollY + 1, cellWidth + 2, cellHeight - 2 - titleHeight);
        switch (mode) {
            case MODE_MENU: {
                paintItems(g);

                if (items != null && items.length > 0) {
                    // Arrows are shown when the first item starts above the content top or the
                    // last ends below the box bottom.
                    if (items[0].top < scrollY) {
                        arrowUp = true;
                    }
                    if (items[(items.length - 1)].bottom > scrollX
                            + cellHeight) {
                        arrowDown = true;
                    }
                }
                break;
            }
            case MODE_TEXT: {
                    g.setFont(font);
                    // Text starts 2 pixels under the title bar, shifted by the scroll offset (0 or
                    // negative here) and by the centring padding.
                    int y = scrollY + 2 + pressIndex + verticalOffset;

                    if (icon != null) {
                        g.drawImage(icon, textX, y, Graphics.TOP
                                | Graphics.LEFT);

                        y += (iconHeight + iconGap);
                    }
                    if (lines != null) {
                        g.setColor(0x00000000);
                        for (int i = 0; i < lines.length; i++) {
                            g.drawString(lines[i], textX, y, anchor);
                            if (i == lines.length - 1) {
                                // Recorded for keyPressed, which therefore sees the text end from
                                // the latest paint.
                                textBottom = y + font.getHeight();
                            }
                            // A negative offset means the first line is scrolled above the visible
                            // area.
                            if (i == 0 && pressIndex < 0) {
                                arrowUp = true;
                            }
                            if (i == lines.length - 1
                                    && textBottom > scrollX
                                            + cellHeight) {
                                arrowDown = true;
                            }
                            y += lineHeight;
                        }
                    }
                    break;
                }
            default:
                break;
        }

        // Restores a full-screen clip so the title and frame outside the content area can be
        // drawn.
        g.setClip(0, 0, screen.getScreenWidth(), screen.getScreenHeight());
        if (title != null) {
            if (mode == MODE_MENU) {
                MediaPlayerHelper.drawClampedBlueBar(g, maxWidth + 1,
                        scrollX, cellWidth - 1, titleHeight);
            } else {
                MediaPlayerHelper.drawOrangeBarWithBase(g,
                        maxWidth + 1, scrollX, cellWidth - 1, titleHeight);
            }
            g.setColor(0x00FFFFFF);
            g.setFont(titleFont);
            // The title is truncated to the box width and centred, with its baseline titleBaseline
            // below the box top.
            g.drawString(TextUtils.truncateText(titleFont,
                    cellWidth, title), maxWidth + cellWidth / 2, scrollX
                    + titleBaseline, Graphics.BASELINE | Graphics.HCENTER);
        }

        paintBorder(g);
        g.setColor(0x00000000);
        paintScrollArrows(g, arrowDown, arrowUp);
    }

    /**
     * Draws filled triangles with 4-pixel sides near the left edge. The up arrow points up at the
     * content top, and the down arrow points down at the box bottom.
     */
    private void paintScrollArrows(Graphics g, boolean arrowDown, boolean arrowUp) {
        int arrowSize = 4;
        g.setColor(0x00336699);

        int arrowX = maxWidth + 2 + arrowSize;
        if (arrowUp) {
            int arrowY = scrollY + 1;
            TextUtils.fillTriangle(g, arrowX, arrowY, arrowX - arrowSize,
                    arrowY + arrowSize, arrowX + arrowSize, arrowY + arrowSize);
        }
        if (arrowDown) {
            int arrowY = scrollX + cellHeight - 2;
            TextUtils.fillTriangle(g, arrowX, arrowY, arrowX - arrowSize,
                    arrowY - arrowSize, arrowX + arrowSize, arrowY - arrowSize);
        }
        g.setColor(0x00000000);
    }

    protected void paintBackground(Graphics g) {
        g.setColor(0x00FBF9FB);
        g.fillRect(maxWidth, scrollX, cellWidth, cellHeight);
    }

    /**
     * Command 6 steps down and 1 steps up. When the first and last items both pass isVisible, only
     * the selection moves. Otherwise, if hasMultipleSelectable is false the view pages item by
     * item, and if it is true the selection and view move together. Focus flags are swapped only
     * when the selection changed, and the result is true for either direction even when nothing
     * moved.
     */
    protected boolean handleScrollKey(int dir) {
        boolean change = false;
        int oldI = selectedIndex;
        int lastIndex = items.length - 1;

        if (dir == 6) {
            change = true;
            if (keyBusy) {
                keyBusy = false;
                if (!items[0].isVisible(scrollX,
                        cellHeight, scrollY)
                        || !items[lastIndex].isVisible(scrollX, cellHeight, scrollY)) {
                    if (!hasMultipleSelectable()) {
                        scrollDownFallback(lastIndex);
                    } else {
                        scrollBackward(oldI, lastIndex);
                    }
                } else {
                    selectedIndex = nextSelectable(selectedIndex);
                }
            }
        } else if (dir == 1) {
            change = true;
            if (keyBusy) {
                keyBusy = false;
                if (!items[0].isVisible(scrollX,
                        cellHeight, scrollY)
                        || !items[lastIndex].isVisible(scrollX, cellHeight, scrollY)) {
         
                    if (!hasMultipleSelectable()) {
                        scrollUpFallback(lastIndex);
                    } else {
                        scrollForward(oldI, lastIndex);
                    }
                } else {
                    selectedIndex = prevSelectable(selectedIndex);
                }
            }
        }
        if (selectedIndex != oldI) {
            items[selectedIndex].setFocused(true);
            items[oldI].setFocused(false);
        }
        keyBusy = true;
        return change;
    }

    /**
     * Walks hoverIndex upward to the nearest item that fails isVisible, wrapping to the last item
     * if there is none. It then shifts the offset so that item's top sits 2 pixels under the
     * content top, or, for the last item, so its bottom meets the box bottom. adjustScroll may
     * then snap to either end.
     */
    private void scrollUpFallback(int lastIndex) {
        int oldOffset = pressIndex;
        boolean done = false;
        hoverIndex--;
        while (!done && hoverIndex >= 0) {
            if (!items[hoverIndex].isVisible(scrollX,
                    cellHeight, scrollY)) {
                done = true;
            } else {
                hoverIndex--;
            }
        }
        if (!done) {
            hoverIndex = lastIndex;
        }
        if (hoverIndex == lastIndex) {
            pressIndex -= items[hoverIndex].bottom + 1 - (scrollX + cellHeight) - 1;
        } else {
            pressIndex -= items[hoverIndex].top - scrollY - 2;
        }
        adjustScroll(oldOffset, pressIndex);
    }

    /**
     * Up step with several selectable items. If the selection wrapped to the end while an earlier
     * hidden item remains, the selection is kept and that item is scrolled into view at the top.
     * If it wrapped with nothing hidden above, the view jumps to the end. Otherwise the view
     * follows the new selection, which is reverted when it still would not fit after the shift.
     */
    private void scrollForward(int oldI, int lastIndex) {
        int delta = 0;
        int oldOffset = pressIndex;
        selectedIndex = prevSelectable(selectedIndex);
        hoverIndex = findPrevVisible(hoverIndex);

        if (selectedIndex > oldI
                && hoverIndex != -1) {
            selectedIndex = oldI;
           
            delta = (scrollY - items[hoverIndex].top)
                    + 2;
         
            pressIndex += delta;
            adjustScroll(oldOffset, pressIndex);
        } else if (selectedIndex >= oldI
                && hoverIndex == -1) {
            hoverIndex = lastIndex;
            scrollToEnd(oldOffset);
            delta = pressIndex - oldOffset;

        } else {
            if (items[selectedIndex]
                    .isVisible(scrollX, cellHeight, scrollY)) {
                hoverIndex = selectedIndex;
            } else if ((hoverIndex != lastIndex) && (hoverIndex < selectedIndex)) {
                hoverIndex = selectedIndex;
               
                 delta = (scrollY - items[hoverIndex].top)
                        + 2;
                 
                pressIndex += delta;
                adjustScroll(oldOffset, pressIndex);
            } else if (hoverIndex >= selectedIndex) {
                if (hoverIndex == lastIndex) {
                    scrollToEnd(oldOffset);
                } else if (hoverIndex == 0) {
                    delta = -pressIndex;
                    pressIndex = 0;
                } else {
                    delta = (scrollY - items[hoverIndex]
                            .top) + 2;
                   
                    pressIndex += delta;
                    adjustScroll(oldOffset, pressIndex);
                }

                if (!fitsAt(selectedIndex, delta)) {
                    selectedIndex = oldI;
                }
            }
        }
    }

    /**
     * Mirror of scrollUpFallback. hoverIndex walks down to the next item that fails isVisible and
     * that item's bottom is aligned with the box bottom. If nothing is hidden below, it wraps to
     * item 0 and the offset returns to 0.
     */
    private void scrollDownFallback(int lastIndex) {
        int oldOffset = pressIndex;
        boolean done = false;
        hoverIndex++;
        while (!done && hoverIndex <= lastIndex) {
            if (!items[hoverIndex].isVisible(scrollX,
                    cellHeight, scrollY)) {
                done = true;
            } else {
                hoverIndex++;
            }
        }
        if (!done) {
            hoverIndex = 0;
        }
        if (hoverIndex == 0) {
            pressIndex = 0;
        } else {
            pressIndex -= items[hoverIndex].bottom + 1 - (scrollX + cellHeight) - 1;
        }
        adjustScroll(oldOffset, pressIndex);
    }

    /**
     * Down step with several selectable items, mirroring scrollForward. A wrap to the start while
     * a later hidden item remains keeps the selection and brings that item's bottom to 2 pixels
     * above the box bottom. A wrap with nothing hidden below returns to the top, and otherwise the
     * view follows the selection, reverting it when it would not fit.
     */
    private void scrollBackward(int oldI, int lastIndex) {
        int delta = 0;
        int oldOffset = pressIndex;
        selectedIndex = nextSelectable(selectedIndex);
        hoverIndex = findNextVisible(hoverIndex);
        if (selectedIndex < oldI
                && hoverIndex != -1) {
            selectedIndex = oldI;
            
                delta = -(items[hoverIndex].bottom + 1
                        - (scrollX + cellHeight - 1));
            
            pressIndex += delta;
            adjustScroll(oldOffset, pressIndex);
        } else if (selectedIndex <= oldI
                && hoverIndex == -1) {
            hoverIndex = 0;
            pressIndex = 0;
            delta = pressIndex - oldOffset;

        } else {
            if (items[selectedIndex]
                    .isVisible(scrollX, cellHeight, scrollY)) {
                hoverIndex = selectedIndex;
            } else if ((hoverIndex != 0) && (hoverIndex > selectedIndex)) {
                hoverIndex = selectedIndex;
           
                    delta = -(items[selectedIndex].bottom
                            + 1 - (scrollX + cellHeight - 1));
            
                pressIndex += delta;
                adjustScroll(oldOffset, pressIndex);
            } else if (hoverIndex <= selectedIndex) {
                if (hoverIndex == 0) {
                    delta = -pressIndex;
                    pressIndex = 0;
                } else {
                    delta = -(items[hoverIndex].bottom + 1
                            - (scrollX + cellHeight - 1));
           
                    pressIndex += delta;
                    adjustScroll(oldOffset, pressIndex);
                }

                if (!fitsAt(selectedIndex, delta)) {
                    selectedIndex = oldI;
                }
            }
        }
    }

    /**
     * Uses the shift from oldOffset to currentOffset. If the first item would then be visible, the
     * offset snaps to 0; otherwise, if the last would be, the list is aligned to its end. This
     * keeps the list from stopping just short of either end.
     */
    private void adjustScroll(int oldOffset, int currentOffset) {
        int delta = currentOffset - oldOffset;
        if (fitsAt(0, delta)) {
            pressIndex = 0;
        } else if (fitsAt(items.length - 1,
                delta)) {
            scrollToEnd(oldOffset);
        }
    }

    /**
     * Brings the last item's bottom to the box bottom less 1, working back from its position at
     * oldOffset. For example, with a bottom of 400 at offset -20 and a box ending at 300, the
     * result is -(400 + 20 - 299) = -121, and 420 - 121 = 299.
     */
    private void scrollToEnd(int oldOffset) {
        pressIndex = -(items[items.length - 1].bottom
                - oldOffset - (scrollX + cellHeight - 1));
    }

    // checks whether the item would be visible if shifted by delta
    private boolean fitsAt(int index, int delta) {
        MenuItem item = items[index];
        int originalE = item.bottom;
        int originalD = item.top;
        item.bottom += delta;
        item.top += delta;
        boolean ok = item.isVisible(scrollX, cellHeight, scrollY);
        // Both edges are restored before returning, so the check leaves the item as it was.
        item.bottom = originalE;
        item.top = originalD;
        return ok;
    }

    /**
     * In menu mode, command 8 (unless key 53) or key -6 only sets scrolling, which paintItems
     * passes to every item, and consumes the key; the action fires on release. Text mode consumes
     * every key: command 6 (not key 56) scrolls down by up to one font height but no further than
     * the text extends past the box, and command 1 (not key 50) scrolls back, never past offset 0.
     * For example, with a 15 px font and text ending 8 px below the box, the offset drops by 8.
     */
    public boolean keyPressed(int keycode, int command) {
        switch (mode) {
            case MODE_MENU:
                if ((command == 8 && keycode != 53)
                        || keycode == -6) {
                    scrolling = true;
                    return true;
                }
                break;
            case MODE_TEXT:
                if (command == 6
                        && keycode != 56) {
                    System.out.println("m_textBottomPosition: " + textBottom);
                    System.out.println("( m_popUpTop + m_popUpHeight ): " + (scrollX + cellHeight));
                    if (textBottom != -1 && textBottom > scrollX + cellHeight) {
                        int delta = font.getHeight();
                        if (delta > textBottom - (scrollX + cellHeight)) {
                            delta = (textBottom - (scrollX + cellHeight));
                        }
                        pressIndex += -delta;
                    }
                } else if (command == 1 && keycode != 50) {
                    if (pressIndex < 0) {
                        int delta = font.getHeight();
                        if (delta > -pressIndex) {
                            delta = -pressIndex;
                        }
                        pressIndex += delta;
                    }
                }
                return true;
            default:
                return false;
        }
        return false;
    }

    /**
     * Menu mode clears scrolling first and routes commands 6 and 1 to handleScrollKey. Command 5
     * reports the selected item only when it is type 1 and hasArrow is true, while command 8
     * (unless key 53) or key -6 reports any type-1 item. Text mode consumes every release.
     */
    public boolean keyReleased(int keycode, int command) {
        switch (mode) {
            case MODE_MENU:
                scrolling = false;
                if ((command == 6 && keycode != 56)
                        || (command == 1 && keycode != 50)) {
                    return handleScrollKey(command);
                } else if (command == 5) {
                    if (style != null
                            && items[selectedIndex].type == 1
                            && items[selectedIndex].hasArrow()) {
                        style.onScreenChanged(items[selectedIndex]);
                        scrolling = false;
                        return true;
                    }
                } else if (((command == 8 && keycode != 53) || keycode == -6)
                        && style != null && items[selectedIndex].type == 1) {
                    style.onScreenChanged(items[selectedIndex]);
                    scrolling = false;
                    return true;
                }
                break;
            case MODE_TEXT:
               return true;
            default:
                return false;
        }
        return false;
    }

    /**
     * Dark frame around the box, plus a grey one-pixel shadow just below the bottom edge and just
     * right of the right edge.
     */
    protected void paintBorder(Graphics g) {
        g.setColor(0x00333333);
        g.drawRect(maxWidth, scrollX, cellWidth,
                cellHeight);
        g.setColor(0x00999999);
        g.drawLine(maxWidth + 2, scrollX
                + cellHeight + 1, maxWidth + cellWidth
                + 1, scrollX + cellHeight + 1);
        g.drawLine(maxWidth + cellWidth + 1, scrollX + 1,
                maxWidth + cellWidth + 1, scrollX
                        + cellHeight + 1);
    }

    /**
     * Each item paints at the y returned by the previous one, starting 2 pixels under the content
     * top shifted by the offset. The last argument is true unless flags is 1.
     */
    protected void paintItems(Graphics g) {
        int y = scrollY + 2 + pressIndex;
        for (int i = 0; i < items.length; i++) {
            y = items[i].paint(g, y, font, fontSize,
                    maxWidth, cellWidth, scrolling, flags != 1);
        }
    }

    public boolean hasText() {
        if (primaryText == null && secondaryText == null) {
            return false;
        }
        return true;
    }

    public String getPrimaryText() {
        return primaryText;
    }

    public String getSecondaryText() {
        return secondaryText;
    }

    /**
     * Passes kind to the listener's onScrollUp; invokeRight passes it to onScrollDown. Both do
     * nothing without a listener.
     */
    public void invokeLeft() {
        if (style != null) {
            style.onScrollUp(
                    kind);
        }
    }

    public void invokeRight() {
        if (style != null) {
            style.onScrollDown(
                    kind);
        }
    }

    public boolean isPrimary() {
        return kind == 0;
    }

    public boolean isSecondary() {
        return kind == 2;
    }

    public boolean isFocusable() {
      return true;
    }
}
