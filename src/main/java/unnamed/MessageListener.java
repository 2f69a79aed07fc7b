/*
 * Callback receiving a text message through one of three methods.
 */
package unnamed;

public interface MessageListener {
    void onInfo(String message);
    void onWarning(String message);
    void onFailure(String message);
}
