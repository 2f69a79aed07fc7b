package unnamed;

import java.util.TimerTask;

/**
 * <code>RefreshTask</code> class that extends from TimerTask class to cycle
 * through services with unread messages on the Main Menu Screen and to toggle
 * blinking.
 */

public class RefreshTask extends TimerTask
{

	private final MainController app;
	private int phase;

	/**
	 * Creates a new instance of the {@link RefreshTask} class.
	 *
	 * @param app
	 * 	Global application object {@link MainController}.
	 */
	public RefreshTask(MainController app)
	{
		this.app = app;
		this.phase = 0;
	}

	/**
	 * Method that implements the TimerTask abstract method. It forces
	 * repaint() event on global application object if necessary and cancels
	 * the monitor if nothing to update.
	 *
	 * @see java.util.TimerTask#run()
	 */
	public void run()
	{
		try
		{
			boolean serviceRequired = false;

			// Cycling runs only while the main menu is shown and something is unread; each step of
			// the selection happens on every second tick, with phase alternating between 0 and 1.
			if (MainController.getActiveScreen() instanceof MainMenuScreen && MainController.getTotalUnread() > 0)
			{
				if (phase == 0)
				{

					// select next service with unread msgs
					int pos = 0;
					if (MainController.noSelection == -1)
					{
						pos = 0;
					}
					else
					{
						pos = MainController.noSelection;
					}
					advanceSelection(0, pos);
					if (MainController.getActiveScreen() != null)
					{
						MainController.getActiveScreen().clearRightLabel();
					}

					phase++;
				}
				else
				{
					phase = 0;
				}
				serviceRequired = true;
			}

			if (MainController.connectionDown)
			{
				MainController.lowMemory = !MainController.lowMemory;
				serviceRequired = true;
			}

			if (serviceRequired)
			{
				app.repaint();
			}
			else
			{
				// With nothing to cycle or blink, the timer is cancelled and must be restarted by
				// the owner.
				app.cancelMonitor();
			}
		}
		catch (OutOfMemoryError err)
		{
			MainController.showOutOfMemory();
		}
	}

	/**
	 * focusIndex is stored one above the unreadCounts index, with -1 meaning none; a hit at index
	 * 2 sets focusIndex to 3.
	 */
	private void advanceSelection(int depth, int pos)
	{

		int count = 0;

		for (int i = 0; i < MainController.unreadCounts.length; i++)
		{
			if (MainController.unreadCounts[i] > 0)
			{
				count++;
			}
		}

		// With exactly one service holding unread messages, focus resets to 0 instead of
		// searching.
		if (count == 1 && MainController.noSelection != 0 && MainController.noSelection != -1)
		{
			MainController.noSelection = 0;
			return;
		}
		else
		{

			int pickCount = pos;

			if (pos == MainController.unreadCounts.length)
			{
				pickCount = 0;
			}

			// Wraps to 0 after the last entry; with every count at zero this loop never ends.
			while (depth == 0 && pickCount < MainController.unreadCounts.length && pickCount != -1)
			{
				depth = MainController.unreadCounts[pickCount];
				if (depth != 0)
				{
					MainController.noSelection = pickCount + 1;
				}
				else
				{
					if (pickCount == MainController.unreadCounts.length - 1 && depth == 0)
					{
						pickCount = 0;
					}
					else
					{
						pickCount++;
					}
				}
			}
		}
	}
}
