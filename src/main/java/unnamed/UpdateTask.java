package unnamed;

import java.util.TimerTask;

/**
 * Created by MainController for an incoming call (type 4).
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
	UpdateTask(MainController App)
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
		if (MainController.getKeepAliveTicks(app) > 0)
		{
			if (app.getDefaultEntry().callSoundVolume > 0)
			{
				app.getMediaHelper().startPlayer();
			}

			if (app.getDefaultEntry().callVibration > 0)
			{
				app.vibrate(app.getDefaultEntry().callVibration);
			}
		}

		// Counted again because the flush above can change the number of pending updates.
		if (MainController.getKeepAliveTicks(app) <= 0)
		{
			if (app.getNetworkManager().getPendingPeer() != null)
			{
				app.recordMissedCall(app.getNetworkManager().getPendingPeer(), app.getNetworkManager().getPendingOrigin());
			}
			app.stopRinging();

			app.getNetworkManager().sendCallResponse(false);
		}

		// Reschedules on every run, even after the timer has been stopped.
		MainController.decrementKeepAliveTicks(app);

		return;

	}
}
