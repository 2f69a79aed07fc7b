/*
 * Timer callback that advances an AlertDialog by 500 each run: it flips text visibility while the
 * clock shows, refreshes progress, reports elapsed time to the controller unless closed, then
 * repaints.
 */
package unnamed;

import java.util.TimerTask;

class BlinkTask extends TimerTask {
  private final AlertDialog owner;
  
  BlinkTask(AlertDialog dialog) {
    this.owner = dialog;
  }
  
  public void run() {
    if (AlertDialog.isClockVisible(this.owner))
      AlertDialog.setTextVisible(this.owner, !AlertDialog.isTextVisible(this.owner)); 
    AlertDialog.addElapsed(this.owner, 500L);
    if (AlertDialog.isInProgress(this.owner))
      AlertDialog.refreshProgressBar(this.owner); 
    if (AlertDialog.isUpdateTime(this.owner) && !AlertDialog.isClosed(this.owner))
      MainController.getInstance().setLastActivity(AlertDialog.getElapsed(this.owner)); 
    AlertDialog.requestRepaint(this.owner);
  }
}
