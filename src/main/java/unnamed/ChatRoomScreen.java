/*
 * Drives a multi-mode screen for listing, searching, creating and entering chat rooms, where the
 * int field mode picks both the layout built in resetContent and the softkey behaviour. Softkey
 * handlers read the input fields and send search, config or discovery requests through the network
 * manager. For searches this screen registers itself as listener, and onStanza stores the paged
 * results or advances the mode. Mode changes are followed by close(), and room lookups call back
 * through promptPassword. The static chatRoomName and previousMode keep the chosen room and the
 * mode to return to across those transitions.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <p/>
 * La pantalla para configurar y navegar los salones de discusión.</p>
 */
public class ChatRoomScreen extends BaseScreen implements StanzaListener, DialogListener {

    /**
     * Only assigned in the MODE_PASSWORD branch of onLeftSoftkey, so a MODE_CREATE config form
     * sends whatever value this instance already holds, which is null if that branch never ran.
     */
    private String password;
    /**
     * parameter to choose room name for creating a room
     */
    private TextFieldItem roomNameField;
    /**
     * parameter to hide private rooms
     */
    private ChoiceItem hidePrivateCheckBox;
    /**
     * Parallel arrays filled from one search reply, where index i of each describes the same room;
     * resetContent and onSelect rely on that alignment.
     */
    private String roomNames[], userCounts[], maxUsers[], privateFlags[];
    /**
     * Zero-based index of the first room in the current page; reset to 0 on a new search and
     * advanced by the page size on "Plus...".
     */
    private int offset;
    /**
     * parameter to navigate through chat rooms
     */
    private ChoiceList roomList;
    /**
     * menu status stand for searching chatRoom or creating...
     */
    private int mode;
    /**
     * parameter to find out the roomName
     */
    private static String chatRoomName;
    /**
     * Total number of matching rooms reported by the server, used for the header and to decide
     * whether more pages exist.
     */
    private int totalRooms;
    /**
     * Derived in resetContent; refresh shows the "Plus..." label and onLeftSoftkey fetches the
     * next page only while it is true.
     */
    private boolean hasMoreRooms;
    /**
     * parameter to choose room name for searching
     */
    private TextFieldItem searchField;
    private TextFieldItem passwordField, repeatPasswordField;
    /**
     * Static, so the mode seen before promptPassword survives into whichever instance handles the
     * password prompt.
     */
    private static int previousMode;

    /**
     * Values of mode; the results modes remember whether they came from the full list or from a
     * keyword search, so "Précédent" can return to the right form.
     */
    public static final int MODE_LIST = 1;
    public static final int MODE_CREATE = 2;
    public static final int MODE_CREATE_PRIVATE = 3;
    public static final int MODE_PASSWORD = 4;
    public static final int MODE_SEARCH = 5;
    public static final int MODE_RESULTS = 6;
    public static final int MODE_RESULTS_SEARCH = 7;
    public static final int MODE_ENTER_PASSWORD = 8;


    /**
     * construct a ChatRoomScreen
     * @param mode the menu status defining by the user input
     */
    public ChatRoomScreen(int mode) {
        super();
        this.mode = mode;
        showHint();
    }

    private void showHint() {
        // hintVisible is inherited from BaseScreen and is set once at construction.
        this.hintVisible = true;
    }

    /**
     * add component with different status
     */
    public void resetContent() {
        // Resets the inherited scrollbar height before the new components are added.
        scrollbarHeight = -1;
        switch (mode) {
            case MODE_LIST: // list all chat rooms
                setTitle(TextUtils.truncateText(softkeyFont, screenWidth, "Liste des salons de discussion"));
                addComponent(new WrappedText(0, 20, 2, 0, 2, 2, this,
                        "Appuyez sur « Rechercher » pour récupérer une liste de tous les salons de discussion publics et privés disponibles.",
                        titleFont));

                // Kept as a field because onLeftSoftkey reads it both when starting the search and
                // later when paging from a results mode.
                hidePrivateCheckBox = new ChoiceItem(0, 20, 4, 0, 2, 2, this, titleFont, 1, "Ne pas afficher les salons privés");
                addComponent(hidePrivateCheckBox);
                break;

            case MODE_CREATE: // create a public chat room
            case MODE_CREATE_PRIVATE:// create a private chat room
                setTitle(TextUtils.truncateText(softkeyFont, screenWidth, "Créer un salon de discussion "));

                String msg = "";
                if (mode == MODE_CREATE) {
                    msg = "Veuillez saisir le nom  du salon souhaité.";
                } else {
                    msg = "Pour créer un nouveau salon de discussion privé protégé par mot de passe, veuillez saisir le nom du salon souhaité.";
                }
                addComponent(new WrappedText(0, 20, 2, 0, 2, 2, this, msg, titleFont));

                // Room names are capped at 50 characters; onLeftSoftkey rejects empty names and
                // names that fail TextUtils.hasNoSpecialChars.
                roomNameField = new TextFieldItem(0, 20, 8, 0, 2, 2, this, titleFont, 0, 50, "Nom du nouveau salon de discussion", softkeyFont);
                addComponent(roomNameField);
                break;
            case MODE_PASSWORD:

                setTitle(TextUtils.truncateText(softkeyFont, screenWidth, "Créer un salon de discussion "));
                addComponent(new WrappedText(0, 20, 2, 0, 2, 2, this,
                        "Veuillez saisir un mot de passe pour protéger votre salon de discussion.", titleFont));
                // The same passwordField reference is reused by MODE_ENTER_PASSWORD, so only the
                // field built for the current mode is live.
                passwordField = new TextFieldItem(0, 20, 4, 0, 2, 2, this, titleFont, 65536, 25, "Mot de passe", softkeyFont);
                addComponent(passwordField);
                repeatPasswordField = new TextFieldItem(0, 20, 2, 0, 2, 2, this, titleFont, 65536, 25, "Répéter le mot de passe", softkeyFont);
                addComponent(repeatPasswordField);
                break;
            case MODE_SEARCH:// just search a chatRoom
                setTitle(TextUtils.truncateText(softkeyFont, screenWidth, "Rechercher un salon de discussion "));
                addComponent(new WrappedText(0, 20, 2, 0, 2, 2, this,
                        "Veuillez saisir (une partie de) la rubrique ou du nom qui vous intéresse.", titleFont));
                searchField = new TextFieldItem(0, 20, 8, 0, 2, 2, this, titleFont, 0, 50, "(Partie du) nom", softkeyFont);
                addComponent(searchField);
                hidePrivateCheckBox = new ChoiceItem(0, 20, 4, 0, 2, 2, this, titleFont, 1, "Ne pas afficher les salons privés");
                addComponent(hidePrivateCheckBox);
                break;
            case MODE_RESULTS:
            case MODE_RESULTS_SEARCH:
                setTitle(TextUtils.truncateText(softkeyFont, screenWidth, "salons de discussion trouvés"));
                Image imgJoined = app.getMediaHelper().loadImage("chatroomjoined");
                Image lockImg = app.getMediaHelper().loadImage("lock");
                // Assumes roomNames, userCounts, maxUsers and privateFlags were filled by a search
                // reply in onStanza before the mode became a results mode; otherwise the lines
                // below would dereference null arrays.
                roomList = new ChoiceList(screenWidth, contentHeight, 4, this, imgJoined, lockImg, true, titleFont);

                addComponent(roomList);
                String from = String.valueOf(offset + 1);
                // Example: offset 10 with 8 names and totalRooms 18 gives from "11" and to "18",
                // so the range header is used; with offset 17 and one name, both are "18" and the
                // single-result header is chosen.
                String to = String.valueOf(offset + roomNames.length);
                String total = String.valueOf(totalRooms);

                if (!from.equals(to)) {
                    // results 8-18 of 18
                    roomList.setHeader(PromptText.format(0, new String[]{from, to, total}), titleFont);
                } else {
                    // Result 18 of 18
                    roomList.setHeader(PromptText.format(7, new String[]{from, total}), titleFont);
                }

                String roomStr[] = new String[roomNames.length];
                for (int i = 0; i < roomStr.length; i++) {
                    // Builds labels such as "name (3/20)" in the same order as roomNames, so a
                    // list index maps straight back to the room name.
                    roomStr[i] = roomNames[i] + " (" + userCounts[i] + "/" + maxUsers[i] + ")";
                }
                roomList.setItems(roomStr);
                for (int i = 0; i < privateFlags.length; i++) {
                    // Case-insensitive match, so "TRUE" or "True" also marks the row with the lock
                    // image; any other value leaves it unchecked.
                    roomList.setChecked(i, privateFlags[i].toLowerCase().equals("true"));
                }
                roomList.setReadOnly(true);
                // pages of 10 rooms
                hasMoreRooms = offset + 10 < totalRooms;
                break;
            case MODE_ENTER_PASSWORD:
                setTitle(TextUtils.truncateText(softkeyFont, screenWidth, "Entrer le mot de passe"));
                addComponent(new WrappedText(0, 20, 2, 0, 2, 2, this,
                        "C’est un salon de discussion privé.\nVeuillez saisir le mot de passe de ce salon pour y accéder.",
                        titleFont));
                passwordField = new TextFieldItem(0, 20, 8, 0, 2, 2, this, titleFont, 65536, 25, "Mot de passe", softkeyFont);
                addComponent(passwordField);
                break;

        }
        refresh();
    }

    /**
     * change the menu depending on current scene
     */
    public void refresh() {
        switch (mode) {
            case MODE_LIST:
                setLeftLabel("Rechercher");
                setRightLabel("Annuler");
                break;
            case MODE_CREATE:
            case MODE_CREATE_PRIVATE:
                setLeftLabel("Créer");
                setRightLabel("Annuler");
                break;
            case MODE_PASSWORD:
                setLeftLabel("OK");
                setRightLabel("Annuler");
                break;
            case MODE_SEARCH:
                setLeftLabel("Rechercher");
                setRightLabel("Annuler");
                break;
            case MODE_RESULTS:
            case MODE_RESULTS_SEARCH:
                // Relies on hasMoreRooms having been computed in resetContent for the current
                // page.
                if (hasMoreRooms) {
                    setLeftLabel("Plus...");
                } else {
                    setLeftLabel(null);
                }
                setRightLabel("Précédent");
                break;
            case MODE_ENTER_PASSWORD:
                setLeftLabel("OK");
                setRightLabel("Annuler");
                break;

        }
    }

    public void paintContent(Graphics g) {

    }

    public boolean onKey(int keyCode, int type) {
        return false;
    }

    public void onShow(MenuItem caller) {
    }

    /**
     * Resume, exit and enter callbacks all just pop the view.
     */
    public void onResume(int reason) {
        app.popView();
    }

    public void onExit(int reason) {
        app.popView();
    }

    public void onEnter(int reason) {
        app.popView();
    }

    /**
     * Only IqStanza replies are handled. The error code 4 branch comes first, so a failed reply
     * never reaches the form or search handling.
     */
    public void onStanza(XmlNode packet, int error) {
        if (packet instanceof IqStanza) {
            IqStanza iq = (IqStanza) packet;
            if (error == 4) {
                String errTitle = null;
                String errText = StanzaFactory.parseErrorText(iq);
                if (errText != null) {
                    app.showMessageDialog(errText, true, false);
                } else {
                    app.showMessageDialog("Une erreur inconnue s’est produite.", true, false);
                }
            } else if (StanzaFactory.isRequestRoomConfigForm(iq)) {
                if (error == 3) {
                    // A public room needs no password step, so the configuration form is sent
                    // immediately. A private room switches to MODE_PASSWORD and the form is sent
                    // later from onLeftSoftkey.
                    if (mode == MODE_CREATE) {
                        app.getNetworkManager().sendRoomConfigForm(app.getChatRoom().name, password);
                    } else {
                        //MODE_CREATE_PRIVATE
                        mode = MODE_PASSWORD;
                        close();
                        app.popView();
                    }
                }
            } else if (StanzaFactory.isSubmitRoomConfigForm(iq)) {
                if (error == 3) {
                    // On a successful config submit, the room set up by createRoom is shown, added
                    // to the app's room list and flagged online.
                    ChatRoom occ = app.getChatRoom();
                    app.showEntry(occ);
                    app.addToChatRooms(occ);
                    occ.online = true;
                    app.popView();
                }
            } else if (StanzaFactory.isSearchRooms(iq)) {
                // A null names array is treated as "no rooms found" and leaves the previous page
                // data and mode untouched.
                String names[] = StanzaFactory.parseRoomInfoField(iq, 1);
                if (names != null) {
                    userCounts = StanzaFactory.parseRoomInfoField(iq, 2);
                    maxUsers = StanzaFactory.parseRoomInfoField(iq, 3);
                    privateFlags = StanzaFactory.parseRoomInfoField(iq, 4);
                    totalRooms = StanzaFactory.parseCountSet(iq);
                    // The previous mode decides which results mode follows, so onRightSoftkey can
                    // return to the search form or the plain list.
                    roomNames = names;
                    if (mode == MODE_SEARCH) {
                        mode = MODE_RESULTS_SEARCH;
                    } else {
                        mode = MODE_RESULTS;
                    }
                    close();
                    app.popView();
                } else {
                    app.showMessageDialog("Aucun salon de discussion trouvé.", false, false);
                }
            }
        }
    }

    /**
     * define the function of "okk" of menu based on the current scene
     */
    public void onLeftSoftkey() {
        // An empty key is sent from MODE_LIST and MODE_RESULTS, which asks for all rooms.
        String searchKey = "";
        switch (mode) {
            case MODE_LIST:
            case MODE_SEARCH:
                if (mode == MODE_SEARCH) {
                    // Only the search form supplies a keyword.
                    searchKey = searchField.getText();
                }
                // Every new search starts at the first page of 10 rooms.
                offset = 0;
                app.showProgressDialog(1, null, null, "Recherche de salons de discussion en cours...", this, null);
                // This screen must be the listener so the search reply reaches onStanza.
                app.getNetworkManager().setMessageListener(this);
                app.getNetworkManager().sendSearchRooms(searchKey, 10, offset, hidePrivateCheckBox.isChecked());
                break;
            case MODE_CREATE:
            case MODE_CREATE_PRIVATE:
                chatRoomName = roomNameField.getText();
                if (chatRoomName.length() == 0) {
                    app.showMessageDialog("Veuillez saisir un nom du salon", true, false);
                    return;
                } else if (!TextUtils.hasNoSpecialChars(chatRoomName)) {
                    app.showMessageDialog("Le nom du salon contient des caractères non valables. Les espaces, ‘, \", &, /, :, <, > et @ » ne sont pas autorisés.", true, false);
                    return;
                }
                createRoom(chatRoomName);
                break;
            case MODE_PASSWORD:
                String pass1 = passwordField.getText();
                String pass2 = repeatPasswordField.getText();
                String errTitle = null;
                // The checks run in order (first empty, second empty, mismatch), and each moves
                // focus to the field to correct before returning without sending anything.
                if (pass1.length() == 0) {
                    setFocusComponent(passwordField);
                    app.showConfirm(3, null, "" + "Mot de passe" + " est vide.", this);
                    return;
                } else if (pass2.length() == 0) {
                    setFocusComponent(repeatPasswordField);
                    app.showConfirm(3, null, "" + "Répéter le mot de passe" + " est vide.", this);
                    return;
                } else if (!pass2.equals(pass1)) {
                    setFocusComponent(passwordField);
                    app.showConfirm(3, null, "Les mots de passe que vous avez saisis ne sont pas identiques. Veuillez réessayer.", this);
                    return;
                }
                password = pass1;
                app.showProgressDialog(1, null, null, "Configuration du salon de discussion « " + chatRoomName + " » en cours...", this, null);
                // Uses the room stored by createRoom through app.setChatRoom, so this step only
                // works after a creation request.
                app.getNetworkManager().sendRoomConfigForm(app.getChatRoom().name, password);
                break;
            case MODE_RESULTS:
            case MODE_RESULTS_SEARCH:
                if (hasMoreRooms) {
                    // Reuses the searchField from the search layout so later pages keep the same
                    // keyword; MODE_RESULTS keeps the empty key.
                    if (mode == MODE_RESULTS_SEARCH) {
                        searchKey = searchField.getText();
                    }
                    // Example: after a first page of 10 names, offset becomes 10 and the request
                    // asks for rooms starting at index 10.
                    offset += roomNames.length;
                    app.showProgressDialog(1, null, null, "Recherche de salons de discussion en cours...", this, null);
                    app.getNetworkManager().setMessageListener(this);
                    app.getNetworkManager().sendSearchRooms(searchKey, 10, offset, hidePrivateCheckBox.isChecked());
                }
                break;
            case MODE_ENTER_PASSWORD:
                String pass = passwordField.getText();
                if (pass.length() == 0) {
                    String errString = null;
                    setFocusComponent(passwordField);
                    app.showConfirm(3, null, "" + "Mot de passe" + " est vide.", this);
                    return;
                }
                // Uses the static chatRoomName set by promptPassword.
                enterRoom(chatRoomName,pass);
                break;
        }

    }

    /**
     * return to last state of program
     */
    public void onRightSoftkey() {
        switch (mode) {
            case MODE_LIST:
            case MODE_CREATE:
            case MODE_CREATE_PRIVATE:
            case MODE_PASSWORD:
            case MODE_SEARCH:
                // Form modes leave the screen; the results modes instead step back to the form
                // that produced them.
                app.showNextView();
                break;
            case MODE_RESULTS:
                mode = MODE_LIST;
                close();
                break;
            case MODE_RESULTS_SEARCH:
                mode = MODE_SEARCH;
                close();
                break;
            case MODE_ENTER_PASSWORD:
                // Returns to the mode saved by promptPassword; if that mode was itself
                // MODE_ENTER_PASSWORD, the screen is left instead.
                if (previousMode != MODE_ENTER_PASSWORD) {
                    mode = previousMode;
                    close();
                } else {
                    app.showNextView();
                }
                break;
        }
    }

    /**
     * open the chat room that the user select
     */
    public void onSelect() {
        switch (mode) {
            case MODE_RESULTS:
            case MODE_RESULTS_SEARCH:
                // The selected index is valid for roomNames because the list items were built from
                // it in the same order.
                String jid = roomNames[roomList.getSelectedIndex()];
                ChatRoom occ = null;
                if (app.getChatRoomList() != null) {
                    occ = app.getChatRoomList().findByName(jid);
                }
                // A room already in the app's list is only shown when online; a known offline room
                // does nothing, and an unknown room is joined without a password.
                if (occ != null) {
                    if (occ.online) {
                        app.showEntry(occ);
                    }
                } else {
                    enterRoom(jid, null);
                }
                break;
        }
    }

    protected int getTotalHeight() {
        // roomList keeps its reference after leaving a results mode, so the mode check stops a
        // stale list from driving the scrollbar.
        if (roomList != null && (mode == MODE_RESULTS_SEARCH || mode == MODE_RESULTS)) {
            return roomList.getContentHeight();
        } else {
            return 0;
        }
    }

    protected int getScrollOffset() {
        if (roomList != null && (mode == MODE_RESULTS_SEARCH || mode == MODE_RESULTS)) {
            return roomList.getScrollOffset();
        } else {
            return 0;
        }
    }

    /**
     * Registers the pending creation and a fresh ChatRoom with the app, then sends a user
     * discovery with the app, not this screen, as listener, so the reply is handled there.
     */
    private void createRoom(String roomName) {
        chatRoomName = roomName;
        app.showProgressDialog(1,
                null, null, "Création du salon de discussion « " + chatRoomName + " » en cours...", this, null);
        app.setPendingRoomCreate(chatRoomName);
        ChatRoom currentOccupant = new ChatRoom(chatRoomName);
        app.setChatRoom(currentOccupant);
        app.markActiveRoomForRoleUpdate();
        app.getNetworkManager().setMessageListener(app);
        app.getNetworkManager().sendDiscoverRoomUsers(currentOccupant.name);

    }

    /**
     * Same discovery request as createRoom but without the pending-create and role-update steps;
     * the password, possibly null, is handed to the app for the join.
     */
    private void enterRoom(String roomName, String password) {
        chatRoomName = roomName;
        app.showProgressDialog(1,
                null, null, "Entrée dans le salon de discussion « " + chatRoomName + " » en cours...", this, null);
        ChatRoom currentOccupant = new ChatRoom(chatRoomName);
        app.setChatRoom(currentOccupant);
        app.setRoomPassword(password);
        app.getNetworkManager().setMessageListener(app);
        app.getNetworkManager().sendDiscoverRoomUsers(currentOccupant.name);
    }

    /**
     * Saves the current mode before switching, so onRightSoftkey can restore it after the password
     * prompt is cancelled.
     */
    public void promptPassword(String roomName) {
        chatRoomName=roomName;
        previousMode=mode;
        mode=MODE_ENTER_PASSWORD;
        close();
    }
}
