package unnamed;

/**
 * Callbacks for roster, connection, presence and own status changes.
 */
public interface ContactListener {

	/**
	 * A roster update.
	 */
	public void onRosterUpdate();
	/**
	 * The connection state has changed.
	 * @param connected whether the connection is up
	 */
	public void onConnectionChanged(boolean connected);
	/**
	 * Your roster has been closed.
	 */
	public void onRosterClosed();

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
	 * Contacts were removed from your roster.
	 * @param cc the removed contacts
	 */
	public void onContactsRemoved(RosterContact[] cc);
	/**
	 * Your status has changed.
	 */
	public void onStatusChanged( int availability);
	/**
	 * Your mode has changed.
	 */
	public void onModeChanged( int mode);

}
