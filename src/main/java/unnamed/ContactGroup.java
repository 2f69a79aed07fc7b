/*
 * Keeps one contact group as two vectors: every member in insertion order, and a visible list kept
 * sorted by sortKey and limited to online contacts while onlineOnly is set. addContact and
 * refreshContact insert a single contact into the visible list, while setFilters stores the
 * filters and rebuildVisible refills the whole list from the members; the sorting paths lock
 * allContacts. The remaining queries scan one of the two lists.
 */
package unnamed;

import java.util.Vector;

public class ContactGroup extends Widget {

	// holds unique name of contact group
	public String uniqueName;

	// pseudo-unique id counter
	private static byte idCounter = 1;
	
	public String title;


	// holds all contacts in this group
	private Vector allContacts = new Vector();
	/**
	 * Subset of allContacts in sort order, refilled by rebuildVisible and updated one contact at a
	 * time by insertSorted.
	 */
	private Vector visibleContacts = new Vector();

	// holds info about display
	private boolean onlineOnly, sortByCommunity;
	public int index;
	
	public ContactGroup(String name) {
		super(name);

		// The suffix comes from a byte counter shared by all groups and incremented on each
		// construction, so for an account named Home the first group gets home1; past 127 the byte
		// wraps to -128.
		uniqueName = MainController.getInstance().getAccount().name.toLowerCase() + (idCounter++);

	}

	public void setUniqueName(String newName) {
        uniqueName = newName;
	}

	
	/** method to add a new contact to this group */
	public void addContact(Object toAdd) {
		allContacts.addElement(toAdd);

		// Non-RosterContact objects fail this cast, but only after they were already added to
		// allContacts.
		insertSorted((RosterContact)toAdd); // insert in sorted order
	}

	public void removeContact(Object toRemove) {
		allContacts.removeElement(toRemove);
		visibleContacts.removeElement(toRemove);
	}
	
	/**
	 * Re-sorts a member after its data changed by removing and reinserting it, which also drops it
	 * if onlineOnly now hides it; non-members are ignored.
	 */
	public void refreshContact(RosterContact refresh) {
		if (allContacts.indexOf(refresh) != -1) { // in this group
			visibleContacts.removeElement(refresh);
			insertSorted(refresh);
		}
	}

	public Vector getAllContacts() {
		return this.allContacts;
	}

	public Vector getVisibleContacts() {
		return this.visibleContacts;
	}

	
	/**
	 * Returns the member count, not a pixel height; the queries below use it as a count.
	 */
	public int getPreferredHeight() {
		if (allContacts != null)
			return allContacts.size();
		else
			return 0;
	}
	
	public int countOnline() {
		int num = 0;
		if (allContacts != null) {
			int size = allContacts.size();
			for (int i=0; i<size; i++) {
				// Availability 2 counts as online, the same test that sortKey and insertSorted
				// use.
				if (((RosterContact)allContacts.elementAt(i)).availability == 2)
					num++;
			}
		}
		return num;
	}
	
	/**
	 * Changing either filter rebuilds the visible list at once.
	 */
	public void setFilters(boolean onlineOnly, boolean sortByCommunity) {
		this.onlineOnly = onlineOnly;
		this.sortByCommunity = sortByCommunity;

		rebuildVisible();
	}

	public void rebuildVisible() {
		// copy over contacts into visible
		synchronized(allContacts) {
			// With no members, the visible list is left as it is rather than cleared.
			if (allContacts.size() > 0) {
				visibleContacts.removeAllElements();
				int size = allContacts.size();
				for (int index = 0; index < size; index++) { 
					// Reinserting each member one at a time sorts the list by insertion.
					insertSorted((RosterContact)allContacts.elementAt(index));
				}
			}
		}
	}

		
	private void insertSorted(RosterContact toInsert) {
		// Re-entering this lock from rebuildVisible does not block, because Java monitors are
		// re-entrant.
		synchronized(allContacts) {
			// Offline contacts are skipped entirely while onlineOnly is set.
			if (!this.onlineOnly || toInsert.availability == 2) {
				if (visibleContacts.size() == 0) { // first element
					visibleContacts.addElement(toInsert); 
				} else {
					boolean inserted = false;
					int size = visibleContacts.size();
					for (int i=0; i<size; i++) {
						RosterContact j = (RosterContact)visibleContacts.elementAt(i);
						String iString = sortKey(toInsert);
						String jString = sortKey(j);

						// Inserts before the first entry whose key is equal or greater, ignoring
						// case, so ties go ahead of existing entries. With keys 1amy and 2bob,
						// 1carl lands at index 1; a key greater than all others is appended below.
						if (iString.toLowerCase().compareTo(jString.toLowerCase()) <= 0) {
							visibleContacts.insertElementAt(toInsert, i);
							inserted = true;
							break;
						}
					}
					if (!inserted)
						visibleContacts.addElement(toInsert);
				}
			}
		}
	}

	/**
	 * Online contacts ("1") sort before all others ("2"). With sortByCommunity, the service type
	 * comes next, and "quabedor" becomes "\0" so it sorts first. For example, "1\0bob" comes before
	 * "1xmppamy".
	 */
	private String sortKey(RosterContact contact) {
		String pref = "";
		if (contact.availability == 2) { // online
			pref += "1";
		} else {
			pref += "2";
		}

		if (sortByCommunity) {
            String type = contact.serviceType;
            if (type.equals("quabedor"))
            	type = "\0";
			
            pref += type;
		}
		return pref + contact.displayName;
	}
	
	public boolean hasGroupMatch() {
		{
			boolean result = false;
			if (getPreferredHeight() > 0) {
				// True when TextUtils.filterItems returns any member for the voice relay or voice
				// namespaces; an empty group returns false without filtering.
				String ns[] = new String[] { ChatClient.voiceRelayNamespace, ChatClient.voiceNamespace };
				Vector filtered = TextUtils.filterItems(getAllContacts(), true, ns, true);
				result = (filtered != null && filtered.size() > 0);
			}
			return result;
		}

	}

	public boolean hasEntryMatch() {
		{
			boolean result = false;
			if (getPreferredHeight() > 0) {
				// Same check, for the group chat namespace.
				Vector filtered = TextUtils.filterItems(getAllContacts(), true, new String[]{ChatClient.groupChatNamespace}, true);

				result = (filtered != null && filtered.size() > 0);
			}
			return result;
		}

	}

	public boolean hasAvailableContact() {
		boolean result = false;
		if (getPreferredHeight() > 0) {
			for (int i = 0 ; i < getPreferredHeight() ; i++) {
				// Stops at the first member that is an aggregator service.
				if( ((RosterContact)allContacts.elementAt(i)).isAggregatorService()) {
					return true;
				}
			}
		}
		return result;
	}

	public boolean isAllGroup() {
		// Matches only the exact, case-sensitive label Tous.
		if (this.label != null
				&& this.label.equals("Tous") ){
			return true;
		}
		return false;
	}

	/**
	 * Keeps the visible order but only contacts whose canChat is true, and yields an empty array
	 * when none qualify.
	 */
	public RosterContact[] toVisibleArray() {
		int size = visibleContacts.size();
		Vector v = new Vector();
		for (int i=0; i<size; i++) {
			RosterContact c = (RosterContact) visibleContacts.elementAt(i);
			if (c.canChat())
				v.addElement(c);
		}
		RosterContact[] array =  new RosterContact[v.size()];
		v.copyInto(array);
		return array;
	}

	/**
	 * Same test as toVisibleArray, stopping at the first match.
	 */
	public boolean hasVisible() {
		boolean result = false;
		int size = visibleContacts.size();
		for (int i=0; i<size; i++) {
			RosterContact c = (RosterContact) visibleContacts.elementAt(i);
			if (c.canChat()) {
				result = true;
				break;
			}
		}
		return result;
	}

}
