/*
 * Holds one named resource of a roster contact with its priority (3 by default), count, state and
 * status text, and matches names ignoring case or searches the text.
 */
package unnamed;

public class ContactResource {
    public String name;
    public int priority;
    public int count;
    public int state;
    public String text;
    private final RosterContact roster;

    public ContactResource(RosterContact roster, String name) {
        this.roster = roster;
        this.name = "";
        priority = 3; 
        count = 0;
        state = 0;
        text = "";
        this.name = name;
    }

    public boolean nameEquals( String jabberId ) {
        return jabberId.toLowerCase().equals(name.toLowerCase());
    }

    public boolean containsText( String str ) {
        // A null text gives false.
        return text==null ? false : (text.indexOf(str)!=-1);
    }
}
