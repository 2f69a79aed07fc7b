/*
 * Callbacks that receive a screen ID when a screen is entered, exited or resumed.
 */
package unnamed;

public interface DialogListener
{
	void onEnter (final int screenID);
	void onExit (final int screenID);
	void onResume (final int screenID);
}
