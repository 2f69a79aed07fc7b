/*
 * A pop-up list whose width is the owner's screen width minus 20, placed above the softkey and
 * title areas and then kept inside the canvas width. loadFont takes its font size from
 * MediaPlayerHelper and stores it in static fields shared by every instance, along with a flag
 * showing the size has been computed.
 */
package unnamed;

public class ResizableList extends PopUp
{
	private static boolean sizeComputed = false;
	
    private static int menuFontSize;
    	
	public ResizableList(MenuItem[] items_, int orientation_, ScreenListener listener_,
                BaseScreen owner_, boolean cycle_, int minimumHeight, int maximumHeight)
	{
		super(items_, listener_, owner_, orientation_, 
                owner_.getScreenWidth() - 20, null, cycle_, minimumHeight, maximumHeight);
	}

    protected boolean layout(BaseScreen parent)
    {
		// The height given is the canvas height less the softkey and title heights and a 5-pixel
		// margin.
		boolean popupx = placeAt(parent, app.getCanvasHeight() - parent.getSoftkeyHeight() - parent.getTitleHeight() - 5, 2);
		clampHorizontal();
        return popupx;
    }
    
    protected void clampHorizontal()
    {
        // The maximum width keeps 5 + 1 + 5 pixels clear. Orientation 3 without scrolling is
        // right-aligned to that limit; otherwise x is pulled left but never left of 2.
        int maximum = app.getCanvasWidth() - 5 - 1 - 5;
        if (cellWidth > maximum) cellWidth = maximum;
        if (flags == 3 && !enabled) {
            maxWidth = app.getCanvasWidth() - 5 - 1 - 5 - cellWidth;
        } else 
        if (flags == 3 && enabled) {
            if (maxWidth < 2) maxWidth = 2;
        } else
        if (flags == 2 && (maxWidth + cellWidth) > maximum) {
            // For example a 176-pixel canvas gives a maximum of 165; with maxWidth 100 and
            // cellWidth 90 the sum of 190 is over by 25, so maxWidth becomes 75.
            maxWidth = maxWidth - (maxWidth + cellWidth - maximum);
            if (maxWidth < 2) maxWidth = 2;
        }
    }
    
    protected void onSelect() {
        // The list is placed again on select only while enabled is set.
        if (enabled) placeAtPreferred();
    }

	protected void loadFont()
	{
		fontSize   = MediaPlayerHelper.getMenuFontSize();
		menuFontSize  = fontSize;
		
		font       = MediaPlayerHelper.getFontForSize(fontSize);
	    // The flag and menuFontSize are static, so they stay set for later instances until
	    // setSizeComputed changes the flag.
	    sizeComputed = true;
	}

    /**
     * @return the sizeComputed
     */
    public static boolean isSizeComputed() {
        return sizeComputed;
    }

    /**
     * @param aSizeComputed the sizeComputed to set
     */
    public static void setSizeComputed(boolean aSizeComputed) {
        sizeComputed = aSizeComputed;
    }

    /**
     * @return the menuFontSize
     */
    public static int getMenuFontSize() {
        return menuFontSize;
    }
	
	
}
