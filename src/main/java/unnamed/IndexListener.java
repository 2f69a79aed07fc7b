/*
 * Callback with one method that receives an integer id.
 */
package unnamed;

public interface IndexListener {
    void onIndex(int id);
}
