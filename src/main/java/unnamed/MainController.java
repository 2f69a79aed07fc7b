/*
 * Acts as the central controller of a MIDP chat client. One instance owns the network client, the
 * display and the canvas. It receives every network callback (connection, login, IQ results,
 * roster, presence and chat rooms) and turns each into screen changes, alerts and stored records.
 * Screens change through two static fields: activeScreen is the screen popView returns to, and
 * displayedScreen is the one painted and given key events, which may be a dialog over
 * activeScreen. The roster is kept both in contactsByJid and in the groups vector, whose leading
 * slots hold the directory and room lists as settings allow and whose last element is the "Tous"
 * group. A session runs startConnection, onConnected, login or registration, handleLoginSuccess,
 * roster loading through applyRoster, and then the phone validation and unread buzz replies in
 * onStanza; start must run before any of this because it loads the settings most methods read.
 */
package unnamed;

import com.quabedor.Quabedor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.MediaException;

/**
 * Implements many listener interfaces so one object can be handed to the client, screens, dialogs
 * and tasks. Most state is static, so getInstance and the static helpers read the same data the
 * instance methods change.
 */
public class MainController implements Task, ResponseListener, ResizeListener, ScreenListener, DialogListener, ContactListener, StanzaListener {
	/**
	 * Set by the constructor and used wherever a listener or controller is needed from static
	 * code, for example showOutOfMemory.
	 */
	private static MainController instance;

	private Quabedor midlet;
	private MainCanvas canvas;
	private Display display;

	/**
	 * When true, start skips all loading and routing, sends a probe on the existing client, and
	 * clears the flag so only one start is shortened.
	 */
	boolean restarting;
	boolean exitRequested;
	private static ChatClient client;
	private static ChatCallController callController;
	private static DataItem account;
	/**
	 * Chooses registration instead of login in onConnected. It is cleared by a successful login
	 * and by a successful registration result, after which the client reconnects and logs in.
	 */
	private static boolean registerPending;
	/**
	 * The screen popView falls back to. Dialogs opened through showConfirm, showProgressDialog or
	 * flushPendingDialog do not change it, so closing a dialog shows the screen that was under it.
	 */
	private static BaseScreen activeScreen;
	/**
	 * The screen paint and the key handlers act on. It equals activeScreen except while a dialog
	 * or a deferred message is shown over it.
	 */
	private static BaseScreen displayedScreen;
	private static AccountForm accountForm;
	/**
	 * The single current dialog. showConfirm and showProgressDialog call onShow on the previous
	 * one before replacing it, and popView clears it.
	 */
	protected static DialogScreen dialog;
	private static MainMenuScreen currentView;
	private static ModelListScreen modelListScreen;
	private static MessageTextBox textBox;
	private static ConversationScreen chatScreen;
	private static ContactActionScreen contactActionScreen;
	private static ChatRoomScreen chatRoomScreen;
	private static ChatController transferScreen;

	/**
	 * queuePacket refuses new packets once the transfer queue already holds this many, 15.
	 */
	private static int maxQueue=15;
	private TransferWorker transferWorker;
	/**
	 * Outgoing transfer packets, or null when no transfer runs. It also serves as the monitor that
	 * wakeTransferWorker notifies. It is created by startQueue and dropped by resetTransfer.
	 */
	private Vector pendingQueue;
	private RosterContact[] pendingRecipients;
	private int pendingCount;
	private String pendingId;
	private boolean handled = false;

	/**
	 * Whether the current connection attempt shows progress dialogs. Login, roster and room steps
	 * update or open dialogs only when it is true, so silent reconnects after a drop show none.
	 */
	private static boolean showProgress;
	private static boolean online;
	/**
	 * Roster keyed by contact JID. findContact lowercases its argument and strips the resource, so
	 * it only finds entries whose key is already bare and lowercase.
	 */
	private static Hashtable contactsByJid;
	/**
	 * FIFO of incoming subscription requests. Its head is what the type 1 contact action screen
	 * shows, and onSizeChanged with width 1 removes it. It is created lazily and guarded by
	 * synchronizing on itself.
	 */
	private static Vector pendingContactsQueue;

	private static AppSettings settings;
	private static TimedCounter statistics;
	/**
	 * Snapshot taken by showSettingsPage so execute can tell which display settings changed. It is
	 * cleared once execute has applied the differences.
	 */
	private static AppSettings oldSettings;
	private static ClientInfo clientInfo;
	private static MediaPlayerHelper mediaHelper;
	private boolean finishing = false;
	public boolean detached;
	private Timer keepAliveTimer;
	private short keepAliveTicks;
	
	private static boolean utf8Supported;
	private static boolean rosterPending = false;
	private static boolean forceInteractive = false;
	/**
	 * Slot order is: the directory list at 0 if shown, the room list next if shown, named contact
	 * groups, and finally "Tous". getGroupStartIndex gives the index of the first ContactGroup for
	 * loops that must skip the two list slots.
	 */
	private static Vector groups;
	/**
	 * Capability string sent with presence. resetCapsFeatures restores the base group chat
	 * features, and the voice relay namespace is appended once the phone validation reports an
	 * active number.
	 */
	public static String statusText;
	private String updateUrl;
	/**
	 * Service names taken from roster JIDs that have no "@" and end with ".<domain>". Only the
	 * part before the first dot is stored; for example "sms.example.org" with domain "example.org"
	 * gives "sms".
	 */
	private static Vector domainGroups;
	private static boolean firstRun = false;
	/**
	 * Set only by toggleNetwork on a live connection when a stop is asked; onConnectionChanged
	 * then exits instead of reconnecting.
	 */
	private static boolean stopRequested;
	/**
	 * When true, onConnectionChanged reconnects even after a deliberate close. startConnection
	 * sets it, and toggleNetwork overwrites it with its second argument.
	 */
	private static boolean retryFlag;
	/**
	 * Latest roster hash from the server. It is copied into settings only after the roster itself
	 * was stored, so a matching hash always means a usable cache.
	 */
	private static String rosterHash;
	/**
	 * Set by showProgressDialog when its context matches stored results. While set, later login
	 * and roster steps retitle the existing dialog instead of opening a new one.
	 */
	private boolean retryPending = false;
	private Item[] transferItems;
	private Vector serviceList;
	/**
	 * Lowercase names of rooms being entered or joined. Presence from a listed room is handled as
	 * this client's own room session, and presence from any other room as another occupant's
	 * event.
	 */
	private Vector knownNames;
	private static ChatRoom activeRoom;
	/**
	 * Value handed as the last argument of sendEnterRoom once room user discovery returns; it is
	 * cleared right after. It is set through setRoomPassword.
	 */
	private static String pendingRoomJoin;
	/**
	 * Name of a room the user is creating. Presence for it without code 201, or a conflict error,
	 * means the name is taken. It is compared without regard to case.
	 */
	private static String pendingRoomCreate;
	/**
	 * Occupant names from the last room user discovery, listed in the status line shown when the
	 * room is entered.
	 */
	private static String[] roomOccupants;
	/**
	 * One-shot switch read by updateRoomInfo to use activeRoom instead of the selected chat.
	 */
	private static boolean useActiveRoom = false;
	private ContactScreen profileScreen;
	private RosterContact profileContact;
	/**
	 * Profile screen to go back to, used by returnToProfile and as the listener of the no-profile
	 * dialog for searches. showNextView clears it.
	 */
	private ContactScreen profileReturn;
	/**
	 * Conversation to restore instead of the main view. saveChatState sets it, returnToChooser
	 * consumes it, and showNextView clears it.
	 */
	private ConversationScreen chatReturn;
	public static int unusedCount = 0;
	/**
	 * True while the first-run or new-version dialogs run. While set, incoming chats do not take
	 * over the screen and queued subscription requests are not shown. It is cleared by
	 * showNextView, by popView when returning to the main view, and by finishProfile.
	 */
	private boolean callbackPending = false;
	/**
	 * Set while messages land in a conversation that is not on screen. It is reported by isMuted
	 * and counted in unreadCounts slot 4, and cleared when the chat screen is shown.
	 */
	private static boolean suppressNotify = false;
	private ContactResults contactResults;
	private Timer monitorTimer;
	
	/**
	 * Seven slots filled by updateUnreadCounts: 0 chats, 1 buzzes, 2 missed calls, 3 queued
	 * subscription requests, 4 the muted flag as 0 or 1, 5 files, and 6 voice messages.
	 */
	public static int unreadCounts[] = new int[] {0,0,0,0,0,0,0};
	public static boolean connectionDown=false;
	public static boolean lowMemory = false;

	public static int noSelection = -1;
	public String platformUrl;
	public long lastTime = 0;
	public int retryCounter = 0;
	/**
	 * Screen to restore once the subscription request queue has been worked through. It is saved
	 * before the first request screen replaces the current one.
	 */
	private BaseScreen pendingScreen;
	public boolean snapshotSupported = false;
	public String mediaType;
	private RosterContact[] mediaRecipients;
	private MediaCapture capture;
	/**
	 * True during the microphone test. It routes recording results and errors to the test branches
	 * of onDataProgress and onErrorRetry.
	 */
	private boolean recordingPending;
	/**
	 * Remembers whether the microphone test was started from a recording request, so a successful
	 * test opens contact action 19 instead of the voice message prompt.
	 */
	private boolean retryAfterRecord = false;
	private boolean audioPlayable = false;
	/**
	 * Message dialog held back because a non-generic modal dialog was on screen.
	 * flushPendingDialog shows it at the next screen switch, and a newer deferred message replaces
	 * it.
	 */
	private DialogScreen pendingDialog;
	/**
	 * At most one popup. A primary popup cannot be replaced by showPopup, and clearPopup removes
	 * it.
	 */
	private PopUp popup;
	private boolean restoreOnReturn = false;
	private boolean showingChooser = false;
	/**
	 * Set when the user hides the connection alert, so further drops do not show it again. It is
	 * reset when the connection comes back.
	 */
	private boolean connectionLost = false;
	private boolean captureSupported=false;
	private String inputText;
	private long lastActivity = 0;
	private long lastCheck = 0;
	private boolean mediaBlocked = false;
	/**
	 * Chooses what onRecordingStarted shows: 59 is the voice message send dialog, and 63 is the
	 * microphone test dialog.
	 */
	private int pendingCommand = -1;

	/**
	 * Registers this object as the static instance before creating the client and canvas, which
	 * receive it. Settings are not loaded here; start does that. Media capabilities are probed
	 * once and cached.
	 */
	public MainController(Quabedor midlet) {
		instance = this;
		this.midlet = midlet;
		this.display = Display.getDisplay(this.midlet);
		client = new ChatClient(this, this);
		callController = new ChatCallController();
		contactsByJid = new Hashtable();
		clientInfo = new ClientInfo();
		mediaHelper = new MediaPlayerHelper();
		canvas = new MainCanvas(this);
		snapshotSupported = MediaPlayerHelper.isSnapshotSupported();
		captureSupported = MediaPlayerHelper.isCaptureSupported();
		audioPlayable = MediaPlayerHelper.hasNonCaptureAmrProtocol();
	}

	/**
	 * On a first start, settings and byte counters must be loaded before applyStartupMode and
	 * routeStartup, which read settings. The account is loaded without the register flag, so a
	 * stored account always logs in.
	 */
	public void start() {
		if (!restarting) {
			checkUtf8();
			getDefaultEntry();
			getStatistics();
			resetCapsFeatures();
			applyStartupMode();
			setAccount(RecordStorage.loadAccount(), false);
			routeStartup();
		} else {
			restarting = false;
			client.sendProbe();
		}
		// Both paths end with the canvas as the current displayable.
		this.display.setCurrent(this.canvas);
	}

	/**
	 * Records whether the platform can decode UTF-8. The result is reported through
	 * isUtf8Supported.
	 */
	private void checkUtf8() {
		try {
			// The decode only tests whether the platform knows the UTF-8 encoding name; an unknown
			// name raises UnsupportedEncodingException.
			new String ("test".getBytes (), "UTF-8");
			MainController.utf8Supported = true;
		} catch (UnsupportedEncodingException e) {
			MainController.utf8Supported = false;
		}
	}
	
	/**
	 * startupMode 1 and 2 set the client connection mode to the same number. Modes 0 and 3 leave
	 * the client default, and mode 3 is handled by openStartScreen.
	 */
	private void applyStartupMode() {
		if (settings.startupMode>0) {
			if (settings.startupMode==1)client.setConnectionMode(1);
			else if (settings.startupMode==2)client.setConnectionMode(2);
		}
	}
	
	/**
	 * connectionTested is set to true by onSetupChoice, so while it is false the connection setup
	 * dialog (type 28) is shown. Otherwise: no stored account opens form 1, a flagged account
	 * opens form 3, and a normal account connects.
	 */
	public void routeStartup() {
		// A missing settings object also leads to the setup dialog.
		if (settings!=null && settings.connectionTested) {
			if (account == null) {
				firstRun = true;
				showAccountForm(1);
			} else if (account.askPassword) {
				showAccountForm(3);
			} else {
				// With firstRunDone set, the first-run prompts after login are skipped.
				firstRun = !settings.firstRunDone;
				openStartScreen();
			}
		} else {
			showSimpleDialog(28, this);
		}
	}
	
	/**
	 * startupMode 3 shows dialog 18 for starting the web client instead of connecting. Every other
	 * mode connects with a progress dialog and this controller as its listener.
	 */
	public void openStartScreen() {
		if (settings.startupMode==3) showProgressDialog(18, null, null, "Démarrage de Quabedor Web", null, null);
		else startConnection(this, true); 
	}

	public void setRestarting(boolean b) {
		restarting = b;
	}

	public boolean isRestarting() {
		return restarting;
	}
	
	/**
	 * While online, the byte counters are saved and a stopping disconnect is started. The process
	 * then exits from onConnectionChanged once stopRequested is seen. While offline it exits at once.
	 */
	public void requestExit() {
		if (online) {
			// Counters are saved before the disconnect, because the process exits as soon as
			// onConnectionChanged sees stopRequested.
			RecordStorage.saveByteCount(statistics);
			toggleNetwork(true, false);
		} else Quabedor.exitApp();
		exitRequested = true;
	}

	/**
	 * Quiet shutdown for destroyApp: saves the byte counters and stops the timers, without
	 * disconnecting or exiting again.
	 */
	public void shutdown() {
		if (statistics != null) RecordStorage.saveByteCount(statistics);
		cancelMonitor();
		stopRinging();
	}

	public void flushClient() {
		client.flushConnection();
	}

	public static MainController getInstance() {
		return instance;
	}
	
	public boolean isMuted() {
		return suppressNotify;
	}
	
	/**
	 * Opens the web client page on the client's domain through platformRequest. A
	 * ConnectionNotFoundException is ignored, and ViewHelper is started whether or not the request
	 * succeeded.
	 */
	public void openWebClient() {
		String url = new StringBuffer("http://services.").
		append(MainController.getDomain()).append("/redir/mobile/wapclient").toString();
		try {
			Quabedor.getInstance().platformRequest(url);
		} catch (ConnectionNotFoundException e) {
		} 
		new  ViewHelper(this).start();
	}

	public int getCanvasWidth() {
		return canvas.getCanvasWidth();
	}
	
	public int getCanvasHeight() {
		return canvas.getCanvasHeight();
	}
	
	public MainCanvas getCanvas() {
		return canvas;
	}

	public Display getDisplay() {
		return display;
	}
	
	public void resetCapsFeatures() {
		statusText = ChatClient.midpGroupChatFeatures;
	}
	
	public static String getDomain() {
		if (client!=null) return client.getDomain();
		return null;
	}

	public MainMenuScreen getCurrentView() {
		return currentView;
	}
	
	public void clearCurrentView() {
		currentView = null;
	}

	public RosterContact findContact(String jid) {
		if (jid == null)return null;
		jid = jid.toLowerCase();
		int a = jid.indexOf("/");
		if (a != -1) jid = jid.substring(0, a);
		Object c = contactsByJid.get(jid);
		if (c != null)return (RosterContact) c;
		return null;
	}
	
	public Vector getGroups() {
		return groups;
	}
	
	/**
	 * Searches only the ContactGroup slots, from getGroupStartIndex, for an exact label. It
	 * returns null when none matches, because cg is reset after each miss. The last group is
	 * always "Tous" once buildGroups has run.
	 */
	public ContactGroup getGroup(String name) {
		if (groups==null || groups.size()==0) return null;
		ContactGroup cg = null;
		for(int i=getGroupStartIndex();i<groups.size();i++) {
			cg = (ContactGroup)groups.elementAt(i);
			if (cg.label.equals(name)) return cg;
			else cg = null;
		}
		return cg;
	}
	
	/**
	 * The room list sits at slot 1 when the directory is shown and at slot 0 when it is hidden,
	 * mirroring showChatRooms.
	 */
	public RecentContactList getChatRoomList() {
		if (settings.hideChatRooms) return null;
		if (settings.hideDirectories) return (RecentContactList)groups.elementAt(0);
		return (RecentContactList)groups.elementAt(1);
	}
	
	public ChatRoom getChatRoom() {
		return MainController.activeRoom;
	}
	
	public void setChatRoom(ChatRoom activeRoom) {
		MainController.activeRoom = activeRoom;
	}
	
	public void setRoomPassword(String name) {
		MainController.pendingRoomJoin = name;
	}
	
	public void setPendingRoomCreate(String name) {
		MainController.pendingRoomCreate = name;
	}
	
	public void markActiveRoomForRoleUpdate() {
		useActiveRoom = true;
	}
	
	/**
	 * The directory list, when shown, is always slot 0 because showContactGroups inserts it there.
	 */
	public ContactList getContactList() {
		if (settings.hideDirectories) return null;
		return (ContactList)groups.elementAt(0);
	}
	
	public Vector getServiceNames() {
		return domainGroups;
	}
	
	public ChatClient getNetworkManager() {
		return client;
	}
	
	public ChatCallController getCallController() {
		return callController;
	}

	public ClientInfo getProfileStore() {
		return clientInfo;
	}

	/**
	 * Loads lazily and falls back to defaults when storage holds none, so after the first call the
	 * result is never null.
	 */
	public AppSettings getDefaultEntry() {
		if (settings == null) {
			settings = RecordStorage.loadSettings();
			if (settings == null) settings = new AppSettings();
		}
		return settings;
	}

	/**
	 * Same lazy pattern for the byte counters that onStatusChanged and onModeChanged add to.
	 */
	public TimedCounter getStatistics() {
		if (statistics == null) {
			statistics = RecordStorage.loadByteCount();
			if (statistics == null) statistics = new TimedCounter();
		}
		return statistics;
	}

	public static boolean isUtf8Supported() {
		return utf8Supported;
	}

	/**
	 * Builds the full local JID as username@domain/Talkwave_MIDP. Several room handlers compare
	 * nicknames against this string with a prefix match.
	 */
	public String getLocalJid() {
		return new StringBuffer().append(account.name).append("@").
			append(client.getDomain()).append("/").append("Talkwave_MIDP").toString();
	}
	
	public void setRosterPending(boolean i) {
		rosterPending = i;
	}
	
	public void setForceInteractive(boolean i) {
		forceInteractive = i;
	}
	
	public MediaPlayerHelper getMediaHelper() {
		return mediaHelper;
	}

	public ConversationScreen getChatScreen() {
		return chatScreen;
	}
	
	/**
	 * Resets kind to 0 on every account that is set, and records whether the next connection
	 * registers the account before logging in.
	 */
	public void setAccount(DataItem a, boolean newAccount) {
		account = a;
		registerPending = newAccount;
		if (account != null) account.kind = 0;
	}

	public DataItem getAccount() {
		return account;
	}

	/**
	 * Snapshot in Hashtable enumeration order, which is unordered. Later changes to the roster do
	 * not change the returned array.
	 */
	public RosterContact[] getAllContacts() {
		RosterContact[] list = new RosterContact[contactsByJid.size()];
		Enumeration enumeration = contactsByJid.elements();
		int count = contactsByJid.size();
		for(int i=0;i<count;i++) {
			list[i] = (RosterContact)enumeration.nextElement();
		}
		return list;
	}
	
	/**
	 * Builds a list with insertion sort on the lowercased display name. When online is true, only
	 * contacts whose isAggregatorService returns true are kept. Returns null when the roster is
	 * empty.
	 */
	public Vector getSortedContacts(boolean online) {
		RosterContact c = null;
		Vector vector = null;
		int count = contactsByJid.size();
		if (contactsByJid != null && count > 0) {
			vector = new Vector(count);
			Enumeration enumeration = contactsByJid.elements();
			for (int i = 0; i < count; ++i) {
				c = (RosterContact) enumeration.nextElement();
				boolean addToList = true;
				if (online && !c.isAggregatorService()) addToList = false;
				if (addToList) {
					if (vector.size() != 0) {
						boolean found = false;
						int vectorsize = vector.size();
						for (int m = 0; m < vectorsize; m++) {
							RosterContact v = (RosterContact) vector.elementAt(m);
							String a = c.displayName;
							String b = v.displayName;
							// Each contact goes before the first entry whose name is equal or
							// greater. For example, inserting "bob" and then "Alice" gives [Alice,
							// bob], since "alice" compares below "bob".
							if (a.toLowerCase().compareTo(b.toLowerCase()) <= 0) {
								vector.insertElementAt(c, m);
								found = true;
								break;
							}
						}
						if (!found) vector.addElement(c);
					} else {
						vector.addElement(c);
					}
				}
			}
		}
		return vector;
	}

	/**
	 * Removes the contact from the map by its exact JID and from every ContactGroup slot. A
	 * contact that is not in the map, or a null one, changes nothing.
	 */
	public void dropContact(RosterContact c) {
		if (c == null)return;
		if (contactsByJid.get(c.jid) != null) {
			if (contactsByJid != null) contactsByJid.remove(c.jid);
			int groupCount = groups.size();
			for (int i = getGroupStartIndex(); i < groupCount; i++) {
				((ContactGroup) groups.elementAt(i)).removeContact(c);
			}
			c = null;
		}
	}

	/**
	 * forceInteractive is a one-shot flag: it forces the progress dialog for this connection and
	 * is then cleared. retryFlag=true lets onConnectionChanged reconnect after a drop.
	 */
	public void startConnection(DialogListener chat, boolean b) {
		if (forceInteractive) {
			showProgress = true;
			forceInteractive = false;
		} else showProgress = b;
		online = false;
		stopRequested = false;
		retryFlag = true;
		client.setMessageListener(instance);
		DialogListener listener = chat;
		if (chat == null) listener = currentView;
		if (showProgress) showProgressDialog(1, null, "Connexion en cours...", "Connexion au serveur Quabedor en cours...", listener, "COMMUNICATION");
		client.connect();
	}

	/**
	 * stop=true asks the client for a shutdown and marks stopRequested, so onConnectionChanged exits
	 * the application. stop=false only closes the socket, and retryFlag decides whether to
	 * reconnect. With no live connection, only a stop has an effect, and it terminates at once.
	 */
	public void toggleNetwork(boolean stop,boolean flag) {
		retryFlag = flag;
		if (client != null && client.isConnected()) {
			stopRequested = stop;
			if (stop) client.shutdown();
			else client.closeConnection();
		} else {
			if (stop) Quabedor.exitApp();
		}
	}

	public boolean isRunning() {
		return online;
	}

	public void showMainView() {
		display.setCurrent(canvas);
		repaint();
	}
	
	public void setActiveScreen(BaseScreen activeScreen) {
		MainController.activeScreen = activeScreen;
	}
	
	public void setDisplayedScreen(BaseScreen displayedScreen) {
		MainController.displayedScreen = displayedScreen;
		repaint();
	}

	public BaseScreen getDisplayedScreen() {
		return displayedScreen;
	}
	
	public void showNextView() {
		if (callbackPending) callbackPending = false;
		if (restoreOnReturn) {
			restoreOnReturn = false;
			returnToChooser();
			return;
		}
		showDefaultView();
		setDisplayedScreen(currentView);
		currentView.onResume();
		flushPendingDialog();
		profileReturn = null;
		chatReturn = null;
		clearCapture();
	}
	
	public void showDefaultView() {
		if (currentView == null) {
			currentView = new MainMenuScreen();
			currentView.refresh2();
			currentView.reset();
		} else currentView.setScrollbarHeight(-1);
		activeScreen = currentView;
	}
	
	/**
	 * Every show method below follows this pattern: build the screen, reset it, make it the active
	 * screen, then display it, which also repaints.
	 */
	public void showNotice(int type) {
		MenuScreen ns = new MenuScreen(type);
		ns.reset();
		activeScreen = ns;
		setDisplayedScreen(ns);
	}

	public void showContactPicker(int type, Contact[] contacts) {
		ContactListScreen ps = new ContactListScreen(type,contacts);
		ps.reset();
		activeScreen = ps;
		setDisplayedScreen(ps);
	}

	public void showAccountForm(int type) {
		accountForm = new AccountForm(type);
		accountForm.reset();
		activeScreen = accountForm;
		setDisplayedScreen(accountForm);
	}

	public void showSettingsPage(int type) {
		oldSettings = new AppSettings(settings.hideOfflineContacts,settings.sortByCommunity,settings.callSoundVolume,
				settings.callVibration,settings.chatSoundVolume,settings.chatVibration,settings.messageSoundVolume,settings.messageVibration,
				settings.serverHost,settings.serverPath,
				settings.autoCollapseGroups,settings.locationChoice,settings.proxyHost,settings.proxyEnabled,settings.storeContactsOnPhone,settings.rosterHash,
				settings.startupMode,settings.fontSize,settings.menuFontSize,settings.connectionTested,settings.keepScreenOn,settings.versionName,
				settings.showTimestamps,settings.hideChatRooms,settings.hideDirectories,settings.cameraEncoding,settings.cameraNoticeShown,
				settings.audioTestDone,settings.audioRecordingWorks);
		SettingsPage sp = new SettingsPage(type,this);
		sp.reset();
		activeScreen = sp;
		setDisplayedScreen(sp);
	}
	
	public void showAccountSettings(int type) {
		AccountSettingsScreen as = new AccountSettingsScreen(type);
		as.reset();
		activeScreen = as;
		setDisplayedScreen(as);
	}

	public void showAccountSettingsFor(int type,Object data) {
		AccountSettingsScreen as = new AccountSettingsScreen(type,data);
		as.reset();
		activeScreen = as;
		setDisplayedScreen(as);
	}
	
	public void showMessageFolder(int type) {
		showMessageFolder(type,false);
	}
	
	public void showMessageFolder(int type,boolean off) {
		MessageListScreen cs = new MessageListScreen(type,off);
		cs.reset();
		activeScreen = cs;
		setDisplayedScreen(cs);
	}
	
	public void showChatMessage(int type,Message entry,boolean closeModel) {
		ChatScreen cs = new ChatScreen(type,entry,closeModel);
		cs.reset();
		activeScreen = cs;
		setDisplayedScreen(cs);
	}
	
	public void showChatMessageAt(int type,Message entry,int index) {
		ChatScreen cs = new ChatScreen(type,entry,index);
		cs.reset();
		activeScreen = cs;
		setDisplayedScreen(cs);
	}
	
	public void showModelList(int type,ResultListener listener) {
		modelListScreen = new ModelListScreen(type,listener);
		modelListScreen.reset();
		activeScreen = modelListScreen;
		setDisplayedScreen(modelListScreen);
	}
	
	public void showContactAction(int type,RosterContact c) {
		showContactActionFlag(type,c,false);
	}
	
	public void showContactActionFlag(int type,RosterContact c,boolean offline) {
		contactActionScreen = new ContactActionScreen(type,c,this,offline);
		contactActionScreen.reset();
		activeScreen = contactActionScreen;
		setDisplayedScreen(contactActionScreen);
	}
	
	public void showContactActionAt(int type,RosterContact c,int index) {
		contactActionScreen = new ContactActionScreen(type,c,this,index);
		contactActionScreen.reset();
		activeScreen = contactActionScreen;
		setDisplayedScreen(contactActionScreen);
	}
	
	public void showContactActionFor(int type,Object obj) {
		contactActionScreen = new ContactActionScreen(type,obj);
		contactActionScreen.reset();
		activeScreen = contactActionScreen;
		setDisplayedScreen(contactActionScreen);
	}

	/**
	 * Adds the contact unless a queued request has the same JID; the check and the add share one
	 * lock. Only a newly queued, non-null contact opens the type 1 contact action screen, and only
	 * when no first-run flow is pending and a type 1 screen is not already displayed. The current
	 * screen is saved so onSizeChanged can return to it.
	 */
	private void queueSubscriptionRequest(RosterContact c) {
		if (pendingContactsQueue == null) {
			pendingContactsQueue = new Vector();
		}
		boolean match = false;
		synchronized(pendingContactsQueue) {
			int counter = pendingContactsQueue.size();
			for (int i = 0; i < counter; i++) {
				RosterContact group = (RosterContact)pendingContactsQueue.elementAt(i);
				if (group.sameJidAs(c)) {
					match = true;
					break;
				}
			}
			if (!match) {
				pendingContactsQueue.addElement(c);
			}
		}
		if (!match && !isPendingUpdate() && c != null) {
			boolean n = true;
			if (displayedScreen instanceof ContactActionScreen) {
				if (((ContactActionScreen) displayedScreen).getType() == 1) {
					n = false;
				}
			}
			if (n) {
				setPendingScreen(activeScreen);
				showContactActionFlag(1,c,false);
			}
		}
	}
	
	public void showContactActionGroup(int type,RosterContact owner,RosterContact[] group) {
		contactActionScreen = new ContactActionScreen(type,owner,group,this);
		contactActionScreen.reset();
		activeScreen = contactActionScreen;
		setDisplayedScreen(contactActionScreen);
	}
	
	public void showBuzz(RosterContact c) {
		BuzzScreen bs = new BuzzScreen(c);
		bs.reset();
		activeScreen = bs;
		setDisplayedScreen(bs);
	}
	
	public void showChatRoomScreen(int type) {
		chatRoomScreen = new ChatRoomScreen(type);
		chatRoomScreen.reset();
		activeScreen = chatRoomScreen;
		setDisplayedScreen(chatRoomScreen);
	}
	
	/**
	 * The existing room screen is reused unless there is none or the main view is active. popView
	 * runs before the switch, so any open dialog is closed first.
	 */
	public void showRoomPasswordPrompt(String jid) {
		if (chatRoomScreen==null || activeScreen == currentView) {
			chatRoomScreen = new ChatRoomScreen(ChatRoomScreen.MODE_ENTER_PASSWORD);
		}
		chatRoomScreen.promptPassword(jid);
		popView();
		activeScreen = chatRoomScreen;
		setDisplayedScreen(chatRoomScreen);
	}
	
	/**
	 * The conversation is always added. The screen switches to chat only when no first-run flow is
	 * pending, and a deferred message dialog is then shown on top of it.
	 */
	public void showEntry(Object data) {
		addRecent(data);
		if (!isPendingUpdate()) {
			activeScreen = chatScreen;
			setDisplayedScreen(chatScreen);
			suppressNotify = false;
		}
		flushPendingDialog();
		currentView.refresh2();
	}
	
	/**
	 * Creates the single conversation screen on first use; every later conversation is opened in
	 * the same screen.
	 */
	public void addRecent(Object data) {
		if (chatScreen==null) {
			chatScreen = new ConversationScreen();
			chatScreen.reset();
		}
		chatScreen.openConversation(data);
	}
	
	public void showChatScreen() {
		if (!isPendingUpdate() && chatScreen!=null) {
			activeScreen = chatScreen;
			setDisplayedScreen(chatScreen);
			suppressNotify = false;
			currentView.refresh2();
			flushPendingDialog();
		}
	}
	
	/**
	 * Only displayedScreen changes, so popView later returns to the screen under the dialog.
	 */
	public void showConfirm(int type,RosterContact c,String text,DialogListener callback) {
		if (dialog!=null) {
			dialog.onShow();
			dialog = null;
		}
		dialog = new DialogScreen(type,c,text,callback);
		dialog.reset();
		setDisplayedScreen(dialog);
	}
	
	/**
	 * Each call builds a new transfer screen, which replaces the previous one.
	 */
	public void showFileTransfer(int type,ChatMessage data) {
		transferScreen = null;
		transferScreen = new ChatController(type,data);
		showTransferScreen();
	}

	public void showFileTransferAt(int type, ChatMessage data, int index) {
		transferScreen = null;
		transferScreen = new ChatController(type,data,index);
		showTransferScreen();
	}

	/**
	 * The first type 30 or 32 result, before the camera notice was ever shown, stores the flag and
	 * asks dialog 7 first. mediaBlocked keeps the transfer screen waiting until onExit(7) or
	 * closeCameraSettings shows it.
	 */
	public void showMediaResult(int type,Vector a,boolean unlimited,RosterContact[] c,byte[] data,long duration) {
		transferScreen = null;
		transferScreen = new ChatController(type,a,unlimited,c);
		transferScreen.setAudioData(data);
		transferScreen.setAudioDuration(duration);
		if (!settings.cameraNoticeShown && (type==30 || type==32)) {
			settings.cameraNoticeShown = true;
			RecordStorage.saveSettings(settings);
			String message = "La résolution de votre appareil photo est maintenant paramétrée sur les valeurs par défaut. Voulez-vous la modifier ? Vous pourrez également la modifier ultérieurement en allant sur l’écran des paramètres de l’appareil photo.";
			showConfirm(7,null,message,this);
			mediaBlocked = true;
		} else {
			showTransferScreen();
		}
	}
	
	private void showTransferScreen() {
		activeScreen = transferScreen;
		transferScreen.reset();
		setDisplayedScreen(transferScreen);
	}
	
	public void showSimpleDialog(int type,DialogListener callback) {
		showConfirm(type, null, null, callback);
	}
	
	/**
	 * top picks dialog type 40 instead of 3. With modal set and a non-generic DialogScreen on
	 * screen, the text is held in pendingDialog instead of replacing that dialog.
	 */
	public void showMessageDialog(String text,boolean top,boolean modal) {
		boolean showNow = true;
		if (displayedScreen instanceof DialogScreen && modal && !((DialogScreen)displayedScreen).isGenericType()) {
			showNow = false;
		}
		int type = 3;
		if (top) {
			type = 40;
		}
		if (showNow) showConfirm(type, null, text, instance);
		else {
			if (pendingDialog!=null) {
				synchronized(pendingDialog) {
					pendingDialog = null;
					pendingDialog = new DialogScreen(type,null,text,instance);
				}
			} else {
				pendingDialog = new DialogScreen(type,null,text,instance);
			}
		}
	}
	
	/**
	 * Returns to activeScreen and drops the dialog. When no screen is active, the account form of
	 * type 2 opens instead. Setting the scrollbar height to -1 makes the next paint see a change,
	 * so the scrollbar width is recomputed and items are re-ticked.
	 */
	public void popView() {
		if (dialog!=null) {
			dialog.onShow();
		}
		if (activeScreen!= null) displayedScreen = activeScreen;
		else showAccountForm(2);
		dialog = null;
		if (displayedScreen != null) {
			displayedScreen.setScrollbarHeight(-1);
			if (displayedScreen==currentView) {
				if (callbackPending) callbackPending = false;
				currentView.refresh2();
			}
		}
		repaint();
	}
	
	/**
	 * Marks the current dialog busy and finishes its progress display; does nothing without a
	 * dialog.
	 */
	public void stopDialogProgress() {
		if (dialog!=null) {
			dialog.onHide();
			dialog.setBusy(true);
			dialog.finishProgress();
			repaint();
		}
	}
	
	/**
	 * The native text box replaces the canvas as the current displayable; showMainView or
	 * showTextBox switch between the two.
	 */
	public void showTextInput(TextFieldItem field,KeyHandler listener,String content,String label,int maxLength,int constraints,
			boolean secret,String send,String caption, boolean disabled) {
		textBox = new MessageTextBox(content,label,maxLength,constraints,this,field,listener,secret,send,caption,disabled);
		display.setCurrent(textBox);
	}
	
	public void showTextBox() {
		if (textBox != null) {
			display.setCurrent(textBox);
		}
	}
	
	/**
	 * Drops the text box and asks for garbage collection, so showTextBox does nothing until a new
	 * one is built.
	 */
	public void releaseTextBox() {
		if (textBox!=null) {
			textBox = null;
			System.gc();
		}
	}
	
	public void showGroupEdit(int type,ContactGroup group) {
		GroupEditForm form = new GroupEditForm(type,group);
		form.reset();
		activeScreen = form;
		setDisplayedScreen(form);
	}

	/**
	 * When the scrollbar thumb height changes, the screen index switches between 5 (scrollbar
	 * shown) and 0, and all items are re-ticked before painting.
	 */
	public void paint(Graphics graphics) {
		if (displayedScreen != null) {
			int s = displayedScreen.getScrollbarHeight();
			displayedScreen.setScrollbarHeight(displayedScreen.getScrollbarThumbHeight());
			if (displayedScreen.getScrollbarHeight() != s) {
				if (displayedScreen.getScrollbarHeight() > 0)
					BaseScreen.setScrollbarWidth(5);
				else BaseScreen.setScrollbarWidth(0);
				displayedScreen.tickAll();
			}
			displayedScreen.paint(graphics);
		}
	}

	public void handleKeyPressed(int key) {
		if (displayedScreen != null) {
			int gameAction = 0;
			// soft keys have no game action
			if (key != -6 && key != -7) {
				try {
					// getGameAction throws IllegalArgumentException for key codes the canvas does
					// not know; the game action then stays 0.
					gameAction = canvas.getGameAction(key);
				} catch (IllegalArgumentException e) { }
			}
			displayedScreen.keyPressed(key, gameAction);
		}
	}

	/**
	 * Unlike press and release, held keys are mapped even for the soft keys.
	 */
	public void handleKeyHeld(int key) {
		if (displayedScreen != null) {
			int gameAction = 0;
			try {
				gameAction = canvas.getGameAction(key);
			} catch (IllegalArgumentException e) { }
			displayedScreen.handleKey(key, gameAction);
		}
	}

	public void handleKeyReleased(int key) {
		if (displayedScreen != null) {
			int gameAction = 0;
			if (key != -6 && key != -7) {
				try {
					gameAction = canvas.getGameAction(key);
				} catch (IllegalArgumentException e) { }
			}
			displayedScreen.keyReleased(key, gameAction);
		}
	}

	public void repaint() {
		canvas.repaint();
	}

	/**
	 * Login done. On a reconnect with a roster already loaded, the existing contacts are marked as
	 * state 3 and presence is sent. Otherwise storeContactsOnPhone takes the roster hash path through
	 * sendRosterHashRequest, and without it a full roster sync is started with sendRosterRequest.
	 */
	private void handleLoginSuccess() {
		if (showProgress && dialog != null) {
			dialog.restartTimer();
		}
		online = true;
		registerPending = false;
		RecordStorage.saveAccount(account);
		// Default templates are written only when none are stored.
		if (RecordStorage.loadTemplates() == null) RecordStorage.addDefaultTemplates();
		requestVersionInfo();
		// A reconnect with a roster already in memory skips the roster fetch, unless rosterPending
		// asks for a reload.
		if (contactsByJid.size() != 0 && !rosterPending) {
			RosterContact[] contacts = getAllContacts();
			for (int i = 0; i < contacts.length; i++) {
				if (contacts[i].availability != 3) contacts[i].availability = 3;
			}
			if (clientInfo.active) statusText = TextUtils.appendIfAbsent(" ", statusText, ChatClient.voiceRelayNamespace);
			client.sendPresence(2, null, "10", account.kind);
		} else if (settings.storeContactsOnPhone) {
			if (showProgress) {
				if (!retryPending) showProgressDialog(1, null, "Vérification de la liste des contacts...", "Chargement de la liste des contacts locaux...", instance, null);
				else if (dialog != null) {
					dialog.setTitle2("Vérification de la liste des contacts...");
					dialog.startTimeoutTimer();
				}
			}
			client.sendRosterHashRequest();
		} else {
			if (showProgress) {
				if (!retryPending) showProgressDialog(1, null, "Synchronisation de la liste des contacts...", "Synchronisation de la liste des contacts locaux…", instance, null);
				else if (dialog != null) {
					dialog.setTitle2("Synchronisation de la liste des contacts...");
					dialog.startTimeoutTimer();
				}
			}
			client.sendRosterRequest();
		}
	}

	public void notifyIncoming(RosterContact contact,String from,String resource,int state) {
		deliverIncoming(contact,from,resource,state);
	}
	
	/**
	 * A chat state other than -1 reaches the conversation even when there is no text to add. A
	 * message is appended only when the second string is non-empty.
	 */
	private void deliverIncoming(RosterContact contact,String from, String text,int state) {
		if (state!=-1 && chatScreen!=null) chatScreen.onChatState(contact, state);
		if (from == null || from.length() <= 0) return;
		ensureChatVisible(contact);
		chatScreen.appendMessage(contact, contact.displayName, from, text);
	}
	
	/**
	 * Nothing is appended when time is null or empty.
	 */
	public void notifyObjectMessage(Object data,RosterContact sender,String time,String content) {
		if (time == null || time.length() <= 0) return;
		ensureChatVisible(data);
		chatScreen.appendMessage(data,sender.displayName,time,content);
	}
	
	/**
	 * When the chat screen is neither shown nor active, the conversation is added in the
	 * background and notifications are muted until the chat is shown. The main view is refreshed
	 * only when notifications were not already muted.
	 */
	private void ensureChatVisible(Object data) {
		if (displayedScreen != chatScreen && activeScreen != chatScreen) {
			boolean mute = suppressNotify;
			suppressNotify = true;
			addRecent(data);
			if (!mute && currentView!=null) currentView.refresh();
		}
	}
	
	public void handleStateChange(int type) {
		switch (type) {
			// Type 1 brings back the canvas unless the native text box is showing.
			case 1: {
				if (textBox!=null && textBox.isShown()) break;
				showMainView();
				break;
			}
			// Type 2, a chat: shows the canvas unless the text box is shown, then plays the chat
			// sound and vibration set for chats.
			case 2: {
				if (textBox==null || (!textBox.isShown())) showMainView();
				updateChannel(true);
				if (settings.chatSoundVolume > 0) mediaHelper.play("chat",settings.chatSoundVolume);
				if (settings.chatVibration > 0) vibrate(settings.chatVibration);
				break;
			}
			// Type 3, a stored message: only the message sound and vibration, with no screen
			// change.
			case 3: {
				if (settings.messageSoundVolume > 0) mediaHelper.play("chat",settings.messageSoundVolume);
				if (settings.messageVibration > 0) vibrate(settings.messageVibration);
				break;
			}
			// Type 4, an incoming call: the call sound is loaded and its volume set, and
			// UpdateTask starts every 4000 ms with a counter of 10. stopRinging cancels the timer.
			case 4: {
				showMainView();
				updateChannel(true);
				if (settings.callSoundVolume > 0) {
					mediaHelper.loadPlayer("call");
					mediaHelper.setVolume(settings.callSoundVolume);
				}
				keepAliveTimer = new Timer();
				keepAliveTicks = 10;
				keepAliveTimer.schedule(new UpdateTask(this),0L,4000L);
				break;
			}
			// Type 5 plays the ready-to-call sound and the call vibration.
			case 5: {
				if (settings.callSoundVolume > 0) mediaHelper.play("readytocall",settings.callSoundVolume);
				if (settings.callVibration > 0) vibrate(settings.callVibration);
				break;
			}
			default: {
				break;
			}
		}
	}
	
	/**
	 * Only acts while a ringing timer exists: it cancels the timer, stops and releases the player,
	 * and clears the popup.
	 */
	public void stopRinging() {
		if (keepAliveTimer!=null) {
			keepAliveTimer.cancel();
			keepAliveTimer = null;
			mediaHelper.stop();
			mediaHelper.release();
			clearPopup();
		}
	}
	
	public void vibrate(int duration) {
		getDisplay().vibrate(duration);
	}
	
	public void updateChannel(boolean off) {
	}

	private void applyPresence(RosterContact contact, PresenceMessage pm) {
		contact.updatePresence(pm.getFrom(),pm.getType(),pm.getShow(),pm.getPriority());
		updateContactInGroups(contact);
	}

	/**
	 * Refreshes the contact in every ContactGroup slot, skipping the directory and room lists.
	 */
	public void updateContactInGroups(RosterContact contact) {
		int groupCount = groups.size();
		for (int i = getGroupStartIndex(); i < groupCount; i++) {
			((ContactGroup) groups.elementAt(i)).refreshContact(contact);
		}
	}

	/**
	 * action 4 is an IQ error and any other value is a result. On errors, code 7 for a login means
	 * bad credentials and code 8 for a registration means the name is taken. A failed roster hash
	 * query falls back to a full roster sync. A failed room user discovery (a room not created
	 * yet) goes on like an empty result.
	 */
	public void onStanza(XmlNode stanza, int action) {
		if (stanza instanceof IqStanza) {
			IqStanza s = (IqStanza)stanza;
			// Room user discovery errors skip this branch and are handled like a result, so room
			// entry still goes on.
			if (action==4 && !StanzaFactory.isDiscoverRoomUsers(s)) {
				String msg = null;
				int errorCode = StanzaFactory.parseErrorCondition(s);
				if (StanzaFactory.isLogin(s) && errorCode==7) {
					msg = "Un nom d’utilisateur ou un mot de passe incorrect ";
				} else if (StanzaFactory.isRegister(s) && errorCode==8) {
					msg = "Ce nom d’utilisateur est déjà enregistré. Veuillez en choisir un autre.";
				} else if (StanzaFactory.isRosterHashResult(s)) {
					if (showProgress) {
						if (!retryPending) showProgressDialog(1, null, "Synchronisation de la liste des contacts...", "Synchronisation de la liste des contacts locaux…", instance, null);
						else if (dialog != null) {
							dialog.setTitle2("Synchronisation de la liste des contacts...");
							dialog.startTimeoutTimer();
						}
					}
					MainController.client.sendRosterRequest();
				} else if (StanzaFactory.isProfileGetResult(s)) {
					onProfileResult(s, 4);
				} else if (StanzaFactory.isProfileSetResult(s)) {
					onProfileSaved(s, 4);
				} else if (StanzaFactory.isOtherProfileResult(s)) {
					onOtherProfile(s, 4);
				} else if (!StanzaFactory.isCustomContentResult(s)) {
					if (StanzaFactory.isInviteSmsResult(s)) {
						msg = StanzaFactory.parseErrorText(s);
						if (msg == null) {
							msg = "Une erreur inconnue s’est produite.";
						}
					} else {
						msg = StanzaFactory.parseErrorText(s);
					}
				}
				// Errors are shown on top and non-modal, so they replace any current dialog.
				if (msg != null) showMessageDialog(msg,true,false);
			} else {
				if (StanzaFactory.isLogin(s)) handleLoginSuccess();
				else if (StanzaFactory.isRegister(s)) {
					registerPending = false;
					// After a successful registration the client connects again to log in with the
					// new account. registerPending is cleared so the next connection logs in.
					if (accountForm!=null) AccountForm.setNewAccount(false);
					client.connect();
				} else if (StanzaFactory.isRosterHashResult(s)) {
					boolean request = true;
					rosterHash = StanzaFactory.getRosterHash(s);
					// A hash equal to the stored one, together with a readable cached roster,
					// loads the cache with offline=true, so it is not saved again. Any other case
					// asks the server for the full roster.
					if (rosterHash!=null && rosterHash.equals(settings.rosterHash)) {
						if (showProgress && dialog != null) {
							dialog.setTitle2("Chargement de la liste des contacts...");
							dialog.restartTimer();
						}
						RosterContact[] contacts = RecordStorage.loadRoster();
						if (contacts!=null) {
							request = false;
							applyRoster(contacts,true);
						}
					}
					if (request) {
						if (showProgress) {
							if (!retryPending) showProgressDialog(1, null, "Synchronisation de la liste des contacts...", "Synchronisation de la liste des contacts locaux…", instance, null);
							else if (dialog != null) {
								dialog.setTitle2("Synchronisation de la liste des contacts...");
								dialog.onSelect();
							}
						}
						client.sendRosterRequest();
					}
				} else if (StanzaFactory.isPhoneValidation(s)) {
					String pxs = StanzaFactory.parseValidationNumber(s);
					// An active number is a non-empty validation string. It turns on the voice
					// relay capability before presence is sent.
					clientInfo.active = pxs != null && pxs.length() > 0;
					clientInfo.clientVersion = pxs;
					if (clientInfo.active) statusText = TextUtils.appendIfAbsent(" ", statusText, ChatClient.voiceRelayNamespace);
					client.sendPresence(2,null,"10",account.kind);
					// On a first run the user is asked for a phone number (dialog 44) or shown
					// dialog 32. callbackPending holds back chats and subscription screens
					// meanwhile.
					if (firstRun) {
						callbackPending = true;
						if (!clientInfo.active) {
							showProgressDialog(44, null, null, "Pour utiliser la fonctionnalité Appeler ou Buzz, veuillez saisir votre numéro de téléphone.", this, null);
						} else showSimpleDialog(32, this);
					} else {
						String version = Quabedor.getVersion();
						// A version newer than the stored one also shows dialog 32; otherwise the
						// main view is shown directly.
						if (TextUtils.isVersionNewer(version,settings.versionName)) {
							callbackPending = true;
							showSimpleDialog(32, this);
						} else showNextView();
					}
					// Service discovery is requested only when the voice relay capability was
					// added.
					if (statusText.indexOf(ChatClient.voiceRelayNamespace) != -1) requestServiceDiscovery();
				} else if (StanzaFactory.isMaxConferenceResult(s)) {
					int priority = StanzaFactory.parseMaxConference(s);
					if (priority!=-1) clientInfo.priority = priority;
				} else if (StanzaFactory.isVersionManagement(s)) {
					String update = StanzaFactory.parseVersionString(s);
					if (update!=null) showUpdateAvailable(s,update);
				} else if (StanzaFactory.isUnreadBuzz(s)) {
					// Buzz entries already stored with the same messageId are only re-flagged. New
					// ones are saved. Only the last new element in the list triggers the dialog
					// and is reported read.
					Message[] unread = null;
					Vector messages = RecordStorage.loadMessages(3,false);
					if (messages!=null && messages.size()>0) {
						unread = new Message[messages.size()];
						messages.copyInto(unread);
					}
					Message[] elems = StanzaFactory.parseBuzzList(s);
					if (elems!=null) {
						for (int i=0;i<elems.length;i++) {
							RosterContact contact = findContact(elems[i].from);
							if (contact!=null) {
								elems[i].body = contact.displayName;
								String content = StanzaFactory.getBuzzBody(s, i);
								if (content == null) content = "";
								boolean isNew = true;
								if (unread!=null) {
									int index = findIndexByMessageId(unread,elems[i].subject);
									if (index!=-1) {
										isNew = false;
										RecordStorage.setMessageFlag(3, unread[index].type, false);
									}
								}
								if (isNew) {
									String type = StanzaFactory.getBuzzType(s, i);
									if (type!=null) elems[i].priority = getBuzzDialogType(type);
									RecordStorage.saveMessage(3,elems[i],content);
									if (i==elems.length-1 && type!=null) {
										showConfirm(getBuzzDialogType(type),contact,content,this);
										getNetworkManager().sendBuzzRead(elems[i].subject);
									}
								}
							}
						}
					} else requestMaxConference();
				} else if (StanzaFactory.isCustomContentResult(s)) {
					handleCustomContent(s);
				} else if (StanzaFactory.isServiceDiscoveryResult(s)) {
					serviceList = StanzaFactory.getJids(s);
				} else if (StanzaFactory.isProfileGetResult(s)) {
					onProfileResult(s, 3);
				} else if (StanzaFactory.isProfileSetResult(s)) {
					onProfileSaved(s, 3);
				} else if (StanzaFactory.isOtherProfileResult(s)) {
					onOtherProfile(s, 3);
				} else if (StanzaFactory.isDiscoverRoomUsers(s)) {
					roomOccupants = StanzaFactory.parseResourceNames(s);
					// The room name is recorded before entering, so its presence replies are
					// treated as this client's own room session.
					addLowercaseName(activeRoom.name);
					client.sendEnterRoom(activeRoom.name,account.name,false,pendingRoomJoin);
					pendingRoomJoin = null;
				} else if (StanzaFactory.isInviteLangResult(s)) {
					Vector lang = StanzaFactory.parseSmsTemplateLanguages(s);
					if (lang!=null && lang.size()>0) {
						contactActionScreen.setPayload(lang);
						// The stanza id tells which invitation flow asked: the plain id sets
						// action type 13 and the _PL id sets 15.
						if (s.getId().equals("Quabedor_Invite_Lang")) {
							contactActionScreen.setActionType(13);
						} else if (s.getId().equals("Quabedor_Invite_Lang_PL")) {
							contactActionScreen.setActionType(15);
						}
						contactActionScreen.close();
						popView();
					} else showMessageDialog("Aucune langue n’est disponible.",false,false);
				} else if (StanzaFactory.isInviteSmsResult(s)) {
					popView();
					if (action==3)
						showMessageDialog("Votre ou vos amis recevront une invitation par message gratuity afin de télécharger et rejoindre Quabedor. ",false,false);
				}
			}
		}
	}
	
	/**
	 * "call" maps to dialog 4, "chat" to 5, and any other text to 6.
	 */
	public int getBuzzDialogType(String text) {
		int i;
		if (text.equals("call")) i = 4;
		else if (text.equals("chat")) i = 5;
		else i = 6;
		return i;
	}
	
	/**
	 * Nothing is shown when the stanza has no URL. onEnter(14) opens the stored URL.
	 */
	public void showUpdateAvailable(IqStanza stanza,String updateVersion) {
		updateUrl = StanzaFactory.parseDescriptiveUrl(stanza);
		if (updateUrl!=null) {
			String text = new StringBuffer().append("Une nouvelle version (").
				append(updateVersion).append(")").append(" est disponible !\n").
					append("Voulez-vous la télécharger maintenant ?").toString();
			showConfirm(14,null,text,this);
		}
	}
	
	/**
	 * Type 1 closes the socket with retry on and asks the reconnect dialog, 10 in connection mode
	 * 2 and 9 otherwise, then clears the connection alert. Type 2 just closes the dialog.
	 */
	public void onResume(int type) {
		if (type==1) {
			toggleNetwork(false,true);
			if (getNetworkManager().getConnectionMode()==2) showConfirm(10,null,null,instance);
			else showConfirm(9,null,null,instance);
			setConnectionDown(false);
		} else if (type==2) {
			popView();
		}
	}
	
	/**
	 * Negative answer of a dialog, keyed by dialog type. Once finishing is set, any dialog
	 * terminates the application.
	 */
	public void onExit(int type) {
		if (finishing) Quabedor.exitApp();
		else {
			switch (type) {
				// Declining dialog 1 stops the connection, which exits through
				// onConnectionChanged.
				case 1: {
					toggleNetwork(true,false);
					break;
				}
				// Declining the reconnect dialogs exits.
				case 9:
				case 10: {
					Quabedor.exitApp();
					break;
				}
				case 14:
				case 53:
				case 54: {
					popView();
					break;
				}
				case 35: {
					popView();
					break;
				}
				// Skipping the phone number prompt continues with dialog 32.
				case 44: {
					showSimpleDialog(32, this);
					break;
				}
				case 43: {
					popView();
					break;
				}
				case 46: {
					showChatScreen();
					break;
				}
				case 38: {
					popView();
					break;
				}
				// Declining the camera notice releases the transfer screen held back by
				// showMediaResult.
				case 7: {
					mediaBlocked = false;
					showTransferScreen();
					break;
				}
				// Dialog 59 wakes the capture thread.
				case 59: {
					if (capture != null) capture.wakeUp();
					break;
				}
				// Dialog 63 ends the microphone test: progress stops, the recording ends, and the
				// result dialog 62 follows.
				case 63: {
					stopDialogProgress();
					if (capture != null) capture.stopRecording();
					showSimpleDialog(62, this);
					break;
				}
				case 61: {
					showNextView();
					break;
				}
				case 62:
				case 58: {
					popView();
					break;
				}
				default: {
					break;
				}
			}
		}
	}
	
	public void onEnter(int type) {
		switch (type) {
			// The application exits after the update request even when the URL could not be
			// opened.
			case 14: {
				try {
					if (updateUrl!=null) Quabedor.getInstance().platformRequest(updateUrl);
				} catch (ConnectionNotFoundException e) {
				}
				Quabedor.exitApp();
				break;
			}
			// Accepting a reconnect dialog closes it and connects again with progress shown.
			case 9:
			case 10: {
				popView();
				startConnection(this, true);
				break;
			}
			case 2:
			case 3:
			case 40: {
				popView();
				break;
			}
			case 44: {
				showAccountSettings(18);
				break;
			}
			case 43:
			case 46: {
				showAccountSettings(4);
				break;
			}
			case 53:
			case 54: {
				openExternalUrl();
				break;
			}
			case 7: {
				// showSettingsPage makes the settings page active, so the popView right after only
				// removes dialog 7 and leaves the settings page shown.
				showSettingsPage(10);
				popView();
				break;
			}
			// Dialog 58 and dialog 61 both start a voice recording.
			case 58: {
				startCapture();
				break;
			}
			// Microphone test: a 5000 ms recording. pendingCommand 63 makes onRecordingStarted ask
			// dialog 63, and recordingPending routes the result to the test branch of
			// onDataProgress.
			case 62: {
				recordingPending = true;
				pendingCommand = 63;
				capture = new MediaCapture(this);
				capture.startRecording(5000);
				break;
			}
			case 61: {
				startCapture();
				break;
			}
		}
	}
	
	/**
	 * Voice message recording is capped at 30000 ms. pendingCommand 59 makes onRecordingStarted show
	 * the send dialog to mediaRecipients.
	 */
	public void startCapture() {
		// Any earlier capture object is dropped before the new one starts.
		if (capture != null) capture = null;
		pendingCommand = 59;
		capture = new MediaCapture(this);
		capture.startRecording(30000);
	}
	
	/**
	 * Called once recording has begun; the dialog depends on pendingCommand set by the caller that
	 * started capture.
	 */
	public void onRecordingStarted() {
		if (pendingCommand==59) 
			showConfirm(59,RosterContact.groupOf(mediaRecipients),null,this);
		else if (pendingCommand==63) showSimpleDialog(63, this);
	}
	
	/**
	 * The stream is open. The client registers the account when registerPending is set and logs
	 * in otherwise. Any connection-lost banner is cleared first.
	 */
	public void onConnected() {
		if (showProgress && dialog != null) dialog.setTitle2("Ouverture de session en cours...");
		if (showingChooser) showingChooser = false;
		setConnectionDown(false);
		repaint();
		if (registerPending) {
			client.sendRegistration(account.name,account.password,account.email);
		} else client.sendAuthentication(account.name,account.password);
	}

	/**
	 * A false argument, or retryFlag set, reconnects quietly without progress. The lost-connection
	 * alert is shown only for a false argument while no chooser is open. With stopRequested the
	 * application exits instead.
	 */
	public void onConnectionChanged(boolean selection) {
		online = false;
		if (stopRequested) { // terminate
			Quabedor.exitApp();
		} else if (selection == false || retryFlag == true) {
			if (selection==false && !showingChooser) setConnectionDown(true);
			repaint();
			startConnection(this, false);
		}
	}
	
	/**
	 * Closes the socket with retry on. The reconnect dialog appears only when this attempt shows
	 * progress, so silent retries stay silent.
	 */
	public void onConnectionFailed() {
		toggleNetwork(false,true);
		if (showProgress) {
			if (getNetworkManager().getConnectionMode()==2) showConfirm(10,null,null,instance);
			else showConfirm(9,null,null,instance);
		}
	}

	/**
	 * Roster pushed by the server; applyRoster gets offline=false, so it may be cached.
	 */
	public void onContactsAdded(RosterContact[] contacts) {
		if (showProgress && dialog != null) {
			dialog.restartTimer();
		}
		applyRoster(contacts,false);
	}
	
	/**
	 * offline=true means the contacts came from the local cache. Only a server roster is saved,
	 * and only with storeContactsOnPhone. The hash is stored only when the roster save succeeded, so the
	 * cache and the hash stay matched.
	 */
	private void applyRoster(RosterContact[] contacts,boolean offline) {
		if (!offline && settings.storeContactsOnPhone) {
			if (RecordStorage.saveRoster(contacts)) {
				if (rosterHash!=null) {
					settings.rosterHash = rosterHash;
					RecordStorage.saveSettings(settings);
				}
			}
		}
		MainController.rosterPending = false;
		int count = contacts == null ? 0 : contacts.length;
		// A non-empty previous roster is cleared with its groups and service names. buildGroups
		// then builds a new groups vector in either case.
		if (!contactsByJid.isEmpty()) {  // flush previous roster
			contactsByJid.clear();
			if (groups != null) {
				groups.removeAllElements();
				groups = null;
			}
			if (domainGroups != null) {
				domainGroups.removeAllElements();
				domainGroups = null;
			}
		}
		this.buildGroups();
		if (contacts != null) {
			for (int i = 0; i < count; i++) {
				RosterContact co = contacts[i];
				// Service JIDs (no "@", ending in ".<domain>") are not added as contacts. With a
				// subscription they give their name up to the first dot.
				if (((co.jid.indexOf("@") == -1) && (co.jid.endsWith(new StringBuffer(".").append(getDomain()).toString())))) {
					if (co.subscription != 0) {
						String name = co.jid.substring(0,co.jid.indexOf("."));
						if (domainGroups == null) domainGroups = new Vector();
						domainGroups.addElement(name);
					}
				} else {
					addContact(co);
				}
			}
		}
		// On a first load, shown with progress or before any main view exists, the main view is
		// built and the phone validation chain starts. On a reload the view only resumes.
		if (MainController.showProgress || currentView == null) {
			if (dialog != null) {
				dialog.onShow();
			}
			showDefaultView();
			requestPhoneValidation();
		} else currentView.onResume();
		// Unread buzzes are requested after every roster application.
		requestUnreadBuzz();
		// A one-shot ReconnectTask runs 60 s after the roster is applied.
		Timer timer = new Timer();
		timer.schedule(new ReconnectTask(this),60000L);
	}
	
	/**
	 * Slots are built in this order: the directory at 0, then the room list, then "Tous" last with
	 * the current filters. addContact relies on "Tous" staying last.
	 */
	private void buildGroups() {
		groups = new Vector();
		knownNames = new Vector();
		if (!settings.hideDirectories) {
			showContactGroups();
		}
		if (!settings.hideChatRooms)showChatRooms();
		ContactGroup group = new ContactGroup("Tous");
		group.setFilters(settings.hideOfflineContacts, settings.sortByCommunity);
		MainController.groups.addElement(group);
	}
	
	/**
	 * Inserted at slot 1 when the directory is shown and at 0 otherwise, filled from stored rooms.
	 */
	public void showChatRooms() {
		RecentContactList rooms = new RecentContactList("Salles de discussion");
		int position = (settings.hideDirectories) ? 0 : 1;
		MainController.groups.insertElementAt(rooms, position);
		
		ChatRoom[] item = RecordStorage.loadChatRooms();
		if (item!=null) rooms.setItems(item);
	}
	
	/**
	 * Must be called while the room list is still in its fixed slot, that is, before
	 * settings.hideDirectories changes that slot.
	 */
	public void hideChatRooms() {
		int position = (settings.hideDirectories) ? 0 : 1;
		MainController.groups.removeElementAt(position);
	}
	
	/**
	 * Always inserted at slot 0 and filled from the stored phone list.
	 */
	public void showContactGroups() {
		ContactList list = new ContactList("Répertoire");
		groups.insertElementAt(list,0);
		Contact[] contacts = RecordStorage.loadPhoneList();
		if (contacts!=null) {
			list.setAll(contacts);
		}
	}
	
	public void hideContactGroups() {
		groups.removeElementAt(0);
	}
	
	/**
	 * Returns null when the directory is hidden or empty.
	 */
	public Contact[] getPhonebookContacts() {
		Contact[] array = null;
		Vector vector = null;
		if (getContactList()!=null) vector = getContactList().getItems();
		if (vector!=null && vector.size()>0) {
			array = new Contact[vector.size()];
			vector.copyInto(array);
		}
		return array;
	}

	/**
	 * Each request sets this controller as the stanza listener first, so the reply reaches
	 * onStanza.
	 */
	private void requestPhoneValidation() {
		client.setMessageListener(this);
		client.sendPhoneNumberValidation("get", null, null, null);
	}
	
	private void requestUnreadBuzz() {
		client.setMessageListener(this);
		client.sendUnreadBuzzRequest();
	}
	
	public void requestMaxConference() {
		client.setMessageListener(this);
		client.sendMaxConferenceRequest();
	}
	
	/**
	 * Matches on messageId. Returns -1 when there is no match.
	 */
	public int findIndexByMessageId(Message[] elems,String content) {
		for(int i=0;i<elems.length;i++) {
			if (elems[i].subject!=null) {
				if (elems[i].subject.equals(content)) return i;
			}
		}
		return -1;
	}
	
	public void requestServiceDiscovery() {
		client.setMessageListener(this);
		client.sendServiceDiscovery();
	}
	
	/**
	 * A contact with the same JID key replaces the earlier map entry. Named groups are created on
	 * demand and inserted before the last slot; for example [Répertoire, Salles, Tous] becomes
	 * [Répertoire, Salles, Amis, Tous]. A "Tous" label is skipped because every contact is added
	 * to that group at the end.
	 */
	public void addContact(RosterContact contact) {
		contactsByJid.put(contact.jid, contact);
		int index;
		if (contact.groups != null) {
			for (int i = 0; i < contact.groups.length; i++) { // add to respective groups
				String name = contact.groups[i];
				if (name==null || name.equals("Tous")) continue;
				ContactGroup group = getGroup(name);
				if (group == null) {
					group = new ContactGroup(name);
					group.setFilters(settings.hideOfflineContacts, settings.sortByCommunity);
					index = groups.size();
					if (groups.size()>0) {
						groups.insertElementAt(group, index-1);
					} else {
						groups.addElement(group);
					}
				}
				group.addContact(contact);
			}
		}
		getGroup("Tous").addContact(contact);
	}
	
	/**
	 * Does nothing while rooms are hidden. Otherwise the whole list is saved after each addition.
	 */
	public void addToChatRooms(ChatRoom chat) {
		RecentContactList groups = getChatRoomList();
		if (groups == null) return;
		groups.addRecent(chat);
		RecordStorage.saveChatRooms(groups.toArray());
	}
	
	/**
	 * Names are stored lowercase, and duplicates are ignored.
	 */
	private void addLowercaseName(String name) {
		if (knownNames.indexOf(name.toLowerCase())==-1)
			knownNames.addElement(name.toLowerCase());
	}
	
	private void removeLowercaseName(String name) {
		knownNames.removeElement(name.toLowerCase());
	}
	
	private boolean containsName(String name) {
		return knownNames.indexOf(name.toLowerCase())!=-1;
	}
	
	/**
	 * Handles the roster and roster pushes. subscription 4 removes the contact. ask 2 is
	 * ignored. Otherwise a subscribed or requested contact is added or updated in place, and JIDs
	 * without "@" are recorded as service names.
	 */
	public void onRosterReceived(RosterContact[] contacts) {
		if (contacts != null) {
			for (int i = 0; i < contacts.length; i++) {
				RosterContact contact = contacts[i];
				RosterContact get = findContact(contacts[i].jid);
				if (contact.subscription == 4) {
					dropContact(get);
				} else {
					// A contact needs a subscription or a pending ask of 1, and an ask of 2
					// excludes it.
					if ((contact.subscription != 0 || contact.ask == 1) && contact.ask != 2) {
						if (((contact.jid.indexOf("@") != -1))) {
							if (get == null) {
								addContact(contact);
							} else {
								// A known contact is updated in place, so the object already held
								// by groups and screens stays the same.
								get.setStatus(contact.getStatus());
								get.subscription = contact.subscription;
								get.groups = contact.groups;
								if (currentView != null) currentView.addContact(get);
							}
						} else {
							if (contact.subscription != 0) {
								if (domainGroups == null) domainGroups = new Vector();
								String t = contacts[i].jid.substring(0,contacts[i].jid.indexOf("."));
								domainGroups.addElement(t);
							}
						}
					}
				}
			}
			if (currentView != null) {
				currentView.refreshList();
			}
		}
	}

	/**
	 * Synchronized so that presence handling does not interleave with itself across threads.
	 */
	public synchronized void onPresenceReceived(PresenceMessage message) {
		if (StanzaFactory.isMucMessage(message)) {
			String from = StanzaFactory.getPresenceRoomName(message);
			if (!containsName(from)) {
				// Presence for a room not in knownNames with code 201 means a room was just
				// created, so an instant room is requested; other codes are another occupant's
				// event.
				if (StanzaFactory.parsePresenceStatusCode(message)==201) {
					client.sendInstantRoomRequest(from);
				} else handleRoomPresence(message);
			} else {
				int type = message.getType();
				// Type 1 is an error presence, handled in the else branch below.
				if (type!=1) {
					int code = StanzaFactory.parsePresenceStatusCode(message);
					// Status code -1 means none was given; 110 (self-presence) and other codes than
					// 201, 307 and 301 count as none. Presence for a pending create means the
					// room already exists, so the create is refused and the room left.
					if (code!=201 && code!=307 && code!=301) {
						if (pendingRoomCreate!=null) {
							if (from.toLowerCase().equals(pendingRoomCreate.toLowerCase())) {
								showConfirm(3,null,
										new StringBuffer(" Un salon de discussion nommé « ").
										 append(pendingRoomCreate).
										 append(" » existe déjà. Veuillez choisir un autre nom.").
										toString(),(ChatRoomScreen)activeScreen);
								pendingRoomCreate = null;
								removeLowercaseName(from);
								client.sendLeaveRoom(from);
							}
						} else handleRoomResult(message,type);
					} else if (code==201) {
						// Code 201 for a pending create confirms the new room and hands the room
						// screen the configuration form. Without a pending create the room is left
						// and reported gone.
						if (pendingRoomCreate!=null) {
							pendingRoomCreate = null;
							client.setMessageListener((ChatRoomScreen)activeScreen);
							client.sendRoomConfigFormRequest(activeRoom.name);
						} else {
							removeLowercaseName(from);
							client.sendLeaveRoom(from);
							showMessageDialog(new StringBuffer(" Le salon").append(activeRoom.name).append(" n’existe plus.").toString(),true,false);
						}
					} else if (code==307 || code==301) {
						handleRoomResult(message,type);
						String nickmask = message.getFrom();
						nickmask = nickmask.substring(nickmask.indexOf("/")+1);
						nickmask = new StringBuffer().append(nickmask).append("@").append(getDomain()).toString();
						if (getLocalJid().toLowerCase().startsWith(nickmask.toLowerCase())) {
							chatScreen.openConversation(chatScreen.findByName(from));
							chatScreen.closeSelected();
							if (code==307) {
								showMessageDialog(new StringBuffer("Vous avez été expulsé(e) du salon ").
										append(from).append("").toString(),false,false);
							} else if (code==301) {
								showMessageDialog(new StringBuffer("Vous avez été banni(e) du salon ").
										append(from).append("").toString(),false,false);
							}
						}
					}
				} else {
					// Maps the error condition to a message. Conditions without a text, and
					// condition 7 for a different pending create name, show the generic room
					// error.
					String text = null;
					switch(StanzaFactory.parseErrorCondition(message)) {
						case 2: {
							text = " Ce salon a atteint le nombre maximum d’utilisateurs."; break;
						}
						case 6: {
							text = "Malheureusement, ce salon est réservé aux membres seulement, et vous ne faites pas partie de la liste des membres."; break;
						}
						case 7: {
							if (pendingRoomCreate!=null) {
								if (from.toLowerCase().equals(pendingRoomCreate.toLowerCase())) {
									showConfirm(3,null,
											new StringBuffer(" Un salon de discussion nommé « ").
											 append(pendingRoomCreate).
											 append(" » existe déjà. Veuillez choisir un autre nom.").
											toString(),(ChatRoomScreen)activeScreen);
									pendingRoomCreate = null;
									return;
								}
								break;
							}
							// For condition 7 without a pending create, isRoomPasswordRequired
							// selects the wrong-password message; otherwise the password prompt
							// opens and no dialog follows.
							if (StanzaFactory.isRoomPasswordRequired(message)) {
								text = "Le mot de passe que vous avez utilisé est incorrect. Veuillez réessayer.";
								break;
							}
							showRoomPasswordPrompt(activeRoom.name);
							return;
						}
						case 8: {
							text = "Votre pseudo est déjà utilisé."; break;
						}
						case 9: {
							text = "Il semble que vous ne pouvez pas accéder à ce salon"; break;
						}
						case 10: {
							text = new StringBuffer(" Le salon").append(activeRoom.name).append(" n’existe plus.").toString();
							break;
						}
						case 11: {
							text = "La création d’un salon n’est pas autorisé."; break;
						}
						default: {
							break;
						}
					}
					// The room screen handles the dialog when it is active; otherwise this
					// controller does.
					DialogListener listener;
					if (activeScreen instanceof ChatRoomScreen) listener = (ChatRoomScreen)activeScreen;
					else listener = instance;
					if (text!=null) {
						showConfirm(40,null,text,listener);
					} else {
						showConfirm(40,null,"Erreur lors de l’entrée dans le salon de discussion.",listener);
					}
				}
			}
			// Role and affiliation are refreshed after every room presence, whatever branch ran.
			updateRoomInfo(message);
		} else {
			String jid = message.getFrom();
			int presenceType = message.getType();
			RosterContact contact = findContact(jid);
			switch (presenceType) {
				case 1: break;
				// Type 5, a subscription request: it is accepted at once for a contact that is
				// already subscribed or for a service JID. Otherwise the user is alerted and the
				// request queued. An unknown sender gets a new contact with subscription 8.
				case 5: {
					boolean match = (contact != null && contact.subscription != 0);
					if (contact == null) {
						contact = new RosterContact(jid, null, null, null, 8, null);
					}
					if (match) {
						getNetworkManager().sendPresence(7, contact.jid, "0", 0);
						break;
					}
					if (jid.indexOf("@") == -1 &&
							jid.endsWith(new StringBuffer().append(".").append(getDomain()).toString())) {
						getNetworkManager().sendPresence(7, contact.jid, "0", 0);
						break;
					}
					handleStateChange(3);
					addSubscriptionRequest(contact);
					break;
				}
				// Type 6 is answered with type 8.
				case 6: {
					client.sendPresence(8, jid, null, 0);
					break;
				}
				case 7: {
					// remove from pending subscribe if present
					if (contact != null && pendingContactsQueue != null) {
						synchronized (pendingContactsQueue) {
							for (int i = 0; i < pendingContactsQueue.size(); i++) {
								RosterContact temp = (RosterContact) pendingContactsQueue.elementAt(i);
								// Exact JID match here, unlike findContact's bare lowercase
								// lookup.
								if (temp.jid.equals(jid)) {
									pendingContactsQueue.removeElementAt(i);
									temp = null;
									break;
								}
							}
						}
					}
					if (MainController.currentView != null) MainController.currentView.refresh2();
					break;
				}
				// Type 8 drops the contact and sends a roster update with subscription 4, the same
				// value onRosterReceived treats as removal.
				case 8: {
					if (contact != null) {
						dropContact(contact);
						getNetworkManager().sendRosterUpdate(contact.jid, null, 4, null);
						if (MainController.currentView != null)MainController.currentView.refreshList();
					}
					break;
				}
				// Other types update the contact's presence. Type 2 records the resource
				// capabilities and type 3 clears them, and the open conversation is told about the
				// change.
				default: {
					if (contact != null) {
						applyPresence(contact,message);
						if (presenceType==2) {
							contact.setResourceStatus(jid, message.getCapsExt());
						} else if (presenceType==3) {
							contact.clearResourceStatus(jid);
						}
						if (MainController.currentView != null)MainController.currentView.addContact(contact);
						if (chatScreen!=null && chatScreen.containsItem(contact)) {
							if (presenceType==3) {
								if (contact.getIconIndex()==5)
									chatScreen.onContactOffline(contact);
							} else if (presenceType==2) {
								chatScreen.onContactStatus(contact);
							}
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Presence from another room occupant: the room is the part before "@" and the nick the part
	 * after "/". The local user's own presence is ignored by the prefix match. Rooms in knownNames
	 * get occupant events (307 kicked, 301 banned, others left, or joined or made moderator);
	 * other rooms are treated as contact groups.
	 */
	private void handleRoomPresence(PresenceMessage p) {
		int type = p.getType();
		String from = p.getFrom();
		String name = from.substring(0, from.indexOf("@"));
		String user = from.substring(from.indexOf("/")+1);
		boolean isRoom = containsName(name);
		if (user!=null) {
			String jid = new StringBuffer().append(user).append("@").
				append(getDomain()).toString();
			if (!getLocalJid().toLowerCase().startsWith(jid.toLowerCase()) && chatScreen!=null) {
				String from2 = StanzaFactory.getPresenceRoomName(p);
				Object room = chatScreen.findByName(from2);
				if (room!=null) {
					if (isRoom) {
						if (type==3) {
							if (StanzaFactory.parsePresenceStatusCode(p)==307) {
								chatScreen.onOccupantKicked((ChatRoom)room, user);
							} else if (StanzaFactory.parsePresenceStatusCode(p)==301) {
								chatScreen.onOccupantBanned((ChatRoom)room, user);
							} else {
								chatScreen.onOccupantLeft((ChatRoom)room, user);
							}
						} else {
							if (isModeratorAssignment(p)) {
								chatScreen.onModeratorSet((ChatRoom)room, user);
							} else {
								chatScreen.onOccupantJoined((ChatRoom)room, user);
							}
						}
					} else {
						RosterContact contact = findContact(jid);
						if (contact==null) contact = new RosterContact(jid,null,null,null,0,null);
						if (type==3) {
							 chatScreen.onMemberLeft((ContactGroup)room, contact);
						} else {
							 chatScreen.onGroupMemberJoined((ContactGroup)room, contact);
						}
					}
				}
			}
		}
	}

	/**
	 * Runs when the settings page saves. Directory changes must be applied before room list
	 * changes, because hideChatRooms and showChatRooms compute the room slot from the new
	 * hideDirectories value. For example, hiding both removes the directory at 0, then removes the
	 * room list that has moved to 0.
	 */
	public void execute() {
		RecordStorage.saveSettings(settings);
		if (oldSettings != null) {
			if (settings.hideDirectories != oldSettings.hideDirectories) {
				if (settings.hideDirectories) {
					hideContactGroups();
				} else {
					showContactGroups();
				}
			}
			if (settings.hideChatRooms != oldSettings.hideChatRooms) {
				if (settings.hideChatRooms) {
					hideChatRooms();
				} else {
					showChatRooms();
				}
			}
			if (settings.hideOfflineContacts != oldSettings.hideOfflineContacts || settings.sortByCommunity != oldSettings.sortByCommunity ||
					settings.hideChatRooms != oldSettings.hideChatRooms || settings.hideDirectories != oldSettings.hideDirectories ) {
				ContactGroup group;
				int groupCount = groups.size();
				for (int i = getGroupStartIndex(); i < groupCount; i++) {
					group = (ContactGroup)groups.elementAt(i);
					group.setFilters(settings.hideOfflineContacts, settings.sortByCommunity);
				}
				// When the slot layout stayed the same, the list is only refreshed; otherwise the
				// view gets the new groups vector.
				if (settings.hideChatRooms==oldSettings.hideChatRooms && settings.hideDirectories==oldSettings.hideDirectories) {
					refreshGroups();
				} else rebuildGroups();
			}
			// Font changes relayout the conversation, when it holds items, and the main view.
			if (settings.fontSize!=oldSettings.fontSize || settings.menuFontSize!=oldSettings.menuFontSize) {
				if (chatScreen!=null && chatScreen.getItems()!=null && chatScreen.getItems().size()>0) {
					chatScreen.computeLayout();
					chatScreen.relayoutChatView();
				}
				refreshScreen(currentView);
			}
			oldSettings = null;
		}
	}
	
	public void refreshGroups() {
		currentView.refreshList();
	}
	
	public void rebuildGroups() {
		currentView.setItems(groups);
	}
	
	private void refreshScreen(BaseScreen screen) {
		if (screen!=null) {
			screen.computeLayout();
			screen.close();
		}
	}

	/**
	 * A width of 1 signals that the subscription request screen was dismissed. The head of the
	 * queue is removed, and the next request is shown, or else the saved screen or the main view.
	 * The queue must already exist, because queueSubscriptionRequest creates it.
	 */
	public void onSizeChanged(int width, int height) {
		if (width == 1) {
			synchronized(pendingContactsQueue) {
				if (pendingContactsQueue.size()>0) pendingContactsQueue.removeElementAt(0);
			}
			RosterContact c = getPendingContact();
			if (c!=null) {
				showContactActionFlag(1,c,false);
			} else if (pendingScreen != null) {
				if (pendingScreen instanceof MainMenuScreen) {
					currentView.refresh2();
				}
				activeScreen = pendingScreen;
				setDisplayedScreen(pendingScreen);
				pendingScreen = null;
			} else {
				showNextView();
				currentView.refresh2();
			}
		}
	}

	/**
	 * Adds to the saved byte counter total; requestExit and shutdown store it.
	 */
	public void onStatusChanged(int code) {
		statistics.total += code;
	}
	
	/**
	 * Adds to the saved counter count.
	 */
	public void onModeChanged(int code) {
		statistics.count+=code;
	}

	public DialogScreen getDialogScreen() {
		return dialog;
	}
	
	public void recordMissedCall(String from, String jid) {
		if (from!=null && !from.toLowerCase().equals(getLocalJid().toLowerCase())) {
			RosterContact contact = null;
			if (jid!=null && jid.equals("widget")) {
				contact = new RosterContact(from,null,null,null,0,null);
			} else {
				contact = findContact(from);
				if (contact==null) {
					contact = findContact(new StringBuffer().append(from.replace('@','%')).append("@msn.").append(getDomain()).toString());
					if (contact==null) {
						contact = findContact(new StringBuffer().append(from.replace('@','%')).append("@live.").append(getDomain()).toString());
						if (contact==null) {
							contact = findContact(new StringBuffer().append(from.replace('@','%')).append("@gtalk.").append(getDomain()).toString());
						}
					}
				}
			}
			if (contact!=null) {
				Vector messages = RecordStorage.loadMessages(4,false);
				// An existing outgoing entry for this sender is updated in place, so repeated
				// missed calls do not add new entries.
				int index = findEntryIndex(from,messages);
				if (index!=-1) {
					RecordStorage.updateMessage(4,((Message)messages.elementAt(index)).type,false,1,false);
				} else {
					RecordStorage.saveMessage(4,new Message(0,from,contact.displayName,null,false,1),"");
				}
				if (currentView!=null) {
					currentView.refresh2();
					notifyUnread(false);
				}
			}
		}
	}
	
	public void addSubscriptionRequest(RosterContact contact) {
		queueSubscriptionRequest(contact);
		if (currentView!=null) currentView.refresh2();
	}
	
	/**
	 * Returns the first non-incoming entry whose from equals name, or -1, also for a null vector.
	 */
	private int findEntryIndex(String name,Vector elems) {
		int index = -1;
		Message entry = null;
		if (elems!=null) {
			for(int i=0;i<elems.size();i++) {
				entry = (Message)elems.elementAt(i);
				if (entry.from.equals(name) && !entry.incoming)
					return i;
			}
		}
		return index;
	}
	
	public static Vector getPendingQueue() {
		return pendingContactsQueue;
	}
	
	public static int getPendingCount() {
		if (pendingContactsQueue==null) return 0;
		return pendingContactsQueue.size();
	}
	
	/**
	 * Returns the head of the queue without removing it, or null when the queue is empty or
	 * missing.
	 */
	public static RosterContact getPendingContact() {
		if (pendingContactsQueue!=null) {
			synchronized(pendingContactsQueue) {
				if (pendingContactsQueue.size()<=0) return null;
				return (RosterContact)pendingContactsQueue.elementAt(0);
			}
		}
		return null;
	}
	
	public void restartClient() {
		client.restart();
	}
	
	/**
	 * mode is the socket test result and retry the HTTP one, each 0 while running, 1 on success
	 * and 2 on failure. A working socket saves the tested flag and shows dialog 30. A failed
	 * socket shows dialog 29 while HTTP is tested, then switches to startup mode 2 if HTTP works,
	 * or shows dialog 31 if both fail.
	 */
	public synchronized void onSetupChoice(int mode,int retry) {
		String socket = connectionResultText(mode,true);
		String http = connectionResultText(retry,false);
		if (mode==1) {
			settings.connectionTested = true;
			RecordStorage.saveSettings(settings);
			dialog.onShow();
			showConnectionTest(socket,http,30,false,mode,retry);
		} else if (mode==2 && retry==0) {
			showConnectionTest(socket,http,29,true,mode,retry);
		} else if (mode==2 && retry==1) {
			settings.connectionTested = true;
			settings.startupMode = 2;
			applyStartupMode();
			RecordStorage.saveSettings(settings);
			dialog.onShow();
			showConnectionTest(socket,http,30,true,mode,retry);
		} else if (mode==2 && retry==2) {
			dialog.onShow();
			showConnectionTest(socket,http,31,true,mode,retry);
		}
	}
	
	/**
	 * Builds the dialog text from the two results. For example, a failed socket with working HTTP
	 * reads "Connexion du socket Échec." then a blank line and "Le test de la connexion HTTP a
	 * réussi.". Dialog 31 adds a hint to check the network.
	 */
	public void showConnectionTest(String socket,String http,int type,
			boolean instance,int mode,int retry) {
		StringBuffer buffer = new StringBuffer();
		if (mode==0) {
			buffer.append
			(new StringBuffer("Test de la connexion du socket en cours...").append(socket).append("").toString());
		} else if (mode==2) {
			buffer.append
			(new StringBuffer("Connexion du socket ").append(socket).append("").toString());
		} else buffer.append(socket);
		if (instance) {
			buffer.append("\n\n");
			if (retry==0) buffer.append
				(new StringBuffer("Test de la connexion HTTP en cours...").append(http).append("").toString());
			else if (retry==2) buffer.append
				(new StringBuffer("Connexion HTTP ").append(http).append("").toString());
			else buffer.append(http);
		}
		if (type==31) {
			buffer.append("\n\n");
			buffer.append("Une connexion appropriée n’a pas pu être détectée. Veuillez vérifier vos paramètres réseau ou votre couverture réseau.");
		}
		showConfirm(type,null,buffer.toString(),this);
	}
	
	/**
	 * Codes 1 and 2 give the success and failure texts; any other code, such as 0 while a test
	 * runs, gives "".
	 */
	private String connectionResultText(int code,boolean socket) {
		String text = "";
		String suffix;
		if (socket) suffix = "socket";
		else suffix = "HTTP";
		switch (code) {
			case 1: {
				text = new StringBuffer("Le test de la connexion ").append(suffix)
					.append(" a réussi.").toString();
				break;
			}
			case 2: {
				text = "Échec."; break;
			}
		}
		return text;
	}

	public static int getDisplayedScreenWidth() {
		return displayedScreen.getScreenWidth();
	}
	
	public void openAbout() {
		SplashScreen splash = new SplashScreen(this);
		display.setCurrent(splash);
	}
	
	/**
	 * The request names the positions returned by getBestPosition on the stored results.
	 */
	private void requestCustomContent() {
		int[] ids = getContactResults().getBestPosition();
		client.sendCustomContentRequest(ids);
	}
	
	static void requestCustomContent(MainController controller) {
		controller.requestCustomContent();
	}
	
	/**
	 * When every entry is in Item.collectBlank's subset, only the best of them is saved; otherwise
	 * those entries are removed from the list and the rest saved. A positive saved or
	 * best-position id is then deleted from storage. Any exception ends the method quietly, and
	 * finally still clears transferItems.
	 */
	private void handleCustomContent(IqStanza stanza) {
		int length;
		try {
			Vector list = StanzaFactory.parseCustomContent(stanza).entries;
			boolean save = true;
			if (list != null && list.size() > 0) {
				Vector temp = Item.collectBlank(list);
				if (temp!=null) {
					length = temp.size();
					if (length>0) {
						if (length==list.size()) {
							Item pick = pickBestItem(temp,length);
							temp = new Vector();
							temp.addElement(pick);
							RecordStorage.saveCustomContent(temp);
							temp = null;
							save = false;
						} else {
							Item.removeFirstItems(list, temp, length);
						}
					}
					temp = null;
				}
			} else {
				save = false;
			}
			int id;
			if (save) id = RecordStorage.saveCustomContent(list);
			else id = getContactResults().getBestPosition()[0];
			if (id>0) {
				RecordStorage.deleteCustomContent(id,null);
			}
			list = null;
		} catch (Exception exception) {
			return;
		} finally {
			if (getContactResults() != null) transferItems = null;
		}
	}
	
	/**
	 * Deletes stored content by each candidate's title and keeps the one Item.isGreater prefers
	 * over the running best of kind and order, which starts at -1 and -1. Returns null when length
	 * is 0.
	 */
	private Item pickBestItem(Vector list,int length) {
		Item best = null;
		int width = -1;
		int height = -1;
		for (int x=0;x<length;x++) {
			Item item = (Item)list.elementAt(x);
			RecordStorage.deleteCustomContent(-1,item.title);
			if (Item.isGreater(item.kind, item.order, width, height)) {
				width = item.kind;
				height = item.order;
				best = item;
			}
			item = null;
		}
		return best;
	}
	
	/**
	 * With a context, matching stored results change the dialog: one match replaces the default
	 * text, several become selectable options, and either case sets retryPending. The previous
	 * dialog is closed and the new one is shown over activeScreen.
	 */
	public void showProgressDialog(int type,RosterContact c,String text,String def,DialogListener callback,String context) {
		String[] options = null;
		if (context!=null) {
			ContactResults model = getContactResults();
			Vector choicesVector = model.filterByName(context);
			Item[] choices = null;
			if (choicesVector!=null && choicesVector.size()>0) {
				choices = new Item[choicesVector.size()];
				choicesVector.copyInto(choices);
			}
			if (choices!=null && choices.length==1) {
				def = choices[0].text;
				retryPending = true;
			} else if (choices!=null && choices.length>1) {
				retryPending = true;
				options = new String[choices.length];
				for(int i=0;i<options.length;i++) {
					options[i] = choices[i].text;
				}
			}
		}
		transferItems = null;
		if (dialog!=null) {
			dialog.onShow();
			dialog = null;
		}
		if (options!=null) dialog = new DialogScreen(type,text,options,callback);
		else dialog = new DialogScreen(type,c,text,def,callback);
		dialog.reset();
		setDisplayedScreen(dialog);
	}
	
	public void requestVersionInfo() {
		client.setMessageListener(this);
		client.sendVersionInfo();
	}
	
	/**
	 * Checks for "<name>.<domain>" among the discovered service JIDs; false before discovery has
	 * answered.
	 */
	public boolean hasService(String name) {
		boolean has = false;
		if (serviceList!=null) {
			return serviceList.contains(new StringBuffer(name).append(".").
					append(getDomain()).toString());
		}
		return has;
	}

	public void showProfileScreen(int type,Object data,boolean offline,boolean back) {
		showProfileScreen(type,data,offline,back,0,0,0);
	}
	
	/**
	 * The position and index arguments go to the new ContactScreen. The screen replaces any
	 * earlier profile screen and becomes active.
	 */
	public void showProfileScreen(int type,Object data,boolean offline,boolean back,int x,int y,int index) {
		if (profileScreen!=null) profileScreen = null;
		profileScreen = new ContactScreen(type,data,back,x,y,index);
		profileScreen.reset();
		activeScreen = profileScreen;
		setDisplayedScreen(profileScreen);
	}
	
	public void returnToProfile() {
		if (profileReturn!=null)  {
			activeScreen = profileReturn;
			setDisplayedScreen(profileReturn);
		}
	}
	
	public void returnToContactAction() {
		if (contactActionScreen!=null)  {
			activeScreen = contactActionScreen;
			setDisplayedScreen(activeScreen);
		}
	}
	
	public void returnToChooser() {
		if (chatReturn != null) {
			suppressNotify = false;
			activeScreen = chatReturn;
			setDisplayedScreen(activeScreen);
			chatReturn = null;
			flushPendingDialog();
		}
	}

	/**
	 * The contact is found or built as a placeholder. The profile screen is created as type 2 when
	 * missing, because it listens to the progress dialog.
	 */
	public void requestProfile(String from,int type) {
		if (from!=null) {
			profileContact = findContact(from);
			if (profileContact==null) profileContact = new RosterContact(from,null,null,"none",8,null);
		}
		if (profileScreen==null) profileScreen = new ContactScreen(2,new UserProfile(),false);
		showProgressDialog(1, null, null, "Récupération du profil à partir du serveur...", profileScreen,null);
		client.setMessageListener(this);
		client.sendStateChange(from,type);
	}
	
	public void onProfileResult(IqStanza stanza,int type) {
		if (type==4) {
			// Error condition 10 opens an empty profile instead of an error message.
			if (StanzaFactory.parseErrorCondition(stanza)==10) {
				showProfileScreen(profileTypeOf(stanza),new UserProfile(),
					stanza.getId().equals("Quabedor_ProfileWizard_Get"),false);
				// showProfileScreen already made the profile active, so popView only removes the
				// progress dialog.
				popView();
			} else {
				String msg = StanzaFactory.parseErrorText(stanza);
				if (msg==null) msg = "Une erreur inconnue s’est produite.";
				if (callbackPending) finishProfile();
				showMessageDialog(msg,true,false);
				msg = null;
			}
		} else if (type==3) {
			UserProfile profile = StanzaFactory.parseProfile(stanza);
			showProfileScreen(profileTypeOf(stanza),profile,
					stanza.getId().equals("Quabedor_ProfileWizard_Get"),false);
			popView();
		}
	}

	/**
	 * Maps the request id to the screen type: settings 10, wizard 9, anything else 2.
	 */
	private int profileTypeOf(IqStanza iq) {
		int type = 2;
		String id = iq.getId();
		if (id!=null) {
			if (id.equals("Quabedor_ProfileSettings_Get")) type = 10;
			else if (id.equals("Quabedor_ProfileWizard_Get")) type = 9;
		}
		return type;
	}
	
	public void sendProfile(UserProfile profile,int type) {
		showProgressDialog(1, null, null, "Envoi du profil au serveur...", profileScreen,null);
		client.setMessageListener(this);
		client.sendSetProfile(profile,type);
	}
	
	public void onProfileSaved(IqStanza stanza,int type) {
		if (type==4) {
			String msg = StanzaFactory.parseErrorText(stanza);
			if (msg==null) msg = "Une erreur inconnue s’est produite.";
			finishProfileFrom(stanza);
			showMessageDialog(msg,true,false);
			msg = null;
		} else if (type==3) {
			finishProfileFrom(stanza);
			showMessageDialog("Votre profil a été enregistré.",false,false);
		}
	}
	
	/**
	 * With callbackPending, the first-run flow ends through finishProfile; otherwise a non-null
	 * stanza returns to the next view.
	 */
	private void finishProfileFrom(IqStanza stanza) {
		if (callbackPending) finishProfile();
		else {
			if (stanza!=null) {
				if (stanza.getId()!=null)
					showNextView();
				else showNextView();
			}
		}
	}
	
	/**
	 * popView runs first to remove the progress dialog. The stanza id chooses the contact screen
	 * type: 6 from search, 7 from a request, 8 from a chat room, and 5 otherwise.
	 */
	private void onOtherProfile(IqStanza stanza,int type) {
		popView();
		if (type==4) {
			if (StanzaFactory.parseErrorCondition(stanza)==10) {
				showNoProfile(stanza);
			} else {
				String msg = StanzaFactory.parseErrorText(stanza);
				if (msg==null) msg = "Une erreur inconnue s’est produite.";
				showMessageDialog(msg,true,false);
			}
		} else if (type==3) {
			UserProfile profile = StanzaFactory.parseProfile(stanza);
			if (!profile.isEmpty()) {
				profile.contact = profileContact;
				int contactType = 5;
				if (stanza.getId().equals("Quabedor_OtherProfileFromSearch")) 
					contactType = 6;
				else if (stanza.getId().equals("Quabedor_OtherProfileFromRequest")) 
					contactType = 7;
				else if (stanza.getId().equals("Quabedor_OtherProfileFromChatRoom")) 
					contactType = 8;
				showProfileScreen(contactType,profile,false,false);
			} else {
				showNoProfile(stanza);
			}
		}
	}
	
	/**
	 * For a search the dialog is tied to the saved profile screen; other sources get a plain
	 * message.
	 */
	private void showNoProfile(IqStanza stanza) {
		if (stanza.getId().equals("Quabedor_OtherProfileFromSearch")) {
			 showConfirm(49,profileContact,
					"Cet utilisateur ne possède aucun profil public. ",profileReturn);
		} else {
			showMessageDialog("Cet utilisateur ne possède aucun profil public. ",
					false,false);
		}
	}
	
	public void setProfileContact(RosterContact c) {
		profileContact = c;
	}
	
	public void setProfileScreen(ContactScreen screen) {
		profileReturn = screen;
	}
	
	public void setChatReturn(ConversationScreen screen) {
		chatReturn = screen;
	}
	
	/**
	 * When a known contact matches the JID, its display name is shown and nothing is sent.
	 * Otherwise presence type 5 goes to the JID and a confirmation message appears.
	 */
	public void addContactRequest(String from) {
		RosterContact[] contacts = getAllContacts();
		for (int i=0;i<contacts.length;i++) {
			if (contacts[i].equalsJid(from)) {
				String name = contacts[i].displayName;
				showConfirm(3,null,
						new StringBuffer().append("Une autre personne de votre liste de contacts possède déjà l’ID « ").
							append(name).append(" ».").toString(),this);
				return;
			}
		}
		getNetworkManager().sendPresence(5,from,null,0);
		showMessageDialog("La demande a été envoyée.",false,false);
	}
	
	public boolean isPendingUpdate() {
		return callbackPending;
	}
	
	/**
	 * Ends the first-run hold: the chat is shown if it has items, otherwise the next view. A
	 * subscription request held back meanwhile is then shown, with the current screen saved for
	 * return.
	 */
	public void finishProfile() {
		callbackPending = false;
		if (chatScreen!=null && chatScreen.getItems()!=null && chatScreen.getItems().size()>0) {
			showChatScreen();
		} else {
			showNextView();
		}
		RosterContact c = getPendingContact();
		if (c!=null) {
			setPendingScreen(activeScreen);
			showContactActionFlag(1,c,false);
		}
	}

	public static MessageTextBox getMessageBox() {
		return textBox;
	}
	
	/**
	 * Built lazily from stored recent results and then reused.
	 */
	public ContactResults getContactResults() {
		if (contactResults==null) {
			contactResults = ContactResults.fromRecent();
		}
		return contactResults;
	}
	
	/**
	 * Only one monitor timer runs at a time; it runs RefreshTask at once and then every delay ms.
	 */
	public void startMonitor(long delay) {
		if (monitorTimer==null) {
			monitorTimer = new Timer();
			RefreshTask task = new RefreshTask(this);
			monitorTimer.schedule(task,0L,delay);
		}
	}
	
	/**
	 * The monitor keeps running while the connection is down or anything is unread. cancelMonitor
	 * stops it unconditionally.
	 */
	public void stopMonitor() {
		if (monitorTimer!=null && !connectionDown && getTotalUnread()<1) {
			monitorTimer.cancel();
			monitorTimer = null;
		}
	}
	
	public void cancelMonitor() {
		if (monitorTimer!=null) {
			monitorTimer.cancel();
			monitorTimer = null;
		}
	}
	
	/**
	 * Sums all seven slots. getUnreadCount below leaves out slot 4, the muted flag.
	 */
	public static int getTotalUnread() {
		return unreadCounts[0]+unreadCounts[1]+unreadCounts[2]+
			unreadCounts[3]+unreadCounts[4]+unreadCounts[5]+unreadCounts[6];
	}
	
	public static int getUnreadCount() {
		return unreadCounts[0]+unreadCounts[1]+unreadCounts[2]+
		unreadCounts[3]+unreadCounts[5]+unreadCounts[6];
	}
	
	/**
	 * When the connection goes down, the alert is shown unless the user hid it, and a 500 ms
	 * monitor starts. When it comes back, the monitor may stop, only a secondary popup is cleared,
	 * and the hidden state resets.
	 */
	public void setConnectionDown(boolean b) {
		connectionDown = b;
		if (b) {
			if (!connectionLost) {
				showPopup(PopUp.createWithActions(2,"La connexion a été perdue. Quabedor essaie de reconnecter...",
							this,displayedScreen,"Alerte connexion",null,"Cacher",null));
			}
			startMonitor(500L);
		} else {
			stopMonitor();
			if (popup != null && popup.isSecondary()) clearPopup();
			connectionLost = false;
		}
	}

	public static void setSuppressNotify(boolean b) {
		suppressNotify=b;
	}
	
	/**
	 * Counts the list slots before the first ContactGroup: 0 with both hidden, 1 with one shown,
	 * and 2 with both shown.
	 */
	private int getGroupStartIndex() {
		if (settings.hideChatRooms && settings.hideDirectories) return 0;
		else if (!settings.hideChatRooms && settings.hideDirectories) return 1;
		else if (settings.hideChatRooms && !settings.hideDirectories) return 1;
		else return 2;
	}
	
	/**
	 * Only a SecurityException shows a message; other exceptions are ignored.
	 */
	public void onError(Exception e) {
		if (e instanceof SecurityException) {
			showMessageDialog("Quabedor n’a pas été autorisé à lire le système de fichiers de votre téléphone afin de sélectionner un fichier.",false,false);
			return;
		}
	}
	
	public void onComplete() {
	}
	
	/**
	 * Fields read from the file info: 0 extra data, 1 timestamp, 2 stored content, and 3 the
	 * sender when not in the roster. A timestamp that is missing or not a number is stored as 0.
	 */
	public void onFileTransferMessage(MessageStanza msg) {
		String[] info = StanzaFactory.getFileInfo(msg,false);
		RosterContact contact = findContact(msg.getFrom());
		if (contact==null) {
			contact = new RosterContact(info[3],null,null,"none",8,null);
		}
		Message entry = new Message(0,contact.jid,contact.displayName,null,false);
		entry.extra = info[0];
		long time = 0;
		if (info[1]!=null) {
			try {
				time = Long.parseLong(info[1]);
			} catch (NumberFormatException nfe) {}
		}
		entry.timestamp = time;
		RecordStorage.saveMessage(6,entry,info[2]);
		handleStateChange(3);
		if (currentView!=null) currentView.refresh();
		if (displayedScreen==currentView) currentView.refresh2();
		// Recounts the unread slots before showing the popup.
		notifyUnread(true);
	}
	
	/**
	 * Same as a file but stored as type 7: 4 is the timestamp and 5 the subject, with empty
	 * content.
	 */
	public void onVoicemailMessage(MessageStanza msg) {
		String[] info = StanzaFactory.getFileInfo(msg,true);
		RosterContact contact = findContact(msg.getFrom());
		if (contact==null) {
			contact = new RosterContact(info[3],null,null,"none",8,null);
		}
		Message entry = new Message(0,contact.jid,contact.displayName,info[5],false);
		entry.extra = info[0];
		long time = 0;
		if (info[4]!=null) {
			try {
				time = Long.parseLong(info[4]);
			} catch (NumberFormatException nfe) {}
		}
		entry.timestamp = time;
		RecordStorage.saveMessage(7,entry,"");
		handleStateChange(3);
		if (currentView!=null) currentView.refresh();
		if (displayedScreen==currentView) currentView.refresh2();
		notifyUnread(true);
	}
	
	/**
	 * Under MIDP, platformRequest returns true when the MIDlet must exit before the request can
	 * proceed, so it exits in that case. Any exception shows a message instead.
	 */
	public void openExternalUrl() {
		if (platformUrl!=null) {
			try {
				boolean testCurrent = Quabedor.getInstance().platformRequest(platformUrl);
				popView();
				if (testCurrent) {
					Quabedor.exitApp();
				}
			} catch (Exception e) {
				showMessageDialog("Il semble que votre téléphone ne parvienne pas à gérer l’URL requise.",true,false);
			}
		}
	}
	
	public void onData(byte[] data) {}
	
	/**
	 * Cancels the worker and empties and drops the queue under its lock, then resets the sent
	 * count, the id to "0" and the recipients.
	 */
	public void resetTransfer() {
		if (transferWorker!=null) {
			transferWorker.cancel();
		}
		if (pendingQueue!=null) {
			synchronized(pendingQueue) {
				if (pendingQueue!=null) {
					pendingQueue.removeAllElements();
					pendingQueue = null;
				}
			}
		}
		pendingCount = 0;
		pendingId = "0";
		pendingRecipients = null;
	}
	
	/**
	 * Returns false only when the queue is full. With no transfer queue it returns true without
	 * storing the packet.
	 */
	public boolean queuePacket(String packet) {
		if (pendingQueue!=null) {
			synchronized(pendingQueue) {
				if (pendingQueue!=null && pendingQueue.size()<maxQueue) {
					pendingQueue.addElement(packet);
					return true;
				}
				return false;
			}
		}
		return true;
	}
	
	public void setHandled(boolean v) {
		handled = v;
	}
	
	/**
	 * The queue exists before the worker thread starts, so the worker sees it at once.
	 */
	public void startQueue(String id,RosterContact[] recipients) {
		resetTransfer();
		handled = false;
		pendingId = id;
		pendingRecipients = recipients;
		pendingQueue = new Vector();
		transferWorker = new TransferWorker(this);
		transferWorker.start();
	}
	
	/**
	 * The notify is made while holding the queue's lock, as Object.notify requires.
	 */
	public void wakeTransferWorker() {
		if (pendingQueue!=null) {
			synchronized(pendingQueue) {
				pendingQueue.notify();
			}
		}
	}
	
	/**
	 * Merges stored chats, buzzes, missed calls, files and voice messages with the queued
	 * subscription requests, then returns a sorted copy.
	 */
	public Vector collectAllEntries() {
		Vector recent = RecordStorage.loadMessages(1,false);
		Vector buzz = RecordStorage.loadMessages(3,false);
		Vector widget = RecordStorage.loadMessages(4,false);
		Vector file = RecordStorage.loadMessages(6,false);
		Vector voice = RecordStorage.loadMessages(7,false);
		Vector queued = Message.fromContacts(getPendingQueue());
		Vector merged = new Vector();
		Message.appendAll(recent,merged);
		Message.appendAll(buzz,merged);
		Message.appendAll(widget,merged);
		Message.appendAll(file,merged);
		Message.appendAll(voice,merged);
		Message.appendAll(queued,merged);
		return Message.sortedCopy(merged);
	}
	
	public void setPendingScreen(BaseScreen s) {
		pendingScreen = s;
	}
	
	public static BaseScreen getActiveScreen() {
		return activeScreen;
	}

	public void onDataResult(IqStanza response, int type) {
		if (transferScreen!=null) {
			transferScreen.onStanza(response,type);
		}
	}

	/**
	 * Frees memory and flushes the client before the error dialog 33.
	 */
	public static void showOutOfMemory() {
		System.gc();
		instance.flushClient();
		String msg = "Erreur";
		String temp = "Votre portable n’a pas assez de mémoire disponible pour accomplir l’opération. Essayez de redémarrer Quabedor ou envoyez un e-mail à support@help.example si le problème se reproduit.";
		instance.showProgressDialog(33,null,msg,temp,MainController.getInstance(), null);
	}

	/**
	 * During the microphone test, empty audio marks recording as unsupported and shows a message;
	 * other audio opens result type 41. Outside the test, type 40 is sent to the chosen recipients
	 * with its duration. The final popView keeps the transfer screen, which showMediaResult made
	 * active.
	 */
	public void onDataProgress(byte[] data,long duration) {
		if (recordingPending) {
			recordingPending = false;
			if (data==null || data.length<=0) {
				saveRecordingFlags(false);
				showNextView();
				showMessageDialog("Désolé, votre téléphone ne prend pas en charge les enregistrements " +
						"audios par une application tierce telle que Quabedor.", true, false);
				return;
			}
			showMediaResult(41,null,false,null,data,0L);
		} else showMediaResult(40,null,false,mediaRecipients,data,duration);
		popView();
	}

	/**
	 * Test failures end the test, except for permission errors, and report unsupported recording.
	 * During a normal recording, permission, I/O and media errors each get their own message.
	 */
	public void onErrorRetry(Exception e,boolean recording) {
		if (recordingPending) {
			recordingPending = false;
			if (e instanceof SecurityException) {
				showMessageDialog("Quabedor n'a pas donné l'autorisation d'enregistrer des fichiers audios.", true, false);
			} else {
				onRecordingDone(false,false);
				showMessageDialog("Désolé, votre téléphone ne prend pas en charge les enregistrements " +
						"audios par une application tierce telle que Quabedor.", false, false);
			}
		} else if (recording) {
			if (e instanceof SecurityException) {
				showMessageDialog("Quabedor n'a pas donné l'autorisation d'enregistrer des fichiers audios.", true, false);
			} else if (e instanceof IOException) {
				showMessageDialog("Erreur d'enregistrement audio", true, false);
			} else if (e instanceof MediaException) {
				showMessageDialog("Désolé, votre téléphone ne prend pas en charge les enregistrements " +
						"audios par une application tierce telle que Quabedor", true, false);
			}
		}
	}

	/**
	 * Accepting dialog 58 starts the recording through onEnter.
	 */
	public void promptVoiceMessage(RosterContact[] c) {
		mediaRecipients = c;
		showConfirm(58,RosterContact.groupOf(mediaRecipients),null,this);
	}

	/**
	 * Returns true only when the microphone test has passed. An untested phone runs the test, or
	 * reports no capture support, and returns false.
	 */
	public boolean checkMicAllowed(boolean recording) {
		if (!settings.audioTestDone) {
			if (this.isCaptureSupported()) {
				showSimpleDialog(62, this);
				retryAfterRecord = recording;
			} else {
				showMessageDialog("Désolé, votre téléphone ne prend pas en charge les enregistrements audios par une application tierce telle que Quabedor.",
						false, false);
			}
			return false;
		}
		if (settings.audioTestDone && !settings.audioRecordingWorks) {
			showMessageDialog("Désolé, votre téléphone ne prend pas en charge les enregistrements " +
					"audios par une application tierce telle que Quabedor.", false, false);
			return false;
		}
		return true;
	}

	public void setVoiceRecipients(RosterContact[] c) {
		mediaRecipients = c;
	}

	public void clearCapture() {
		capture = null;
	}
	
	/**
	 * The result is saved first. On success, a recording started from a request reopens contact
	 * action 19; otherwise the voice message prompt follows.
	 */
	public void onRecordingDone(boolean success, boolean completed) {
		saveRecordingFlags(success);
		if (completed) showNextView();
		if (success) {
			if (retryAfterRecord) {
				showContactAction(19,(RosterContact)null);
				retryAfterRecord = false;
			} else promptVoiceMessage(mediaRecipients);
		}
	}

	/**
	 * Marks the test as done and stores whether recording works, so checkMicAllowed does not ask
	 * again.
	 */
	private void saveRecordingFlags(boolean v) {
		this.recordingPending = false;
		settings.audioTestDone = true;
		settings.audioRecordingWorks = v;
		RecordStorage.saveSettings(settings);
	}

	public void showMicError() {
		recordingPending = false;
		showNextView();
		showMessageDialog("Désolé, il semble que votre téléphone n'accepte pas les enregistrements audios. Il se peut que vous le mode \"Silence\" soit activé dans votre profil. Vérifiez vos paramètres et essayez à nouveau,", false, false);
	}

	/**
	 * The deferred dialog is shown over the current screen without becoming the dialog field, and
	 * it is cleared after one use.
	 */
	private void flushPendingDialog() {
		if (pendingDialog!=null) {
			synchronized(pendingDialog) {
				pendingDialog.reset();
				setDisplayedScreen(pendingDialog);
				pendingDialog = null;
			}
		}
	}

	/**
	 * After room presence, the local user's role and affiliation are copied to the room, either
	 * the one marked by markActiveRoomForRoleUpdate or the selected chat. The flag is cleared after one use.
	 */
	private void updateRoomInfo(PresenceMessage pm) {
		ChatRoom room = null;
		if (useActiveRoom) {
			room = activeRoom;
			useActiveRoom = false;
		} else if (chatScreen!=null && chatScreen.getSelected() instanceof ChatRoom) {
			room = (ChatRoom)chatScreen.getSelected();
		}
		if (room!=null) {
			String from = pm.getFrom();
			from = from.substring(from.indexOf("/")+1);
			from = new StringBuffer().append(from).append("@").append(getDomain()).toString();
			String role = StanzaFactory.getRosterRole(pm.getChildByName("x"));
			String affiliation = StanzaFactory.getMucAffiliation(pm.getChildByName("x"));
			// Copies the values only for the named room, when both values are present and the
			// presence is the local user's own.
			if (StanzaFactory.getPresenceRoomName(pm).toLowerCase().equals(room.name.toLowerCase()) &&
					role!=null && affiliation!=null &&
					getLocalJid().toLowerCase().startsWith(from.toLowerCase())) {
				room.presence = role;
				room.statusText = affiliation;
			}
			from = role = affiliation = null;
			if (chatScreen!=null) chatScreen.close();
		}
	}
	
	/**
	 * When the nick plus "@<domain>" is a prefix of the local JID, this is the local user's own
	 * room presence. Type 2 opens the room, stores it, marks it online and adds a status line;
	 * other types mark the room offline. Presence from anyone else goes to handleRoomPresence.
	 */
	private void handleRoomResult(PresenceMessage pm, int type) {
		String from = pm.getFrom();
		String nick = from.substring(from.indexOf("/")+1);
		String jid = new StringBuffer().append(nick).append("@").append(getDomain()).toString();
		if (getLocalJid().toLowerCase().startsWith(jid.toLowerCase())) {
			if (type==2) {
				showEntry(activeRoom);
				addToChatRooms(activeRoom);
				if (isModeratorAssignment(pm)) {
					chatScreen.appendStatusLine(activeRoom,"ROOMINFO","Vous avez été choisi(e) comme modérateur(-rice) pour ce salon ");
				} else {
					if (roomOccupants!=null && roomOccupants.length>0) {
						String readable = "";
						for (int i=0;i<roomOccupants.length;i++) {
							// Joins the occupants with ", "; for example ["ann", "bo"] gives "ann,
							// bo".
							readable = new StringBuffer(readable).append(roomOccupants[i]).toString();
							if (i<roomOccupants.length-1) {
								readable = new StringBuffer(readable).append(", ").toString();
							}
						}
						chatScreen.appendStatusLine(activeRoom,"ROOMINFO","Les utilisateurs suivants sont actuellement dans ce salon : "+readable+".");
					} else chatScreen.appendStatusLine(activeRoom,"ROOMINFO","Ce salon ne contient actuellement aucun autre utilisateur.");
				}
				activeRoom.online = true;
				popView();
			} else {
				String name = from.substring(0,from.indexOf("@"));
				ChatRoom r = getChatRoomList() != null ? getChatRoomList().findByName(name) : null;
				if (r!=null) r.online = false;
				repaint();
			}
		} else {
			handleRoomPresence(pm);
		}
	}
	
	/**
	 * True for the moderator role without an admin or owner affiliation, so only granted
	 * moderation counts.
	 */
	private boolean isModeratorAssignment(PresenceMessage pm) {
		String affiliation = StanzaFactory.getMucAffiliation(pm.getChildByName("x"));
		String role = StanzaFactory.getRosterRole(pm.getChildByName("x"));
		return (affiliation!=null && role!=null && !affiliation.equals("admin")
				&& !affiliation.equals("owner") && role.equals("moderator"));
	}

	public PopUp getPopup() {
		return popup;	
	}	
	
	/**
	 * A primary popup stays until cleared; any other popup is replaced.
	 */
	public void showPopup(PopUp popup) {
		if (this.popup!=null && this.popup.isPrimary()) return;
		if (this.popup!=null) {
			this.popup = null;
		}
		this.popup = popup;
		repaint();
	}
	
	public void clearPopup() {
		popup = null;
		repaint();
	}
	
	/**
	 * mediaType must be set before the call. Voice messages need AMR playback support. The file
	 * list reply goes to the main view as its stanza listener.
	 */
	public void startMediaSearch(DialogListener listener) {
		if (mediaType.equals("voicemessage") && !audioPlayable) {
			showMessageDialog("Désolé, votre téléphone ne prend pas en charge la lecture de fichiers audios par une application tierce comme Quabedor.", false, false);
			return;
		}
		showConfirm(1,null,"Recherche d'éléments dans votre galerie en ligne",listener);
		client.setMessageListener((StanzaListener)currentView);
		client.sendFileListRequest(mediaType);
	}

	/**
	 * Shows the directory contacts in picker 9, or an empty picker when the directory is hidden or
	 * has no list.
	 */
	public void showPhonebook() {
		ContactList contacts = getContactList();
		if (contacts!=null) {
			Vector vector = contacts.getItems();
			if (vector!=null) {
				Contact[] array = new Contact[vector.size()];
				vector.copyInto(array);
				showContactPicker(9,array);
				return;
			}
		}
		showContactPicker(9,null);
	}

	/**
	 * Builds one line per non-zero slot, leaving out slots 3 and 4. For example counts 2 and 1 in
	 * slots 0 and 2 give "Vous avez reçu", then "2 messages(s)" and "1 appel(s) manqué(s)".
	 * Nothing is shown when all are zero.
	 */
	public void notifyUnread(boolean update) {
		if (update) updateUnreadCounts();
		StringBuffer buffer = new StringBuffer();
		buffer.append("Vous avez reçu");
		boolean show=false;
		if (unreadCounts[0]>0) {
			buffer.append(new StringBuffer("\n").append(unreadCounts[0]).append(" ").append("messages(s)").toString());
			show = true;
		}
		if (unreadCounts[1]>0) {
			buffer.append(new StringBuffer("\n").append(unreadCounts[1]).append(" ").append("buzz(s)").toString());
			show = true;
		}
		if (unreadCounts[2]>0) {
			buffer.append(new StringBuffer("\n").append(unreadCounts[2]).append(" ").append("appel(s) manqué(s)").toString());
			show = true;
		}
		if (unreadCounts[5]>0) {
			buffer.append(new StringBuffer("\n").append(unreadCounts[5]).append(" ").append("fichier(s)").toString());
			show = true;
		}
		if (unreadCounts[6]>0) {
			buffer.append(new StringBuffer("\n").append(unreadCounts[6]).append(" ").append("message(s) voca(l)/(aux)").toString());
			show = true;
		}
		if (show) showPopup(PopUp.createWithActions(1,buffer.toString(),this,
				displayedScreen,null,"Voir","Cacher",null));
	}
	
	public void updateUnreadCounts() {
		unreadCounts[0] = RecordStorage.countUnread(1);
		unreadCounts[1] = RecordStorage.countUnread(3);
		unreadCounts[2] = RecordStorage.countUnread(4);
		unreadCounts[3] = getPendingCount();
		unreadCounts[4] = isMuted() ? 1 : 0;
		unreadCounts[5] = RecordStorage.countUnread(6);
		unreadCounts[6] = RecordStorage.countUnread(7);
	}

	/**
	 * Hide action of a popup: code 2, the connection alert, also stops that alert from returning
	 * until the connection is back.
	 */
	public void onScrollUp(int code) {
		switch (code) {
			case 1:
			case 2: {
				if (code==2) connectionLost = true;
				clearPopup();
				repaint();
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * View action of the unread popup: an open conversation is saved for return before the main
	 * view reacts.
	 */
	public void onScrollDown(int type) {
		switch (type) {
			case 1: {
				saveChatState();
				clearPopup();
				currentView.onScreenChanged(true);
				break;
			}
			default: {
				break;
			}
		}
	}
	
	public void onScreenChanged(MenuItem item) {
	}
	
	/**
	 * Makes the next showNextView return to this conversation instead of the main view.
	 */
	public void saveChatState() {
		if (displayedScreen instanceof ConversationScreen) {
			setChatReturn((ConversationScreen)displayedScreen);
			restoreOnReturn = true;
		}
	}

	public void setShowingChooser(boolean v) {
		showingChooser = v;
	}

	public void setInputText(String v) {
		inputText = v;
	}
	
	public String getInputText() {
		return inputText;
	}

	public boolean isCaptureSupported() {
		return captureSupported;
	}
	
	public long getLastActivity() {
		return lastActivity;
	}
	
	public void setLastActivity(long t) {
		lastActivity = t;
	}
	
	public long getLastCheck() {
		return lastCheck;
	}

	public void setLastCheck(long t) {
		lastCheck = t;
	}

	/**
	 * Shows the transfer screen held back by the camera notice, or the next view when none is
	 * waiting.
	 */
	public void closeCameraSettings() {
		if (mediaBlocked && transferScreen != null) {
			mediaBlocked = false;
			showTransferScreen();
		} else {
			mediaBlocked = false;
			showNextView();
		}
	}
	
	
	static short getKeepAliveTicks(MainController instance) {
		return instance.keepAliveTicks;
	}
	
	/**
	 * Post-decrement returns the old value: with 10 ticks the first call returns 10 and leaves 9.
	 */
	static short decrementKeepAliveTicks(MainController instance) {
		return instance.keepAliveTicks--;
	}
	
	/** Size in bytes of the file being uploaded, and the number of 4096-byte IBB chunks it makes. */
	public long totalSize;
	/**
	 * For example, a 10000-byte file makes 3 chunks: 4096, 4096 and 1808 bytes.
	 */
	public int chunkCount;
	
	/**
	 * These static accessors take the controller explicitly, so code outside the class, such as a
	 * worker holding it, can read and change the private transfer state.
	 */
	static Vector getPendingQueue(MainController instance) {
		return instance.pendingQueue;
	}
	
	static void setPendingQueue(MainController instance, Vector queue) {
		instance.pendingQueue = queue;
	}
	
	static RosterContact[] getPendingRecipients(MainController instance) {
		return instance.pendingRecipients;
	}
	
	static int getSentCount(MainController instance) {
		return instance.pendingCount;
	}
	
	static String getPendingId(MainController instance) {
		return instance.pendingId;
	}
	
	/**
	 * Counts sent messages for getSentCount; resetTransfer sets the count back to 0.
	 */
	static void onMessageSent(MainController instance) {
		instance.pendingCount++;
	}
	
	/**
	 * Reports the handled flag, which startQueue clears and setHandled sets.
	 */
	static boolean isTransferDone(MainController instance) {
		return instance.handled;
	}
	
	static ChatController getTransferScreen() {
		return transferScreen;
	}
	
	private long pendingDuration;
	
	/**
	 * Kept for the playback dialog (60, 64) shown next, which applies it to its progress timer.
	 */
	public void setDuration(long duration) {
		pendingDuration = duration;
	}
	
	/**
	 * Returns the last value given to setDuration, or 0 before any call.
	 */
	public long getDuration() {
		return pendingDuration;
	}
}
