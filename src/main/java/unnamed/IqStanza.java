/*
 * XML node for an iq stanza, with accessors for its from, id and type attributes and its query
 * child.
 */
package unnamed;

import java.util.Hashtable;

public class IqStanza extends XmlNode
{
  public IqStanza(XmlNode paramXmlNode, Hashtable paramHashtable)
  {
    super(paramXmlNode, paramHashtable);
  }

  public IqStanza() {
  }

  public String getTagName() {
    return "iq";
  }

  public String getFrom()
  {
    return getAttribute("from");
  }

  public String getId() {
    return getAttribute("id");
  }

  public int getType()
  {
    // Maps get, set, result and error to 1 to 4; a missing or any other type gives -1.
    int i = -1;
    String str = getAttribute("type");

    if (str != null) {
      if (str.equals("get"))
        i = 1;
      else if (str.equals("set"))
        i = 2;
      else if (str.equals("result"))
        i = 3;
      else if (str.equals("error")) {
        i = 4;
      }
    }
    return i;
  }

  public XmlNode getQuery() {
    return getChildByName("query");
  }
}
