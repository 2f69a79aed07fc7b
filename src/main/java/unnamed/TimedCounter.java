package unnamed;

/**
 * Class for tracking elapsed time in a process.
 * 
 */
public class TimedCounter {
   /**
    * The start time is taken when the counter is constructed.
    */
   public long startTime = System.currentTimeMillis();
   public int count = 0;
   public int total = 0;

}
