/*
 * Shows the phonebook in one of several modes held in mode: 9 lists the contacts, 8 lists every
 * phone number with check boxes for invitations, 6 and 7 show a first name, last name and phone
 * form, and 4 and 5 ask to confirm a server backup or restore. resetContent builds the components
 * for the mode and refresh sets the menu and soft keys; menu commands switch mode and call
 * close(). Backup and restore are asynchronous: the shared instance is registered as the network
 * message listener, and onStanza carries each exchange on, saving restored contacts through
 * contactStore and RecordStorage.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ContactListScreen extends BaseScreen implements DialogListener, StanzaListener, SelectionListener {
    /**
     * Current mode, one of 4, 5, 6, 7, 8 or 9; each place that changes it then calls updateTimer
     * and updateHintVisibility so the scroller and hint match the new mode.
     */
    private int mode;
    /**
     * Set when a contact is added or a backup or restore succeeds, and cleared on failure;
     * onEnter's key 3 branch reads it to choose between reopening the phonebook and popping the
     * view.
     */
    private boolean modified = false;
    /**
     * Last constructed screen, set in the constructor; startBackup, startRestore and onStanza hand
     * it to the network manager and dialogs as the listener.
     */
    private static ContactListScreen instance;
    private ContactList contactStore;
    /**
     * Phone number of each invite row, filled by buildInviteList in the same order as the list
     * items.
     */
    private String[] contactNames;
    /**
     * Display label of each invite row, in the form name (number), parallel to contactNames.
     */
    private String[] contactLabels;
    /**
     * Filled by collectSelected for the checked rows only, so its length equals the checked count.
     */
    private String[] selectedNames;
    private String[] selectedNumbers;
    private TextFieldItem firstNameField;
    private TextFieldItem lastNameField;
    private TextFieldItem phoneField;
    private ChoiceList contactList;
    /**
     * Contacts shown in modes 8 and 9; getSelectedContact indexes it by the list's selected row.
     */
    private Contact[] contacts;
    private boolean busy = false;

    /**
     * Registers itself as the shared instance and reads the app's contact list before the
     * mode-dependent scroller and hint are set; contacts stays null unless the second constructor
     * assigns it afterwards.
     */
    public ContactListScreen(int mode) {
        instance = this;
        this.mode = mode;
        contactStore = app.getContactList();
        updateTimer();
        updateHintVisibility();
    }

    public ContactListScreen(int mode, Contact[] contacts) {
        this(mode);
        this.contacts = contacts;
    }

    /**
     * Backup and restore confirmations (modes 4 and 5) show only text, so the hint is hidden there
     * and shown in every other mode.
     */
    private void updateHintVisibility() {
        switch (mode) {
            case 4:
            case 5:
                hintVisible = false;
                break;

            default:
                hintVisible = true;
        }
    }

    // The list modes get a search scroller, the others drop its focus.
    private void updateTimer() {
        switch (this.mode) {
            case 9:
            case 8:
                // A new Scroller is made each time the mode becomes 8 or 9; onIncrement and
                // onDecrement read its height.
                notice = new Scroller(1, titleFont, softkeyHeight, this);
                notice.setFocused(true);
                break;
            default:
                if (notice != null) {
                    notice.setFocused(false);
                }
        }
    }

    /**
     * Adds the components for the current mode and ends with refresh so the menu and labels match.
     * Mode 7 builds the same form as mode 6 and differs only in its title.
     */
    public void resetContent() {
        String scrollText = null;
        String details = null;
        switch (mode) {
            case 4:
                setTitle(TextUtils.truncateText(MediaPlayerHelper.smallBoldFont, screenWidth, "Sauvegarder le répertoire"));
                addComponent(new WrappedText(1, 20, 4, 0, 2, 2, this, "Vous allez effectuer une sauvegarde de votre répertoire " +
                        "sur le serveur Parlino. Cette sauvegarde peut être utilisée pour restaurer votre répertoire à tout moment et " +
                        "sur n’importe quel téléphone.\n\nElle supprimera toute sauvegarde antérieure !", titleFont));
                break;
            case 5:
                setTitle(TextUtils.truncateText(MediaPlayerHelper.smallBoldFont, screenWidth, "Restaurer le répertoire"));
                addComponent(new WrappedText(1, 20, 4, 0, 2, 2, this, "Vous allez effectuer une restauration de la " +
                        "sauvegarde de votre répertoire sur le serveur Parlino. Ceci ne supprimera pas les contacts de votre répertoire actuel !",
                        titleFont));
                break;
            case 6:
            case 7:
                final String title;

                if (mode == 6) {
                    title = "Ajouter un contact";
                } else {
                    title = "Modifier un contact";
                }
                setTitle(TextUtils.truncateText(MediaPlayerHelper.smallBoldFont, screenWidth, title));
                firstNameField = new TextFieldItem(0, 20, 4, 0, 2, 2, this, titleFont,
                        0, 50, "Prénom", softkeyFont);
                addComponent(firstNameField);
                lastNameField = new TextFieldItem(0, 20, 2, 0, 2, 2, this, titleFont,
                        0, 50, "Nom", softkeyFont);
                addComponent(lastNameField);
                
                // The phone field uses the input constraint from TextUtils and allows 25
                // characters, while the name fields allow 50 with constraint 0.
                int phone=TextUtils.getPhoneNumberConstraint();
                
                phoneField = new TextFieldItem(0, 20, 2, 0, 2, 2, this,
                		titleFont, phone, 25, "Numéro de téléphone", softkeyFont);
                addComponent(phoneField);
                break;
            case 8:
                setTitle(TextUtils.truncateText(MediaPlayerHelper.smallBoldFont, screenWidth, "Inviter des amis"));
                buildInviteList();
                break;

            case 9:
                setTitle(TextUtils.truncateText(MediaPlayerHelper.smallBoldFont, screenWidth, "Répertoire"));
                // With no contacts no list is made, so contactList stays null and the scroll and
                // height methods fall back to the base class; the hint is hidden as there is
                // nothing to select.
                if (contacts != null && contacts.length > 0) {
                    contactList = new ChoiceList(screenWidth, contentHeight, 4, this, null, null, titleFont);
                    addComponent(contactList);
                    String[] labels = new String[contacts.length];
                    for (int i = 0; i < contacts.length; i++) {
                        labels[i] = contacts[i].getDisplayName();
                    }
                    contactList.setItems(labels);
                } else {
                    String message;
                    message = new StringBuffer()
                        .append("Vous n\'avez aucun contact dans votre répertoire. Pour importer des contacts de votre téléphone, cliquez sur Menu et sélectionnez ")
                        .append("Importer à partir du téléphone").append("")
                        .toString();
                    addComponent(new WrappedText(1, 20, 4, 0, 2, 2, this, message, titleFont));
                    hintVisible = false;
                }
        }

        refresh();
    }

    /**
     * Rebuilds only menu entries and soft-key labels and leaves components alone, so for mode 8
     * the list must already exist from resetContent.
     */
    public void refresh() {
        switch (mode) {
            case 9: {
                final ContactList store = app.getContactList();
                // Backup is offered only when the app's list reports a positive preferred height,
                // used here as a not-empty test; restore stays enabled so an empty phonebook can
                // be filled.
                boolean hasContacts = (store != null) && (store.getPreferredHeight() > 0);
                final MenuItem[] menuItems=new MenuItem[5];
                int i = 0;
                menuItems[i++] = new MenuItem(7, "Sauvegarder le répertoire", null, hasContacts, false);
                menuItems[i++] = new MenuItem(8, "Restaurer le répertoire", null, true, false);
                // Two blank MenuItem entries sit between the server commands and the add command,
                // filling the five slots.
                menuItems[i++] = new MenuItem();
                menuItems[i++] = new MenuItem();
                menuItems[i++] = new MenuItem(4, "Ajouter un numéro de téléphone", null, true, false);
                
                setMenuEntries(menuItems);
                
                setRightLabel("Précédent");
                break;
            }

            case 8:
                // Select-all and send are offered only when buildInviteList created a list, that
                // is when at least one contact was passed in.
                if (contactList != null) {
                    final MenuItem[] menuItems=new MenuItem[3];
                    int i=0;
                    menuItems[i++] = new MenuItem(0, "Sélectionner tout");
                    menuItems[i++] =new MenuItem();
                    menuItems[i++] = new MenuItem(1, "Envoyer");;
                    setMenuEntries(menuItems);
                }

                setRightLabel("Précédent");
                break;
            case 4:
                setLeftLabel("Sauvegarder");
                setRightLabel("Annuler");
                break;
            case 5:
                setLeftLabel("Restaurer");
                setRightLabel("Annuler");
                break;
            case 6:

                setLeftLabel("OK");
                setRightLabel("Annuler");
        }
    }

    /**
     * Flattens contacts into one row per phone number: two contacts with 2 and 1 numbers give
     * three rows, and row 1 is the first contact's second number. The two Vectors grow in step,
     * and contactNames and contactLabels are copied from them in that same order, which
     * collectSelected relies on when it maps checked rows back.
     */
    private void buildInviteList() {
        if (contacts != null && contacts.length > 0) {
            contactList = new ChoiceList(screenWidth, contentHeight, 4, this, 1, titleFont);
            addComponent(contactList);
            // Capacity assumes about two numbers per contact; the Vector grows past it if needed.
            Vector names = new Vector(contacts.length * 2);
            Vector numbers = new Vector(contacts.length * 2);

            for (int i = 0; i < contacts.length; i++) {
                Contact next = contacts[i];
                String[] phones = next.getPhones();
                for (int j = 0; j < phones.length; j++) {
                    String phone = phones[j];
                    names.addElement(next.getDisplayName() + " (" + phone + ")");
                    numbers.addElement(phone);
                }
            }

            contactNames = new String[numbers.size()];
            contactLabels = new String[contactNames.length];
            numbers.copyInto(contactNames);
            names.copyInto(contactLabels);

            String[] labels = new String[names.size()];
            names.copyInto(labels);
            contactList.setItems(labels);
            if (mode == 8) {
                contactList.setHeader("Invitez les contacts de votre répertoire à rejoindre Parlino. " +
                        "Sélectionnez les contacts que vous voulez inviter, nous leur enverrons une invitation par message texte gratuit ", titleFont);
            }
        } else {
            addComponent(new WrappedText(1, 20, 4, 0, 2, 2, this, "Vous n’avez aucun contact à sélectionner.", titleFont));
            hintVisible = false;
        }
    }

    public void paintContent(Graphics g) {
    }

    public boolean onKey(int key, int type) {
        return false;
    }

    /**
     * Dispatches menu commands by id: 7, 8 and 4 switch to backup, restore and add modes and call
     * close(), while 11 and 12 act on the contact under the list selection.
     */
    public void onShow(MenuItem item) {
        switch (item.id) {
            case 11:

                Contact contact = getSelectedContact();
                if (contact != null) {
                    // pendingAction 1 marks the following confirm (id 7) as a delete, which
                    // onEnter checks before removing the contact.
                    pendingAction = 1;
                    String name = contact.getDisplayName();
                    app.showConfirm(7, null, "Voulez-vous supprimer « " + name + " » de votre répertoire ?", this);
                }
                break;

            case 7:
                // Backup mode is entered only when there are contacts to upload; otherwise the
                // command does nothing.
                if (contacts != null && contacts.length > 0) {
                    mode = 4;
                    updateTimer();
                    updateHintVisibility();
                    close();
                }
                break;

            case 8:
                mode = 5;
                updateTimer();
                updateHintVisibility();
                close();
                break;

            case 4:
                mode = 6;
                updateTimer();
                updateHintVisibility();
                close();
                break;

            case 0:
                if (mode == 8 && contactList != null) {
                    contactList.setAllChecked(true);
                    app.repaint();
                }
                break;

            case 1:
                if (mode == 8) {
                    inviteSelected();
                }
                break;

            case 12:
                // item.value is read as the index into the contact's phones, matching the order in
                // which showContactMenu built one call entry per number.
                int index = item.value;
                contact = getSelectedContact();

                if (contact != null) {
                    String[] numbers = contact.getPhones();
                    String number = numbers[index];
                    app.getNetworkManager().placeCall(number);
                }
                break;
        }
    }

    /**
     * Compacts the checked rows: with checked = {true, false, true}, n goes 0 then 1 and the
     * arrays get rows 0 and 2. It copies contactNames (the numbers) into selectedNames and
     * contactLabels into selectedNumbers, and sizes both by countChecked, which must match the
     * true entries in getChecked.
     */
    private void collectSelected() {
        selectedNames = new String[contactList.countChecked()];
        selectedNumbers = new String[selectedNames.length];
        boolean[] checked = contactList.getChecked();

        for (int i = 0, n = 0; i < checked.length; i++) {
            if (checked[i]) {
                selectedNames[n] = contactNames[i];
                selectedNumbers[n] = contactLabels[i];
                n++;
            }
        }
    }

    private void inviteSelected() {
        // With nothing checked an info notice (id 3) is shown and no invite is sent.
        if (contactList.countChecked() == 0) {
            app.showConfirm(3, null, "Aucun contact n’est sélectionné.", this);
            return;
        }

        collectSelected();
        // Hands the phone numbers collected in selectedNames to the app under action 14.
        app.showContactActionFor(14, selectedNames);
    }

    /**
     * Backup starts by asking the server to delete the old phonebook; the upload itself is sent
     * from onStanza once the delete result arrives, so the listener is set before the request goes
     * out.
     */
    private void startBackup() {
        if (contacts != null && contacts.length > 0) {
            app.getNetworkManager().setMessageListener(instance);
            app.getNetworkManager().sendPhonebookDeleteRequest();
        }
    }

    /**
     * Only sends the download request; the reply is handled in onStanza, which merges the returned
     * contacts.
     */
    private void startRestore() {
        app.getNetworkManager().setMessageListener(instance);
        app.getNetworkManager().sendPhonebookDownloadRequest();
    }

    /**
     * Replaces any stored contact that find matches with the given one, both in memory and in
     * record storage, deleting the old record by its rank before saving the new one, so a restore
     * does not duplicate matching contacts.
     */
    private void replaceContact(Contact contact) {
        Contact existing = contactStore.find(contact);
        if (existing != null) {
            contactStore.remove(existing);
            RecordStorage.deletePhoneEntry(existing.rank);
        }

        contactStore.add((Object) contact);
        RecordStorage.savePhoneEntry(contact);
    }

    public void onLeftSoftkey() {
        switch (mode) {
            case 6:
                
                Contact contact;

                // Required fields are checked in order, first name then phone, each trimmed; a
                // failing check moves focus to that field and throws an Exception whose message is
                // the field label, so the catch shows that label followed by the empty-field text
                // and returns without saving. The last name may be empty.
                try {
                	String fname = firstNameField.getText().trim();
                	if (fname.length() == 0) {
                        setFocusComponent(firstNameField);
                        throw new Exception("Prénom");
                    }

                    String phone = phoneField.getText().trim();
                    if (phone.length() == 0) {
                        setFocusComponent(phoneField);
                        throw new Exception("Numéro de téléphone");
                    }
                } catch (Exception e) {
                    String field = e.getMessage();
                    app.showConfirm(3, null, "" + field + " est vide.", this);
                    return;
                }

                // The contact gets a single phone number of type 0, taken from the field text.
                contact = new Contact(firstNameField.getText(), lastNameField.getText(), new String[]{phoneField.getText()}, new int[]{0});

                // find decides duplicates; a match only shows a notice, and nothing is saved or
                // marked modified.
                if (contactStore.find(contact) == null) {

                    contactStore.add((Object) contact);
                    RecordStorage.savePhoneEntry(contact);
                    modified = true;
                    app.showProgressDialog(3, null, null, "Un nouveau contact a été ajouté à votre répertoire.", this, null);
                } else {

                    app.showProgressDialog(3, null, null, "Un contact portant ce nom existe déjà.", this, null);
                }
                break;
            case 4:

                // The progress dialog stays up while the network exchange runs; onStanza shows the
                // result notice afterwards.
                app.showProgressDialog(38, null, null, "Sauvegarde du répertoire sur le serveur Parlino...", this, null);
                startBackup();
                break;
            case 5:
                app.showProgressDialog(38, null, null, "Restauration du répertoire à partir du serveur Parlino...", this, null);
                startRestore();
                break;

        }
    }

    /**
     * Cancel in the confirm and form modes returns to list mode 9 and calls close(); in the list
     * modes 8 and 9 the app moves on to its next view.
     */
    public void onRightSoftkey() {
        switch (mode) {
            case 6:
            case 5:
            case 4:
                mode = 9;
                updateTimer();
                updateHintVisibility();
                close();
                break;

            case 8:
            case 9:
                app.showNextView();
                break;
        }
    }

    /**
     * Only the phonebook list reacts; the selected contact's call and delete menu opens.
     */
    public void onSelect() {
        switch (mode) {
            case 9:
                if (contacts != null && contacts.length > 0) {
                    Contact contact = getSelectedContact();
                    if (contact != null) {
                        showContactMenu(contact);
                    }
                }
                break;
        }
    }

    /**
     * Uses the list's selected index directly as an index into contacts, so list rows must match
     * contacts one to one, as they do in mode 9; returns null only when no list exists.
     */
    private Contact getSelectedContact() {
        Contact result = null;

        if (contactList != null) {
            int selected = contactList.getSelectedIndex();
            result = contacts[selected];
        }

        return result;
    }

    /**
     * Builds numbers.length + 2 entries: one call entry (id 12) per number in phone order, a blank
     * separator, then delete (id 11). A contact with 2 numbers gives 4 entries: call, call, blank,
     * delete.
     */
    public void showContactMenu(Contact contact) {
        final String[] numbers = contact.getPhones();

        final MenuItem[] items = new MenuItem[2 + numbers.length];
        int index = 0;
        for (index = 0; index < numbers.length; index++) {
            items[index] = new MenuItem(12, new StringBuffer()
                    .append("Appeler ").append(numbers[index]).toString(), null,
                    true, false);
        }

        items[index++] = new MenuItem();
        items[index++] = new MenuItem(11, "Supprimer", null, true, false);
        PopUp menu = PopUp.createText(items, this, this, contact.getDisplayName());
        pushDialog(menu);
        menu = null;
    }

    /**
     * With a list, scrolling and total height come from it; without one, as with an empty
     * phonebook, the base class values are used.
     */
    protected int getScrollOffset() {
        if (contactList != null) {
            return contactList.getScrollOffset();
        } else {
            return super.getScrollOffset();
        }
    }

    protected int getTotalHeight() {
        if (contactList != null) {
            return contactList.getContentHeight();
        } else {
            return super.getTotalHeight();
        }
    }

    public void onEnter(int key) {
        // Key 3 follows an info notice: if contacts changed, the app goes on with
        // showPhonebook, otherwise the view is popped. Key 7 confirms a deletion only when
        // pendingAction is 1, which is set by the delete command.
        if (key == 3) {
            if (modified) {

                app.showPhonebook();
            } else {
                app.popView();
            }
        } else if (key == 7) {
            // Deletion runs only in list mode with pendingAction 1; it removes the contact from
            // the app's list and its record by rank, hides the list once its preferred height
            // drops to 0, then reopens the phonebook.
            if (mode == 9) {
                if (pendingAction == 1) {
                    Contact contact = this.getSelectedContact();

                    if (contact != null) {
                        app.getContactList().remove(contact);
                        if (app.getContactList().getPreferredHeight() == 0) {
                            app.getContactList().visible = false;
                        }
                        RecordStorage.deletePhoneEntry(contact.rank);
                        app.showPhonebook();
                    } else {
                        app.popView();
                    }
                }
            }
        }
    }

    public void onExit(int key) {
        app.popView();
    }

    public void onResume(int key) {
    }

    /**
     * Handles the server replies for backup and restore; only IqStanza nodes count. A delete
     * result is checked first, for any type, and at once sends the upload of contacts as the
     * second step of a backup. Type 4 reports failure for upload or download results and otherwise
     * shows an error; type 3 reports success, and for a download parses the phonebook and merges
     * each contact through replaceContact.
     */
    public void onStanza(XmlNode node, int type) {
        if (!(node instanceof IqStanza)) {
            return;
        }

        IqStanza iq = (IqStanza) node;

        String details = null;

        if (StanzaFactory.isPhonebookDeleteResult(iq)) {
            app.getNetworkManager().sendPhonebookUpload(contacts);
            return;
        } else if (type == 4) {
            if (StanzaFactory.isPhonebookUploadResult(iq)) {

                // Failure clears modified, so onEnter's key 3 branch pops the view rather than
                // reopening the phonebook.
                modified = false;

                app.showProgressDialog(3, null, null, "La sauvegarde de votre répertoire a échoué.", instance, null);
            } else if (StanzaFactory.isPhonebookDownloadResult(iq)) {

                modified = false;
                app.showProgressDialog(3, null, null, "La restauration de la sauvegarde de votre répertoire a échoué.", instance, null);
            } else {
                details = null;
                int code = StanzaFactory.parseErrorCode((XmlNode) iq);
                switch (code) {
                }


                // The error text parsed from the stanza is shown, or a generic message when the
                // stanza carries none.
                if (details == null) {
                    details = StanzaFactory.parseErrorText(iq);
                }


                if (details != null) {

                    app.showConfirm(3, null, details, this);
                } else {

                    app.showConfirm(3, null, "Une erreur inconnue s’est produite.", this);
                }
            }
        } else if (type == 3) {
            if (StanzaFactory.isPhonebookUploadResult(iq)) {

                modified = true;

                app.showProgressDialog(3, null, null, "Les contacts de votre répertoire ont été sauvegardés.", instance, null);
            } else if (StanzaFactory.isPhonebookDownloadResult(iq)) {

                modified = true;
                Contact[] restored = StanzaFactory.parsePhonebook(iq);
                // parsePhonebook may return null, in which case nothing is merged but success is
                // still reported.
                if (restored != null) {
                    for (int i = 0; i < restored.length; i++) {
                        replaceContact(restored[i]);
                    }

                }
                app.showProgressDialog(3, null, null, "Les contacts de votre répertoire ont été restaurés.", instance, null);
            }
        }
    }

    /**
     * Grows contentHeight by the scroller's height below and resizes the list to match; the scroll
     * offset is reset to 0 before scrollToSelected so the selected row is brought into view from
     * the top. onDecrement takes the same amount off again. Both read notice, which updateTimer
     * sets only in modes 8 and 9.
     */
    public synchronized void onIncrement() {
        contentHeight += notice.getHeightBelow();

        if (contactList != null) {
            contactList.setViewHeight(contentHeight);
            contactList.setScrollOffset(0);
            contactList.scrollToSelected();
        }
    }

    public synchronized void onDecrement() {
        contentHeight -= notice.getHeightBelow();

        if (contactList != null) {
            contactList.setViewHeight(contentHeight);
        }
    }

    /**
     * Search callback: looks the typed text up among the list's items with TextUtils.findIdByName
     * and, on a hit (not -1), selects and scrolls to that row; a miss leaves the selection
     * unchanged.
     */
    public synchronized void onSelect(String text) {
        if (contactList != null) {
            String[] items = contactList.getItemsFromSelection();
            if (items != null) {
                int index = TextUtils.findIdByName(items, text);

                if (index != -1) {
                    contactList.setSelectedIndex(index);
                    contactList.scrollToSelected();
                    app.repaint();
                }
            }
        }
    }
}
