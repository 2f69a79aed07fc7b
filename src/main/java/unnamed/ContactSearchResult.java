package unnamed;

/**
 * One user found by a contact search: the user name is the label shown in the
 * result list and the key the next result page starts after.
 */
public class ContactSearchResult {
    public String displayName;
    public String jid;

    public ContactSearchResult(String username, String fullname, String jid) {
        this.displayName = username;
        this.jid = jid;
    }
}
