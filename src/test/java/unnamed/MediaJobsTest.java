package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Voice messages, photos and the online gallery, from the main menu, with the stand-in camera/microphone/player
 * (stubs/javax/microedition/media) and the file store saf.talkwave.example; bob and carol are raw XMPP contacts.
 * The microphone test comes first (it is asked before the first voice message), hence the name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MediaJobsTest {
    static final String SAF = "saf.talkwave.example", FT = "http://jabber.org/protocol/si/profile/file-transfer",
            IBB = "http://jabber.org/protocol/ibb", FS = "quabedor:filestore";
    static String me;
    static XmppPeer bob, carol;

    @BeforeClass
    public static void logInWithTwoContacts() throws Exception {
        me = Harness.uniqueName("me");
        bob = XmppPeer.register(Harness.uniqueName("bob"), "pw");
        carol = XmppPeer.register(Harness.uniqueName("carol"), "pw");
        try (XmppPeer mine = XmppPeer.register(me, "pw")) {
            befriend(mine, bob);
            befriend(mine, carol);
        }
        Phone.logIn(me, "pw");
        Harness.waitUntil("the main menu", 30000, () -> {
            String text = Phone.screenText();
            if (text.endsWith("Non")) Phone.press(Phone.SOFT_RIGHT); // first-run questions
            return text.contains("Galerie en ligne") && text.contains("Tous (2/2)");
        });
    }

    @AfterClass
    public static void closePeers() {
        bob.close();
        carol.close();
    }

    @Test
    public void job1_microphoneTest() {
        home();
        messagesItem(3); // "Envoyer un message vocal"
        Phone.waitForText("Avant d'envoyer votre premier message vocal", 10000);
        Phone.press(Phone.SOFT_LEFT); // Débuter l'enregistrement (5 s)
        Phone.waitForText("pour écouter votre message enregistré", 15000);
        Phone.press(Phone.SOFT_LEFT); // Écouter: the clip plays to its end
        Phone.waitForText("Pouvez- vous entendre le message", 15000);
        Phone.press(Phone.SOFT_LEFT); // Oui
        Phone.waitForText("auquel vous voulez envoyer un message vocal", 10000);
        assertTrue("microphone test saved as passed", Phone.app().getDefaultEntry().audioRecordingWorks);
    }

    @Test
    public void job2_voiceMessageToChosenContactsAndBack() throws Exception {
        home();
        messagesItem(3);
        Phone.waitForText("auquel vous voulez envoyer un message vocal", 10000);
        Phone.press(Phone.FIRE); // bob
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // carol
        Phone.press(Phone.SOFT_LEFT); // Suivant
        record(2500);
        String text = Phone.waitForText("Votre message vocal est prêt", 10000);
        assertTrue(text, text.replace('\n', ' ').contains("dure 2 seconde(s)"));
        Phone.press(Phone.FIRE); // Ecouter le message enregistré
        Phone.waitForText("Ecouter votre message enregistré", 5000);
        Phone.waitForText("Votre message vocal est prêt", 10000); // back after the end of the clip
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // Enregistrer le message encore une fois
        record(1200);
        Phone.waitForText("dure 1 seconde(s)", 10000);
        Phone.press(Phone.SOFT_LEFT); // Envoyer
        Phone.waitForText("Le message vocal a été envoyé", 15000);
        for (XmppPeer peer : new XmppPeer[] {bob, carol}) {
            XmppPeer.Stanza file = peer.waitFor(s -> s.name.equals("message") && s.toString().contains("voicemessage"), 10000).find("file");
            byte[] amr = download(peer, file.attr("name"));
            assertEquals(file.attr("size"), "" + amr.length);
            assertEquals("#!AMR\n", new String(amr, 0, 6, "US-ASCII"));
            assertEquals("1.2 s of 32-byte frames", 60, (amr.length - 6) / 32, 3);
        }
        Phone.press(Phone.SOFT_LEFT); // OK

        byte[] clip = new byte[6 + 32 * 150]; // 3 s
        System.arraycopy("#!AMR\n".getBytes("US-ASCII"), 0, clip, 0, 6);
        for (int i = 6; i < clip.length; i += 32) clip[i] = 0x3C;
        upload(bob, me + "@talkwave.example", "VM1700000000000J.amr", clip,
                "<x xmlns='jabber:x:data' type='result'><field var='tags'><value>voicemessage</value></field>"
                        + "<field var='duration'><value>3</value></field></x>");
        Phone.waitForText("message(s) voca(l)/(aux)", 10000);
        Phone.press(Phone.SOFT_LEFT); // Voir
        text = Phone.waitForText("Télécharger et jouer", 10000);
        assertTrue(text, text.contains("Durée 3 sec."));
        Phone.press(Phone.FIRE);
        Phone.waitForText("Message vocal de", 10000);
        Harness.waitUntil("the clip downloaded and played", 10000,
                () -> Phone.screenText().contains("Jouer") && !Phone.screenText().contains("Télécharger et"));
        Harness.waitUntil("the download's progress thread ended", 5000,
                () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof ProgressThread));
    }

    @Test
    public void job3_photoToContactAndBack() throws Exception {
        home();
        messagesItem(4); // "Envoyer une photo"
        Phone.waitForText("auquel vous voulez envoyer une photo", 10000);
        Phone.press(Phone.FIRE); // bob
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForText("Voulez-vous la modifier", 10000); // first photo: keep the default resolution
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForText("Prendre une photo", 10000);
        Phone.press(Phone.SOFT_LEFT); // Capturer
        Phone.waitForText("Taille du fichier", 10000);
        Phone.press(Phone.SOFT_LEFT); // Envoyer
        Phone.waitForText("Le fichier a été envoyé.", 15000);
        Phone.press(Phone.SOFT_LEFT);
        XmppPeer.Stanza file = bob.waitFor(s -> s.name.equals("message") && s.toString().contains(".png"), 10000).find("file");
        BufferedImage photo = ImageIO.read(new ByteArrayInputStream(download(bob, file.attr("name"))));
        assertEquals(640, photo.getWidth());
        assertEquals(480, photo.getHeight());

        byte[] png = png(40, 30);
        upload(bob, me + "@talkwave.example", "plage.png", png, "<desc>La plage</desc>");
        Phone.waitForText("1 fichier(s)", 10000);
        Phone.press(Phone.SOFT_LEFT); // Voir
        String text = Phone.waitForText("Vous avez reçu un fichier de", 10000);
        assertTrue(text, text.contains("Nom du fichier : plage.png") && text.contains("La plage"));
        Phone.press(Phone.FIRE); // Télécharger un fichier
        Phone.waitForText("Le navigateur sera lancé", 10000);
        assertArrayEquals(png, fetch(Phone.app().platformUrl));
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void job4_cameraResolutionTest() {
        home();
        Phone.press(Phone.SOFT_LEFT); // Menu
        for (int i = 0; i < 4; i++) Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // Paramètres
        Phone.press(Phone.FIRE); // Paramètres de l'application
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // Appareil photo
        Phone.waitForText("320 x 240", 10000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // 320 x 240
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // Tester la résolution
        String text = Phone.waitForText("La taille des photos sera", 15000).replace('\n', ' ');
        Matcher kb = Pattern.compile("environ ([0-9.]+) Ko").matcher(text);
        assertTrue(text, kb.find());
        double size = Double.parseDouble(kb.group(1));
        assertTrue(text, size > 0.5 && size < 40); // a 320x240 PNG picture
        Phone.press(Phone.SOFT_LEFT);
    }

    @Test
    public void job5_onlineGallery() throws Exception {
        byte[] png = png(20, 20);
        String name = Harness.uniqueName("galerie") + ".png";
        upload(bob, me + "@talkwave.example", name, png, "<desc>Vacances</desc>");
        Phone.waitForText("fichier(s)", 10000);
        Phone.press(Phone.SOFT_RIGHT); // Cacher
        home();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // Galerie en ligne
        Phone.waitForText("Messages vocaux", 10000);
        for (int i = 0; i < 4; i++) Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // Images
        Phone.waitForText("Description: Vacances", 10000); // the newest image comes first
        Phone.press(Phone.FIRE);
        Phone.waitForText("Nom du fichier : " + name, 10000);
        Phone.press(Phone.FIRE); // Télécharger un fichier
        Phone.waitForText("Le navigateur sera lancé", 10000);
        assertArrayEquals(png, fetch(Phone.app().platformUrl));
        Phone.press(Phone.SOFT_RIGHT);

        Phone.waitForText("Description: Vacances", 10000);
        Phone.press(Phone.FIRE);
        Phone.waitForText("Transférer le fichier", 10000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForText("Vers qui voulez-vous transférer ce fichier", 10000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // carol
        Phone.press(Phone.SOFT_LEFT); // Envoyer
        Phone.waitForText("Ce fichier a été transféré", 10000);
        Phone.press(Phone.SOFT_LEFT);
        String forwarded = carol.waitFor(s -> s.name.equals("message") && s.toString().contains(name), 10000).find("file").attr("name");
        assertArrayEquals(png, download(carol, forwarded));

        Phone.waitForText("Description: Vacances", 10000);
        Phone.press(Phone.SOFT_LEFT); // Supprimer
        Phone.waitForText("Voulez- vous effacer " + name, 10000);
        Phone.press(Phone.SOFT_LEFT); // Oui
        Phone.waitForText("Le fichier a été effacé de votre galerie en ligne", 10000);
        try (XmppPeer mine = XmppPeer.login(me, "pw")) {
            assertFalse(mine.iq("get", SAF, "<list xmlns='" + FS + "'><type name='all'/></list>").toString().contains(name));
        }
    }

    /** The main menu, first row selected, as after the program's "back to the main view". */
    static void home() {
        Phone.onEventThread(() -> Phone.app().showNextView());
        Phone.onEventThread(() -> {
            try {
                Field f = MainMenuScreen.class.getDeclaredField("contactList");
                f.setAccessible(true);
                ((ContactListView) f.get(Phone.screen())).setSelectedIndex(0);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Opens the row-th entry of the main menu's "Messages" list. */
    static void messagesItem(int row) {
        Phone.press(Phone.FIRE);
        for (int i = 0; i < row; i++) Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
    }

    /** From the voice-message dialog: "Débuter l'enregistrement", talk for ms, "Arrêter". */
    static void record(long ms) {
        if (Phone.screenText().contains("Débuter l'enregistrement")) Phone.press(Phone.SOFT_LEFT);
        Phone.waitForText("Enregistrement", 5000);
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        Phone.press(Phone.SOFT_RIGHT);
    }

    static void befriend(XmppPeer a, XmppPeer b) throws Exception {
        a.send("<presence/>");
        b.send("<presence/>");
        a.befriend(b);
        Harness.waitUntil("a mutual subscription", 10000, () -> a.iq("get", null, "<query xmlns='jabber:iq:roster'/>")
                .find("query").children.stream().anyMatch(i -> b.jid().equals(i.attr("jid")) && "both".equals(i.attr("subscription"))));
    }

    /** Sends a file to the store for the recipient as the program does: SI, then an in-band byte stream. */
    static void upload(XmppPeer from, String to, String name, byte[] data, String fileChildren) {
        String sid = Harness.uniqueName("s");
        from.iq("set", SAF, "<si xmlns='http://jabber.org/protocol/si' id='" + sid + "' profile='" + FT + "'>"
                + "<addresses xmlns='http://jabber.org/protocol/address'><address type='to' jid='" + to + "'/></addresses>"
                + "<file xmlns='" + FT + "' name='" + name + "' size='" + data.length + "'>" + fileChildren + "</file></si>");
        from.iq("set", SAF, "<open xmlns='" + IBB + "' sid='" + sid + "' block-size='4096'/>");
        for (int i = 0; i * 4096 < data.length; i++) {
            byte[] block = Arrays.copyOfRange(data, i * 4096, Math.min(data.length, (i + 1) * 4096));
            from.iq("set", SAF, "<data xmlns='" + IBB + "' sid='" + sid + "' seq='" + i + "'>"
                    + Base64.getEncoder().encodeToString(block) + "</data>");
        }
        from.iq("set", SAF, "<close xmlns='" + IBB + "' sid='" + sid + "'/>");
    }

    /** A file of the peer's gallery, through its download link. */
    static byte[] download(XmppPeer peer, String name) throws Exception {
        return fetch(peer.iq("get", SAF, "<get xmlns='" + FS + "' name='" + name + "'/>").find("get").attr("url"));
    }

    static byte[] fetch(String url) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new URL(url).openStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static byte[] png(int w, int h) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        image.setRGB(w / 2, h / 2, 0xFF8800);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
