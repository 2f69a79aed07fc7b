/*
 * Holds one account's name, password, nickname, email, whether to ask for the password, and an
 * integer kind. Null constructor arguments leave the field as an empty string, and kind is set by
 * neither constructor, so it stays 0.
 */
package unnamed;

public class DataItem {
    public String name = "";
    public String password = "";
    public String nickname = "";
    public String email = "";
    public boolean askPassword;
    public int kind;

    public DataItem(String name, String password, String nickname, boolean askPassword) {
        this(name, password, nickname, null, askPassword);
    }

    public DataItem(String name, String password, String nickname, String email, boolean askPassword) {
        if (name != null) {
            this.name = name;
        }
        if (password != null) {
            this.password = password;
        }
        if (nickname != null) {
            this.nickname = nickname;
        }
        if (email != null) {
            this.email = email;
        }
        this.askPassword = askPassword;
    }
}
