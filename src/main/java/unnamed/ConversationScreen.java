/*
 * Runs a chat screen that switches between three display modes stored in the mode field: the
 * ChatView conversation list, a list of chat room users, and a user list for a moderation command.
 * Menu choices arrive in onShow, which records lastCommand and sends network requests. For room
 * user and moderation lists it also registers this screen as message listener, and the reply lands
 * in onStanza, which parses names into userNames, sets the mode and calls close and popView.
 * resetContent builds the list for the current mode, and the softkeys and onSelect then act on
 * userList's selection, indexed into userNames. Typed text, templates and emoticons come back
 * through onResult and finishChoice, which post the text locally and send it to whatever itemList
 * has selected.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Acts as dialog, stanza, result and key listener, so menus, network replies, text input and key
 * events all route back into this one screen and its mode state.
 */
public class ConversationScreen extends BaseScreen implements DialogListener, StanzaListener, ResultListener, KeyHandler
{
    /**
     * Display mode: 1 conversation, 2 chat room users, 3 user list for a moderation command
     */
    private int mode = 1;

    /**
     * List of IDs of the users in a group chat room
     */
    private String[] userNames;

    /**
     * Name of the chat room
     */
    private String roomName;

    /**
     * Last chosen command
     */
    private int lastCommand;

    /**
     * Holds the open conversations and the current selection. It is created once in resetContent
     * for mode 1 and reused afterwards. Many methods use it without a null check, so resetContent
     * must have run in mode 1 before they are called.
     */
    private ChatView itemList;

    /**
     * List for choosing a user
     */
    private ChoiceList userList;

    /**
     * Only sets the hint flag; the chat view itself is not built until resetContent runs in mode
     * 1.
     */
    public ConversationScreen()
    {
        showHint();
    }

    /////////////////////////////////////////////////////////////////

    private void showHint()
    {
        // Sets the inherited hint flag. Every path that returns to mode 1 or switches to a user
        // list calls this before close.
        hintVisible = true;
    }

    /////////////////////////////////////////////////////////////////

    public boolean containsItem(Object item)
    {
        // Vector.indexOf tests with equals, so an item that is a different object but equal to one
        // in the list also counts as contained.
        return itemList.getItems().indexOf(item) != -1;
    }

    /////////////////////////////////////////////////////////////////

    public Vector getItems()
    {
        // closeSelected and the leave-all branch of onShow walk whatever vector ChatView returns
        // here.
        return itemList.getItems();
    }

    /////////////////////////////////////////////////////////////////

    public Object getSelected()
    {
        return itemList.getSelected();
    }

    /////////////////////////////////////////////////////////////////

    public void openConversation(Object item)
    {
        // Selecting before refresh makes the menus and softkeys match the newly selected item's
        // type.
        itemList.select(item);
        refresh();
    }

    /////////////////////////////////////////////////////////////////

    /**
     * Finds an object in the list by unique name
     *
     * @param name Unique name
     * @return Contact item found or null
     */
    public Object findByName(String name)
    {
        // A miss falls through to the null held in found; a match returns from inside the loop.
        Object found = null;
        Vector items = itemList.getItems();
        int size;
        // The assignment inside the condition caches the size. A null or empty vector skips the
        // loop and returns null.
        if (items != null && (size = items.size()) > 0)
        {
            for (int i = 0; i < size; i++)
            {
                Object item;
                // Only ContactGroup and ChatRoom entries are compared. RosterContact and other
                // items are passed over, so a one-to-one contact is never found by name.
                if ((item = items.elementAt(i)) instanceof ContactGroup)
                {
                    ContactGroup group = (ContactGroup)item;
                    // Compares against uniqueName, ignoring case. A null name argument throws here
                    // as soon as a group or room is reached.
                    if (group.uniqueName.toLowerCase().equals(name.toLowerCase()))
                    {
                        return group;
                    }
                }
                else if (item instanceof ChatRoom)
                {
                    ChatRoom room = (ChatRoom)item;
                    // Rooms are matched on their name, also ignoring case.
                    if (room.name.toLowerCase().equals(name.toLowerCase()))
                    {
                        return room;
                    }
                }
            }
        }
        return found;
    }

    /////////////////////////////////////////////////////////////////

    /**
     * Finds an object in the list by ID
     *
     * @param id ID
     * @return Object found or null
     */
    public Object findById(String id)
    {
    	// Same walk as findByName, but groups are matched on label with exact, case-sensitive
    	// equals, while rooms still compare their name ignoring case.
    	Object found = null;
        Vector items = itemList.getItems();
        int size;
        if (items != null && (size = items.size()) > 0)
        {
            for (int i = 0; i < size; i++)
            {
                Object item;
                if ((item = items.elementAt(i)) instanceof ContactGroup)
                {
                    ContactGroup group = (ContactGroup)item;
                    // A null id simply fails this equals test, but it throws at the room branch's
                    // toLowerCase.
                    if (group.label.equals(id))
                    {
                        return group;
                    }
                }
                else if (item instanceof ChatRoom)
                {
                    ChatRoom room = (ChatRoom)item;
                    if (room.name.toLowerCase().equals(id.toLowerCase()))
                    {
                        return room;
                    }
                }
            }
        }
        return found;
    }

    /////////////////////////////////////////////////////////////////	
    
    public void refresh()
    {
        // Rebuilds the menu entries and softkey labels from the mode and, in mode 1, from the type
        // of the selected item. Callers run it after any change to selection, contact status or
        // mode.
        switch (mode)
        {
        case 1:
            Object selected = itemList.getSelected();
            // && binds tighter than ||, so every ContactGroup qualifies. A RosterContact qualifies
            // when its icon index is not 5 or its serviceType equals the given string. A ChatRoom,
            // a null selection or a failing contact falls to the later branches.
            if (selected instanceof ContactGroup || selected instanceof RosterContact && (((RosterContact)selected).getIconIndex() != 5 || ((RosterContact)selected).serviceType.equals("skype")))
            {
                // sendEnabled is fixed at true, so in this branch the emoticon and template
                // entries and the chat label are always present.
                boolean sendEnabled = true;
                MenuItem[] entries;
                if (selected instanceof RosterContact)
                {
                    // The array size is counted before filling: two for close and back, one for
                    // each optional entry, and one separator if anything optional was added.
                    // Example: a voice-capable contact without snapshot support gives 2 + 1 + 2 =
                    // 5, the separator makes 6, and the entries are emoticon, template, call,
                    // separator, close and back.
                    int count = 2;
                    int v = 0;
                    int f = 0;
                    int c = 0;
                    int p = 0;
                    // A call is offered only when availability equals 2 and the contact advertises
                    // at least one of the two voice feature namespaces.
                    boolean voiceChat = ((RosterContact)selected).availability == 2
                            && (((RosterContact)selected).hasFeature(ChatClient.voiceNamespace)
                            || ((RosterContact)selected).hasFeature(ChatClient.voiceRelayNamespace));
                    if (voiceChat)
                    {
                        v = 1;
                        count++;
                    }
                    if (sendEnabled)
                    {
                        count += 2;
                    }
                    boolean canChat = ((RosterContact)selected).canChat();
                    boolean sendPhoto = app.snapshotSupported && canChat;
                    if (sendPhoto)
                    {
                        count++;
                    }
                    // With sendEnabled true, count is at least 4 by this point, so the separator
                    // entry is always added.
                    if (count > 2)
                    {
                        c = 1;
                        count++;
                    }
                    // Entries are written in order through i. Each optional increment of count
                    // above must match exactly one write below, or the fill overruns the array or
                    // leaves null slots.
                    entries = new MenuItem[count];
                    int i = 0;
                    if (sendEnabled)
                    {
                        entries[i++] = new MenuItem(8, "Envoyer une émoticône ", null, sendEnabled, sendEnabled);
                        entries[i++] = new MenuItem(1, "Envoyer un modèle", null, sendEnabled, false);
                    }
                    if (v != 0)
                    {
                        String displayName = ((RosterContact)selected).displayName;
                        // Names of 23 characters or more are cut to 20 plus an ellipsis, so a
                        // 30-character name shows as 23 characters. A null name gives an empty
                        // call label.
                        if (displayName == null) { displayName = ""; }
                        else if (displayName.length() >= 23) { displayName = displayName.substring(0, 20) + "..."; }
                        entries[i++] = new MenuItem(6, "Appeler " + displayName);
                    }
                    if (f != 0)
                    {
                        entries[i++] = new MenuItem(9, "Envoyer un fichier", null, canChat, false);
                    }
                    if (sendPhoto)
                    {
                        entries[i++] = new MenuItem(10, "Envoyer une photo", null, true, false);
                    }
                    if (c != 0)
                    {
                        entries[i++] = new MenuItem();
                    }
                    entries[i++] = new MenuItem(2, "Fermer cette discussion");
                    entries[i++] = new MenuItem(3, "Retour à la liste des contacts");
                }
                else
                {
                    // Groups get a fixed eight-entry menu, including group call, invite and
                    // participant listing, with no per-contact checks.
                    entries = new MenuItem[]
                    {
                            new MenuItem(8, "Envoyer une émoticône ", null, true, true),
                            new MenuItem(1, "Envoyer un modèle"),
                            new MenuItem(7, "Commencer un appel en conférence"),
                            new MenuItem(4, "Inviter un utilisateur à un groupe de discussion"),
                            new MenuItem(5, "Afficher les participants de la discussion"),
                            new MenuItem(),
                            new MenuItem(2, "Quitter le groupe de discussion"),
                            new MenuItem(3, "Retour à la liste des contacts")
                    };
                }
                setMenuEntries(entries);
                // Labels the right softkey for chatting, which onRightSoftkey maps to startChat in
                // mode 1.
                if (sendEnabled)
                {
                    setRightLabel("Discuter");
                }
                else
                {
                    setRightLabel(null);
                }
            }
            else if (selected instanceof ChatRoom)
            {
                // Rooms get the manage entry only when the user is a moderator or the room
                // affiliation is admin or owner. Both checks cast the selection to ChatRoom, which
                // holds in this branch.
                setMenuEntries(new MenuItem[]
                        {
                                new MenuItem(8, "Envoyer une émoticône ", null, true, true),
                                new MenuItem(1, "Envoyer un modèle"),
                                new MenuItem(5, "Afficher les utilisateurs du salon de discussion"),
                                new MenuItem(),
                                new MenuItem(19, "Gérer le salon", null, isModerator() || isAdminOrOwner(), isModerator() || isAdminOrOwner()),
                                new MenuItem(),
                                new MenuItem(2, "Quitter le salon de discussion"),
                                new MenuItem(3, "Retour à la liste des contacts")
                        });
                setRightLabel("Discuter");
            }
            else
            {
                // Covers a null selection and contacts that fail the icon test: only close and
                // back are offered, and there is no chat label.
                setMenuEntries(new MenuItem[]
                {
                        new MenuItem(2, "Fermer cette discussion"),
                        new MenuItem(3, "Retour à la liste des contacts")
                });
                setRightLabel(null);
            }
            break;
        case 2:
        // Both user-list modes share these labels. The left softkey names the moderation action
        // from lastCommand, and any command id outside 15 to 18 clears it.
        case 3:
            switch (lastCommand)
            {
            case 15:
                setLeftLabel("Expulser");
                break;
            case 16:
                setLeftLabel("Bloquer");
                break;
            case 17:
                setLeftLabel("Débloquer");
                break;
            case 18:
                setLeftLabel("Accorder");
                break;
            default:
                setLeftLabel(null);
                break;
            }
            // The right softkey always leads back; onRightSoftkey returns to mode 1 from either
            // list mode.
            setRightLabel("Précédent");
            break;
        default:
            break;
        }
    }

    /////////////////////////////////////////////////////////////////

     /**
     * Adds a text message in system colors
     *
     * @param text Text
     */
    public void addSystemMessage(String text)
    {
        // Null or empty text is dropped, so no blank line is added.
        if (text != null && text.length() > 0)
        {
            itemList.addSystemMessage(text);
        }
    }

    /////////////////////////////////////////////////////////////////

    /**
     * Adds a text message
     *
     * @param context ID of the sender
     * @param prefix  Optional text prefix
     * @param text    Text
     * @param command Not used
     */
    public void appendMessage(Object context, String prefix, String text, String command)
    {
        if (text != null && text.length() > 0)
        {
            // The command argument is ignored and null is passed on; empty text is dropped as in
            // addSystemMessage.
            itemList.appendMessage(context, prefix, text, null);
        }
    }

    /////////////////////////////////////////////////////////////////

    /**
     * Adds a status message
     *
     * @param context ID of the sender
     * @param tag     Tag of the message
     * @param text    Text
     */
    public void appendStatusLine(Object context, String tag, String text)
    {
        if (text != null && text.length() > 0)
        {
            // Status lines carry a tag, so they can later be removed by removeTagged.
            itemList.appendLines(context, tag, text);
        }
    }

    /////////////////////////////////////////////////////////////////

    public void onChatState(RosterContact contact, int state)
    {
        // The contact's CHATSTATE-tagged line is removed first. Only state 12 then appends a new
        // typing notice, so any other state just clears it.
        itemList.removeTagged(contact, "CHATSTATE");
        if (state == 12)
        {
            itemList.appendLines(contact, "CHATSTATE", contact.displayName + " est en train d’écrire");
        }
    }

    /////////////////////////////////////////////////////////////////

    public void onContactStatus(RosterContact contact)
    {
        // Clears the STATUS line that onContactOffline appends. refresh then re-checks whether the
        // contact still gets the full chat menu.
        itemList.removeTagged(contact, "STATUS");
        refresh();
    }

    /////////////////////////////////////////////////////////////////

    public void onContactOffline(RosterContact contact)
    {
        // The offline notice is tagged STATUS so that onContactStatus can remove it when the
        // contact's status changes again.
        itemList.appendLines(contact, "STATUS", contact.displayName + " s’est déconnecté(e)");
        refresh();
    }

    /////////////////////////////////////////////////////////////////

    /**
     * Indicates that a user joined a group
     */
    public void onGroupMemberJoined(ContactGroup group, RosterContact contact)
    {
        // The group's membership in the view is updated before the join notice is added. Room
        // joins in onOccupantJoined only append text.
        itemList.addMember(group, contact);
        itemList.appendLines(group, "GROUP", contact.displayName + " vient d’entrer");
    }

    /////////////////////////////////////////////////////////////////

    /**
     * Indicates that a user joined a chat room
     */
    public void onOccupantJoined(ChatRoom room, String name)
    {
          itemList.appendLines(room, "GROUP", name + " vient d’entrer");
    }

    /////////////////////////////////////////////////////////////////

    /**
     * Indicates that a user left a group or chat room
     */
    public void onMemberLeft(Object context, RosterContact contact)
    {

        // Only ContactGroup contexts have membership tracked in the view. Any other context just
        // gets a room-leave notice and no member removal.
        if (context instanceof ContactGroup)
        {
            itemList.removeMember(context, contact);
            itemList.appendLines(context, "GROUP", contact.displayName + " a quitté le groupe ");
        }
        else
        {
            itemList.appendLines(context, "GROUP", contact.displayName + " a quitté le salon de discussion");
        }
    }

    /////////////////////////////////////////////////////////////////

    /**
     * Indicates that a user left a chat room
     */
    public void onOccupantLeft(ChatRoom room, String name)
    {
       
            itemList.appendLines(room, "GROUP", name + " a quitté le salon de discussion");
    }

    /////////////////////////////////////////////////////////////////

    public void resetContent()
    {
        // Adds the component for the current mode and refreshes labels. Mode 3 is delegated to
        // showAvailableUsers, and unknown modes add nothing.
        switch (mode)
        {
        case 1:
        	setTitle(TextUtils.truncateText(softkeyFont, screenWidth, "Discuter"));
            // The chat view is created only once, so open conversations and their lines survive
            // switches to the user lists and back.
            if (itemList == null)
            {
                itemList = new ChatView(screenWidth, contentHeight, this);
            }
          
            addComponent(itemList);
            refresh();
            break;
        case 2:
        	setTitle(TextUtils.truncateText(softkeyFont, screenWidth, "Utilisateurs du salon de discussion"));
            // A new ChoiceList is built on each call, so it reflects the userNames from the latest
            // room reply.
            userList = new ChoiceList(screenWidth, contentHeight, 4, this, 3, titleFont);
            addComponent(userList);
            // The header embeds roomName, which onShow stored when it requested the room's users.
            userList.setHeader("Utilisateurs du salon de discussion « " + roomName + " ».\nSélectionnez un utilisateur avec lequel vous pourrez communiquer en privé, ou que vous pourrez ajouter à votre liste de contacts.", titleFont);
            userList.setItems(userNames);
            refresh();
            break;
        case 3:
            showAvailableUsers();
            break;
        default:
            break;
        }
    }

    /////////////////////////////////////////////////////////////////

    public void relayoutChatView()
    {
        // Re-fits the existing chat view to the current fonts and contentHeight. It then clears
        // components, menus, labels and indices before adding the view back, so nothing from a
        // previous layout survives. refresh runs last so the menus match the selection. itemList
        // must already exist.
        ChatView view = this.itemList;
        view.initFonts(this);
        view.setHeight(contentHeight);
        view.updateScroll();
        clearComponents();
        // The cast picks the array overload of setMenuEntries for a null argument.
        setMenuEntries((MenuItem[])null);
        setLeftLabel(null);
        setRightLabel(null);
        resetIndices();
        setTitle(TextUtils.truncateText(softkeyFont, screenWidth, "Discuter"));
        addComponent(view);
        refreshFocus();
        refresh();
    }

    /////////////////////////////////////////////////////////////////

    public void paintContent(Graphics g) // Blank screen
    {
    }

    public boolean onKey(int keyCode, int action)
    {
        // && binds before ||, so two separate pairs are tested: action 2 with any key except 52,
        // and action 5 with any key except 54. Either one refreshes and consumes the event;
        // everything else returns false for other handlers.
        if (action == 2 && keyCode != 52
                || action == 5 && keyCode != 54)
        {
            refresh();
            return true;
        }
        return false;
    }

    ////////////////////////////////////////////////////////////////    
    public void onShow(MenuItem item)
    {
        int selected = item.id;

        // Recorded before dispatch because refresh and applyModeration later read lastCommand to
        // label and carry out a moderation action.
        lastCommand = selected;

        switch (selected)
        {
        case 1:
        case 8:
            // Template (1) and emoticon (8) share a path. Both send a type 12 chat message to a
            // selected RosterContact before opening their picker, and only the template path sets
            // app.detached.
            if (selected == 1)
            {
                app.detached = true;
            }
            if (itemList.getSelected() instanceof RosterContact)
            {
                app.getNetworkManager().sendChatMessage((RosterContact)itemList.getSelected(), null, 12, false);
            }
            if (selected == 1)
            {
                // The picked template comes back through a ResultListener callback; both onResult
                // variants clear detached again.
                app.showModelList(2, (ResultListener)this);
                break;
            }
            showEmoticons(item);
            break;
        case 2:
            closeSelected();
            break;
        case 3:
        {
            // Sends a type 14 chat message to every RosterContact among the open conversations
            // before moving to the next view. Groups and rooms get nothing here.
            Vector items = itemList.getItems();
            int size = items.size();
            for (int i = 0; i < size; i++)
            {
                if (items.elementAt(i) instanceof RosterContact)
                {
                    app.getNetworkManager().sendChatMessage((RosterContact)items.elementAt(i), null, 14, false);
                }
            }
            app.showNextView();
            break;
        }
        case 4:
        {
            Object current = itemList.getSelected();
            if (current instanceof ContactGroup)
            {
                ContactGroup group = (ContactGroup)current;
                Vector members = group.getAllContacts();
                // Candidates start from the sorted contact list run through TextUtils.filterItems,
                // and the loop below narrows them further.
                Vector candidates = TextUtils.filterItems(app.getSortedContacts(false), true, null, true);
                int size = candidates.size();
                if (size > 0)
                {
                    // Keep only Quabedor contacts that are not yet in the group
                    for (int i = size - 1; i >= 0; i--)
                    {
                        // Walking backwards means a removal never shifts an element that has not
                        // been checked yet.
                        RosterContact contact = (RosterContact)candidates.elementAt(i);
                        // Candidates are removed while walking backwards, so removing an element
                        // does not shift any element that has not been checked yet. Contacts are
                        // dropped if they are not "quabedor" contacts, are already members, or are
                        // the group owner.
                        if (!contact.serviceType.equals("quabedor") || members != null && members.indexOf(contact) != -1
                                || contact.jid.equals(group.title))
                        {
                            candidates.removeElement(contact);
                        }
                    }
                    // If no candidate remains, nothing is shown and the command ends silently.
                    int remaining = candidates.size();
                    if (remaining > 0)
                    {
                        RosterContact[] invitees = new RosterContact[remaining];
                        candidates.copyInto(invitees);
                        app.showContactActionGroup(11, null, invitees);
                    }
                }
            }
            break;
        }
        case 5:
        {
            Object current = itemList.getSelected();
            if (current instanceof ContactGroup)
            {
                // A group with no participants passes null to showContactActionGroup instead of an
                // empty array.
                Vector participants = ((ContactGroup)current).getAllContacts();
                RosterContact[] contacts = null;
                if (participants != null && participants.size() > 0)
                {
                    contacts = new RosterContact[participants.size()];
                    participants.copyInto(contacts);
                }
                app.showContactActionGroup(10, null, contacts);
                break;
            }
            if (current instanceof ChatRoom)
            {
                // Room users are fetched asynchronously. roomName is kept for the list header, a
                // progress dialog is shown, and this screen becomes the message listener so that
                // onStanza receives the reply.
                roomName = ((ChatRoom)current).name;
                app.showProgressDialog(1, null, null, "Récupération des utilisateurs du salon en cours...", this, null);
                app.getNetworkManager().setMessageListener(this);
                app.getNetworkManager().sendDiscoverRoomUsers(roomName);
            }
            break;
        }
        case 6:
        {
            Object current = getSelected();
            if (current instanceof RosterContact)
            {
                RosterContact contact = (RosterContact)current;
                if (contact != null)
                {
                    // A call starts only when the profile store is active. Otherwise a dialog,
                    // handled by app rather than this screen, offers to register a phone number.
                    if (app.getProfileStore().active)
                    {
                        app.getCallController().startCall(contact, true);
                    }
                    else
                    {
                        app.showProgressDialog(46, null, null,
                                "Vous ne pouvez pas appeler, car vous n’avez pas encore enregistré votre numéro de téléphone.\nVoulez-vous le faire maintenant ?",
                                app, null);
                    }
                }
            }
            break;
        }
        case 7:
        {
            Object current = getSelected();
            if (current instanceof ContactGroup)
            {
                ContactGroup group = (ContactGroup)current;
                // The limit is the profile store priority minus one. With priority 5, up to four
                // callable members are allowed; five or more shows the limit message and returns
                // without calling.
                int maxInvitees = app.getProfileStore().priority - 1;
                // Only members that pass the voice-namespace filter count toward the limit and the
                // call; with none, an explanatory message is shown.
                Vector callable = TextUtils.filterItems(group.getAllContacts(), true, new String[]{ChatClient.voiceNamespace, ChatClient.voiceRelayNamespace}, true);
                if (callable.size() > maxInvitees)
                {
                    String max = String.valueOf(maxInvitees);
                    app.showConfirm(3, null,
                            "Un maximum de " + max + " contacts peuvent être invités dans un appel de groupe.", this);
                    return;
                }
                if (callable.size() > 0)
                {
                    app.getCallController().startGroupCall(group, null, true);
                }
                else
                {
                    app.showMessageDialog("Personne dans ce groupe de discussion ne peut prendre en charge les appels Quabedor. Veuillez demander aux participants de vérifier si leur téléphone est enregistré dans Paramètres du compte.",
                            false, false);
                }
            }
            break;
        }
        case 10:
        {
            Object current = getSelected();
            if (current instanceof RosterContact)
            {
                RosterContact contact = (RosterContact)current;
                if (contact != null)
                {
                    // Registers this screen as the chat return target before opening the media
                    // flow for the single selected contact.
                    app.setChatReturn(this);
                    app.showMediaResult(32, null, false, new RosterContact[]{contact}, null, 0L);
                }
            }
            break;
        }
        case 11:
        case 12:
        case 14:
        {
            boolean found = false;
            RosterContact selectedContact = null;
            // Builds a JID by lower-casing the selected nickname and appending the app domain, so
            // Alice becomes alice@ followed by the domain. userList and userNames from mode 2 must
            // be populated.
            String userJid = userNames[userList.getSelectedIndex()].toLowerCase() + "@"
                    + MainController.getDomain();
            RosterContact[] availableUsers = app.getAllContacts();
            // Linear search over all contacts; the first equalsJid match wins and ends the loop.
            for (int i = 0; i < availableUsers.length; i++)
            {
                if (availableUsers[i].equalsJid(userJid))
                {
                    found = true;
                    selectedContact = availableUsers[i];
                    break;
                }
            }
            handleCallResult(selected, found, selectedContact, userJid);
            break;
        }
        case 15:
        case 16:
        case 17:
        case 18:
            // The cast assumes a ChatRoom is selected. That holds because these ids come only from
            // the moderation submenu, which is reached only through the room menu's entry 19.
            roomName = ((ChatRoom)itemList.getSelected()).name;
            app.showProgressDialog(1, null, null, "Recherche d'utilisateurs", this, null);
            app.getNetworkManager().setMessageListener(this);
            // Each command requests a different candidate list. The reply arrives in onStanza,
            // which fills userNames and switches to mode 3 or reports an empty list.
            switch (selected)
            {
            case 15:
                app.getNetworkManager().sendUsersToKickList(roomName);
                break;
            case 16:
                app.getNetworkManager().sendUsersToBanList(roomName);
                break;
            case 17:
                app.getNetworkManager().sendBannedUsersList(roomName);
                break;
            case 18:
                app.getNetworkManager().sendNonModeratorList(roomName);
                break;
            default:
                break;
            }
            break;
        case 19:
            showModerationMenu(item);
            break;
        case 50:
        {
            // item.value is used as an index into a freshly loaded smiley code list; a null list
            // does nothing.
            Vector smileys = SmileyText.loadSmileyCodes(false);
            if (smileys != null)
            {
                finishChoice((String)smileys.elementAt(item.value));
            }
            break;
        }
        default:
            break;
        }

    }

    /////////////////////////////////////////////////////////////////

    /**
     * Handles a command chosen for a user of the chat room list
     */
    private void handleCallResult(int command, boolean found, RosterContact contact, String jid)
    {
        switch (command)
        {
        case 11:
            // An existing contact with that JID blocks the add: a confirm dialog names them, and
            // the screen stays in the user list.
            if (found)
            {
                String displayName = contact.displayName;
                app.showConfirm(3, null,
                        "Une autre personne de votre liste de contacts possède déjà l’ID « " + displayName + " ».", this);
                return;
            }
            // Otherwise a type 5 presence is sent to the JID, and the screen returns to
            // conversation mode.
            app.getNetworkManager().sendPresence(5, jid, null, 0);
            mode = 1;
            showHint();
            close();
            break;
        case 12:
            if (!found)
            {
                // If the nickname is not a known contact, a bare RosterContact is built from the JID.
                contact = new RosterContact(jid, null, null, null, 0, null);
            }
            // The contact is selected in the chat view before switching back to mode 1, so the
            // private chat is current when the conversation list is rebuilt.
            openConversation(contact);
            mode = 1;
            itemList.updateScroll();
            showHint();
            close();
            break;
        case 14:
            if (!found)
            {
                // Like case 12, an unknown nickname gets a bare RosterContact, so its jid can
                // still be used for the profile request.
                contact = new RosterContact(jid, null, null, null, 0, null);
            }
            app.setChatReturn(this);
            app.requestProfile(contact.jid, 4);
            break;
        default:
            break;
        }
    }

    /////////////////////////////////////////////////////////////////

    private void showEmoticons(MenuItem item)
    {
        // Builds one submenu entry per loaded code. An index whose info is null leaves a null slot
        // in the array passed to showSubMenuLabeled.
        Vector list = SmileyText.loadSmileyCodes(false);
        if (list != null)
        {
            int size = list.size();
            MenuItem[] smileys = new MenuItem[size];
            for (int i = 0; i < size; i++)
            {
            	
                String[] data = SmileyText.getSmileyInfo(i);
                if (data != null)
                {
                    // data[0] becomes the caption, and data[1] is passed to the media helper's
                    // loadImage for the entry's icon.
                    smileys[i] = new MenuItem(50, data[0], app.getMediaHelper().loadImage(data[1]), true, false);
                }
            }
            showSubMenuLabeled(smileys, item, "Choisir une émoticône");
        }
    }

    /////////////////////////////////////////////////////////////////

    /**
     * Handles return after sending a message
     *
     * @param msg Text of message sent or null if nothing sent (e.g. on cancel)
     */
    public void onResult(String msg)
    {
        // Re-enables notifications and clears detached, which startChat and the template path set,
        // before doing anything else.
        MainController.setSuppressNotify(false);
        app.detached = false;

        Object obj = null;
        // Null or empty text counts as cancel: nothing is shown or sent, but the screen is still
        // re-activated and the text box released.
        if (msg != null && msg.length() > 0)
        {
            obj = msg;
            addSystemMessage(msg);
            // A contact gets a type 11 chat message. A group, by uniqueName, or a room, by name,
            // gets a group chat message; any other selection sends nothing.
            if (itemList.getSelected() instanceof RosterContact)
            	        app.getNetworkManager().sendChatMessage((RosterContact)itemList.getSelected(), (String)obj, 11, false);
            else
            {
                String id = null;
                if (itemList.getSelected() instanceof ContactGroup)
                {
                    id = ((ContactGroup)itemList.getSelected()).uniqueName;
                }
                else if (itemList.getSelected() instanceof ChatRoom)
                {
                    id = ((ChatRoom)itemList.getSelected()).name;
                }
                if (id != null)
                {
                	
                app.getNetworkManager().sendGroupChatMessage(id, (String)obj);
                }
            }
        }
        // Both the active and displayed screen are reset to this screen before the text box is
        // released.
        app.setActiveScreen((BaseScreen)this);
        app.setDisplayedScreen((BaseScreen)this);
        app.releaseTextBox();

    }

    /////////////////////////////////////////////////////////////////

    public void onResult(NamedValue result)
    {
    	// Unlike the String variant, this calls showEntry for the selection and then sendToCurrent
    	// even for a null result, passing a null message.
    	MainController.setSuppressNotify(false);
        app.detached = false;
        app.showEntry(itemList.getSelected());
        String message = null;
        if (result != null)
        {
            message = result.value;
            addSystemMessage(result.value);
        }
        sendToCurrent(message);
    }

    /////////////////////////////////////////////////////////////////

    /**
     * Sends a chat message to the current user in the chat
     *
     * @param message Chat message
     */
    private void sendToCurrent(String message)
    {
        // Chooses the send call by selection type: contacts by a type 11 chat message, groups by
        // uniqueName, rooms by name. A null or other selection sends nothing.
        Object selected = itemList.getSelected();
        if (selected instanceof RosterContact)
        {
            app.getNetworkManager().sendChatMessage((RosterContact)selected, message, 11, false);
        }
        else if (selected instanceof ContactGroup)
        {
            app.getNetworkManager().sendGroupChatMessage(((ContactGroup)selected).uniqueName, message);
        }
        else if (selected instanceof ChatRoom)
        {
            app.getNetworkManager().sendGroupChatMessage(((ChatRoom)selected).name, message);
        }
    }

    /////////////////////////////////////////////////////////////////

    /**
     * Handles return by inserting an emoticon
     *
     * @param str Text of emoticon
     */
    public void finishChoice(String str)
    {
        // Mirrors onResult(NamedValue), but records the selection with addRecent instead of
        // showEntry.
        MainController.setSuppressNotify(false);
        app.detached = false;
        app.addRecent(itemList.getSelected());
        String message = null;
        if (str != null)
        {
            message = str;
            addSystemMessage(str);
        }
        sendToCurrent(message);
    }

    /////////////////////////////////////////////////////////////////

    public void onLeftSoftkey()
    {
        // Only mode 3 acts on the left softkey, which applies the moderation command named by
        // lastCommand.
        switch (mode)
        {
        case 3:
            applyModeration();
            break;
        default:
            break;
        }
    }

    /////////////////////////////////////////////////////////////////
    
    public void onRightSoftkey()
    {
        // In mode 1 this starts typing. In either user-list mode it returns to the conversation
        // without acting on the selected user.
        switch (mode)
        {
        case 1:
            startChat();
            break;
        case 2:
        case 3:
        	mode = 1;
            showHint();
            close();
            break;
        default:
            break;
        }
    }

    /////////////////////////////////////////////////////////////////

    /**
     * Starts a chat
     */
    private void startChat()
    {
        // ok becomes false when a contact fails the same icon test refresh uses, and that
        // suppresses the text input. Groups and rooms always proceed.
        String id = null;
        boolean ok = true;
        if (itemList.getSelected() instanceof RosterContact)
        {
            RosterContact contact = (RosterContact)itemList.getSelected();
            if (contact != null && (contact.getIconIndex() != 5 || contact.serviceType.equals("skype")))
            {
                app
                        .getNetworkManager()
                        .sendChatMessage(contact, null, 12,
                                false);
            }
            else
            {
                ok = false;
            }
            id = contact.displayName;
        }
        else if (itemList.getSelected() instanceof ContactGroup)
        {
            id = ((ContactGroup)itemList.getSelected()).label;
        }
        else if (itemList.getSelected() instanceof ChatRoom)
        {
            id = ((ChatRoom)itemList.getSelected()).name;
        }
        if (ok)
        {
            // detached is set before input opens, and onResult clears it. The title embeds id, so
            // a null id reads as the text null.
            app.detached = true;
            app
                    .showTextInput(null, this, "Discuter avec " + id + "", null,
                            250, 0, true, null,
                            null, SmileyText.hasSmileys());
        }
    }

    /////////////////////////////////////////////////////////////////

    /**
     * Activates the user commands by choose action
     */
    public void onSelect()
    {
        switch (mode)
        {
        case 1:
            startChat();
            break;
        case 2:
          
            // The popup offers add, private chat and profile for the highlighted name. onShow
            // handles these as cases 11, 12 and 14.
            MenuItem[] commands = new MenuItem[3];
            int i = 0;
            commands[i++] = new MenuItem(11, "Ajouter à la liste de contacts", null, true, false);
            commands[i++] = new MenuItem(12, "Démarrer une discussion privée", null, true, false);
            commands[i++] = new MenuItem(14, "Afficher le profil de l’utilisateur", null, true, false);
            pushDialog(PopUp.createText(commands, this, this, userNames[userList.getSelectedIndex()]));
                
            break;
        default:
            break;
        }
    }

	protected int getScrollOffset()
	{
		// Delegates to the list the mode shows. Mode 3 also shows a ChoiceList but falls to the
		// base class here.
		switch (mode)
		{
		case 1: 	if (itemList == null) return 0;
					return itemList.getScrollOffset();
		case 2:		if (userList == null) return 0;
					return userList.getScrollOffset();
		default:    return super.getScrollOffset();
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////

    protected int getTotalHeight()
    {
        // Same mode split as getScrollOffset; a missing list reports a height of 0.
        switch (mode)
        {
        case 1: 	if (itemList == null) return 0;
                    return itemList.getContentHeight();
        case 2:		if (userList == null) return 0;
                    return userList.getContentHeight();
        default:    return super.getTotalHeight();
        }
    }
    
	//////////////////////////////////////////////////////////////////////////////

	/**
	 * Updates all transient user interface elements
	 */
	public void tickAll()
	{
		// Mode 1 recomputes the widths and visible lengths of the chat view and its header instead
		// of running the base tick; other modes use the base.
		switch (mode)
		{
		case 1: 	if (itemList != null)
					{
					 	itemList.updateAvailableWidth();
						itemList.updateVisibleLength();
						if (itemList.getHeader() != null)
						{
							itemList.getHeader().updateAvailableWidth();
							// Visible length is recomputed again after the header width changes,
							// since it may depend on the header.
							itemList.updateVisibleLength();
						}
					}
					break;
		default:    super.tickAll();
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////

	protected int getScrollbarThumbY()
	{
		switch (mode)
		{
		// The scroll offset is scaled into the track and subtracted from titleHeight. Offset -400
		// with a 200-pixel track and total height 800 gives titleHeight + 100.
		case 1: 	int space = getListTrackHeight();
					int thumbY = titleHeight - getScrollOffset() * space / getTotalHeight();
					// The thumb is moved below the chat header plus a 2-pixel gap, matching where
					// paintScrollbarLine starts the track.
					if (itemList != null && itemList.getHeader() != null) thumbY += itemList.getHeader().getPreferredHeight() + 2;
					// Moves the thumb up one pixel if it would touch the softkey bar.
					if (thumbY + scrollbarHeight > screenHeight - softkeyHeight - 1) thumbY--;
					return thumbY;
		default:    return super.getScrollbarThumbY();
		}
	}

	//////////////////////////////////////////////////////////////////////////////

	public int getScrollbarThumbHeight()
	{
		switch (mode)
		{
		case 1: 	int space = getListTrackHeight();
					// No thumb is shown when there is no content or when it fits in the track.
					if (getTotalHeight() == 0 || getTotalHeight() <= space) return 0; // Don't show if no list
					// Thumb height is the track squared over the total height: a 200-pixel track
					// and 800 of content give 50, and the result is never below 1.
					int thumbHeight = space * space / getTotalHeight();
					if (thumbHeight < 1) thumbHeight = 1;
					return thumbHeight;
		default:    return super.getScrollbarThumbHeight();
		}
	}


	/**
	 * Returns the content height left below the chat view's scroll bar
	 * 
	 * @return the available height
	 */
	private int getListTrackHeight()
	{
		// The track is contentHeight minus the header and a 2-pixel gap; with contentHeight 240
		// and a 40-pixel header it is 198.
		int arch = 0;
		if (itemList != null && itemList.getHeader() != null)
		{
			arch = itemList.getHeader().getPreferredHeight();
		}
		int bottom = (contentHeight - arch - 2);
		return bottom;
	}

	//////////////////////////////////////////////////////////////////////////////

	protected void paintScrollbarLine(Graphics g, int x)
	{
		// The mode 1 line starts 2 pixels below the header, the same start getScrollbarThumbY
		// uses.
		switch (mode)
		{
		// In mode 1 this assumes the chat view has a header strip; getHeader() must not return
		// null here.
		case 1: 	g.drawLine(x, titleHeight + itemList.getHeader().getPreferredHeight() + 2, x, screenHeight - softkeyHeight);
					break;
		default:    super.paintScrollbarLine(g, x);
		}
	}
	
    ////////////////////////////////////////////////////////////////

    public void onEnter(int direction)
    {
            // Entering, exiting and resuming all pop the view stack in the same way.
            app.popView();
    }
    
    ////////////////////////////////////////////////////////////////

    public void onExit(int direction)
    {
            app.popView();
    }
    
    ////////////////////////////////////////////////////////////////

    public void onResume(int direction)
    {
        	app.popView();
    }

    ////////////////////////////////////////////////////////////////

    public void onStanza(XmlNode packet, int eventType)
    {
        // Only IQ stanzas are handled; other packets are ignored.
        if (packet instanceof IqStanza)
        {
            IqStanza iq = (IqStanza)packet;
            // Event type 4 is treated as an error. The parsed error text is shown, or a generic
            // message when none parses.
            if (eventType == 4)
            {
                String errorMessage = StanzaFactory.parseErrorText(iq);
                if (errorMessage != null)
                {
                    app.showMessageDialog(errorMessage, true, false);
                }
                else
                {
                    app.showMessageDialog("Une erreur inconnue s’est produite.", true, false);
                }
            }
            else if (StanzaFactory.isDiscoverRoomUsers(iq))
            {
                // A null parse leaves the mode unchanged, but popView runs either way.
                userNames = StanzaFactory.parseResourceNames(iq);
                if (userNames != null)
                {
                	mode = 2;
                    this.showHint();
                    close();
                }
              
                app.popView();
            }
            else if (StanzaFactory.isBannedUsersListResult(iq))
            {
                // The four moderation replies are told apart by StanzaFactory checks in this
                // order. Each fills userNames and either opens mode 3 or shows its own empty-list
                // message.
                userNames = StanzaFactory.parseBannedUserNames(iq);
                showUserListOrEmpty("Aucun utilisateur n'a été banni");
            }
            else if (StanzaFactory.isNonModeratorListResult(iq))
            {
                userNames = StanzaFactory.parseNonModeratorUserNames(iq);
                showUserListOrEmpty("Aucun utilisateur n'a été trouvé pour devenir modérateur");
            }
            else if (StanzaFactory.isUsersToBanListResult(iq))
            {
                userNames = StanzaFactory.parseUsersToBanNames(iq);
                showUserListOrEmpty("Aucun utilisateur à bannir ");
            }
            else if (StanzaFactory.isUsersToKickListResult(iq))
            {
                userNames = StanzaFactory.parseUsersToKickNames(iq);
                showUserListOrEmpty("Aucun utilisateur à expulser ");
            }
        }
        
    }

     private boolean isModerator()
     {
         // The room's presence field is read as the user's role. The selection must be a ChatRoom,
         // or the cast throws.
         if (((ChatRoom)itemList.getSelected()).presence.equals("moderator")) return true;
         else return false;
     }
        
        private boolean isAdminOrOwner()
        {
            // statusText is compared against admin and owner as the room affiliation; a null value
            // would throw here.
            String affiliation =((ChatRoom)itemList.getSelected()).statusText; 
            if (affiliation.equals("admin") || affiliation.equals("owner")) return true;
            else return false;
        }

    /**
     * Indicates that someone has been made moderator in a chat room
     *
     * @param result Chat room for which a moderator was assigned
     * @param nick   User that has been set as moderator
     */
    public void onModeratorSet(ChatRoom result, String nick)
    {
       
            // Moderator, kick and ban notices are all tagged GROUP, like the join and leave lines.
            itemList.appendLines(result, "GROUP", "L'utilisateur(-rice) " + nick + " est devenu(e) modérateur(-rice) de ce salon ");
    }

    /**
     * Indicates that someone has been kicked from a chat room
     *
     * @param result Chat room which a user has been kicked from
     * @param nick   User that has been kicked
     */
    public void onOccupantKicked(ChatRoom result, String nick)
    {
        // Appended to the room's lines under the GROUP tag; the nick is shown as given.
        itemList.appendLines(result, "GROUP", "L'utilisateur(-rice) " + nick + " a été expulsé(e) de ce salon ");
    }

    /**
     * Indicates that someone has been banned from a chat room
     *
     * @param result Chat room which a user has been banned from
     * @param nick   User that has been banned
     */
    public void onOccupantBanned(ChatRoom result, String nick)
    {
        // Same form as the kick notice, with the ban wording.
        itemList.appendLines(result, "GROUP", "L'utilisateur(-rice) " + nick + " a été banni(e) de ce salon ");
    }
    
    ////////////////////////////////////////////////////////////////

    private void showAvailableUsers()
    {
    	// Unlike mode 2, the mode 3 list has no header. Its indices line up with the userNames
    	// that applyModeration reads.
    	setTitle(TextUtils.truncateText(softkeyFont, screenWidth, "Utilisateur(s) disponible(s)"));
        userList = new ChoiceList(screenWidth, contentHeight, 4, this, 3, titleFont);
        addComponent(userList);
        userList.setItems(userNames);
        refresh();
    }
    
	////////////////////////////////////////////////////////////////

	public void closeSelected()
	{
		// The other side is notified before the item is removed: a type 15 chat message for a
		// contact, a leave request for a group or room.
		if (itemList.getSelected() instanceof RosterContact)
		{
			app.getNetworkManager().sendChatMessage(
					(RosterContact)itemList.getSelected(), null, 15, false);
		}
		else if (itemList.getSelected() instanceof ChatRoom || itemList.getSelected() instanceof ContactGroup)
		{
			String id = null;
			if (itemList.getSelected() instanceof ContactGroup)
			{
				id = ((ContactGroup)itemList.getSelected()).uniqueName;
			}
			else if (itemList.getSelected() instanceof ChatRoom)
			{
				id = ((ChatRoom)itemList.getSelected()).name;
			}
			if (id != null)
			{
				app.getNetworkManager().sendLeaveRoom(id);
			}
		}
		
		// Removal comes after the network calls because their ids are read from the current
		// selection.
		itemList.removeSelected();
		
		// If conversations remain, the menus are rebuilt for the new selection; with none left,
		// the next view is shown.
		if (itemList.getItems().size() > 0)
		{
		        refresh();
		}
		else
		{
		    app.showNextView();
		}
	}

	////////////////////////////////////////////////////////////////
    /* Context Menu group moderation */
    
    private void showModerationMenu(MenuItem item)
    {
       
        // Kick is gated on the moderator role, while ban, unban and grant are gated on admin or
        // owner affiliation. Each check is passed into its MenuItem.
        int i = 0;
        MenuItem[] commands =  new MenuItem[4];
        commands[i++] = new MenuItem(15, "Expulser l'utilisateur", null, isModerator(), false);
        commands[i++] = new MenuItem(16, "Bloquer l'utilisateur", null, isAdminOrOwner(), false);
        commands[i++] = new MenuItem(17, "Débloquer l'utilisateur", null, isAdminOrOwner(), false);
        commands[i++] = new MenuItem(18, "Accorder des privilèges", null, isAdminOrOwner(), false);
        
       showSubMenu(commands, item);
    }
    
    private void applyModeration()
    {
        // Kick and grant send the lower-cased nickname, while ban and unban send a JID built from
        // it, so alice becomes alice@ plus the domain. roomName was set in onShow when the list
        // was requested.
        String userName = userNames[userList.getSelectedIndex()].toLowerCase();
        String userJid  =  userName + "@" + MainController.getDomain();
        
        switch (lastCommand)
        {
        case 15:
            app.getNetworkManager().sendKickUser(roomName, userName);
            break;
        case 16:
            app.getNetworkManager().sendBanUser(roomName, userJid);
            break;
        case 17:
            app.getNetworkManager().sendUnbanUser(roomName, userJid);
            break;
        case 18:
            app.getNetworkManager().sendGrantModerator(roomName, userName);
            break;
        default:
            break;
        }
        // Returns to conversation mode whatever the command, without waiting for a server reply.
        mode = 1;
        showHint();
        close();
    }
    
    private void showUserListOrEmpty(String message)
    {
        // A null list shows the given message and leaves the mode unchanged. Any non-null array,
        // even an empty one, switches to mode 3.
        if (userNames != null)
        {
            mode = 3;
            this.showHint();
            close();
            app.popView();
        }
        else
        {
            app.showMessageDialog(message, false, false);
        }
    }
	////////////////////////////////////////////////////////////////
	
}
