package unnamed;
import org.junit.Test;
public class I10ScratchTest {
    static void show(String t) { System.out.println("=== " + t + "\n" + Phone.screenText().replace('\n','|')); }
    static void step(String t, int key) throws Exception { Phone.press(key); Thread.sleep(1200); show(t); }
    static void ch(String l) throws Exception { MessagingTest.choose(l); Thread.sleep(1200); show(l); }
    static void open(String title) {
        ContactListView list = (ContactListView) Phone.screen().components[0];
        for (int i = 0; i < 15; i++) {
            Object item = list.getSelectedItem();
            String name = item instanceof Widget ? ((Widget) item).label : item instanceof Contact2 ? ((Contact2) item).displayName : String.valueOf(item);
            if (name.startsWith(title)) { Phone.press(Phone.FIRE); return; }
            Phone.press(Phone.DOWN);
        }
        throw new AssertionError("no " + title);
    }
    static XmppPeer bob; static String me;
    static void setup() throws Exception {
        me = Harness.uniqueName("me");
        bob = XmppPeer.register(Harness.uniqueName("bob"), "pw");
        bob.send("<presence/>");
        bob.iq("set", "validate." + XmppPeer.DOMAIN, "<validate xmlns='http://quabedor.com/protocol/validate'><p cc='FR'>+33699999999</p></validate>");
        bob.iq("set", null, "<query xmlns='jabber:iq:private'><quabedor xmlns='http://quabedor.com/protocol/accountsettings'><allowbuzz>True</allowbuzz></quabedor></query>");
        try (XmppPeer self = XmppPeer.register(me, "pw")) {
            self.send("<presence/>");
            self.iq("set", "validate." + XmppPeer.DOMAIN, "<validate xmlns='http://quabedor.com/protocol/validate'><p cc='FR'>+33611111111</p></validate>");
            self.iq("set", null, "<query xmlns='jabber:iq:private'><quabedor xmlns='http://quabedor.com/protocol/accountsettings'><allowbuzz>True</allowbuzz></quabedor></query>");
            self.iq("set", null, "<query xmlns='jabber:iq:roster'><item jid='" + bob.jid() + "' name='Bob'><group>Amis</group></item></query>");
            self.send("<presence to='" + bob.jid() + "' type='subscribe'/>");
            bob.waitFor("type='subscribe'", 10000);
            bob.send("<presence to='" + self.jid() + "' type='subscribed'/><presence to='" + self.jid() + "' type='subscribe'/>");
            self.waitFor("type='subscribe'", 10000);
            self.send("<presence to='" + bob.jid() + "' type='subscribed'/>");
            Thread.sleep(1000);
        }
        Phone.logIn(me, "pw");
        Harness.waitUntil("the main list", 30000, () -> {
            String t = Phone.screenText();
            System.out.println("L " + t.replace('\n','|'));
            if (t.startsWith("Question") && t.endsWith("Non")) Phone.press(Phone.SOFT_RIGHT);
            return t.contains("Amis (");
        });
        show("main");
    }
    @Test
    public void explore() throws Exception {
        setup();
        open("Répertoire");
        step("menu", Phone.SOFT_LEFT);
        ch("Ajouter un numéro");
        step("fire", Phone.FIRE); Phone.enterText("Jean");
        Phone.press(Phone.DOWN); Phone.press(Phone.DOWN);
        step("fire", Phone.FIRE); Phone.enterText("+33612345678");
        step("ok", Phone.SOFT_LEFT);
        step("ok", Phone.SOFT_LEFT);
        step("back", Phone.SOFT_RIGHT);
        step("menu", Phone.SOFT_LEFT);
        ch("Contacts");
        ch("Inviter des amis");
        show("inv");
        step("fire", Phone.FIRE);
        step("menu", Phone.SOFT_LEFT);
        ch("Envoyer");
        show("name");
        Phone.press(Phone.DOWN);
        step("other", Phone.FIRE);
        Thread.sleep(1500); show("langs");
        Phone.press(Phone.DOWN);
        step("pick", Phone.FIRE);
        show("back");
        step("send", Phone.SOFT_LEFT);
        Thread.sleep(1500); show("sent");
    }
}
