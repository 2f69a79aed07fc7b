package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The contact list with the roster hash, contacts' live presence, one's own status,
 * reconnecting after a connection loss. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsPresenceJobTest {
    static XmppPeer bob, carol;
    static String me;

    @BeforeClass
    public static void logIn() throws Exception {
        me = Harness.uniqueName("me");
        bob = XmppPeer.register(Harness.uniqueName("bob"), "pw");
        carol = XmppPeer.register(Harness.uniqueName("carol"), "pw");
        bob.send("<presence/>");
        carol.send("<presence/>");
        try (XmppPeer self = XmppPeer.register(me, "pw")) {
            self.send("<presence/>");
            self.befriend(bob);
            bob.waitFor("from='" + self.jid() + "/peer'", 10000);
        }
        Phone.logIn(me, "pw");
        Phone.toMainMenu(30000);
    }

    @AfterClass
    public static void close() {
        bob.close();
        carol.close();
    }

    /** The server's roster hash of the own account, asked by a second session. */
    static String serverHash() throws Exception {
        try (XmppPeer self = XmppPeer.login(me, "pw")) {
            return self.iq("get", XmppPeer.DOMAIN, "<query xmlns='http://quabedor.com/protocols/rosterhash'/>").find("hash").text();
        }
    }

    /**
     * The roster is loaded and cached with its hash; a contact's presence changes show live; a new contact's
     * request is accepted from the program, which changes the roster and so its hash.
     */
    @Test
    public void t1_contactListAndPresence() throws Exception {
        Phone.waitForText("Tous (1/1)", 10000);
        assertEquals(bob.jid(), RecordStorage.loadRoster()[0].jid);
        String hash = serverHash();
        assertEquals(hash, Phone.app().getDefaultEntry().rosterHash);
        bob.send("<presence><show>away</show></presence>");
        Harness.waitUntil("Bob shown away", 10000, () -> Phone.app().findContact(bob.jid()).getIconIndex() == 2);
        bob.send("<presence type='unavailable'/>");
        Phone.waitForText("Tous (0/1)", 10000);

        carol.send("<presence to='" + me + "@" + XmppPeer.DOMAIN + "' type='subscribe'/>");
        Phone.waitForText("souhaite vous ajouter à sa liste de contacts.", 10000);
        Phone.press(Phone.SOFT_LEFT);
        carol.waitFor("type='subscribe'", 10000);
        carol.send("<presence to='" + me + "@" + XmppPeer.DOMAIN + "' type='subscribed'/><presence/>");
        Phone.waitForText("Tous (1/2)", 10000);
        assertNotEquals(hash, serverHash());
    }

    /** "Statut" > "Absent(e)" in the main menu; the other user sees it. */
    @Test
    public void t2_ownStatus() {
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForText("Statut", 5000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForText("Absent(e)", 5000);
        Phone.press(Phone.FIRE);
        carol.waitFor(s -> s.name.equals("presence") && s.find("show") != null && s.find("show").text().equals("away"), 10000);
    }

    /** A lost connection (the session replaced on the server) is noticed; the program logs in again. */
    @Test
    public void t3_connectionLoss() throws Exception {
        String full = me + "@" + XmppPeer.DOMAIN + "/Talkwave_MIDP";
        XmppPeer intruder = XmppPeer.login(me, "pw", "Talkwave_MIDP");
        carol.waitFor(s -> s.name.equals("presence") && full.equals(s.attr("from")) && "unavailable".equals(s.attr("type")), 10000);
        carol.waitFor(s -> s.name.equals("presence") && full.equals(s.attr("from")) && s.attr("type") == null, 30000);
        intruder.close();
        // the automatic reconnect is silent: no connection dialog or alert is left once it is back
        Thread.sleep(2000);
        String shown = Phone.screenText();
        assertTrue(shown, Phone.screen() instanceof MainMenuScreen && !shown.contains("Alerte connexion"));
    }
}
