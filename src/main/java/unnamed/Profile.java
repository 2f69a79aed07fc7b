/*
 * Holds the status, name and avatar URL of a profile, tied to the ChatRoom it was created for.
 */
package unnamed;

public class Profile {

    private final ChatRoom account;

    public String status;

    public String name;

    public String avatarUrl;

    public Profile(ChatRoom parent) {
        this.account = parent;
    }

}
