/*
 * When a java.util.Timer fires this task, it starts the main UI that SplashScreen.getMainUiOf
 * returns for the stored splash screen.
 */
package unnamed;

import java.util.TimerTask;

class ReminderTask extends TimerTask {
    private final SplashScreen owner;

    ReminderTask(SplashScreen owner) {
        this.owner = owner;
    }

    public void run() {
        SplashScreen.getMainUiOf(owner).start();
    }
}
