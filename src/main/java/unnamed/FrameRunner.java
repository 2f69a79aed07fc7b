/*
 * Animation loop for an AnimatedImageItem. Until the item reports idle, it advances a frame, wraps
 * the index against the frame count, refreshes, and sleeps for whatever remains of the frame
 * delay.
 */
package unnamed;

public class FrameRunner
  implements Runnable
{
  private final AnimatedImageItem renderer;

  protected FrameRunner(AnimatedImageItem paramAnimatedImageItem)
  {
    this.renderer = paramAnimatedImageItem;
  }

  public void run() {
    try {
      while (!AnimatedImageItem.isIdle(this.renderer)) {
        long l1 = System.currentTimeMillis();

        AnimatedImageItem.nextFrame(this.renderer);
        AnimatedImageItem.wrapFrame(this.renderer, AnimatedImageItem.getFrames(this.renderer).length);

        AnimatedImageItem.refresh(this.renderer);

        long l2 = System.currentTimeMillis() - l1;

        // For example, a 100 ms delay with 30 ms of work sleeps 70 ms, and work that reaches or
        // exceeds the delay skips the sleep.
        if (l2 < AnimatedImageItem.getFrameDelay(this.renderer)) {
          try {
            Thread.sleep(AnimatedImageItem.getFrameDelay(this.renderer) - l2);
          }
          catch (InterruptedException localInterruptedException)
          {
          }
        }

        Thread.yield();
      }
    } catch (OutOfMemoryError localOutOfMemoryError) {
      MainController.showOutOfMemory();
    }
  }
}
