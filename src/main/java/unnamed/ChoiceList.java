package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Class for a list of items from which the user can select items. The user may e.g. be able to mark
 * a checkbox or select one item of a group. Image checkboxes or a combination of an image checkbox
 * and an image overlay is also supported.
 * 
 */
public class ChoiceList extends FormItem {
   private String header[];
   private Font headerFont;
   private int headerHeight = 0;
   private int viewHeight;
   private Font itemFont;
   private int selectionMode;
   private Image checkImage;
   private Image checkedImage;
   private boolean imageChecked = false;
   private boolean readOnly = false;
   private int textBaseline;
   private int itemHeight;
   private int lineHeight;
   private int boxSize;
   private int selectedIndex = -1;
   private String items[][];
   private boolean checked[];
   private Image overlayImages[];
   private int overlayIndexes[];
   private boolean useOverlays = false;
   private String hints[];

   /**
    * Create the list. The visible length is the length of the list on the screen.
    * 
    * @param visibleLength Visible length of the view
    * @param viewHeight Height of the view
    * @param marginLeft Margin
    * @param parentScreen Screen where this view is being displayed
    * @param selectionMode What type of items to support; 1 for checkboxes, 2 for radio buttons, 3 for image
    *           checks
    * @param itemFont Custom font for items or null for default.
    */
   public ChoiceList(int visibleLength, int viewHeight, int marginLeft, BaseScreen parentScreen,
         int selectionMode, Font itemFont) {
      super(0, 20, 0, 0, 0, 0, parentScreen);
      this.marginLeft = marginLeft;
      this.visibleLength = visibleLength;
      totalLength = this.visibleLength;
      updateVisibleLength();
      this.viewHeight = viewHeight;
      this.selectionMode = selectionMode;
      // Set font
      if (itemFont != null)
         this.itemFont = itemFont;
      else
         this.itemFont = MediaPlayerHelper.defaultFont;
      // Baseline offset added to each line's top Y, because text is drawn with a BASELINE anchor.
      this.textBaseline = MediaPlayerHelper.getFontSpan(this.itemFont);
      itemHeight = this.itemFont.getHeight() + 4; // Default item height
      lineHeight = this.itemFont.getHeight();
      // Rounded down to an even size so the radio's inner dot and the cross stay centred; e.g. a
      // 13 px font gives 39/4 = 9, then 8.
      boxSize = (this.itemFont.getHeight() * 3) / 4; // Size of checkbox or radio button
      if (boxSize % 2 != 0) // Make it even
         boxSize--;
   }

   /**
    * Constructor for simple image checking.
    * 
    * @param visibleLength
    * @param viewHeight
    * @param marginLeft
    * @param parentScreen
    * @param checkImage
    * @param checkedImage
    * @param itemFont Optional; may be null
    */
   public ChoiceList(int visibleLength, int viewHeight, int marginLeft, BaseScreen parentScreen,
         Image checkImage, Image checkedImage, Font itemFont) {
      // Mode 3 is image check. The item height is recomputed below, so a check image taller than
      // the font still fits its row.
      this(visibleLength, viewHeight, marginLeft, parentScreen, 3, itemFont);
      this.checkImage = checkImage;
      this.checkedImage = checkedImage;
      if (this.checkImage != null) { // Use a sufficient height
         if (this.checkImage.getHeight() > this.itemFont.getHeight())
            itemHeight = this.checkImage.getHeight() + 4;
         else
            itemHeight = this.itemFont.getHeight() + 4;
      } else
         itemHeight = this.itemFont.getHeight() + 4;
   }

   /**
    * Constructor for checking where the image may represent an inverse state. Use the image given for all entries.
    * 
    * @param visibleLength
    * @param viewHeight
    * @param marginLeft
    * @param parentScreen
    * @param checkImage
    * @param checkedImage
    * @param imageChecked Set if image represent inverse state
    * @param itemFont Optional; may be null
    */
   public ChoiceList(int visibleLength, int viewHeight, int marginLeft, BaseScreen parentScreen,
         Image checkImage, Image checkedImage, boolean imageChecked, Font itemFont) {
      this(visibleLength, viewHeight, marginLeft, parentScreen, checkImage, checkedImage, itemFont);
      this.imageChecked = imageChecked;
   }

   /**
    * Constructor for simple image overlays. On top of the default checkImage ether of the overlayImages can be added.
    * 
    * @param visibleLength
    * @param viewHeight
    * @param marginLeft
    * @param parentScreen
    * @param checkImage
    * @param overlayImages
    * @param overlayIndexes List of indexes of the overlay image to use for each entry; use -1 for no overlay on
    *           the given entry
    * @param itemFont Optional; may be null
    */
   public ChoiceList(int visibleLength, int viewHeight, int marginLeft, BaseScreen parentScreen,
         Image checkImage, Image overlayImages[], int overlayIndexes[], Font itemFont) {
      // Always passes a null checked image: with overlays only checkImage is drawn as the base
      // image, followed by the overlay chosen for the entry.
      this(visibleLength, viewHeight, marginLeft, parentScreen, checkImage, null, false, itemFont);
      this.overlayImages = overlayImages;
      this.overlayIndexes = overlayIndexes;
      useOverlays = true;
   }

   /**
    * Set hints for each of the items in the list. The first line of each hint will be added after the item.
    * 
    * @param hints
    */
   public void setHints(String hints[]) {
      this.hints = hints;
   }

   /**
    * Set items to show for the list.
    * 
    * @param items
    */
   public void setItems(String items[]) {
      if (items != null && items.length > 0) {
         int prefixWidth;
         // The prefix width must match checkWidth in paint, or wrapped text would overlap the
         // check column.
         if (selectionMode == 3) { // Image check
            if (checkImage != null)
               prefixWidth = checkImage.getWidth() + 4;
            else
               prefixWidth = 4; // Small empty space
         } else
            prefixWidth = boxSize + 8;
         this.items = new String[items.length][]; // Allocate items structure
         // The first pass wraps to the full width. If the content is taller than the screen, the
         // second pass narrows by 6 px to leave room for a scrollbar.
         layoutItems(items, prefixWidth, visibleLength);
         // Fit if too high
         if (contentHeight > parentScreen.getContentHeight())
            layoutItems(items, prefixWidth, visibleLength - 5 - 1);
         // A selection kept from a previous item set is moved back one step when the list shrank.
         // It is only correct when the list shrank by at most one.
         if (selectedIndex == -1) // Select first item
            selectedIndex = 0;
         else if (selectedIndex >= this.items.length) // Reposition selection
            selectedIndex--;
         // A new item set resets every checked state, so setChecked calls must follow setItems.
         checked = new boolean[this.items.length]; // Create supporting structure for checked
         setAllChecked(false);
      }
      requestRepaint();
   }

   /**
    * Layout wrapped text source items.
    * 
    * @param source
    * @param prefixSize
    * @param totalWidth
    */
   private void layoutItems(String source[], int prefixSize, int totalWidth) {
      contentHeight = 0;
      for (int i = 0; i < source.length; i++) {
         // The available text width is totalWidth minus the left offset kind, 4 px padding and the
         // check prefix; e.g. 176 - (0 + 4 + 24) = 148.
         String lines[] = TextUtils.wrapText(source[i], itemFont, totalWidth - (kind + 4 + prefixSize),
               totalWidth - (kind + 4 + prefixSize), true);
         // Add small hint last
         String hint = null;
         // Hints are indexed like the items, so a non-null hints array must be at least as long as
         // the item list.
         if (hints != null && hints[i] != null && !hints[i].trim().equals("")) {
            String result[] = TextUtils.wrapText(hints[i], itemFont, totalWidth - (kind + 4 + prefixSize),
                  totalWidth - (kind + 4 + prefixSize), true);
            // Only the first wrapped line of a hint is shown; the rest is dropped.
            if (result != null && result[0] != null)
               hint = result[0];
         }
         if (hint == null)
            items[i] = lines;
         else {
            String newLines[] = new String[lines.length + 1];
            for (int j = 0; j < lines.length; j++)
               newLines[j] = lines[j];
            newLines[lines.length] = hint;
            items[i] = newLines;
         }
         // The first line takes itemHeight (font plus padding or the image height); each further
         // wrapped line adds lineHeight only. The same formula is repeated in isItemVisible,
         // handleKey, paint and scrollToSelected.
         contentHeight += itemHeight + (items[i].length - 1) * lineHeight; // Add space for each item
      }
      contentHeight += 4; // Some extra space
      if (header != null)
         contentHeight += headerHeight;
   }

   /**
    * Set all entries to be checked or not checked.
    * 
    * @param value
    */
   public void setAllChecked(boolean value) {
      if (checked != null) {
         for (int i = 0; i < checked.length; i++)
            checked[i] = value;
      }
   }

   /**
    * Set the checked status of a given entry.
    * 
    * @param index
    * @param value
    */
   public void setChecked(int index, boolean value) {
      if (checked != null)
         checked[index] = value;
   }

   /**
    * Granularly set whether the whole (checking) list is in read-only (i.e. not changeable) mode.
    * 
    * @param readOnly
    */
   public void setReadOnly(boolean readOnly) {
      this.readOnly = readOnly;
   }

   /**
    * Return the boolean list with the check status of each item. Use only if the list is using check/radio elements.
    * 
    * @return
    */
   public boolean[] getChecked() {
      return checked;
   }

   /**
    * Get number of checked items.
    * 
    * @return
    */
   public int countChecked() {
      int count = 0;
      for (int i = 0; i < this.checked.length; i++) {
         if (this.checked[i] == true)
            count++;
      }
      return count;
   }

   /**
    * Set a text header before all the items in the list.
    * 
    * @param value
    * @param headerFont
    */
   public void setHeader(String value, Font headerFont) {
      if (headerFont != null)
         this.headerFont = headerFont;
      else
         this.headerFont = MediaPlayerHelper.defaultFont; // Default
      // The header wraps to the full view width, not to the item text width, since it has no check
      // prefix.
      header = TextUtils.wrapText(value, this.headerFont, visibleLength - 4, visibleLength - 4, true);
      headerHeight = (header.length * this.headerFont.getHeight()) + marginLeft;
      // If items are already laid out, the header height is added now. Otherwise layoutItems adds
      // it later.
      if (contentHeight > 0)
         contentHeight += headerHeight;
   }

   /**
    * Check whether the given item is fully visible.
    * 
    * @param item
    * @return
    */
   private boolean isItemVisible(int item) {
      int start = 0, height = 0;
      for (int i = 0; i < item; i++)
         start += itemHeight + (items[i].length - 1) * lineHeight; // Add space for each multi item
      height = itemHeight + (items[item].length - 1) * lineHeight + 4;
      // The scroll offset is zero at the top, negative when scrolled down.
      int contentStart = scrollOffset + headerHeight;
      // Fully visible only when the item's top is at or below 0 and its bottom, with 4 px slack,
      // is within viewHeight.
      if (start + contentStart >= 0 && start + contentStart + height <= viewHeight)
         return true;
      else
         return false;
   }

   /**
    * Draw a checkbox; may be in checked or unchecked state.
    * 
    * @param g
    * @param topX
    * @param topY
    * @param checked
    */
   private void drawCheckBox(Graphics g, int topX, int topY, boolean checked) {
      g.setColor(0); // Checkbox color
      g.drawRect(topX, topY, boxSize, boxSize);
      g.setColor(16777215);
      // The fill is inset by one pixel so the black border drawn first is kept.
      g.fillRect(topX + 1, topY + 1, boxSize - 1, boxSize - 1);
      if (checked) { // Draw cross
         g.setColor(16737792);
         // The cross is three adjacent lines per diagonal, giving a stroke about 3 px thick and
         // inset 3 px from the border.
         g.drawLine(topX + 3, topY + 3, topX + boxSize - 3, topY + boxSize - 3);
         g.drawLine(topX + 4, topY + 3, topX + boxSize - 3, topY + boxSize - 4);
         g.drawLine(topX + 3, topY + 4, topX + boxSize - 4, topY + boxSize - 3);
         g.drawLine(topX + 3, topY + boxSize - 3, topX + boxSize - 3, topY + 3);
         g.drawLine(topX + 3, topY + boxSize - 4, topX + boxSize - 4, topY + 3);
         g.drawLine(topX + 4, topY + boxSize - 3, topX + boxSize - 3, topY + 4);
      }
   }

   /**
    * Draw a radio button; may be in selected or unselected state.
    * 
    * @param g
    * @param topX
    * @param topY
    * @param selected
    */
   private void drawRadio(Graphics g, int topX, int topY, boolean selected) {
      g.setColor(16777215);
      g.fillRoundRect(topX, topY, boxSize, boxSize, boxSize, boxSize);
      g.setColor(0); // Checkbox color
      g.drawRoundRect(topX, topY, boxSize, boxSize, boxSize, boxSize);
      if (selected) { // Draw small filled circle
         g.setColor(16737792);
         // The inner dot is inset by a quarter of the box on each side; e.g. boxSize 8 gives an
         // inset of 2 and a dot of 5 px.
         int smallBox = boxSize / 4;
         g.fillRoundRect(topX + smallBox, topY + smallBox, boxSize - smallBox * 2 + 1, boxSize - smallBox
               * 2 + 1, (boxSize - smallBox * 2 + 1), (boxSize - smallBox * 2 + 1));
      }
   }

   public int getSelectedIndex() {
      return selectedIndex;
   }

   public boolean handleKey(int keyCode, int gameActionCode) {
      int moveHeight = itemHeight;
      // Key 8 is excluded so a numeric key that maps to DOWN does not move the selection; UP with
      // 2 and FIRE with 5 are excluded the same way.
      if (gameActionCode == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
         // While the selection is visible it moves one item. Otherwise the view scrolls one item
         // height toward it first.
         if (isItemVisible(selectedIndex)) { // Move selected if beneath bottom
            if (selectedIndex + 1 < items.length) { // Not last
               selectedIndex++;
               if (!isItemVisible(selectedIndex)) { // New selection not visible
                  moveHeight = itemHeight + (items[selectedIndex].length - 1) * lineHeight; // Add space for
                  // each multi item
                  if (moveHeight > contentHeight - (-scrollOffset + viewHeight))
                     moveHeight = contentHeight - (-scrollOffset + viewHeight);
                  scrollOffset -= moveHeight;
               }
            } else { // Last
               // Moving down from the last item wraps to the first and scrolls back to the top.
               scrollOffset = 0;
               selectedIndex = 0;
            }
         } else
            scrollOffset -= moveHeight;
         return true;
      } else if (gameActionCode == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
         if (scrollOffset < 0) {
            if (selectedIndex - 1 >= 0) { // Not first
               selectedIndex--;
               if (!isItemVisible(selectedIndex)) { // New selection not visible
                  moveHeight = itemHeight + (items[selectedIndex].length - 1) * lineHeight;
               } else
                  moveHeight = 0;
            }
            // The view cannot scroll above the top, so the offset never becomes positive.
            if (moveHeight > -scrollOffset)
               moveHeight = -scrollOffset;
            scrollOffset += moveHeight;
         } else { // On top selected, jump to last
            if (selectedIndex == 0) { // If first, scroll to bottom
               // Moving up from the first item wraps to the last and scrolls so the bottom of the
               // content meets the view bottom. It is clamped to 0 below when the content is
               // shorter than the view.
               scrollOffset = viewHeight - contentHeight;
            }
            if (scrollOffset > 0)
               scrollOffset = 0;
            if (selectedIndex == 0)
               selectedIndex = items.length - 1;
            else
               selectedIndex--;
         }
         return true;
      } else if (gameActionCode == Canvas.FIRE && keyCode != Canvas.KEY_NUM5
            && !readOnly) { // Toggle
         switch (selectionMode) {
            case 1: // Checkbox
            case 3: // Image check
               checked[selectedIndex] = !checked[selectedIndex];
               return true;
            case 2: // Radio
               // A radio button that is already selected stays selected. Selecting another one
               // clears all others, so exactly one is checked.
               if (!(checked[selectedIndex])) { // Clear others
                  setAllChecked(false);
                  checked[selectedIndex] = true;
                  return true;
               }
         }
      }
      return false;
   }

   public void paint(Graphics g) {
      if (items != null && items.length > 0) {
         // index is the view's top Y on screen; adding the scroll offset gives where the content
         // starts.
         int startY = this.index + this.scrollOffset + marginLeft;
         if (this.header != null) {
            g.setColor(0);
            g.setFont(headerFont);
            for (int i = 0; i < header.length; i++) {
               // Only header lines that overlap the view are drawn, but every line still advances
               // startY.
               if (startY + headerFont.getHeight() > this.index && startY < this.index + viewHeight)
                  g.drawString(header[i], kind + 2, startY + textBaseline, Graphics.BASELINE
                        | Graphics.LEFT);
               startY += headerFont.getHeight();
            }
            startY += 4;
         }
         for (int i = 0; i < items.length; i++) {
            if (startY + itemHeight + (items[i].length - 1) * lineHeight > this.index
                  && startY < this.index + viewHeight) { // Visible
               if (i == selectedIndex) { // Highlight selected
                  int boxHeight = itemHeight + (items[selectedIndex].length - 1) * lineHeight;
                  // With image checks, the selection is darker while pressed.
                  if (selectionMode == 3 && pressed)
                     g.setColor(3368601); // Selection color
                  else
                     g.setColor(6724044); // Selection color
                  g.fillRect(kind + 1, startY + 1, visibleLength - 2, boxHeight - 2);
               }
               switch (selectionMode) {
                  case 1: // Checkbox
                     drawCheckBox(g, kind + 2, startY + (itemHeight - boxSize) / 2, checked[i]);
                     break;
                  case 2: // Radio
                     drawRadio(g, kind + 2, startY + (itemHeight - boxSize) / 2, checked[i]);
                     break;
                  case 3: // Check from Image object
                     Image imageToUse;
                     if (useOverlays) // Use overlay images instead of check-state
                        imageToUse = checkImage;
                     else {
                        if (!imageChecked)
                           imageToUse = (checked[i] ? checkedImage : checkImage);
                        else
                           // Image represents inverse state
                           imageToUse = checkImage;
                     }
                     if (imageToUse != null) {
                        // Vertical centering always uses checkImage's height, so in mode 3
                        // checkImage must be non-null whenever any image is drawn.
                        g.drawImage(imageToUse, kind + 2, startY + (itemHeight - checkImage.getHeight())
                              / 2, Graphics.TOP | Graphics.LEFT);
                        if (useOverlays) { // Draw the corresponding overlay for the entry
                           int overlayIndex = overlayIndexes[i];
                           // An overlay index of -1 or one out of range draws no overlay.
                           if (overlayIndex != -1 && overlayImages != null
                                 && overlayIndex < overlayImages.length)
                              g.drawImage(overlayImages[overlayIndex], kind + 2, startY
                                    + (itemHeight - checkImage.getHeight()) / 2, Graphics.TOP
                                    | Graphics.LEFT);
                        } else {
                           // In inverse mode checkedImage is drawn on top of checkImage for
                           // checked entries instead of replacing it.
                           if (imageChecked && checked[i]) { // Image represents inverse state; draw on
                              // top
                              g.drawImage(checkedImage, kind + 2, startY
                                    + (itemHeight - checkImage.getHeight()) / 2, Graphics.TOP
                                    | Graphics.LEFT);
                           }
                        }
                     }
                     break;
               }
               // Render text
               int checkWidth = 0;
               if (selectionMode == 3) {
                  if (checkImage != null)
                     checkWidth = checkImage.getWidth() + 4;
                  else
                     checkWidth = 4; // Small empty space
               } else
                  checkWidth = boxSize + 8;
               if (i == selectedIndex)
                  g.setColor(16777215); // Selected color
               else
                  g.setColor(0); // Normal color
               g.setFont(itemFont);
               for (int j = 0; j < items[i].length; j++) {
                  if (j == 0) { // First line has align anchor
                     g.drawString(items[i][j], kind + 2 + checkWidth, startY + textBaseline + 1
                           + (itemHeight - lineHeight) / 2, Graphics.BASELINE | Graphics.LEFT);
                     startY += itemHeight;
                  } else {
                     g.drawString(items[i][j], kind + 2 + checkWidth, startY + textBaseline - 3,
                           Graphics.BASELINE | Graphics.LEFT); // Trim bottom to avoid primitive clip overflow
                     // on next line
                     startY += lineHeight;
                  }
               }
            } else { // Not in view
               // Rows outside the view still advance startY by their full height, so the rows
               // after them land at the right place.
               for (int j = 0; j < items[i].length; j++) {
                  if (j == 0) // First line
                     startY += itemHeight;
                  else
                     startY += lineHeight;
               }
            }
         }
      }
   }

   public boolean isFocusable() {
      return false;
   }

   public int getPreferredHeight() {
      return viewHeight;
   }

   /**
    * Return the items after the selected item, followed by the items up to and including the selected item. The array
    * elements have a prefixed number that indicates at which position in this view the string was located, followed by
    * a space.
    * 
    * @return
    */
   public synchronized String[] getItemsFromSelection() {
      int selectedIndex = getSelectedIndex();
      int totalLength = 0, mark = 0;
      String result[] = null;
      if (items != null) {
         totalLength = items.length;
         result = new String[totalLength];
         // The list is rotated to start after the selection and end with it; e.g. 4 items with
         // selection 1 give the order 2, 3, 0, 1.
         for (int j = selectedIndex + 1; j < totalLength; mark++, j++) {
            String value = TextUtils.joinStrings(items[j]);
            // Each entry is prefixed with its original index and a space, so callers can map it
            // back to a position.
            result[mark] = "" + j + " " + value; // Posit index and space before actual text
            value = null;
         }
         for (int j = 0; j < selectedIndex + 1; mark++, j++) {
            String value = TextUtils.joinStrings(items[j]);
            result[mark] = "" + j + " " + value; // Posit index and space before actual text
            value = null;
         }
      }
      return result;
   }

   /**
    * Set the height of the view.
    * 
    * @param viewHeight
    */
   public void setViewHeight(int viewHeight) {
      this.viewHeight = viewHeight;
   }

   /**
    * Set the selected index, without having to perform repositioning for longer texts.
    * 
    * @param index
    */
   public void setSelectedIndex(int index) {
      this.selectedIndex = index;
   }

   /**
    * Scroll to currently selected item and, if less, scroll to top to avoid wrapped text items being presented in the
    * middle.
    */
   public synchronized void scrollToSelected() {
      int startPos = 0, testFrom = 0;
      if (!isItemVisible(selectedIndex)) {
         for (int i = 0; i < selectedIndex; i++)
            startPos += itemHeight + (items[i].length - 1) * lineHeight; // Add space for each multi item
         int height = itemHeight + (items[selectedIndex].length - 1) * lineHeight + 4;
         int contentStart = scrollOffset + headerHeight;
         if (startPos + contentStart < 0)
            scrollOffset += -(startPos + contentStart) + index;
         else
            scrollOffset -= startPos + contentStart + height - viewHeight;
      }
      // Fix top positioning
      startPos = itemHeight + (items[0].length - 1) * lineHeight;
      int height = itemHeight + (items[0].length - 1) * lineHeight + 4;
      int contentStart = scrollOffset + headerHeight;
      testFrom = startPos + contentStart;
      int topY = parentScreen.getTitleHeight() + marginLeft, bottomY = parentScreen.getScreenHeight()
            - parentScreen.getSoftkeyHeight();
      if (header == null) {
         if (testFrom >= topY && testFrom + height <= bottomY)
            scrollOffset = 0;
      } else { // Header; verify that it is visible, but don't necessarily scroll ALL the way up to it
         // With a header, scroll to the top only when the header can be shown in full below the
         // title bar.
         if (testFrom - headerHeight >= topY)
            scrollOffset = 0;
      }
   }

   /**
    * Set scroll position in case a processing operation has destroyed the positioning of the view.
    * 
    * @param value
    */
   public void setScrollOffset(int value) {
      this.scrollOffset = value;
   }
}
