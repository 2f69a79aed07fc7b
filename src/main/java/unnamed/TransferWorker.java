/*
 * Background worker that sends queued string chunks for the MainController's transfer and reports
 * progress to its dialog. On each pass, while holding the queue's monitor, it waits until the
 * network is connected and the controller running, sends and removes the head of the queue, then
 * waits briefly. Once the controller marks the transfer done and the queue is empty, it sends the
 * close message and resets the transfer. The queue, counters and transfer id live in the
 * controller; chunk count and progress scaling are computed once, on the first pass.
 */
package unnamed;

import java.util.Vector;

public class TransferWorker extends Thread {
    private boolean initialized;
    private boolean exceedsLimit;
    private int progressFactor;
    private int progressFactorInverse;
    private int sentCount;
    private boolean running;
    private final MainController owner;

    public TransferWorker(MainController owner) {
        this.owner = owner;
        initialized = false;
        exceedsLimit = false;
        progressFactor = 0;
        progressFactorInverse = 0;
        sentCount = 0;
    }

    /**
     * running is set here, so a cancel call made before the thread starts has no effect.
     */
    public void run() {
        try {
            running = true;
            while (running) {
                // The queue is created on demand because the loop synchronizes on it below; both
                // waits release that monitor while sleeping.
                if (MainController.getPendingQueue(owner) == null) {
                    MainController.setPendingQueue(owner, new Vector());
                }
                if (!initialized) {
                    // Computed only on the first pass, so totalSize must be set before the worker
                    // starts.
                    computeSizes();
                    owner.getNetworkManager().setMessageListener(MainController.getTransferScreen());
                    initialized = true;
                }
                
                synchronized (MainController.getPendingQueue(owner)) {
                    // Re-checks every 2 s while disconnected or stopped; interruptions are ignored
                    // and waiting continues.
                    while (!owner.getNetworkManager().isConnected() || !owner.isRunning()) {
                        try {
                            MainController.getPendingQueue(owner).wait(2000L);
                        } catch (InterruptedException e) {
                        }
                    }
                    
                    if (MainController.getPendingQueue(owner) != null && MainController.getPendingQueue(owner).size() > 0) {
                        String msg = (String) MainController.getPendingQueue(owner).firstElement();
                        // Without pending recipients the head stays queued and is retried on the
                        // next pass.
                        if (MainController.getPendingRecipients(owner) != null) {
                            owner.getNetworkManager().setMessageListener(MainController.getTransferScreen());
                            owner.getNetworkManager().sendIbbData(msg, MainController.getSentCount(owner), MainController.getPendingId(owner));
                            // Removed only after sendIbbData returns; the controller is then
                            // notified and the local sentCount drives the progress bar.
                            MainController.getPendingQueue(owner).removeElementAt(0);
                            MainController.onMessageSent(owner);
                            sentCount++;
                            reportProgress();
                        }
                    }
                    
                    try {
                        // After each send the worker sleeps until someone notifies on the queue (a
                        // data result), or 500 ms: a result that came before the next chunk was
                        // queued, or before the end was marked, would otherwise leave it asleep.
                        MainController.getPendingQueue(owner).wait(500L);
                    } catch (InterruptedException e) {
                    }
                    
                    // Closing needs both the done flag and an empty queue, so every queued chunk
                    // goes out before the close message.
                    if (MainController.isTransferDone(owner) && (MainController.getPendingQueue(owner) == null || MainController.getPendingQueue(owner).size() == 0)) {
                        owner.getNetworkManager().setMessageListener(MainController.getTransferScreen());
                        owner.getNetworkManager().sendIbbClose(MainController.getPendingId(owner));
                        owner.resetTransfer();
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            // Running out of memory ends the thread after showing the controller's message.
            MainController.showOutOfMemory();
        }
    }

    /**
     * Only clears the flag; the loop stops after the current pass, which may include a 500 ms
     * wait, or longer while the connection is down.
     */
    public void cancel() {
        running = false;
    }

    private void computeSizes() {
        // Chunks of 4096: totalSize 10000 gives 2 plus 1 for the remainder, so 3 chunks; 8192
        // gives exactly 2; 0 gives 1, so the count is never zero.
        owner.chunkCount = (int) (owner.totalSize / 4096L);
        if (owner.chunkCount == 0 || owner.totalSize % 4096L != 0L) {
            owner.chunkCount++;
        }
        if (owner.chunkCount > owner.getDialogScreen().getProgressMax()) {
            exceedsLimit = true;
        }
        // Factors are scaled by 10 to keep one decimal in integer math: with progressMax 100 and 3
        // chunks the inverse factor is 333; with 250 chunks the factor is 25.
        if (exceedsLimit) {
            progressFactor = (owner.chunkCount * 10) / owner.getDialogScreen().getProgressMax();
        } else {
            progressFactorInverse = (owner.getDialogScreen().getProgressMax() * 10) / owner.chunkCount;
        }
    }

    private void reportProgress() {
        if (owner.getDialogScreen() != null) {
            // The last chunk finishes the bar outright, so rounding cannot leave it short.
            // Otherwise 1 of 3 chunks gives 1*333/10 = 33, and 50 of 250 gives 500/25 = 20.
            if (sentCount == owner.chunkCount) {
                owner.getDialogScreen().finishProgress();
            } else if (exceedsLimit) {
                int progress = (sentCount * 10) / progressFactor;
                owner.getDialogScreen().setProgress(progress);
            } else {
                int progress = (sentCount * progressFactorInverse) / 10;
                owner.getDialogScreen().setProgress(progress);
            }
        }
    }
}
