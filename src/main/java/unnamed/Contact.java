/*
 * Holds one address-book entry: first and last name, phone numbers and flags, plus a ChatSession
 * created on request. Names are combined into a display name, which hasSameName uses for
 * case-insensitive matching.
 */
package unnamed;

public class Contact {

    private ChatSession adapter;

    private String firstName = null;

    private String lastName = null;

    private String[] phones = null;

    private int[] flags = null;

    public int rank;

    /**
     * adapter stays null until this is called.
     */
    public void createAdapter() {
        adapter = new ChatSession(this);
    }

    public ChatSession getAdapter() {
        return adapter;
    }

    public Contact(String firstName, String lastName, String[] phones,
                   int[] flags) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.phones = phones;
        this.flags = flags;
    }

    /**
     * For ("Ann", null) the result is "Ann"; for ("", "Lee") it is "Lee"; for ("Ann", "Lee") it is
     * "Ann Lee". If the last name is missing, firstName is returned as is, even when it is null.
     */
    public String getDisplayName() {
        if (lastName == null || lastName.length() == 0) {
            return firstName;
        } else if (firstName == null || firstName.length() == 0) {
            return lastName;
        } else {
            StringBuffer sb = new StringBuffer(firstName);
            sb.append(' ').append(lastName);
            return sb.toString();
        }
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String[] getPhones() {
        return phones;
    }

    public int[] getFlags() {
        return flags;
    }

    /**
     * Compares lowercased display names, so both contacts need a non-null display name.
     */
    public boolean hasSameName(Contact another) {
        String name1 = getDisplayName();
        String name2 = another.getDisplayName();
        return name1.toLowerCase().equals(name2.toLowerCase());
    }
}
