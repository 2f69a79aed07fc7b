package unnamed;

/**
 * Null constructor arguments leave the fields as empty strings, so readers never see null.
 */
public class DataItem {
    public String name = "";
    public String type = "";
    public String from = "";
    public String body = "";
    public boolean flag;
    public int kind;

    public DataItem(String name, String type, String template, boolean flag) {
        this(name, type, template, null, flag);
    }

    public DataItem(String name, String type, String from, String body, boolean flag) {
        if (name != null) {
            this.name = name;
        }
        if (type != null) {
            this.type = type;
        }
        if (from != null) {
            this.from = from;
        }
        if (body != null) {
            this.body = body;
        }
        this.flag = flag;
    }
}
