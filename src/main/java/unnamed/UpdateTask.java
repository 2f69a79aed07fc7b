package unnamed;

import java.util.TimerTask;

/**
 * Only created from inside this class because the constructor is private.
 */
class UpdateTask extends TimerTask
{

	private final MainController app;

	/**
	 * Creates a new instance of the {@link UpdateTask} class.
	 *
	 * @param App
	 * 	a global application object {@link MainController}.
	 */
	private UpdateTask(MainController App)
	{
		this.app = App;
	}

	/**
	 * Method that implements the TimerTask abstract method. It notifies user's
	 * of pending updates to the {@link MainController}.
	 *
	 * @see java.util.TimerTask#run()
	 */
	public void run()
	{
		if (MainController.countPending(app) > 0)
		{
			if (MainController.getUpdateState().pendingCount > 0)
			{
				MainController.getUpdateTimer().flush();
			}

			if (MainController.getUpdateState().revision > 0)
			{
				app.repaintAfter(MainController.getUpdateState().revision);
			}
		}

		// Counted again because the flush above can change the number of pending updates.
		if (MainController.countPending(app) <= 0)
		{
			if (MainController.getNotifier().getText() != null)
			{
				app.showMessage(MainController.getNotifier().getText(), MainController.getNotifier().getCode());
			}
			app.stopTimer();

			MainController.getNotifier().setPendingUpdate(false);
		}

		// Reschedules on every run, even after the timer has been stopped.
		MainController.scheduleNextUpdate(app);

		return;

	}
}
