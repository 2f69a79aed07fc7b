package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * HTTP binding transport for Jabber.
 */
public class HttpBindTransport implements XmlHandler{
    private String url;
    private String to;
    private String sessionId;
    private int requestId = 0;
    private int pollingInterval;
    private boolean connected;
    private QueueWorker sender;
    private XmlHandler transport;
    private boolean sessionPending;
    private Vector outgoing;
    private ParserListener traffic;
    private XmlNode currentElement;
    private EventDispatcher eventDispatcher;
    private boolean firstError=false;

    /**
     * Opens a session, and creates a sender.
     * @param to Jabber server hostname.
     * @param url URL of gateway.
     * @param traffic Listener to receive notification of network errors.
     */
    public HttpBindTransport(String to, String url, ParserListener traffic){
        this.to = to;
        this.url = url;
        this.outgoing = new Vector();
        this.eventDispatcher = new EventDispatcher();
        if(traffic != null)
            this.setTrafficListener(traffic);
        this.transport = this;
        // connected must be true and the sender created before the session request is queued.
        this.connected = true;
        this.sender=new QueueWorker(this);
        startSession();
    }

    /**
     * Sends a request to the gateway to start a new session.
     */
    private void startSession(){
        sessionId = null;
        sessionPending = true;
        synchronized(outgoing){
            // enqueue calls notify, which requires holding the outgoing monitor; every caller
            // synchronizes on it.
            enqueue(buildSessionRequest());
        }
    }

    /**
     * Builds the request for a new session.
     * @return An HTTP session request.
     */
    private String buildSessionRequest(){
        return new StringBuffer().append("<body")
          .append(" content=\"text/xml; charset=utf-8\"")
          .append(" to=\"").append(to).append("\" ")
          .append("xml:lang=\"en\" wait=\"0\" hold=\"0\" ")
          .append("xmlns=\"").append("http://jabber.org/protocol/httpbind")
          .append("\" ")
          .append("rid=\"").append(String.valueOf(++requestId))
          .append("\" ")
          .append("/>")
          .toString();
    }

    /**
     * Builds an empty request for use as a poll.
     * @return An empty request.
     */
    private String buildPollRequest(){
        return new StringBuffer().append("<body")
          .append(" sid=\"").append(sessionId).append("\" ")
          .append("xmlns=\"").append("http://jabber.org/protocol/httpbind")
          .append("\" ")
          .append("rid=\"").append(String.valueOf(++requestId))
          .append("\" ")
          .append("/>")
          .toString();
    }

    /**
     * Wraps a message in an HTTP binding request.
     * @param message Message to wrap.
     * @return A request containing the given message.
     */
    private String buildRequest(String message){
        return new StringBuffer()
          .append("<body rid=\"").append(++requestId).append("\" ")
          .append("sid=\"").append(sessionId).append("\" ")
          .append("xmlns=\"").append("http://jabber.org/protocol/httpbind")
          .append("\">")
          .append(message)
          .append("</body>")
          .toString();
    }
    
    /**
     * Builds a request to end the current session.
     * @return A terminate request.
     */
    private String buildTerminateRequest(){
        return new StringBuffer()
          .append("<body rid=\"").append(++requestId).append("\" ")
          .append("sid=\"").append(sessionId).append("\" ")
          .append("type=\"terminate\" ")
          .append("xmlns=\"").append("http://jabber.org/protocol/httpbind")
          .append("\">")
          .append("<presence type=\"unavailable\" xmlns=\"jabber:client\" />")
          .append("</body>")
          .toString();
    }

    private boolean isTerminate(String request){
        return (request.indexOf("type=\"terminate\"") != -1);
    }

    /**
     * Disconnects this transport from the server.
     */
    public void disconnect(){
        connected = false;
    }

    /**
     * Sends an XML request over HTTP, and dispatches the XML response.
     * @param request XML request.
     */
    private void post(String request){
        try{
            HttpConnection connection = (HttpConnection)Connector.open(this.url);
            try{
                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("Content-Type", 
                    "text/xml; charset=utf-8");
                connection.setRequestProperty("Connection","close");
                OutputStream os = connection.openOutputStream();
                // getBytes uses the platform default encoding though the header declares UTF-8.
                os.write(request.getBytes());
                os.flush();
                os.close();
                if(this.traffic != null) 
                	this.traffic.onStateChange(request.getBytes().length);
                // 400, 403 and 404 end the transport with an error that carries no exception; all
                // other codes are parsed as a response body.
                switch(connection.getResponseCode()){
                    case HttpConnection.HTTP_BAD_REQUEST:
                        disconnect();
                        eventDispatcher.onError((Exception)null);
                        break;
                    case HttpConnection.HTTP_FORBIDDEN:
                        disconnect();
                        eventDispatcher.onError((Exception)null);
                        break;
                    case HttpConnection.HTTP_NOT_FOUND:
                        disconnect();
                        eventDispatcher.onError((Exception)null);
                        break;
                    default:
                        InputStream is = connection.openInputStream();
                        try{
                            InputStreamReader reader = new InputStreamReader(is);
                            new XmlParser(transport).parse(reader);
                        }finally{
                            is.close();
                        }
                }
            }finally{
                connection.close();
                connection = null;
            }
        }catch(IOException e){
            disconnect();
            // Only the first I/O failure after a session becomes ready is reported as recoverable;
            // later ones, and those before, are fatal.
            if(firstError){
            	firstError=false;
            	eventDispatcher.onError(e);
            }else{
            	eventDispatcher.onFailure(e);
            }
        }
    }

    /**
     * Specifies where to send notices.
     * @param traffic Port to send notices to.
     */
    public void setTrafficListener(ParserListener traffic){
        this.traffic = traffic;
        this.eventDispatcher.setListener(traffic);
    }

    /**
     * Sets the content of the current element.
     * @param rawText Raw text of the XML element.
     */
    public void onText(String rawText){
        if(currentElement != null) currentElement.appendText(rawText);
    }

    /**
     * Parses HTTP binding specific tags, or creates a new XmlNode for
     * messages, iqs, and presences.
     * @param name Name of the tag.
     * @param attributes Attributes of the tag.
     */
    public void onStartTag(String name, Hashtable attributes){
        if(name.equals("body") && (attributes != null)){
            if(sessionPending){
                sessionId = (String)attributes.get("sid");
                // polling is given in seconds and kept in milliseconds; a missing attribute throws
                // during parsing.
                pollingInterval = 
                  Integer.valueOf((String)attributes.get("polling"))
                  .intValue() * 1000;
                String wait = (String)attributes.get("authid");
                // null if this is not the first response
                if(wait != null){
                    sessionPending = false;
                    firstError = true;
                    eventDispatcher.onResult(attributes);
                }else{
                    // session requested, no data available yet
                    synchronized(outgoing){
                        enqueue(buildPollRequest());
                    }
                }
                return;
            }else{
                String ns = (String)attributes.get("xmlns");
                // The wrapper body of later responses is skipped so its children become top-level
                // elements.
                if((ns != null) && ns.equals("http://jabber.org/protocol/httpbind"))
                    return;
            }
        }
        if(name.equals("message")){
            // Nested tags are linked to their parent through currentElement and attached when they
            // close.
            currentElement = new MessageStanza(currentElement, attributes);
        }else if(name.equals("iq")){
            currentElement = new IqStanza(currentElement, attributes);
        }else if(name.equals("presence")){
            currentElement = new PresenceMessage(currentElement, attributes);
        }else{
            currentElement = new XmlNode(name, currentElement, attributes);
        }
    }

    /**
     * Handles the closing tags for requests and nodes that have been 
     * completely parsed.
     * @param name Name of the tag.
     */
    public void onEndTag(String name){
        if(currentElement == null) return; // closing body tag
        XmlNode parent = currentElement.getParent();
        // An element without a parent is a whole stanza and is dispatched as soon as it closes.
        if(parent == null){
            // element is complete.
            eventDispatcher.enqueue(currentElement);
        }else{
            parent.addChild(currentElement);
        }
        currentElement = parent;
    }
    
    private void enqueue(String message){
    	outgoing.addElement(message); // might be queued before session is ready
        outgoing.notify();		
	}

    /**
     * Queues an XML message for sending.
     * @param stanza XML message
     */
    public void sendMessage(String stanza) {
    	if (MainController.isUtf8Supported()) {
    		// re-encodes the stanza through UTF-8
    		ByteArrayOutputStream bout=new ByteArrayOutputStream();
    		OutputStreamWriter os=null;
    		try {
    			os=new OutputStreamWriter(bout,"UTF-8");
    			os.write(stanza);
    			os.flush();
    			stanza=bout.toString();
    		}catch (Exception e) {}
    		finally {
    			try {
    				if (os!=null) {
    					os.close();
    				}
    				if (bout!=null) {
    					bout.close();
    				}
    				bout=null;
    				os=null;
    			} catch (IOException e) {}
    		}
		}
    	synchronized(outgoing){
    		enqueue(buildRequest(stanza));
    	}
	}

    /**
     * Queues an XmlNode for sending.
     * @param node XmlNode to send.
     */
    public void send(XmlNode node) {
    	sendMessage(node.toString());
    }
    
    /**
     * Send terminate request.
     */
    public void terminate(){
        synchronized(outgoing){
            enqueue(buildTerminateRequest());
        }
    }

    static boolean isConnected(HttpBindTransport instance) {
        return instance.connected;
    }

    static Vector getOutgoing(HttpBindTransport instance) {
        return instance.outgoing;
    }

    static void postRequest(HttpBindTransport instance, String request) {
        instance.post(request);
    }

    static boolean isTerminateMessage(HttpBindTransport instance, String request) {
        return instance.isTerminate(request);
    }

    static EventDispatcher getListeners(HttpBindTransport instance) {
        return instance.eventDispatcher;
    }

    static String getSessionId(HttpBindTransport instance) {
        return instance.sessionId;
    }

    static int getPollingInterval(HttpBindTransport instance) {
        return instance.pollingInterval;
    }

    static void enqueueOf(HttpBindTransport instance, String message) {
        instance.enqueue(message);
    }

    static String getPollRequest(HttpBindTransport instance) {
        return instance.buildPollRequest();
    }
}
