/*
 * Thread that shows a progress dialog, pauses about one second, then calls Quabedor.refreshMain
 * even if interrupted.
 */
package unnamed;

import com.quabedor.Quabedor;

// Affiche le message de déconnexion pendant une seconde
class ViewHelper extends Thread
{
	ViewHelper(MainController controller)
	{
		obj = controller;
	}


	public synchronized void run()
	{
		try
		{
			obj.showProgressDialog(1, null, "Déconnexion en cours...", "Déconnexion du serveur Talkora en cours...", null, null);
			// The synchronized run holds this monitor, which wait requires; otherwise wait throws
			// IllegalMonitorStateException.
			wait(1000);
		}
		catch (final InterruptedException e)
		{}

		Quabedor.refreshMain();
	}

	
	private final MainController obj;
}
