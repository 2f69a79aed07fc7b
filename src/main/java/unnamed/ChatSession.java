/*
 * Holds chat text together with the contact that owns it.
 */
package unnamed;

public class ChatSession {

	public String text;
	private final Contact owner;

	public ChatSession(Contact owner) {
		this.owner = owner;
	}

}
