package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * The other user in two-user tests: a plain XMPP client on a socket to the local server (host names resolve
 * through -Djdk.net.hosts.file), which registers or logs in with jabber:iq:register / jabber:iq:auth, sends raw
 * stanzas and waits for received ones.
 */
final class XmppPeer implements AutoCloseable {
    static final String DOMAIN = "talkwave.example";
    private final Socket socket;
    private final OutputStream out;
    private final List<Stanza> received = new ArrayList<>();
    private volatile boolean closed;
    private int ids;
    final String user;

    /** A new account user/password on the server, logged in with resource "peer" (no presence sent yet). */
    static XmppPeer register(String user, String password) throws IOException {
        XmppPeer p = new XmppPeer(user);
        p.iq("set", null, "<query xmlns='jabber:iq:register'><username>" + user + "</username><password>" + password
                + "</password></query>");
        p.login(password);
        return p;
    }

    /** Logs in an existing account. */
    static XmppPeer login(String user, String password) throws IOException {
        XmppPeer p = new XmppPeer(user);
        p.login(password);
        return p;
    }

    /** Logs in an existing account with the given resource (the program's own, Talkwave_MIDP, replaces its session). */
    static XmppPeer login(String user, String password, String resource) throws IOException {
        XmppPeer p = new XmppPeer(user);
        p.iq("set", null, "<query xmlns='jabber:iq:auth'><username>" + user + "</username><password>" + password
                + "</password><resource>" + resource + "</resource></query>");
        return p;
    }

    private XmppPeer(String user) throws IOException {
        this.user = user;
        socket = new Socket(DOMAIN, 5222);
        out = socket.getOutputStream();
        send("<?xml version='1.0'?><stream:stream to='" + DOMAIN
                + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
        Thread reader = new Thread(this::read, "xmpp-peer-" + user);
        reader.setDaemon(true);
        reader.start();
        waitFor(s -> s.name.equals("features"), 10000);
    }

    private void login(String password) {
        iq("set", null, "<query xmlns='jabber:iq:auth'><username>" + user + "</username><password>" + password
                + "</password><resource>peer</resource></query>");
    }

    /** Makes this user and the other mutual contacts: each asks for the other's presence and the other accepts. */
    void befriend(XmppPeer other) {
        send("<presence to='" + other.jid() + "' type='subscribe'/>");
        other.waitFor("type='subscribe'", 10000);
        other.send("<presence to='" + jid() + "' type='subscribed'/><presence to='" + jid() + "' type='subscribe'/>");
        waitFor("type='subscribe'", 10000);
        send("<presence to='" + other.jid() + "' type='subscribed'/>");
    }

    /** The bare JID, user@talkwave.example. */
    String jid() {
        return user + "@" + DOMAIN;
    }

    /** Sends raw XML. */
    synchronized void send(String xml) {
        try {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            throw new AssertionError("peer " + user + " send failed", e);
        }
    }

    /** Sends an iq of the given type (to = null for the server/own account) and returns its result; fails on an error reply. */
    Stanza iq(String type, String to, String childXml) {
        String id;
        synchronized (this) {
            id = "peer" + (ids++);
        }
        send("<iq type='" + type + "' id='" + id + "'" + (to == null ? "" : " to='" + to + "'") + ">" + childXml + "</iq>");
        Stanza r = waitFor(s -> s.name.equals("iq") && id.equals(s.attr("id")), 10000);
        if (!"result".equals(r.attr("type"))) throw new AssertionError("iq " + id + " failed: " + r);
        return r;
    }

    /** Waits for (and takes) the first received stanza matching the predicate, including those already received. */
    Stanza waitFor(Predicate<Stanza> match, long ms) {
        long end = System.currentTimeMillis() + ms;
        synchronized (received) {
            while (true) {
                for (Stanza s : received) {
                    if (match.test(s)) {
                        received.remove(s);
                        return s;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0 || closed) throw new AssertionError("peer " + user + ": no matching stanza; received " + received);
                try {
                    received.wait(left);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Waits for a stanza whose XML contains the given text. */
    Stanza waitFor(String part, long ms) {
        return waitFor(s -> s.toString().contains(part), ms);
    }

    @Override
    public void close() {
        try {
            send("<presence type='unavailable'/></stream:stream>");
        } catch (AssertionError ignored) {
        }
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private void read() {
        try {
            InputStream in = socket.getInputStream();
            XMLStreamReader r = XMLInputFactory.newInstance().createXMLStreamReader(in, "UTF-8");
            int depth = 0;
            List<Stanza> open = new ArrayList<>();
            while (r.hasNext()) {
                int ev = r.next();
                if (ev == XMLStreamConstants.START_ELEMENT) {
                    depth++;
                    if (depth >= 2) {
                        Stanza s = new Stanza(r.getLocalName(), r.getNamespaceURI());
                        for (int i = 0; i < r.getAttributeCount(); i++) {
                            String p = r.getAttributePrefix(i);
                            s.attrs.put((p == null || p.isEmpty() ? "" : p + ":") + r.getAttributeLocalName(i), r.getAttributeValue(i));
                        }
                        if (!open.isEmpty()) open.get(open.size() - 1).children.add(s);
                        open.add(s);
                    }
                } else if (ev == XMLStreamConstants.CHARACTERS && !open.isEmpty()) {
                    open.get(open.size() - 1).text.append(r.getText());
                } else if (ev == XMLStreamConstants.END_ELEMENT) {
                    depth--;
                    if (depth >= 1) {
                        Stanza s = open.remove(open.size() - 1);
                        if (depth == 1) {
                            synchronized (received) {
                                received.add(s);
                                received.notifyAll();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // the stream ended
        } finally {
            closed = true;
            synchronized (received) {
                received.notifyAll();
            }
        }
    }

    /** A received element: name, namespace, attributes, child elements and text; toString gives its XML. */
    static final class Stanza {
        final String name, ns;
        final Map<String, String> attrs = new LinkedHashMap<>();
        final List<Stanza> children = new ArrayList<>();
        final StringBuilder text = new StringBuilder();

        Stanza(String name, String ns) {
            this.name = name;
            this.ns = ns == null ? "" : ns;
        }

        String attr(String n) {
            return attrs.get(n);
        }

        /** The first descendant (depth-first) with this element name, or null. */
        Stanza find(String elementName) {
            for (Stanza c : children) {
                if (c.name.equals(elementName)) return c;
                Stanza f = c.find(elementName);
                if (f != null) return f;
            }
            return null;
        }

        String text() {
            return text.toString();
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder("<").append(name).append(" xmlns='").append(ns).append("'");
            attrs.forEach((k, v) -> b.append(' ').append(k).append("='").append(v).append("'"));
            b.append('>').append(text);
            for (Stanza c : children) b.append(c);
            return b.append("</").append(name).append('>').toString();
        }
    }
}
