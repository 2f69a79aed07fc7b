/*
 * Runs a background job for an AlertDialog: it sleeps for the given delay, then acts by mode. Mode
 * 1 auto-scrolls one step and repaints every 80 ms for as long as the dialog reports scrolling.
 * Mode 2, if a restart is in progress, shows the next item, lays out again around the selected
 * index and resets the scroll, slide, item-top and scrolled state. Other modes only sleep, and an
 * OutOfMemoryError is reported through MainController.
 */
package unnamed;

class TaskRunner implements Runnable {
    private int mode;
    private int delay;
    private final AlertDialog owner;

    public TaskRunner(AlertDialog owner, int mode, int delay) {
        this.owner = owner;
        this.mode = mode;
        this.delay = delay;
    }

    public synchronized void run() {

        sleepQuietly(delay);
         try {
            switch (mode) {
                case 1:
                    while (AlertDialog.isScrolling(owner)) {
                        sleepQuietly(80);
                        AlertDialog.autoScroll(owner, 1);

                        AlertDialog.repaintItem(owner);
                    }
                    break;
                case 2:
                    if (AlertDialog.isRestartInProgress(owner)) {
                        AlertDialog.showNextItem(owner);
                        AlertDialog.relayout(owner, true, AlertDialog.getSelectedIndex(owner));
                        AlertDialog.setScrollOffset(owner, 0);
                        AlertDialog.setSliding(owner, 0);
                        AlertDialog.setItemTopY(owner, -1);
                        AlertDialog.setListScrolled(owner, false);
                    }
                    break;
                default:
                    break;
            }
        } catch (OutOfMemoryError e) {
            MainController.showOutOfMemory();
        }
    }
    private void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
