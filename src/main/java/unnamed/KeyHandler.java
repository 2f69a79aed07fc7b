/*
 * Callback interface that receives one String value through onResult.
 */
package unnamed;

public interface KeyHandler {
   void onResult(String value);
}
