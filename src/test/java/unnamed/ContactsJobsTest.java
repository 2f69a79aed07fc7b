package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Contacts, groups, sending contacts, user search, profiles, the account's e-mail. The menus are opened with
 * the calls their entries make (MainMenuScreen.onShow, the contact list's row selection); the rest with the keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsJobsTest {
    static XmppPeer bob, carol, dave, erin;
    static String me;

    @BeforeClass
    public static void logIn() throws Exception {
        me = Harness.uniqueName("me");
        bob = XmppPeer.register(Harness.uniqueName("bob"), "pw");
        carol = XmppPeer.register(Harness.uniqueName("carol"), "pw");
        dave = XmppPeer.register(Harness.uniqueName("dave"), "pw");
        erin = XmppPeer.register(Harness.uniqueName("erin"), "pw");
        bob.send("<presence/>");
        for (XmppPeer p : new XmppPeer[] {carol, erin}) {
            p.iq("get", null, "<query xmlns='jabber:iq:roster'/>"); // a resource that gets subscription answers
            p.send("<presence/>");
        }
        dave.send("<presence/>");
        try (XmppPeer self = XmppPeer.register(me, "pw")) {
            self.iq("set", null, "<query xmlns='jabber:iq:register'><username>" + me + "</username><email>old@mail.example</email></query>");
            self.send("<presence/>");
            self.befriend(bob);
            bob.waitFor("from='" + self.jid() + "/peer'", 10000);
        }
        Phone.logIn(me, "pw");
        Phone.toMainMenu(30000);
        Phone.waitForText("Tous (1/1)", 10000);
    }

    @AfterClass
    public static void close() {
        bob.close();
        carol.close();
        dave.close();
        erin.close();
    }

    static String myJid() {
        return me + "@" + XmppPeer.DOMAIN;
    }

    /** Opens a main-menu entry as the menu does. */
    static void menu(int id) {
        Phone.onEventThread(() -> ((MainMenuScreen) Phone.screen()).onShow(new MenuItem(id, "")));
    }

    /** Selects a contact row of the list (as ContactListView does) and opens "Autres actions" of its popup. */
    static void otherActions(RosterContact c) {
        Phone.onEventThread(() -> {
            MainMenuScreen s = (MainMenuScreen) Phone.screen();
            s.setSelected(c);
            s.clearSelection();
            s.showContactMenu(c);
        });
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT);
        Phone.waitForText("Informations sur le contact", 5000);
    }

    /** The own roster on the server, as a second session reads it. */
    static String serverRoster() {
        try (XmppPeer self = XmppPeer.login(me, "pw")) {
            return self.iq("get", null, "<query xmlns='jabber:iq:roster'/>").toString();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Selects a group row (as ContactListView does) and opens "Autres actions" of its popup. */
    static void groupActions(String label) {
        ContactGroup g = Phone.app().getGroup(label);
        Phone.onEventThread(() -> {
            MainMenuScreen s = (MainMenuScreen) Phone.screen();
            s.setSelected(g);
            s.clearSelection();
            s.showGroupMenu(g, false);
        });
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT);
        Phone.waitForText("Renommer le groupe", 5000);
    }

    static void backToList() {
        Harness.waitUntil("the contact list", 5000, () -> Phone.screen() instanceof MainMenuScreen);
    }

    /**
     * The add-contact form refuses an empty or invalid ID and sends the request. Of two users' requests, the first
     * is shown; the second, waiting in the inbox ("Demandes d'invitation"), is accepted there; then the first is refused.
     */
    @Test
    public void t1_addContactAndAnswerRequest() throws Exception {
        menu(52);
        Phone.waitForText("Veuillez sélectionner la communauté", 5000);
        Phone.press(Phone.FIRE);
        Phone.waitForText("nouveau contact Quabedor", 5000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForText("L’ID du contact est vide.", 5000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.FIRE);
        Phone.enterText("da ve");
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForText("L’ID du contact contient des caractères invalides", 5000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.FIRE);
        Phone.enterText(dave.user);
        Phone.press(Phone.SOFT_LEFT);
        dave.waitFor("type='subscribe'", 10000);
        dave.send("<presence to='" + myJid() + "' type='subscribed'/><presence/>");
        Phone.waitForText("Tous (2/2)", 10000);

        carol.send("<presence to='" + myJid() + "' type='subscribe'/>");
        Phone.waitForText("souhaite vous ajouter à sa liste de contacts.", 10000);
        erin.send("<presence to='" + myJid() + "' type='subscribe'/>");
        Harness.waitUntil("the second request queued", 5000, () -> MainController.getPendingCount() == 2);
        Phone.onEventThread(() -> Phone.app().showMessageFolder(5));
        Phone.waitForText("Boîte de réception (Demandes", 5000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitForText("souhaite vous ajouter", 5000).contains(erin.user));
        Phone.press(Phone.SOFT_LEFT);
        erin.waitFor("type='subscribed'", 10000);
        assertTrue(Phone.waitForText("souhaite vous ajouter", 5000).contains(carol.user));
        Phone.press(Phone.SOFT_RIGHT);
        carol.waitFor("type='unsubscribed'", 10000);
        backToList();
    }

    /** Contacts sent to another user (rosterx); contacts received from one are shown and added. */
    @Test
    public void t2_sendAndReceiveContacts() {
        otherActions(Phone.app().findContact(bob.jid()));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForText("Sélectionnez le ou les contacts", 5000);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        bob.waitFor(st -> st.name.equals("message") && st.toString().contains("http://jabber.org/protocol/rosterx"), 10000);
        Phone.waitForText("Le ou les contacts ont été envoyés.", 5000);
        Phone.press(Phone.SOFT_LEFT);
        backToList();

        bob.send("<message to='" + myJid() + "'><x xmlns='http://jabber.org/protocol/rosterx'><item action='add' jid='" + carol.jid()
                + "' name='Carol'/></x></message>");
        Phone.waitForText("Contacts reçus", 10000);
        Phone.press(Phone.SOFT_LEFT);
        carol.waitFor("type='subscribe'", 10000);
        // the server's roster push of the request (ask) has reached the list, which it rebuilds
        Harness.waitUntil("Carol asked in the list", 5000, () -> Phone.app().findContact(carol.jid()) != null
                && Phone.app().findContact(carol.jid()).ask != 0);
    }

    /** The contact popup's "Autres actions": the contact's info, a new name; deleting a contact (also on the server). */
    @Test
    public void t3_contactInfoRenameDelete() {
        otherActions(Phone.app().findContact(bob.jid()));
        Phone.press(Phone.FIRE);
        // a long ID is wrapped inside the word
        String info = Phone.waitForText("ID du contact", 5000).replace("\n", "");
        assertTrue(info, info.contains(bob.jid()));
        Phone.press(Phone.FIRE);
        Phone.enterText("Bobby");
        Phone.press(Phone.SOFT_LEFT);
        Harness.waitUntil("the new name on the server", 5000, () -> serverRoster().contains("name='Bobby'"));

        otherActions(Phone.app().findContact(carol.jid()));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForText("de vos contacts ?", 5000);
        Phone.press(Phone.SOFT_LEFT);
        backToList();
        Harness.waitUntil("Carol gone from the server's roster", 5000, () -> !serverRoster().contains(carol.jid()));
        assertEquals(null, Phone.app().findContact(carol.jid()));
    }

    /** A new group with a chosen contact, renamed; the contact moved to another group (unticked); a group deleted. */
    @Test
    public void t4_groups() {
        menu(54);
        Phone.enterText("amis");
        Phone.waitForText("Modifier le groupe amis", 5000);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForText("amis (1/1)", 5000);
        Harness.waitUntil("the group on the server", 5000, () -> serverRoster().contains(">amis</group>"));

        groupActions("amis");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.enterText("copains");
        Phone.waitForText("copains (1/1)", 5000);

        menu(54);
        Phone.enterText("famille");
        Phone.waitForText("Modifier le groupe famille", 5000);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForText("famille (1/1)", 5000);
        groupActions("copains");
        Phone.press(Phone.FIRE);
        Phone.waitForText("Modifier le groupe copains", 5000);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        backToList();
        Harness.waitUntil("Bob moved", 5000, () -> {
            String r = serverRoster();
            return r.contains(">famille</group>") && !r.contains("copains");
        });

        groupActions("famille");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForText("Voulez-vous supprimer le groupe", 5000);
        Phone.press(Phone.SOFT_LEFT);
        backToList();
        Harness.waitUntil("the group deleted", 5000, () -> !serverRoster().contains("</group>"));
        assertEquals(null, Phone.app().getGroup("famille"));
    }

    /** A user search on search.<domain>, a second page, the found user's profile, the contact request from it. */
    @Test
    public void t5_searchUsers() throws Exception {
        String prefix = Harness.uniqueName("pg");
        for (int i = 0; i < 20; i++) XmppPeer.register(prefix + (10 + i), "pw").close();
        try (XmppPeer last = XmppPeer.register(prefix + "30", "pw")) {
            last.iq("set", "uprofile." + XmppPeer.DOMAIN, "<profile xmlns='http://jabber.org/protocol/profile'><x xmlns='jabber:x:data'"
                    + " type='submit'><field var='country'><value>Suisse</value></field></x></profile>");
            last.send("<presence/>");
            menu(53);
            Phone.waitForText("Recherche d’un utilisateur", 5000);
            Phone.press(Phone.FIRE);
            Phone.enterText(prefix);
            Phone.press(Phone.SOFT_LEFT);
            Phone.waitForText("1-20 sur 21", 10000);
            Phone.press(Phone.SOFT_LEFT);
            Phone.waitForText(prefix + "30", 10000);
            Phone.press(Phone.FIRE);
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            Phone.waitForText("Suisse", 10000);
            Phone.press(Phone.SOFT_LEFT);
            last.waitFor("type='subscribe'", 10000);
            Phone.waitForText("La demande a été envoyée.", 5000);
        }
    }

    /** "Mon profil": a day past the month's end is refused; a right date is stored by uprofile.<domain>, and another user reads it. */
    @Test
    public void t6_ownProfile() {
        Phone.press(Phone.SOFT_LEFT);
        Phone.onEventThread(() -> Phone.app().showNextView());
        backToList();
        menu(48);
        Phone.waitForText("Votre date de naissance", 10000);
        enterBirthDate("31", "4", "1990");
        Phone.waitForText("La date que vous avez saisie n’est pas valable.", 10000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        enterBirthDate("14", "7", "1990");
        Phone.waitForText("Votre profil a été enregistré.", 10000);
        String profile = dave.iq("get", myJid(), "<profile xmlns='http://jabber.org/protocol/profile'/>").toString();
        assertTrue(profile, profile.contains(">1990</value>") && profile.contains(">14</value>"));
    }

    /** Fills the day, month and year fields from the focused day field down, then saves. */
    private static void enterBirthDate(String day, String month, String year) {
        Phone.press(Phone.FIRE);
        Phone.enterText(day);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.enterText(month);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.enterText(year);
        Phone.press(Phone.SOFT_LEFT);
    }

    /** The account's e-mail shown from the server and changed there. */
    @Test
    public void t7_email() throws Exception {
        Phone.press(Phone.SOFT_LEFT);
        backToList();
        menu(96);
        Phone.waitForText("old@mail.example", 10000);
        Phone.press(Phone.FIRE);
        Phone.enterText("new@mail.example");
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForText("Les nouveaux paramètres de l’e-mail ont été enregistrés.", 10000);
        try (XmppPeer self = XmppPeer.login(me, "pw")) {
            assertEquals("new@mail.example", self.iq("get", null, "<query xmlns='jabber:iq:register'/>").find("email").text());
        }
    }
}
