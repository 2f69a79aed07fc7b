package unnamed;

/**
 * Class for a watcher thread that will launch a callback if no progress of events has been made in a certain time.
 * 
 */
class DelayWatcher implements Runnable {

   private boolean running;
   private final Scroller parent;

   DelayWatcher(Scroller parent) {
      this.parent = parent;
      this.running = false;
   }

   public synchronized void run() {
      running = true;
      long lastDelay = 0;
      while (running) {
         try {
            long now = System.currentTimeMillis();
            // Check for text message
            if (parent.lastKeyTime != 0 && lastDelay != parent.lastKeyTime && now - parent.lastKeyTime > 500) {
               lastDelay = parent.lastKeyTime;
               if (Scroller.getListener(parent) != null
                     && parent.getText() != null && parent.getText().trim().length() > 0)
                  Scroller.getListener(parent).onSelect(parent.getText());
            }
            // Check for cancel
            if (parent.lastKeyTime != 0 && now - parent.lastKeyTime > 4000L) {
               running = false;
               parent.reset();
            } else {
               try {
                  // wait releases the monitor, so stop() can take the lock during the 300 ms
                  // pauses; the loop exits at its next check.
                  wait(300L);
               } catch (InterruptedException e) {
               }
            }
         } catch (Exception e) {
         }
      }
   }

   public synchronized void stop() {
      running = false;
   }
}
