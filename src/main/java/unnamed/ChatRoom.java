/*
 * Holds a named chat entry with presence, status text, and online and subscription flags;
 * getExtraInfo returns null until initExtra builds the Profile.
 */
package unnamed;

public class ChatRoom
{
	public String name = null;
	public String presence = "none";
	public String statusText = "none";


	public void initExtra()
	{
		extraInfo = new Profile(this);
	}


	// Permet d'obtenir les informations supplémentaires
	public Profile getExtraInfo()
	{
		return extraInfo;
	}


	// Construteur
	public ChatRoom(String len)
	{
		name = len;
	}


	// Compare les noms
	public boolean hasSameName(ChatRoom contact)
	{
		// Throws NullPointerException if this entry's own name is null.
		return name.equals(contact.name);
	}


	public boolean online = false;

	// Supplément d'information
	private Profile extraInfo;

	public boolean subscribed = false;
}
