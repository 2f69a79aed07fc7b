package unnamed;

import com.quabedor.Quabedor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class StanzaFactory {
    private static int idCounter = 0;
    // 2 selects the compact protocol with abbreviated tag and attribute names
    private static int protocolVariant = 1;

    private static int nextId() {
        return idCounter++ % 999999 + 1;
    }

    public static void setProtocolVariant(int variant) {
        protocolVariant = variant;
        switch (variant) {
            case 1:
                XmlNode.setIndent(0);
                break;
            case 2:
                XmlNode.setIndent(1);
                break;
        }
    }

    public static IqStanza loginRequest(String username, String password, String resource) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", "Quabedor_Login");
        iq.setAttribute("type", "set");

        XmlNode query = new XmlNode("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:auth");
        iq.addChild(query);

        if (username != null) {
            XmlNode n = new XmlNode("username", null, null);
            n.appendText(username);
            query.addChild(n);
        }

        if (password != null) {
            XmlNode n = new XmlNode("password", null, null);
            n.appendText(TextUtils.escapeXml(password));
            query.addChild(n);
        }

        if (resource != null) {
            XmlNode n = new XmlNode("resource", null, null);
            n.appendText(resource);
            query.addChild(n);
        }

        return iq;
    }

    public static IqStanza registerRequest(String username, String password, String email) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", "Quabedor_Register");
        iq.setAttribute("type", "set");

        XmlNode query = new XmlNode("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:register");
        iq.addChild(query);

        if (username != null) {
            XmlNode n = new XmlNode("username", null, null);
            n.appendText(username);
            query.addChild(n);
        }

        if (password != null) {
            XmlNode n = new XmlNode("password", null, null);
            n.appendText(TextUtils.escapeXml(password));
            query.addChild(n);
        }

        if (email != null && !email.equals("")) {
            XmlNode n = new XmlNode("email", null, null);
            n.appendText(TextUtils.escapeXml(email));
            query.addChild(n);
        }

        return iq;
    }

    public static IqStanza rpRequest(String number, String kind, String message) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", "Quabedor_RP");
        iq.setAttribute("to", new StringBuffer().append("rp.").append(MainController.getDomain()).toString());
        iq.setAttribute("type", "set");

        XmlNode rp = new XmlNode("rp", null, null);
        rp.setAttribute("xmlns", "http://quabedor.com/protocol/rp");

        XmlNode initiator = new XmlNode("initiator", null, null);
        initiator.setAttribute("type", "quabedor");
        initiator.appendText(TextUtils.escapeXml(message));
        rp.addChild(initiator);

        XmlNode recipient = new XmlNode("recipient", null, null);
        recipient.setAttribute("type", kind.toLowerCase());
        recipient.appendText(TextUtils.escapeXml(number));
        rp.addChild(recipient);

        iq.addChild(rp);
        return iq;
    }

    public static IqStanza rpRequestBatch(String[] numbers, String[] types, String message) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", "Quabedor_RP");
        iq.setAttribute("to", new StringBuffer().append("rp.").append(MainController.getDomain()).toString());
        iq.setAttribute("type", "set");

        XmlNode rp = new XmlNode("rp", null, null);
        rp.setAttribute("xmlns", "http://quabedor.com/protocol/rp");

        XmlNode initiator = new XmlNode("initiator", null, null);
        initiator.setAttribute("type", "quabedor");
        initiator.appendText(TextUtils.escapeXml(message));
        rp.addChild(initiator);

        for (int i = 0; i < numbers.length; i++) {
            XmlNode recipient = new XmlNode("recipient", null, null);
            recipient.setAttribute("type", types[i].toLowerCase());
            recipient.appendText(TextUtils.escapeXml(numbers[i]));
            rp.addChild(recipient);
        }

        iq.addChild(rp);
        return iq;
    }

    public static IqStanza rpResponse(String[] recipients, String initiatorNumber, String initiatorType,
                                      String id, String response, String[] recipientTypes) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", id);
        iq.setAttribute("to", new StringBuffer().append("rp.").append(MainController.getDomain()).toString());
        iq.setAttribute("type", "result");

        XmlNode rp = new XmlNode("rp", null, null);
        rp.setAttribute("xmlns", "http://quabedor.com/protocol/rp");
        rp.setAttribute("response", response);

        XmlNode initiator = new XmlNode("initiator", null, null);
        initiator.setAttribute("type", initiatorType);
        initiator.appendText(TextUtils.escapeXml(initiatorNumber));
        rp.addChild(initiator);

        for (int i = 0; i < recipients.length; i++) {
            XmlNode recipient = new XmlNode("recipient", null, null);
            recipient.setAttribute("type", recipientTypes[i]);
            recipient.appendText(TextUtils.escapeXml(recipients[i]));
            rp.addChild(recipient);
        }

        iq.addChild(rp);
        return iq;
    }

    public static IqStanza buzzSendRequest(String jid, String text, String type) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", "Quabedor_BUZZ");
        iq.setAttribute("to", new StringBuffer().append("buzz.").append(MainController.getDomain()).toString());
        iq.setAttribute("type", "set");

        XmlNode buzz = new XmlNode("buzz", null, null);
        buzz.setAttribute("xmlns", "http://quabedor.com/protocol/buzz");
        buzz.setAttribute("type", type);

        XmlNode recipient = new XmlNode("recipient", null, null);
        recipient.appendText(TextUtils.escapeXml(jid));
        buzz.addChild(recipient);

        XmlNode msg = new XmlNode("message", null, null);
        msg.appendText(TextUtils.escapeXml(text));
        buzz.addChild(msg);

        iq.addChild(buzz);
        return iq;
    }

    public static IqStanza unreadBuzzRequest() {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", "Quabedor_UnreadBUZZ");
        iq.setAttribute("to", new StringBuffer().append("buzz.").append(MainController.getDomain()).toString());
        iq.setAttribute("type", "get");

        XmlNode buzz = new XmlNode("buzz", null, null);
        buzz.setAttribute("xmlns", "http://quabedor.com/protocol/buzz-unread-retrieval");

        iq.addChild(buzz);
        return iq;
    }

    public static IqStanza buzzReadRequest(String id) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", "Quabedor_BUZZRead");
        iq.setAttribute("to", new StringBuffer().append("buzz.").append(MainController.getDomain()).toString());
        iq.setAttribute("type", "set");

        XmlNode buzz = new XmlNode("buzz", null, null);
        buzz.setAttribute("xmlns", "http://quabedor.com/protocol/buzz-status");
        buzz.setAttribute("id", id);
        buzz.setAttribute("status", "read");

        iq.addChild(buzz);
        return iq;
    }

    public static IqStanza rosterRequest() {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "Quabedor_Roster");

        XmlNode query = new XmlNode("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:roster");
        iq.addChild(query);

        return iq;
    }

    public static IqStanza rosterUpdateRequest(String jid, String name, int subscription, String[] groups) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", "Quabedor_RosterUpdate");
        iq.setAttribute("type", "set");

        XmlNode query = new XmlNode("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:roster");
        iq.addChild(query);

        String tagI, tagJ, tagN, tagS, tagG;
        if (protocolVariant == 2) {
            tagI = "i"; tagJ = "j"; tagN = "n"; tagS = "s"; tagG = "g";
        } else {
            tagI = "item"; tagJ = "jid"; tagN = "name"; tagS = "subscription"; tagG = "group";
        }

        XmlNode item = new XmlNode(tagI, null, null);
        item.setAttribute(tagJ, jid);

        if (name != null && name.length() > 0) {
            item.setAttribute(tagN, TextUtils.escapeXml(name));
        }

        if (subscription != 0) {
            item.setAttribute(tagS, RosterContact.subscriptionToString(subscription, protocolVariant == 2));
        }

        if (groups != null) {
            for (int i = 0; i < groups.length; i++) {
                XmlNode group = new XmlNode(tagG, null, null);
                group.appendText(TextUtils.escapeXml(groups[i]));
                item.addChild(group);
            }
        }

        query.addChild(item);
        return iq;
    }

    public static IqStanza rosterUpdateBatchRequest(String[] jids, String[] names, String[][] groups) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", "Quabedor_RosterUpdate");
        iq.setAttribute("type", "set");

        XmlNode query = new XmlNode("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:roster");
        iq.addChild(query);

        String tagI, tagJ, tagN, tagG;
        if (protocolVariant == 2) {
            tagI = "i"; tagJ = "j"; tagN = "n"; tagG = "g";
        } else {
            tagI = "item"; tagJ = "jid"; tagN = "name"; tagG = "group";
        }

        for (int i = 0; i < jids.length; i++) {
            XmlNode item = new XmlNode(tagI, null, null);
            item.setAttribute(tagJ, jids[i]);

            String name = names[i];
            if (name != null && name.length() > 0) {
                item.setAttribute(tagN, TextUtils.escapeXml(name));
            }

            if (groups != null && groups[i] != null) {
                for (int j = 0; j < groups[i].length; j++) {
                    XmlNode group = new XmlNode(tagG, null, null);
                    group.appendText(TextUtils.escapeXml(groups[i][j]));
                    item.addChild(group);
                }
            }

            query.addChild(item);
        }

        return iq;
    }

    public static IqStanza phonebookSettingsSet(String key, String value) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", "Quabedor_PXS_Set");
        iq.setAttribute("type", "set");

        XmlNode query = new XmlNode("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:private");
        iq.addChild(query);

        XmlNode quabedor = new XmlNode("quabedor", null, null);
        quabedor.setAttribute("xmlns", "http://quabedor.com/protocol/accountsettings");
        query.addChild(quabedor);

        XmlNode setting = new XmlNode(key, null, null);
        setting.appendText(TextUtils.escapeXml(value));
        quabedor.addChild(setting);

        return iq;
    }

    public static IqStanza phonebookSettingsGet() {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", "Quabedor_PXS_Get");
        iq.setAttribute("type", "get");

        XmlNode query = new XmlNode("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:private");
        iq.addChild(query);

        XmlNode quabedor = new XmlNode("quabedor", null, null);
        quabedor.setAttribute("xmlns", "http://quabedor.com/protocol/accountsettings");
        query.addChild(quabedor);

        return iq;
    }

    public static IqStanza phonebookUploadRequest(Contact[] phonebook) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("to", new StringBuffer().append("phonebook.").append(MainController.getDomain()).toString());
        iq.setAttribute("id", "Quabedor_PL_Upload");
        iq.setAttribute("type", "set");

        XmlNode query = new XmlNode("query", null, null);
        query.setAttribute("xmlns", "quabedor:phonebook");
        iq.addChild(query);

        XmlNode book = new XmlNode("phonebook", null, null);
        book.setAttribute("name", "phone book");
        query.addChild(book);

        for (int i = 0; i < phonebook.length; i++) {
            Contact contact = phonebook[i];
            XmlNode entry = new XmlNode("entry", null, null);
            entry.setAttribute("id", String.valueOf(i + 1));

            String first = contact.getFirstName();
            String last = contact.getLastName();

            if (first != null && first.length() > 0) {
                XmlNode n = new XmlNode("givenname", null, null);
                n.appendText(TextUtils.escapeXml(first));
                entry.addChild(n);
            }

            if (last != null && last.length() > 0) {
                XmlNode n = new XmlNode("familyname", null, null);
                n.appendText(TextUtils.escapeXml(last));
                entry.addChild(n);
            }

            String[] numbers = contact.getPhones();
            int[] types = contact.getFlags();

            for (int j = 0; j < numbers.length; j++) {
                XmlNode n = new XmlNode("number", null, null);
                if (types[j] != 0) {
                    n.setAttribute("type", String.valueOf(types[j]));
                }
                n.appendText(TextUtils.escapeXml(numbers[j]));
                entry.addChild(n);
            }

            book.addChild(entry);
        }

        return iq;
    }

    public static boolean isPhonebookUploadResult(IqStanza iq) {
        String id = iq.getAttribute("id");
        return id != null && id.equals("Quabedor_PL_Upload");
    }

    public static IqStanza phonebookDeleteRequest() {
        IqStanza iq = new IqStanza();
        iq.setAttribute("to", new StringBuffer().append("phonebook.").append(MainController.getDomain()).toString());
        iq.setAttribute("id", "Quabedor_PL_Delete");
        iq.setAttribute("type", "set");

        XmlNode query = new XmlNode("query", null, null);
        query.setAttribute("xmlns", "quabedor:phonebook");
        iq.addChild(query);

        XmlNode book = new XmlNode("phonebook", null, null);
        book.setAttribute("name", "phone book");
        query.addChild(book);

        return iq;
    }

    public static boolean isPhonebookDeleteResult(IqStanza iq) {
        String id = iq.getAttribute("id");
        return id != null && id.equals("Quabedor_PL_Delete");
    }

    public static IqStanza phonebookDownloadRequest() {
        IqStanza iq = new IqStanza();
        iq.setAttribute("to", new StringBuffer().append("phonebook.").append(MainController.getDomain()).toString());
        iq.setAttribute("id", "Quabedor_PL_Download");
        iq.setAttribute("type", "get");

        XmlNode query = new XmlNode("query", null, null);
        query.setAttribute("xmlns", "quabedor:phonebook");
        iq.addChild(query);

        XmlNode book = new XmlNode("phonebook", null, null);
        book.setAttribute("name", "phone book");
        query.addChild(book);

        return iq;
    }

    public static boolean isPhonebookDownloadResult(IqStanza iq) {
        String id = iq.getAttribute("id");
        return id != null && id.equals("Quabedor_PL_Download");
    }

    public static Contact[] parsePhonebook(IqStanza iq) {
        Contact[] result = null;
        Vector contacts = new Vector();

        if (iq != null) {
            XmlNode query = iq.getQuery();
            if (query != null) {
                XmlNode book = query.getChildByName("phonebook");
                if (book != null) {
                    Vector entries = book.getChildrenByName("entry");
                    if (entries != null) {
                        int entryCount = entries.size();
                        for (int i = 0; i < entryCount; i++) {
                            String firstName = null;
                            String lastName = null;
                            String[] phones = null;
                            int[] types = null;

                            XmlNode entry = (XmlNode) entries.elementAt(i);
                            XmlNode n = entry.getChildByName("givenname");
                            if (n != null) firstName = TextUtils.unescapeXml(n.getText());

                            n = entry.getChildByName("familyname");
                            if (n != null) lastName = TextUtils.unescapeXml(n.getText());

                            Vector numbers = entry.getChildrenByName("number");
                            if (numbers != null) {
                                int numCount = numbers.size();
                                phones = new String[numCount];
                                types = new int[numCount];

                                for (int j = 0; j < numCount; j++) {
                                    XmlNode numNode = (XmlNode) numbers.elementAt(j);
                                    phones[j] = numNode.getText();
                                    String typeStr = numNode.getAttribute("type");
                                    if (typeStr != null && typeStr.length() > 0) {
                                        types[j] = Integer.parseInt(typeStr);
                                    } else {
                                        types[j] = 0;
                                    }
                                }
                            }

                            if (phones != null && (firstName != null || lastName != null)) {
                                contacts.addElement(new Contact(firstName, lastName, phones, types));
                            }
                        }
                    }
                }
            }
        }

        int count = contacts.size();
        if (count > 0) {
            result = new Contact[count];
            contacts.copyInto(result);
        }
        return result;
    }

    public static String parseValidationNumber(IqStanza iq) {
        String result = null;
        try {
            XmlNode validate = iq.getChildByName("validate");
            if (validate == null) return result;
            XmlNode p = validate.getChildByName("p");
            if (p == null) return result;
            return p.getText();
        } catch (Exception e) {
            return result;
        }
    }

    public static String getPxsSetting(IqStanza iq, String key) {
        String result = null;
        try {
            XmlNode query = iq.getChildByName("query");
            if (query == null) return result;
            XmlNode quabedor = query.getChildByName("quabedor");
            if (quabedor == null) return result;
            XmlNode setting = quabedor.getChildByName(key);
            if (setting == null) return result;
            return setting.getText();
        } catch (Exception e) {
            return result;
        }
    }

    public static String getRpPhone(IqStanza iq) {
        String result = null;
        try {
            XmlNode rp = iq.getChildByName("rp");
            if (rp != null) {
                result = rp.getAttribute("phone");
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static boolean isRpLongDistance(IqStanza iq) {
        boolean result = false;
        try {
            XmlNode rp = iq.getChildByName("rp");
            if (rp != null) {
                String ld = rp.getAttribute("longdistance");
                if (ld != null && ld.equals("true")) {
                    result = true;
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static boolean isRpCallback(IqStanza iq) {
        boolean result = false;
        try {
            XmlNode rp = iq.getChildByName("rp");
            if (rp != null) {
                String cb = rp.getAttribute("callback");
                if (cb != null && cb.equals("true")) {
                    result = true;
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static boolean isRpDirect(IqStanza iq) {
        boolean result = false;
        try {
            XmlNode rp = iq.getChildByName("rp");
            if (rp != null) {
                String direct = rp.getAttribute("direct");
                if (direct != null && direct.equals("true")) {
                    result = true;
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static String getRpInitiator(IqStanza iq) {
        String result = null;
        try {
            XmlNode rp = iq.getChildByName("rp");
            if (rp != null) {
                result = rp.getAttribute("initiator");
                if (result == null) {
                    XmlNode n = rp.getChildByName("initiator");
                    if (n != null) result = n.getText();
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static String getRpType(IqStanza iq) {
        String result = null;
        try {
            XmlNode rp = iq.getChildByName("rp");
            if (rp != null) {
                result = rp.getAttribute("type");
                if (result == null) {
                    XmlNode n = rp.getChildByName("initiator");
                    if (n != null) result = n.getAttribute("type");
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static String getRpResponse(IqStanza iq) {
        String result = null;
        try {
            XmlNode rp = iq.getChildByName("rp");
            if (rp != null) {
                result = rp.getAttribute("response");
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static RosterContact[] parseRosterItems(IqStanza iq) {
        RosterContact[] result = null;
        XmlNode query = iq.getQuery();

        if (query != null) {
            Vector items = query.getChildren();
            if (items != null) {
                int count = items.size();
                result = new RosterContact[count];

                String tagSubscription, tagAsk, tagJid, tagName, tagGroup;
                if (protocolVariant == 2) {
                    tagSubscription = "s"; tagAsk = "a"; tagJid = "j"; tagName = "n"; tagGroup = "g";
                } else {
                    tagSubscription = "subscription"; tagAsk = "ask"; tagJid = "jid"; tagName = "name"; tagGroup = "group";
                }

                for (int i = 0; i < count; i++) {
                    String name = "";
                    String jid = "";
                    String subscription = "none";
                    String ask = "";

                    XmlNode item = (XmlNode) items.elementAt(i);
                    name = item.getAttribute(tagName);
                    jid = item.getAttribute(tagJid);
                    subscription = item.getAttribute(tagSubscription);
                    ask = item.getAttribute(tagAsk);

                    String[] groups = null;
                    Vector groupNodes = item.getChildrenByName(tagGroup);
                    if (groupNodes != null) {
                        groups = new String[groupNodes.size()];
                        for (int j = 0; j < groups.length; j++) {
                            XmlNode groupNode = (XmlNode) groupNodes.elementAt(j);
                            groups[j] = groupNode.getText();
                        }
                    }

                    result[i] = new RosterContact(jid, name, subscription, ask, 0, groups);
                }
            }
        }
        return result;
    }

    public static boolean isRosterResult(IqStanza iq) {
        XmlNode query = iq.getQuery();
        if (query != null) {
            String xmlns = query.getAttribute("xmlns");
            return xmlns.equals("jabber:iq:roster");
        }
        return false;
    }

    public static void parseCountryList(IqStanza iq, Vector countries, Vector codes) {
        try {
            XmlNode ncl = iq.getChildByName("countrylist");
            if (ncl != null) {
                Vector children = ncl.getChildren();
                if (children != null && children.size() > 0) {
                    int count = children.size();
                    for (int i = 0; i < count; i++) {
                        XmlNode node = (XmlNode) children.elementAt(i);
                        String cc = node.getAttribute("cc");
                        countries.addElement(node.getText());
                        codes.addElement(cc);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public static String parseCorrectAnswer(IqStanza iq) {
        String result = null;
        try {
            XmlNode correct = iq.getChildByName("correct");
            if (correct != null) {
                XmlNode n = correct.getChildByName("n");
                if (n != null) result = n.getText();
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static IqStanza countryListRequest(String country) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("to", new StringBuffer().append("iplocation.").append(MainController.getDomain()).toString());
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "Quabedor_IPLocation");

        XmlNode ncl = new XmlNode("countrylist", null, null);
        ncl.setAttribute("xmlns", "http://quabedor.com/protocol/countrylist");
        ncl.setAttribute("continent", country);
        iq.addChild(ncl);

        return iq;
    }

    public static IqStanza correctAnswerRequest(String cc, String guess) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("to", new StringBuffer().append("iplocation.").append(MainController.getDomain()).toString());
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "Quabedor_IPLocation");

        XmlNode correct = new XmlNode("correct", null, null);
        correct.setAttribute("xmlns", "http://quabedor.com/protocol/correct");
        iq.addChild(correct);

        XmlNode n = new XmlNode("n", null, null);
        n.setAttribute("cc", cc);
        n.appendText(guess);
        correct.addChild(n);

        return iq;
    }

    public static IqStanza versionManagementRequest(String build, String variant, String brand, String model) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("to", new StringBuffer().append("update.").append(MainController.getDomain()).toString());
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "Quabedor_VM");

        XmlNode vm = new XmlNode("vm", null, null);
        vm.setAttribute("xmlns", "http://quabedor.com/protocol/versionmanagement");
        vm.setAttribute("type", "short");
        iq.addChild(vm);

        XmlNode v = new XmlNode("variant", null, null);
        vm.addChild(v);

        XmlNode b = new XmlNode("branch", null, null);
        b.appendText("J2ME");
        v.addChild(b);

        XmlNode br = new XmlNode("brand", null, null);
        br.appendText(brand);
        v.addChild(br);

        XmlNode m = new XmlNode("model", null, null);
        m.appendText(model);
        v.addChild(m);

        XmlNode ver = new XmlNode("version", null, null);
        vm.addChild(ver);

        String[] parts = StringSplitter.split(build, '.');

        XmlNode major = new XmlNode("major", null, null);
        major.appendText(parts[0]);
        ver.addChild(major);

        XmlNode minor = new XmlNode("minor", null, null);
        minor.appendText(parts[1]);
        ver.addChild(minor);

        XmlNode buildNode = new XmlNode("build", null, null);
        buildNode.appendText(parts[2]);
        ver.addChild(buildNode);

        return iq;
    }

    public static IqStanza phoneNumberValidationRequest(String type, String number, String answer, String countryCode) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("to", new StringBuffer().append("validate.").append(MainController.getDomain()).toString());
        iq.setAttribute("type", type);
        iq.setAttribute("id", "Quabedor_PhoneNrValidation");

        XmlNode validate = new XmlNode("validate", null, null);
        validate.setAttribute("xmlns", "http://quabedor.com/protocol/validate");
        iq.addChild(validate);

        if (number != null) {
            XmlNode p = new XmlNode("p", null, null);
            p.appendText(number);

            if (countryCode != null && countryCode.length() > 0) {
                p.setAttribute("cc", countryCode);
            }

            validate.addChild(p);
        }

        if (answer != null && answer.length() > 0) {
            XmlNode c = new XmlNode("c", null, null);
            c.appendText(answer);
            validate.addChild(c);
        }

        return iq;
    }

    public static IqStanza maxConferenceRequest() {
        IqStanza iq = new IqStanza();
        iq.setAttribute("to", new StringBuffer().append("rp.").append(MainController.getDomain()).toString());
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "Quabedor_MaxConference");

        XmlNode rp = new XmlNode("rp", null, null);
        rp.setAttribute("xmlns", "http://quabedor.com/protocol/rp");
        iq.addChild(rp);

        rp.addChild(new XmlNode("maxConferenceParticipants", null, null));

        return iq;
    }

    public static boolean isMaxConferenceResult(IqStanza iq) {
        String id = iq.getAttribute("id");
        if (id != null) {
            return id.equals("Quabedor_MaxConference");
        }
        return false;
    }

    public static int parseMaxConference(IqStanza iq) {
        int result = -1;
        try {
            XmlNode rp = iq.getChildByName("rp");
            if (rp != null) {
                XmlNode maxConf = rp.getChildByName("maxconferenceparticipants");
                if (maxConf != null) {
                    result = Integer.parseInt(maxConf.getText());
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static String parseVersionString(IqStanza iq) {
        String result = null;
        try {
            XmlNode vm = iq.getChildByName("vm");
            if (vm != null) {
                XmlNode version = vm.getChildByName("version");
                if (version != null) {
                    XmlNode major = version.getChildByName("major");
                    XmlNode minor = version.getChildByName("minor");
                    XmlNode build = version.getChildByName("build");
                    result = new StringBuffer().append(major.getText()).append(".").append(minor.getText())
                            .append(".").append(build.getText()).toString();
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static String parseDescriptiveUrl(IqStanza iq) {
        String result = null;
        try {
            XmlNode vm = iq.getChildByName("vm");
            if (vm != null) {
                XmlNode version = vm.getChildByName("version");
                if (version != null) {
                    result = version.getChildByName("descriptive_url").getText();
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static IqStanza transportRegistrationGet(String transport) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("to", transport);
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "Quabedor_TransportRegistration");

        XmlNode query = new XmlNode("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:register");
        iq.addChild(query);

        return iq;
    }

    public static IqStanza transportRegistrationSet(String transport, String username, String password) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("to", transport);
        iq.setAttribute("type", "set");
        iq.setAttribute("id", "Quabedor_TransportRegistration");

        XmlNode query = new XmlNode("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:register");
        iq.addChild(query);

        String userTag, passTag;
        if (transport.equals(new StringBuffer().append("msn.").append(MainController.getDomain()).toString())) {
            userTag = "user"; passTag = "pass";
        } else {
            userTag = "username"; passTag = "password";
        }

        XmlNode user = new XmlNode(userTag, null, null);
        user.appendText(TextUtils.escapeXml(username));
        query.addChild(user);

        XmlNode pass = new XmlNode(passTag, null, null);
        pass.appendText(TextUtils.escapeXml(password));
        query.addChild(pass);

        return iq;
    }

    public static IqStanza transportUnregisterRequest(String transport) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("to", transport);
        iq.setAttribute("type", "set");
        iq.setAttribute("id", "Quabedor_TransportRegistration");

        XmlNode query = new XmlNode("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:register");
        iq.addChild(query);

        query.addChild(new XmlNode("remove", null, null));

        return iq;
    }

    public static boolean isRegistered(IqStanza iq) {
        boolean result = false;
        try {
            XmlNode query = iq.getQuery();
            if (query != null) {
                if (query.getChildByName("registered") != null) {
                    result = true;
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static String getRegistrationField(IqStanza iq, String fieldName) {
        String result = null;
        try {
            XmlNode query = iq.getQuery();
            if (query != null) {
                XmlNode field = query.getChildByName(fieldName);
                if (field != null) {
                    result = field.getText();
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static Message[] parseBuzzList(IqStanza iq) {
        Message[] result = null;
        XmlNode buzz = iq.getChildByName("buzz");

        if (buzz != null) {
            Vector items = buzz.getChildren();
            if (items != null) {
                int count = items.size();
                result = new Message[count];

                for (int i = 0; i < count; i++) {
                    XmlNode item = (XmlNode) items.elementAt(i);
                    if (item != null) {
                        String sender = item.getAttribute("from");
                        String from = sender;

                        XmlNode x = item.getChildByName("x");
                        String timestamp = x.getAttribute("stamp");
                        String buzzId = x.getAttribute("id");

                        result[i] = new Message(0, sender, from, timestamp, buzzId, false);
                    }
                }
            }
        }
        return result;
    }

    public static String getBuzzBody(IqStanza iq, int index) {
        String result = null;
        XmlNode buzz = iq.getChildByName("buzz");

        if (buzz != null) {
            Vector items = buzz.getChildren();
            if (items != null) {
                if (items.size() > index) {
                    XmlNode item = (XmlNode) items.elementAt(index);
                    if (item != null) {
                        XmlNode body = item.getChildByName("body");
                        if (body != null) {
                            result = body.getText();
                        }
                    }
                }
            }
        }
        return result;
    }

    public static String getBuzzType(IqStanza iq, int index) {
        String result = null;
        XmlNode buzz = iq.getChildByName("buzz");

        if (buzz != null) {
            Vector items = buzz.getChildren();
            if (items != null) {
                if (items.size() > index) {
                    XmlNode item = (XmlNode) items.elementAt(index);
                    if (item != null) {
                        XmlNode x = item.getChildByName("x");
                        if (x != null) {
                            result = x.getAttribute("type");
                        }
                    }
                }
            }
        }
        return result;
    }

    public static boolean isBuzzSetRp(IqStanza iq) {
        String type = iq.getAttribute("type");
        if (type.equals("set")) {
            XmlNode rp = iq.getChildByName("rp");
            if (rp != null) {
                String xmlns = rp.getAttribute("xmlns");
                return xmlns.equals("http://quabedor.com/protocol/rp");
            }
        }
        return false;
    }

    public static boolean isBuzzResultRp(IqStanza iq) {
        String type = iq.getAttribute("type");
        if (type.equals("result")) {
            XmlNode rp = iq.getChildByName("rp");
            if (rp != null) {
                String xmlns = rp.getAttribute("xmlns");
                return xmlns.equals("http://quabedor.com/protocol/rp");
            }
        }
        return false;
    }

    public static boolean isBuzzId(IqStanza iq) {
        String id = iq.getAttribute("id");
        return id.equals("Quabedor_BUZZ");
    }

    public static boolean isUnreadBuzz(IqStanza iq) {
        String id = iq.getAttribute("id");
        return id.equals("Quabedor_UnreadBUZZ");
    }

    public static boolean isLogin(IqStanza iq) {
        boolean result = false;
        if (iq.getAttribute("id") != null) {
            result = iq.getAttribute("id").equals("Quabedor_Login");
        }
        return result;
    }

    public static boolean isRegister(IqStanza iq) {
        String id = iq.getAttribute("id");
        return id.equals("Quabedor_Register");
    }

    public static boolean isIplocation(IqStanza iq) {
        String id = iq.getAttribute("id");
        return id.equals("Quabedor_IPLocation");
    }

    public static boolean isVersionManagement(IqStanza iq) {
        String id = iq.getAttribute("id");
        return id.equals("Quabedor_VM");
    }

    public static boolean isPxs(IqStanza iq) {
        String id = iq.getAttribute("id");
        return id.equals("Quabedor_PXS_Get") || id.equals("Quabedor_PXS_Set");
    }

    public static boolean isPhoneValidation(IqStanza iq) {
        String id = iq.getAttribute("id");
        return id.equals("Quabedor_PhoneNrValidation");
    }

    public static boolean isTransportRegistration(IqStanza iq) {
        String id = iq.getAttribute("id");
        return id.equals("Quabedor_TransportRegistration");
    }

    public static int parseErrorType(XmlNode iq) {
        int result = -1;
        XmlNode error = iq.getChildByName("error");
        if (error != null) {
            String type = error.getAttribute("type");
            if (type != null) {
                if (type.equals("cancel")) result = 1;
                else if (type.equals("continue")) result = 2;
                else if (type.equals("modify")) result = 3;
                else if (type.equals("auth")) result = 4;
                else if (type.equals("wait")) result = 5;
            }
        }
        return result;
    }

    public static int parseErrorCondition(XmlNode iq) {
        int result = 1;
        XmlNode error = iq.getChildByName("error");
        if (error != null) {
            Vector children = error.getChildren();
            if (children != null && children.size() > 0) {
                XmlNode child = (XmlNode) children.elementAt(0);
                String tag = child.getTagName();
                if (tag.equals("service-unavailable")) result = 2;
                else if (tag.equals("recipient-unavailable")) result = 3;
                else if (tag.equals("resource-constraint")) result = 4;
                else if (tag.equals("not-acceptable")) result = 5;
                else if (tag.equals("registration-required")) result = 6;
                else if (tag.equals("not-authorized")) result = 7;
                else if (tag.equals("conflict")) result = 8;
                else if (tag.equals("forbidden")) result = 9;
                else if (tag.equals("item-not-found")) result = 10;
                else if (tag.equals("not-allowed")) result = 11;
                else if (tag.equals("jid-malformed")) result = 12;
            }
        }
        return result;
    }

    public static int parseErrorCode(XmlNode iq) {
        XmlNode error = iq.getChildByName("error");
        if (error != null) {
            String code = error.getAttribute("code");
            if (code != null) {
                return Integer.parseInt(code);
            }
        }
        return -1;
    }

    public static String parseErrorText(IqStanza iq) {
        String result = null;
        XmlNode error = iq.getChildByName("error");
        if (error != null) {
            XmlNode text = error.getChildByName("text");
            if (text != null) {
                result = text.getText();
            }
        }
        return result;
    }

    public static MessageStanza rosterxInviteMessage(RosterContact[] items, RosterContact recipient) {
        MessageStanza msg = new MessageStanza();
        msg.setAttribute("to", recipient.jid);

        XmlNode x = new XmlNode("x", null, null);
        msg.addChild(x);
        x.setAttribute("xmlns", "http://jabber.org/protocol/rosterx");

        for (int i = 0; i < items.length; i++) {
            XmlNode item = new XmlNode("item", null, null);
            x.addChild(item);
            item.setAttribute("action", "add");
            item.setAttribute("jid", items[i].jid);
            item.setAttribute("name", TextUtils.escapeXml(items[i].getStatus()));
        }

        return msg;
    }

    public static boolean isRosterxMessage(MessageStanza msg) {
        XmlNode x = msg.getChildByName("x");
        if (x != null) {
            String xmlns = x.getAttribute("xmlns");
            return xmlns.equals("http://jabber.org/protocol/rosterx");
        }
        return false;
    }

    public static boolean isRosterxIq(IqStanza iq) {
        XmlNode x = iq.getChildByName("x");
        if (x != null) {
            String xmlns = x.getAttribute("xmlns");
            return xmlns.equals("http://jabber.org/protocol/rosterx");
        }
        return false;
    }

    public static boolean isBuzzStatusMessage(MessageStanza msg) {
        XmlNode buzz = msg.getChildByName("buzz");
        if (buzz != null) {
            String xmlns = buzz.getAttribute("xmlns");
            return xmlns.equals("http://quabedor.com/protocol/buzz-status");
        }
        return false;
    }

    public static String getBuzzStatusId(MessageStanza msg) {
        XmlNode buzz = msg.getChildByName("buzz");
        if (buzz != null) {
            return buzz.getAttribute("id");
        }
        return null;
    }

    public static Vector getRosterxItems(MessageStanza msg) {
        XmlNode x = msg.getChildByName("x");
        if (x != null) {
            String xmlns = x.getAttribute("xmlns");
            if (xmlns.equals("http://jabber.org/protocol/rosterx")) {
                return x.getChildren();
            }
        }
        return null;
    }

    public static Vector getRosterxItemsIq(IqStanza iq) {
        XmlNode x = iq.getChildByName("x");
        if (x != null) {
            String xmlns = x.getAttribute("xmlns");
            if (xmlns.equals("http://jabber.org/protocol/rosterx")) {
                return x.getChildren();
            }
        }
        return null;
    }

    public static RosterContact[] filterRosterxItems(Vector items, String action) {
        RosterContact[] result = null;

        if (items != null && items.size() > 0) {
            Vector filtered = new Vector();
            int count = items.size();

            for (int i = 0; i < count; i++) {
                XmlNode item = (XmlNode) items.elementAt(i);
                if (item.getAttribute("action").equals(action)) {
                    String jid = item.getAttribute("jid");
                    String name = item.getAttribute("name");

                    String[] groups = null;
                    Vector groupNodes = item.getChildrenByName("group");
                    if (groupNodes != null) {
                        groups = new String[groupNodes.size()];
                        for (int j = 0; j < groups.length; j++) {
                            XmlNode groupNode = (XmlNode) groupNodes.elementAt(j);
                            groups[j] = groupNode.getText();
                        }
                    }

                    filtered.addElement(new RosterContact(jid, name, null, null, 8, groups));
                }
            }

            if (filtered.size() > 0) {
                result = new RosterContact[filtered.size()];
                filtered.copyInto(result);
            }
        }
        return result;
    }

    public static PresenceMessage enterRoomPresence(String roomName, String nickname, boolean isInstant, String password) {
        PresenceMessage pres = new PresenceMessage();
        String to = new StringBuffer()
                .append(TextUtils.escapeXml(roomName.toLowerCase()))
                .append("@").append("conference.").append(MainController.getDomain())
                .append("/").append(TextUtils.escapeXml(nickname)).toString();
        pres.setAttribute("to", to);

        String id = isInstant ? "Quabedor_EnterInstantRoom" : "Quabedor_EnterReservedRoom";
        pres.setAttribute("id", id);

        XmlNode x = new XmlNode("x", null, null);
        x.setAttribute("xmlns", "http://jabber.org/protocol/muc");
        pres.addChild(x);

        if (password != null && password.length() > 0) {
            XmlNode pwd = new XmlNode("password", null, null);
            pwd.appendText(TextUtils.escapeXml(password));
            x.addChild(pwd);
        }

        return pres;
    }

    public static PresenceMessage leaveRoomPresence(String roomName, String nickname) {
        PresenceMessage pres = new PresenceMessage();
        String to = new StringBuffer()
                .append(TextUtils.escapeXml(roomName.toLowerCase()))
                .append("@").append("conference.").append(MainController.getDomain())
                .append("/").append(nickname).toString();
        pres.setAttribute("to", to);

        if (protocolVariant == 2) {
            pres.setAttribute("t", "u");
        } else {
            pres.setAttribute("type", "unavailable");
        }
        return pres;
    }

    public static boolean isEnterReservedRoom(PresenceMessage pres) {
        String id = pres.getAttribute("id");
        return id != null && id.equals("Quabedor_EnterReservedRoom");
    }

    public static boolean isMucMessage(PresenceMessage pres) {
        XmlNode x = pres.getChildByName("x");
        if (x != null) {
            String xmlns = x.getAttribute("xmlns");
            if (xmlns != null) {
                return xmlns.startsWith("http://jabber.org/protocol/muc");
            }
        }
        return false;
    }

    public static boolean isRoomPasswordRequired(PresenceMessage pres) {
        if (isEnterReservedRoom(pres) && pres.getType() == 1) {
            int condition = parseErrorCondition((XmlNode) pres);
            if (condition == 7) {
                XmlNode x = pres.getChildByName("x");
                if (x != null && x.getChildByName("password") != null) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isRequestRoomConfigForm(IqStanza iq) {
        String id = iq.getAttribute("id");
        return id != null && id.equals("Quabedor_RequestRoomConfigForm");
    }

    public static boolean isSubmitRoomConfigForm(IqStanza iq) {
        String id = iq.getAttribute("id");
        return id != null && id.equals("Quabedor_SubmitRoomConfigForm");
    }

    public static boolean isSearchRooms(IqStanza iq) {
        String id = iq.getAttribute("id");
        return id != null && id.equals("Quabedor_SearchRooms");
    }

    public static boolean isDiscoverRoomUsers(IqStanza iq) {
        String id = iq.getAttribute("id");
        return id != null && id.equals("Quabedor_DiscoverRoomUsers");
    }

    public static int parsePresenceStatusCode(PresenceMessage pres) {
        XmlNode x = pres.getChildByName("x");
        if (x != null) {
            XmlNode status = x.getChildByName("status");
            if (status != null) {
                String code = status.getAttribute("code");
                if (code != null) {
                    return Integer.parseInt(code);
                }
            }
        }
        return -1;
    }

    public static IqStanza instantRoomRequest(String roomName) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("to", new StringBuffer()
                .append(TextUtils.escapeXml(roomName.toLowerCase()))
                .append("@").append("conference.").append(MainController.getDomain()).toString());
        iq.setAttribute("id", "Quabedor_InstantRoom");
        iq.setAttribute("type", "set");

        XmlNode query = new XmlNode("query", null, null);
        query.setAttribute("xmlns", "http://jabber.org/protocol/muc#owner");
        iq.addChild(query);

        XmlNode x = new XmlNode("x", null, null);
        x.setAttribute("xmlns", "jabber:x:data");
        x.setAttribute("type", "submit");
        query.addChild(x);

        return iq;
    }

    public static IqStanza requestRoomConfigForm(String roomName) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("to", new StringBuffer()
                .append(TextUtils.escapeXml(roomName.toLowerCase()))
                .append("@").append("conference.").append(MainController.getDomain()).toString());
        iq.setAttribute("id", "Quabedor_RequestRoomConfigForm");
        iq.setAttribute("type", "get");

        XmlNode query = new XmlNode("query", null, null);
        query.setAttribute("xmlns", "http://jabber.org/protocol/muc#owner");
        iq.addChild(query);

        return iq;
    }

    public static IqStanza submitRoomConfigForm(String name, String pwd) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("to", new StringBuffer()
                .append(TextUtils.escapeXml(name.toLowerCase()))
                .append("@").append("conference.").append(MainController.getDomain()).toString());
        iq.setAttribute("id", "Quabedor_SubmitRoomConfigForm");
        iq.setAttribute("type", "set");

        XmlNode query = new XmlNode("query", null, null);
        query.setAttribute("xmlns", "http://jabber.org/protocol/muc#owner");
        iq.addChild(query);

        XmlNode x = new XmlNode("x", null, null);
        x.setAttribute("xmlns", "jabber:x:data");
        x.setAttribute("type", "submit");
        query.addChild(x);

        addConfigField(x, "var", "FORM_TYPE", "http://jabber.org/protocol/muc#roomconfig");
        addConfigField(x, "var", "muc#roomconfig_roomname", TextUtils.escapeXml(name));
        addConfigField(x, "var", "muc#roomconfig_maxusers", "25");
        addConfigField(x, "var", "muc#roomconfig_publicroom", "1");
        addConfigField(x, "var", "muc#roomconfig_persistentroom", "1");
        addConfigField(x, "var", "muc#roomconfig_membersonly", "0");
        addConfigField(x, "var", "muc#roomconfig_whois", "anyone");

        if (pwd != null && pwd.length() > 0) {
            addConfigField(x, "var", "muc#roomconfig_passwordprotectedroom", "1");
            addConfigField(x, "var", "muc#roomconfig_roomsecret", TextUtils.escapeXml(pwd));
        }

        return iq;
    }

    private static void addConfigField(XmlNode parent, String attr, String attrValue, String value) {
        XmlNode field = new XmlNode("field", null, null);
        field.setAttribute(attr, attrValue);

        XmlNode value_node = new XmlNode("value", null, null);
        value_node.appendText(value);
        field.addChild(value_node);

        parent.addChild(field);
    }

    private static Hashtable parseXDataFields(XmlNode x) {
        if (x == null) return null;
        Vector fields = x.getChildrenByName("field");
        if (fields != null && fields.size() > 0) {
            Hashtable result = new Hashtable(fields.size());
            for (int i = 0; i < fields.size(); i++) {
                XmlNode field = (XmlNode) fields.elementAt(i);
                if (field != null) {
                    XmlNode valueNode = field.getChildByName("value");
                    if (valueNode != null) {
                        result.put(field.getAttribute("var"), valueNode.getText());
                    }
                }
            }
            return result;
        }
        return null;
    }

    public static IqStanza searchRoomsRequest(String term, int rsmMax, int rsmIndex, boolean publicOnly) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("to", new StringBuffer().append("conference.").append(MainController.getDomain()).toString());
        iq.setAttribute("id", "Quabedor_SearchRooms");
        iq.setAttribute("type", "set");

        XmlNode query = new XmlNode("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:search");
        iq.addChild(query);

        XmlNode set = new XmlNode("set", null, null);
        set.setAttribute("xmlns", "http://jabber.org/protocol/rsm");
        query.addChild(set);

        XmlNode index = new XmlNode("index", null, null);
        index.appendText(String.valueOf(rsmIndex));
        set.addChild(index);

        XmlNode max = new XmlNode("max", null, null);
        max.appendText(String.valueOf(rsmMax));
        set.addChild(max);

        XmlNode x = new XmlNode("x", null, null);
        x.setAttribute("xmlns", "jabber:x:data");
        x.setAttribute("type", "get");
        query.addChild(x);

        addConfigField(x, "var", "name", TextUtils.escapeXml(term));
        addConfigField(x, "var", "include_password_protected", publicOnly ? "false" : "true");

        return iq;
    }

    public static IqStanza roomInfoRequest(String[] roomNames) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("to", new StringBuffer().append("conference.").append(MainController.getDomain()).toString());
        iq.setAttribute("id", "Quabedor_RoomInfo");
        iq.setAttribute("type", "set");

        XmlNode query = new XmlNode("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:search");
        iq.addChild(query);

        XmlNode x = new XmlNode("x", null, null);
        x.setAttribute("xmlns", "jabber:x:data");
        x.setAttribute("type", "get");
        query.addChild(x);

        for (int i = 0; i < roomNames.length; i++) {
            addConfigField(x, "var", "name", TextUtils.escapeXml(roomNames[i]));
        }

        addConfigField(x, "var", "name_is_exact_match", "1");

        return iq;
    }

    public static boolean isRoomInfoResult(IqStanza iq) {
        String id = iq.getAttribute("id");
        return id.equals("Quabedor_RoomInfo");
    }

    public static IqStanza discoverRoomUsersRequest(String roomName) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("to", new StringBuffer().append(roomName.toLowerCase())
                .append("@conference.").append(MainController.getDomain()).toString());
        iq.setAttribute("id", "Quabedor_DiscoverRoomUsers");
        iq.setAttribute("type", "get");

        XmlNode query = new XmlNode("query", null, null);
        query.setAttribute("xmlns", "http://jabber.org/protocol/disco#items");
        iq.addChild(query);

        return iq;
    }

    public static XmlNode compressRequest(String algorithm) {
        XmlNode compress = new XmlNode("compress", null, null);
        compress.setAttribute("xmlns", "http://jabber.org/protocol/compress");

        XmlNode method = new XmlNode("method", null, null);
        method.appendText(algorithm);
        compress.addChild(method);

        return compress;
    }

    public static PresenceMessage buildPresence(int state, String resource, String priority, int addCaps) {
        PresenceMessage pm = new PresenceMessage();

        if (state != 0) {
            pm.setChatState(state);
        }

        if (resource != null && resource.length() > 0) {
            pm.setTo(resource);
        }

        if (priority != null && priority.length() > 0) {
            pm.setPriority(priority);
        }

        pm.setShow(addCaps);

        if (MainController.statusText != null && MainController.statusText.length() > 0) {
            if (state == 2) {
                String url = "";
                pm.setCaps("0.9.5", MainController.statusText);
            }
        }

        return pm;
    }

    public static boolean isInstantRoomResult(IqStanza iq) {
        String id = iq.getAttribute("id");
        return id.equals("Quabedor_InstantRoom");
    }

    public static MessageStanza inviteToRoomMessage(String[] invitees, String roomName) {
        MessageStanza msg = new MessageStanza();
        msg.setAttribute("to", new StringBuffer()
                .append(TextUtils.escapeXml(roomName))
                .append("@").append("conference.").append(MainController.getDomain()).toString());

        XmlNode x = new XmlNode("x", null, null);
        x.setAttribute("xmlns", "http://jabber.org/protocol/muc#user");
        msg.addChild(x);

        for (int i = 0; i < invitees.length; i++) {
            XmlNode invite = new XmlNode("invite", null, null);
            invite.setAttribute("to", invitees[i]);
            x.addChild(invite);
        }

        return msg;
    }

    public static boolean hasInvite(MessageStanza msg) {
        XmlNode x = msg.getChildByName("x");
        if (x != null) {
            return x.getChildByName("invite") != null;
        }
        return false;
    }

    public static String getInviteFrom(MessageStanza msg) {
        String result = null;
        XmlNode x = msg.getChildByName("x");
        if (x != null) {
            XmlNode invite = x.getChildByName("invite");
            if (invite != null) {
                result = invite.getAttribute("from");
            }
        }
        return result;
    }

    public static String getMessageSenderBareJid(MessageStanza msg) {
        String from = msg.getAttribute("from");
        int atIdx = from.indexOf("@");
        String basicJid = from.substring(0, atIdx);
        return basicJid;
    }

    public static String getPresenceRoomName(PresenceMessage pres) {
        String from = null;

        if (protocolVariant == 2) {
            from = pres.getAttribute("f");
        } else {
            from = pres.getAttribute("from");
        }

        int atIdx = from.indexOf("@");
        String nick = from.substring(0, atIdx);
        return nick;
    }

    public static boolean hasNick(MessageStanza msg) {
        XmlNode nick = msg.getChildByName("nick");
        return nick != null;
    }

    public static String getNick(MessageStanza msg) {
        String result = null;
        XmlNode nick = msg.getChildByName("nick");
        if (nick != null) {
            result = nick.getText();
        }
        return result;
    }

    public static IqStanza rosterHashRequest() {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", new StringBuffer().append("rh-").append(nextId()).toString());
        iq.setAttribute("type", "get");
        iq.setAttribute("to", MainController.getDomain());

        XmlNode query = new XmlNode("query", null, null);
        query.setAttribute("xmlns", "http://quabedor.com/protocols/rosterhash");
        iq.addChild(query);

        return iq;
    }

    public static boolean isRosterHashResult(IqStanza iq) {
        XmlNode query = iq.getQuery();
        if (query != null) {
            String xmlns = query.getAttribute("xmlns");
            if (xmlns != null && xmlns.equals("http://quabedor.com/protocols/rosterhash")) {
                return true;
            }
        }
        return false;
    }

    public static String getRosterHash(IqStanza iq) {
        String result = null;
        XmlNode query = iq.getQuery();
        if (query != null) {
            XmlNode hash = query.getChildByName("hash");
            if (hash != null) {
                result = hash.getText();
            }
        }
        return result;
    }

    public static boolean isVersionQuery(IqStanza iq) {
        XmlNode query = iq.getQuery();
        if (query != null) {
            String xmlns = query.getAttribute("xmlns");
            if (xmlns != null && xmlns.equals("jabber:iq:version")) {
                return true;
            }
        }
        return false;
    }

    public static IqStanza versionResponse(String to, String id) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", id);
        iq.setAttribute("type", "result");
        iq.setAttribute("to", to);

        XmlNode query = new XmlNode("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:version");

        XmlNode name = new XmlNode("name", query, null);
        name.appendText("Quabedor MIDP");

        XmlNode version = new XmlNode("version", query, null);
        version.appendText(new StringBuffer().append(Quabedor.getVersion())
                .append(" ").append(Quabedor.getVendor()).append("_").append(Quabedor.getModel()).toString());

        query.addChild(name);
        query.addChild(version);
        iq.addChild(query);

        return iq;
    }

    public static boolean isStreamFeatures(XmlNode node) {
        return node.getTagName().equals("stream:features");
    }

    public static boolean isCompressionFeature(XmlNode node) {
        String xmlns = node.getAttribute("xmlns");
        if (xmlns != null && xmlns.equals("http://jabber.org/protocol/compress")) {
            return true;
        }
        return false;
    }

    public static boolean isCompressedElement(XmlNode node) {
        String tag = node.getTagName();
        if (tag != null && tag.equals("compressed")) {
            return true;
        }
        return false;
    }

    public static String[] parseCompressionMethods(XmlNode feature) {
        String[] result = null;
        XmlNode compression = feature.getChildByName("compression");
        if (compression != null) {
            Vector methods = compression.getChildrenByName("method");
            if (methods != null) {
                result = new String[methods.size()];
                for (int i = 0; i < result.length; i++) {
                    XmlNode method = (XmlNode) methods.elementAt(i);
                    result[i] = method.getText();
                }
            }
        }
        return result;
    }

    public static IqStanza customContentRequest(String country, int lastSet, int lastContent, int width, int height) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "get");
        iq.setAttribute("to", new StringBuffer().append("ncc.").append(country).toString());
        iq.setAttribute("id", "Quabedor_CustomContent");

        XmlNode ncc = new XmlNode("ncc", null, null);
        ncc.setAttribute("xmlns", "http://quabedor.com/protocol/ncc");

        String lang = "fr";
        XmlNode request = new XmlNode("request", null, null);
        request.setAttribute("lastcont", new StringBuffer().append("").append(lastContent).toString());
        request.setAttribute("lastset", new StringBuffer().append("").append(lastSet).toString());
        request.setAttribute("sheight", new StringBuffer().append("").append(height).toString());
        request.setAttribute("swidth", new StringBuffer().append("").append(width).toString());
        request.setAttribute("language", lang);
        request.setAttribute("branch", "MIDP");
        request.setAttribute("brand", Quabedor.getVendor());
        request.setAttribute("model", Quabedor.getModel());
        ncc.addChild(request);

        iq.addChild(ncc);
        return iq;
    }

    public static boolean isCustomContentResult(IqStanza iq) {
        String id = iq.getAttribute("id");
        if (id != null && id.equals("Quabedor_CustomContent")) {
            return true;
        }
        return false;
    }

    public static ContactResults parseCustomContent(IqStanza iq) {
        XmlNode ncc = iq.getChildByName("ncc");
        Vector items = null;
        int setId = -1;

        if (ncc != null) {
            XmlNode set = ncc.getChildByName("set");
            try {
                setId = Integer.parseInt(set.getAttribute("id"));
            } catch (NumberFormatException e) {
                set = null;
            }

            items = new Vector();
            if (set != null) {
                Vector contents = set.getChildrenByName("content");

                if (contents != null) {
                    Enumeration e = contents.elements();
                    // text is kept across entries: an entry without text reuses the previous one
                    String text = null;
                    byte[] imageData = null;

                    while (e.hasMoreElements()) {
                        XmlNode content = (XmlNode) e.nextElement();

                        try {
                            int contentId = Integer.parseInt(content.getAttribute("id"));
                            String screen = content.getAttribute("screen");

                            if (screen != null) {
                                Vector textNodes = content.getChildrenByName("text");

                                if (textNodes != null && textNodes.size() > 0) {
                                    XmlNode textNode = (XmlNode) textNodes.elementAt(0);
                                    if (textNode != null) {
                                        text = textNode.getText();
                                    }
                                }

                                if (text == null) text = "";

                                if (text != null || imageData != null) {
                                    Item ccItem = new Item(setId, contentId, screen, text, imageData);

                                    if (!items.contains(ccItem)) {
                                        items.addElement(ccItem);
                                    }
                                }
                            }
                        } catch (NumberFormatException nfe) {
                        }
                    }
                }
            }
        }

        return new ContactResults(setId, items);
    }

    public static IqStanza serviceDiscoveryRequest() {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "get");
        iq.setAttribute("to", MainController.getDomain());
        iq.setAttribute("id", "Quabedor_ServiceDiscovery");

        XmlNode query = new XmlNode("query", null, null);
        query.setAttribute("xmlns", "http://jabber.org/protocol/disco#items");
        iq.addChild(query);

        return iq;
    }

    public static boolean isServiceDiscoveryResult(IqStanza iq) {
        String id = iq.getAttribute("id");
        if (id != null && id.equals("Quabedor_ServiceDiscovery")) {
            return true;
        }
        return false;
    }

    public static boolean isDiscoInfoResult(IqStanza iq) {
        try {
            XmlNode query = iq.getChildByName("query");
            if (query == null) return false;
            if (!query.getAttribute("xmlns").equals("http://jabber.org/protocol/disco#info")) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static IqStanza discoInfoResponse(String to, String id, String version) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", id);
        iq.setAttribute("type", "result");
        iq.setAttribute("to", to);

        XmlNode query = new XmlNode("query", null, null);
        query.setAttribute("xmlns", "http://jabber.org/protocol/disco#info");

        XmlNode identity = new XmlNode("identity", null, null);
        identity.setAttribute("category", "client");
        identity.setAttribute("type", "phone");
        query.addChild(identity);

        XmlNode feature = new XmlNode("feature", null, null);
        feature.setAttribute("var", "http://jabber.org/protocol/disco#info");
        query.addChild(feature);

        feature = new XmlNode("feature", null, null);
        feature.setAttribute("var", "http://jabber.org/protocol/ibb");
        query.addChild(feature);

        iq.addChild(query);

        XmlNode x = new XmlNode("x", null, null);
        x.setAttribute("type", "result");
        x.setAttribute("xmlns", "jabber:x:data");
        query.addChild(x);

        XmlNode field = new XmlNode("field", null, null);
        field.setAttribute("var", "FORM_TYPE");
        field.setAttribute("type", "hidden");
        x.addChild(field);

        XmlNode value = new XmlNode("value", null, null);
        value.appendText("http://www.quabedor.com/en/protocol/clientversion");
        field.addChild(value);

        String branch = "J2ME";
        String lang = "fr";
        String[] parts = StringSplitter.split(version, '.');

        addConfigField(x, "label", "branch", branch);
        addConfigField(x, "label", "brand", Quabedor.getVendor());
        addConfigField(x, "label", "model", Quabedor.getModel());
        addConfigField(x, "label", "major", parts[0]);
        addConfigField(x, "label", "minor", parts[1]);
        addConfigField(x, "label", "build", parts[2]);
        addConfigField(x, "label", "language", lang);

        return iq;
    }

    public static Vector getJids(IqStanza iq) {
        Vector jids = null;
        XmlNode[] items = getItems(iq, false);

        if (items != null) {
            jids = new Vector();
            for (int i = 0; i < items.length; i++) {
                String jid = items[i].getAttribute("jid");
                if (jid != null && jid.length() > 0) {
                    jids.addElement(jid);
                }
            }
        }
        return jids;
    }

    public static XmlNode[] getItems(IqStanza iq, boolean checkX) {
        XmlNode[] result = null;
        if (iq != null) {
            XmlNode query = iq.getQuery();
            XmlNode container = query;
            if (checkX) {
                container = query.getChildByName("x");
            }
            if (container != null) {
                Vector items = container.getChildrenByName("item");
                if (items != null) {
                    int count = items.size();
                    if (count > 0) {
                        result = new XmlNode[count];
                        for (int i = 0; i < count; i++) {
                            result[i] = (XmlNode) items.elementAt(i);
                        }
                        query = null; container = null;
                    }
                }
            }
        }
        return result;
    }

    public static String[] parseRoomInfoField(IqStanza iq, int fieldType) {
        String[] result = null;
        XmlNode[] items = getItems(iq, true);

        if (items != null) {
            result = new String[items.length];
            String fieldName = null;
            switch (fieldType) {
                case 1: fieldName = "name"; break;
                case 2: fieldName = "num_users"; break;
                case 3: fieldName = "num_max_users"; break;
                case 4: fieldName = "is_password_protected"; break;
            }

            for (int i = 0; i < items.length; i++) {
                Vector fields = items[i].getChildren();
                if (fields != null) {
                    int fieldCount = fields.size();
                    for (int j = 0; j < fieldCount; j++) {
                        XmlNode field = (XmlNode) fields.elementAt(j);
                        if (field.getAttribute("var").equals(fieldName)) {
                            XmlNode value = field.getChildByName("value");
                            if (value != null) {
                                result[i] = value.getText();
                            }
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    public static int parseCountSet(IqStanza iq) {
        int count = 0;
        XmlNode query = iq.getQuery();

        if (query != null) {
            XmlNode set = query.getChildByName("set");
            if (set != null) {
                XmlNode countNode = set.getChildByName("count");
                if (countNode != null) {
                    count = Integer.parseInt(countNode.getText());
                }
            }
        }
        return count;
    }

    public static String[] parseResourceNames(IqStanza iq) {
        String[] result = null;
        XmlNode[] items = getItems(iq, false);

        if (items != null) {
            result = new String[items.length];
            for (int i = 0; i < items.length; i++) {
                String jid = items[i].getAttribute("jid");
                int slashIdx = 0;
                slashIdx = jid.indexOf("/") + 1;
                if (slashIdx > 0) {
                    result[i] = jid.substring(slashIdx);
                } else {
                    result[i] = "";
                }
            }
        }
        return result;
    }

    public static String getRpRecipient(IqStanza iq) {
        String result = null;
        try {
            XmlNode rp = iq.getChildByName("rp");
            if (rp != null) {
                result = rp.getAttribute("recipient");
                if (result == null) {
                    XmlNode n = rp.getChildByName("recipient");
                    if (n != null) result = n.getText();
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static String getRpRecipientType(IqStanza iq) {
        String result = null;
        try {
            XmlNode rp = iq.getChildByName("rp");
            if (rp != null) {
                result = rp.getAttribute("type");
                if (result == null) {
                    XmlNode n = rp.getChildByName("recipient");
                    if (n != null) result = n.getAttribute("type");
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static IqStanza setProfileRequest(UserProfile profile, int source) {
        IqStanza iq = new IqStanza();
        addProfileSetId(iq, source);
        iq.setAttribute("type", "set");
        iq.setAttribute("to", new StringBuffer().append("uprofile.").append(MainController.getDomain()).toString());

        XmlNode profile_node = new XmlNode("profile", null, null);
        profile_node.setAttribute("xmlns", "http://jabber.org/protocol/profile");
        iq.addChild(profile_node);

        XmlNode x = new XmlNode("x", null, null);
        x.setAttribute("xmlns", "jabber:x:data");
        x.setAttribute("type", "submit");
        profile_node.addChild(x);

        XmlNode field = new XmlNode("field", null, null);
        field.setAttribute("var", "FORM_TYPE");
        field.setAttribute("type", "hidden");
        x.addChild(field);

        XmlNode value = new XmlNode("value", null, null);
        value.appendText("http://jabber.org/protocol/profile");
        field.addChild(value);

        if (!TextUtils.isBlank(profile.birthDay))
            addConfigField(x, "var", "birth_dayofmonth", profile.birthDay);
        if (!TextUtils.isBlank(profile.birthMonth))
            addConfigField(x, "var", "birth_month", profile.birthMonth);
        if (!TextUtils.isBlank(profile.birthYear))
            addConfigField(x, "var", "birth_year", profile.birthYear);
        if (!TextUtils.isBlank(profile.gender))
            addConfigField(x, "var", "gender", profile.gender);
        if (!TextUtils.isBlank(profile.country))
            addConfigField(x, "var", "country", profile.country);
        if (!TextUtils.isBlank(profile.region))
            addConfigField(x, "var", "region", TextUtils.escapeXml(profile.region));
        if (!TextUtils.isBlank(profile.locality))
            addConfigField(x, "var", "locality", TextUtils.escapeXml(profile.locality));

        profile_node = null; field = null; value = null;
        return iq;
    }

    public static IqStanza getProfileRequest(String jid, boolean myProfile, int source) {
        IqStanza iq = new IqStanza();
        if (myProfile) {
            addProfileGetId(iq, source);
        } else if (source == 2) {
            iq.setAttribute("id", "Quabedor_OtherProfileFromSearch");
        } else if (source == 3) {
            iq.setAttribute("id", "Quabedor_OtherProfileFromRequest");
        } else if (source == 4) {
            iq.setAttribute("id", "Quabedor_OtherProfileFromChatRoom");
        } else {
            iq.setAttribute("id", "Quabedor_OtherProfile");
        }

        iq.setAttribute("type", "get");
        iq.setAttribute("to", jid);

        XmlNode profile_node = new XmlNode("profile", null, null);
        profile_node.setAttribute("xmlns", "http://jabber.org/protocol/profile");
        iq.addChild(profile_node);

        profile_node = null;
        return iq;
    }

    private static void addProfileGetId(IqStanza iq, int variant) {
        switch (variant) {
            case 5: iq.setAttribute("id", "Quabedor_Profile_Get"); break;
            case 6: iq.setAttribute("id", "Quabedor_ProfileSettings_Get"); break;
            case 7: iq.setAttribute("id", "Quabedor_ProfileWizard_Get"); break;
        }
    }

    private static void addProfileSetId(IqStanza iq, int variant) {
        switch (variant) {
            case 5: iq.setAttribute("id", "Quabedor_GetProfile_Set"); break;
            case 6: iq.setAttribute("id", "Quabedor_GetProfileSettings_Set"); break;
            case 7: iq.setAttribute("id", "Quabedor_GetProfileWizard_Set"); break;
        }
    }

    public static UserProfile parseProfile(IqStanza iq) {
        UserProfile profile = new UserProfile();

        XmlNode profile_node = iq.getChildByName("profile");
        if (profile_node != null) {
            XmlNode x = profile_node.getChildByName("x");
            if (x != null) {
                Vector fields = x.getChildren();
                if (fields != null) {
                    for (int i = 0; i < fields.size(); i++) {
                        XmlNode field = (XmlNode) fields.elementAt(i);
                        String var = field.getAttribute("var");
                        XmlNode value = field.getChildByName("value");
                        if (value != null) {
                            String fieldValue = value.getText();
                            if (fieldValue != null) {
                                profile.setProfileField(var, fieldValue);
                            }
                        }
                    }
                    profile_node = null; x = null; fields = null;
                }
            }
        }
        return profile;
    }

    public static boolean isProfileGetResult(IqStanza iq) {
        String id = iq.getAttribute("id");
        if (id != null && (id.equals("Quabedor_Profile_Get") || id.equals("Quabedor_ProfileWizard_Get") || id.equals("Quabedor_ProfileSettings_Get"))) {
            return true;
        }
        return false;
    }

    public static boolean isProfileSetResult(IqStanza iq) {
        String id = iq.getAttribute("id");
        if (id != null && (id.equals("Quabedor_GetProfile_Set") || id.equals("Quabedor_GetProfileWizard_Set") || id.equals("Quabedor_GetProfileSettings_Set"))) {
            return true;
        }
        return false;
    }

    public static boolean isOtherProfileResult(IqStanza iq) {
        String id = iq.getAttribute("id");
        if (id != null && (id.equals("Quabedor_OtherProfile") || id.equals("Quabedor_OtherProfileFromSearch") || id.equals("Quabedor_OtherProfileFromRequest") || id.equals("Quabedor_OtherProfileFromChatRoom"))) {
            return true;
        }
        return false;
    }

    public static IqStanza searchContactsRequest(String searchText, int rsmType, String rsmIndex) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "set");
        iq.setAttribute("to", new StringBuffer().append("search.").append(MainController.getDomain()).toString());
        iq.setAttribute("id", "Quabedor_SearchContacts");

        XmlNode query = new XmlNode("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:search");
        iq.addChild(query);

        addRsmPaging(query, "20", rsmType, rsmIndex);

        XmlNode x = new XmlNode("x", null, null);
        x.setAttribute("xmlns", "jabber:x:data");
        x.setAttribute("type", "get");
        query.addChild(x);

        addTypedField(x, null, "FORM_TYPE", "jabber:iq:search", "hidden");
        addTypedField(x, "Search", "search", TextUtils.escapeXml(searchText), "text-single");
        addTypedField(x, "Quabedor Username", "username", TextUtils.escapeXml(searchText), "text-single");
        addTypedField(x, "Name of the user", "name", "", "text-single");
        addTypedField(x, "Email", "email", "", "text-single");
        addBooleanField(x, "Username", "Username", true);

        query = null; x = null;
        return iq;
    }

    public static void addRsmPaging(XmlNode parent, String maxResults, int rsmType, String rsmIndex) {
        XmlNode set = new XmlNode("set", null, null);
        set.setAttribute("xmlns", "http://jabber.org/protocol/rsm");
        parent.addChild(set);

        XmlNode max = new XmlNode("max", null, null);
        max.appendText(maxResults);
        set.addChild(max);

        switch (rsmType) {
            case 1: {
                XmlNode after = new XmlNode("after", null, null);
                after.appendText(rsmIndex);
                set.addChild(after);
                after = null;
                break;
            }
            case 2: {
                XmlNode before = new XmlNode("before", null, null);
                before.appendText(rsmIndex);
                set.addChild(before);
                before = null;
                break;
            }
        }
        set = null; max = null;
    }

    private static void addTypedField(XmlNode parent, String label, String var, String value, String type) {
        if (value == null || value.equals("")) return;
        XmlNode field = new XmlNode("field", null, null);
        if (type != null) {
            field.setAttribute("type", type);
        }
        field.setAttribute("var", var);
        if (label != null) {
            field.setAttribute("label", label);
        }
        parent.addChild(field);

        XmlNode valueNode = new XmlNode("value", null, null);
        valueNode.appendText(value);
        field.addChild(valueNode);

        field = null; valueNode = null;
    }

    private static void addBooleanField(XmlNode parent, String label, String var, boolean value) {
        XmlNode field = new XmlNode("field", null, null);
        field.setAttribute("var", var);
        field.setAttribute("label", label);
        field.setAttribute("type", "boolean");
        parent.addChild(field);

        XmlNode valueNode = new XmlNode("value", null, null);
        if (value) {
            valueNode.appendText("1");
        } else {
            valueNode.appendText("0");
        }
        field.addChild(valueNode);

        field = null; valueNode = null;
    }

    public static boolean isSearchContactsResult(IqStanza iq) {
        String id = iq.getAttribute("id");
        if (id != null && id.equals("Quabedor_SearchContacts")) {
            return true;
        }
        return false;
    }

    public static Vector parseContactSearchResults(IqStanza iq) {
        Vector results = null;
        XmlNode[] items = getItems(iq, true);
        if (items != null) {
            results = new Vector();
            // values carry over to the next item when a field is missing there
            String username = "";
            String fullname = "";
            String jid = "";

            for (int i = 0; i < items.length; i++) {
                Vector fields = items[i].getChildrenByName("field");
                if (fields != null) {
                    for (int j = 0; j < fields.size(); j++) {
                        XmlNode field = (XmlNode) fields.elementAt(j);
                        if (field.getAttribute("var").toLowerCase().equals("username")) {
                            username = field.getChildByName("value").getText();
                        } else if (field.getAttribute("var").toLowerCase().equals("name")) {
                            fullname = field.getChildByName("value").getText();
                        } else if (field.getAttribute("var").toLowerCase().equals("jid")) {
                            jid = field.getChildByName("value").getText();
                        }
                    }
                    results.addElement(new ContactSearchResult(username, fullname, jid));
                    fields = null;
                }
            }
            items = null;
        }
        return results;
    }

    public static int parseRsmPosition(XmlNode query, int direction) {
        XmlNode set = query.getChildByName("set");
        try {
            if (set != null) {
                XmlNode first = set.getChildByName("first");
                if (first != null) {
                    String index = first.getAttribute("index");
                    XmlNode countNode = set.getChildByName("count");
                    if (countNode != null) {
                        String count = countNode.getText();
                        int target = Integer.parseInt(index) + direction;
                        if (Integer.parseInt(index) == 0 && target < Integer.parseInt(count)) {
                            return 0;
                        }
                        if (Integer.parseInt(index) == 0 && target == Integer.parseInt(count)) {
                            return 5;
                        }
                        if (Integer.parseInt(index) != 0 && target == Integer.parseInt(count)) {
                            return 3;
                        }
                        return 4;
                    }
                    countNode = null; first = null; index = null;
                }
                set = null;
            }
        } catch (NumberFormatException e) {
            return 5;
        }
        query = null; set = null;
        return 5;
    }

    public static int[] parseRsmCountRange(XmlNode query) {
        XmlNode set = query.getChildByName("set");
        if (set != null) {
            XmlNode first = set.getChildByName("first");
            if (first != null) {
                String index = first.getAttribute("index");
                XmlNode countNode = set.getChildByName("count");
                if (countNode != null) {
                    String count = countNode.getText();
                    int[] range = new int[2];
                    try {
                        range[0] = Integer.parseInt(index) + 1;
                        range[1] = Integer.parseInt(count);
                        return range;
                    } catch (NumberFormatException e) {
                        return new int[]{0, 0};
                    }
                }
            }
        }
        return new int[]{0, 0};
    }

    public static IqStanza inviteSmsRequest(String senderName, String[] phones, String languageCode) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "set");
        iq.setAttribute("to", new StringBuffer().append("invite.").append(MainController.getDomain()).toString());
        iq.setAttribute("id", "Quabedor_Invite_SendSMS");

        XmlNode query = new XmlNode("query", null, null);
        query.setAttribute("xmlns", "http://quabedor.com/protocol/inviteafriend");
        query.setAttribute("type", "sms");
        query.setAttribute("iso_639_3_code", languageCode);
        query.setAttribute("fromName", TextUtils.escapeXml(senderName));

        if (phones != null && phones.length > 0) {
            for (int i = 0; i < phones.length; i++) {
                XmlNode phoneNode = new XmlNode("phoneNumber", null, null);
                phoneNode.appendText(phones[i]);
                query.addChild(phoneNode);
                phoneNode = null;
            }
            phones = null;
        }

        iq.addChild(query);
        query = null;
        return iq;
    }

    public static IqStanza languageListRequest(int source) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "get");
        iq.setAttribute("to", new StringBuffer().append("invite.").append(MainController.getDomain()).toString());

        if (source == 14) {
            iq.setAttribute("id", "Quabedor_Invite_Lang_PL");
        } else if (source == 12) {
            iq.setAttribute("id", "Quabedor_Invite_Lang");
        }

        XmlNode query = new XmlNode("query", null, null);
        query.setAttribute("xmlns", "http://quabedor.com/protocol/inviteafriend");
        iq.addChild(query);

        query = null;
        return iq;
    }

    public static Vector parseSmsTemplateLanguages(IqStanza iq) {
        XmlNode query = iq.getQuery();
        Vector result = new Vector();
        if (query != null) {
            Vector templates = query.getChildrenByName("template");
            if (templates != null) {
                XmlNode template = null;
                for (int i = 0; i < templates.size(); i++) {
                    template = (XmlNode) templates.elementAt(i);
                    if (template.getAttribute("type").toLowerCase().equals("sms")) {
                        break;
                    }
                }
                if (template != null) {
                    Vector langs = template.getChildrenByName("language");
                    if (langs != null) {
                        for (int i = 0; i < langs.size(); i++) {
                            String[] lang_entry = new String[2];
                            XmlNode lang = (XmlNode) langs.elementAt(i);
                            lang_entry[0] = lang.getAttribute("iso_639_3_code");
                            lang_entry[1] = lang.getAttribute("iso_639_3_name");
                            result.addElement(lang_entry);
                        }
                        langs = null;
                    }
                    template = null; templates = null;
                }
            }
            query = null;
        }
        return result;
    }

    public static boolean isInviteLangResult(IqStanza iq) {
        String id = iq.getAttribute("id");
        if (id != null && (id.equals("Quabedor_Invite_Lang") || id.equals("Quabedor_Invite_Lang_PL"))) {
            return true;
        }
        return false;
    }

    public static boolean isInviteSmsResult(IqStanza iq) {
        String id = iq.getAttribute("id");
        if (id != null && id.equals("Quabedor_Invite_SendSMS")) {
            return true;
        }
        return false;
    }

    public static IqStanza fileTransferInit(String senderJid, RosterContact[] recipients, String fileName, String fileSize, String description, String streamId, boolean isVoicemail, long duration) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "set");
        iq.setAttribute("to", new StringBuffer().append("saf.").append(MainController.getDomain()).toString());
        iq.setAttribute("from", senderJid);
        iq.setAttribute("id", new StringBuffer().append("Quabedor_FT_StreamInitiation_").append(streamId).toString());

        XmlNode si = new XmlNode("si", null, null);
        si.setAttribute("xmlns", "http://jabber.org/protocol/si");
        si.setAttribute("id", streamId);
        si.setAttribute("profile", "http://jabber.org/protocol/si/profile/file-transfer");
        if (fileName != null && fileName.endsWith(".amr")) {
            si.setAttribute("mime-type", "audio/amr");
        }
        iq.addChild(si);

        XmlNode addresses = new XmlNode("addresses", null, null);
        addresses.setAttribute("xmlns", "http://jabber.org/protocol/address");
        si.addChild(addresses);

        for (int i = 0; i < recipients.length; i++) {
            XmlNode addr = new XmlNode("address", null, null);
            addr.setAttribute("type", "to");
            addr.setAttribute("jid", recipients[i].jid);
            addresses.addChild(addr);
            addr = null;
        }
        recipients = null; addresses = null;

        XmlNode file = new XmlNode("file", null, null);
        file.setAttribute("xmlns", "http://jabber.org/protocol/si/profile/file-transfer");
        file.setAttribute("name", fileName);
        file.setAttribute("size", fileSize);
        si.addChild(file);

        if (description != null) {
            description = TextUtils.escapeXml(description);
            XmlNode desc = new XmlNode("desc", null, null);
            desc.appendText(description);
            file.addChild(desc);
            description = null; desc = null;
        }

        if (isVoicemail) {
            XmlNode x = new XmlNode("x", null, null);
            x.setAttribute("xmlns", "jabber:x:data");
            x.setAttribute("type", "result");
            file.addChild(x);

            XmlNode field = new XmlNode("field", null, null);
            field.setAttribute("var", "tags");
            x.addChild(field);

            XmlNode value = new XmlNode("value", null, null);
            value.appendText("voicemessage");
            field.addChild(value);
            field = null; value = null;

            field = new XmlNode("field", null, null);
            field.setAttribute("var", "duration");
            x.addChild(field);

            value = new XmlNode("value", null, null);
            value.appendText(TextUtils.formatSeconds(duration));
            field.addChild(value);
            field = null; value = null; x = null;
        }

        XmlNode feature = new XmlNode("feature", null, null);
        feature.setAttribute("xmlns", "http://jabber.org/protocol/feature-neg");
        si.addChild(feature);

        XmlNode x = new XmlNode("x", null, null);
        x.setAttribute("xmlns", "jabber:x:data");
        x.setAttribute("type", "form");
        feature.addChild(x);

        XmlNode field = new XmlNode("field", null, null);
        field.setAttribute("var", "stream-method");
        field.setAttribute("type", "list-multi");
        x.addChild(field);

        XmlNode option = new XmlNode("option", null, null);
        field.addChild(option);

        XmlNode value = new XmlNode("value", null, null);
        value.appendText("http://jabber.org/protocol/ibb");
        option.addChild(value);

        si = null; file = null; field = null; option = null; value = null; x = null; feature = null;
        return iq;
    }

    public static boolean isFileTransferInit(IqStanza iq) {
        String id = iq.getAttribute("id");
        if (id != null && id.startsWith("Quabedor_FT_StreamInitiation")) {
            return true;
        }
        return false;
    }

    public static IqStanza ibbOpenRequest(String senderJid, String streamId) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "set");
        iq.setAttribute("to", new StringBuffer().append("saf.").append(MainController.getDomain()).toString());
        iq.setAttribute("from", senderJid);
        iq.setAttribute("id", new StringBuffer().append("Quabedor_FT_InitIBB_").append(streamId).toString());

        XmlNode open = new XmlNode("open", null, null);
        open.setAttribute("xmlns", "http://jabber.org/protocol/ibb");
        open.setAttribute("block-size", "4096");
        open.setAttribute("sid", streamId);
        iq.addChild(open);
        open = null;
        return iq;
    }

    public static boolean isIbbOpenResult(IqStanza iq) {
        String id = iq.getAttribute("id");
        if (id != null && id.startsWith("Quabedor_FT_InitIBB")) {
            return true;
        }
        return false;
    }

    public static IqStanza ibbDataPacket(String senderJid, String data, int seqNum, String streamId) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("from", senderJid);
        iq.setAttribute("id", new StringBuffer().append("Quabedor_FT_PacketData_").append(streamId).toString());
        iq.setAttribute("type", "set");
        iq.setAttribute("to", new StringBuffer().append("saf.").append(MainController.getDomain()).toString());

        XmlNode dataNode = new XmlNode("data", null, null);
        dataNode.setAttribute("xmlns", "http://jabber.org/protocol/ibb");
        dataNode.setAttribute("sid", new StringBuffer().append("").append(streamId).toString());
        dataNode.setAttribute("seq", new StringBuffer().append("").append(seqNum).toString());
        dataNode.appendText(data);
        iq.addChild(dataNode);

        dataNode = null;
        return iq;
    }

    public static boolean isIbbDataResult(IqStanza iq) {
        String id = iq.getAttribute("id");
        if (id != null && id.startsWith("Quabedor_FT_PacketData")) {
            return true;
        }
        return false;
    }

    public static String parseIdSuffix(IqStanza iq) {
        String id = iq.getAttribute("id");
        if (id != null) {
            int pos = id.lastIndexOf(95);
            if (pos != -1) {
                return id.substring(pos + 1);
            }
        }
        return null;
    }

    public static IqStanza ibbCloseRequest(String senderJid, String streamId) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "set");
        iq.setAttribute("to", new StringBuffer().append("saf.").append(MainController.getDomain()).toString());
        iq.setAttribute("from", senderJid);
        iq.setAttribute("id", new StringBuffer().append("Quabedor_FT_CloseIBB_").append(streamId).toString());

        XmlNode close = new XmlNode("close", null, null);
        close.setAttribute("xmlns", "http://jabber.org/protocol/ibb");
        close.setAttribute("sid", streamId);
        iq.addChild(close);
        close = null;
        return iq;
    }

    public static boolean isIbbCloseResult(IqStanza iq) {
        String id = iq.getAttribute("id");
        if (id != null && id.startsWith("Quabedor_FT_CloseIBB")) {
            return true;
        }
        return false;
    }

    public static boolean isVoicemailMessage(MessageStanza msg) {
        boolean result = false;
        if (isFileTransferMessage(msg)) {
            XmlNode file = msg.getChildByName("file");
            XmlNode x = file.getChildByName("x");
            if (x != null) {
                Hashtable fields = parseXDataFields(x);
                if (fields != null) {
                    String kind = (String) fields.get("tags");
                    if (kind != null && kind.toLowerCase().equals("voicemessage")) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    public static boolean isFileTransferMessage(MessageStanza msg) {
        XmlNode file = msg.getChildByName("file");
        if (file != null) {
            String xmlns = file.getAttribute("xmlns");
            if (xmlns.equals("http://jabber.org/protocol/si/profile/file-transfer")) {
                return true;
            }
        }
        return false;
    }

    public static IqStanza storeFileListRequest(String kind) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "Quabedor_FT_StoreFileList");
        iq.setAttribute("to", new StringBuffer().append("saf.").append(MainController.getDomain()).toString());

        XmlNode list = new XmlNode("list", null, null);
        list.setAttribute("xmlns", "quabedor:filestore");
        iq.addChild(list);

        XmlNode type = new XmlNode("type", null, null);
        type.setAttribute("name", kind);
        list.addChild(type);

        list = null; type = null;
        return iq;
    }

    public static boolean isStoreFileListResult(IqStanza iq) {
        String id = iq.getAttribute("id");
        if (id != null && id.startsWith("Quabedor_FT_StoreFileList")) {
            return true;
        }
        return false;
    }

    public static Vector parseStoreFileList(IqStanza iq) {
        XmlNode list = iq.getChildByName("list");
        if (list != null) {
            Vector files = list.getChildrenByName("file");
            if (files != null && files.size() > 0) {
                Vector result = new Vector();
                String desc = null;
                String sender = null;

                for (int i = 0; i < files.size(); i++) {
                    XmlNode file = (XmlNode) files.elementAt(i);
                    XmlNode descNode = file.getChildByName("desc");
                    XmlNode senderNode = file.getChildByName("sender");
                    XmlNode xNode = file.getChildByName("x");

                    if (descNode != null) {
                        String descText = descNode.getText();
                        if (!TextUtils.isBlank(descText)) {
                            desc = descText.trim();
                        }
                        descText = null; descNode = null;
                    }

                    if (senderNode != null) {
                        String senderText = senderNode.getText();
                        if (!TextUtils.isBlank(senderText)) {
                            sender = senderText;
                        }
                        senderText = null; senderNode = null;
                    }

                    String name = file.getAttribute("name");
                    String size = file.getAttribute("size");
                    ChatMessage chat = new ChatMessage(name, false, null, size, desc);
                    Hashtable fields = parseXDataFields(xNode);

                    if (fields != null) {
                        String kind = (String) fields.get("tags");
                        if (kind != null && kind.equals("voicemessage")) {
                            try {
                                chat.duration = Integer.parseInt((String) fields.get("duration"));
                            } catch (NumberFormatException nfe) {
                                chat.duration = 0;
                            }
                            String[] dateTime = TextUtils.toLocalDateTime((String) fields.get("timestamp"));
                            chat.durationText = new StringBuffer().append(dateTime[0]).append(" ").append(dateTime[1]).toString();
                        }
                        chat.kind = kind;
                    }

                    if (sender != null) {
                        chat.sender = sender;
                    }
                    result.addElement(chat);
                    file = null; descNode = null; senderNode = null; xNode = null; chat = null; fields = null;
                    name = null; size = null; desc = null; sender = null;
                }

                files = null; list = null;
                return result;
            }
            return null;
        }
        return null;
    }

    public static IqStanza getFileLinkRequest(String name) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "Quabedor_FT_GetFileLink");
        iq.setAttribute("to", new StringBuffer().append("saf.").append(MainController.getDomain()).toString());

        XmlNode get = new XmlNode("get", null, null);
        get.setAttribute("xmlns", "quabedor:filestore");
        get.setAttribute("name", name);
        iq.addChild(get);

        get = null;
        return iq;
    }

    public static boolean isFileLinkResult(IqStanza iq) {
        String id = iq.getAttribute("id");
        if (id != null && id.startsWith("Quabedor_FT_GetFileLink")) {
            return true;
        }
        return false;
    }

    public static String parseFileLinkUrl(IqStanza iq) {
        XmlNode get = iq.getChildByName("get");
        if (get != null) {
            return get.getAttribute("url");
        }
        return null;
    }

    public static IqStanza deleteFileRequest(String name) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "set");
        iq.setAttribute("id", "Quabedor_FT_DeleteFile");
        iq.setAttribute("to", new StringBuffer().append("saf.").append(MainController.getDomain()).toString());

        XmlNode delete = new XmlNode("delete", null, null);
        delete.setAttribute("xmlns", "quabedor:filestore");
        delete.setAttribute("name", name);
        iq.addChild(delete);

        delete = null;
        return iq;
    }

    public static boolean isDeleteFileResult(IqStanza iq) {
        String id = iq.getAttribute("id");
        if (id != null && id.startsWith("Quabedor_FT_DeleteFile")) {
            return true;
        }
        return false;
    }

    public static boolean isFileStoreRelated(IqStanza iq) {
        return isDeleteFileResult(iq) || isFileLinkResult(iq) || isFileTransferInit(iq) || isIbbOpenResult(iq) || isIbbDataResult(iq) || isIbbCloseResult(iq) || isForwardResult(iq);
    }

    public static IqStanza forwardFileRequest(RosterContact[] recipients, String fileName) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", "Quabedor_FT_Forward");
        iq.setAttribute("type", "set");
        iq.setAttribute("to", new StringBuffer().append("saf.").append(MainController.getDomain()).toString());

        XmlNode forward = new XmlNode("forward", null, null);
        forward.setAttribute("xmlns", "quabedor:filestore");
        forward.setAttribute("name", fileName);
        iq.addChild(forward);

        for (int i = 0; i < recipients.length; i++) {
            XmlNode to = new XmlNode("to", null, null);
            to.appendText(recipients[i].jid);
            forward.addChild(to);
            to = null;
        }
        recipients = null; forward = null;
        return iq;
    }

    public static boolean isForwardResult(IqStanza iq) {
        String id = iq.getAttribute("id");
        if (id != null && id.startsWith("Quabedor_FT_Forward")) {
            return true;
        }
        return false;
    }

    public static boolean isVoicemailNotification(MessageStanza msg) {
        XmlNode voicemail = msg.getChildByName("voicemail");
        if (voicemail == null) {
            return false;
        }
        String xmlns = voicemail.getAttribute("xmlns");
        if (xmlns.equals("http://quabedor.com/protocol/voicemail")) {
            return true;
        }
        return false;
    }

    public static String[] getFileInfo(MessageStanza msg, boolean isVoicemail) {
        XmlNode file = msg.getChildByName("file");

        if (file != null) {
            String[] result;
            String sender = msg.getAttribute("from");
            String fileName = file.getAttribute("name");
            String fileSize = file.getAttribute("size");

            String description = null;
            XmlNode desc = file.getChildByName("desc");
            if (desc != null) {
                description = desc.getText();
            }

            if (isVoicemail) {
                result = new String[6];
            } else {
                result = new String[4];
            }

            result[0] = fileName;
            result[1] = fileSize;
            if (description == null) description = "";
            result[2] = description;
            result[3] = sender;

            if (isVoicemail) {
                XmlNode x = file.getChildByName("x");
                if (x != null) {
                    Hashtable fields = parseXDataFields(x);
                    if (fields != null) {
                        result[4] = (String) fields.get("duration");
                        result[5] = (String) fields.get("timestamp");
                    }
                }
            }
            file = null;
            return result;
        }
        return null;
    }

    public static IqStanza getRegistrationRequest() {
        IqStanza iq = new IqStanza();
        iq.setAttribute("xmlns", "jabber:client");
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "Quabedor_GetRegistration");

        XmlNode query = new XmlNode("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:register");
        iq.addChild(query);

        query = null;
        return iq;
    }

    public static boolean isRegistrationGetResult(IqStanza iq) {
        if (iq != null) {
            String id = iq.getAttribute("id");
            if (id != null && id.equals("Quabedor_GetRegistration")) {
                return true;
            }
        }
        return false;
    }

    public static String parseEmailFromRegistration(IqStanza iq) {
        if (iq != null) {
            XmlNode query = iq.getChildByName("query");
            if (query != null) {
                XmlNode emailNode = query.getChildByName("email");
                if (emailNode != null) {
                    String result = emailNode.getText();
                    if (result != null) {
                        result = result.trim();
                    }
                    return result;
                }
            }
        }
        return null;
    }

    public static IqStanza updateEmailRequest(String username, String email) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("xmlns", "jabber:client");
        iq.setAttribute("type", "set");
        iq.setAttribute("id", "Quabedor_UpdateEmail");

        XmlNode query = new XmlNode("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:register");
        iq.addChild(query);

        XmlNode usernameNode = new XmlNode("username", null, null);
        usernameNode.appendText(username);
        query.addChild(usernameNode);
        usernameNode = null;

        XmlNode emailNode = new XmlNode("email", null, null);
        emailNode.appendText(TextUtils.escapeXml(email));
        query.addChild(emailNode);

        emailNode = null; query = null;
        return iq;
    }

    public static boolean isUpdateEmailResult(IqStanza iq) {
        if (iq != null) {
            String id = iq.getAttribute("id");
            if (id != null && id.equals("Quabedor_UpdateEmail")) {
                return true;
            }
        }
        return false;
    }

    public static String getRosterRole(XmlNode presence) {
        XmlNode item = presence.getChildByName("item");
        if (item != null) {
            String role = item.getAttribute("role");
            if (role != null) {
                return role;
            }
        }
        return null;
    }

    public static String getMucAffiliation(XmlNode presence) {
        XmlNode item = presence.getChildByName("item");
        if (item != null) {
            String affiliation = item.getAttribute("affiliation");
            if (affiliation != null) {
                return affiliation;
            }
        }
        return null;
    }

    public static boolean isBannedUsersListResult(IqStanza iq) {
        String id = iq.getAttribute("id");
        return id != null && id.equals("Quabedor_Banned_Users_List");
    }

    public static boolean isNonModeratorListResult(IqStanza iq) {
        String id = iq.getAttribute("id");
        return id != null && id.equals("Quabedor_NonModerator_Users_List");
    }

    public static boolean isUsersToKickListResult(IqStanza iq) {
        String id = iq.getAttribute("id");
        return id != null && id.equals("Quabedor_UsersToKick_List");
    }

    public static boolean isUsersToBanListResult(IqStanza iq) {
        String id = iq.getAttribute("id");
        return id != null && id.equals("Quabedor_UsersToBan_List");
    }

    private static String[] parseBareUsernames(IqStanza iq) {
        String[] result = null;
        XmlNode[] items = getItems(iq, false);

        if (items != null) {
            result = new String[items.length];
            for (int i = 0; i < items.length; i++) {
                String jid = items[i].getAttribute("jid");
                int endIdx = jid.indexOf("@");
                if (endIdx > 0) {
                    result[i] = jid.substring(0, endIdx);
                } else {
                    result[i] = "";
                }
            }
        }
        return result;
    }

    public static String[] parseBannedUserNames(IqStanza iq) {
        return parseBareUsernames(iq);
    }

    public static String[] parseNonModeratorUserNames(IqStanza iq) {
        return parseBareUsernames(iq);
    }

    public static String[] parseUsersToKickNames(IqStanza iq) {
        return parseBareUsernames(iq);
    }

    public static String[] parseUsersToBanNames(IqStanza iq) {
        return parseBareUsernames(iq);
    }

    private static IqStanza mucAdminItemRequest(String room, String reqId, String[][] attrPairs, String reason) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("to", new StringBuffer()
                .append(TextUtils.escapeXml(room.toLowerCase()))
                .append("@").append("conference.").append(MainController.getDomain()).toString());
        iq.setAttribute("id", reqId);
        iq.setAttribute("type", "set");

        XmlNode query = new XmlNode("query", null, null);
        query.setAttribute("xmlns", "http://jabber.org/protocol/muc#admin");
        iq.addChild(query);

        XmlNode item = new XmlNode("item", null, null);
        item.setAttribute(attrPairs[0][0], TextUtils.escapeXml(attrPairs[0][1]));
        item.setAttribute(attrPairs[1][0], attrPairs[1][1]);
        query.addChild(item);

        if (reason != null) {
            XmlNode reasonNode = new XmlNode("reason", null, null);
            reasonNode.appendText(TextUtils.escapeXml(reason));
            item.addChild(reasonNode);
        }

        return iq;
    }

    public static IqStanza banUserRequest(String room, String jid) {
        String reason = new StringBuffer().append("L'utilisateur(-rice) ").append(jid).append(" a \u00E9t\u00E9 banni(e) de ce salon ").toString();
        return mucAdminItemRequest(room, "Quabedor_Ban_User", new String[][] {{"jid", jid}, {"affiliation", "outcast"}}, reason);
    }

    public static IqStanza unbanUserRequest(String room, String jid) {
        String reason = new StringBuffer().append("L'utilisateur(-rice) ").append(jid).append(" a \u00E9t\u00E9 autoris\u00E9(e) \u00E0 rentrer dans ce salon ").toString();
        return mucAdminItemRequest(room, "Quabedor_Unban_User", new String[][] {{"jid", jid}, {"affiliation", "member"}}, reason);
    }

    public static IqStanza kickUserRequest(String room, String nick) {
        String reason = new StringBuffer().append("L'utilisateur(-rice) ").append(nick).append(" a \u00E9t\u00E9 expuls\u00E9(e) de ce salon ").toString();
        return mucAdminItemRequest(room, "Quabedor_Kick_User", new String[][] {{"nick", nick}, {"role", "none"}}, reason);
    }

    public static IqStanza grantModeratorRequest(String room, String nick) {
        return mucAdminItemRequest(room, "Quabedor_Grant_Moderator", new String[][] {{"nick", nick}, {"role", "moderator"}}, null);
    }

    public static IqStanza mucListRequest(String room, String id, String attrName, String attrValue) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("to", new StringBuffer()
                .append(TextUtils.escapeXml(room.toLowerCase()))
                .append("@").append("conference.").append(MainController.getDomain()).toString());
        iq.setAttribute("id", id);
        iq.setAttribute("type", "get");

        XmlNode query = new XmlNode("query", null, null);
        query.setAttribute("xmlns", "http://jabber.org/protocol/muc#admin");
        iq.addChild(query);

        XmlNode item = new XmlNode("item", null, null);
        item.setAttribute(attrName, attrValue);
        query.addChild(item);

        return iq;
    }

    public static IqStanza usersToBanListRequest(String room) {
        return mucListRequest(room, "Quabedor_UsersToBan_List", "role", "participant");
    }

    public static IqStanza bannedUsersListRequest(String room) {
        return mucListRequest(room, "Quabedor_Banned_Users_List", "affiliation", "outcast");
    }

    public static IqStanza usersToKickListRequest(String room) {
        return mucListRequest(room, "Quabedor_UsersToKick_List", "role", "participant");
    }

    public static IqStanza nonModeratorListRequest(String room) {
        return mucListRequest(room, "Quabedor_NonModerator_Users_List", "role", "participant");
    }

    public static IqStanza ibbAcceptResponse(String streamId) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "result");
        iq.setAttribute("to", new StringBuffer().append("saf.").append(MainController.getDomain()).toString());
        iq.setAttribute("id", streamId);

        XmlNode si = new XmlNode("si", null, null);
        si.setAttribute("xmlns", "http://jabber.org/protocol/si");
        iq.addChild(si);

        XmlNode feature = new XmlNode("feature", null, null);
        feature.setAttribute("xmlns", "http://jabber.org/protocol/feature-neg");
        si.addChild(feature);

        XmlNode x = new XmlNode("x", null, null);
        x.setAttribute("xmlns", "jabber:x:data");
        x.setAttribute("type", "submit");
        feature.addChild(x);

        XmlNode field = new XmlNode("field", null, null);
        field.setAttribute("var", "stream-method");
        x.addChild(field);

        XmlNode value = new XmlNode("value", null, null);
        value.appendText("http://jabber.org/protocol/ibb");
        field.addChild(value);

        value = null; field = null; x = null; feature = null; si = null;
        return iq;
    }

    private static IqStanza resultIqTo(String to, String id) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "result");
        iq.setAttribute("to", new StringBuffer().append("saf.").append(MainController.getDomain()).toString());
        iq.setAttribute("from", to);
        iq.setAttribute("id", id);
        return iq;
    }

    private static IqStanza errorIqNotAllowed(String to, String id) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "error");
        iq.setAttribute("to", new StringBuffer().append("saf.").append(MainController.getDomain()).toString());
        iq.setAttribute("from", to);
        iq.setAttribute("id", id);

        XmlNode error = new XmlNode("error", null, null);
        error.setAttribute("type", "cancel");
        iq.addChild(error);

        XmlNode notAllowed = new XmlNode("not-allowed", null, null);
        notAllowed.setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-stanzas");
        error.addChild(notAllowed);
        return iq;
    }

    public static IqStanza buildSiReply(String to, String id, boolean isError) {
        if (isError) {
            return errorIqNotAllowed(to, id);
        }
        return resultIqTo(to, id);
    }

    public static IqStanza buildIbbReply(String to, String id, boolean isError) {
        if (isError) {
            return errorIqNotAllowed(to, id);
        }
        return resultIqTo(to, id);
    }

    public static IqStanza buildDataReply(String to, String id, boolean isError) {
        if (isError) {
            return errorIqNotAllowed(to, id);
        }
        return resultIqTo(to, id);
    }

    public static IqStanza getFileTransferIbbRequest(String fileName) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "get");
        iq.setAttribute("to", new StringBuffer().append("saf.").append(MainController.getDomain()).toString());
        iq.setAttribute("id", "Quabedor_FT_GetIBBFile");

        XmlNode getFile = new XmlNode("getfile", null, null);
        getFile.setAttribute("xmlns", "quabedor:filestore");
        getFile.setAttribute("name", fileName);
        iq.addChild(getFile);

        getFile = null;
        return iq;
    }

    public static long parseSiFileSize(IqStanza iq) {
        XmlNode si = iq.getChildByName("si");
        if (si != null) {
            XmlNode file = si.getChildByName("file");
            if (file != null) {
                String size = file.getAttribute("size");
                if (size != null) {
                    return Long.parseLong(size);
                }
            }
        }
        return 0L;
    }

    public static String getDataPayload(IqStanza iq) {
        String result = null;
        XmlNode data = iq.getChildByName("data");
        if (data != null) {
            result = data.getText();
            if (result != null) {
                return result;
            }
        }
        return "";
    }

    public static char parseDataSeq(IqStanza iq) {
        XmlNode data = iq.getChildByName("data");
        if (data != null) {
            String seqStr = data.getAttribute("seq");
            if (seqStr != null) {
                return (char) Integer.parseInt(seqStr);
            }
        }
        return '\u0000';
    }

    public static boolean hasSi(IqStanza iq) {
        if (iq.getChildByName("si") != null) {
            return true;
        }
        return false;
    }

    public static boolean hasOpen(IqStanza iq) {
        if (iq.getChildByName("open") != null) {
            return true;
        }
        return false;
    }

    public static boolean hasData(IqStanza iq) {
        if (iq.getChildByName("data") != null) {
            return true;
        }
        return false;
    }

    public static boolean hasClose(IqStanza iq) {
        if (iq.getChildByName("close") != null) {
            return true;
        }
        return false;
    }
}
