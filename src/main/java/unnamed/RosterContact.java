/*
 * Models one roster entry. The constructor splits a JID into a lowercase bare JID plus an initial
 * resource, classifies the service from the domain, and maps subscription and ask strings to small
 * integer codes, which subscriptionToString and askToString turn back into text. updatePresence
 * keeps a per-resource list of ContactResource objects and folds them into the contact-wide
 * availability and presenceMode. getIconIndex combines those with subscription to pick an icon
 * index. The visibility, chat, messaging and voice predicates near the end are built on
 * serviceType, availability, getIconIndex and the resource feature texts.
 */
package unnamed;

import java.util.Vector;

public class RosterContact {
	public String jid = "";
	public String user="";
	public String resource = null;
	private String status = "";
	public String nickname = null;
	public String displayName = null;

	public String serviceType = "xmpp";
	public String protocolName = "Jabber";

	public int subscription = 0;
	public int ask = 0;
	public int availability = 3;
	public int presenceMode = 0;

	public boolean modified = false;

	/**
	 * Stays null unless the constructor receives a non-null array.
	 */
	public String[] groups;
	/**
	 * Holds status text from setResourceStatus calls whose resource is unknown; hasFeature
	 * searches it only while the resource list is empty.
	 */
	private String fallbackStatus = null;
	/**
	 * Per-resource presence entries, filled by the constructor from a JID resource part and by
	 * updatePresence.
	 */
	private Vector resources = new Vector(2, 1);
	private ContactEntry picture;
	public void createPicture(){
  	  picture = new ContactEntry(this);
    }
   public ContactEntry getPicture() {
  	  return picture;
    }
	/**
	 * Example: "Bob@Host/phone" stores jid "bob@host" and one resource "phone". A null jid leaves
	 * jid as the empty string, which the suffix tests below then see. An availability of 0 keeps
	 * the default 3.
	 */
	public RosterContact(String jid, String status, String subscription, String ask, int availability, String[] groups) {

		// Jabber id
		if (jid != null) {
			int slash = jid.indexOf("/");
			if (slash != -1) {
				String rs = jid.substring(slash + 1);
				resources.addElement(new ContactResource(this, rs));
				this.jid = jid.substring(0, slash).toLowerCase();
			} else {
				this.jid = jid.toLowerCase();
			}
		}

		// owner's status / display name
		if (status != null && status.length() > 0) {
			// A non-empty status doubles as the display name; otherwise the name is derived from
			// the JID.
			this.displayName = this.status = status;
		} else
			deriveDisplayName();

// find the user and server portions of the jid
		if (this.jid.endsWith("@" + MainController.getDomain()))
			this.serviceType="quabedor";
		else if ((this.jid.toLowerCase().indexOf("@widget")!=-1)&& this.jid.endsWith(MainController.getDomain()))
			this.serviceType="widget";
		else if (this.jid.endsWith("@gmail.com") || this.jid.endsWith("@gtalk.com") || this.jid.endsWith("@googlemail.com"))
			this.serviceType="gtalk";
		else{
		  String user=null;	
		  if ((this.jid.indexOf("@")>-1)&&(this.jid.endsWith("." + MainController.getDomain()))){
		  // username parsing
		  	int start = this.jid.indexOf("@") + 1;
		  	if (start > -1) {
		    	int end = this.jid.indexOf(".", start);
		    	// the service part between "@" and "." must not be empty
		    	if (end > start) {
		        	this.serviceType = this.jid.substring(start, end); // msn / aim / icq / gadugadu / yahoo etc.
		        	if(this.serviceType.equals("live"))
		        		this.serviceType = "msn";
		        	user = this.jid.substring(0, this.jid.indexOf( "@" ) );
		        }
		  	}
		  	if(user!=null)
		  		this.user = user.replace('%', '@');
		  }
		}
// ...End JID Shortener 		
		
		protocolName = protocolDisplayName(serviceType);

		// subscription
		if (subscription != null) {
			// Accepts both the full and the one-letter forms; an unknown value keeps the default
			// 0, the same code as "none".
			if (subscription.equals("none") || subscription.equals("n"))
				this.subscription = 0;
			else if (subscription.equals("from") || subscription.equals("f"))
				this.subscription = 2;
			else if (subscription.equals("to") || subscription.equals("t"))
				this.subscription = 1;
			else if (subscription.equals("both") || subscription.equals("b"))
				this.subscription = 3;
			else if (subscription.equals("remove") || subscription.equals("r"))
				this.subscription = 4;
		}

		// ask
		if (ask != null) {
			// Unknown ask values keep the default 0.
			if (ask.equals("subscribe") || ask.equals("s"))
				this.ask = 1;
			else if (ask.equals("unsubscribe") || ask.equals("u"))
				this.ask = 2;
		}

		// availability
		if (availability != 0)
			this.availability = availability;

		// groups
		if (groups != null) {
			this.groups = groups;
		}

	}

	private void deriveDisplayName() {
		int t = -1;
		if ((t = jid.indexOf("%")) != -1 && jid.endsWith( "." + MainController.getDomain() )) {
		  this.displayName = jid.substring(0, t);
		}else if ((t = jid.indexOf("@")) != -1)
			this.displayName = jid.substring(0, t);
		else
			this.displayName = jid;
	}

	/**
	 * Compares bare parts only, ignoring case, so "Bob@host/pc" matches the jid "bob@host".
	 */
	public boolean equalsJid(String jid) {
		String j1;
		int slash = jid.indexOf("/");
		if (slash != -1) {
			j1 = jid.substring(0, slash);
		} else {
			j1 = jid;
		}

		return this.jid.toLowerCase().equals(j1.toLowerCase());
	}

	public boolean sameJidAs(RosterContact contact) {

		String j1;
		int slash = contact.jid.indexOf("/");
		if (slash != -1) {
			j1 = contact.jid.substring(0, slash);
		} else {
			j1 = contact.jid;
		}

		return this.jid.toLowerCase().equals(j1.toLowerCase());
	}

	/**
	 * With a resource part, the matching ContactResource is created or updated: priority takes the
	 * priority argument, count takes the parsed mode, and state takes the state argument. Then
	 * every resource is scanned. A bare from sets the contact fields directly, and a null from
	 * changes nothing.
	 */
	public void updatePresence(String from, int priority, String mode,
			int state) {

		if (from != null) {
			int slash = from.indexOf("/");
			if (slash != -1) {
				String rs = from.substring(slash + 1);

				ContactResource contact = null;

				int length = resources.size();
				for (int i = 0; i < length; ++i) {
					if (((ContactResource) resources.elementAt(i)).nameEquals(rs)) {
						contact = (ContactResource) resources.elementAt(i);
						break;
					}
				}

				if (contact == null) {
					contact = new ContactResource(this, rs);
					resources.addElement(contact);
				}

				contact.priority = priority;
				contact.count = parsePresenceMode(mode);
				contact.state = state;

				boolean found_ask_subscribe = false;
				boolean found_ask_unsubscribe = false;

				int highest_priority = 0;
				ContactResource highest_priority_contact = null;
				int size = resources.size();
				for (int i = 0; i < size; i++) {
					ContactResource current = (ContactResource) resources.elementAt(i);

					// The >= comparison lets the later resource win ties on state.
					if (current.state >= highest_priority) {
						highest_priority = current.state;
						highest_priority_contact = current;
					}

					if (current.priority == 2
							&& (current.count == 1 || current.count == 0))
						found_ask_subscribe = true;
					if (current.priority == 2
							&& current.count == 4) {
						found_ask_unsubscribe = true;
					}
				}

				// is pending subscription?
				if (found_ask_subscribe) {
					// The subscribe check comes before the unsubscribe check, so when both flags
					// are set, presenceMode 1 wins. Either pending case overrides the
					// highest-state resource.
					this.availability = 2;
					this.presenceMode = 1;
					return;
				}

				// is pending unsubscription?
				if (found_ask_unsubscribe) {
					this.availability = 2;
					this.presenceMode = 4;
					return;
				}

				this.availability = highest_priority_contact.priority;
				this.presenceMode = highest_priority_contact.count;

			} else {
				this.availability = priority;
				this.presenceMode = parsePresenceMode(mode);
			}
		}
	}

	// icon index derived from subscription, availability and presence mode
	public int getIconIndex() {

		// Only subscription 1 (to) or 3 (both) yields a nonzero icon. Example: subscription 3 with
		// availability 2 and presenceMode 4 returns 4; availability 3 returns 5; availability 2
		// with presenceMode 1 returns 1.
		if (subscription == 3
				|| subscription == 1) {
			switch (availability) {
			case 2:
			case 7:
				switch (presenceMode) {
				case 2:
				case 3:
					return 2;
				case 4:
					return 4;
				default:
					return 1;
				}

			case 3:
				return 5;

			default:
				return 0;
			}
		}

		else
			return 0;
	}

	/**
	 * Returns the field itself, so changes made by callers affect this contact.
	 */
	public Vector getResources() {
		return resources;
	}

	public ContactResource findResource(String rs) {
		if (resources == null)
			return null;

		int length = resources.size();
		for (int i = 0; i < length; ++i) {
			ContactResource contact3 = (ContactResource) resources.elementAt(i);
			// Names must match exactly, including case.
			if (contact3.name.equals(rs))
				return contact3;
		}
		return null;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	/**
	 * Uses the resource set through setResource, not the resources list.
	 */
	public String getFullJid() {
		if (resource != null && resource.length() > 0) {
			return jid + "/" + resource;
		} else
			return jid;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;

		// The nickname replaces the display name only while no status is set.
		if (nickname != null && (status == null || status.length() == 0)) {
			this.displayName = nickname;
		}
	}

	public void setStatus(String status) {
		this.status = status;

		// Display name precedence: status first, then nickname, then the name derived from the
		// JID.
		if (status != null && status.length() > 0) {
			this.displayName = status;
		} else if (nickname != null) {
			this.displayName = nickname;
		} else
			deriveDisplayName();
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Call it with a full JID.
	 * 
	 * @param from
	 * @return just everything after the "/"
	 */
	public static String getResourcePart(String from) {
		int slash = from.indexOf("/");
		if (slash != -1) {
			return from.substring(slash + 1);
		} else
			return null;
	}

	/**
	 * Call it with a full JID.
	 * 
	 * @param from
	 * @return just everything before the "/"
	 */
	public static String getBareJid(String from) {
		int slash = from.indexOf("/");
		if (slash != -1) {
			return from.substring(0, slash);
		} else
			return from;
	}

	/**
	 * If from has no resource part, or names an unknown resource, the text goes to fallbackStatus
	 * instead.
	 */
	public void setResourceStatus(String from, String status) {
		ContactResource resource = findResource(getResourcePart(from));
		if (resource != null)
			resource.text = status;
		else
			fallbackStatus = status;
	}

	/**
	 * Clears only a known resource; fallbackStatus is left untouched.
	 */
	public void clearResourceStatus(String from_resource) {
		ContactResource resource = findResource(getResourcePart(from_resource));
		if (resource != null)
			resource.text = "";
	}

	public boolean hasFeature(String feat) {
		// Without resources, feat is searched in fallbackStatus. Otherwise, any resource whose
		// priority is not 3 and whose text contains feat makes the result true.
		if (resources == null || resources.size() <= 0)
			return fallbackStatus != null && fallbackStatus.indexOf(feat) != -1;

		int length = resources.size();

		if (length > 0)
			for (int i = 0; i < length; ++i) {
				ContactResource contact3 = (ContactResource) resources.elementAt(i);
				if (contact3.priority != 3
						&& contact3.containsText(feat)) {
					return true;
				}
			}

		return false;
	}

	public static String protocolDisplayName(String serviceType) {
		if (serviceType.equals("aim"))
			return "AIM";
		else if (serviceType.equals("buzzaa"))
			return "Buzzaa";
		else if (serviceType.equals("buzznim"))
			return "Buzznim";
		else if (serviceType.equals("google") || serviceType.equals("gtalk"))
			return "Google Talk";
		else if (serviceType.equals("icq"))
			return "ICQ";
		else if (serviceType.equals("xmpp"))
			return "Jabber";
		else if (serviceType.equals("msn") || serviceType.equals("live"))
			return "MSN";
		else if (serviceType.equals("quabedor"))
			return "Quabedor";
		else if (serviceType.equals("yahoo"))
			return "Yahoo";
		else if (serviceType.equals("skype"))
			return "Skype";
		else if (serviceType.equals("hyves"))
			return "Hyves";
		else if (serviceType.equals("gadugadu"))
			return "Gadu-Gadu";

		else
			return serviceType;
	}
	
	public boolean isAggregatorService() {
		return (this.serviceType.equals("quabedor") || 
				this.serviceType.equals("buzzaa") ||
				this.serviceType.equals("buzznim"));
	}
	
	/**
	 * Falls back from status to nickname to displayName, then to a name rebuilt from the JID; that
	 * last step also overwrites displayName.
	 */
	public String getDisplayName() {
	  String name=this.status;
	  if(TextUtils.isBlank(name)){
	    name=this.nickname;
	  }
	  if (TextUtils.isBlank(name)){
	    name=this.displayName;  
	  }
	  if(TextUtils.isBlank(name)){
	    deriveDisplayName();  
	    name=this.displayName;
	  }
	  return name;
	}

	private int parsePresenceMode(String mode) {
		if (mode != null) {
			// Case-insensitive mapping: "away" or "a" gives 2, "xa" gives 3, "dnd" or "d" gives 4,
			// any other text gives 1, and null gives 0.
			if (mode.toLowerCase().equals("away")
					|| mode.toLowerCase().equals("a"))
				return 2;
			else if (mode.toLowerCase().equals("xa"))
				return 3;
			else if (mode.toLowerCase().equals("dnd")
					|| mode.toLowerCase().equals("d"))
				return 4;
			else
				return 1;
		} else
			return 0;
	}

	/**
	 * Inverse of the constructor's subscription parsing; codes outside 0 to 4 give null.
	 */
	public static String subscriptionToString(int subscription, boolean shorten) {
		if (shorten)
			switch (subscription) {
			case 0:
				return "n";
			case 1:
				return "t";
			case 2:
				return "f";
			case 3:
				return "b";
			case 4:
				return "r";
			default:
				return null;
			}
		else
			switch (subscription) {
			case 0:
				return "none";
			case 1:
				return "to";
			case 2:
				return "from";
			case 3:
				return "both";
			case 4:
				return "remove";
			default:
				return null;
			}
	}

	/**
	 * An ask of 0 is the empty string in both forms; other unknown codes give null.
	 */
	public static String askToString(int ask, boolean shorten) {
		if (shorten)
			switch (ask) {
			case 0:
				return "";
			case 1:
				return "s";
			case 2:
				return "u";
			default:
				return null;
			}
		else
			switch (ask) {
			case 0:
				return "";
			case 1:
				return "subscribe";
			case 2:
				return "unsubscribe";
			default:
				return null;
			}
	}
	/**
	 * Whether the contact is shown in the roster.
	 */
	public boolean isVisibleInRoster() {
		// Aggregator contacts are shown only while their icon index is 0.
		return ((serviceType != null) && ((!isAggregatorService())||(getIconIndex()==0)));
	}
	/**
	 * Returns the only contact, or a group placeholder for several contacts.
	 * @param contacts
	 */
	public static RosterContact groupOf(RosterContact[] contacts) {
		// Several contacts collapse into a placeholder with jid "group" and availability 8; a
		// single contact is returned as is.
		RosterContact grouped=null;
		if(contacts.length>1)
			grouped=new RosterContact("group", "Plusieurs contacts", null, null, 8, null);
		else 
			grouped=contacts[0];
		return grouped;
	}
	public boolean isReachable() {
		return ((serviceType != null) && (!isAggregatorService()) && (!isExternal()));
	}
	/*
	 * check availability and feature
	 */
	public boolean isVoiceCapable(){
	  // Requires availability 2 and a resource advertising either voice namespace.
	  return ((availability == 2) && 
	      ( (hasFeature(ChatClient.voiceNamespace)) || hasFeature( ChatClient.voiceRelayNamespace) ) );
	}
	/*
	 * check if contact can receive messages
	 */
	public boolean isMessageable(boolean includeOffline){
	  // includeOffline or a skype service bypasses the availability test; widget contacts qualify
	  // unless their icon index is 1.
	  return ((availability == 2) || includeOffline ||
			  serviceType.equals("skype") ||
			  ((serviceType.equals("widget")) && (getIconIndex() != 1)));
	}
	public boolean isQuabedorOnline() {
		return (serviceType.equals("quabedor") && (getIconIndex() != 0));
	}
	public boolean isQuabedorPending(){
	  // Pending means subscription 1 or 3 with icon 5 or 2. That is availability 3, or
	  // availability 2 or 7 with presenceMode 2 or 3.
	  return ( serviceType.equals("quabedor") && 
	      ( (subscription == 1) || (subscription == 3) ) &&
	      ( (getIconIndex() == 5) || (getIconIndex() == 2) ) );
	  
	}
	public boolean isQuabedorReachable() {
		return (serviceType.equals("quabedor") && (getIconIndex() != 0));
	}
	public boolean canChat() {
		// Quabedor contacts need only a nonzero icon. Other contacts need availability 2, must not
		// be widget, and must not be external.
		return ((serviceType.equals("quabedor") && (getIconIndex() != 0))
				|| (!serviceType.equals("quabedor") && !serviceType.equals("widget") && (availability == 2) && (!isExternal())));
	}
	public boolean isExternal(){
		String bare_jid=getBareJid(this.jid);
		if(bare_jid!=null){
		  // External means a non-aggregator whose bare JID does not end with the home domain;
		  // aggregator contacts are never external.
		  return ((!isAggregatorService()) && (!bare_jid.endsWith(MainController.getDomain())));
		}
		return false;
	}
}
