/*
 * Timer task that, on each run, calls MainController.requestCustomContent with the controller it
 * was built with.
 */
package unnamed;

import java.util.TimerTask;

class ReconnectTask extends TimerTask
{
	ReconnectTask(MainController controller)
	{
		obj = controller;
	}


	public void run()
	{
		MainController.requestCustomContent(obj);
	}

	
	private final MainController obj;
}
