/*
 * Callback that receives a parsed XML node together with an integer type.
 */
package unnamed;

public interface StanzaListener
{
    void onStanza(XmlNode message, int type);

}
