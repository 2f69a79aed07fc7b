package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Chat, text messages, inbox, templates and the new-message notification, with two other users (Bob, Carol). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessagingTest {
    static XmppPeer bob, carol;
    static String me;
    static final List<Integer> vibrations = new Vector<>();

    @BeforeClass
    public static void logIn() throws Exception {
        me = Harness.uniqueName("me") + "@" + XmppPeer.DOMAIN;
        bob = XmppPeer.register(Harness.uniqueName("bob"), "pw");
        carol = XmppPeer.register(Harness.uniqueName("carol"), "pw");
        bob.send("<presence/>");
        carol.send("<presence/>");
        try (XmppPeer self = XmppPeer.register(me.split("@")[0], "pw")) {
            self.send("<presence/>");
            for (XmppPeer p : new XmppPeer[] {bob, carol}) {
                self.iq("set", null, "<query xmlns='jabber:iq:roster'><item jid='" + p.jid() + "' name='"
                        + (p == bob ? "Bob" : "Carol") + "'><group>Amis</group></item></query>");
                self.befriend(p);
            }
            Harness.waitUntil("both subscriptions", 10000, () -> self.iq("get", null, "<query xmlns='jabber:iq:roster'/>")
                    .toString().split("subscription='both'").length == 3);
        }
        Phone.logIn(me.split("@")[0], "pw");
        // the first-run questions (phone number, other networks, profile) are answered "Non"
        Harness.waitUntil("the main list", 30000, () -> {
            String t = Phone.screenText();
            if (t.startsWith("Question") && t.endsWith("Non")) Phone.press(Phone.SOFT_RIGHT);
            return t.contains("Amis (2/2)");
        });
        // the phone's vibrator, observed: MicroEmulator's device with vibrate recorded
        final Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
                (proxy, m, args) -> {
                    if (m.getName().equals("vibrate")) vibrations.add((Integer) args[0]);
                    return m.invoke(device, args);
                }));
    }

    @AfterClass
    public static void close() {
        bob.close();
        carol.close();
    }

    /** Chats with typing states, two conversations, switching between them, closing one. */
    @Test
    public void t1_chat() {
        home();
        openMenuOf("Amis");
        choose("Ouvrir");
        openMenuOf("Bob");
        choose("Démarrer une discussion");
        Phone.enterText("Bonjour Bob");
        bob.waitFor("<body xmlns='jabber:client'>Bonjour Bob</body>", 10000);
        bob.send("<message to='" + me + "' type='chat'><composing xmlns='http://jabber.org/protocol/chatstates'/></message>");
        Phone.waitForText("Bob est en train d’écrire", 10000);
        bob.send("<message to='" + me + "' type='chat'><body>Salut toi</body><active xmlns='http://jabber.org/protocol/chatstates'/></message>");
        Phone.waitForText("Salut toi", 10000);

        Phone.press(Phone.SOFT_LEFT);
        choose("Retour à la liste des contacts");
        openMenuOf("Carol");
        choose("Démarrer une discussion");
        Phone.enterText("Bonjour Carol");
        carol.waitFor("Bonjour Carol", 10000);
        String text = Phone.waitForText("Bonjour Carol", 5000);
        assertTrue(text, lines(text).contains("Bob") && lines(text).contains("Carol"));

        Phone.press(Phone.SOFT_LEFT);
        choose("Retour à la liste des contacts");
        Phone.press(Phone.SOFT_LEFT);
        choose("Aller à l’écran des discussions");
        Phone.waitForText("Bonjour Carol", 5000);
        Phone.press(Phone.LEFT);
        Phone.waitForText("Salut toi", 5000);
        Phone.press(Phone.SOFT_LEFT);
        choose("Fermer cette discussion");
        text = Phone.waitForText("Bonjour Carol", 5000);
        assertFalse(text, lines(text).contains("Bob"));
    }

    /** An emoticon from "Choisir une émoticône" (drawn as an image in the chat), a template from "Choisir un modèle". */
    @Test
    public void t2_emoticonAndTemplate() {
        home();
        openMenuOf("Carol");
        choose("Continuer la discussion|Démarrer une discussion");
        if (!(Phone.current() instanceof TextBox)) Phone.press(Phone.SOFT_RIGHT); // "Discuter"
        Harness.waitUntil("the text box", 5000, () -> Phone.current() instanceof TextBox);
        TextBox box = (TextBox) Phone.current();
        Phone.onEventThread(() -> box.setString("Coucou "));
        command("Insérer une émoticône");
        Phone.waitForText("Choisir une émoticône", 5000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // "Rire"
        Harness.waitUntil("the text box back", 5000, () -> Phone.current() == box);
        assertEquals("Coucou :D", box.getString());
        command("OK");
        carol.waitFor("Coucou :D", 10000);
        String text = Phone.waitForText("Coucou", 5000);
        assertFalse("the emoticon is an image: " + text, text.contains(":D"));

        Phone.press(Phone.SOFT_RIGHT); // "Discuter"
        Harness.waitUntil("the text box", 5000, () -> Phone.current() == box || Phone.current() instanceof TextBox);
        TextBox box2 = (TextBox) Phone.current();
        command("Utiliser un modèle");
        text = Phone.waitForText("Choisir un modèle", 5000);
        assertTrue(text, text.contains("Bonjour, comment ça va ?") && text.contains("Envoie-moi un e-mail. Merci !"));
        Phone.press(Phone.FIRE);
        Harness.waitUntil("the text box back", 5000, () -> Phone.current() == box2);
        String template = box2.getString();
        assertTrue(template, text.replace("\n", " ").contains(template.trim()) && template.length() > 10);
        command("OK");
        carol.waitFor(template.trim(), 10000);

        // a template sent from the chat's menu: the chat shows again
        Phone.press(Phone.SOFT_LEFT);
        choose("Envoyer un modèle");
        Phone.waitForText("Choisir un modèle", 5000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        carol.waitFor("Je suis dans ma voiture", 10000);
        Harness.waitUntil("the chat", 5000, () -> Phone.screen() instanceof ConversationScreen);
    }

    /** A text message to one contact, to a group and to chosen contacts (the server's multicast), copies in the sent items; an empty one is not sent. */
    @Test
    public void t3_textMessages() {
        home();
        openMenuOf("Bob");
        choose("Envoyer text message");
        Phone.enterText("Texte pour Bob");
        Phone.waitForText("Votre message a été envoyé.", 5000);
        assertEquals("normal", bob.waitFor("Texte pour Bob", 10000).attr("type"));
        Phone.press(Phone.SOFT_LEFT);

        openMenuOf("Bob");
        choose("Envoyer text message");
        Phone.enterText("");
        Phone.waitForText("Amis (2/2)", 5000);

        openMenuOf("Amis");
        choose("Envoyer un message groupé");
        Phone.waitForText("Message de groupe à Amis", 5000);
        Phone.enterText("Pour le groupe");
        Phone.waitForText("Votre message a été envoyé.", 5000);
        for (XmppPeer p : new XmppPeer[] {bob, carol}) {
            XmppPeer.Stanza m = p.waitFor("Pour le groupe", 10000);
            assertNotNull(m.toString(), m.find("addresses"));
        }
        Phone.press(Phone.SOFT_LEFT);

        openMenuOf("Messages");
        choose("Envoyer text message");
        Phone.waitForText("Choisir des contacts", 5000);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT); // "Suivant"
        Phone.enterText("Aux choisis");
        bob.waitFor("Aux choisis", 10000);
        carol.waitFor("Aux choisis", 10000);
        Phone.press(Phone.SOFT_LEFT);

        openMenuOf("Messages");
        choose("Éléments envoyés");
        String text = Phone.waitForText("Messages envoyés", 5000);
        assertTrue(text, text.contains("Bob") && text.contains("Groupe Amis") && text.contains("Plusieurs contacts"));
        assertEquals(3, RecordStorage.loadMessages(2, false).size());
    }

    /** The inbox: unread counts, open a long message, reply, forward, folders, delete one, delete all; the store keeps them. */
    @Test
    public void t4_inbox() {
        home();
        StringBuilder longText = new StringBuilder("Long message");
        while (longText.length() < 300) longText.append(" et encore");
        bob.send("<message to='" + me + "' type='normal'><body>" + longText + "</body></message>");
        Harness.waitUntil("Bob's message", 10000, () -> RecordStorage.countUnread(1) == 1);
        carol.send("<message to='" + me + "' type='normal'><body>De Carol</body></message>");
        Phone.waitForText("Vous avez reçu 2 messages(s)", 10000);
        Phone.waitForText("Messages (2)", 5000);
        Phone.press(Phone.SOFT_LEFT); // "Voir": the text messages folder
        Phone.waitForText("Boîte de réception (Messages", 5000);
        // the store the next start reads: both messages, unread
        assertEquals(2, RecordStorage.countUnread(1));

        openMessage("Long message");
        assertEquals(1, RecordStorage.countUnread(1));
        Phone.press(Phone.SOFT_LEFT);
        choose("Répondre");
        choose("Envoyer un message");
        Phone.enterText("Ma réponse");
        assertEquals("normal", bob.waitFor("Ma réponse", 10000).attr("type"));
        Phone.press(Phone.SOFT_LEFT);

        home();
        openMenuOf("Messages");
        choose("Boîte de réception");
        Phone.waitForText("Boîte de réception (Tout)", 5000);
        openMessage("Long message");
        Phone.press(Phone.SOFT_LEFT);
        choose("Suivant");
        Phone.waitForText("À qui voulez-vous transférer ce message ?", 5000);
        Phone.press(Phone.FIRE); // Carol
        Phone.press(Phone.SOFT_LEFT); // "Envoyer"
        carol.waitFor("et encore et encore", 10000);
        Phone.press(Phone.SOFT_LEFT);

        Phone.waitForText("Boîte de réception (Messages", 5000);
        Phone.press(Phone.SOFT_LEFT);
        choose("faire apparaître");
        choose("Messages Buzz");
        Harness.waitUntil("the empty Buzz folder", 5000, () -> !Phone.screenText().contains("Carol"));
        Phone.press(Phone.SOFT_LEFT);
        choose("faire apparaître");
        choose("Messages texte");
        Phone.waitForText("Carol", 5000);
        Phone.press(Phone.SOFT_LEFT);
        choose("Supprimer");
        Phone.press(Phone.SOFT_LEFT); // "Oui"
        Harness.waitUntil("one message left", 5000, () -> RecordStorage.loadMessages(1, false).size() == 1);
        Phone.press(Phone.SOFT_LEFT);
        choose(" Supprimer tout");
        Phone.press(Phone.SOFT_LEFT); // "Oui"
        assertNull(RecordStorage.loadMessages(1, false));
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.screenText().contains("faire apparaître"));
    }

    /** A new message plays the sound and vibrates as the notification settings say; set to 0, neither. */
    @Test
    public void t5_notification() throws Exception {
        home();
        vibrations.clear();
        final boolean[] played = {false};
        bob.send("<message to='" + me + "' type='normal'><body>Ding</body></message>");
        Harness.waitUntil("the sound and the vibration", 10000,
                () -> (played[0] |= "chat".equals(Phone.app().getMediaHelper().getFileName())) && vibrations.contains(800));

        AppSettings settings = Phone.app().getDefaultEntry();
        settings.messageSoundVolume = 0;
        settings.messageVibration = 0;
        vibrations.clear();
        java.lang.reflect.Field player = MediaPlayerHelper.class.getDeclaredField("player");
        player.setAccessible(true);
        Thread.sleep(1500); // the sound (1 s) ends
        Object before = player.get(null);
        bob.send("<message to='" + me + "' type='normal'><body>Silence</body></message>");
        Harness.waitUntil("the message", 10000, () -> RecordStorage.countUnread(1) == 2);
        Thread.sleep(500);
        assertSame("no sound loaded", before, player.get(null));
        assertTrue(vibrations.toString(), vibrations.isEmpty());
    }

    /** Forwarding a message from one's only contact: the notice that no contact is left shows, not a blank screen. */
    @Test
    public void t6_noOtherContact() throws Exception {
        Phone.waitForText("Vous avez reçu", 5000); // the notification case's messages
        Phone.press(Phone.SOFT_LEFT); // "Voir"
        home();
        openMenuOf("Carol");
        choose("Autres actions");
        choose("Supprimer un contact");
        Phone.press(Phone.SOFT_LEFT); // "Oui"
        Phone.waitForText("Amis (1/1)", 10000);
        bob.send("<message to='" + me + "' type='normal'><body>Pour toi seul</body></message>");
        Phone.waitForText("Vous avez reçu", 10000);
        Phone.press(Phone.SOFT_LEFT); // "Voir"
        Phone.waitForText("Boîte de réception (Messages", 5000);
        Phone.press(Phone.UP); // the newest, at the bottom
        Phone.press(Phone.FIRE);
        Phone.waitForText("Pour toi seul", 5000);
        Phone.press(Phone.SOFT_LEFT);
        choose("Suivant");
        Phone.waitForText("Il n’y a aucun contact à qui vous pouvez transférer ce message.", 5000);
    }

    /** In a folder, opens the messages from the top until the one whose text starts with start shows. */
    static void openMessage(String start) {
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.FIRE);
            if (Phone.waitForText("Précédent", 5000).contains("\n" + start)) return;
            Phone.press(Phone.SOFT_RIGHT);
            Phone.press(Phone.DOWN);
        }
        fail("no message " + start);
    }

    static List<String> lines(String text) {
        return java.util.Arrays.asList(text.split("\n"));
    }

    /** The main list, as after "Précédent" from every screen. */
    static void home() {
        if (Phone.current() instanceof TextBox) Phone.command(Command.CANCEL);
        while (menu() != null) Phone.press(Phone.SOFT_RIGHT);
        Phone.onEventThread(() -> Phone.app().showNextView());
        Phone.waitForText("Amis (2/2)", 5000);
    }

    /** Moves down the main list to the entry named title (a fixed row, a group or a contact) and opens its menu. */
    static void openMenuOf(String title) {
        ContactListView list = (ContactListView) Phone.screen().components[0];
        for (int i = 0; i < 15; i++) {
            Object item = list.getSelectedItem();
            String name = item instanceof ContactGroup ? ((ContactGroup) item).label
                    : item instanceof RosterContact ? ((RosterContact) item).displayName : String.valueOf(item);
            if (name.startsWith(title)) {
                Phone.press(Phone.FIRE);
                return;
            }
            Phone.press(Phone.DOWN);
        }
        fail("no entry " + title + " in " + Phone.screenText());
    }

    /** The menu the user sees on top: a submenu, a popup menu, or the screen's menu. */
    static MenuList menu() {
        BaseScreen s = Phone.screen();
        if (s.menuStack != null && !s.menuStack.empty()) return (MenuList) s.menuStack.peek();
        if (s.dialogStack != null && !s.dialogStack.empty()) return (MenuList) s.dialogStack.peek();
        return s.menuOpen ? s.mainMenu : s.altMenuOpen ? s.altMenu : null;
    }

    /** Moves the selection of the open menu to the entry starting with label (or one of "a|b"; disabled entries cannot be reached) and picks it. */
    static void choose(String label) {
        MenuList m = menu();
        assertNotNull("no menu open for " + label, m);
        for (int i = 0; i < m.items.length; i++) {
            for (String one : label.split("\\|")) if (m.items[m.selectedIndex].label.startsWith(one)) {
                Phone.press(Phone.FIRE);
                return;
            }
            Phone.press(Phone.DOWN);
        }
        StringBuilder b = new StringBuilder();
        for (MenuItem it : m.items) b.append(it.label).append(it.enabled ? "" : " (off)").append("; ");
        fail("no enabled entry " + label + " in " + b);
    }

    /** Fires the command of the shown text box whose label starts with label. */
    static void command(String label) {
        Displayable d = Phone.current();
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            for (Object o : (Vector<?>) m.invoke(d)) {
                Command c = (Command) o;
                if (c.getLabel().startsWith(label)) {
                    Phone.onEventThread(() -> org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, d));
                    Phone.sync();
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        fail("no command " + label + " on " + d);
    }
}
