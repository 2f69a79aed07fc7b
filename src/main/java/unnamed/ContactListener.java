package unnamed;

/**
 * Callbacks for roster, connection, presence and own status changes.
 */
public interface ContactListener {

	/**
	 * The stream is open: the client can log in.
	 */
	public void onConnected();
	/**
	 * The connection state has changed.
	 * @param connected whether the connection is up
	 */
	public void onConnectionChanged(boolean connected);
	/**
	 * The connection could not be made or failed.
	 */
	public void onConnectionFailed();

	/**
	 * A presence update message.
	 * @param message The message to handle.
	 */
	public void onPresenceReceived(PresenceMessage message);

	/**
	 * Contacts have been added to the roster.
	 * @param cc the added contacts
	 */
	public void onContactsAdded(RosterContact[] cc);
	/**
	 * The roster, or a roster push, was received.
	 * @param cc its contacts
	 */
	public void onRosterReceived(RosterContact[] cc);
	/**
	 * Your status has changed.
	 */
	public void onStatusChanged( int availability);
	/**
	 * Your mode has changed.
	 */
	public void onModeChanged( int mode);

}
