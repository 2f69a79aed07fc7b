package unnamed;

/**
 * Holds a text buffer tied to one contact entry.
 */
public class ChatSession {

	public String text;
	private final ContactEntry owner;

	public ChatSession(ContactEntry owner) {
		this.owner = owner;
	}

}
