package unnamed;

/**
 * Counts one tick per acknowledged chunk and updates the progress display while IBB is active.
 */
public class ProgressThread extends Thread
{
    private boolean paused, started;
    private int ticks, stepIncrement, stepRate;
    // Chunks acknowledged by the transfer thread and not yet counted as ticks.
    private int pendingTicks;
    private final ChatController progress;
    
    public ProgressThread(ChatController progress_)
    {
        progress = progress_;
        paused  = false;
        started = false;
        ticks = stepIncrement = stepRate = 0;
    }
    
    private void updateRates()
    {
        // Chunk count is the buffered byte count divided by 4096; for example, 10000 bytes give 2
        // chunks before any adjustment.
        ChatController.setChunkCount(progress, (int) (ChatController.getBufferedBytes(progress) / 4096L));
        if (ChatController.getChunkCount(progress) == 0 || ChatController.getBufferedBytes(progress) % 4096L != 0L)
            ChatController.nextChunkCount(progress);
        if (ChatController.getChunkCount(progress) > progress.app.getDialogScreen().getProgressMax()) started = true;
        // In the started branch stepIncrement can be 0 when chunks × 10 is less than the size,
        // which would make the division in updateDisplay throw ArithmeticException.
        if (started) stepIncrement = 
            (ChatController.getChunkCount(progress) * 10) / progress.app.getDialogScreen().getProgressMax();
        else stepRate = 
                (progress.app.getDialogScreen().getProgressMax() * 10) / ChatController.getChunkCount(progress);
    }
    
    private void updateDisplay()
    {
        if (progress.app.getDialogScreen() != null)
        {
            if (ticks == ChatController.getChunkCount(progress))
                progress.app.getDialogScreen().finishProgress();
            else if (started)
            {
                int percent = (ticks * 10) / stepIncrement;
                progress.app.getDialogScreen().setProgress(percent);
            }
            else
            {
                int percent = (ticks * stepRate) / 10;
                progress.app.getDialogScreen().setProgress(percent);
            }
        }
    }

    /** Counts one acknowledged chunk and wakes the thread. */
    synchronized void addTick()
    {
        pendingTicks++;
        notify();
    }

    public void run()
    {
        while (ChatController.isIbbActive())
        {
            // Rates are computed only once, before the first wait; paused is never cleared here.
            if (!paused)
            {
                updateRates();
                paused = true;
            }
            try { 
                // Each chunk added by addTick counts as one tick; the wait also ends when the
                // stream has ended, and then the thread stops.
                synchronized (this) {
                    while (pendingTicks == 0 && ChatController.isIbbActive())
                        wait(); 
                    if (pendingTicks == 0) break;
                    pendingTicks--;
                }
            } catch (InterruptedException exc) { continue; }
            ticks++;
            updateDisplay();
        }
    }
}
