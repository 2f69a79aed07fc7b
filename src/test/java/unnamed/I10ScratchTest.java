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
    static void focus(String label) throws Exception {
        java.lang.reflect.Field f = ChoiceItem.class.getDeclaredField("lines");
        f.setAccessible(true);
        for (int i = 0; i < 12; i++) {
            BaseScreen sc = Phone.screen();
            FormItem it = sc.focusIndex >= 0 ? sc.components[sc.focusIndex] : null;
            if (it instanceof ChoiceItem && String.join(" ", (String[]) f.get(it)).startsWith(label)) return;
            Phone.press(Phone.DOWN);
        }
        throw new AssertionError("no " + label);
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
        java.io.File f = new java.io.File(new java.io.File(System.getProperty("jdk.net.hosts.file")).getParent() + "/prosody/ncc.txt");
        java.nio.file.Files.write(f.toPath(), "3 1 COMMUNICATION Talkwave vous connecte...\n".getBytes());
        setup();
        Harness.waitUntil("custom content", 90000, () -> RecordStorage.loadCustomContent() != null && RecordStorage.loadCustomContent().size() > 0);
        f.delete();
        XmppPeer other = XmppPeer.login(me, "pw", "Talkwave_MIDP");
        for (int i = 0; i < 6; i++) { show("c" + i); Thread.sleep(500); }
        Phone.press(Phone.SOFT_LEFT);
        for (int i = 0; i < 8; i++) { show("d" + i); Thread.sleep(200); }
    }
}
