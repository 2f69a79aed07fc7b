/*
 * Runs one XMPP-style XML stream over a Transport: the constructor opens both streams, sends the
 * opening stream tag and starts a reader thread. The thread feeds the parser, whose callbacks
 * build XmlNode trees and hand each finished top-level stanza to the EventDispatcher. Writes go
 * through a UTF-8 writer when one exists, or as raw bytes otherwise, and each write reports its
 * byte count to the optional listener. shutdown sets closed so that the end of parsing is not
 * reported as an error.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Hashtable;

public class XmppConnection implements XmlHandler, Runnable {
    private OutputStream output;
    private OutputStreamWriter writer;
    private InputStream input;
    private EventDispatcher listeners;
    /**
     * The listener passed to the constructor serves both as the event listener and as the counter
     * told how many bytes each write sent.
     */
    private ParserListener byteCounter;
    private XmlParser parser;
    private Transport transport;
    private boolean closed = false;
    private String domain;
    private XmlNode currentNode;

    public XmppConnection(Transport transport, ParserListener listener) throws IOException {
        listeners = new EventDispatcher();
        this.transport = transport;
        if (listener != null) {
            byteCounter = listener;
            addListener(listener);
        }
        output = transport.openOutputStream();
        input = transport.openInputStream();

        // The UTF-8 writer exists only where UTF-8 is supported; otherwise strings are written with the
        // platform default encoding.
        if (MainController.isUtf8Supported()) {
            writer = new OutputStreamWriter(output, "UTF-8"); // NOI18N
        }
        domain = transport.getUrl();
        // The opening tag is sent before the reader thread starts, so the server's reply arrives
        // while the parser is already running.
        openStream();
        new Thread(this).start();
    }

    public void openStream() throws IOException {
        StringBuffer stream = new StringBuffer("<stream:stream to=\""); // NOI18N
        stream.append(domain);
        stream.append("\" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" version=\"1.0\">"); // NOI18N
        output.write(stream.toString().getBytes());
        output.flush();
    }

    public void run() {
        try {
            InputStreamReader helper = new InputStreamReader(input);
            parser = new XmlParser(this);
            parser.parse(helper);
            // Parsing that ends without shutdown having set closed is reported as an error with a
            // null exception.
            if (!closed) {
                listeners.onError((Exception) null);
            }
        } catch (OutOfMemoryError oome) {
            MainController.showOutOfMemory();
        } catch (Exception e) {
            listeners.onError(e);
        }
    }

    /**
     * Sends the closing stream tag before closing the streams and the transport; IO errors during
     * close are ignored.
     */
    public void close() {
        try {
            // The closing stream tag goes out before the streams and the transport are closed.
            writeString("</stream:stream>"); // NOI18N
            input.close();
            if (writer != null) {
                writer.close();
            }
            output.close();
            transport.close();
        } catch (IOException e) {
        }
    }

    public void restartParser() {
        // Unlike shutdown, this leaves closed false.
        parser.stop();
    }

    public void writeBytes(byte[] bytes) throws IOException {
        output.write(bytes);
        output.flush();
        if (byteCounter != null) {
            byteCounter.onStateChange(bytes.length);
        }
    }

    public void writeString(String string) throws IOException {
        if (writer != null) {
            writer.write(string);
            writer.flush();
        } else {
            output.write(string.getBytes());
        }
        if (byteCounter != null) {
            // Reports the byte length of string.getBytes() in the platform default encoding, even
            // when the text went through the UTF-8 writer.
            byteCounter.onStateChange(string.getBytes().length);
        }
    }

    public void writeElement(XmlNode node) throws IOException {
        if (writer != null) {
            writeString(node.toString());
        } else {
            writeBytes(node.toBytes());
        }
    }

    public void addListener(ParserListener listener) {
        listeners.setListener(listener);
    }

    public void onStartTag(String name, Hashtable table) {
        if (name.equals("iq")) { // NOI18N
            currentNode = new IqStanza(currentNode, table);
        } else if ((name.equals("p") && currentNode == null) || name.equals("presence")) { // NOI18N
            currentNode = new PresenceMessage(currentNode, table);
        } else {
            if (name.equals("message")) {
                currentNode = new MessageStanza(currentNode, table);
            } else if (name.equals("stream:stream")) {
                listeners.onResult(table);
            } else {
                // Each new node keeps the open node as its parent; currentNode then tracks the
                // innermost open element.
                currentNode = new XmlNode(name, currentNode, table);
            }
        }
    }

    public void onText(String text) {
        if (currentNode != null) {
            currentNode.appendText(text);
        }
    }

    public void onEndTag(String name) {
        if (currentNode == null) {
            return;
        }
        // A finished node is attached to its parent, or enqueued when it has none; for example,
        // for <message><body>hi</body></message> the body joins the message, and the message is
        // then enqueued.
        XmlNode parent = currentNode.getParent();
        if (parent == null) {
            listeners.enqueue(currentNode);
        } else {
            parent.addChild(currentNode);
        }
        currentNode = parent;
    }

    public void shutdown() {
        if (parser != null) {
            parser.stop();
        }
        closed = true;
    }
}
