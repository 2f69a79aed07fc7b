package unnamed;

/**
 * Interface for testing an integer value.
 * 
 */
public interface Filter {
   /**
    * Returns true when the value passes the test.
    */
   public boolean accept(int value);
}
