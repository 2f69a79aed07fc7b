package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Chat rooms (conference.talkwave.example) and ad-hoc group chat, with two other users (Bob, Carol). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatRoomsTest {
    static final String CONF = "conference." + XmppPeer.DOMAIN;
    static XmppPeer bob, carol;
    static String me;

    @BeforeClass
    public static void logIn() throws Exception {
        me = Harness.uniqueName("me");
        bob = XmppPeer.register(Harness.uniqueName("bob"), "pw");
        carol = XmppPeer.register(Harness.uniqueName("carol"), "pw");
        // Quabedor users: their presence announces group chat in the caps extensions
        for (XmppPeer p : new XmppPeer[] {bob, carol}) {
            p.send("<presence><c xmlns='http://jabber.org/protocol/caps' node='quabedor:caps' ver='0.9.5' ext='groupchat-v1'/></presence>");
        }
        try (XmppPeer self = XmppPeer.register(me, "pw")) {
            self.send("<presence/>");
            for (XmppPeer p : new XmppPeer[] {bob, carol}) {
                self.iq("set", null, "<query xmlns='jabber:iq:roster'><item jid='" + p.jid() + "' name='"
                        + (p == bob ? "Bob" : "Carol") + "'><group>Amis</group></item></query>");
                self.befriend(p);
            }
        }
        Phone.logIn(me, "pw");
        Phone.toMainMenu(30000);
        Phone.waitForText("Amis (2/2)", 10000);
    }

    @AfterClass
    public static void close() {
        bob.close();
        carol.close();
    }

    /** "Rechercher des salons de discussion" pages the rooms that exist (name, users/max), private ones optional. */
    @Test
    public void t1_listAndSearchRooms() {
        String prefix = Harness.uniqueName("find");
        peerRoom(bob, prefix + "a", null);
        peerRoom(bob, prefix + "b", "pw2");
        home();
        row("Salles de discussion");
        MessagingTest.choose("Répertorier tous les salons");
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForText("salons trouvés", 10000);
        home();
        row("Salles de discussion");
        MessagingTest.choose("Rechercher des salons");
        Phone.press(Phone.FIRE);
        Phone.enterText(prefix);
        Phone.press(Phone.SOFT_LEFT);
        String text = Phone.waitForText("Salon 1-2 sur 2 salons trouvés", 10000);
        assertTrue(text, text.contains(prefix + "a (1/25)") && text.contains(prefix + "b (1/25)"));
        Phone.press(Phone.SOFT_RIGHT); // "Précédent": the search form again
        Phone.press(Phone.FIRE);
        Phone.enterText(prefix);
        Phone.press(Phone.DOWN); // "Ne pas afficher les salons privés"
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        text = Phone.waitForText("Salon 1 sur 1 Salons trouvés", 10000);
        assertFalse(text, text.contains(prefix + "b"));
    }

    /** A public and a password-protected room created, Bob's private room entered with its password, left; visited rooms listed and cleared. */
    @Test
    public void t2_createEnterLeaveRooms() {
        String pub = "Pub" + Harness.uniqueName("r"), priv = "Priv" + Harness.uniqueName("r"), bobs = Harness.uniqueName("bobs");
        createRoom("Créer un salon de discussion public", pub, null);
        createRoom("Créer un salon de discussion privé", priv, "sesame");
        bob.send("<presence to='" + priv.toLowerCase() + "@" + CONF + "/" + bob.user + "'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
        bob.waitFor("not-authorized", 10000);
        join(bob, priv.toLowerCase(), "sesame");

        peerRoom(bob, bobs, "pw3");
        home();
        row("Salles de discussion");
        MessagingTest.choose("Rechercher des salons");
        Phone.press(Phone.FIRE);
        Phone.enterText(bobs);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForText(bobs + " (1/25)", 10000);
        Phone.press(Phone.FIRE);
        Phone.waitForText("Veuillez saisir le mot de passe de ce salon", 10000);
        Phone.press(Phone.FIRE);
        Phone.enterText("pw3");
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForText("Les utilisateurs suivants sont actuellement dans ce salon : " + bob.user + ".", 10000);
        Phone.press(Phone.SOFT_LEFT);
        MessagingTest.choose("Quitter le salon de discussion");
        bob.waitFor(s -> "unavailable".equals(s.attr("type")) && (bobs + "@" + CONF + "/" + me).equals(s.attr("from")), 10000);

        home();
        row("Salles de discussion");
        if (MessagingTest.menu().items[0].label.startsWith("Ouvrir")) MessagingTest.choose("Ouvrir");
        else Phone.press(Phone.SOFT_RIGHT);
        String text = Phone.waitForText(bobs, 5000);
        assertTrue(text, text.contains(pub) && text.contains(priv));
        row("Salles de discussion");
        MessagingTest.choose("Effacer les salons de discussion visités");
        Harness.waitUntil("the visited rooms cleared", 5000, () -> !Phone.screenText().contains(bobs));
        assertFalse(Phone.screenText().contains(pub));
    }

    /** In a room, who joins and leaves, lines both ways, the users, a private chat and a profile from there. */
    @Test
    public void t3_inRoom() {
        String room = "Ch" + Harness.uniqueName("r");
        createRoom("Créer un salon de discussion public", room, null);
        join(bob, room.toLowerCase(), null);
        Phone.waitForText(bob.user + " vient d’entrer", 10000);
        bob.send("<message to='" + room.toLowerCase() + "@" + CONF + "' type='groupchat'><body>Bonjour le salon</body></message>");
        Phone.waitForText("Bonjour le salon", 10000);
        Phone.press(Phone.SOFT_RIGHT); // "Discuter"
        Phone.enterText("Salut Bob");
        bob.waitFor(s -> "groupchat".equals(s.attr("type")) && s.find("body") != null && s.find("body").text().equals("Salut Bob"), 10000);

        bob.iq("set", "uprofile." + XmppPeer.DOMAIN, "<profile xmlns='http://jabber.org/protocol/profile'><x xmlns='jabber:x:data' type='submit'>"
                + "<field var='locality'><value>Lyon</value></field></x></profile>");
        openRoomUser("Afficher le profil de l’utilisateur");
        Phone.waitForText("Lyon", 10000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForText("Utilisateurs du salon de discussion « " + room + " »", 5000);
        Phone.press(Phone.SOFT_RIGHT);
        openRoomUser("Démarrer une discussion privée");
        Phone.press(Phone.SOFT_RIGHT);
        Phone.enterText("En privé");
        bob.waitFor(s -> "chat".equals(s.attr("type")) && s.toString().contains("En privé"), 10000);

        Phone.press(Phone.LEFT); // back to the room's tab
        bob.send("<presence to='" + room.toLowerCase() + "@" + CONF + "/" + bob.user + "' type='unavailable'/>");
        Phone.waitForText(bob.user + " a quitté le salon", 10000);
    }

    /** The owner kicks, bans, unbans Bob and makes him moderator; kicked by Bob's room, the phone says so. */
    @Test
    public void t4_moderation() {
        String room = "Mod" + Harness.uniqueName("r"), r = room.toLowerCase();
        createRoom("Créer un salon de discussion public", room, null);
        join(bob, r, null);
        Phone.waitForText(bob.user + " vient d’entrer\n[", 10000);
        moderate("Expulser l'utilisateur");
        bob.waitFor("code='307'", 10000);
        Phone.waitForText("L'utilisateur(-rice) " + bob.user + " a été expulsé(e) de ce salon", 10000);
        join(bob, r, null);
        Phone.waitForText(bob.user + " vient d’entrer\n[", 10000); // the last line of the room
        moderate("Bloquer l'utilisateur");
        bob.waitFor("code='301'", 10000);
        Phone.waitForText(bob.user + " a été banni(e) de ce salon", 10000);
        bob.send("<presence to='" + r + "@" + CONF + "/" + bob.user + "'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
        bob.waitFor("forbidden", 10000);
        moderate("Débloquer l'utilisateur");
        Harness.waitUntil("Bob back in the room", 10000, () -> {
            bob.send("<presence to='" + r + "@" + CONF + "/" + bob.user + "'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
            return bob.waitFor(s -> s.name.equals("presence") && (r + "@" + CONF + "/" + bob.user).equals(s.attr("from")), 5000)
                    .attr("type") == null;
        });
        Phone.waitForText(bob.user + " vient d’entrer\n[", 10000);
        moderate("Accorder des privilèges");
        bob.waitFor(s -> (r + "@" + CONF + "/" + bob.user).equals(s.attr("from")) && s.find("item") != null
                && "moderator".equals(s.find("item").attr("role")), 10000);
        Phone.waitForText(bob.user + " est devenu(e) modérateur(-rice) de ce salon", 10000);

        String bobs = Harness.uniqueName("bobk");
        peerRoom(bob, bobs, null);
        enterBySearch(bobs);
        Phone.waitForText("Les utilisateurs suivants sont actuellement dans ce salon", 10000);
        bob.iq("set", bobs + "@" + CONF, "<query xmlns='http://jabber.org/protocol/muc#admin'><item nick='" + me + "' role='none'/></query>");
        Phone.waitForText("Vous avez été expulsé(e) du salon " + bobs, 10000);
        Phone.press(Phone.SOFT_LEFT);
        assertNull("the room's tab closed", Phone.app().getChatScreen().findByName(bobs));
    }

    /** "Conférence" > "Démarrer la discussion de groupe" with Bob; Bob joins; Carol invited later; participants; Bob's invitation joined. */
    @Test
    public void t5_adHocGroupChat() {
        home();
        Phone.press(Phone.SOFT_LEFT);
        MessagingTest.choose("Conférence");
        MessagingTest.choose("Démarrer la discussion de groupe");
        Phone.waitForText("Veuillez choisir les contacts avec lesquels vous voulez discuter", 10000);
        Phone.press(Phone.FIRE); // Bob, the first
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForText("Groupe: Plusieurs contacts", 10000);
        XmppPeer.Stanza invite = bob.waitFor(s -> s.name.equals("message") && s.find("invite") != null, 10000);
        assertEquals(me + "@" + XmppPeer.DOMAIN + "/Talkwave_MIDP", invite.find("invite").attr("from"));
        String room = invite.attr("from").split("@")[0];
        join(bob, room, null);
        Phone.waitForText("Bob vient d’entrer", 10000);
        bob.send("<message to='" + room + "@" + CONF + "' type='groupchat'><body>Me voici</body></message>");
        Phone.waitForText("Me voici", 10000);

        Phone.press(Phone.SOFT_LEFT);
        MessagingTest.choose("Inviter un utilisateur");
        Phone.waitForText("Veuillez choisir les contacts que vous voulez inviter", 10000);
        Phone.press(Phone.FIRE); // Carol, the only one left
        Phone.press(Phone.SOFT_LEFT);
        carol.waitFor(s -> s.name.equals("message") && s.find("invite") != null && s.attr("from").startsWith(room + "@"), 10000);
        join(carol, room, null);
        Phone.waitForText("Carol vient d’entrer", 10000);
        Phone.press(Phone.SOFT_LEFT);
        MessagingTest.choose("Afficher les participants");
        String text = Phone.waitForText("Participants à cette discussion de groupe", 10000);
        assertTrue(text, text.contains("Bob") && text.contains("Carol"));
        Phone.press(Phone.SOFT_LEFT);

        String bobs = Harness.uniqueName("grp");
        join(bob, bobs, null);
        bob.iq("set", bobs + "@" + CONF, "<query xmlns='http://jabber.org/protocol/muc#owner'><x xmlns='jabber:x:data' type='submit'/></query>");
        home(); // invited while on the main list, the group chat joined is shown
        bob.send("<message to='" + bobs + "@" + CONF + "'><x xmlns='http://jabber.org/protocol/muc#user'><invite to='" + me + "@"
                + XmppPeer.DOMAIN + "'/></x></message>");
        Phone.waitForText("Bob vous a invité(e) à ce groupe de discussion.", 10000);
        bob.waitFor(s -> s.name.equals("presence") && (bobs + "@" + CONF + "/" + me).equals(s.attr("from")), 10000);
        bob.send("<message to='" + bobs + "@" + CONF + "' type='groupchat'><body>Et ensuite</body></message>");
        Phone.waitForText("Et ensuite", 10000);
    }

    /** The join errors the rooms rest on: a refused name, a taken name, a wrong password, a ban, each with the code's message. */
    @Test
    public void t6_roomErrors() {
        home();
        row("Salles de discussion");
        MessagingTest.choose("Créer un salon de discussion public");
        Phone.press(Phone.FIRE);
        Phone.enterText("a b");
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForText("Le nom du salon contient des caractères non valables", 5000);
        Phone.press(Phone.SOFT_LEFT);

        String taken = Harness.uniqueName("taken");
        peerRoom(bob, taken, null);
        bob.send("<presence to='" + taken + "@" + CONF + "/" + bob.user + "' type='unavailable'/>");
        bob.waitFor(s -> "unavailable".equals(s.attr("type")) && s.attr("from").startsWith(taken + "@"), 10000);
        Phone.press(Phone.FIRE);
        Phone.enterText(taken);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForText("Un salon de discussion nommé « " + taken + " » existe déjà", 10000);
        String busy = Harness.uniqueName("busy"); // taken while Bob is in it: the phone leaves it again
        peerRoom(bob, busy, null);
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.FIRE);
        Phone.enterText(busy);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForText("Un salon de discussion nommé « " + busy + " » existe déjà", 10000);
        bob.waitFor(s -> "unavailable".equals(s.attr("type")) && (busy + "@" + CONF + "/" + me).equals(s.attr("from")), 10000);

        String locked = Harness.uniqueName("lock");
        peerRoom(bob, locked, "pw4");
        enterBySearch(locked);
        Phone.waitForText("Veuillez saisir le mot de passe de ce salon", 10000);
        Phone.press(Phone.FIRE);
        Phone.enterText("faux");
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForText("Le mot de passe que vous avez utilisé est incorrect", 10000);

        String closed = Harness.uniqueName("ban");
        peerRoom(bob, closed, null);
        bob.iq("set", closed + "@" + CONF, "<query xmlns='http://jabber.org/protocol/muc#admin'><item jid='" + me + "@"
                + XmppPeer.DOMAIN + "' affiliation='outcast'/></query>");
        enterBySearch(closed);
        Phone.waitForText("Il semble que vous ne pouvez pas accéder à ce salon", 10000);
    }

    /** The main list, as after "Retour à la liste des contacts". */
    static void home() {
        if (Phone.current() instanceof TextBox) Phone.command(Command.CANCEL);
        while (MessagingTest.menu() != null) Phone.press(Phone.SOFT_RIGHT);
        Phone.onEventThread(() -> Phone.app().showNextView());
        Harness.waitUntil("the main list", 5000, () -> Phone.screen() instanceof MainMenuScreen);
    }

    /** Moves down the main list to the row named title (a fixed row, a list, a room, a contact) and presses it. */
    static void row(String title) {
        ContactListView list = (ContactListView) Phone.screen().components[0];
        for (int i = 0; i < 20; i++) {
            Object item = list.getSelectedItem();
            String name = item instanceof Widget ? ((Widget) item).label : item instanceof ChatRoom ? ((ChatRoom) item).name
                    : item instanceof RosterContact ? ((RosterContact) item).displayName : String.valueOf(item);
            if (name.startsWith(title)) {
                Phone.press(Phone.FIRE);
                return;
            }
            Phone.press(Phone.DOWN);
        }
        fail("no row " + title + " in " + Phone.screenText());
    }

    /** Creates a room from the "Salles de discussion" menu (with a password for a private one) and waits for its chat. */
    static void createRoom(String menuEntry, String name, String password) {
        home();
        row("Salles de discussion");
        MessagingTest.choose(menuEntry);
        Phone.press(Phone.FIRE);
        Phone.enterText(name);
        Phone.press(Phone.SOFT_LEFT);
        if (password != null) {
            Phone.waitForText("Veuillez saisir un mot de passe", 10000);
            Phone.press(Phone.FIRE);
            Phone.enterText(password);
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            Phone.enterText(password);
            Phone.press(Phone.SOFT_LEFT);
        }
        Phone.waitForText("[" + name + "]", 10000);
    }

    /** Enters a room found by "Rechercher des salons de discussion" (the first result). */
    static void enterBySearch(String name) {
        home();
        row("Salles de discussion");
        MessagingTest.choose("Rechercher des salons");
        Phone.press(Phone.FIRE);
        Phone.enterText(name);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForText(name + " (", 10000);
        Phone.press(Phone.FIRE);
    }

    /** In a room: "Afficher les utilisateurs du salon de discussion", Bob picked, then the given entry of his menu. */
    static void openRoomUser(String entry) {
        Phone.press(Phone.SOFT_LEFT);
        MessagingTest.choose("Afficher les utilisateurs du salon");
        String text = Phone.waitForText(bob.user, 10000);
        if (text.indexOf(me + "\n") < text.indexOf(bob.user + "\n")) Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        MessagingTest.choose(entry);
    }

    /** In the owner's room: "Gérer le salon" > entry, Bob (the only user listed) and the left soft key. */
    static void moderate(String entry) {
        Phone.press(Phone.SOFT_LEFT);
        MessagingTest.choose("Gérer le salon");
        MessagingTest.choose(entry);
        Phone.waitForText("Utilisateur(s) disponible(s)", 10000);
        Phone.press(Phone.SOFT_LEFT);
    }

    /** The peer enters a room (creating it if new), with an optional password, and waits for its own presence. */
    static void join(XmppPeer p, String room, String password) {
        p.send("<presence to='" + room + "@" + CONF + "/" + p.user + "'><x xmlns='http://jabber.org/protocol/muc'>"
                + (password == null ? "" : "<password>" + password + "</password>") + "</x></presence>");
        p.waitFor(s -> s.name.equals("presence") && (room + "@" + CONF + "/" + p.user).equals(s.attr("from")) && s.attr("type") == null, 10000);
    }

    /** The peer creates a public room with 25 places (and a password if given) and stays in it. */
    static void peerRoom(XmppPeer p, String room, String password) {
        join(p, room, null);
        p.iq("set", room + "@" + CONF, "<query xmlns='http://jabber.org/protocol/muc#owner'><x xmlns='jabber:x:data' type='submit'>"
                + "<field var='FORM_TYPE'><value>http://jabber.org/protocol/muc#roomconfig</value></field>"
                + "<field var='muc#roomconfig_publicroom'><value>1</value></field>"
                + "<field var='muc#roomconfig_persistentroom'><value>1</value></field>"
                + "<field var='muc#roomconfig_maxusers'><value>25</value></field>"
                + (password == null ? "" : "<field var='muc#roomconfig_roomsecret'><value>" + password + "</value></field>")
                + "</x></query>");
    }
}
