package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * <code>GroupEditForm</code> class that extends from {@link BaseScreen} class,
 * implemented changes Iface, focus Iface, key handling and commands.
 *
 */

public class GroupEditForm extends BaseScreen implements DialogListener, SelectionListener
{

	private int mode;
	private Vector groups;
	private ChoiceList selector;
	private Vector contacts;
	private ContactGroup group;

	/**
	 * Only mode 1 has behaviour; other modes leave the screen without content and the softkeys do
	 * nothing.
	 */
	public GroupEditForm(int mode, ContactGroup group)
	{
		this.mode = mode;
		this.group = group;
		initializeForm();
		commit();
	}

	private void initializeForm()
	{
		this.notice = new Scroller(1, titleFont, softkeyHeight, this);
		notice.setFocused(true);
	}

	private void commit()
	{
		this.hintVisible = true;
	}

	private void applyChanges()
	{
		// contacts, selector and group must already be set by resetContent in mode 1; checked[i]
		// lines up with contacts index i.
		Vector currentGroupContacts = group.getAllContacts();
		Vector newGroupContacts = new Vector(selector.countChecked());

		// Get the contacts that were checked
		boolean[] checked = selector.getChecked();
		for (int i = 0; i < checked.length; ++i)
		{
			if (checked[i])
			{
				newGroupContacts.addElement(contacts.elementAt(i));
			}
		}

		// Find contacts that were removed
		Vector updatedContacts = new Vector();
		// i moves forward only when a contact stays in the group, since each removed contact is
		// taken out of the list being walked by removeContact.
		for (int i = 0; i < currentGroupContacts.size();)
		{
			RosterContact c = (RosterContact) currentGroupContacts.elementAt(i);
			if (newGroupContacts.indexOf(c) == -1)
			{
				// Remove this contact from this group
				if (c.groups.length < 2)
				{
					// Only this group
					c.groups = null;
				}
				else
				{
					// Extract all other groups
					String[] newCgroups = new String[c.groups.length - 1];
					int n = 0;
					for (int cc = 0; cc < c.groups.length; ++cc)
					{
						if (!c.groups[cc].equals(group.label))
						{
							newCgroups[n++] = c.groups[cc];
						}
					}
					c.groups = newCgroups;
				}

				group.removeContact(c);
				updatedContacts.addElement(c);
			}
			else
			{
				++i;
			}
		}

		// Find contacts that were added
		for (int i = 0, size = newGroupContacts.size(); i < size; ++i)
		{
			RosterContact c = (RosterContact) newGroupContacts.elementAt(i);
			if (currentGroupContacts.indexOf(c) == -1)
			{
				// Add this contact
				String[] newCgroups;
				// The group name always goes at the end, keeping the contact's earlier groups in
				// their order.
				if (c.groups == null)
				{
					newCgroups = new String[1];
				}
				else
				{
					newCgroups = new String[c.groups.length + 1];
					System.arraycopy(c.groups, 0, newCgroups, 0, c.groups.length);
				}
				newCgroups[newCgroups.length - 1] = group.label;
				c.groups = newCgroups;

				group.addContact(c);
				updatedContacts.addElement(c);
			}
		}

		// Send updates to server
		{
			// Only contacts whose membership changed are sent; the group list is sent in full for
			// each one.
			int count = updatedContacts.size();
			if (count > 0)
			{
				String[] jids = new String[count];
				String[] statuses = new String[count];
				String[][] groups = new String[count][];
				for (int i = 0; i < count; ++i)
				{
					RosterContact c = (RosterContact) updatedContacts.elementAt(i);
					jids[i] = c.jid;
					statuses[i] = c.getStatus();
					groups[i] = c.groups;
				}

				app.getNetworkManager().sendRosterUpdateBatch(jids, statuses, groups);
			}
		}

		// If no contacts have been added, remove this group
		if (group.getPreferredHeight() == 0)
		{
			app.getGroups().removeElement(group);
		}

		// Refresh the group list
		if (app.getCurrentView() != null)
		{
			app.getCurrentView().refreshList();
		}
	}

	/**
	 * Reset ListItems content and update UI object references into it.
	 */
	public void resetContent()
	{
		String subTitle = null;
		Vector unsorted;
		
		switch (mode)
		{
			case 1: // Show all local contacts
				this.setTitle(TextUtils.truncateText(softkeyFont, screenWidth, "Modifier le groupe " + group.label +""));
				selector = new ChoiceList(screenWidth, contentHeight, 4, this, 1, titleFont);
				addComponent(selector);
				selector.setHeader("Choisissez les contacts que vous souhaitez ajouter \u00e0 ce groupe. " +
						"Assurez-vous que vous choisissez au moins un contact, sinon le groupe ne sera pas cr\u00e9\u00e9:" ,titleFont);

                // Get a list of local contacts
				contacts = app.getSortedContacts(false);

				
                // Prepare the labels
				String[] labels = new String[contacts.size()];
				for (int i = 0, size = contacts.size(); i < size; ++i)
				{

					RosterContact c = (RosterContact) contacts.elementAt(i);
					labels[i] = c.displayName;
                    //whitelabel check
                    if (!c.serviceType.equals("quabedor")) {
                        labels[i] = c.displayName + " (" + c.protocolName + ")";
                    }                  
                }

                // Set the labels
                selector.setItems(labels);


                // Pick the contacts that are already in this group
				unsorted = group.getAllContacts();
				for (int i = 0, size = unsorted.size(); i < size; ++i)
				{
					RosterContact c = (RosterContact) unsorted.elementAt(i);
					int index = contacts.indexOf(c);
					if (index != -1)
					{
						this.selector.setChecked(index, true);
					}
				}
                // Softkeys
				this.setLeftLabel("OK");
				this.setRightLabel("Annuler");
				break;

			default:
				break;
		}
	}

	/**
	 * Paint default this container with all components included.
	 */
	public void paintContent(Graphics g)
	{
	}

	/**
	 * Handle key event received from global Canvas object.
	 *
	 * @param aKeyCode
	 * 	integer object, key code.
	 * @param iType
	 * 	integer object, type of key event.
	 */
	public boolean onKey(int aKeyCode, int iType)
	{
        return false;
	}

	/**
	 * Method that implements abstract method from {@link BaseScreen} for
	 * setting values for scrolling (if necessary).
	 */
	public void onShow(MenuItem it)
	{
	}

	/**
	 * Applies the changes, refreshes the current view and shows the next view.
	 */
	public void onLeftSoftkey()
	{
		switch (mode)
		{
			case 1:
				applyChanges();
				app.getCurrentView().refreshList();
				app.showNextView();
				break;
			default:
				break;
		}
	}

	public void onRightSoftkey()
	{
		switch (mode)
		{
			case 1:
				if (group.getPreferredHeight() == 0)
				{
					// Remove this group if it was just added
					app.getGroups().removeElement(group);
				}
				app.showNextView();
				break;
			default:
				break;
		}
	}

	/**
	 * Method to handle enter and selected forms
	 */
	public void onSelect()
	{
	}

	/**
	 * Method to handle screen resume events
	 */
	public void onResume(int transitType)
	{
	}

	/**
	 * Method to handle screen exit events
	 */
	public void onExit(int transitType)
	{
		app.popView();
	}
	
	/**
	 * Method to handle screen enter events
	 */
	public void onEnter(int transitType)
	{
		// remove this group from its contacts and send the update to the server
		Vector groupContacts = group.getAllContacts();
		// Arrays are filled in the same order as the group's contacts, so index i refers to the
		// same contact in each.
		String[] jids = new String[groupContacts.size()];
		String[] statuses = new String[groupContacts.size()];
		String[][] groups = new String[groupContacts.size()][];
		for (int i = 0; i < jids.length; ++i)
		{
			RosterContact c = (RosterContact) groupContacts.elementAt(i);
			jids[i] = c.jid;
			statuses[i] = c.getStatus();
			// groups[i] stays null when the contact had only this group, so the server gets no
			// groups for it.
			if (c.groups.length < 2)
			{
				c.groups = null;
			}
			else
			{
				groups[i] = new String[c.groups.length - 1];
				int n = 0;
				for (int d = 0; d < c.groups.length; ++d)
				{
					if (!c.groups[d].equals(group.label))
					{
						groups[i][n++] = c.groups[d];
					}
				}
			}
		}

		app.getNetworkManager().sendRosterUpdateBatch(jids, statuses, groups);
		// remove empty group
		this.groups.removeElement(group);
		app.getCurrentView().close();
		close();
		app.popView();
	}

	public void refresh()
	{
	}

    /**
     * Return item container scroll offset.
     *
     * @return int
     * item container scroll offset.
     */
    protected int getScrollOffset()
    {
        if (selector != null)
        {
            return selector.getScrollOffset();
        }
        return super.getScrollOffset();
    }

    /**
     * Return item container total height.
     *
     * @return int
     * item container total height.
     */
    protected int getTotalHeight()
    {
        if (selector != null)
        {
            return selector.getContentHeight();
        }
        return super.getTotalHeight();
    }

    /**
     * Each step grows the list viewport by the notice scroller's step, then scrolls back to the
     * selection.
     */
    public synchronized void onIncrement()
    {
        contentHeight += notice.getHeightBelow();
        if (selector != null)
        {
            selector.setViewHeight(contentHeight);
            selector.setScrollOffset(0);
            selector.scrollToSelected();
        }
    }

    public synchronized void onDecrement()
    {
        contentHeight -= notice.getHeightBelow();
        if (selector != null)
        {
            selector.setViewHeight(contentHeight);
        }
    }

    public synchronized void onSelect(String itemLabel)
    {
        if (selector != null)
        {
            String[] itemsFromSelection = selector.getItemsFromSelection();
            if (itemsFromSelection != null)
            {
                int index = TextUtils.findIdByName(itemsFromSelection, itemLabel);
                if (index != -1)
                {
                    selector.setSelectedIndex(index);
                    selector.scrollToSelected();
                    app.repaint();
                }
            }
        }
    }
}
