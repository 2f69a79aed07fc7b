/*
 * Mutable XML tree node: tag name, parent link, a lazily created child vector, an accumulated text
 * buffer and an attribute table. toString turns it back into markup, writing the open tag, then
 * the text, then each child in order, then the close tag. When the platform supports UTF-8,
 * reading text or attributes re-decodes the stored characters as UTF-8.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class XmlNode {

    protected static int indent = 0;

    private String tagName;

    protected XmlNode parent;

    protected Vector children;

    protected StringBuffer text = null;

    protected Hashtable attributes;

    /**
     * Nodes built without a name get the tag "unknown".
     */
    public XmlNode() {
        this("unknown", null, null);
    }

    public XmlNode(XmlNode parent, Hashtable attributes) {
        this("unknown", parent, attributes);
    }

    public XmlNode(String name, XmlNode parent, Hashtable attributes) {
        this.parent = parent;
        this.attributes = attributes;
        tagName = name;
    }

    /**
     * The child's parent is not set here; it comes only from the child's constructor. Duplicates
     * are kept.
     */
    public void addChild(XmlNode nde) {
        if (children == null) {
            children = new Vector();
        }
        children.addElement(nde);
    }

    /**
     * Successive calls concatenate, so "a" then "b" gives "ab".
     */
    public void appendText(String t) {
        if (text == null) {
            text = new StringBuffer();
        }
        text.append(t);
    }

    public XmlNode getParent() {
        return parent;
    }

    /**
     * Encoded with the platform default charset.
     */
    public byte[] toBytes() {
        return toString().getBytes();
    }

    /**
     * Only where UTF-8 is supported is the text re-decoded from default-charset bytes as UTF-8; otherwise it
     * is returned unchanged.
     */
    public String getText() {
        // Null when no text was ever appended.
        String result = null;
        if (text != null) {
            if (MainController.isUtf8Supported()) {
                try {
                    String s = text.toString();
                    result = new String(s.getBytes(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    result = text.toString();
                }
            } else {
                result = text.toString();
            }
        }

        return result;
    }

    /**
     * Returns null when there is no table, the table is empty or the key is absent. Stored values
     * must be Strings because of the cast.
     */
    public String getAttribute(String name) {
        if (attributes == null || attributes.isEmpty()) {
            return null;
        }
        Object tmp = attributes.get(name);

        String result = null;

        if (tmp != null) {
            if (MainController.isUtf8Supported()) {
                try {
                    String s = (String) tmp;
                    result = new String(s.getBytes(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    result = (String) tmp;

                }
            } else {
                result = (String) tmp;
            }
        }

        return result;
    }

    /**
     * A null key or value is ignored, because Hashtable rejects nulls; an existing key gets its
     * value replaced.
     */
    public void setAttribute(String key, String value) {
        if (key == null || value == null) {
            return;
        }
        if (attributes == null) {
            attributes = new Hashtable();
        }
        attributes.put(key, value);
    }

    public Vector getChildren() {
        return children;
    }

    /**
     * Tag names are matched case-sensitively and document order is kept. Returns null, not an
     * empty vector, when nothing matches.
     */
    public Vector getChildrenByName(String tName) {
        Vector result = null;
        if (children != null && children.size() != 0) {
            for (int i = 0; i < children.size(); i++) {
                XmlNode c = (XmlNode) children.elementAt(i);
                if (c.getTagName().equals(tName)) {
                    if (result == null) {
                        result = new Vector();
                    }
                    result.addElement(c);
                }
            }
            return result;
        } else {
            return null;
        }
    }

    /**
     * Returns the first child whose tag matches exactly, or null.
     */
    public XmlNode getChildByName(String tName) {
        XmlNode c;
        if (children != null && children.size() != 0) {
            for (int i = 0; i < children.size(); i++) {
                c = (XmlNode) children.elementAt(i);
                if (c.getTagName().equals(tName)) {
                    return c;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Text and attribute values are written as stored, with no escaping, and an empty node becomes
     * "<tag></tag>" rather than a self-closing tag.
     */
    public String toString() {
        String open = openTag();
        StringBuffer sb = new StringBuffer(open);

        if (text != null) {
            sb.append((Object) text);
        }
        if (children != null) {
            Enumeration enumeration = children.elements();
            XmlNode node;
            while (enumeration.hasMoreElements()) {
                node = (XmlNode) enumeration.nextElement();
                sb.append(node.toString());
            }
        }
        sb.append(closeTag());

        return sb.toString();
    }

    /**
     * Needs a non-null table, which openTag checks. Attribute order follows Hashtable enumeration,
     * not insertion order.
     */
    protected void appendAttributes(StringBuffer sb) {
        String key, value;
        Enumeration e = attributes.keys();
        while (e.hasMoreElements()) {
            key = (String) e.nextElement();
            value = (String) attributes.get(key);
            sb.append(' ');
            sb.append(key).append("=\"");
            sb.append(value).append('"');
        }
    }

    /**
     * A tag "msg" with attribute to=a gives <msg to="a">.
     */
    public String openTag() {
        StringBuffer sb = new StringBuffer("<");
        sb.append(getTagName());
        if (attributes != null) {
            appendAttributes(sb);
        }
        sb.append('>');

        return sb.toString();
    }

    public String closeTag() {
        StringBuffer sb = new StringBuffer("</");
        sb.append(getTagName()).append('>');

        return sb.toString();
    }

    public String getTagName() {
        return tagName;
    }

    public static void setIndent(int i) {
        indent = i;
    }

}
