package unnamed;

/**
 * Pairs a display label with the widget it came from.
 */
public class ContactInfo {

    public String label;
    private final Widget source;

    public ContactInfo(Widget source) {
        this.source = source;
    }
}
