/*
 * Builds and reads presence elements in two spellings: when the inherited indent field is 1 it
 * uses short tag, attribute and value names, and otherwise the standard XMPP presence names.
 * Setters add the type, show, priority, caps and recipient to the node, and getters map them back.
 * A code from 3 to 8 written with setChatState therefore reads back unchanged through getType.
 */
package unnamed;

import java.util.Hashtable;

public class PresenceMessage extends XmlNode {
	public PresenceMessage(XmlNode parentNode, Hashtable attributeList) {
		super(parentNode, attributeList);
	}
	
	public PresenceMessage() {
		this(null, null);
	}
	
	// Unknown types leave the attribute unset
	public void setChatState(int state) {
		String chatState = null;
		// Codes 3 to 8 map to unavailable, probe, subscribe, unsubscribe, subscribed and
		// unsubscribed, or to their short forms in attribute t.
		if (indent == 1) {
			switch (state) {
			case 3:
				chatState = "u";
				break;
			case 4:
				chatState = "p";
				break;
			case 5:
				chatState = "s";
				break;
			case 6:
				chatState = "us";
				break;
			case 7:
				chatState = "sd";
				break;
			case 8:
				chatState = "usd";
				break;
			}
			if (chatState != null) setAttribute("t", chatState);
		} else {
			switch (state) {
			case 3:
				chatState = "unavailable";
				break;
			case 4:
				chatState = "probe";
				break;
			case 5:
				chatState = "subscribe";
				break;
			case 6:
				chatState = "unsubscribe";
				break;
			case 7:
				chatState = "subscribed";
				break;
			case 8:
				chatState = "unsubscribed";
				break;
			}
			if (chatState != null) setAttribute("type", chatState);
		}
	}
	
	public void setPriority(String value) {
		String tagName = null;
		if (indent == 1) {
			tagName = "p";
		} else {
			tagName = "priority";
		}
		// Priority is written as a child element holding the text, not as an attribute.
		XmlNode pNode = new XmlNode(tagName, null, null);
		pNode.appendText(value);
		addChild(pNode);
	}

	public void setShow(int value) {
		String attributeName = null, showValue = null;
		// Show codes 1 to 4 are chat, away, xa and dnd; any other code adds no child.
		if (indent == 1) {
			attributeName = "s";
			switch (value) {
			case 1:
				showValue = "c";
				break;
			case 2:
				showValue = "a";
				break;
			case 3:
				showValue = "x";
				break;
			case 4:
				showValue = "d";
				break;
			}
		} else {
			attributeName = "show";
			switch (value) {
			case 1:
				showValue = "chat";
				break;
			case 2:
				showValue = "away";
				break;
			case 3:
				showValue = "xa";
				break;
			case 4:
				showValue = "dnd";
				break;
			}
		}
		if (showValue != null) {
			XmlNode node = new XmlNode(attributeName, null, null);
			node.appendText(showValue);
			addChild(node);
		}
	}
	
	public void setTo(String to) {
		setAttribute("to", to);
	}

	public void setCaps(String version, String capsExt) {
		// The full form carries the XEP-0115 entity capabilities namespace with ver and ext; the
		// short form keeps only v and e.
		XmlNode subNode = new XmlNode("c", null, null);
		if (indent == 1) {
			subNode.setAttribute("v", version);
			subNode.setAttribute("e", capsExt);
		} else {
			subNode.setAttribute("xmlns", "http://jabber.org/protocol/caps");
			subNode.setAttribute("node", "quabedor:caps");
			subNode.setAttribute("ver", version);
			subNode.setAttribute("ext",  capsExt);
		}
		addChild(subNode);
	}

	public int getType() {
		// Defaults to 2 (available) when the type is missing or unrecognised; error maps to 1.
		int type = 2;
		String value = null;
		if (indent == 1) { value = getAttribute("t"); }
		else { value = getAttribute("type"); }
		if (value != null) {
			if (indent == 1) {
				if (value.equals("a")) type = 2;
				else if (value.equals("e")) type = 1;
				else if (value.equals("p")) type = 4;
				else if (value.equals("s")) type = 5;
				else if (value.equals("u")) type = 3;
				else if (value.equals("us")) type = 6;
				else if (value.equals("sd")) type = 7;
				else if (value.equals("usd")) type = 8;
			} else {
				if (value.equals("available")) type = 2;
				else if (value.equals("unavailable")) type = 3;
				else if (value.equals("probe")) type = 4;
				else if (value.equals("subscribe")) type = 5;
				else if (value.equals("unsubscribe")) type = 6;
				else if (value.equals("subscribed")) type = 7;
				else if (value.equals("unsubscribed")) type = 8;
				else if (value.equals("error")) type = 1;
			}
		}
		return type;
	}

	public String getFrom() {
		if (indent == 1) {
			return getAttribute("f");
		}
		return getAttribute("from");
	}

	public String getShow() {
		if (indent == 1) {
			return getChildValue("s");
		}
		return getChildValue("show");
	}

	public int getPriority() {
		int value = 0;
		String temp = null;
		if (indent == 1) {
			temp = getChildValue("p");
		} else {
			temp = getChildValue("priority");
		}
		if (temp != null && temp.length() > 0) {
			// getChildValue returns an empty string when the child is absent, so a missing
			// priority yields 0; non-numeric text makes Integer.valueOf throw
			// NumberFormatException.
			value = Integer.valueOf(temp).intValue();
		}
		return value;
	}
	
	private String getChildValue(String tag) {
		// Returns the text of the first child with the given tag, or an empty string when there is
		// none.
		if (children == null) return "";
		int pSize = children.size();
		for (int p = 0; p < pSize; p++) {
			XmlNode node = (XmlNode)children.elementAt(p);
			if (node.getTagName().equals(tag)) return node.getText();
		}
		return "";
	}

	public String getCapsExt() {
		String ext = null;
		// Returns null when there is no c child.
		XmlNode node = getChildByName("c");
		if (node != null) {
			if (indent == 1) {
				ext = node.getAttribute("e");
			} else {
				ext = node.getAttribute("ext");
			}
		}
		return ext;
	}

	public String getTagName() {
		// The root tag follows the same switch: p or presence.
		return (indent == 1) ? "p" : "presence";
	}
}
