/*
 * Runs when a connection dialog's timer fires and reacts according to the dialog type. Type 1
 * stops the spinner, shows a timeout message and waits before notifying the listener. Type 18
 * opens the web client and stops. Any other type notifies the listener directly through onResume
 * with the dialog type.
 */
package unnamed;

import java.util.TimerTask;

class ConnectionTimeoutTask extends TimerTask
{
  private final DialogScreen connection;

  ConnectionTimeoutTask(DialogScreen paramDialogScreen)
  {
    this.connection = paramDialogScreen;
  }

  public void run() {
    // Cancelling first stops the timer from scheduling this task again.
    this.connection.timer.cancel();

    if (DialogScreen.getType(this.connection) == 1) {
      if ((DialogScreen.getDialog(this.connection) != null) && (DialogScreen.getDialog(this.connection).getSpinner() != null)) {
        DialogScreen.getDialog(this.connection).getSpinner().stop();
      }

      if (DialogScreen.getDialog(this.connection) != null) {
        DialogScreen.getDialog(this.connection).setItems(new String[] { "La tentative de connexion au serveur Talkora a expir\u00e9. Veuillez r\u00e9essayer." });

        DialogScreen.getController(this.connection).repaint();
      }
      try {
        // The three-second pause keeps the timeout text on screen before the listener is told; an
        // interrupt simply ends the pause early.
        Thread.sleep(3000L);
      }
      catch (InterruptedException localInterruptedException) {
      }
    } else { if (DialogScreen.getType(this.connection) == 18)
      {
        DialogScreen.getController(this.connection).openWebClient();
        return;
      }

    }if (DialogScreen.getListener(this.connection) != null)
      DialogScreen.getListener(this.connection).onResume(DialogScreen.getType(this.connection));
  }
}
