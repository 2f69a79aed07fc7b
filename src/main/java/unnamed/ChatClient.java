/*
 * Connects the application to an XMPP-style server. Outgoing requests are built by StanzaFactory
 * and passed through send, which uses connectionMode to choose the primary or the alternate
 * transport; on the primary transport, stanzas wait in pendingPackets while no connection is
 * stored. Parser callbacks (onStartTag, onElement, onError, onFatalError) feed handleIncoming,
 * which routes IQ, message, presence, stream-feature and compression nodes to the status listener,
 * the stanza listener, the index listener or the MainController. The stream-features step picks
 * protocol level 1 or 2, which rewrites the static feature tokens, and level 2 also hands off to
 * ConnectTask.restart. Incoming call requests store their peer, origin and id in fields that the
 * later dialog and popup callbacks read to accept, reject, cancel or dial.
 */
package unnamed;

import com.quabedor.Quabedor;

import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * Client connection: sends requests over the active transport and
 * dispatches incoming stanzas to the application.
 */
public class ChatClient
        implements
        ParserListener,
        ScreenListener,
        DialogListener {

    /*
     * Feature tokens. Replaced by their short forms at protocol level 2.
     */
    public static String voiceNamespace = "voice-v1";
    public static String wapFeature = "talkwave-wap";
    public static String windowsFeature = "talkwave-windows";
    public static String midpFeature = "talkwave-midp";
    public static String groupChatNamespace = "groupchat-v1";
    public static String voiceRelayNamespace = "voice-rp-v1";
    public static String webFeature = "talkwave-web";
    public static String pcFeature = "talkwave-pc";
    public static String mobileFeature = "talkwave-mobile";
    /**
     * Holds the MIDP token and the group-chat token joined by a space. applyProtocolLevel sets it
     * next to those two fields, so a change to either literal must be repeated here.
     */
    public static String midpGroupChatFeatures = "talkwave-midp groupchat-v1";

    /* Server domain; updated from the stream header. */
    private String domain = "talkwave.example";

    /* Primary transport. */
    private XmppConnection httpConnection;

    /* Alternate transport. */
    private HttpBindTransport altConnection;

    /**
     * Receives connection, roster and presence events. Every use in this class checks it for null
     * first, so the client also runs with no status listener.
     */
    private ContactListener statusListener;
    /**
     * Receives stanzas together with an int tag that handleIncoming chooses per case. The tag does
     * not always match the IQ type: a roster-hash result arriving as type 2 is passed with tag 4.
     */
    private StanzaListener messageListener;
    /**
     * Told onIndex(1), onIndex(2) or onIndex(3) when a stored private message, a chat line or a
     * group-chat line with a non-empty body arrives.
     */
    private IndexListener notificationListener;

    /**
     * Value 1 routes send, closeConnection and sendHeartbeat to httpConnection. Any other value
     * uses altConnection, though flushConnection acts on it only for 2.
     */
    private int connectionMode = 1;
    /**
     * Set by markConnected and cleared by queueOrSend, sendProbe and onError. connect() checks it
     * to avoid opening a second connection.
     */
    private boolean connected;
    /**
     * Static, so it is shared by every instance. It is set through setBusy and cleared by
     * markConnected, onError and onFatalError. While it is set, checkIdleTimeout and onError stay
     * silent towards the listener.
     */
    private static boolean reconnecting = false;

    /* Stanzas queued while the transport is offline. */
    private Vector pendingPackets;
    /**
     * Created by startKeepAlive once the login result arrives. Cancelling it leaves the field
     * pointing at the dead Timer, so it is never reused.
     */
    private Timer keepAliveTimer;

    /* Counter reset on connect and advanced by nextId(). */
    private static int idCounter = 0;

    /* Negotiated protocol level. */
    public static int protocolVersion = 0;
    /**
     * Static and overwritten by each constructor call, so every instance and getAppContext see the
     * controller passed most recently.
     */
    private static MainController appContext;

    /* Pending call request state. */
    private String pendingPeer = null;
    /**
     * Origin type of the pending call request, taken from getRpType. The value widget makes
     * handleCallRequest build a bare contact instead of searching the roster.
     */
    private String pendingOrigin = null;
    /**
     * The id attribute of the call request. It is echoed back in every accept, reject or cancel
     * response.
     */
    private String pendingRequestId;
    /**
     * Mirrors isRpLongDistance for the current request. It decides whether dialog 7 acts in
     * onEnter and onExit, and whether accepting shows the warning first.
     */
    private boolean chargeWarningNeeded = false;
    /**
     * Ensures dialIfPending dials only once. It is reset to false only when handleCallRequest
     * opens a new incoming-call popup.
     */
    private boolean telRequested = false;
    /**
     * True only while the charge warning was raised from the accept softkey. onEnter then sends
     * acceptance instead of processing the request again.
     */
    private boolean acceptPending = false;

    /* HTTP binding endpoint. */
    private String httpHost = "o.talkwave.example";
    /**
     * Exposed only through getHttpBindUrlOf; this class itself never reads it.
     */
    private String httpBindUrl = "http://o.talkwave.example:8080/http-bind/";

    /**
     * The most recent call-request IQ. handleCallRequest, prepareVoiceCall, onEnter and onExit all
     * read their data from it rather than from parameters.
     */
    private IqStanza currentRequest;
    /**
     * Holds the id of a request this client cancelled itself. The type-3 cancel handler compares
     * incoming ids against it, so the server's echo of that cancel is not logged as a missed call.
     */
    private String ownAddress;
    /**
     * Callback number and initiator saved for confirmation dialogs 36 and 37. onEnter passes both
     * to dialIfPending.
     */
    private String pendingTarget;
    private String pendingCallee;
    /**
     * Copied from isRpDirect. It selects dialog 37 over 36 when asking before dialling.
     */
    private boolean videoCallRequested;
    /**
     * While false, stream features always lead straight to protocol level 1 without sending a
     * compression request.
     */
    private static boolean nm1Supported = false;

    /**
     * Creates the client for the given application context and status
     * listener.
     */
    public ChatClient(MainController appContext,
            ContactListener statusListener) {
        ChatClient.appContext = appContext;
        this.statusListener = statusListener;
        // Created before any transport exists, so queueOrSend can park stanzas from the very first
        // send.
        pendingPackets = new Vector<>();
    }

    /**
     * Registers the stanza callback.
     */
    public void setMessageListener(StanzaListener l) {
        this.messageListener = l;
    }

    /**
     * Registers the index callback.
     */
    public void setNotificationListener(IndexListener l) {
        this.notificationListener = l;
    }

    /**
     * Returns the active transport mode (1 selects the primary connection).
     */
    public int getConnectionMode() {
        return connectionMode;
    }

    public void setConnectionMode(int mode) {
        // Only changes where later sends and closes go. No transport is opened or closed here, and
        // stanzas already queued stay queued.
        this.connectionMode = mode;
    }

    /**
     * Switches the active protocol level and swaps the feature tokens
     * accordingly.
     */
    private void applyProtocolLevel(int n) {
        protocolVersion = n;
        // Levels 0 and 1 restore the long tokens and factory variant 1. Level 2 installs the short
        // tokens and variant 2. Any other value changes only protocolVersion and leaves the tokens
        // and variant as they were.
        switch (n) {
            case 2:
                voiceNamespace = "v1";
                wapFeature = "nwp";
                windowsFeature = "nw";
                midpFeature = "nmp";
                groupChatNamespace = "gc1";
                voiceRelayNamespace = "vrp1";
                webFeature = "nwb";
                pcFeature = "np";
                mobileFeature = "nm";
                midpGroupChatFeatures = "nmp gc1";
                StanzaFactory.setProtocolVariant(2);
                break;
            case 1:
            case 0:
                voiceNamespace = "voice-v1";
                wapFeature = "talkwave-wap";
                windowsFeature = "talkwave-windows";
                midpFeature = "talkwave-midp";
                groupChatNamespace = "groupchat-v1";
                voiceRelayNamespace = "voice-rp-v1";
                webFeature = "talkwave-web";
                pcFeature = "talkwave-pc";
                mobileFeature = "talkwave-mobile";
                midpGroupChatFeatures = "talkwave-midp groupchat-v1";
                StanzaFactory.setProtocolVariant(1);
                break;
            default:
                break;
        }
        // Called for every level, unmatched ones included, right after the tokens may have
        // changed.
        appContext.resetCapsFeatures();
    }

    /**
     * Builds a host name by inserting a random number after the first label
     * of the HTTP host.
     */
    public String getRandomizedHost() {
        // Splits at the first dot and keeps the dot in the suffix. A host a.b.c with random value
        // 4 gives a4.b.c. A host without any dot makes indexOf return -1, and substring then
        // throws StringIndexOutOfBoundsException.
        int dot = httpHost.indexOf(".");
        String subdomain = httpHost.substring(0, dot);
        String suffix = httpHost.substring(dot);
        // The range of the inserted number is set by TextUtils.randomInt; the result is appended
        // in decimal.
        int randomInt = TextUtils.randomInt(9, -1L);
        return new StringBuffer().append(subdomain).append(randomInt).append(suffix).toString();
    }

    /**
     * Starts the recurring keep-alive timer with the given period.
     */
    private void startKeepAlive(int interval) {
        // Cancelling first means a second login result does not leave two PollTasks running at the
        // same time.
        stopKeepAlive();
        keepAliveTimer = new Timer();
        // Timer.schedule with a delay and a period runs the first poll after one interval, then
        // repeats with that fixed delay. The login handler passes 30000, so PollTask runs about
        // every 30 seconds.
        keepAliveTimer.schedule(new PollTask(this), interval, interval);
    }

    /**
     * A cancelled Timer cannot take new tasks, which is why startKeepAlive always builds a fresh
     * one instead of reusing this field.
     */
    private void stopKeepAlive() {
        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
        }
    }

    /**
     * Starts connecting; if already connected, notifies the status listener.
     */
    public void connect() {
        // A fresh attempt resets the protocol level to 0 with the long tokens and zeroes the id
        // counter, so stream features are negotiated anew and nextId starts again at 0.
        if (!connected) {
            applyProtocolLevel(0);
            idCounter = 0;
            new ConnectTask(this).start2(this);
        } else if (statusListener != null) {
            statusListener.onConnected();
        }
    }

    /**
     * Closes the active transport.
     */
    public void closeConnection() {
        // Only the transport selected by connectionMode is closed; the other one, if any, is left
        // alone. connected is not cleared here, so a later onError or send reports the loss.
        if (connectionMode == 1) {
            if (httpConnection != null) {
                httpConnection.close();
            }
        } else if (altConnection != null) {
            altConnection.terminate();
        }
    }

    /**
     * Stops the keep-alive timer, sends a presence update and closes the
     * transport.
     */
    public void shutdown() {
        // Cancels the keep-alive timer before the final presence and the close, so PollTask does
        // not write to a transport that is closing.
        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
        }
        // Sends only in mode 1, and it goes through send. With no stored connection, the presence
        // is queued in pendingPackets rather than written.
        sendHeartbeat();
        // Runs after the presence, so the presence is written, or queued, before the connection
        // closes.
        closeConnection();
    }

    /**
     * Sends a presence update of kind 3 over the primary transport.
     */
    public void sendHeartbeat() {
        if (connectionMode == 1) {
            // Passes no JID, no status and priority 0. How kind 3 becomes a stanza is decided by
            // StanzaFactory.buildPresence.
            sendPresence(3, null, null, 0);
        }
    }

    /**
     * Forwards to the active transport.
     */
    public void flushConnection() {
        // Mode 1 restarts the primary connection's parser, mode 2 disconnects the alternate
        // transport, and any other mode does nothing.
        if (connectionMode == 1) {
            if (httpConnection != null) {
                httpConnection.restartParser();
            }
        } else if (connectionMode == 2 && altConnection != null) {
            altConnection.disconnect();
        }
    }

    /**
     * Server domain accessor.
     */
    public String getDomain() {
        return domain;
    }

    /**
     * Returns true while connected.
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Pushes any XmlNode-derived packet through whichever transport is active.
     */
    public void send(XmlNode node) {
        // A null node is ignored, so a factory method that returns null sends nothing.
        if (node == null) {
            return;
        }
        // Only mode 1 has the offline queue. Other modes hand the node straight to the alternate
        // transport without queueing or changing the connection state.
        if (connectionMode == 1) {
            queueOrSend(node);
        } else {
            sendToVoice(node);
        }
    }

    /**
     * Sends a login request.
     */
    public void sendAuthentication(String username, String password) {
        // The resource literal here is the same one sendCallResponse and sendCallRequest append
        // when they build the local full JID.
        send(StanzaFactory.loginRequest(username, password, "Talkwave_MIDP"));
    }

    public void sendRegistration(String from, String to, String status) {
        send(StanzaFactory.registerRequest(from, to, status));
    }

    /**
     * Sends a contact-share message to the given set of targets.
     */
    public void sendToContacts(RosterContact[] targets, RosterContact sender) {
        send(StanzaFactory.rosterxInviteMessage(targets, sender));
    }

    public void sendRosterHashRequest() {
        send(StanzaFactory.rosterHashRequest());
    }

    public void sendPhonebookSettings(String jid, String status) {
        send(StanzaFactory.phonebookSettingsSet(jid, status));
    }

    public void sendPhonebookSettingsRequest() {
        send(StanzaFactory.phonebookSettingsGet());
    }

    /**
     * Publishes a batch of local address-book entries to the server.
     */
    public void sendPhonebookUpload(Contact[] entries) {
        send(StanzaFactory.phonebookUploadRequest(entries));
    }

    public void sendPhonebookDownloadRequest() {
        send(StanzaFactory.phonebookDownloadRequest());
    }

    public void sendPhonebookDeleteRequest() {
        send(StanzaFactory.phonebookDeleteRequest());
    }

    public void sendBuzzRead(String jid) {
        send(StanzaFactory.buzzReadRequest(jid));
    }

    public void sendCorrectAnswer(String username, String jid) {
        send(StanzaFactory.correctAnswerRequest(username, jid));
    }

    public void sendPhoneNumberValidation(String type, String number, String answer, String countryCode) {
        send(StanzaFactory.phoneNumberValidationRequest(type, number, answer, countryCode));
    }

    public void sendMaxConferenceRequest() {
        send(StanzaFactory.maxConferenceRequest());
    }

    /**
     * Reports the running application version to the server.
     */
    public void sendVersionInfo() {
        String v = Quabedor.getVersion();
        if (v == null || v.length() == 0) {
            v = "0.0.0";
        }
        String os = "";
        send(StanzaFactory.versionManagementRequest(
                v, "Beta", Quabedor.getVendor(), Quabedor.getModel()));
    }

    /**
     * Answers a version query.
     */
    public void sendVersionResponse(String from, String id) {
        send(StanzaFactory.versionResponse(from, id));
    }

    /**
     * Answers a disco#info request with the client's version.
     */
    public void sendClientInfo(String from, String id) {
        String v = Quabedor.getVersion();
        if (v == null || v.length() == 0) {
            v = "0.0.0";
        }
        send(StanzaFactory.discoInfoResponse(from, id, v));
    }

    public void sendTransportRegistrationRequest(String phone) {
        send(StanzaFactory.transportRegistrationGet(phone));
    }

    public void sendTransportRegistration(String phone, String vcard, String xForm) {
        send(StanzaFactory.transportRegistrationSet(phone, vcard, xForm));
    }

    public void sendTransportUnregistration(String transport) {
        send(StanzaFactory.transportUnregisterRequest(transport));
    }

    public void sendRosterUpdate(String to, String reg, int length, String[] delete) {
        send(StanzaFactory.rosterUpdateRequest(to, reg, length, delete));
    }

    public void sendRosterUpdateBatch(String[] add, String[] from, String[][] options) {
        send(StanzaFactory.rosterUpdateBatchRequest(add, from, options));
    }

    /**
     * Sends an RP request; "gtalk" is sent as "google".
     */
    public void sendPresenceFor(String to, String phone) {
        String from = appContext.getLocalJid();
        // The alias is matched case-insensitively, but any other value is sent unchanged in its
        // original case. phone must not be null, because toLowerCase is called on it.
        if (phone.toLowerCase().equals("gtalk")) {
            phone = "google";
        }
        send(StanzaFactory.rpRequest(to, phone, from));
    }

    /**
     * Batch variant of {@link #sendPresenceFor}; "gtalk" types are sent as
     * "google".
     */
    public void sendAddressBookUpdate(String[] numbers, String[] types) {
        String from = appContext.getLocalJid();
        // Rewrites entries of the caller's types array in place, so the caller sees the replaced
        // values afterwards. Every entry must be non-null. numbers and types are passed on as
        // parallel arrays.
        for (int i = 0; i < types.length; i++) {
            if (types[i].toLowerCase().equals("gtalk")) {
                types[i] = "google";
            }
        }
        send(StanzaFactory.rpRequestBatch(numbers, types, from));
    }

    /**
     * Accepts or rejects a pending call request.
     */
    public void sendCallResponse(boolean accept) {
        // Builds account@domain/resource from the current domain, which onStartTag may already
        // have replaced with the server's value.
        String from = appContext.getAccount().name + "@" + domain + "/" + "Talkwave_MIDP";
        String result = accept ? "accept" : "reject";
        send(StanzaFactory.rpResponse(
                new String[]{from}, pendingPeer, pendingOrigin,
                pendingRequestId, result, new String[]{"talkwave"}));
        // A rejection clears pendingPeer at once, so the next call request can show a popup. An
        // acceptance keeps it for dialIfPending and findContactForAddress.
        if (!accept) {
            pendingPeer = null;
        }
    }

    public void sendBuzz(String jid, String text, String type) {
        send(StanzaFactory.buzzSendRequest(jid, text, type));
    }

    public void sendUnreadBuzzRequest() {
        send(StanzaFactory.unreadBuzzRequest());
    }

    public void sendCountryListRequest(String jid) {
        send(StanzaFactory.countryListRequest(jid));
    }

    public void sendRosterRequest() {
        send(StanzaFactory.rosterRequest());
    }

    /**
     * Delivers a one-to-one chat message to the chosen recipient.
     */
    public void sendChatMessage(RosterContact contact, String text, int chatState, boolean forceParseStopped) {
        // The text is XML-escaped before it goes into the body. Type 2 is the same type
        // handleIncoming sends to handleChatIncoming.
        MessageStanza msg = new MessageStanza(contact.getFullJid(), TextUtils.escapeXml(text));
        msg.setType(2);
        // modified is set by handleChatIncoming when the contact's last message carried a chat
        // state. The state goes out only to such contacts or when the caller forces it.
        if (contact.modified || forceParseStopped) {
            msg.setChatState(chatState);
        }
        // An empty text is still sent to a modified contact, which yields a bare chat-state
        // message. Example: empty text and modified false send nothing, even when
        // forceParseStopped is true.
        if ((text != null && text.length() > 0) || contact.modified) {
            send(msg);
        }
    }

    /**
     * Sends a text message to a group chat room.
     */
    public void sendGroupChatMessage(String room, String text) {
        if (text == null || text.length() <= 0) {
            return;
        }
        MessageStanza msg = new MessageStanza(
                new StringBuffer().append(room.toLowerCase())
                .append("@conference.").append(domain).toString(),
                TextUtils.escapeXml(text));
        msg.setType(3);
        send(msg);
    }

    public void sendPrivateMessage(String destination, String text) {
        MessageStanza msg = new MessageStanza(destination, TextUtils.escapeXml(text));
        msg.setType(1);
        send(msg);
    }

    /**
     * Sends one message to several recipients.
     */
    public void sendMultiUserMessage(String[] recipients, String text) {
        // The array form of the constructor also gets the stream domain, presumably to complete
        // recipient addresses; the result is sent as type 1.
        MessageStanza msg = new MessageStanza(recipients, TextUtils.escapeXml(text), domain);
        msg.setType(1);
        send(msg);
    }

    public void sendEnterRoom(String nickname, String jid, boolean joined, String history) {
        send(StanzaFactory.enterRoomPresence(nickname, jid, joined, history));
    }

    public void sendLeaveRoom(String roomJid) {
        send(StanzaFactory.leaveRoomPresence(roomJid, appContext.getAccount().name));
    }

    public void sendInstantRoomRequest(String room) {
        send(StanzaFactory.instantRoomRequest(room));
    }

    public void sendRoomConfigFormRequest(String room) {
        send(StanzaFactory.requestRoomConfigForm(room));
    }

    public void sendRoomConfigForm(String roomJid, String formType) {
        send(StanzaFactory.submitRoomConfigForm(roomJid, formType));
    }

    public void sendRoomInvitation(String roomJid, String[] extra) {
        send(StanzaFactory.inviteToRoomMessage(extra, roomJid));
    }

    public void sendSearchRooms(String to, int n1, int n2, boolean b) {
        send(StanzaFactory.searchRoomsRequest(to, n1, n2, b));
    }

    /**
     * Requests information on the given rooms.
     */
    public void sendRoomInfoRequest(ChatRoom[] rooms) {
        // Collects only each room's name, keeping the order of rooms. rooms must be non-null.
        String[] jids = new String[rooms.length];
        for (int i = 0; i < jids.length; i++) {
            jids[i] = rooms[i].name;
        }
        send(StanzaFactory.roomInfoRequest(jids));
    }

    public void sendDiscoverRoomUsers(String roomJid) {
        send(StanzaFactory.discoverRoomUsersRequest(roomJid));
    }

    public void sendCompressRequest(String value) {
        send(StanzaFactory.compressRequest(value));
    }

    /**
     * Writes a packet immediately when the transport is up, otherwise parks
     * it in pendingPackets and reports the connection as lost.
     */
    private void queueOrSend(XmlNode node) {
        // With no transport, the node is kept in pendingPackets and the client is marked offline.
        // A failed write is handled the same way, so nothing is lost before flushPending resends
        // it after login. The connection is read under the lock ConnectTask holds while it opens
        // and stores a new one.
        XmppConnection connection = getHttpConnectionOf(this);
        if (connection == null) {
            pendingPackets.addElement(node);
            connected = false;
            if (statusListener != null) {
                // The listener hears false each time a stanza is parked, so several sends while
                // offline give several notifications.
                statusListener.onConnectionChanged(false);
            }
            return;
        }
        try {
            connection.writeElement(node);
        } catch (Exception e) {
            pendingPackets.addElement(node);
            connected = false;
            if (statusListener != null) {
                statusListener.onConnectionChanged(false);
            }
        }
    }

    /**
     * Dispatches a packet over the alternate transport.
     */
    private void sendToVoice(XmlNode node) {
        altConnection.send(node);
    }

    /**
     * Writes a single space over the primary transport as a keep-alive.
     */
    public void sendProbe() {
        // Reads the field directly rather than through getHttpConnectionOf, so this check does not
        // take the instance lock.
        if (httpConnection == null) {
            connected = false;
            if (statusListener != null) {
                statusListener.onConnectionChanged(false);
            }
            return;
        }
        try {
            // A single space between stanzas is whitespace that an XMPP stream ignores. It
            // exercises the link without sending a stanza.
            httpConnection.writeString(" ");
        } catch (Exception e) {
            if (statusListener != null) {
                connected = false;
                statusListener.onConnectionChanged(false);
            }
        }
    }

    /**
     * Notifies the UI when disconnected and not reconnecting.
     */
    public void checkIdleTimeout() {
        // Changes no state. Each call repeats the false notification while the client is offline
        // and not reconnecting.
        if (!connected && !reconnecting && statusListener != null) {
            statusListener.onConnectionChanged(false);
        }
    }

    /**
     * Resends queued stanzas oldest first. Each one is removed only after its write returns, so a
     * failing write stops the loop and leaves that stanza and every later one queued; the
     * exception is only printed.
     */
    private void flushPending() {
        if (httpConnection != null) {
            try {
                while (pendingPackets.size() > 0) {
                    httpConnection.writeElement(
                            (XmlNode) pendingPackets.elementAt(0));
                    pendingPackets.removeElementAt(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Delegates to StanzaFactory#buildPresence.
     */
    public void sendPresence(int button, String explicitJid, String status, int priority) {
        // Passes all four arguments on unchanged; how they are encoded is decided by
        // StanzaFactory.buildPresence.
        send(StanzaFactory.buildPresence(button, explicitJid, status, priority));
    }

    /**
     * Central inbound-stanza dispatcher.
     */
    private void handleIncoming(XmlNode node) {
        // Any Exception during dispatch drops the stanza quietly, and an OutOfMemoryError goes to
        // the controller. A handler that throws midway may already have done part of its work.
        try {
            if (node instanceof IqStanza) {
                IqStanza iq = (IqStanza) node;
                // Only IQ types 1 to 4 are handled, and an IQ of any other type is ignored. Inside
                // each type, the first matching test wins.
                switch (iq.getType()) {
                    case 1:
                        // Query IQs are answered in place: a version query gets
                        // sendVersionResponse, and a disco info IQ gets the version through
                        // sendClientInfo.
                        if (StanzaFactory.isVersionQuery(iq)) {
                            sendVersionResponse(iq.getFrom(), iq.getId());
                        } else if (StanzaFactory.isDiscoInfoResult(iq)) {
                            sendClientInfo(iq.getFrom(), iq.getId());
                        }
                        break;
                    case 2:
                        if (StanzaFactory.isRosterResult(iq)) {
                            RosterContact[] roster = StanzaFactory.parseRosterItems(iq);
                            if (statusListener != null) {
                                statusListener.onRosterReceived(roster);
                            }
                        } else if (StanzaFactory.isBuzzSetRp(iq)) {
                            handleVoiceCall(iq);
                        } else if (StanzaFactory.isRosterxIq(iq)) {
                            String ownerJid = iq.getFrom();
                            Vector rosterxItems = StanzaFactory.getRosterxItemsIq(iq);
                            if (rosterxItems != null) {
                                // A null contact means additions from a user sender are ignored
                                // here, because applyRosterItems shows its prompt only when a
                                // contact is given.
                                applyRosterItems(null, ownerJid, rosterxItems);
                            }
                        } else if (StanzaFactory.isRosterHashResult(iq)) {
                            if (messageListener != null) {
                                // A roster-hash result is forwarded with tag 4 even though it
                                // arrived as type 2.
                                messageListener.onStanza(iq, 4);
                            }
                        } else if (StanzaFactory.hasSi(iq)
                                || StanzaFactory.hasOpen(iq)
                                || StanzaFactory.hasData(iq)
                                || StanzaFactory.hasClose(iq)) {
                            // Stream-initiation and byte-stream open, data and close IQs all reach
                            // the stanza listener with tag 2.
                            if (messageListener != null) {
                                messageListener.onStanza(iq, 2);
                            }
                        }
                        break;
                    case 3:
                        if (StanzaFactory.isRosterResult(iq)) {
                            RosterContact[] roster = StanzaFactory.parseRosterItems(iq);
                            if (statusListener != null) {
                                // A type 3 roster result is reported as added contacts, whereas
                                // type 2 goes to onRosterReceived.
                                statusListener.onContactsAdded(roster);
                            }
                        } else if (StanzaFactory.isBuzzResultRp(iq)) {
                            String resultType = StanzaFactory.getRpResponse(iq);
                            if (resultType != null) {
                                // Accept and reject answers go to the stanza listener. A cancel is
                                // handled here. Any other answer value is dropped.
                                if (resultType.equals("accept") || resultType.equals("reject")) {
                                    if (messageListener != null) {
                                        messageListener.onStanza(iq, 3);
                                    }
                                } else if (resultType.equals("cancel")) {
                                    String callerAddr = StanzaFactory.getRpInitiator(iq);
                                    // A cancel counts as a missed call only when its initiator is
                                    // not the local JID (compared in lower case) and its id is not
                                    // ownAddress. Example: ownAddress r7 and a cancel with id r7
                                    // only pop the view.
                                    if (callerAddr != null
                                            && !callerAddr.toLowerCase().equals(
                                            appContext.getLocalJid().toLowerCase())
                                            && iq.getId() != null
                                            && !iq.getId().equals(ownAddress)) {
                                        appContext.stopRinging();
                                        pendingPeer = null;
                                        appContext.recordMissedCall(callerAddr,
                                                StanzaFactory.getRpType(iq));
                                    }
                                    // Runs for every cancel, including echoes of the client's own
                                    // cancels, and closes whatever view is on top.
                                    appContext.popView();
                                }
                            }
                        } else if (StanzaFactory.isFileStoreRelated(iq)) {
                            appContext.onDataResult(iq, 3);
                        } else if (StanzaFactory.isCustomContentResult(iq)) {
                            appContext.onStanza(node, 3);
                        } else if (StanzaFactory.isServiceDiscoveryResult(iq)) {
                            if (messageListener != null) {
                                messageListener.onStanza(node, 3);
                            }
                        } else if (StanzaFactory.isIbbDataResult(iq)) {
                            if (messageListener != null) {
                                messageListener.onStanza(node, 3);
                            }
                        } else if (StanzaFactory.isBannedUsersListResult(iq)
                                || StanzaFactory.isNonModeratorListResult(iq)
                                || StanzaFactory.isUsersToBanListResult(iq)
                                || StanzaFactory.isUsersToKickListResult(iq)) {
                            if (messageListener != null) {
                                messageListener.onStanza(node, 3);
                            }
                        } else {
                            // Fallback for type 3. A login result starts the keep-alive and
                            // flushes the queue, and then every result reaching this branch, login
                            // or not, goes to the stanza listener.
                            if (StanzaFactory.isLogin(iq)) {
                                /* Logged in: start the keep-alive timer and flush queued stanzas. */
                                startKeepAlive(30000);
                                if (connectionMode == 1) {
                                    // The queue is flushed only in mode 1, the only mode in which
                                    // queueOrSend fills it.
                                    flushPending();
                                }
                            }
                            if (messageListener != null) {
                                messageListener.onStanza(node, 3);
                            }
                        }
                        break;
                    case 4: {
                        // Custom content is tested before file store, and everything else goes to
                        // the stanza listener with tag 4.
                        if (StanzaFactory.isCustomContentResult(iq)) {
                            appContext.onStanza(node, 4);
                        } else if (StanzaFactory.isFileStoreRelated(iq)) {
                            appContext.onDataResult(iq, 4);
                        } else if (messageListener != null) {
                            messageListener.onStanza(node, 4);
                        }
                        break;
                    }
                }
            } else if (node instanceof MessageStanza) {
                MessageStanza msg = (MessageStanza) node;
                String body = msg.getBody();
                String from = msg.getFrom();
                String delay = msg.getDelayStamp();

                RosterContact contact = null;

                // In group chat the sender's nickname is the resource after the slash and is
                // turned into nickname@domain. Example: room@conf/bob on domain d gives bob@d.
                // With no slash, contact stays null.
                if (msg.getType() == 3) {
                    /* Group-chat line: try to resolve the occupant. */
                    int slash = from.indexOf("/");
                    if (slash != -1) {
                        String nickname = from.substring(slash + 1);
                        String occupantJid = new StringBuffer().append(nickname)
                                .append("@").append(domain).toString();
                        contact = appContext.findContact(occupantJid);
                        if (contact == null) {
                            contact = new RosterContact(occupantJid, nickname,
                                    null, null, 0, null);
                        }
                    }
                } else {
                    // Other types look up the full from address. An unknown sender gets a new
                    // RosterContact that is not added anywhere, so contact is non-null from here
                    // on.
                    contact = appContext.findContact(from);
                    if (contact == null) {
                        contact = new RosterContact(from, null, null, null, 0, null);
                    }
                }

                // A nickname extension renames the contact and pushes it to the groups and the
                // current view. This also happens for the unsaved contacts built above.
                if (StanzaFactory.hasNick(msg)) {
                    if (contact != null) {
                        String nick = StanzaFactory.getNick(msg);
                        if (nick != null) {
                            contact.setNickname(nick);
                            appContext.updateContactInGroups(contact);
                            appContext.getCurrentView().addContact(contact);
                        }
                    }
                }
                // Only one special kind is handled, tested in this order: roster exchange, buzz
                // status, invite, voicemail, file transfer, voicemail notification. Only when none
                // matches does the message go through the type switch below.
                if (StanzaFactory.isRosterxMessage(msg)) {
                    Vector items = StanzaFactory.getRosterxItems(msg);
                    if (items != null) {
                        applyRosterItems(contact, from, items);
                    }
                } else if (StanzaFactory.isBuzzStatusMessage(msg)) {
                    String statusId = StanzaFactory.getBuzzStatusId(msg);
                    if (statusId == null) {
                        /* Message did not carry a status reference. */
                    } else {
                        // Flags the first stored notice whose subject equals the status id. The
                        // return then leaves handleIncoming, so any later matching notice stays
                        // unflagged.
                        Vector notices = RecordStorage.loadMessages(3, false);
                        if (notices == null) {
                            /* No stored messages. */
                        } else {
                            for (int i = 0; i < notices.size(); i++) {
                                Message entry = (Message) notices.elementAt(i);
                                if (entry.subject.equals(statusId)) {
                                    RecordStorage.setMessageFlag(3, entry.type, true);
                                    appContext.getCurrentView().refresh2();
                                    appContext.notifyUnread(false);
                                    return;
                                }
                            }
                        }
                    }
                } else if (StanzaFactory.hasInvite(msg)) {
                    String inviteTarget = StanzaFactory.getInviteFrom(msg);
                    RosterContact inviter = appContext.findContact(inviteTarget);
                    if (inviter == null) {
                        /* Inviter not in the roster; ignore. */
                    } else {
                        // The room's bare JID is passed as sendEnterRoom's first argument and the
                        // account name as its second, with joined true and no history.
                        String groupJid = StanzaFactory.getMessageSenderBareJid(msg);
                        sendEnterRoom(groupJid,
                                appContext.getAccount().name, true, null);
                        // The title is the part of the inviter's address before @. An address
                        // without @ makes substring throw, the outer catch absorbs it, and the
                        // room has already been joined.
                        String title = inviteTarget.substring(
                                0, inviteTarget.indexOf("@"));
                        ContactGroup group = new ContactGroup(title);
                        group.uniqueName = groupJid;
                        // The constructor got the short local part, then title is replaced by the
                        // full inviter address, while uniqueName holds the room JID.
                        group.title = inviteTarget;
                        appContext.showEntry(group);
                        appContext.getChatScreen().appendStatusLine(group, "GROUP",
                                new StringBuffer().append("")
                                .append(inviter.displayName)
                                .append(" vous a invit\u00e9(e) \u00e0 ce groupe de discussion.").toString());
                    }
                } else if (StanzaFactory.isVoicemailMessage(msg)) {
                    appContext.onVoicemailMessage(msg);
                } else if (StanzaFactory.isFileTransferMessage(msg)) {
                    appContext.onFileTransferMessage(msg);
                } else if (StanzaFactory.isVoicemailNotification(msg)) {
                    /* Nothing to do for this kind of message. */
                } else {
                    switch (msg.getType()) {
                        case 2:
                            handleChatIncoming(msg, body, from, delay, contact);
                            break;
                        case 1:
                            if (contact != null) {
                                // With a chat state, the controller is told with no body and the
                                // body is neither stored nor counted. modified is always true
                                // here, since state is not -1.
                                int state = msg.getChatState();
                                if (state != -1) {
                                    contact.modified = state != -1;
                                    appContext.notifyIncoming(contact, null, null, state);
                                } else if (body != null && body.length() > 0) {
                                    // Only body-only private messages are stored, keeping the
                                    // contact's jid, display name and delay stamp.
                                    RecordStorage.saveMessage(1,
                                            new Message(0, contact.jid,
                                                    contact.displayName, delay, false),
                                            body);
                                    // The controller's state change fires only when an index
                                    // listener is registered, together with onIndex(1).
                                    if (notificationListener != null) {
                                        notificationListener.onIndex(1);
                                        appContext.handleStateChange(3);
                                    }
                                }
                            }
                            break;
                        case 3:
                            // Skips the user's own echoed lines: the local JID starting with the
                            // occupant JID, compared in lower case, means the line is ours.
                            // Example: local bob@d/res and occupant bob@d is skipped. The room
                            // must already be open on the chat screen.
                            if (contact != null
                                    && !appContext.getLocalJid().toLowerCase()
                                    .startsWith(contact.jid.toLowerCase())) {
                                String groupFull = StanzaFactory.getMessageSenderBareJid(msg);
                                Object entry = appContext.getChatScreen().findByName(groupFull);
                                if (entry != null) {
                                    appContext.notifyObjectMessage(entry, contact, body, delay);
                                    if (body != null && body.length() > 0 && notificationListener != null) {
                                        notificationListener.onIndex(3);
                                        appContext.handleStateChange(2);
                                    }
                                }
                            }
                            break;
                        case 5:
                            // Type 5 shows a non-empty body as a dialog, and nothing is stored.
                            if (body != null && !body.equals("")) {
                                appContext.showMessageDialog(body, true, true);
                            }
                            break;
                        case 6:
                        {
                            // Type 6 is stored only for senders found in the roster, with the
                            // extension id and a priority mapped from the extension type.
                            String rpStamp = msg.getDelayStamp();
                            String rpTo = msg.getExtensionId();
                            String rpBody = msg.getBody();
                            RosterContact rpContact = appContext.findContact(msg.getFrom());
                            if (rpContact != null) {
                                Message rpEntry = new Message(0, rpContact.jid,
                                        rpContact.displayName, rpStamp, rpTo, false);
                                String ct = msg.getExtensionType();
                                if (ct != null) {
                                    rpEntry.priority = appContext.getBuzzDialogType(ct);
                                }
                                RecordStorage.saveMessage(3, rpEntry, rpBody);
                                appContext.getCurrentView().onIndex(6);
                            }
                            break;
                        }
                    }
                }
            } else if (node instanceof PresenceMessage) {
                PresenceMessage presence = (PresenceMessage) node;
                // Type 1 presences also reach the stanza listener. Every presence, type 1
                // included, then goes to the status listener.
                if (presence.getType() == 1) {
                    if (messageListener != null) {
                        messageListener.onStanza(presence, presence.getType());
                    }
                }
                if (statusListener != null) {
                    statusListener.onPresenceReceived(presence);
                }
            } else if (StanzaFactory.isStreamFeatures(node)) {
                // Stream features are acted on only at level 0. Once a level is set, later feature
                // announcements are ignored.
                if (protocolVersion == 0) {
                    if (nm1Supported) {
                        boolean nm1 = false;
                        String[] methods = StanzaFactory.parseCompressionMethods(node);
                        if (methods != null) {
                            for (int i = 0; i < methods.length; i++) {
                                if (methods[i].toLowerCase().equals("nm1")) {
                                    nm1 = true;
                                    break;
                                }
                            }
                        }
                        // With nm1 offered, a compression request goes out and connecting waits
                        // for the reply. Otherwise level 1 applies and the client is marked
                        // connected at once.
                        if (nm1) {
                            sendCompressRequest("nm1");
                        } else {
                            applyProtocolLevel(1);
                            markConnected();
                        }
                    } else {
                        applyProtocolLevel(1);
                        markConnected();
                    }
                }
            } else if (StanzaFactory.isCompressionFeature(node)) {
                if (StanzaFactory.isCompressedElement(node)) {
                    // An accepted compression applies level 2 before ConnectTask.restart. The next
                    // stream header then calls markConnected through onStartTag, because
                    // protocolVersion is no longer 0.
                    applyProtocolLevel(2);
                    new ConnectTask(this).restart(this);
                } else {
                    // Any other compression reply falls back to level 1 and connects without
                    // compression.
                    applyProtocolLevel(1);
                    markConnected();
                }
            }
        } catch (OutOfMemoryError e) {
            MainController.showOutOfMemory();
        } catch (Exception e) {
            /* Drop the stanza. */
        }
    }

    /* =========================================================== */
    /* Helper: chat message routing                                */
    /* =========================================================== */

    private void handleChatIncoming(MessageStanza msg, String body, String from, String delay, RosterContact contact) {
        // Only type 2 messages come here. The contact is always non-null at this point, but the
        // guard keeps the method safe to call on its own.
        if (contact == null) {
            return;
        }
        String resource = RosterContact.getResourcePart(from);
        if (resource != null) {
            contact.setResource(resource);
        }
        int state = msg.getChatState();
        // Records whether this message carried a chat state. sendChatMessage reads modified to
        // decide whether to attach one to replies.
        contact.modified = state != -1;
        appContext.notifyIncoming(contact, body, delay, state);
        if (body != null && body.length() > 0 && notificationListener != null) {
            notificationListener.onIndex(2);
            appContext.handleStateChange(2);
        }
    }

    /**
     * Handles an inbound RP set request.
     */
    private void handleVoiceCall(IqStanza stanza) {
        startVoiceCall(stanza);
    }

    private void startVoiceCall(IqStanza stanza) {
        currentRequest = stanza;
        // A long-distance request first records the pending call state and shows the charge
        // warning (dialog 7). The call goes ahead only when onEnter sees dialog 7 with
        // chargeWarningNeeded set.
        if (StanzaFactory.isRpLongDistance(stanza)) {
            prepareVoiceCall();
            // Cleared so that confirming dialog 7 processes this request through handleCallRequest
            // instead of sending an acceptance left over from an earlier call.
            acceptPending = false;
            appContext.showConfirm(7, null,
                    "Attention !\n\nAucun point d\u2019acc\u00e8s local Talkwave Voice n\u2019est encore disponible !\nSi vous continuez, votre op\u00e9rateur vous facturera les minutes internationales \u00e9coul\u00e9es.\n\nVoulez-vous continuer ?",
                    this);
        } else {
            handleCallRequest();
        }
    }

    /**
     * Stores the charge flag, id, initiator and origin before the user answers dialog 7, because
     * onExit sends its cancel from these fields.
     */
    private void prepareVoiceCall() {
        chargeWarningNeeded = StanzaFactory.isRpLongDistance(currentRequest);
        pendingRequestId = currentRequest.getAttribute("id");
        pendingPeer = StanzaFactory.getRpInitiator(currentRequest);
        pendingOrigin = StanzaFactory.getRpType(currentRequest);
    }

    /**
     * Handles the call request held in currentRequest: shows the callback
     * notice, the incoming-call popup or the dial prompt.
     */
    public void handleCallRequest() {
        // Three outcomes: a callback request shows a wait notice, a request with no phone number
        // opens the incoming-call popup, and a request with a number dials at once or asks first.
        String callback = StanzaFactory.getRpPhone(currentRequest);
        chargeWarningNeeded = StanzaFactory.isRpLongDistance(currentRequest);
        pendingRequestId = currentRequest.getAttribute("id");
        String to = StanzaFactory.getRpInitiator(currentRequest);
        pendingOrigin = StanzaFactory.getRpType(currentRequest);
        videoCallRequested = StanzaFactory.isRpDirect(currentRequest);
        if (StanzaFactory.isRpCallback(currentRequest)) {
            appContext.showConfirm(3, null,
                    "Pour d\u00e9marrer la conversation, Talkwave va vous rappeler. Veuillez patienter...",
                    this);
        } else if (callback == null) {
            // Only one incoming call at a time: while pendingPeer is set, another request without
            // a number does nothing here.
            if (pendingPeer == null && to != null) {
                telRequested = false;
                pendingPeer = to;
                RosterContact contact;
                if (pendingOrigin != null && pendingOrigin.equals("widget")) {
                    contact = new RosterContact(to, null, null, null, 0, null);
                } else {
                    contact = findContactForAddress(to);
                }
                if (contact != null) {
                    BaseScreen parent = appContext.getDisplayedScreen();
                    // This client is passed as the popup's listener; the accept and reject texts
                    // belong to softkey handling in onScrollUp and onScrollDown.
                    PopUp popup = PopUp.createWithActions(0,
                            new StringBuffer().append(contact.displayName)
                            .append("\n\n").append(" ").append("veut parler avec vous.").toString(),
                            this, parent, "Appel en cours...",
                            "Accepter", "Rejeter", null);
                    appContext.showPopup(popup);
                    appContext.handleStateChange(4);
                } else {
                    // A caller that cannot be resolved is cancelled at once. Its id goes into
                    // ownAddress first, so the echoed cancel is not recorded as a missed call.
                    if (currentRequest != null) {
                        ownAddress = currentRequest.getAttribute("id");
                    }
                    sendCallRequest(pendingPeer, pendingOrigin, pendingRequestId, "talkwave");
                }
            }
        } else if (appContext.getDefaultEntry().hideCallNotice) {
            // With the notice hidden, the number is dialled straight away if the request comes
            // from the pending peer.
            dialIfPending(callback, to);
        } else {
            // Saved for onEnter on dialogs 36 and 37, which dial through dialIfPending.
            pendingTarget = callback;
            pendingCallee = to;
            RosterContact contact;
            if (pendingOrigin != null && pendingOrigin.equals("widget")) {
                contact = new RosterContact(to, null, null, null, 0, null);
            } else {
                contact = findContactForAddress(pendingCallee);
            }
            // callback cannot be null in this branch, so only an unresolved contact leaves the
            // request without a prompt.
            if (callback == null || contact == null) {
                /* No call-back number or contact not resolvable. */
            } else if (videoCallRequested) {
                appContext.showConfirm(37, contact,
                        new StringBuffer().append("Appeler ").append(callback).append(" ?").toString(),
                        this);
            } else {
                appContext.showConfirm(36, contact,
                        new StringBuffer().append("Appeler ").append(callback).append(" ?").toString(),
                        this);
            }
        }
    }

    /**
     * Dials the number once if the request comes from the pending peer.
     */
    private void dialIfPending(String phone, String from) {
        // pendingPeer must be set. It is cleared before dialling, and telRequested ensures at most
        // one dial until a new popup resets it.
        if (pendingPeer.equals(from)) {
            pendingPeer = null;
            if (!telRequested) {
                telRequested = true;
                appContext.handleStateChange(5);
                placeCall(phone);
            }
        }
    }

    /**
     * Hands the number to the platform dialler.
     */
    public void placeCall(String phone) {
        // Example: number 123 becomes tel:123. A ConnectionNotFoundException is ignored, so a
        // failed dial is not reported.
        try {
            Quabedor.getInstance().platformRequest(
                    new StringBuffer().append("tel:").append(phone).toString());
        } catch (ConnectionNotFoundException e) {
        }
    }

    /**
     * Looks up the pending peer; failing that, tries the MSN, Live and
     * GTalk gateway forms of the given address.
     */
    public RosterContact findContactForAddress(String val) {
        RosterContact contact = appContext.findContact(pendingPeer);
        if (contact == null) {
            String jid = new StringBuffer()
                    .append(val.replace('@', '%'))
                    .append("@msn.").append(MainController.getDomain()).toString();
            contact = appContext.findContact(jid);
            if (contact == null) {
                jid = new StringBuffer()
                        .append(val.replace('@', '%'))
                        .append("@live.").append(MainController.getDomain()).toString();
                contact = appContext.findContact(jid);
                if (contact == null) {
                    jid = new StringBuffer()
                            .append(val.replace('@', '%'))
                            .append("@gtalk.").append(MainController.getDomain()).toString();
                    contact = appContext.findContact(jid);
                }
            }
        }
        return contact;
    }

    @Override
    public void onStartTag(Hashtable attrs) {
        // The server's from attribute replaces the default domain, and later full JIDs and
        // group-chat addresses are built from it.
        Object fromValue = attrs.get("from");
        if (fromValue != null) {
            domain = (String) fromValue;
        }
        // At level 0 the client waits for stream features. After a protocol switch, the new stream
        // header alone marks the client connected.
        if (protocolVersion != 0) {
            markConnected();
        }
    }

    /**
     * The only place connected becomes true in this class. It also ends any reconnect and notifies
     * the listener.
     */
    private void markConnected() {
        reconnecting = false;
        connected = true;
        if (statusListener != null) {
            statusListener.onConnected();
        }
    }

    @Override
    public void onError(Exception exception) {
        // Loss is reported only once per connection, because connected is cleared here, and never
        // while reconnecting; an error then ends the attempt so that connect can run again. The
        // argument is true only when the error is null.
        if (reconnecting) {
            reconnecting = false;
        } else if (statusListener != null && connected) {
            connected = false;
            statusListener.onConnectionChanged(exception == null);
        }
    }

    @Override
    public void onElement(XmlNode element) {
        if (element != null) {
            handleIncoming(element);
        }
    }

    @Override
    public void onExit(int dialogId) {
        // && binds tighter than ||, so this reads as (7 with the charge flag) or 36 or 37.
        // Dismissing any of these cancels the call and records its id in ownAddress.
        if (dialogId == 7 && chargeWarningNeeded
                || dialogId == 36 || dialogId == 37) {
            if (currentRequest != null) {
                ownAddress = currentRequest.getAttribute("id");
            }
            sendCallRequest(pendingPeer, pendingOrigin, pendingRequestId, "talkwave");
        }
        // The view is popped for every dialog id, including ones this method does not otherwise
        // handle.
        appContext.popView();
    }

    @Override
    public void onResume(int value) {
        appContext.popView();
    }

    @Override
    public void onEnter(int value) {
        // Dialog 7 either sends the pending accept or carries on with the incoming request;
        // dialogs 36 and 37 dial the stored callback through dialIfPending.
        if (value == 7 && chargeWarningNeeded) {
            appContext.popView();
            // Accept was pressed before the warning, so confirming sends the acceptance and clears
            // the flag.
            if (acceptPending) {
                acceptPending = false;
                sendCallResponse(true);
            } else if (currentRequest != null) {
                // A long-distance request without a number had pendingPeer set by
                // prepareVoiceCall. Clearing it lets handleCallRequest pass its pendingPeer ==
                // null test and open the popup.
                if (StanzaFactory.getRpPhone(currentRequest) == null) {
                    pendingPeer = null;
                }
                handleCallRequest();
            }
            return;
        }
        if (value == 36 || value == 37) {
            // Dials the saved callback only if pendingCallee still equals pendingPeer; the view is
            // popped either way.
            dialIfPending(pendingTarget, pendingCallee);
        }
        appContext.popView();
    }

    @Override
    public void onStateChange(int state) {
        if (statusListener != null) {
            // Passes the parser's state value on unchanged.
            statusListener.onStatusChanged(state);
        }
    }

    @Override
    public void onProgressChange(int progress) {
        if (statusListener != null) {
            // Progress values are passed on as onModeChanged.
            statusListener.onModeChanged(progress);
        }
    }

    @Override
    public void onFatalError(Exception exception) {
        // Ends any reconnect attempt. connected is left as it was, and the listener is told the
        // connection failed.
        reconnecting = false;
        if (statusListener != null) {
            statusListener.onConnectionFailed();
        }
    }

    /* =========================================================== */
    /* Private helpers                                              */
    /* =========================================================== */

    private void applyRosterItems(RosterContact contact, String fromJid, Vector items) {
        // Only one action runs per call, in the order add, modify, delete. The first non-null
        // filter result wins, and the other kinds are ignored.
        RosterContact[] added = StanzaFactory.filterRosterxItems(items, "add");
        RosterContact[] modified = StanzaFactory.filterRosterxItems(items, "modify");
        RosterContact[] removed = StanzaFactory.filterRosterxItems(items, "delete");

        if (added != null) {
            // Additions from a service domain are applied without asking. Each JID not yet in the
            // roster gets a roster update and a kind 5 presence through the controller's network
            // manager.
            if (isServiceSender(fromJid)) {
                /* Sender is a domain rather than a user: add unknown contacts directly. */
                for (int i = 0; i < added.length; i++) {
                    RosterContact entry = added[i];
                    if (appContext.findContact(entry.jid) == null) {
                        appContext.getNetworkManager().sendRosterUpdate(
                                entry.jid, entry.getStatus(), 0, null);
                        appContext.getNetworkManager().sendPresence(5, entry.jid, "0", 0);
                    }
                }
            } else if (contact != null) {
                // Additions from a user are shown to the user as a contact action group instead of
                // being applied.
                appContext.showContactActionGroup(6, contact, added);
            }
        } else if (modified != null) {
            if (isServiceSender(fromJid)) {
                for (int i = 0; i < modified.length; i++) {
                    appContext.getNetworkManager().sendRosterUpdate(
                            modified[i].jid, modified[i].getStatus(), 0, modified[i].groups);
                    appContext.getNetworkManager().sendPresence(5, modified[i].jid, "0", 0);
                }
            }
        } else if (removed != null) {
            if (isServiceSender(fromJid)) {
                for (int i = 0; i < removed.length; i++) {
                    // Deletions are sent as roster updates with no status, length 4 and no groups.
                    // Only service-domain senders are obeyed.
                    appContext.getNetworkManager().sendRosterUpdate(
                            removed[i].jid, null, 4, null);
                }
            }
        }
    }

    /**
     * Returns true when the sender is a domain under the service domain
     * rather than a user.
     */
    private boolean isServiceSender(String fromJid) {
        return fromJid != null
                && fromJid.indexOf("@") == -1
                && fromJid.endsWith(new StringBuffer().append(".")
                .append(MainController.getDomain()).toString());
    }

    public String getPendingPeer() {
        return pendingPeer;
    }

    public String getPendingOrigin() {
        return pendingOrigin;
    }

    /**
     * Switches to the primary mode and runs the connection tester on a new
     * thread.
     */
    public void restart() {
        // Forces primary mode, then returns at once; ConnectionTester runs on its own thread.
        connectionMode = 1;
        new Thread(new ConnectionTester(this)).start();
    }

    public void sendCustomContentRequest(int[] idList) {
        // idList must hold at least two entries. Any exception while building the request, such as
        // a short array, is ignored, and nothing is sent.
        try {
            send(StanzaFactory.customContentRequest(
                    getDomain(), idList[0], idList[1],
                    appContext.getCanvasWidth(),
                    appContext.getCanvasHeight()));
            idList = null;
        } catch (Exception e) {
        }
    }

    /* =========================================================== */
    /* Outgoing request helpers                                    */
    /* =========================================================== */

    public void sendServiceDiscovery() {
        send(StanzaFactory.serviceDiscoveryRequest());
    }

    /**
     * Sends a cancel RP response from the local full JID.
     */
    public void sendCallRequest(String peer, String origin, String requestId, String participant) {
        // Despite its name, this sends a cancel signed with account@domain/resource on behalf of
        // the local user.
        sendCancelCall(peer, origin, requestId,
                new StringBuffer().append(appContext.getAccount().name)
                .append("@").append(domain).append("/").append("Talkwave_MIDP").toString(),
                participant);
    }

    /**
     * Sends a cancel RP response and clears the pending peer.
     */
    public void sendCancelCall(String peer, String origin, String requestId,
            String signature, String participant) {
        send(StanzaFactory.rpResponse(new String[]{signature},
                peer, origin, requestId, "cancel", new String[]{participant}));
        // Clearing pendingPeer lets the next incoming request open a popup again.
        pendingPeer = null;
    }

    /**
     * Multi-recipient variant of {@link #sendCancelCall}.
     */
    public void sendCancelCallMulti(String peer, String origin, String requestId,
            String[] toJids, String[] controllingJid) {
        send(StanzaFactory.rpResponse(toJids, peer, origin, requestId,
                "cancel", controllingJid));
        pendingPeer = null;
    }

    /**
     * Sends a profile request for the given user, or for the local user when
     * none is given.
     */
    public void sendStateChange(String target, int mask) {
        String from = appContext.getLocalJid();
        if (target == null) {
            target = from;
        }
        // target == from compares references, so it is true only when target was null and replaced
        // by the local JID, not when the caller passes an equal string.
        send(StanzaFactory.getProfileRequest(target, target == from, mask));
        target = null;
        from = null;
    }

    public void sendSetProfile(UserProfile profile, int code) {
        send(StanzaFactory.setProfileRequest(profile, code));
        profile = null;
    }

    public void sendContactSearch(String query, int fields, String nickname) {
        send(StanzaFactory.searchContactsRequest(query, fields, nickname));
        query = null;
    }

    public void sendSmsInvitation(String[] queries, String nickname, String from) {
        send(StanzaFactory.inviteSmsRequest(nickname, queries, from));
        queries = null;
    }

    public void sendLanguageListRequest(int levelID) {
        send(StanzaFactory.languageListRequest(levelID));
        String str = null;
    }

    public void sendScheduled(RosterContact[] roster, String level, String province,
            String city, String district,
            boolean visibility, long acceptedService) {
        send(StanzaFactory.fileTransferInit(appContext.getLocalJid(),
                roster, level, province, city, district, visibility, acceptedService));
        roster = null;
        level = null;
    }

    public void sendIbbOpen(String targetJid) {
        String from = appContext.getLocalJid();
        send(StanzaFactory.ibbOpenRequest(from, targetJid));
        String jid = null;
        String fromRef = null;
    }

    public void sendIbbData(String identifier, int password, String type) {
        String senderJid = appContext.getLocalJid();
        send(StanzaFactory.ibbDataPacket(senderJid, identifier, password, type));
        senderJid = null;
        String str1 = null;
    }

    public void sendIbbClose(String streamId) {
        String senderJid = appContext.getLocalJid();
        send(StanzaFactory.ibbCloseRequest(senderJid, streamId));
        String jid = null;
        String str1 = null;
    }

    public void sendFileLinkRequest(String phone) {
        send(StanzaFactory.getFileLinkRequest(phone));
        String phoneStr = null;
    }

    public void sendFileListRequest(String phone) {
        send(StanzaFactory.storeFileListRequest(phone));
        phone = null;
    }

    public void sendFileDeletion(String phone) {
        send(StanzaFactory.deleteFileRequest(phone));
        phone = null;
    }

    public void sendFileForward(RosterContact[] contacts, String str) {
        send(StanzaFactory.forwardFileRequest(contacts, str));
        str = null;
    }

    public void sendRegistrationFormRequest() {
        send(StanzaFactory.getRegistrationRequest());
        Object bookmarkIq = null;
    }

    /**
     * Sends a request carrying the local account name and the given value.
     */
    public void sendEmailUpdate(String value) {
        send(StanzaFactory.updateEmailRequest(appContext.getAccount().name, value));
        value = null;
    }

    public void onScreenChanged(MenuItem item) {
    }

    @Override
    public void onScrollUp(int softkeySel) {
        // Softkey 0 on the incoming-call popup stops the ringing and rejects; other softkeys are
        // ignored.
        switch (softkeySel) {
            case 0:
                appContext.stopRinging();
                sendCallResponse(false);
                break;
        }
    }

    @Override
    public void onScrollDown(int softkeySel) {
        switch (softkeySel) {
            case 0:
                appContext.stopRinging();
                // An accept on a long-distance call first shows the charge warning, and onEnter
                // then sends the acceptance because acceptPending is set.
                if (chargeWarningNeeded) {
                    acceptPending = true;
                    appContext.showConfirm(7, null,
                            "Attention !\n\nAucun point d\u2019acc\u00e8s local Talkwave Voice n\u2019est encore disponible !\nSi vous continuez, votre op\u00e9rateur vous facturera les minutes internationales \u00e9coul\u00e9es.\n\nVoulez-vous continuer ?",
                            this);
                } else {
                    sendCallResponse(true);
                }
                break;
        }
    }

    public void sendKickUser(String to, String from) {
        send(StanzaFactory.kickUserRequest(to, from));
    }

    public void sendBanUser(String recipient, String banTime) {
        send(StanzaFactory.banUserRequest(recipient, banTime));
    }

    public void sendUnbanUser(String userId, String serverName) {
        send(StanzaFactory.unbanUserRequest(userId, serverName));
    }

    public void sendAcceptIbb(String sid) {
        send(StanzaFactory.ibbAcceptResponse(sid));
    }

    public void sendSiReply(String target, boolean success) {
        String source = appContext.getLocalJid();
        send(StanzaFactory.buildSiReply(source, target, success));
    }

    public void sendIbbReply(String streamId, boolean inband) {
        String source = appContext.getLocalJid();
        send(StanzaFactory.buildIbbReply(source, streamId, inband));
    }

    public void sendDataReply(String streamId, boolean accepted) {
        String source = appContext.getLocalJid();
        send(StanzaFactory.buildDataReply(source, streamId, accepted));
    }

    public void sendGetIbbFile(String fileName) {
        send(StanzaFactory.getFileTransferIbbRequest(fileName));
    }

    public void sendGrantModerator(String query, String type) {
        send(StanzaFactory.grantModeratorRequest(query, type));
    }

    public void sendBannedUsersList(String admins) {
        send(StanzaFactory.bannedUsersListRequest(admins));
    }

    public void sendUsersToKickList(String admins) {
        send(StanzaFactory.usersToKickListRequest(admins));
    }

    public void sendUsersToBanList(String callId) {
        send(StanzaFactory.usersToBanListRequest(callId));
    }

    public void sendNonModeratorList(String sinkId) {
        send(StanzaFactory.nonModeratorListRequest(sinkId));
    }

    static boolean isBusy() {
        // Reads the static flag, which is shared by every instance.
        return ChatClient.reconnecting;
    }

    static boolean setBusy(boolean value) {
        // Returns the value it stores, so callers can set and test it in one expression.
        ChatClient.reconnecting = value;
        return value;
    }

    static boolean setConnectedOf(ChatClient instance, boolean value) {
        instance.connected = value;
        return value;
    }

    static XmppConnection getHttpConnectionOf(ChatClient instance) {
        // Synchronizes on the client instance, so a reader does not pass while another holder of
        // the same lock, such as ConnectTask, is storing a new connection.
        synchronized (instance) {
            return instance.httpConnection;
        }
    }

    static XmppConnection setHttpConnectionOf(ChatClient instance, XmppConnection value) {
        instance.httpConnection = value;
        return value;
    }

    static String getHttpHostOf(ChatClient instance) {
        return instance.httpHost;
    }

    static int getConnectionModeOf(ChatClient instance) {
        return instance.connectionMode;
    }

    static int getIdCounter() {
        return ChatClient.idCounter;
    }

    static int nextId() {
        // Post-increment: returns the current value and then advances it, so the first id after
        // connect is 0, then 1, and so on.
        return ChatClient.idCounter++;
    }

    static HttpBindTransport setAltConnectionOf(ChatClient instance, HttpBindTransport value) {
        instance.altConnection = value;
        return value;
    }

    static String getHttpBindUrlOf(ChatClient instance) {
        return instance.httpBindUrl;
    }

    static MainController getAppContext() {
        return ChatClient.appContext;
    }

    static ContactListener getStatusListenerOf(ChatClient instance) {
        return instance.statusListener;
    }

    static ContactListener setStatusListenerOf(ChatClient instance, ContactListener value) {
        instance.statusListener = value;
        return value;
    }

    static int setConnectionModeOf(ChatClient instance, int value) {
        instance.connectionMode = value;
        return value;
    }
}
