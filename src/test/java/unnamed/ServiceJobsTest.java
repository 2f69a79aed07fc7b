package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Buzz, calls, phone number, phone book, SMS invitations, communities, update check, password by SMS, web
 * links and custom content, against the service's stand-ins (stubs/prosody), with one other user, Bob.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServiceJobsTest {
    static final String BUZZ = "buzz." + XmppPeer.DOMAIN, VALIDATE = "validate." + XmppPeer.DOMAIN;
    static final File DATA = new File(new File(System.getProperty("jdk.net.hosts.file")).getParent(), "prosody");
    /** Bob's phone number, unique to the run (the server keeps earlier runs' numbers). */
    static final String BOB_NUMBER = "+336" + String.format("%08d", System.currentTimeMillis() % 100000000L);
    static XmppPeer bob;
    static String me;

    @BeforeClass
    public static void logIn() throws Exception {
        // the run's certificate for www.talkora.example (made by start.sh)
        System.setProperty("javax.net.ssl.trustStore", new File(DATA.getParent(), "truststore.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        Files.write(new File(DATA, "ncc.txt").toPath(), "7 1 COMMUNICATION Talkwave vous connecte à vos amis...\n".getBytes("UTF-8"));
        me = Harness.uniqueName("me");
        bob = XmppPeer.register(Harness.uniqueName("bob"), "pw");
        bob.send("<presence><c xmlns='http://jabber.org/protocol/caps' node='quabedor:caps' ver='0.9.5' ext='voice-rp-v1'/></presence>");
        try (XmppPeer self = XmppPeer.register(me, "pw")) {
            for (XmppPeer p : new XmppPeer[] {self, bob}) {
                p.iq("set", VALIDATE, "<validate xmlns='http://quabedor.com/protocol/validate'><p cc='FR'>"
                        + (p == bob ? BOB_NUMBER : "+33611111111") + "</p></validate>");
                p.iq("set", null, "<query xmlns='jabber:iq:private'><quabedor xmlns='http://quabedor.com/protocol/accountsettings'>"
                        + "<allowbuzz>True</allowbuzz></quabedor></query>");
            }
            self.send("<presence/>");
            self.iq("set", null, "<query xmlns='jabber:iq:roster'><item jid='" + bob.jid() + "' name='Bob'><group>Amis</group></item></query>");
            self.befriend(bob);
            Harness.waitUntil("the subscriptions", 10000, () -> self.iq("get", null, "<query xmlns='jabber:iq:roster'/>")
                    .toString().contains("subscription='both'"));
        }
        // a Buzz while offline: fetched as unread at login
        bob.iq("set", BUZZ, "<buzz xmlns='http://quabedor.com/protocol/buzz' type='message'><recipient>" + me + "@" + XmppPeer.DOMAIN
                + "</recipient><message>Lis mon message !</message></buzz>");
        Phone.logIn(me, "pw");
        Harness.waitUntil("the main list", 30000, () -> {
            String t = Phone.screenText();
            if (t.startsWith("Question") && t.endsWith("Non") || t.startsWith("Buzz")) Phone.press(Phone.SOFT_RIGHT);
            return t.contains("Amis (1/1)") && t.endsWith("Menu");
        });
    }

    @AfterClass
    public static void close() {
        new File(DATA, "ncc.txt").delete();
        new File(DATA, "update.txt").delete();
        bob.close();
    }

    /** Unread Buzz at login (then read), a Buzz sent to Bob (away), refused once he turns Buzz off, one received. */
    @Test
    public void t1_buzz() {
        java.util.Vector<?> buzzes = RecordStorage.loadMessages(3, false);
        assertTrue(buzzes != null && bob.jid().equals(((Message) buzzes.elementAt(0)).from));
        Harness.waitUntil("the unread Buzz read", 10000, () -> unreadCount(me) == 0);
        bob.send("<presence><show>away</show></presence>");
        Harness.waitUntil("Bob away", 10000, () -> Phone.app().findContact(bob.jid()).getIconIndex() == 2);
        contactMenu("Bob", "Buzz");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_LEFT); // "Buzz !" with "Discutons !"
        Phone.waitForText("« Bob » a reçu un Buzz !", 10000);
        assertNotNull(bob.waitFor(s -> s.find("x") != null && "chat".equals(s.find("x").attr("type"))
                && "Discutons !".equals(s.find("body").text()), 10000));
        Phone.press(Phone.SOFT_LEFT);

        bob.iq("set", null, "<query xmlns='jabber:iq:private'><quabedor xmlns='http://quabedor.com/protocol/accountsettings'>"
                + "<allowbuzz>False</allowbuzz></quabedor></query>");
        contactMenu("Bob", "Buzz");
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForText("a (temporairement) désactivé le Buzz", 10000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.SOFT_RIGHT);

        bob.iq("set", BUZZ, "<buzz xmlns='http://quabedor.com/protocol/buzz' type='chat'><recipient>" + me + "@" + XmppPeer.DOMAIN
                + "</recipient><message>Discutons !</message></buzz>");
        Phone.waitForText("1 buzz(s)", 10000);
        Phone.press(Phone.SOFT_LEFT); // "Voir"
        Phone.waitForText("Bob dit :", 5000);
        Harness.waitUntil("the Buzz read on the server", 10000, () -> unreadCount(me) == 0);
        Phone.press(Phone.SOFT_RIGHT);
        bob.send("<presence><c xmlns='http://jabber.org/protocol/caps' node='quabedor:caps' ver='0.9.5' ext='voice-rp-v1'/></presence>");
    }

    /** A call to Bob, who accepts: the number to dial goes to the phone; Bob's call, cancelled: a missed call. */
    @Test
    public void t2_calls() {
        home();
        Harness.waitUntil("Bob online", 10000, () -> Phone.app().findContact(bob.jid()).isVoiceCapable());
        contactMenu("Bob", "Appeler");
        Phone.waitForText("Création de l’appel à « Bob »", 5000);
        XmppPeer.Stanza ring = bob.waitFor(s -> s.name.equals("iq") && "set".equals(s.attr("type")) && s.find("rp") != null, 10000);
        bob.send("<iq type='result' to='rp." + XmppPeer.DOMAIN + "' id='" + ring.attr("id")
                + "'><rp xmlns='http://quabedor.com/protocol/rp' response='accept'/></iq>");
        Phone.waitForText("Appel à Bob", 10000);
        Phone.press(Phone.SOFT_LEFT); // "Appeler"
        Harness.waitUntil("the number dialled", 5000, () -> Phone.platformRequests.contains("tel:" + BOB_NUMBER));

        bob.send("<iq type='set' to='rp." + XmppPeer.DOMAIN + "' id='c1'><rp xmlns='http://quabedor.com/protocol/rp'><initiator type='quabedor'>"
                + bob.jid() + "/peer</initiator><recipient type='quabedor'>" + me + "@" + XmppPeer.DOMAIN + "</recipient></rp></iq>");
        Phone.waitForText("veut parler avec vous.", 10000);
        bob.send("<iq type='result' to='rp." + XmppPeer.DOMAIN + "' id='c1'><rp xmlns='http://quabedor.com/protocol/rp' response='cancel'>"
                + "<initiator type='quabedor'>" + bob.jid() + "/peer</initiator></rp></iq>");
        Phone.waitForText("1 appel(s) manqué(s)", 10000);
        Phone.press(Phone.SOFT_RIGHT);
    }

    /** Calls refused: Bob rejects the group call; with no phone number he cannot be called (the code's messages). */
    @Test
    public void t2b_callRefusals() {
        home();
        MessagingTest.openMenuOf("Amis");
        MessagingTest.choose("Démarrer un appel de groupe");
        Phone.waitForText("Création de l’appel au groupe « Amis »", 5000);
        XmppPeer.Stanza ring = bob.waitFor(s -> s.name.equals("iq") && "set".equals(s.attr("type")) && s.find("rp") != null, 10000);
        bob.send("<iq type='result' to='rp." + XmppPeer.DOMAIN + "' id='" + ring.attr("id")
                + "'><rp xmlns='http://quabedor.com/protocol/rp' response='reject'/></iq>");
        Phone.waitForText("Vos contacts n’ont pas pu répondre à votre appel.", 10000);
        Phone.press(Phone.SOFT_LEFT);

        bob.iq("set", VALIDATE, "<validate xmlns='http://quabedor.com/protocol/validate'><p/></validate>");
        try {
            contactMenu("Bob", "Appeler");
            Phone.waitForText("Votre ami(e) ne peut actuellement pas recevoir d’appels vocaux.", 10000);
            Phone.press(Phone.SOFT_LEFT);
        } finally {
            bob.iq("set", VALIDATE, "<validate xmlns='http://quabedor.com/protocol/validate'><p cc='FR'>" + BOB_NUMBER + "</p></validate>");
        }
    }

    /** A group call after a group message: Bob accepts, and the number to dial goes to the phone. */
    @Test
    public void t2c_groupCallAfterAGroupMessage() {
        home();
        MessagingTest.openMenuOf("Amis");
        MessagingTest.choose("Envoyer un message groupé");
        Phone.waitForText("Message de groupe à Amis", 5000);
        Phone.enterText("On s’appelle ?");
        Phone.waitForText("Votre message a été envoyé.", 5000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.platformRequests.clear();
        home();
        MessagingTest.openMenuOf("Amis");
        MessagingTest.choose("Démarrer un appel de groupe");
        XmppPeer.Stanza ring = bob.waitFor(s -> s.name.equals("iq") && "set".equals(s.attr("type")) && s.find("rp") != null, 10000);
        bob.send("<iq type='result' to='rp." + XmppPeer.DOMAIN + "' id='" + ring.attr("id")
                + "'><rp xmlns='http://quabedor.com/protocol/rp' response='accept'/></iq>");
        Phone.waitForText("Vous créez un appel à l’aide de", 10000);
        Phone.press(Phone.SOFT_LEFT);
        Harness.waitUntil("the number dialled", 5000, () -> Phone.platformRequests.contains("tel:" + BOB_NUMBER));
    }

    /** Number changed (continent, country, number put in international form, registered), a wrong one, deleted. */
    @Test
    public void t3_phoneNumber() {
        home();
        menu("Paramètres", "Paramètres du compte", "Numéro de téléphone");
        Phone.waitForText("+33611111111", 10000);
        menu("Modifier");
        Phone.waitForText("Europe", 5000);
        chooseFrance();
        Phone.press(Phone.FIRE);
        Phone.enterText("12");
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForText("Nous ne parvenons pas à reconnaître ce numéro", 10000);
        Phone.press(Phone.SOFT_LEFT);
        registerFrenchNumber();
        assertTrue(phoneOf(me).contains(">+33612345678</p>"));
        Phone.press(Phone.SOFT_LEFT);

        home();
        menu("Paramètres", "Paramètres du compte", "Numéro de téléphone");
        Phone.waitForText("+33612345678", 10000);
        menu("Supprimer");
        Phone.waitForText("n’est plus enregistré", 10000);
        assertFalse(phoneOf(me).contains("<p"));
        Phone.press(Phone.SOFT_LEFT);
        // turning Buzz on now asks for a number
        menu("Paramètres", "Paramètres du compte", "Le Buzz");
        Phone.waitForText("Activer", 10000);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForText("veuillez saisir votre numéro de téléphone", 10000);
    }

    /** From the continent list: Europe, then France. */
    static void chooseFrance() {
        for (int i = 0; i < 3; i++) Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForText("France", 10000);
        for (int i = 0; i < 3; i++) Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_LEFT);
    }

    /** A French number typed, its international form confirmed and registered. */
    static void registerFrenchNumber() {
        Phone.press(Phone.FIRE);
        Phone.enterText("06 12 34 56 78");
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForText("+33612345678", 10000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForText("correctement enregistré", 10000);
    }

    /** An entry added, the phone book saved, the entry deleted and restored, its number called. */
    @Test
    public void t4_phoneBook() {
        home();
        open("Répertoire");
        menu("Ajouter un numéro");
        Phone.press(Phone.FIRE);
        Phone.enterText("Jean");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.enterText("+33622222222");
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForText("a été ajouté", 5000);
        Phone.press(Phone.SOFT_LEFT);
        menu("Sauvegarder");
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForText("ont été sauvegardés", 10000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.FIRE);
        MessagingTest.choose("Supprimer");
        Phone.press(Phone.SOFT_LEFT); // "Oui"
        Phone.waitForText("Vous n'avez aucun contact", 5000);
        menu("Restaurer");
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForText("ont été restaurés", 10000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForText("Jean", 5000);
        Phone.press(Phone.FIRE);
        MessagingTest.choose("Appeler +33622222222");
        Harness.waitUntil("the number dialled", 5000, () -> Phone.platformRequests.contains("tel:+33622222222"));
    }

    /** The phone book's entry invited by SMS, in a language from the service's list. */
    @Test
    public void t5_inviteBySms() throws Exception {
        home();
        menu("Contacts", "Inviter des amis");
        Phone.waitForText("Jean (+33622222222)", 5000);
        Phone.press(Phone.FIRE);
        menu("Envoyer");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // "Choisir une autre langue"
        Phone.waitForText("Deutsch", 10000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // English
        Phone.waitForText("English", 5000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForText("recevront une invitation", 10000);
        assertTrue(smsLog().contains("+33622222222\t" + me + " invites you to join Talkwave"));
        Phone.press(Phone.SOFT_LEFT);
    }

    /** Registered with the Jabber gateway, a contact added through it, unregistered. */
    @Test
    public void t6_communities() throws Exception {
        home();
        menu("Paramètres", "Communautés");
        focus("Jabber");
        Phone.press(Phone.FIRE);
        Phone.waitForText("Jabber inscription(s)", 10000);
        Phone.press(Phone.FIRE);
        Phone.enterText("moi@jabber.example");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.enterText("secret");
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForText("correctement enregistré(e) à la passerelle Jabber", 10000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForText("Jabber (enregistré(e))", 10000);

        home();
        menu("Contacts", "Ajouter un nouveau contact");
        focus("Jabber");
        Phone.press(Phone.FIRE);
        Phone.waitForText("nouveau contact Jabber", 5000);
        Phone.press(Phone.FIRE);
        Phone.enterText("ami@jabber.example");
        Phone.press(Phone.SOFT_LEFT);
        try (XmppPeer self = XmppPeer.login(me, "pw")) {
            Harness.waitUntil("the contact in the roster", 10000, () -> self.iq("get", null, "<query xmlns='jabber:iq:roster'/>")
                    .toString().contains("ami%jabber.example@xmpp." + XmppPeer.DOMAIN));
        }

        home();
        menu("Paramètres", "Communautés");
        focus("Jabber");
        Phone.press(Phone.FIRE);
        Phone.waitForText("moi@jabber.example", 10000);
        Phone.press(Phone.SOFT_LEFT); // "Oui"
        Phone.waitForText("Vous vous êtes désinscrit(e) de Jabber", 10000);
        Phone.press(Phone.SOFT_LEFT);
        String text = Phone.waitForText("Jabber", 5000);
        assertFalse(text, text.contains("Jabber (enregistré(e))"));
    }

    /** Up to date, then the download prompt once the service holds a newer version. */
    @Test
    public void t7_updateCheck() throws Exception {
        home();
        menu("Paramètres", "Paramètres de l’application", "Vérifier");
        Phone.waitForText("Votre version de Quabedor est à jour !", 10000);
        Phone.press(Phone.SOFT_LEFT);
        File offer = new File(DATA, "update.txt");
        Files.write(offer.toPath(), "9.1.0 http://services.talkwave.example/download\n".getBytes());
        try {
            home();
            menu("Paramètres", "Paramètres de l’application", "Vérifier");
            Phone.waitForText("Une nouvelle version (9.1.0) est disponible", 10000);
        } finally {
            offer.delete();
        }
        Phone.press(Phone.SOFT_RIGHT); // "Non"
    }

    /** The password sent by SMS to a registered number (HTTPS stand-in); an unknown number gets the code's message. */
    @Test
    public void t8_passwordBySms() throws Exception {
        home();
        menu("Paramètres", "Paramètres du compte", "Inscription");
        focus("Vous avez oublié");
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.enterText(BOB_NUMBER);
        Phone.press(Phone.SOFT_LEFT);
        Harness.waitUntil("the SMS", 10000, () -> smsLog().contains(BOB_NUMBER + "\tTalkwave : nom d’utilisateur " + bob.jid().split("@")[0]));
        Phone.press(Phone.SOFT_LEFT);
        focus("Vous avez oublié");
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.enterText("+33600000001");
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForText("n’est pas enregistré auprès de Talkora", 10000);
        Phone.press(Phone.SOFT_LEFT);
    }

    /** "Contacter" on the About page hands the support page's URL to the phone. */
    @Test
    public void t9_webLink() throws Exception {
        home();
        menu("Paramètres", "Paramètres de l’application", "À propos");
        focus("Contacter");
        Phone.press(Phone.FIRE);
        Phone.waitForText("Le navigateur sera lancé", 5000);
        Phone.press(Phone.SOFT_LEFT);
        Harness.waitUntil("the URL", 5000, () -> Phone.platformRequests.contains("http://services.chatora.example/redir/mobile/contact_us"));
    }

    /** The custom content fetched after login is the connection wait dialog's text. */
    @Test
    public void tA_customContent() throws Exception {
        home();
        Harness.waitUntil("the custom content", 90000, () -> RecordStorage.loadCustomContent() != null
                && RecordStorage.loadCustomContent().size() > 0);
        new File(DATA, "ncc.txt").delete();
        // as at the program's next start: the results are read again from the record store
        Field results = MainController.class.getDeclaredField("contactResults");
        results.setAccessible(true);
        results.set(Phone.app(), null);
        Phone.onEventThread(() -> Phone.app().startConnection(Phone.app(), true));
        Phone.waitForText("Talkwave vous connecte à vos amis...", 5000);
    }

    // ---- helpers

    static int unreadCount(String user) {
        try (XmppPeer p = XmppPeer.login(user, "pw")) {
            return p.iq("get", BUZZ, "<buzz xmlns='http://quabedor.com/protocol/buzz-unread-retrieval'/>").find("buzz").children.size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static String phoneOf(String user) {
        try (XmppPeer p = XmppPeer.login(user, "pw")) {
            return p.iq("get", VALIDATE, "<validate xmlns='http://quabedor.com/protocol/validate'/>").toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static String smsLog() throws Exception {
        File f = new File(DATA, "sms.log");
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    /** Back to the main list with no menu open. */
    static void home() {
        if (Phone.current() instanceof javax.microedition.lcdui.TextBox) Phone.command(javax.microedition.lcdui.Command.CANCEL);
        while (MessagingTest.menu() != null) Phone.press(Phone.SOFT_RIGHT);
        Phone.onEventThread(() -> Phone.app().showNextView());
        Phone.waitForText("Amis (1/1)", 5000);
    }

    /** Opens the screen's menu and picks each entry in turn. */
    static void menu(String... path) {
        Phone.press(Phone.SOFT_LEFT);
        for (String label : path) MessagingTest.choose(label);
    }

    /** The menu of a contact of the main list ("Amis" opened first), then the entry. */
    static void contactMenu(String name, String entry) {
        home();
        if (!Phone.screenText().contains("\n" + name + "\n")) {
            MessagingTest.openMenuOf("Amis");
            MessagingTest.choose("Ouvrir");
        }
        MessagingTest.openMenuOf(name);
        MessagingTest.choose(entry);
    }

    /** Moves down the main list to the entry whose label starts with title and opens it. */
    static void open(String title) {
        ContactListView list = (ContactListView) Phone.screen().components[0];
        for (int i = 0; i < 15; i++) {
            Object item = list.getSelectedItem();
            if (item instanceof Widget && ((Widget) item).label.startsWith(title)) {
                Phone.press(Phone.FIRE);
                return;
            }
            Phone.press(Phone.DOWN);
        }
        fail("no " + title);
    }

    /** Moves the focus down the screen's form to the item whose text starts with label. */
    static void focus(String label) throws Exception {
        Field lines = ChoiceItem.class.getDeclaredField("lines");
        lines.setAccessible(true);
        for (int i = 0; i < 15; i++) {
            BaseScreen s = Phone.screen();
            FormItem it = s.focusIndex >= 0 ? s.components[s.focusIndex] : null;
            if (it instanceof ChoiceItem && String.join(" ", (String[]) lines.get(it)).startsWith(label)) return;
            Phone.press(Phone.DOWN);
        }
        fail("no " + label + " in " + Phone.screenText());
    }
}
