package unnamed;

import java.util.TimerTask;

/**
 * Blink tick for an alert: toggles state, reschedules itself every 500 ms, flashes and notifies.
 */
class BlinkTask extends TimerTask {
  private final AlertDialog owner;
  
  BlinkTask(AlertDialog dialog) {
    this.owner = dialog;
  }
  
  public void run() {
    if (AlertDialog.isBlinkEnabled(this.owner))
      AlertDialog.setBlinkState(this.owner, !AlertDialog.getBlinkState(this.owner)); 
    // The next run is scheduled before the flash and notify work.
    AlertDialog.scheduleNext(this.owner, 500L);
    if (AlertDialog.isPending(this.owner))
      AlertDialog.flash(this.owner); 
    if (AlertDialog.isShown(this.owner) && !AlertDialog.isDismissed(this.owner))
      MainController.getInstance().notifyAlert(AlertDialog.getMessage(this.owner)); 
    AlertDialog.clearTimer(this.owner);
  }
}
