/*
 * Drives the main contact-list screen: it builds the top-level menu and the nested pop-up menus,
 * turns each chosen menu id in onShow into an app call, and finishes multi-step actions when
 * dialogs, text input or server stanzas call back. pendingAction carries the step across these
 * callbacks: onShow sets it before opening a confirm or a text box, and onEnter or onResult reads
 * it and resets it. Selection goes through setSelected into selectedItem, and ids 16 and 17 copy
 * it into selectedContact or selectedGroup for the ids that follow. Unread counts from
 * MainController decide which notification icon is painted beside the right softkey and what that
 * softkey opens. contactList exists only after resetContent, and onResume, refreshList and tickAll
 * use it without a null check.
 */
package unnamed;

import com.quabedor.Quabedor;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainMenuScreen extends BaseScreen implements ResponseListener, DialogListener, IndexListener, StanzaListener, KeyHandler, SelectionListener {

    /**
     * Vector returned by app.getGroups() when resetContent ran; onResult inserts newly created
     * groups into this vector, one place before its last element.
     */
    private Vector groups;

    /**
     * Created in resetContent and null until then, which is why getScrollOffset and getTotalHeight
     * check it before use.
     */
    private ContactListView contactList;

    /**
     * Notification images are static, so every instance shares them; drawNotificationAt loads each
     * one on first use, and clearIcons sets several of them back to null so they are loaded again.
     */
    private static Image messageIcon;
    private static Image callIcon;
    private static Image buzzIcon;
    private static Image authIcon;
    private static Image chatIcon;

    private static Image fileIcon;
    private static Image voicemailIcon;

    /**
     * Typed copies of selectedItem made by ids 16 and 17; ids 18 to 23 and the confirm and rename
     * callbacks work on these rather than on the current selection.
     */
    private RosterContact selectedContact;
    private ContactGroup selectedGroup;

    /**
     * Last item passed to setSelected; clearSelection leaves it in place and clears only the two
     * typed fields and the call controller's selection.
     */
    private Object selectedItem;

    /**
     * Registers as network notification listener, then creates the focused one-line Scroller used
     * as notice; the list itself is built later, in resetContent.
     */
    public MainMenuScreen() {

        app.getNetworkManager().setNotificationListener(this);
        notice = new Scroller(1, titleFont, softkeyHeight, this);
        notice.setFocused(true);

        setReady();
    }

    /**
     * Only switches the hint on; the constructor calls it once.
     */
    private void setReady() {
        hintVisible = true;
    }

    /**
     * Takes the notification listener slot again each time the screen returns, recounts unread
     * items only when the screen is active, then rebuilds the menu and tells the list it is being
     * entered.
     */
    public void onResume() {
        app.getNetworkManager().setNotificationListener(this);

        if (isActive()) {
            refresh2();
        }

        refresh();
        contactList.onEnter();
    }

    /**
     * The monitor is stopped and unread counts recomputed. When nothing is unread, the cached
     * icons and the notification type are cleared so that paintNotification draws nothing.
     */
    public void refresh2() {
        // The monitor is stopped before the counts are recomputed and started again only when
        // something is still unread.
        app.stopMonitor();

        app.updateUnreadCounts();
        if (MainController.getTotalUnread() == 0) {
            clearIcons();
            // -1 is the value paintNotification and onRightSoftkey treat as no pending
            // notification, so the icon disappears and the right softkey does nothing.
            MainController.noSelection = -1;
            repaint();
        } else {
            // With unread items left, the monitor restarts with 500L and the roster is marked
            // pending.
            app.startMonitor(500L);
            app.setRosterPending(true);
        }

        // The menu, including the unread count in the Messages label, is rebuilt only while this
        // screen is the one displayed.
        if (app.getDisplayedScreen() instanceof MainMenuScreen) {
            refresh();
        }

    }

    /**
     * Fills the screen: title from the account name, status icon, and a new ContactListView loaded
     * with the app's groups. Each call adds another list component, and the menu is rebuilt at the
     * end so its labels match the data.
     */
    public void resetContent() {
        setTitle(app.getAccount().name);
        updateStatusIcon();

        contactList = new ContactListView(screenWidth, contentHeight, 1, 1, titleFont, this);
        addComponent(contactList);

        groups = app.getGroups();
        contactList.setContacts(groups);

        refresh();
    }

    /**
     * Rebuilds the top-level menu. While a menu is open nothing is replaced; pendingRefresh
     * records that a rebuild is still owed.
     */
    public void refresh() {
        if (menuOpen) {
            pendingRefresh = true;
        } else {
            int i = 0;

            ConversationScreen view = app.getChatScreen();
            MenuItem[] items;
            // When the chat screen holds at least one conversation, two slots go first: a shortcut
            // with id 5 and a separator. Eight entries always follow, so the array is filled
            // exactly: 2 + 8 = 10 with open chats, otherwise 8.
            if (view != null && view.getItems() != null &&
                    view.getItems().size() > 0) {
                items = new MenuItem[10];
                items[i++] = new MenuItem(5, "Aller \u00e0 l\u2019\u00e9cran des discussions ");
                items[i++] = new MenuItem();
            } else {
                items = new MenuItem[8];
            }

            String msg = "";

            // The unread count is appended only when it is positive; for example, 3 unread gives
            // the label Messages (3).
            if (MainController.getUnreadCount() > 0)
                msg += (" (" + MainController.getUnreadCount() + ")");

            items[i++] = new MenuItem(100, "Messages" + msg, null, true, true);
            items[i++] = new MenuItem(6, "Conf\u00e9rence", false, true);
            items[i++] = new MenuItem(8, "Statut", false, true);
            items[i++] = new MenuItem();

            items[i++] = new MenuItem(1, "Contacts", false, true);

            items[i++] = new MenuItem(3, "Param\u00e8tres", false, true);

            items[i++] = new MenuItem();
            items[i++] = new MenuItem(4, "Quitter Quabedor", false, false);
            setMenuEntries(items);
        }
    }

    public void paintContent(Graphics g) {
        paintNotification(g);
    }

    public boolean onKey(int character, int statusMask) {
        return false;
    }


    /**
     * Dispatches a chosen menu entry by its id. Ids that open a nested menu build a MenuItem array
     * and hand it to showSubMenuLabeled, showSubMenu or showDialog; the rest call straight into
     * app. Ids without a case reach default and do nothing.
     */
    public void onShow(MenuItem item) {
        int I = item.id;
        MenuItem[] downs = null;
        switch (I) {
            case 1:
                downs = new MenuItem[4];
                downs[0] = new MenuItem(53, "Rechercher des contacts", null, true, false);
                downs[1] = new MenuItem(52, "Ajouter un nouveau contact", null, true, false);
                downs[2] = new MenuItem(54, "Ajouter un nouveau groupe", null, true, false);
                downs[3] = new MenuItem(9, "Inviter des amis", null, true, false);
                // Each id in this sub menu has its own case further down in this switch.
                showSubMenuLabeled(downs, item, "Gestion des contacts");
                downs = null;
                break;

            case 3:
                downs = new MenuItem[3];
                downs[0] = new MenuItem(33, "Param\u00e8tres de l\u2019application", null, true, true);
                downs[1] = new MenuItem(34, "Communaut\u00e9s", null, true, false);
                downs[2] = new MenuItem(35, "Param\u00e8tres du compte", null, true, true);
                showSubMenuLabeled(downs, item, "Param\u00e8tres");
                downs = null;
                break;

            case 4:
                // onResume(int) exits the app when it receives kind 16, the same kind given to
                // this progress dialog.
                app.showProgressDialog(16, null, null, "D\u00e9connexion du serveur Quabedor en cours...", this, null);

                Quabedor.refreshMain();
                break;

            case 5:
                app.showChatScreen();
                break;

            case 6:
                showGroupActions(item);
                break;

            case 8: {
                // presence choices: online, away, busy
                Image online = app.getMediaHelper().loadImage("nimbuzzonline");
                Image away = app.getMediaHelper().loadImage("away");
                Image dnd = app.getMediaHelper().loadImage("dnd");

                int XOF = online.getWidth() - away.getWidth();
                int YOF = online.getHeight() - away.getHeight();

                // sel is the current presence kind: the entry that matches it gets false in the
                // fourth argument and the other two get true. All three share id 84, so case 84
                // reads item.value to choose the presence.
                int sel = app.getAccount().kind;
                downs = new MenuItem[3];
                downs[0] = new MenuItem(84, "En ligne", online, sel != 0, false);
                downs[1] = new MenuItem(84, "Absent(e)", online, away, XOF, YOF, sel != 2, false);
                downs[2] = new MenuItem(84, "Occup\u00e9(e)", online, dnd, XOF, YOF, sel != 4, false);

                showSubMenuLabeled(downs, item, null);
                downs = null;
                break;
            }

            case 9: {
                // With directories hidden, the invite goes straight to contact action 12 with no
                // contact; otherwise the phonebook is read, and a null or empty result shows a
                // message instead of the picker.
                if (app.getDefaultEntry().hideDirectories) {
                    app.showContactAction(12, (RosterContact) null);
                    break;
                }
                Contact[] all2 = app.getPhonebookContacts();
                if (all2 == null || all2.length == 0) {
                    app.showMessageDialog("Votre r\u00e9pertoire ne contient aucun contact.", false, false);
                } else {
                    app.showContactPicker(8, all2);
                }
                break;
            }

            case 11:
                // Ids 11, 12 and 14 differ only in the action type stored in ChatCallController;
                // it is set before resolveTarget runs so that call sees the new type.
                ChatCallController.setActionType(3);
                app.getCallController().resolveTarget();
                break;

            case 12:
                ChatCallController.setActionType(1);
                app.getCallController().resolveTarget();
                break;

            case 14:
                ChatCallController.setActionType(4);
                app.getCallController().resolveTarget();
                break;

            case 15:
                // Assumes selectedItem is a RosterContact. A group selection would throw
                // ClassCastException.
                app.requestProfile(((RosterContact) selectedItem).jid, 1);
                break;

            case 16:
                // Id 16 copies the selection into selectedContact before building its dialog, so
                // ids 18, 19 and 20 act on this contact even after setSelected is called again.
                selectedContact = (RosterContact) this.selectedItem;

                downs = new MenuItem[3];
                downs[0] = new MenuItem(18, "Informations sur le contact", null, true, false);
                // The remove and send entries receive the negated reachability and
                // roster-visibility flags of the contact.
                downs[1] = new MenuItem(19, "Supprimer un contact", null, !selectedContact.isReachable(), false);
                downs[2] = new MenuItem(20, "Envoyer des contacts", null, !selectedContact.isVisibleInRoster(), false);
                showDialog(downs, item, null);
                downs = null;
                break;

            case 17:
                // Same pattern for groups: id 17 fixes selectedGroup for ids 21 to 23 and for the
                // delete and rename callbacks.
                selectedGroup = (ContactGroup) selectedItem;
                downs = new MenuItem[4];
                downs[0] = new MenuItem(21, "Modifier le groupe", null, true, false);
                downs[1] = new MenuItem(22, "Renommer le groupe", null, true, false);
                downs[2] = new MenuItem(23, "Supprimer le groupe", null, true, false);
                downs[3] = new MenuItem(24, "Envoyer le groupe", null, false, false);
                showDialog(downs, item, null);
                downs = null;
                break;

            case 18:
                app.showContactAction(4, selectedContact);
                break;

            case 19:
                // State 2 tells onEnter that the kind 7 confirm is a contact removal.
                pendingAction = 2;
                app.showConfirm(7, null, "Voulez-vous supprimer \u00ab " + selectedContact.displayName + " \u00bb de vos contacts ?", this);
                break;

            case 20:
                app.showContactAction(5, selectedContact);
                break;

            case 21:
                app.showGroupEdit(1, selectedGroup);
                break;

            case 22:
                pendingAction = 5;
                // State 5 makes onResult rename selectedGroup. The name is limited to 25
                // characters.
                app.showTextInput(null, this, "Renommer le groupe", selectedGroup.label, 25, 0, false, null, null, false);
                break;

            case 23:
                // State 4 tells onEnter to remove selectedGroup from each member contact and from
                // the group vector.
                pendingAction = 4;
                app.showConfirm(7, null, "Voulez-vous supprimer le groupe \u00ab " + selectedGroup.label + " \u00bb ?", this);
                break;

            case 28:
                app.showChatRoomScreen(ChatRoomScreen.MODE_LIST);
                break;
            case 29:
                app.showChatRoomScreen(ChatRoomScreen.MODE_SEARCH);
                break;
            case 30:
                app.showChatRoomScreen(ChatRoomScreen.MODE_CREATE);
                break;
            case 31:
                app.showChatRoomScreen(ChatRoomScreen.MODE_CREATE_PRIVATE);
                break;

            case 32:
                // Stored rooms are cleared first, then the in-memory list is emptied and hidden,
                // and only then is the contact list redrawn and the main view shown.
                RecordStorage.clearChatRooms();
                app.getChatRoomList().clear();
                app.getChatRoomList().visible = false;
                refreshList();
                app.showMainView();
                break;

            case 33: {
                // The size depends on snapshotSupported: 7 entries, or 8 with the camera entry,
                // and j ends exactly at the array length either way.
                downs = new MenuItem[7 + (app.snapshotSupported ? 1 : 0)];
                int j = 0;
                downs[j++] = new MenuItem(36, "Liste des contacts", null, true, false);
                downs[j++] = new MenuItem(37, " Afficher", null, true, false);
                if (app.snapshotSupported) {
                    downs[j++] = new MenuItem(95, "Appareil photo", null, true, false);
                }
                downs[j++] = new MenuItem(38, "Connexion", null, true, true);
                downs[j++] = new MenuItem(39, "Mod\u00e8les", null, true, false);
                downs[j++] = new MenuItem(40, "Param\u00e8tres de Notification", null, true, true);
                downs[j++] = new MenuItem(41, "V\u00e9rifier l\u2019existence d\u2019une mise \u00e0 jour", null, true, false);
                downs[j++] = new MenuItem(42, "\u00c0 propos Quabedor", null, true, false);
                showSubMenuLabeled(downs, item, "Param\u00e8tres de l\u2019application");
                downs = null;
                break;
            }

            case 34:
                app.showAccountSettings(19);
                break;

            case 35:
                showSettingsMenu(true, item);
                break;

            case 36:
                app.showSettingsPage(1);
                break;
            case 37:
                app.showSettingsPage(8);
                break;

            case 38:
                downs = new MenuItem[2];
                downs[0] = new MenuItem(43, "Type de connexion", null, true, false);
                downs[1] = new MenuItem(44, "Compteur de donn\u00e9es", null, true, false);
                showSubMenuLabeled(downs, item, "Statut de Connexion");

                downs = null;
                break;

            case 39:
                app.showModelList(1, (ResultListener) null);
                break;

            case 40: {
                downs = new MenuItem[3];
                int j = 0;
                downs[j++] = new MenuItem(49, "Appel entrant", null, true, false);
                downs[j++] = new MenuItem(50, "Nouveau message de la discussion", null, true, false);
                downs[j++] = new MenuItem(51, "Nouveau message", null, true, false);
                showSubMenuLabeled(downs, item, "Param\u00e8tres de notification");
                downs = null;
                break;
            }

            case 41:
                // The listener is set before sendVersionInfo, so it is already in place when the
                // reply arrives; onStanza handles that reply through its isVersionManagement
                // branches. The kind 1 confirm is shown while waiting.
                app.getNetworkManager().setMessageListener(this);
                app.showConfirm(1, null, "V\u00e9rification de la disponibilit\u00e9 d\u2019une mise \u00e0 jour...", this);
                app.getNetworkManager().sendVersionInfo();
                break;

            case 42:
                app.showSettingsPage(6);
                break;
            case 43:
                app.showSettingsPage(7);
                break;
            case 44:
                app.showSettingsPage(5);
                break;

            case 45:
                app.showAccountForm(8);
                break;

            case 46:
                // Ids 46, 47 and 96 use the same order: progress dialog, then message listener,
                // then request. onStanza matches each reply and closes the dialog where it calls
                // popView.
                app.showProgressDialog(1, null, null,
                        "R\u00e9cup\u00e9ration des param\u00e8tres du num\u00e9ro de t\u00e9l\u00e9phone \u00e0 partir de Quabedor...",
                        this, null);
                app.getNetworkManager().setMessageListener(this);
                app.getNetworkManager().sendPhoneNumberValidation("get", null, null, null);
                break;

            case 47:
                app.showProgressDialog(1, null, null, "R\u00e9cup\u00e9ration des param\u00e8tres Buzz \u00e0 partir de Quabedor...", this,
                        null);
                app.getNetworkManager().setMessageListener(this);
                app.getNetworkManager().sendPhonebookSettingsRequest();
                break;

            case 48:
                app.requestProfile((String) null, 6);
                break;

            case 49:
                app.showSettingsPage(2);
                break;
            case 50:
                app.showSettingsPage(3);
                break;
            case 51:
                app.showSettingsPage(4);
                break;

            case 52:
                app.showContactAction(2, (RosterContact) null);
                break;

            case 53:
                app.showProfileScreen(3, null, false, false);
                break;

            case 54: {
                // State 1 marks a request for a new group name. The text box opens only when the
                // app has at least one contact; with none, nothing is shown.
                pendingAction = 1;
                RosterContact[] all = app.getAllContacts();

                if (all != null && all.length > 0)
                    app.showTextInput(null, app.getCurrentView(), "Nouveau nom de groupe", null, 25, 0, false, null, null, false);
                break;
            }

            case 58:
                app.showMessageFolder(8);
                break;
            case 59:
                app.showMessageFolder(2);
                break;

            case 60:
                app.showChatScreen();
                break;

            case 61: {
                // The inbox label carries the unread count of store type 1 when it is positive.
                int unread = RecordStorage.countUnread(1);
                String inbox = "Bo\u00eete de r\u00e9ception";
                if (unread > 0) {
                    inbox += (" (" + unread + ")");
                }
                downs = new MenuItem[2];
                downs[0] = new MenuItem(58, inbox, null, true, false);
                downs[1] = new MenuItem(59, "\u00c9l\u00e9ments envoy\u00e9s", null, true, false);
                showSubMenuLabeled(downs, item, null);
                downs = null;
                break;
            }

            case 62:
                app.showMessageFolder(4);
                break;
            case 63:
                app.showMessageFolder(3);
                break;
            case 64:
                app.showMessageFolder(5);
                break;
            case 65:
                app.showMessageFolder(1);
                break;

            case 78:
                // More than one unread file opens the folder; zero or one opens the first stored
                // file through openFirstMessage.
                if (RecordStorage.countUnread(6) > 1) {
                    app.showMessageFolder(6, true);
                } else {
                    openFirstMessage();
                }
                break;

            case 82:
                app.showMessageFolder(6, true);
                break;

            case 83: {
                // Flips the open state of the selected list widget and redraws the list; a
                // selection that is not a Widget is ignored.
                Object selected = contactList.getSelectedItem();
                if (selected instanceof Widget) {
                    Widget widget = (Widget) selected;
                    widget.visible = !widget.visible;
                    refreshList();
                }
                break;
            }

            case 84:
                // item.value 0, 1 and 2 map to account kinds 0, 2 and 4, the kinds that case 8 and
                // updateStatusIcon use. The presence is sent before the kind is stored; any other
                // value changes nothing but still refreshes the title icon.
                switch (item.value) {
                    case 0:
                        app.getNetworkManager().sendPresence(2, null, "10", 0);
                        app.getAccount().kind = 0;
                        break;
                    case 1:
                        app.getNetworkManager().sendPresence(2, null, "7", 2);
                        app.getAccount().kind = 2;
                        break;
                    case 2:
                        app.getNetworkManager().sendPresence(2, null, "1", 4);
                        app.getAccount().kind = 4;
                        break;
                    default:
                        break;
                }
                updateStatusIcon();
                break;

            case 87: {
                // For the group that isGroupSelected accepts, contact action 18 opens; any other
                // selection is turned into a contact array by getSelectedContacts and handed to
                // showMediaResult.
                if (isGroupSelected()) {
                    app.showContactAction(18, (RosterContact) null);
                    break;
                }
                RosterContact[] crs = getSelectedContacts();
                app.showMediaResult(30, null, false, crs, null, 0L);
                break;
            }

            case 89:
                app.showMessageFolder(7);
                break;

            case 91:
                pendingAction = 3;
                ChatCallController.setActionType(2);
                app.getCallController().resolveTarget();
                break;

            case 92: {
                if (isGroupSelected()) {
                    // For that group only the microphone check with true gates the action; for
                    // other selections the recipients are stored first, and the prompt is shown
                    // only if the check with false passes.
                    if (app.checkMicAllowed(true)) {
                        app.showContactAction(19, (RosterContact) null);
                    }
                    break;
                }
                RosterContact[] crs = getSelectedContacts();
                app.setVoiceRecipients(crs);
                if (app.checkMicAllowed(false)) {
                    app.promptVoiceMessage(crs);
                }
                break;
            }

            case 93:
                // With true, buildNotificationItems lists its fixed categories whether or not they
                // hold unread items; see that method.
                downs = buildNotificationItems(true);
                showSubMenuLabeled(downs, item, null);
                downs = null;
                break;

            case 94:
                pendingAction = 3;
                ChatCallController.setActionType(2);
                app.getCallController().resolveTarget();
                break;

            case 95:
                app.showSettingsPage(10);
                break;

            case 96:
                app.showProgressDialog(1, null, null,
                        "R\u00e9cup\u00e9ration des param\u00e8tres de l\u2019e-mail \u00e0 partir de Quabedor...", this,
                        null);
                app.getNetworkManager().setMessageListener(this);
                app.getNetworkManager().sendRegistrationFormRequest();
                break;

            case 100:
                showSubMenuLabeled(buildMessageItems(), item, "Messages");
                break;

            case 101:
                app.showMessageFolder(8);
                break;

            case 102:
                app.showMessageFolder(2, true);
                break;

            case 105:
                app.showContactAction(18, (RosterContact) null);
                break;

            case 106: {
                // Id 106 works on the group named "Tous": it becomes the selection, the typed
                // fields are cleared, and state 3 makes onEnter go back to the main view when a
                // kind 3 dialog ends. Without such a group nothing happens.
                ContactGroup allGroup = app.getGroup("Tous");
                if (allGroup != null) {
                    setSelected(allGroup);
                    clearSelection();
                    pendingAction = 3;
                    ChatCallController.setActionType(2);
                    app.getCallController().resolveTarget();
                }
                break;
            }

            case 107:
                if (app.checkMicAllowed(true)) {
                    app.showContactAction(19, (RosterContact) null);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Builds the pop-up for one contact. The array is sized up front: six fixed entries (ids 12,
     * 11, 91, 14, a separator and 16), plus one each for the profile entry of an available
     * contact, capture support and camera support. For example, an available contact on a device
     * with a camera but no capture gives 6 + 1 + 1 = 8.
     */
    public void showContactMenu(RosterContact contact) {
        boolean isVoice = contact.isVoiceCapable();

        String newMsg = "D\u00e9marrer une discussion";
        // The first entry's label and the messageable check both depend on whether the chat screen
        // already holds this contact.
        boolean inHistory = false;
        ConversationScreen historyScreen = app.getChatScreen();
        if (historyScreen != null) {
            inHistory = historyScreen.containsItem(contact);
            if (inHistory)
                newMsg = "Continuer la discussion";
        }
        boolean online = contact.isMessageable(inHistory);

        boolean isInPhoneBook = contact.isQuabedorReachable();
        boolean canBuzz = contact.isQuabedorPending();
        boolean isAvailable = contact.isQuabedorOnline();
        boolean isChat = contact.canChat();

        // file sending is switched off in this menu
        boolean fileSending = false;
        // count never includes the file entry, which matches fileSending being fixed at false;
        // switching that flag on needs a matching count++ or the array runs out of slots.
        int count = 6;
        if (isAvailable) {
            count++;
        }
        boolean isConnected = false;
        if (app.isCaptureSupported()) {
            isConnected = true;
            count++;
        }

        boolean isCamera = app.snapshotSupported;
        if (isCamera) count++;

        int i = 0;
        MenuItem[] downs = new MenuItem[count];
        downs[i++] = new MenuItem(12, newMsg, null, online, false);
        downs[i++] = new MenuItem(11, "Appeler", null, isVoice, false);
        downs[i++] = new MenuItem(91, "Envoyer text message", null, isInPhoneBook, false);
        if (isConnected)
            downs[i++] = new MenuItem(92, "Envoyer un message vocal", null, isInPhoneBook, false);
        if (fileSending)
            downs[i++] = new MenuItem(76, "Envoyer un fichier", null, isChat, false);
        if (isCamera) {
            downs[i++] = new MenuItem(87, "Envoyer une photo", null, isChat, false);
        }

        downs[i++] = new MenuItem(14, "Buzz", null, canBuzz, false);

        if (isAvailable) {
            downs[i++] = new MenuItem(15, "Afficher le profil de l\u2019utilisateur", null, true, false);
        }

        downs[i++] = new MenuItem();

        downs[i++] = new MenuItem(16, "Autres actions", null, true, true);
        // The pop-up is titled with the contact's display name, and this screen is passed in both
        // listener positions.
        pushDialog(PopUp.createText(downs, this, this, contact.displayName));
        downs = null;
    }

    /**
     * Seven fixed entries, plus the open or close toggle and a separator when buildToggleLabel
     * returns a label, giving 9 slots. The clear entry (id 32) gets false when the room list's
     * preferred height is 0.
     */
    public void showChatRoomsMenu() {
        int i = 0;
        String labelText = buildToggleLabel(app.getChatRoomList());

        MenuItem[] downs;
        if (labelText != null) {
            downs = new MenuItem[9];
            downs[i++] = new MenuItem(83, labelText, null, true, false);
            downs[i++] = new MenuItem();
        } else {
            downs = new MenuItem[7];
        }

        downs[i++] = new MenuItem(28, "R\u00e9pertorier tous les salons de discussion", null, true, false);
        downs[i++] = new MenuItem(29, "Rechercher des salons de discussion", null, true, false);
        downs[i++] = new MenuItem();

        downs[i++] = new MenuItem(30, "Cr\u00e9er un salon de discussion public", null, true, false);
        downs[i++] = new MenuItem(31, "Cr\u00e9er un salon de discussion priv\u00e9", null, true, false);

        downs[i++] = new MenuItem();
        downs[i++] = new MenuItem(32, "Effacer les salons de discussion visit\u00e9s", null, app.getChatRoomList().getPreferredHeight() != 0, false);

        pushDialog(PopUp.createText(downs, this, this, "Salles de discussion"));
        downs = null;
    }

    public void showMessagesMenu() {
        pushDialog(PopUp.createText(buildMessageItems(), this, this, "Messages"));
    }

    /**
     * Starts from five fixed slots (inbox, separator, sent, separator, text message) and adds one
     * for camera support and one for capture support. The file entry never counts because isFile
     * is fixed at false. With both a camera and capture, the result has 7 entries.
     */
    private MenuItem[] buildMessageItems() {
        int i = 5;
        boolean isCamera = false;
        // file sending is switched off in this menu
        boolean isFile = false;

        if (app.snapshotSupported) {
            isCamera = true;
            i++;
        }

        boolean isVoice = false;
        if (app.isCaptureSupported()) {
            isVoice = true;
            i++;
        }

        boolean initem = false;
        // The availability flags come from the group named "Tous"; without that group both stay
        // false, so the send entries get false.
        ContactGroup group = app.getGroup("Tous");
        if (group != null) {
            initem = group.hasAvailableContact();
        }

        boolean live = false;

        if (group != null) {
            live = group.hasVisible();
        }

        String msg = "";
        int unreadCount = MainController.getUnreadCount();

        if (unreadCount > 0) {
            msg += (" (" + unreadCount + ")");
        }

        MenuItem[] downs = new MenuItem[i];
        i = 0;
        downs[i++] = new MenuItem(101, "Bo\u00eete de r\u00e9ception" + msg, null, true, false);
        downs[i++] = new MenuItem();
        downs[i++] = new MenuItem(102, "\u00c9l\u00e9ments envoy\u00e9s", null, true, false);
        downs[i++] = new MenuItem();
        downs[i++] = new MenuItem(106, "Envoyer text message", null, initem, false);
        if (isVoice) {
            downs[i++] = new MenuItem(107, "Envoyer un message vocal", null, live, false);
        }
        if (isFile) {
            downs[i++] = new MenuItem(104, "Envoyer un fichier", null, live, false);
        }
        if (isCamera) {
            downs[i++] = new MenuItem(105, "Envoyer une photo", null, live, false);
        }

        return downs;
    }

    /**
     * Same layout as the contact menu, but for a group. The photo and voice entries are always
     * included, so extra is 2 and the array has 8 or 10 slots depending on the toggle. mainMenu
     * true gives false in both flags of the last entry.
     */
    public void showGroupMenu(final ContactGroup group, boolean mainMenu) {
        int extra = 0;
        boolean withPhoto = true;
        extra++;
        boolean withVoice = true;
        extra++;

        // hasGroupMatch decides the group-call entry; the chat label switches to the continue
        // wording when the chat screen already finds the group's label.
        final boolean validated = group.hasGroupMatch();
        String newMsg = "D\u00e9marrer la discussion de groupe";

        ConversationScreen historyScreen = app.getChatScreen();
        if (historyScreen != null && historyScreen.findById(group.label) != null) {
            newMsg = "Continuer la discussion de groupe";
        }

        boolean isMessageable = group.hasEntryMatch();
        boolean isAvailable = group.hasAvailableContact();
        boolean isInPhoneBook2 = group.hasVisible();

        int j = 0;
        String labelText = buildToggleLabel(group);

        MenuItem[] items;
        if (labelText != null) {
            items = new MenuItem[8 + extra];
            items[j++] = new MenuItem(83, labelText, null, true, false);
            items[j++] = new MenuItem();
        } else {
            items = new MenuItem[6 + extra];
        }

        items[j++] = new MenuItem(12, newMsg, null, isMessageable, false);
        items[j++] = new MenuItem(11, "D\u00e9marrer un appel de groupe", null, validated, false);
        items[j++] = new MenuItem(94, "Envoyer un message group\u00e9", null, isAvailable, false);

        if (withPhoto)
            items[j++] = new MenuItem(87, "Envoyer une photo", null, isInPhoneBook2, false);

        if (withVoice)
            items[j++] = new MenuItem(92, "Envoyer un message vocal", null, isInPhoneBook2, false);

        items[j++] = new MenuItem(14, "Buzz group\u00e9", null, false, false);
        items[j++] = new MenuItem();
        items[j++] = new MenuItem(17, "Autres actions", null, !mainMenu, !mainMenu);

        pushDialog(PopUp.createText(items, this, this, group.label));

        items = null;
    }

    /**
     * Shows the actions for the "Tous" group as a sub menu of the given item.
     */
    private void showGroupActions(MenuItem item) {
        ContactGroup all = app.getGroup("Tous");
        if (all != null) {
            setSelected(all);
            clearSelection();

            final boolean canCall = all.hasGroupMatch();
            String newMsg = "D\u00e9marrer la discussion de groupe";

            ConversationScreen historyScreen = app.getChatScreen();
            if (historyScreen != null && historyScreen.findById(all.label) != null) {
                newMsg = "Continuer la discussion de groupe";
            }

            boolean isMessageable = all.hasEntryMatch();
            boolean isAvailable = all.hasAvailableContact();
            MenuItem[] items = new MenuItem[4];
            int j = 0;
            items[j++] = new MenuItem(12, newMsg, null, isMessageable, false);
            items[j++] = new MenuItem(11, "D\u00e9marrer un appel de groupe", null, canCall, false);
            items[j++] = new MenuItem(94, "Envoyer un message group\u00e9", null, isAvailable, false);
            items[j++] = new MenuItem(14, "Buzz group\u00e9", null, false, false);

            showSubMenu(items, item);
            items = null;
        }
    }


    /**
     * Five account entries. As a sub menu they hang off item, otherwise they open as a pop-up;
     * case 35 uses the sub menu form.
     */
    public void showSettingsMenu(boolean asSubMenu, MenuItem item) {
        MenuItem[] downs;
        downs = new MenuItem[5];
        downs[0] = new MenuItem(45, "Inscription", null, true, false);
        downs[1] = new MenuItem(46, "Num\u00e9ro de t\u00e9l\u00e9phone", null, true, false);
        downs[2] = new MenuItem(96, "E-mail", null, true, false);
        downs[3] = new MenuItem(47, "Le Buzz", null, true, false);
        downs[4] = new MenuItem(48, "Mon profil", null, true, false);

        if (asSubMenu) {
            showSubMenu(downs, item);
        } else {
            pushDialog(PopUp.createText(downs, this, this, "Quabedor"));
        }
        downs = null;
    }

    /**
     * Kind 16, the kind given to the disconnect progress dialog from id 4, exits the app; any
     * other kind closes the top view.
     */
    public void onResume(int kind) {
        if (kind == 16) {
            Quabedor.exitApp();
        } else {
            app.popView();
        }
    }

    /**
     * Cancelling drops any pending step, so a later onEnter does not act on an old pendingAction.
     */
    public void onExit(int kind) {
        pendingAction = -1;
        app.popView();
    }

    /**
     * Completion of the dialogs started from onShow. pendingAction records which action opened the
     * dialog and is reset to -1 at the end. Kind 3 comes from the name-conflict and input flows,
     * where state 1 asks for a new group name again.
     */
    public void onEnter(int kind) {
        // For state 1 the name box is shown again and a view is then popped; state 3, set by the
        // call ids, returns to the main view.
        if (kind == 3) {
            if (pendingAction == 1) {
                app.showTextInput(null, this, "Nouveau nom de groupe", null, 25, 0, false, null, null, false);
                app.popView();
            } else if (pendingAction == 3) {
                app.showMainView();
            } else {
                app.popView();
            }
        } else if (kind != 7 || pendingAction != 8) {
            if (pendingAction == 2) {
                app.dropContact(selectedContact);
                app.getNetworkManager().sendRosterUpdate(
                        selectedContact.jid, null, 4, null);
                refreshList();
                app.showMainView();
                app.popView();
            } else if (pendingAction == 4) {
                // Group delete: each member's jid, status and remaining groups go into parallel
                // arrays that are sent in one batch. A contact in fewer than two groups gets a
                // null group array both locally and in the batch; otherwise the deleted label is
                // skipped, so groups {Work, Friends} minus Work leave {Friends}.
                Vector vector2 = selectedGroup.getAllContacts();
                int size = vector2.size();
                String names[] = new String[size];
                String networks[] = new String[size];
                String groups[][] = new String[size][];
                for (int j = 0; j < size; j++) {
                    RosterContact contact = (RosterContact) vector2.elementAt(j);
                    names[j] = contact.jid;
                    networks[j] = contact.getStatus();
                    if (contact.groups.length < 2) {
                        contact.groups = null;
                    } else {
                        groups[j] = new String[contact.groups.length - 1];
                        int g = 0;
                        for (int i = 0; i < contact.groups.length; i++) {
                            if (!contact.groups[i]
                                    .equals(selectedGroup.label)) {
                                groups[j][g] = contact.groups[i];
                                g++;
                            }
                        }
                        contact.groups = groups[j];
                    }
                }
                app.getNetworkManager().sendRosterUpdateBatch(names, networks,
                        groups);
                // The group leaves the app's group vector only after the batch has been sent, then
                // the list is redrawn.
                app.getGroups().removeElement(selectedGroup);
                refreshList();
                app.showMainView();
                app.popView();
            } else {
                app.popView();
            }
        }
        // Reset on every path, including kind 7 with state 8, which does nothing else.
        pendingAction = -1;
    }


    /**
     * Kinds 1, 2, 3 and 6 trigger a recount only when this screen is displayed and no menu is
     * open; kinds 1 and 6 also notify unread whichever screen is displayed.
     */
    public void onIndex(int kind) {
        if (kind == 1 || kind == 2 || kind == 3 || kind == 6) {
            if (app.getDisplayedScreen() == this && !menuOpen) {
                refresh2();
            }
            if (kind == 6 || kind == 1) {
                app.notifyUnread(true);
            }
        }
    }


    /**
     * Handles the replies to the requests started in onShow; objects that are not IqStanza are
     * ignored.
     */
    public void onStanza(XmlNode statement, int command) {
        if (statement instanceof IqStanza) {
            IqStanza iq = (IqStanza) statement;
            // command 4 is the error path: the version check reports up to date, a file list error
            // without text gets a generic message, and any error text is shown.
            if (command == 4) {
                String errorText = StanzaFactory.parseErrorText(iq);
                if (StanzaFactory.isVersionManagement(iq)) {
                    app.showProgressDialog(3, null, null, "Votre version de Quabedor est \u00e0 jour !", this, null);
                } else if (errorText == null && StanzaFactory.isStoreFileListResult(iq)) {
                    errorText = "Une erreur inconnue s\u2019est produite.";
                }

                if (errorText != null) {
                    app.showMessageDialog(errorText, true, false);
                }
            } else if (StanzaFactory.isPhoneValidation(iq)) {
                // Phone validation stores the returned number. A null or empty value marks the
                // profile store inactive and shows a kind 43 prompt with app as listener instead
                // of opening account settings.
                String result = StanzaFactory.parseValidationNumber(iq);
                app.getProfileStore().active = result != null && result.length() > 0;
                app.getProfileStore().clientVersion = result;

                if (app.getProfileStore().active) {
                    app.popView();
                    app.showAccountSettings(2);
                } else {
                    app.showProgressDialog(43, null, null, "Pour utiliser la fonctionnalit\u00e9 Appeler ou Buzz, veuillez saisir votre num\u00e9ro de t\u00e9l\u00e9phone.", app, null);
                }
            } else {
                if (StanzaFactory.isVersionManagement(iq)) {
                    // Version reply: a non-null string from parseVersionString opens the update
                    // screen, and null reports up to date. The return skips the remaining checks.
                    String downloadUrl = StanzaFactory.parseVersionString(iq);
                    if (downloadUrl != null) {
                        app.showUpdateAvailable(iq, downloadUrl);
                    } else {
                        app.showProgressDialog(3, null, null, "Votre version de Quabedor est \u00e0 jour !", this, null);
                    }

                    return;
                }
                if (StanzaFactory.isPxs(iq)) {
                    app.getProfileStore().clientName = StanzaFactory.getPxsSetting(iq, "allowbuzz");
                    app.showAccountSettings(1);
                    app.popView();
                } else if (StanzaFactory.isStoreFileListResult(iq)) {

                    // File list reply: the media type stored earlier in app picks result kind 21
                    // for voice messages and 20 otherwise. A null or empty list shows a message
                    // naming the media kind and leaves the progress view open.
                    Vector files = StanzaFactory.parseStoreFileList(iq);

                    if (files != null && files.size() > 0) {
                        if (app.mediaType.equals("voicemessage")) {
                            app.showMediaResult(21, files, false, null, null, 0L);
                        } else {
                            app.showMediaResult(20, files, false, null, null, 0L);
                        }

                        app.popView();
                    } else {
                        String label = ChatMessage.getKindLabel(app.mediaType);
                        app.showMessageDialog("Aucun " + label + " dans votre galerie en ligne", false, false);
                    }
                } else if (StanzaFactory.isRegistrationGetResult(iq)) {
                    String email = StanzaFactory.parseEmailFromRegistration(iq);

                    // A missing email is passed on as an empty string.
                    if (email == null) {
                        email = "";
                    }
                    app.showAccountSettingsFor(21, email);
                    app.popView();
                }
            }
        }
    }

    public void onLeftSoftkey() {
    }

    /**
     * Acts only while a notification is pending, and chooses the dialog form rather than the
     * folder.
     */
    public void onRightSoftkey() {
        if (MainController.noSelection != -1) {
            onScreenChanged(false);
        }
    }


    /**
     * Sums MainController.unreadCounts and counts the non-zero slots, remembering the last one.
     * For example, {0, 3, 0, ...} gives count 3 with one slot at index 1, so openNotification(1)
     * opens folder 3. When several slots are non-zero, asFolder picks folder 8 or the dialog.
     */
    public void onScreenChanged(boolean asFolder) {
        int count = 0;
        int lastIndex = -1;
        int items = 0;

        for (int i = 0; i < MainController.unreadCounts.length; i++) {
            count += MainController.unreadCounts[i];
            if (MainController.unreadCounts[i] > 0) {
                items++;
                lastIndex = i;
            }
        }

        // a single pending notification is opened directly
        if (count > 1) {
            if (items == 1) {
                openNotification(lastIndex);
            } else {
                if (asFolder) {
                    app.showMessageFolder(8);
                } else {
                    showNotificationsDialog();
                }
            }
        } else {
            // With a count of 0 or 1, runAction gets the only non-zero index, or -1 when nothing
            // is unread, which reaches its default and does nothing.
            runAction(lastIndex);
        }
    }


    /**
     * The new alternate list replaces any earlier one, and altMenuOpen also stops
     * paintNotification from drawing the icon while the list is shown.
     */
    private void showNotificationsDialog() {
        app.getNetworkManager().setNotificationListener(this);
        if (altMenu != null) {
            altMenu = null;
        }

        MenuItem[] items = buildNotificationItems(false);
        altMenu = new ResizableList(items,
                -1, this, this, false, -1,
                3);
        items = null;
        altMenuOpen = true;
    }

    /**
     * With isVisible true it builds the sub menu for id 93: voicemail, missed calls, files and
     * buzz always appear, and chats never do because unreadChats stays 0. With false it builds the
     * dialog and lists only categories that have unread items. A muted app adds entry 60, and
     * pending contacts add entry 64, in both forms.
     */
    private MenuItem[] buildNotificationItems(boolean isVisible) {
        int count = 0;
        int unreadChats = 0;
        if (!isVisible) {
            unreadChats = RecordStorage.countUnread(1);
        }
        int unreadBuzzes = RecordStorage.countUnread(3);
        int missedCalls = RecordStorage.countUnread(4);
        int pendingContacts = MainController.getPendingCount();
        int unreadFiles = RecordStorage.countUnread(6);
        int unreadVoicemail = RecordStorage.countUnread(7);
        boolean mute = false;
        boolean newChats = false;
        boolean isMissed = false;
        boolean isBuzz = false;
        boolean isPending = false;
        boolean isFiles = false;
        boolean isVoicemail = false;

        // The message and file entries change id with the form: 61 and 82 in the sub menu, 65 and
        // 78 in the dialog.
        int messagesId = 61;
        if (!isVisible) {
            messagesId = 65;
        }

        String line = "Messages";
        if (unreadChats > 0) {
            line += (" (" + unreadChats + ")");
            count++;
            newChats = true;
        }

        String voicemail = " notification des messages vocaux";
        if (unreadVoicemail > 0) {
            voicemail += (" (" + unreadVoicemail + ")");
            count++;
            isVoicemail = true;
        } else if (isVisible) {
            count++;
            isVoicemail = true;
        }

        String buzz = "Messages Buzz";
        if (unreadBuzzes > 0) {
            buzz += (" (" + unreadBuzzes + ")");
            count++;
            isBuzz = true;
        } else if (isVisible) {
            count++;
            isBuzz = true;
        }

        String label = "Appels manqu\u00e9s";
        if (missedCalls > 0) {
            label += (" (" + missedCalls + ")");
            count++;
            isMissed = true;
        } else if (isVisible) {
            count++;
            isMissed = true;
        }

        String pending = "Nouveaux contacts";
        if (pendingContacts > 0) {
            pending += (" (" + pendingContacts + ")");
            count++;
            isPending = true;
        }

        if (app.isMuted()) {
            count++;
            mute = true;
        }

        int filesId = 82;
        if (!isVisible) {
            filesId = 78;
        }

        String fichiers = "Fichiers re\u00e7us";
        if (unreadFiles > 0) {
            fichiers += (" (" + unreadFiles + ")");
        }

        if (isVisible || !isVisible && unreadFiles > 0) {
            isFiles = true;
            count++;
        }

        int i = 0;

        // count is summed from the same flags that add entries below, so the array is filled
        // exactly. For example, in the dialog form, not muted, with 2 buzzes and 1 missed call:
        // count is 2, and the entries are missed calls (1) then buzz (2).
        MenuItem[] items = new MenuItem[count];
        if (mute) {
            items[i++] = new MenuItem(60, "Nouveaux messages de la discussion", null, true, false);
        }
        if (newChats) {
            items[i++] = new MenuItem(messagesId, line, null, true, isVisible);
        }
        if (isVoicemail) {
            items[i++] = new MenuItem(89, voicemail, null, true, false);
        }
        if (isMissed) {
            items[i++] = new MenuItem(62, label, null, true, false);
        }
        if (isFiles) {
            items[i++] = new MenuItem(filesId, fichiers, null, true, false);
        }
        if (isBuzz) {
            items[i++] = new MenuItem(63, buzz, null, true, false);
        }
        if (isPending) {
            items[i++] = new MenuItem(64, pending, null, true, false);
        }

        return items;
    }

    /**
     * Opens the single unread item for one slot of MainController.unreadCounts. Slots 0 to 2 read
     * the first unread message of store types 1, 3 and 4; slot 3 takes the head of the pending
     * contact queue; slot 4 shows the chat screen; slots 5 and 6 open the first file or voicemail.
     */
    private void runAction(int code) {
        switch (code) {
            case 0: {
                Message chat = findFirstUnread(1);
                if (chat != null) {
                    openNotification(1, chat);
                }
                break;
            }

            case 1: {
                Message chat = findFirstUnread(3);
                if (chat != null) {
                    // Buzz: the contact and text are looked up and the stored flag is set, then
                    // onResume recounts and rebuilds before the confirm opens with the message's
                    // priority as its kind. The read receipt is sent last.
                    RosterContact crs = app.findContact(chat.from);
                    String chatDisplayName = RecordStorage.getMessageText(3, chat.type);
                    RecordStorage.setMessageFlag(3, chat.type, true);
                    onResume();
                    app.showConfirm(chat.priority, crs,
                            chatDisplayName, app);
                    app.getNetworkManager().sendBuzzRead(chat.subject);
                }
                break;
            }

            case 2: {
                Message chat = findFirstUnread(4);
                if (chat != null) {
                    openNotification(4, chat);
                }
                break;
            }

            case 3: {
                Vector contacts = MainController.getPendingQueue();
                if (contacts != null && contacts.size() > 0) {
                    RosterContact crs = (RosterContact) contacts.elementAt(0);
                    // The active screen is saved before the contact action opens.
                    app.setPendingScreen(MainController.getActiveScreen());
                    app.showContactActionFlag(1, crs, true);
                }
                break;
            }

            case 4:
                app.showChatScreen();
                break;

            case 5:
                openFirstMessage();
                break;

            case 6:
                openFirstVoicemail();
                break;

            default:
                break;
        }
    }

    /**
     * Wraps a stored file notification as a ChatMessage: the text comes from store type 6 by the
     * message's type, and the sender and type are copied over.
     */
    private ChatMessage toFileInfo(Message chat) {
        String line = RecordStorage.getMessageText(6, chat.type);
        ChatMessage info = new ChatMessage(chat.extra, false, null, chat.timestamp, line);
        info.sender = chat.from;
        info.type = chat.type;
        return info;
    }

    /**
     * Slot-to-view map used when every unread item sits in one slot: slots 0 to 3 open folders 1,
     * 3, 4 and 5, slot 4 the chat screen, and slots 5 and 6 folders 6 and 7.
     */
    private void openNotification(int code) {
        switch (code) {
            case 0:
                app.showMessageFolder(1, true);
                break;
            case 1:
                app.showMessageFolder(3, true);
                break;
            case 2:
                app.showMessageFolder(4, true);
                break;
            case 3:
                app.showMessageFolder(5, true);
                break;
            case 4:
                app.showChatScreen();
                break;
            case 5:
                app.showMessageFolder(6, true);
                break;
            case 6:
                app.showMessageFolder(7, true);
                break;
            default:
                break;
        }
    }

    /**
     * Scans the stored messages of a type in order and stops at the first one whose incoming flag
     * is false. If none stops the loop, item is left at the last element and returned; a null or
     * empty vector gives null.
     */
    private Message findFirstUnread(int type) {
        Vector vector2 = RecordStorage.loadMessages(type, false);
        if (vector2 != null && vector2.size() > 0) {
            Message item = null;
            for (int j = 0; j < vector2.size(); j++) {
                item = (Message) vector2.elementAt(j);
                if (!item.incoming) {
                    break;
                }
            }
            return item;
        }
        return null;
    }


    private void openFirstMessage() {
        Message chat = findFirstUnread(6);
        if (chat != null) {
            // The read flag is set before the transfer screen opens for this file.
            RecordStorage.setMessageFlag(6, chat.type, true);
            ChatMessage info = toFileInfo(chat);
            app.showFileTransfer(12, info);
        }
    }

    private void openFirstVoicemail() {
        Message chat = findFirstUnread(7);
        if (chat != null) {
            RecordStorage.setMessageFlag(7, chat.type, true);
            // Voicemail is converted with ChatMessage.fromRaw rather than toFileInfo and opened as
            // transfer kind 15.
            ChatMessage info = ChatMessage.fromRaw(chat);
            app.showFileTransfer(15, info);
        }
    }

    public void onSelect() {
    }

    /**
     * Receives text box results. State 5 renames selectedGroup; any other state treats the text as
     * a new group name. Null or empty text only releases the text box.
     */
    public void onResult(String name) {
        if (pendingAction == 5) {
            if (name != null && name.length() > 0) {
                String oldValue = selectedGroup.label;
                selectedGroup.label = name;
                // The label is changed before tickAll and showMainView so the list shows the new
                // name. Each member's group array is edited in place, replacing the first entry
                // equal to the old label, and every member's whole array is sent in one batch.
                app.getCurrentView().tickAll();
                app.showMainView();
                Vector vector2 = selectedGroup.getAllContacts();
                int size = vector2.size();
                String names[] = new String[size];
                String networks[] = new String[size];
                String groups[][] = new String[size][];
                for (int j = 0; j < size; j++) {
                    RosterContact contact = (RosterContact) vector2.elementAt(j);
                    names[j] = contact.jid;
                    networks[j] = contact.getStatus();
                    for (int i = 0; i < contact.groups.length; i++) {
                        if (contact.groups[i].equals(oldValue)) {
                            contact.groups[i] = name;
                            break;
                        }
                    }
                    groups[j] = contact.groups;
                }
                app.getNetworkManager().sendRosterUpdateBatch(names, networks,
                        groups);
            }
        } else if (name != null && name.length() > 0) {
            // The reserved name "Tous" and any existing group name are refused with a kind 3
            // confirm, and state 1 makes onEnter ask for a name again. These paths return early,
            // so releaseTextBox is not reached.
            if (name.equals("Tous")) {
                pendingAction = 1;
                app.showConfirm(3, null, "Le nom de ce groupe a d\u00e9j\u00e0 \u00e9t\u00e9 r\u00e9serv\u00e9. Veuillez choisir un autre nom.", this);
                return;
            }
            if (app.getGroup(name) != null) {
                pendingAction = 1;
                app.showConfirm(3, null, "Un groupe portant ce nom existe d\u00e9j\u00e0. Veuillez choisir un autre nom.", this);
                return;
            }
            // The new group takes the default entry's offline and community filters and is
            // inserted one place before the end of groups; with 4 groups it lands at index 3, and
            // the former last group moves to index 4. The group edit screen then opens for it.
            ContactGroup cg = new ContactGroup(name);
            cg.setFilters(app.getDefaultEntry().hideOfflineContacts,
                    app.getDefaultEntry().sortByCommunity);
            groups.insertElementAt(cg,
                    groups.size() - 1);
            contactList.refresh();
            app.showGroupEdit(1, cg);
        }
        app.releaseTextBox();
    }

    public void refreshList() {
        contactList.refresh();
    }

    /**
     * Replaces the list's data only; the groups field keeps its earlier vector, and onResult still
     * inserts into that one.
     */
    public void setItems(Vector items) {
        contactList.setContacts(items);
    }

    /**
     * Updates the contact's row, then refreshes the whole list.
     */
    public void addContact(RosterContact contact) {
        contactList.updateContact(contact);
        contactList.refresh();
    }

    /**
     * Both scroll helpers return 0 until resetContent has created the list.
     */
    protected int getScrollOffset() {
        if (contactList == null) return 0;
        return contactList.getScrollOffset();
    }

    protected int getTotalHeight() {
        if (contactList == null) return 0;
        return contactList.getContentHeight();
    }

    /**
     * Recomputes the list's width and visible length and lays out the notice again with the
     * current softkey height and font, then rebuilds the rows.
     */
    public void tickAll() {
        contactList.updateAvailableWidth();
        contactList.updateVisibleLength();
        if (notice != null) {
            notice.layout(softkeyHeight, titleFont);
        }

        contactList.rebuildItems(true);
    }

    /**
     * The icon is drawn only when a notification kind is set and nothing covers the softkey area:
     * no alternate or main menu, no stacked dialog, no dialog screen and no active notice.
     */
    private void paintNotification(Graphics g) {
        if (MainController.noSelection == -1 ||
                altMenuOpen || menuOpen ||
                (dialogStack != null && !dialogStack.empty())
                || app.getDialogScreen() != null
                || (notice != null && notice.getActive())) {
            return;
        }

        paintNotificationIcon(g);

    }

    /**
     * x puts the icon's left edge h1 + 7 pixels from the right edge, and y centres it in the
     * softkey band. For example, width 240, height 320, softkey 24 and h1 16 give x = 217 and y =
     * 296 + 4 = 300.
     */
    private void paintNotificationIcon(Graphics g) {
        int h1 = this.getNotificationIconHeight();
        int x1 = screenWidth - 5 - 1 - h1 - 1;
        int y1 = (this.screenHeight - this.softkeyHeight) + ((this.softkeyHeight - h1) / 2);
        drawNotificationAt(g, x1, y1);
    }

    /**
     * Each kind loads its image once into its static field and draws it with anchor 20, which is
     * Graphics.TOP | Graphics.LEFT. A failed load leaves the field null, draws nothing, and is
     * tried again on the next paint. Unknown kinds draw nothing.
     */
    private void drawNotificationAt(Graphics g, int x1, int y1) {
        switch (MainController.noSelection) {
            case 1:
                if (messageIcon == null) {
                    messageIcon = app.getMediaHelper().loadImage("notificationmessage");
                }
                if (messageIcon != null) {
                    g.drawImage(messageIcon, x1, y1, 20);
                }
                break;
            case 2:
                if (buzzIcon == null) {
                    buzzIcon = app.getMediaHelper().loadImage("notificationbuzz");
                }
                if (buzzIcon != null) {
                    g.drawImage(buzzIcon, x1, y1, 20);
                }
                break;
            case 3:
                if (callIcon == null) {
                    callIcon = app.getMediaHelper().loadImage("notificationcall");
                }
                if (callIcon != null) {
                    g.drawImage(callIcon, x1, y1, 20);
                }
                break;
            case 4:
                if (authIcon == null) {
                    authIcon = app.getMediaHelper().loadImage("notificationauth");
                }
                if (authIcon != null) {
                    g.drawImage(authIcon, x1, y1, 20);
                }
                break;

            case 5:
                if (chatIcon == null) {
                    chatIcon = app.getMediaHelper().loadImage("notificationchat");
                }
                if (chatIcon != null) {
                    g.drawImage(chatIcon, x1, y1, 20);
                }
                break;

            case 6:
                if (fileIcon == null) {
                    fileIcon = app.getMediaHelper().loadImage("notificationfile");
                }
                if (fileIcon != null) {
                    g.drawImage(fileIcon, x1, y1, 20);
                }
                break;

            case 7:
                if (voicemailIcon == null) {
                    voicemailIcon = app.getMediaHelper().loadImage("notificationvoicemail");
                }
                if (voicemailIcon != null) {
                    g.drawImage(voicemailIcon, x1, y1, 20);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Every notification kind is placed using the message icon's height, loaded here if needed;
     * the result is 0 when that image cannot be loaded.
     */
    private int getNotificationIconHeight() {
        if (messageIcon == null) {
            messageIcon = app.getMediaHelper().loadImage("notificationmessage");
        }
        if (messageIcon != null) {
            return messageIcon.getHeight();
        }

        return 0;
    }


    /**
     * Static, so it affects every instance; refresh2 calls it when nothing is unread, and the
     * cleared images are loaded again on the next paint.
     */
    public static void clearIcons() {
        buzzIcon = null;
        messageIcon = null;
        callIcon = null;
        authIcon = null;
        chatIcon = null;
    }

    /**
     * Shows the message, then marks it: kinds 1 and 4 set the stored flag and kind 3 sends a buzz
     * read receipt, in both cases only when incoming is false.
     */
    private void openNotification(int kind,
                                  Message chat) {
        app.showChatMessage(kind, chat, true);

        if ((kind == 1 || kind == 4) && !chat.incoming) {
            RecordStorage.setMessageFlag(kind, chat.type, true);
        } else if (kind == 3 && !chat.incoming) {
            app.getNetworkManager().sendBuzzRead(chat.subject);
        }
    }

    /**
     * A SecurityException gets a fixed phonebook-permission message; any other exception shows its
     * own message, with true as the second argument.
     */
    public void onError(Exception e) {
        if (e instanceof SecurityException) {
            app.showMessageDialog("Quabedor requiert une autorisation pour lire ou \u00e9crire les donn\u00e9es de contact du r\u00e9pertoire.", false, false);
        } else {
            app.showMessageDialog(e.getMessage(), true, false);
        }
    }

    public void onComplete() {
    }

    /**
     * Keeps selectedItem and the call controller's selection in step.
     */
    public void setSelected(Object item) {
        this.selectedItem = item;
        app.getCallController().setSelection(item);
    }

    /**
     * selectedItem is kept, so getSelected still returns the last selection; case 106 calls this
     * right after setSelected, so its group stays in selectedItem.
     */
    public void clearSelection() {
        selectedGroup = null;
        selectedContact = null;

        app.getCallController().clearSelection();
    }

    public Object getSelected() {
        return selectedItem;
    }

    /**
     * Returns the open or close label for a collapsible widget, or null when its preferred height
     * is 0. Menu builders add two slots, the toggle and a separator, only for a non-null label.
     */
    private String buildToggleLabel(Widget widget) {
        String labelText = null;
        if (widget.getPreferredHeight() > 0) {
            if (widget.visible) {
                labelText = "Fermer \u00ab " + widget.label + " \u00bb";
            } else {
                labelText = "Ouvrir \u00ab " + widget.label + " \u00bb";
            }
        }

        return labelText;
    }

    /**
     * Kinds 2 and 4 get their icons; any other kind, including 0, clears the title icon by passing
     * null.
     */
    private void updateStatusIcon() {
        Image icon = null;
        switch (app.getAccount().kind) {
            case 2:
                icon = app.getMediaHelper().loadImage("away");
                break;
            case 4:
                icon = app.getMediaHelper().loadImage("dnd");
                break;
            default:
                break;
        }

        setTitleIcon(icon);

        app.repaint();
    }

    /**
     * The three data callbacks below have empty bodies and ignore what they receive.
     */
    public void onData(byte[] bytes) {
    }

    public void onDataProgress(byte[] bytes, long unprocessedRecords) {
    }

    public void onErrorRetry(Exception exception, boolean postponed) {
    }

    /**
     * A group yields its visible contacts. Any other selection is cast to RosterContact, so a
     * non-contact selection throws, and a null selection gives an array holding null.
     */
    public RosterContact[] getSelectedContacts() {
        Object selected = getSelected();
        RosterContact[] crs;
        if (selected instanceof ContactGroup) {
            crs = ((ContactGroup)selected).toVisibleArray();
        } else {
            crs = new RosterContact[1];
            crs[0] = (RosterContact)selected;
        }
        return crs;
    }

    /*
     * True when the "all" group is selected.
     */
    public boolean isGroupSelected(){
        Object selected = getSelected();
        boolean isGroupSelected=false;
        if (selected instanceof ContactGroup) {
            isGroupSelected=((ContactGroup)selected).isAllGroup();
        }
        return isGroupSelected;
    }

    /**
     * onIncrement and onDecrement add and subtract the same notice height, so they must be called
     * in pairs to bring contentHeight back; both resize the list to the new height.
     */
    public synchronized void onIncrement() {
        contentHeight += notice.getHeightBelow();
        contactList.setViewHeight(contentHeight);
    }

    public synchronized void onDecrement() {
        contentHeight -= notice.getHeightBelow();
        contactList.setViewHeight(contentHeight);
    }

    /**
     * Jumps to the first contact matching typed text, starting from the group around the current
     * selection. Blank text is ignored.
     */
    public synchronized void onSelect(String newName) {
        if (newName != null && !newName.trim().equals("")) {
            Object selectedItem = contactList.getSelectedItem();
            int index = contactList.getSelectedIndex();

            if (selectedItem != null && selectedItem instanceof RosterContact) {
                // find the group the selected contact belongs to
                ContactGroup matchedGroup = null;
                int matchedIndex = -1;
                int sum = 0;

                // Walks up from the selected row to the nearest group header; sum counts the rows
                // passed, so matchedIndex is the header's row. For a selection at row 7 under a
                // header at row 4, rows 7, 6 and 5 add 3, giving 4. If no header is found,
                // matchedGroup stays null and the search does nothing.
                for (int i =index; i >= 0; i--) {
                    Object item = contactList.getItem(i);
                    if (item != null && item instanceof ContactGroup) {
                        matchedGroup = (ContactGroup)item;
                        matchedIndex = index - sum;
                        break;
                    }
                    sum++;
                }

                searchFromGroup(newName, -1, matchedGroup, matchedIndex);
                return;
            }
            if (selectedItem != null && selectedItem instanceof ContactGroup) {
                ContactGroup c = (ContactGroup) selectedItem;

                if (c != null) {
                    // A closed group starts the search from the next group; an open one records
                    // its row in c.index before searching.
                    if (!c.visible) {
                        c =contactList.findNextGroup(index, false);
                    } else
                        c.index=index;

                    if (c != null)
                        searchFromGroup(newName, -1, c, c.index);
                }
            } else if (selectedItem != null && selectedItem instanceof Widget) {
                Widget w =(Widget)selectedItem;
                ContactGroup c =contactList.findNextGroup(index, w.visible);
                // findNextGroup may return null here, and searchFromGroup then does nothing.
                searchFromGroup(newName, -1, c, c != null ? c.index : -1);

            } else if (selectedItem != null) {
                ContactGroup c = contactList.findNextGroup(index, false);
                searchFromGroup(newName, -1, c, c != null ? c.index : -1);
            }

        }
    }

    /**
     * Searches the starting group, then each following group from findNextGroup, until a row is
     * found, no next group exists, or the walk returns to the starting row kept in saved. A found
     * row becomes the selection and is scrolled into view.
     */
    private void searchFromGroup(String newName, int flags, ContactGroup group, int matchedIndex) {
        if (group != null) {
            int i = -1;
            i = findContactRow(newName, group, matchedIndex, flags);

            int saved = -1;
            saved = matchedIndex;
            boolean cancel = false;

            // continue in the following groups until the search wraps around
            while (i == -1 && cancel == false) {
                ContactGroup next = contactList.findNextGroup(matchedIndex, true);
                if (next != null) {

                    matchedIndex = next.index;
                    if (next != null && next.index != saved) {
                        i = findContactRow(newName, next, matchedIndex, -1);
                    } else if (next.index == saved)
                        cancel = true;
                } else
                    cancel = true;
            }

            if (i != -1) {
                contactList.setSelectedIndex(i);
                contactList.keepSelectionVisible();
                app.repaint();
            }
        }
    }

    /**
     * Builds labels made of a row number and a display name, where the row is start + i + 1; start
     * 4 with contacts A and B gives "5 A" and "6 B". These go to TextUtils.findIdByName, whose
     * result is used as a list row. Every call in this class passes -1 as offset, so first is 0
     * and no rotation happens; with another offset the labels would start at offset - start and
     * wrap round.
     */
    private int findContactRow(String newName, ContactGroup group, int start, int offset) {
        Vector contacts = group.getVisibleContacts();
        int size = contacts.size();
        String[] names = new String[size];
        RosterContact crs;
        int first = 0;
        if (offset != -1) {
            first = offset - start;
        }

        int index = 0;
        for (int i = first; i < size; i++) {
            crs = (RosterContact) contacts.elementAt(i);
            names[index] = (start + i +1) + " " + crs.displayName;
            index++;
        }

        for (int i = 0; i < first; i++) {
            crs = (RosterContact) contacts.elementAt(i);
            names[index] = (start + i +1) + " " + crs.displayName;
            index++;
        }

        return TextUtils.findIdByName(names, newName);
    }
}
