package unnamed;

import java.util.Hashtable;

/**
 * XML receiver.
 */
public interface XmlHandler {
    /**
     * Notifies a start of an XML element.
     * 
     * @param name
     *            XML element's name
     * @param attributes
     *            XML element's attributes
     */
    public void onStartTag(String name, Hashtable attributes);

    /**
     * Notifies a text fragment inside element's body.
     * 
     * @param text
     *            text inside XML element
     */
    public void onText(String text);

    /**
     * Notifies end of an element with specified name.
     * 
     * @param name
     *            XML element's name
     */
    public void onEndTag(String name);
}
