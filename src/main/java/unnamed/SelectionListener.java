package unnamed;

/**
 * Receives resize steps and label-based selection requests from a scroller.
 */
public interface SelectionListener {

    public abstract void onIncrement();

    public abstract void onDecrement();

    public abstract void onSelect(String itemLabel);
}
