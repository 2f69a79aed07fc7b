/*
 * Timer task that, on each tick, sends a probe when the owner's connection mode is 1 and otherwise
 * checks the idle timeout, reporting OutOfMemoryError through MainController.
 */
package unnamed;

import java.util.TimerTask;

class PollTask extends TimerTask {
    private final ChatClient owner;

    PollTask(ChatClient owner) {

        this.owner = owner;

    }

    /**
     * periodic action triggered by the Timer
     */
    public void run() {
        try {
            if (ChatClient.getConnectionModeOf(owner) == 1) {
                owner.sendProbe();
            } else {
                owner.checkIdleTimeout();
            }
        } catch (OutOfMemoryError e) {
            MainController.showOutOfMemory();
        }
    }
}
