/*
 * Callback for a size change, receiving two int values.
 */
package unnamed;

public abstract interface ResizeListener
{
  public abstract void onSizeChanged(int paramInt1, int paramInt2);
}
