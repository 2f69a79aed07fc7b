/*
 * Abstract base for components laid out on a BaseScreen: it stores margins, selection and press
 * state, scroll offset and content height, and caps an item's visible length at the width left
 * beside the parent's scrollbar. Subclasses supply painting, key handling, focusability and
 * preferred height, and each selection change repaints through the shared MainController.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class FormItem {
  protected MainController owner;
  
  protected int kind = 0;
  
  protected int x = 0;
  
  private int tag = 0;
  
  protected int availableWidth;
  
  protected int marginLeft = 0;
  
  protected int marginTop = 0;
  
  protected int marginRight = 0;
  
  protected int marginBottom = 0;
  
  protected boolean selected = false;
  
  protected boolean pressed = false;
  
  protected int scrollOffset = 0;
  
  protected int contentHeight = 0;
  
  protected int totalLength;
  
  protected int visibleLength;
  
  protected int index = 0;
  
  protected BaseScreen parentScreen;
  
  /**
   * parentScreen must be non-null here, since the width is computed from it during construction;
   * setParentScreen later does not recompute it.
   */
  public FormItem(int kind, int x, int marginLeft, int marginTop, int marginRight, int marginBottom, BaseScreen parentScreen) {
    this.kind = kind;
    this.x = x;
    this.marginRight = marginRight;
    this.marginBottom = marginBottom;
    this.marginLeft = marginLeft;
    this.marginTop = marginTop;
    this.parentScreen = parentScreen;
    this.owner = MainController.getInstance();
    this.updateAvailableWidth();
  }
  
  public void updateAvailableWidth() {
    // When a scrollbar is shown, 6 pixels are reserved, e.g. a 240 screen leaves 234.
    if (this.parentScreen.getScrollbarHeight() > 0) {
      this.availableWidth = this.parentScreen.getScreenWidth() - 5 - 1;
    } else {
      this.availableWidth = this.parentScreen.getScreenWidth();
    } 
  }
  
  /**
   * Clamps to availableWidth: totalLength 300 with availableWidth 234 gives 234, while 100 stays
   * 100. Call it after updateAvailableWidth so the cap is current.
   */
  public void updateVisibleLength() {
    if (this.totalLength > this.availableWidth) {
      this.visibleLength = this.availableWidth;
    } else {
      this.visibleLength = this.totalLength;
    } 
  }
  
  public void setIndex(int index) {
    this.index = index;
  }
  
  public int getIndex() {
    return this.index;
  }
  
  protected void requestRepaint() {
    MainController.getInstance().repaint();
  }
  
  /**
   * Every call repaints the whole display through the controller singleton, even when the value is
   * unchanged.
   */
  public void setSelected(boolean selected) {
    this.selected = selected;
    requestRepaint();
  }
  
  public boolean isSelected() {
    return this.selected;
  }
  
  public void setTag(int tag) {
    this.tag = tag;
  }
  
  public int getTag() {
    return this.tag;
  }
  
  public void setParentScreen(BaseScreen parentScreen) {
    this.parentScreen = parentScreen;
  }
  
  public BaseScreen getParentScreen() {
    return this.parentScreen;
  }
  
  public abstract void paint(Graphics g);
  
  public void onPressed(int pointerX, int pointerY) {
    this.pressed = true;
  }
  
  public void onReleased(int pointerX, int pointerY) {
    this.pressed = false;
  }
  
  public abstract boolean handleKey(int keyCode, int gameAction);
  
  public abstract boolean isFocusable();
  
  public abstract int getPreferredHeight();
  
  public int getScrollOffset() {
    return this.scrollOffset;
  }
  
  public int getContentHeight() {
    return this.contentHeight;
  }
}
