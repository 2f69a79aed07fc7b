package unnamed;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.function.Predicate;

import org.junit.BeforeClass;
import org.junit.Test;

/** The XMPP client layer (transport, parser, stanza builders, ChatClient) against the local server. */
public class ChatClientLayerTest {
    @BeforeClass
    public static void boot() {
        Phone.boot();
        Phone.waitForText("Bienvenue dans Talkwave", 15000);
    }

    /** Collects what an XmppConnection hands to its listener. */
    static final class Received implements ParserListener {
        final List<XmlNode> nodes = new ArrayList<>();
        volatile Exception error;
        volatile boolean failed;

        public synchronized void onElement(XmlNode e) { nodes.add(e); notifyAll(); }
        public synchronized void onError(Exception e) { error = e; failed = true; notifyAll(); }
        public void onStartTag(Hashtable attrs) {}
        public void onStateChange(int st) {}
        public void onProgressChange(int n) {}
        public void onFatalError(Exception e) { onError(e); }

        synchronized XmlNode waitFor(String what, Predicate<XmlNode> match) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (true) {
                for (XmlNode n : nodes) {
                    if (match.test(n)) {
                        nodes.remove(n);
                        return n;
                    }
                }
                assertFalse("stream closed while waiting for " + what, failed);
                long left = end - System.currentTimeMillis();
                if (left <= 0) fail("no " + what + " in " + nodes);
                wait(left);
            }
        }

        XmlNode reply(String id) throws InterruptedException {
            return waitFor("reply " + id, n -> n instanceof IqStanza && id.equals(n.getAttribute("id")));
        }
    }

    /**
     * The program's socket transport and parser on what the server sends: a roster push built from user text with
     * markup characters comes back single-quoted and escaped, a buzz is told from a chat message, element names are
     * read in lower case (as every lookup of the program's), and the file-store request is accepted by a standard server without closing the stream.
     */
    @Test
    public void serverStanzasAreReadIntoTheProgramsNodes() throws Exception {
        String me = Harness.uniqueName("cl");
        XmppPeer.register(me, "pw").close();
        try (XmppPeer friend = XmppPeer.register(Harness.uniqueName("ami"), "pw")) {
            Received in = new Received();
            XmppConnection conn = new XmppConnection(new SocketConnection("o1.talkwave.example", 5222), in);
            in.waitFor("features", n -> n.getTagName().equals("stream:features"));
            conn.writeElement(StanzaFactory.loginRequest(me, "pw", "Talkwave_MIDP"));
            assertEquals("result", in.reply("Quabedor_Login").getAttribute("type"));

            conn.writeElement(StanzaFactory.rosterUpdateRequest(friend.jid(), "Jean Dupont & <Cie> \"JD\"", 0, new String[] {"Amis d'école"}));
            in.reply("Quabedor_RosterUpdate");
            conn.writeString("<iq type='get' id='r1'><query xmlns='jabber:iq:roster'/></iq>");
            XmlNode item = in.reply("r1").getChildByName("query").getChildByName("item");
            assertEquals("Jean Dupont & <Cie> \"JD\"", item.getAttribute("name"));
            assertEquals("Amis d'école", item.getChildByName("group").getText());

            friend.send("<message to='" + me + "@talkwave.example/Talkwave_MIDP' id='b1'><x xmlns='http://quabedor.com/protocol/buzz'"
                    + " type='chat' id='42'/><body>Tu es là ?</body></message>");
            friend.send("<message to='" + me + "@talkwave.example/Talkwave_MIDP' type='chat' id='c1'><body>a &lt; b</body></message>");
            MessageStanza buzz = (MessageStanza) in.waitFor("buzz", n -> "b1".equals(n.getAttribute("id")));
            MessageStanza chat = (MessageStanza) in.waitFor("chat", n -> "c1".equals(n.getAttribute("id")));
            assertEquals(6, buzz.getType());
            assertEquals("Tu es là ?", buzz.getBody());
            assertEquals(2, chat.getType());
            assertEquals("a < b", chat.getBody());

            conn.writeString("<iq type='set' id='v1'><vCard xmlns='vcard-temp'><FN>Jean Dupont</FN></vCard></iq>");
            in.reply("v1");
            conn.writeString("<iq type='get' id='v2'><vCard xmlns='vcard-temp'/></iq>");
            XmlNode card = in.reply("v2").getChildByName("vcard");
            assertEquals("vcard", card.getTagName());
            assertEquals("Jean Dupont", card.getChildByName("fn").getText());

            IqStanza getFile = StanzaFactory.getFileTransferIbbRequest("note vocale.amr");
            assertNull(getFile.getAttribute("xmlns"));
            conn.writeElement(getFile);
            in.reply("Quabedor_FT_GetIBBFile");
            conn.writeString("<iq type='get' id='p1'><ping xmlns='urn:xmpp:ping'/></iq>");
            assertEquals("result", in.reply("p1").getAttribute("type"));
            conn.shutdown();
            conn.close();
        }
    }

    /** A stream the server ends before it is up (e.g. an unknown host) does not block the next connect, which logs in. */
    @Test
    public void connectIsRetriedAfterAFailedStream() throws Exception {
        String me = Harness.uniqueName("re");
        XmppPeer.register(me, "pw").close();
        ChatClient client = Phone.app().getNetworkManager();
        try (ServerSocket failing = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread server = new Thread(() -> {
                try (Socket s = failing.accept()) {
                    InputStream i = s.getInputStream();
                    i.read(new byte[1024]);
                    OutputStream o = s.getOutputStream();
                    o.write(("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
                            + " version='1.0'><stream:error><host-unknown xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error>"
                            + "</stream:stream>").getBytes("UTF-8"));
                } catch (Exception ignored) {
                }
            });
            server.start();
            // what ConnectTask does for a connect: marks the attempt, then opens the stream through the transport
            ChatClient.setBusy(true);
            new XmppConnection(new SocketConnection("localhost", failing.getLocalPort()), client);
            Harness.waitUntil("the failed attempt to end", 10000, () -> !ChatClient.isBusy());
        }
        Phone.logIn(me, "pw");
        Harness.waitUntil("the login", 20000, () -> Phone.app().isRunning());
        assertTrue(client.isConnected());
    }
}
