/*
 * Pairs a name with a value and an integer code that stays -1 unless the three-argument
 * constructor sets it.
 */
package unnamed;

public class NamedValue {
    public String name = "";
    public String value = "";
    public int code = -1;

    public NamedValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public NamedValue(String name, String value, int appCode) {
        this(name, value);
        code = appCode;
    }
}
