package unnamed;

import javax.microedition.lcdui.Font;

/**
 * <code>MenuList</code> abstract class that corresponds to object that groups
 * up property values for Items that will be used on the menu listing. This should
 * be implemented by objects that will extend using-style like Vertical, Horizontal, etc.
 *
 */

public abstract class MenuList
{

	/**
	 * Reference to the global {@link MainController}.
	 */
	protected MainController app;
	/**
	 * Array containing all the {@link Item} to be added on the {@link MenuList}.
	 */
	protected MenuItem[] items;
	/**
	 * {@link ScreenListener} to be applied on selection for this {@link MenuList}.
	 */
	protected ScreenListener style;
	/**
	 * {@link BaseScreen} that is used for this {@link MenuList}.
	 */
	protected BaseScreen screen;
	/**
	 * Font size used  when painting {@link Item}.
	 */
	protected int fontSize = 2;
	/**
	 * Selection Font.
	 */
	protected Font font;
	/**
	 * {@link MenuList} cell width.
	 */
	protected int cellWidth;
	/**
	 * {@link MenuList} cell height.
	 */
	protected int cellHeight;
	/**
	 * {@link MenuList} max width.
	 */
	protected int maxWidth;
	/**
	 * {@link MenuList} horizontal scroll.
	 */
	protected int scrollX;
	/**
	 * {@link MenuList} vertical scroll.
	 */
	protected int scrollY = 0;
	/**
	 * Scrolling flag.
	 */
	protected boolean scrolling = false;
	/**
	 * Selected item index.
	 */
	protected int selectedIndex = 0;
	/**
	 * Focused item index.
	 */
	protected int hoverIndex = 0;
	/**
	 * pressed item index.
	 */
	protected int pressIndex = 0;
	/**
	 * {@link MenuList} number of rows.
	 */
	protected int rowCount;
	/**
	 * {@link MenuList} flags.
	 */
	protected int flags;
	/**
	 * Enabled flag.
	 */
	protected boolean enabled;


	/**
	 * Creates a new instance of the {@link MenuList} class.
	 */
	public MenuList()
	{
		this.app = MainController.getInstance();
	}

	/**
	 * Creates a new instance of the {@link MenuList} class.
	 *
	 * @param items
	 * 	an array of items to bet set for this listing.
	 * @param style
	 * 	the {@link ScreenListener} to be applied for this {@link MenuList}.
	 * @param screen
	 * 	the {@link BaseScreen} that will be used in this {@link MenuList}.
	 * @param maxWidth
	 * 	the max size width for this {@link MenuList}, if positive.
	 * @param cellWidth
	 * 	the cell width of this {@link MenuList}, if positive.
	 * @param flags
	 * 	the flags of this {@link MenuList}.
	 * @param sizeLimit
	 * 	the enabled flag of this {@link MenuList}.
	 */
	public MenuList(MenuItem[] items, ScreenListener style, BaseScreen screen, int maxWidth, int cellWidth, int flags, boolean sizeLimit)
	{
		this();

		this.items = items;
		this.style = style;
		this.screen = screen;

		this.flags = flags;
		this.enabled = sizeLimit;

		if (maxWidth > 0)
		{
			this.maxWidth = maxWidth;
		}
		if (cellWidth > 0)
		{
			this.cellWidth = cellWidth;
		}

		resetSelection();
		loadFont();
		// Each item is given its position and laid out at the cell width; a cellWidth of zero or
		// less keeps the field's default of 0.
		for (int i = 0; i < items.length; ++i)
		{
			items[i].value = i;
			items[i].layout(font, this.cellWidth);
		}
		layoutItems();
	}

	/**
	 * Loads the default font for listings and sets the fontSize variable
	 * accordingly.
	 */
	protected void loadFont()
	{
		// The font size is the contact font size setting.
		fontSize = MediaPlayerHelper.getFontSize();
		font = MediaPlayerHelper.getFontForSize(fontSize);
	}

	protected abstract void layoutItems();

	/**
	 * Resets the {@link MenuList} to default values. This should be implemented
	 * when you want to set back your {@link MenuList} to initial state.
	 */
	public void resetSelection()
	{
		if (items != null)
		{
			for (int i = 0; i < items.length; ++i)
			{
				items[i].setFocused(false);
			}
		}
		// Starts at the first selectable item; -1 means none, and then nothing is marked selected.
		selectedIndex = nextSelectable(-1);
		hoverIndex = 0;
		if (selectedIndex != -1)
		{
			items[selectedIndex].setFocused(true);
		}
	}

	/**
	 * Get the next item that's selectable.
	 *
	 * @param pos
	 * 	the current position from which you will be finding the next one.
	 */
	public int nextSelectable(int pos)
	{
		// Searches forward from pos plus one, wrapping to the start; with 5 items and pos 4 the
		// search starts at 0. Only items of kind 1 that are selectable count.
		int next = -1;

		if (pos < 0)
		{
			pos = 0;
		}
		else if (pos < items.length - 1)
		{
			pos++;
		}
		else
		{
			pos = 0;
		}

		if (items != null)
		{
			for (int i = pos; i < items.length; i++)
			{
				// kind 1 marks an actionable item
				if (items[i].type == 1 && items[i].enabled)
				{
					next = i;
					break;
				}
			}
			if (pos != 0 && next == -1)
			{ // Check for earlier items
				for (int i = 0; i < pos; i++)
				{
					if (items[i].type == 1 && items[i].enabled)
					{
						return i;
					}
				}
			}
		}
		return next; // if next is -1 no more selectables left
	}

	/**
	 * Get the previous item that's selectable.
	 *
	 * @param pos
	 * 	the current position from which you will be finding the previous one.
	 */
	public int prevSelectable(int pos)
	{
		// Mirror of nextSelectable: searches backward from pos minus one, and pos 0 wraps to the
		// last item.
		int prev = -1;

		if (pos < 0)
		{
			pos = 0;
		}
		else if (pos > 0)
		{
			pos--;
		}
		else
		{
			pos = items.length - 1; // for looping
		}
		if (items != null)
		{
			if (pos > items.length || pos < 0)
			{
				pos = items.length - 1;
			}
			for (int i = pos; i >= 0; i--)
			{
				if (items[i].type == 1 && items[i].enabled)
				{
					prev = i;
					break;
				}
			}
			if (pos != items.length - 1 && prev == -1)
			{ // check for later items
				for (int i = items.length - 1; i > pos; i--)
				{
					if (items[i].type == 1 && items[i].enabled)
					{
						return i;
					}
				}
			}
		}
		return prev; // if prev is -1 no more selectables left
	}

	/**
	 * Returns TRUE if more than one selectable exists.
	 */
	public boolean hasMultipleSelectable()
	{
		int count = 0;
		for (int i = 0; i < items.length; i++)
		{
			if (items[i].type == 1 && items[i].enabled)
			{
				count++;
				if (count > 1)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Finds previous actionable visible {@link Item}.
	 *
	 * @param beforeIndex
	 * 	the current index from which you will do the search.
	 */
	protected int findPrevVisible(int beforeIndex)
	{
		// Index 0 returns -1 right away, even when item 0 is visible.
		if (beforeIndex == 0)
		{
			return -1;
		}

		int index = -1;
		// Starts at beforeIndex itself, so the current item can be returned.
		for (int i = beforeIndex; i >= 0; i--)
		{
			if (items[i].type == 1 && !items[i].isVisible(scrollX, cellHeight, scrollY))
			{
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Finds next actionable visible {@link Item}.
	 *
	 * @param afterIndex
	 * 	the current index from which you will do the search.
	 */
	protected int findNextVisible(int afterIndex)
	{
		// Like findPrevVisible, the search includes afterIndex itself.
		if (afterIndex == items.length - 1)
		{
			return -1; // all selectable are after selected
		}

		int index = -1;
		for (int i = afterIndex; i < items.length; i++)
		{
			if (items[i].type == 1 && !items[i].isVisible(scrollX, cellHeight, scrollY))
			{
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Returns cell width for this {@link MenuList}.
	 */
	public int getCellWidth()
	{
		return cellWidth;
	}

	/**
	 * Returns max width for this {@link MenuList}.
	 */
	public int getMaxWidth()
	{
		return maxWidth;
	}
}
