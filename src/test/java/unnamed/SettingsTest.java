package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.quabedor.Quabedor;

/**
 * The settings pages, the data counter, templates and About, reached from the main menu as a user does.
 * "In force after a restart" is checked on what a restart reads: the record store (RecordStorage.loadSettings ...).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
    static String me;

    @BeforeClass
    public static void logIn() throws Exception {
        me = Harness.uniqueName("me");
        try (XmppPeer self = XmppPeer.register(me, "pw")) {
            // Bob, never online, is an offline contact in the group "Amis"
            self.iq("set", null, "<query xmlns='jabber:iq:roster'><item jid='" + Harness.uniqueName("bob") + "@"
                    + XmppPeer.DOMAIN + "' name='Bob'><group>Amis</group></item></query>");
        }
        Phone.logIn(me, "pw");
        Harness.waitUntil("the main list", 30000, () -> {
            String t = Phone.screenText();
            if (t.startsWith("Question") && t.endsWith("Non")) Phone.press(Phone.SOFT_RIGHT);
            return t.contains("Amis (0/1)");
        });
    }

    /** The contact list options change the main list at once and are stored. */
    @Test
    public void t1_contactListOptions() {
        openMenuOf("Amis");
        choose("Ouvrir");
        assertTrue(Phone.waitForText("Bob", 5000).contains("Salles de discussion"));
        menu("Paramètres", "Paramètres de l’application", "Liste des contacts");
        Phone.waitForText("Masquer les contacts hors", 5000);
        Phone.press(Phone.FIRE); // hide offline contacts
        for (int i = 0; i < 5; i++) Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // hide the rooms group
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // hide the phonebook group
        Phone.press(Phone.SOFT_LEFT);
        String list = Phone.waitForText("Amis (0/1)", 5000);
        assertFalse(list, list.contains("Bob") || list.contains("Salles de discussion") || list.contains("Répertoire"));
        AppSettings stored = RecordStorage.loadSettings();
        assertTrue(stored.hideOfflineContacts && stored.hideChatRooms && stored.hideDirectories && !stored.sortByCommunity);
    }

    /** The large fonts for the application and the main menu are used at once and stored. */
    @Test
    public void t2_fonts() {
        menu("Paramètres", "Paramètres de l’application", " Afficher");
        Phone.waitForText("Taille de police du menu", 5000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // application: Grande
        for (int i = 0; i < 3; i++) Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // main menu: Grande
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForText("Amis", 5000);
        AppSettings stored = RecordStorage.loadSettings();
        assertEquals(3, stored.fontSize);
        assertEquals(3, stored.menuFontSize);
        assertEquals(3, BaseScreen.getFontSize());
        assertEquals(3, MediaPlayerHelper.getMenuFontSize());
    }

    /** HTTP is stored for the next connection; the data counter shows the traffic and "Réinitialiser" clears and stores it. */
    @Test
    public void t3_connectionTypeAndDataCounter() {
        menu("Paramètres", "Paramètres de l’application", "Connexion", "Type de connexion");
        Phone.waitForText("prochaine connexion", 5000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(2, RecordStorage.loadSettings().startupMode);
        menu("Paramètres", "Paramètres de l’application", "Connexion", "Compteur de données");
        String page = Phone.waitForText("Reçus", 5000);
        assertFalse(page, page.contains("Envoyés : 0.0 kB") || page.contains("Reçus : 0.0 kB"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForText("réinitialiser les compteurs", 5000);
        Phone.press(Phone.SOFT_LEFT);
        page = Phone.waitForText("Reçus", 5000);
        assertTrue(page, page.contains("Envoyés : 0.0 kB") && page.contains("Reçus : 0.0 kB"));
        TimedCounter stored = RecordStorage.loadByteCount();
        assertTrue(stored.total == 0 && stored.count == 0 && stored.startTime > System.currentTimeMillis() - 60000);
        Phone.press(Phone.SOFT_RIGHT);
    }

    /** A template is added, one deleted, then all; the cleared list stays cleared over the next log-in. */
    @Test
    public void t4_templates() throws Exception {
        menu("Paramètres", "Paramètres de l’application", "Modèles");
        Phone.waitForText("Bonjour, comment ça va ?", 5000);
        menu("Ajouter un nouveau modèle");
        Phone.enterText("Rendez-vous à 8h");
        Phone.waitForText("Rendez-vous à 8h", 5000);
        assertEquals(5, RecordStorage.loadTemplates().size());
        menu("Supprimer"); // the selected one, the newest
        Phone.press(Phone.SOFT_LEFT);
        Harness.waitUntil("the template deleted", 5000, () -> !Phone.screenText().contains("Rendez-vous"));
        assertEquals(4, RecordStorage.loadTemplates().size());
        menu(" Supprimer tout");
        Phone.press(Phone.SOFT_LEFT);
        Harness.waitUntil("all templates deleted", 5000, () -> !Phone.screenText().contains("Bonjour"));
        // the log-in adds the default templates only to a phone that never had any
        TimedCounter counter = Phone.app().getStatistics();
        int sent = counter.total;
        Phone.onEventThread(() -> Phone.app().toggleNetwork(false, true));
        Harness.waitUntil("logged in again", 30000, () -> counter.total > sent + 300 && Phone.app().isRunning());
        Thread.sleep(500);
        Vector templates = RecordStorage.loadTemplates();
        assertTrue(String.valueOf(templates), templates != null && templates.isEmpty());
    }

    /** The incoming-call sound is previewed while set; the sound and vibration levels are stored. */
    @Test
    public void t5_notifications() {
        menu("Paramètres", "Paramètres de l’application", "Paramètres de Notification", "Appel entrant");
        Phone.waitForText("Vibration", 5000);
        Phone.press(Phone.RIGHT); // sound 7 -> 8, played
        assertEquals("call", Phone.app().getMediaHelper().getFileName());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT); // vibration 8 -> 7
        Phone.press(Phone.SOFT_LEFT);
        AppSettings stored = RecordStorage.loadSettings();
        assertEquals(80, stored.callSoundVolume);
        assertEquals(1400, stored.callVibration);
    }

    /** About shows the copyright and the device. */
    @Test
    public void t6_about() throws Exception {
        menu("Paramètres", "Paramètres de l’application", "À propos Quabedor");
        String page = Phone.waitForText("Copyright:", 5000);
        assertTrue(page, page.contains(Quabedor.getInstance().getAppProperty("Copyright")));
        assertTrue(page, page.contains(Quabedor.getVendor() + " - " + Quabedor.getModel()));
        Phone.press(Phone.SOFT_RIGHT);
    }

    /** The byte counters are not crossed: a large incoming message counts as received, not as sent. */
    @Test
    public void t7_receivedBytesCountAsReceived() throws Exception {
        TimedCounter counter = Phone.app().getStatistics();
        int sent = counter.total, received = counter.count;
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < 400; i++) body.append("0123456789");
        try (XmppPeer carol = XmppPeer.register(Harness.uniqueName("carol"), "pw")) {
            carol.send("<message to='" + me + "@" + XmppPeer.DOMAIN + "/Talkwave_MIDP' type='normal'><body>" + body + "</body></message>");
            Harness.waitUntil("the message counted", 10000, () -> counter.count - received >= 4000);
        }
        assertTrue(counter.total - sent < 4000);
    }

    /** Back to the main list, as after "Précédent". */
    static void home() {
        if (Phone.current() instanceof javax.microedition.lcdui.TextBox) Phone.command(javax.microedition.lcdui.Command.CANCEL);
        while (openMenu() != null) Phone.press(Phone.SOFT_RIGHT);
        Phone.onEventThread(() -> Phone.app().showNextView());
        Phone.waitForText("Amis", 5000);
    }

    /** Opens the menu of the screen and picks the entries of path, one per menu level. */
    static void menu(String... path) {
        if (path[0].equals("Paramètres")) home();
        Phone.press(Phone.SOFT_LEFT);
        for (String label : path) choose(label);
    }

    static MenuList openMenu() {
        BaseScreen s = Phone.screen();
        if (s.menuStack != null && !s.menuStack.empty()) return (MenuList) s.menuStack.peek();
        if (s.dialogStack != null && !s.dialogStack.empty()) return (MenuList) s.dialogStack.peek();
        return s.menuOpen ? s.mainMenu : null;
    }

    /** Moves down the open menu to the entry starting with label and picks it. */
    static void choose(String label) {
        MenuList m = openMenu();
        assertNotNull("no menu open for " + label, m);
        for (int i = 0; i < m.items.length; i++) {
            if (m.items[m.selectedIndex].label.startsWith(label)) {
                Phone.press(Phone.FIRE);
                return;
            }
            Phone.press(Phone.DOWN);
        }
        fail("no entry " + label);
    }

    /** Moves down the main list to the entry named title and presses FIRE on it. */
    static void openMenuOf(String title) {
        ContactListView list = (ContactListView) Phone.screen().components[0];
        for (int i = 0; i < 10; i++) {
            Object item = list.getSelectedItem();
            if (item instanceof Widget && ((Widget) item).label.equals(title)) {
                Phone.press(Phone.FIRE);
                return;
            }
            Phone.press(Phone.DOWN);
        }
        fail("no entry " + title);
    }
}
