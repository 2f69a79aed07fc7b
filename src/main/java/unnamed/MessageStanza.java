/*
 * Builds and reads message elements on top of XmlNode. The constructors set the 'to' attribute and
 * append address and body children, and the getters scan the direct children for the body, x
 * extensions, delay stamps and chat-state elements. Message types and chat states are small
 * integer codes that setType/getType and setChatState/getChatState translate to and from attribute
 * values and element names. Every lookup returns the first direct child that matches, so a second
 * body or x child added later is never read.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class MessageStanza extends XmlNode {
    
    
    public MessageStanza(String jid, String body) {
        if(jid != null) {
            setAttribute("to", jid);
        }
        if( body != null ) {
            setBody(body);
        }
    }

    /**
     * The from argument becomes the 'to' attribute and the jids go into an addresses child, so the
     * body, if any, follows that child.
     */
    public MessageStanza(String[] jids, String body, String from) {

        setAttribute("to", from);
        if (jids != null) {
            addRecipients(jids);
        }
        if (body != null) {
            setBody(body);
        }
    }
    
    public MessageStanza(String jid) {
        this(jid, null);
    }
    
    public MessageStanza() {
        this(null);
    }
    
    /**
     * Builds the stanza from a parent node and an attribute table as XmlNode does, without adding
     * a body or recipients.
     */
    public MessageStanza(XmlNode parent, Hashtable attrs) {
        super(parent, attrs);
    }
    
    /**
     * Wraps each jid in an address child of a single addresses element. The first jid gets type
     * 'to' and the rest 'bcc', so for {a, b, c} a is the visible recipient and b and c are blind
     * copies. An empty array still adds an empty addresses element.
     */
    public void addRecipients( String[] jids ) {
        XmlNode addresses = new XmlNode("addresses", null, null);
        addresses.setAttribute("xmlns", "http://jabber.org/protocol/address");
        
        for( int i=0; i< jids.length; i++ ) {
            XmlNode child = new XmlNode("address", null, null);
            if( i==0)
                child.setAttribute("type","to");
            else 
                child.setAttribute("type","bcc");
            child.setAttribute("jid", jids[i]);
            addresses.addChild(child);
        }
        
        addChild(addresses);
    }
    
    /**
     * Each call appends another body child, but getBody only ever reads the first one.
     */
    public void setBody( String body ) {
        XmlNode bd = new XmlNode("body", null, null);
        bd.appendText(body);
        addChild(bd);
    }
    
    /**
     * Returns an empty string both when there are no children and when no child has the tag, so
     * callers cannot tell an empty body from a missing one.
     */
    private String getChildText( String tag) {
        if( children == null) return "";
        for( int i=0; i<children.size();i++ ) {
            XmlNode child = (XmlNode) children.elementAt(i);
            if( child.getTagName().equals( tag ) ) {
                return child.getText();
            }
        }
        return "";
    }
    
    public String getBody() {
        return getChildText("body");
    }
    
    public String getFrom() {
        return getAttribute("from");
    }

    public String getTagName() {
        return "message";
    }
  
    /**
     * The type attribute maps to 1..5 (normal, chat, groupchat, headline, error), and an unknown
     * value stays 1. The buzz check gives 6 only when the attribute is absent, so a typed message
     * that also carries the buzz extension reports its declared type.
     */
    public int getType() {

        int type = 1;
        String typeValue = getAttribute("type");
        if (typeValue != null) {
            if (typeValue.equals("normal")) {
                type = 1;
            } else if (typeValue.equals("chat")) {
                type = 2;
            } else if (typeValue.equals("groupchat")) {
                type = 3;
            } else if (typeValue.equals("headline")) {
                type = 4;
            } else if (typeValue.equals("error")) {
                type = 5;
            }
        } else if (isBuzz()) {
            type = 6;
        }
        return type;
    }

    /**
     * Only the first x child is examined; a buzz extension in a later x child is missed.
     */
    private boolean isBuzz() {
        XmlNode x = getChildByName("x");
        if (x != null) {
            String xmlns = x.getAttribute("xmlns");
            if (xmlns != null && xmlns.equals("http://quabedor.com/protocol/buzz")) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Type attribute of the first x child, or null when there is no x child.
     */
    public String getExtensionType() {

        XmlNode x = getChildByName("x");
        if(x != null) {
            return x.getAttribute("type");
        }
        
        return null;
    }
    
    /**
     * Id attribute of the first x child, or null when there is no x child.
     */
    public String getExtensionId() {

        XmlNode x = getChildByName("x");
        if(x != null){
            return x.getAttribute("id");
        }
       
        return null;
    }
    
    /**
     * Unlike getChildByName, this skips x children in other namespaces and takes the stamp of the
     * first one in jabber:x:delay. It returns null when there is no such child or no children at
     * all.
     */
    public String getDelayStamp() {
        
        String timestamp = null;
        Vector childList = getChildren();

        if (childList != null) {
            int size = childList.size();
            for (int i = 0; i < size; i++) {
                XmlNode xmlNode = (XmlNode) childList.elementAt(i);
                String tag = xmlNode.getTagName();
                if (tag.equals("x")) {
                    String xmlns = xmlNode.getAttribute("xmlns");
                    if (xmlns != null && xmlns.equals("jabber:x:delay")) {
                        timestamp = xmlNode.getAttribute("stamp");
                        break;
                    }
                }
            }
        }

        return timestamp;
    }

    /**
     * Return the child with the specified element name
     * @param nullname name to look for
     * @return child with name, or null if not found
     */
     public XmlNode getChildByName( String nullname) {
        if( children==null )
            return null;
        for( int i=0; i<children.size(); i++ ) {
            XmlNode child = (XmlNode) children.elementAt(i);
            // Tag names are compared case-sensitively.
            if( child.getTagName().equals(nullname) ) {
                return child;
            }
        }
         return null;
     }
    
    /**
     * Inverse of getType for codes 1..5. Any other code, including 6 for buzz, leaves the type
     * attribute as it was.
     */
    public void setType(int type) {
        String mime = null;
        switch (type)
        {
        case 1:
            mime = "normal";
            break;
        case 2:
            mime = "chat";
            break;
        case 3:
            mime = "groupchat";
            break;
        case 4:
            mime = "headline";
            break;
        case 5:
            mime = "error";
            break;
        default:
            break;
        }
        if (mime != null) {
            setAttribute("type", mime);
        }
    }

    /**
     * Codes 11..15 add one element in the chatstates namespace and other codes add nothing.
     * Calling this twice adds two state elements.
     */
    public void setChatState(int chatState) {
        String chatStateTag = null;
        switch (chatState)
        {
        case 11:
            chatStateTag = "active";
            break;
        case 12:
            chatStateTag = "composing";
            break;
        case 13:
            chatStateTag = "paused";
            break;
        case 14:
            chatStateTag = "inactive";
            break;
        case 15:
            chatStateTag = "gone";
            break;
        default:
            break;
        }
        if (chatStateTag != null) {
            XmlNode chat = new XmlNode(chatStateTag, null, null);
            chat.setAttribute("xmlns", "http://jabber.org/protocol/chatstates");
            addChild(chat);
        }
    }
    
    /**
     * Checks the state names in a fixed order, so if several are present the earliest in that
     * order wins; for example, composing plus paused gives 12. -1 means no state element.
     */
    public int getChatState() {

        XmlNode node = getChildByName("active");
        if (node != null) {
            return 11;
        }
        node = getChildByName("composing");
        if (node != null) {
            return 12;
        }
        node = getChildByName("paused");
        if (node != null) {
            return 13;
        }
        node = getChildByName("inactive");
        if (node != null) {
            return 14;
        }
        node = getChildByName("gone");
        if (node != null) {
            return 15;
        }
        return -1;
    }
}
