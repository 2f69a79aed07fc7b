/*
 * Callbacks for a screen change to a menu item and for scrolling up or down.
 */
package unnamed;

public abstract interface ScreenListener
{
  public abstract void onScreenChanged(MenuItem paramMenuItem);

  public abstract void onScrollUp(int paramInt);

  public abstract void onScrollDown(int paramInt);
}
