/*
 * A widget that holds contacts in a Vector kept sorted by display name, compared without case. add
 * and setAll pass every contact through insertSorted. find matches by hasSameName, while remove
 * matches by equals. getPreferredHeight reports the number of contacts.
 */
package unnamed;

import java.util.Vector;

public class ContactList extends Widget
{		
	private Vector items;
    	
	public ContactList(String name_)
	{
		super(name_);
	}
    
    public void add(Object o)
    {
        // Objects that are not contacts are ignored; the vector is created on the first add.
        if (o instanceof Contact)
        {
            if (items == null) items = new Vector(50);
            insertSorted((Contact) o);
        }
    }
    
    /** Make sure data is an array of contact. **/
    public void setAll(Object[] data)
    {
        if (items != null) items.removeAllElements(); 
        // Replaces the whole list; every element must be a Contact, or the cast throws
        // ClassCastException.
        items = new Vector(data.length);
        
        for (int i = 0; i < data.length; i++)
            insertSorted((Contact) data[i]);
    }
	
	public Contact find(Contact o)
	{
		if (items != null)
		{
			int size = items.size();
			for (int i = 0; i < size; i++)
			{			
				Contact c = (Contact) items.elementAt(i);
				if (c.hasSameName(o)) return c;
			}
		}
		return null;
	}
	
	public void remove(Object o)
	{
		if (items != null)
			items.removeElement(o);
	}
	
	public Vector getItems()
	{
		return items;
	}

    public int getPreferredHeight()
    {
        if (items == null) return 0;
        // The count of contacts, 0 before any have been added.
        return items.size();
    }
    
    private void insertSorted(Contact element_)
    {
        boolean inserted = false;
        int jsize = items.size();

        // First element.
        if (jsize == 0) items.addElement(element_);
        else
        {
            for (int j = 0; j < jsize; j++)
            {
                String jelement = ((Contact) items.elementAt(j)).getDisplayName().toLowerCase();
                // A new contact goes before the first one whose lowercased name is greater or
                // equal, so among equal names the newest comes first; for example adding "bob" to
                // [alice, Bob, carl] gives [alice, bob, Bob, carl].
                if ((element_.getDisplayName().toLowerCase()).compareTo(jelement) <= 0)
                {
                    items.insertElementAt(element_, j);
                    inserted = true;
                    break;
                }
            }
            if (!inserted) items.addElement(element_);
        }
    }//endOfInsert

}
