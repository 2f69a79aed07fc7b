/*
 * Shows one contact-related screen whose form and behaviour are chosen by an integer action type.
 * The modes cover accepting a friend request, the two-step add-contact flow, contact details with
 * a nickname editor, sending and receiving contact cards, picking contacts for a message, chat,
 * conference, photo or voice message, listing or inviting group-chat members, and SMS invitations
 * with a language picker. resetContent dispatches on actionType to a build method and then calls
 * refresh to set the softkey labels. The softkey and select handlers switch on the same value.
 * Several of them move the screen to another mode by changing actionType, re-running initAnimation
 * and applyFlags, and then calling close. The add-contact steps share the static protocolName and
 * onlineProtocols, and every multi-select mode relies on index i of the list's checked flags
 * matching element i of contactList or contacts.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * One instance can pass through several modes, such as 2 to 3 and back, or 12 to 13 to 12. Fields
 * filled in one mode, like the service toggles or the saved name and phone, are still there when
 * the next mode's build method runs.
 */
public class ContactActionScreen extends BaseScreen
    implements ResponseListener, DialogListener, SelectionListener
{
    /**
     * Mode selector read by every switch in the class. Handled values are 1 to 15, 18 and 19, and
     * the handlers may reassign it while the screen is live.
     */
    private int actionType;
    /**
     * Contact the screen is about. Modes 1 and 4 read it, and so do modes 5 and 6, which use its
     * display name in the header and, for 5, as the recipient of the sent cards.
     */
    private RosterContact contact;
    /**
     * Contacts shown by modes 6, 10 and 11. For 6 and 11, list entry i is built from contacts[i],
     * and the handlers index this array with the checked flags.
     */
    private RosterContact[] contacts;
    /**
     * Told onSizeChanged(1, returnTarget) once a friend request has been accepted or declined.
     */
    private ResizeListener callback;

    /**
     * Set only after mode 5 sends cards. onResume, onExit and onEnter then advance with
     * showNextView instead of popping the view.
     */
    private boolean contactsSent;

    /**
     * Nickname editor for mode 4. It is prefilled from contact.getStatus(), which the left softkey
     * compares against to decide whether to send an update.
     */
    private TextFieldItem nicknameItem;
    private TextFieldItem nameItem;
    private TextFieldItem addressItem;
    private TextFieldItem phoneItem;
    /**
     * Contacts behind selectionList in modes 5, 7, 8, 9, 18 and 19. It must stay in the same order
     * as the entries passed to setItems, because selections are mapped back by index.
     */
    private Vector contactList;
    /**
     * When non-null it also supplies the scroll offset and total height in place of the base
     * screen's values.
     */
    private ChoiceList selectionList;

    /**
     * Link shown only for Quabedor friend requests. onSelect opens the profile when it is checked.
     */
    private ChoiceItem profileItem;
    /**
     * Service toggles are created by buildAddContact, and buildAddAddress later reads which one is
     * checked. A toggle that was never created stays null and is skipped by the null checks.
     */
    private ChoiceItem quabedorToggle;
    private ChoiceItem gtalkToggle;
    private ChoiceItem msnToggle;
    private ChoiceItem aimToggle;
    private ChoiceItem icqToggle;
    private ChoiceItem yahooToggle;
    private ChoiceItem skypeToggle;
    private ChoiceItem xmppToggle;

    /**
     * Static, so it is shared by every instance. buildAddAddress sets it, and refresh and
     * onLeftSoftkey read it in mode 3.
     */
    private static String protocolName;
    /**
     * Static snapshot of app.getServiceNames() taken in buildAddAddress. A service counts as
     * registered when its name appears in this vector.
     */
    private static Vector onlineProtocols;

    /**
     * Mode-specific data. Mode 14 takes a String[] from it, and modes 13 and 15 read a Vector of
     * {code, name} String[] records.
     */
    private Object payload;
    private ChoiceList languageList;
    /**
     * Recipient list for mode 14. It is copied from payload on the first build, so a later
     * setPayload with the language list does not overwrite it.
     */
    private String[] languages;
    /**
     * Passed to the callback and to showMessageFolder. The value -1 means none was given, and
     * returnToPrevious then opens folder 8.
     */
    private int returnTarget = -1;

    /**
     * Code sent with the SMS invitation. initLanguage sets it on first use, and a pick in mode 13
     * or 15 replaces it.
     */
    private String languageCode;
    private String languageName;
    private ChoiceItem otherLanguageButton;
    /**
     * Typed name and phone number, saved in onSelect before the language list is requested. The
     * invite builders restore them instead of the defaults.
     */
    private String savedName;
    private String savedPhone;

    /**
     * When true and no callback applies, returnToPrevious simply calls showNextView rather than
     * checking pending messages.
     */
    private boolean returnToCaller = false;

    public ContactActionScreen(int actionType, RosterContact contact, ResizeListener callback)
    {
        this(actionType, contact, null, callback);
    }

    public ContactActionScreen(int actionType, RosterContact contact, ResizeListener callback, boolean returnToCaller)
    {
          this(actionType, contact, null, callback, returnToCaller);
    }

    /**
     * The chained constructor must run first, because Java requires this(...) to be the first
     * statement. It leaves returnTarget at -1, and this line then overwrites it.
     */
    public ContactActionScreen(int actionType, RosterContact contact, ResizeListener callback, int returnTarget)
    {
        this(actionType, contact, callback);
        this.returnTarget = returnTarget;
    }

    public ContactActionScreen(int actionType, RosterContact contact, RosterContact[] contacts, ResizeListener callback)
    {
        this(actionType, contact, contacts, callback, false);
    }

    /**
     * actionType is assigned before initAnimation and applyFlags because both switch on it.
     */
    public ContactActionScreen(int actionType, RosterContact contact, RosterContact[] contacts, ResizeListener callback, boolean returnToCaller)
    {
        this.actionType = actionType;
        this.contact = contact;
        this.contacts = contacts;
        this.callback = callback;
        this.returnToCaller = returnToCaller;       
        initAnimation();
        applyFlags();
    }

    /**
     * Used for the language and invitation modes. contact, contacts and callback stay null here,
     * so the modes that dereference them cannot be built from this constructor.
     */
    public ContactActionScreen(int actionType, Object payload)
    {
        this.actionType = actionType;
        this.payload = payload;       
        initAnimation();
        applyFlags();
    }

    public int getType()
    {
        return actionType;
    }

    /**
     * List modes 5 to 9, 11, 18 and 19 get a fresh focused Scroller as notice, while other modes
     * just unfocus any existing one. onIncrement and onDecrement dereference notice, so they
     * depend on it having been created.
     */
    private void initAnimation()
    {
        switch (actionType)
        {
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 18:
            case 19:
                notice = new Scroller(1, titleFont, softkeyHeight, this);
                notice.setFocused(true);
                break;

            default:
                if (notice != null) notice.setFocused(false);
                break;
        }
    }

    /**
     * Hides the hint for modes 1 and 10 and shows it for every other mode. buildFriendRequest can
     * turn it back on when it adds the profile link.
     */
    private void applyFlags()
    {
        switch (actionType)
        {
            case 1:
            case 10:
                hintVisible = false;
                break;

            default:
                hintVisible = true;
                break;
        }
    }

    /**
     * Returns a presence label only when the subscription is 3 or 1, the values buildContactInfo
     * describes as letting the user see this contact. For example, subscription 2 with icon index
     * 1 still yields "Inconnu(e)".
     */
    private String statusText()
    {
        String cap = "Inconnu(e)";

        if (contact.subscription == 3 ||
            contact.subscription == 1)
        {
            switch (contact.getIconIndex())
            {
                // ONLINE
                case 1:
                    cap = "En ligne";
                    break;

                // AWAY
                case 2:
                    cap = "Absent(e)";
                    break;

                // EXTENDED AWAY
                case 3:
                    cap = "Indisponible";
                    break;

                // DND
                case 4:
                    cap = "Ne pas déranger";
                    break;

                // OFFLINE
                case 5:
                    cap = "Hors ligne";
                    break;

                // UNKNOWN
                case 0:
                default:
                    break;
            }
        }
        return cap;
    }

    /**
     * Checks the subscription of the screen's contact, not of the resource passed in. Priority 2
     * or 7 then selects by count: count 4 gives "Ne pas déranger", and any count other than 2, 3
     * or 4 gives "En ligne". Priority 3 gives "Hors ligne" and other priorities give "Inconnu(e)".
     * The "unknown" default survives only when the subscription is neither 3 nor 1.
     */
    private String presenceLabel(ContactResource c)
    {
        String cap = "unknown";

        if (contact.subscription == 3 ||
            contact.subscription == 1)
        {
            switch (c.priority)
            {
                case 2:
                case 7:
                    if (c.count == 2)
                    {
                        cap = "Absent(e)";
                    }
                    else if (c.count == 3)
                    {
                        cap = "Indisponible";
                    }
                    else if (c.count == 4)
                    {
                        cap = "Ne pas déranger";
                    }
                    else
                    {
                        cap = "En ligne";
                    }
                    break;

                case 3:
                    cap = "Hors ligne";
                    break;

                default:
                    cap = "Inconnu(e)";
                    break;
            }
        }
        return cap;
    }

    /**
     * Adds the mode's components and then sets the softkeys. Modes 13 and 15 share the language
     * list, and 18 and 19 share the recipient picker. For an unhandled code nothing is added, and
     * refresh sets no labels either.
     */
    public void resetContent()
    {
        switch (actionType)
        {
            case 1:
                buildFriendRequest();
                break;

            case 2:
                buildAddContact();
                break;

            case 3:
                buildAddAddress();
                break;

            case 4:
                buildContactInfo();
                break;

            case 5:
                buildSendContacts();
                break;

            case 6:
                buildReceivedContacts();
                break;

            case 7:
                buildChooseForSend();
                break;

            case 8:
                buildChooseForChat();
                break;

            case 9:
                buildChooseForConference();
                break;

            case 10:
                buildGroupMembers();
                break;

            case 11:
                buildInviteToGroup();
                break;

            case 12:
                buildInviteFriend();
                break;

            case 13:
            case 15:
                buildLanguageList();
                break;

            case 14:
                buildInviteFriends();
                break;

            case 18:
            case 19:
                this.buildChooseRecipient();
                break;

            default:
                break;
        }

        refresh();
    }

    /**
     * Shows the requester's jid followed by the request text. The left and right softkeys then
     * accept or decline it.
     */
    private void buildFriendRequest()
    {
        this.setTitle(TextUtils.truncateText(softkeyFont, this.screenWidth, " Demande "));
        addComponent(new WrappedText(0, 20, 4, 0, 2, 2, this, contact.jid, softkeyFont));
        addComponent(new WrappedText(0, 20, 4, 0, 2, 2, this, "souhaite vous ajouter à sa liste de contacts.", titleFont));

        // Only Quabedor users have a profile to open; onSelect checks the same service before
        // opening it.
        if (contact.serviceType.equals("quabedor"))
        {
            String text = "Afficher le profil de l’utilisateur";
            profileItem = new ChoiceItem(0, 20, 6, 0, 4, 2, this, Font.getFont(titleFont.getFace(), Font.STYLE_UNDERLINED, titleFont.getSize()), null, null, null, text);
            profileItem.setLinkStyle(true);
            addComponent(profileItem);
            hintVisible = true;
        }
    }

    /**
     * Quabedor and Google Talk are always offered. The xmpp, live and yahoo toggles appear only
     * when app.hasService reports that service, and are drawn in grey when its name is missing
     * from getServiceNames. A null service list therefore greys all three. The live service is
     * presented with the msn icon and label.
     */
    private void buildAddContact()
    {
        setTitle(TextUtils.truncateText(softkeyFont, screenWidth, "Ajouter un contact"));

        String prompt = "Veuillez sélectionner la communauté à laquelle le nouveau contact appartient :";
        addComponent(new WrappedText(0, 20, 4, 0, 2, 2, this, prompt, titleFont));

        Vector list = app.getServiceNames();
        String in = null;

        String label = "Quabedor";
        Image icon = app.getMediaHelper().loadImage("nimbuzzonline");
        quabedorToggle = new ChoiceItem(0, 20, 4, 0, 2, 2, this, titleFont, icon, null, null, label);
        addComponent(quabedorToggle);

        label = RosterContact.protocolDisplayName("gtalk");
        icon = app.getMediaHelper().loadImage("gtalkonline");
        gtalkToggle = new ChoiceItem(0, 20, 0, 0, 2, 2, this, titleFont, icon, null, null, label);
        addComponent(gtalkToggle);

        in = "xmpp";
        boolean inRoster = list != null && list.indexOf(in) != -1;
        if (app.hasService(in))
        {
            // services the user is not registered with are shown greyed out
            icon = (inRoster) ?
                app.getMediaHelper().loadImage(in + "online") :
                TextUtils.toGrayscale(app.getMediaHelper().loadImage(in + "online"));

            label = RosterContact.protocolDisplayName(in);
            xmppToggle = new ChoiceItem(0, 20, 0, 0, 2, 2, this, titleFont, icon, null, null, label);
            addComponent(xmppToggle);
        }

        in = "live";
        inRoster = list != null && list.indexOf(in) != -1;
        if (app.hasService(in))
        {
            icon = (inRoster) ?
                app.getMediaHelper().loadImage("msnonline") :
                TextUtils.toGrayscale(app.getMediaHelper().loadImage("msnonline"));

            label = RosterContact.protocolDisplayName("msn");
            msnToggle = new ChoiceItem(0, 20, 0, 0, 2, 2, this, titleFont, icon, null, null, label);
            addComponent(msnToggle);
        }

        in = "yahoo";
        inRoster = list != null && list.indexOf(in) != -1;
        if (app.hasService(in))
        {
            icon = (inRoster) ?
                app.getMediaHelper().loadImage("yahooonline") :
                TextUtils.toGrayscale(app.getMediaHelper().loadImage("yahooonline"));

            label = RosterContact.protocolDisplayName("yahoo");
            yahooToggle = new ChoiceItem(0, 20, 0, 0, 2, 2, this, titleFont, icon, null, null, label);
            addComponent(yahooToggle);
        }
    }

    /**
     * Builds step two of adding a contact, for the service chosen in mode 2.
     */
    private void buildAddAddress()
    {
        int alignment = 0;
        this.setTitle(TextUtils.truncateText(softkeyFont, this.screenWidth, "Ajouter un contact"));

        String hint = null;
        String domain = null;
        String prompt = null;

        // The toggles are tested in a fixed order and the first checked one wins. If none is
        // checked, protocolName keeps whatever an earlier pass stored in the static field.
        if (quabedorToggle != null && quabedorToggle.isChecked()) protocolName = "quabedor";
        else if (aimToggle != null && aimToggle.isChecked()) protocolName = "aim";
        else if (gtalkToggle != null && gtalkToggle.isChecked()) protocolName = "gtalk";
        else if (icqToggle != null && icqToggle.isChecked()) protocolName = "icq";
        else if (msnToggle != null && msnToggle.isChecked()) protocolName = "msn";
        else if (skypeToggle != null && skypeToggle.isChecked()) protocolName = "skype";
        else if (yahooToggle != null && yahooToggle.isChecked()) protocolName = "yahoo";
        else if (xmppToggle != null && xmppToggle.isChecked()) protocolName = "xmpp";

        String name = RosterContact.protocolDisplayName(protocolName);
        Image icon = app.getMediaHelper().loadImage(protocolName + "online");
        // Refresh the registered-service snapshot here, because refresh and onLeftSoftkey make
        // their mode-3 decisions from it.
        onlineProtocols = this.app.getServiceNames();

        addComponent(new ImageTextItem(2, 20, 4, 0, 0, 0, this, icon, name, softkeyFont));

        // Quabedor and Google Talk always get an address field, even when the user has no Google
        // Talk registration.
        if (protocolName.equals("quabedor") || protocolName.equals("gtalk"))
        {
            // Only Quabedor gets a domain note; the Quabedor domain is appended on submit, so typing
            // it is optional.
            if (quabedorToggle.isChecked()) domain = MainController.getDomain();
            prompt = "Veuillez saisir l’adresse du nouveau contact " + name + ".";
            addComponent(new WrappedText(0, 20, 4, 0, 2, 2, this, prompt, titleFont));

            if (protocolName.equals("gtalk")) hint = "(par exemple: quiconque@gmail.com)";
            if (hint != null)
            {
                addComponent(new WrappedText(0, 20, alignment, 0, 2, 2, this, hint, titleFont));
            }

            addressItem = new TextFieldItem(0, 20, 4, 0, 2, 2, this, titleFont, TextField.ANY, 50, "Adresse", softkeyFont);
            addComponent(addressItem);

            if (domain != null)
            {
                addComponent(new WrappedText(0, 20, 8, 0, 2, 2, this, "REMARQUE : il est inutile de saisir la partie « @" + domain + " ». Elle sera automatiquement ajoutée.", titleFont));
            }
        }
        else
        {
            // MSN counts as reachable through the live service when that service exists and "live"
            // is among the registered names.
            boolean liveUp = this.app.hasService("live") && (onlineProtocols != null && onlineProtocols.indexOf("live") != -1);
            if ((onlineProtocols != null && onlineProtocols.indexOf(protocolName) != -1) || (protocolName.equals("msn") && liveUp))
            {
                // The service is registered, but these services only get a message and no address
                // field. For them the left softkey returns to mode 2 instead of reading an
                // address.
                if (protocolName.equals("msn") || protocolName.equals("aim") || protocolName.equals("icq") ||
                    protocolName.equals("skype") || protocolName.equals("yahoo"))
                {
                    prompt = "L’ajout des contacts " + name + " n’est pas encore pris en charge.";
                    addComponent(new WrappedText(0, 20, 4, 0, 2, 2, this, prompt, titleFont));
                }
                else
                {
                    prompt = "Veuillez saisir l’adresse du nouveau contact " + name + ".";
                    addComponent(new WrappedText(0, 20, 4, 0, 2, 2, this, prompt, titleFont));

                    addressItem = new TextFieldItem(0, 20, 4, 0, 2, 2, this, titleFont, TextField.ANY, 50, "Adresse", softkeyFont);
                    addComponent(addressItem);
                }
            }
            else
            {
                // Not registered: the text offers registration, refresh labels the softkeys
                // Oui/Non, and the left softkey opens that service's account settings.
                if (protocolName.equals("msn"))
                {
                    hint = "Malheureusement, vous ne pouvez pas encore ajouter des contacts MSN. Cependant, vous pouvez vous enregistrer auprès de MSN et ajouter automatiquement votre liste de contacts MSN existante à Quabedor. Voulez-vous vous enregistrer maintenant ?";
                }
                else
                {
                    hint = "Vous ne pouvez pas ajouter ce contact, car vous n’êtes pas encore enregistré(e) à notre service " + name + ". Voulez-vous vous enregistrer maintenant ?";
                }
                addComponent(new WrappedText(0, 20, 4, 0, 2, 2, this, hint, titleFont));
            }
        }
    }

    /**
     * Lists nickname, locations, ID, service, groups, subscription and state for one contact. Only
     * the nickname field can be edited, and the left softkey writes it back.
     */
    private void buildContactInfo()
    {
        setTitle(TextUtils.truncateText(softkeyFont, screenWidth, "Informations sur le contact"));
        if (contact != null)
        {
            Vector resources = contact.getResources();
            String str = null;

            // Subscription 3 means both sides see each other, 1 means only the user sees the
            // contact, and 2 means only the contact sees the user. Any other value is treated as
            // neither.
            if (contact.subscription == 3)
            {
                str = "Vous pouvez voir lorsque ce contact est en ligne et inversement.";
            }
            else if (contact.subscription == 1)
            {
                str = "Vous pouvez voir lorsque ce contact est en ligne, mais il NE peut PAS vous voir lorsque vous êtes en ligne.";
            }
            else if (contact.subscription == 2)
            {
                str = "Ce contact peut voir lorsque vous êtes en ligne, mais vous NE pouvez PAS voir lorsqu’il est en ligne.";
            }
            else
            {
                str = "Vous NE pouvez PAS voir lorsque ce contact est en ligne et inversement.";
            }

              nicknameItem = new TextFieldItem(0, 20, 4, 0, 2, 2, this, titleFont, TextField.ANY, 100, "Pseudo", softkeyFont);
            addComponent(nicknameItem);

            if (contact.getStatus() != null)
            {
                nicknameItem.setText(contact.getStatus());
            }
            if (resources != null)
            {
                addComponent(new WrappedText(0, 20, 4, 0, 2, 2, this, "Lieux:", softkeyFont));

                int size = resources.size();
                if (size == 0)
                {
                    addComponent(new WrappedText(0, 20, 4, 0, 2, 2, this, "(aucun)", titleFont));
                }
                else
                {
                    for (int i = 0; i < size; i++)
                    {
                        ContactResource c = (ContactResource) resources.elementAt(i);

                        String resourceName = c.name;
                        // Resources whose text matches the MIDP or mobile feature are shown as
                        // "Portable", and web or WAP ones as "Quabedor Web". Otherwise the
                        // resource name is used as is.
                        if (c.containsText(ChatClient.midpFeature) || c.containsText(ChatClient.mobileFeature))
                        {
                            resourceName = "Portable";
                        }
                        else if (c.containsText(ChatClient.wapFeature) || c.containsText(ChatClient.webFeature))
                        {
                            resourceName = "Quabedor Web";
                        }
                        String label = resourceName + " (" + presenceLabel(c) + ")";
                        addComponent(new WrappedText(0, 20, 4, 0, 2, 2, this, "- " + label, titleFont));
                    }
                }
            }

            String addr = null;
            addComponent(new WrappedText(0, 20, 4, 0, 2, 2, this, "ID du contact:", softkeyFont));

            // Prefers the user part when it is non-empty and falls back to the full jid.
            if (contact.user.length() > 0) addr = contact.user;
            else addr = contact.jid;
            addComponent(new WrappedText(0, 20, 4, 0, 2, 2, this, addr, titleFont));

            addComponent(new WrappedText(0, 20, 4, 0, 2, 2, this, "Communauté:", softkeyFont));
            addComponent(new WrappedText(0, 20, 4, 0, 2, 2, this, contact.protocolName, titleFont));

            addComponent(new WrappedText(0, 20, 4, 0, 2, 2, this, "Groupe(s):", softkeyFont));
            // A null group array prints "(aucun)". An empty array prints no lines at all under the
            // heading.
            if (contact.groups != null)
            {
                for (int i = 0; i < contact.groups.length; i++)
                {
                    addComponent(new WrappedText(0, 20, 4, 0, 2, 2, this, "- " + contact.groups[i], titleFont));
                }
            }
            else
            {
                addComponent(new WrappedText(0, 20, 4, 0, 2, 2, this, "(aucun)", titleFont));
            }

            addComponent(new WrappedText(0, 20, 4, 0, 2, 2, this, "Abonnement:", softkeyFont));
            addComponent(new WrappedText(0, 20, 4, 0, 2, 2, this, str, titleFont));
            addComponent(new WrappedText(0, 20, 4, 0, 2, 2, this, "État:", softkeyFont));
            addComponent(new WrappedText(0, 20, 4, 0, 2, 2, this, statusText(), titleFont));
        }
    }

    /**
     * Lists roster contacts that can be sent to the contact, with multi-select. The recipient
     * itself and contacts on the excluded services are removed first.
     */
    private void buildSendContacts()
    {
        setTitle(TextUtils.truncateText(softkeyFont, screenWidth, "Envoyer des contacts"));
        contactsSent = false;

        contactList = this.app.getSortedContacts(false);
        if (contactList != null)
        {
            selectionList = new ChoiceList(screenWidth, contentHeight, 4, this, 1, titleFont);
            addComponent(selectionList);

              String dialog = "Sélectionnez le ou les contacts à envoyer vers « " + contact.displayName + " » :";
               selectionList.setHeader(dialog, titleFont);

            int i = 0;

            // only contacts that can receive contact cards stay in the list
            while (i < contactList.size())
            {
                RosterContact c = (RosterContact) contactList.elementAt(i);

                // Removal does not advance i, because the next element shifts into slot i. For
                // example, [A(msn), B, recipient] drops A and keeps i at 0, keeps B and moves to
                // 1, then drops the recipient, leaving [B].
                if (c.sameJidAs(contact) ||
                    c.serviceType.equals("msn") || c.serviceType.equals("aim") ||
                    c.serviceType.equals("icq") || c.serviceType.equals("live") ||
                    c.serviceType.equals("yahoo") || c.serviceType.equals("skype") ||
                    c.serviceType.equals("hyves") || c.serviceType.equals("gadugadu"))
                {
                    contactList.removeElementAt(i);
                }
                else i++;
            }

            // The entries are built from the filtered vector so entry i matches contactList
            // element i, which the left softkey relies on.
            String[] entries = new String[contactList.size()];
            int size = contactList.size();

            for (i = 0; i < size; i++)
            {
                RosterContact c = (RosterContact) contactList.elementAt(i);
                entries[i] = c.displayName;
            }
            selectionList.setItems(entries);
        }
        else hintVisible = false;
    }

    /**
     * Every received contact starts checked, so confirming without changes adds them all. Entry i
     * shows contacts[i]'s name and jid.
     */
    private void buildReceivedContacts()
    {
        setTitle(TextUtils.truncateText(softkeyFont, screenWidth, "Contacts reçus"));
        selectionList = new ChoiceList(screenWidth, contentHeight, 4, this, 1, titleFont);
        addComponent(selectionList);

        String dialog = "‘" + contact.displayName + "’ vous a envoyé les contacts suivants. Voulez-vous ajouter les contacts sélectionnés à votre liste de contacts ?";
        selectionList.setHeader(dialog, titleFont);

        String[] entries = new String[contacts.length];

        for (int i = 0; i < contacts.length; i++)
        {
            entries[i] = contacts[i].displayName + " (" + contacts[i].jid + ")";
        }
        selectionList.setItems(entries);
        selectionList.setAllChecked(true);
    }

    private void buildChooseForSend()
    {
        String dialog = "Veuillez choisir les contacts auxquels vous voulez envoyer un message :";
        setTitle(TextUtils.truncateText(softkeyFont, screenWidth, "Choisir des contacts"));

        // Mode 0 asks for the roster without groups and keeps only Quabedor-online contacts;
        // contactList stays null on an empty roster, which hides the hint.
        loadContacts(0);
        if (contactList != null)
        {
            selectionList = new ChoiceList(screenWidth, contentHeight, 4, this, 1, titleFont);
            addComponent(selectionList);
            selectionList.setHeader(dialog, titleFont);

            int size = contactList.size();

            String[] entries = new String[size];

            for (int i = 0; i < size; i++)
            {
                RosterContact c = (RosterContact) contactList.elementAt(i);
                entries[i] = c.displayName;
                // Contacts outside Quabedor get their service name appended, so same-named
                // contacts on different services can be told apart.
                if (!c.serviceType.equals("quabedor")) entries[i] += (" (" + c.protocolName + ")");
            }
            selectionList.setItems(entries);
        }
        else hintVisible = false;
    }

    /**
     * Keeps the contacts that filterItems returns for the group-chat namespace. The result
     * replaces contactList so the indices match the entries. With zero matches no list is added,
     * and the left softkey does nothing because of its size check.
     */
    private void buildChooseForChat()
    {
        setTitle(TextUtils.truncateText(softkeyFont, screenWidth, "Choisir des contacts"));
        contactList = app.getSortedContacts(false);
        if (contactList != null)
        {
            String[] filter = { ChatClient.groupChatNamespace };
            contactList = TextUtils.filterItems(contactList, true, filter, true);
            int size = contactList.size();

            if (size > 0)
            {
                String[] entries = new String[size];

                for (int i = 0; i < size; i++)
                {
                    RosterContact c = (RosterContact) contactList.elementAt(i);
                    entries[i] = c.displayName;
                    if (!c.serviceType.equals("quabedor"))
                    {
                        entries[i] = c.displayName + " (" + c.protocolName + ")";
                    }
                }

                selectionList = new ChoiceList(screenWidth, contentHeight, 4, this, 1, titleFont);
                addComponent(selectionList);

                    String dialog = "Veuillez choisir les contacts avec lesquels vous voulez discuter :";
                selectionList.setHeader(dialog, titleFont);
                selectionList.setItems(entries);
            }
        }
        else hintVisible = false;
    }

    /**
     * Filters on the two voice namespaces. When nothing is left it shows a notice instead of a
     * list, and refresh offers OK only for a non-empty contactList.
     */
    private void buildChooseForConference()
    {
        setTitle(TextUtils.truncateText(softkeyFont, screenWidth, "Choisir des contacts"));
        contactList = this.app.getSortedContacts(false);

        if (contactList != null)
        {
            String[] filter = { ChatClient.voiceNamespace, ChatClient.voiceRelayNamespace };
            contactList = TextUtils.filterItems(contactList, true, filter, true);
            int size = contactList.size();

            if (size > 0)
            {
                String[] entries = new String[size];

                for (int i = 0; i < size; i++)
                {
                    RosterContact c = (RosterContact) contactList.elementAt(i);
                    entries[i] = c.displayName;
                    if (!c.serviceType.equals("quabedor")) entries[i] += (" (" + c.protocolName + ")");
                }
                selectionList = new ChoiceList(screenWidth, contentHeight, 4, this, 1, titleFont);
                addComponent(selectionList);

                String dialog = "Veuillez choisir les contacts avec lesquels vous voulez parler :";
                selectionList.setHeader(dialog, titleFont);

                selectionList.setItems(entries);
            }
            else
            {
                addComponent(new WrappedText(0, 20, 8, 0, 2, 2, this, "Il n’y a aucun participant en ligne pour créer une conférence téléphonique.", titleFont));
            }
        }
        else hintVisible = false;
    }

    /**
     * Display only: one line per participant, or a notice when contacts is null or empty. OK
     * returns to the chat screen.
     */
    private void buildGroupMembers()
    {
        setTitle(TextUtils.truncateText(softkeyFont, screenWidth, "Participants  au groupe de discussion chat"));
        if (contacts != null && contacts.length > 0)
        {
            addComponent(new WrappedText(0, 20, 8, 4, 2, 2, this, "Participants à cette discussion de groupe :", titleFont));

            for (int i = 0; i < contacts.length; i++)
            {
                addComponent(new WrappedText(0, 20, 4, 0, 2, 2, this, contacts[i].displayName, titleFont));
            }
        }
        else
        {
            addComponent(new WrappedText(0, 20, 8, 0, 2, 2, this, "Cette discussion de groupe ne contient aucun autre participant.", titleFont));
        }
    }

    /**
     * Entry i is contacts[i]'s display name, so mode 11's left softkey can turn checked flags
     * directly into contacts[i].jid.
     */
    private void buildInviteToGroup()
    {
        setTitle(TextUtils.truncateText(softkeyFont, screenWidth, "Choisir des contacts"));
        String[] entries = new String[contacts.length];

        for (int i = 0; i < contacts.length; i++)
        {
            entries[i] = contacts[i].displayName;
        }
        selectionList = new ChoiceList(screenWidth, contentHeight, 4, this, 1, titleFont);
        addComponent(selectionList);

        String dialog = "Veuillez choisir les contacts que vous voulez inviter à cette discussion de groupe :";
        selectionList.setHeader(dialog, titleFont);

        selectionList.setItems(entries);
    }

    /**
     * Single SMS invitation. The phone field holds up to 25 characters under the platform phone
     * constraint. It starts as "+" unless a number was saved before visiting the language list.
     */
    private void buildInviteFriend()
    {
        this.setTitle(TextUtils.truncateText(softkeyFont, this.screenWidth, "Inviter un ami"));

        String prompt = "Invitez un ami à goûter la liberté du portable ! Saisissez le numéro de portable de votre amie(e) de façon à ce que nous puissions lui envoyer un message texte gratuit de votre part avec une invitation Quabedor.";
        String dialog = "Langue des messages texte";

        addComponent(new WrappedText(0, 20, 4, 0, 2, 2, this, prompt, titleFont));

        int style = TextUtils.getPhoneNumberConstraint();

        phoneItem = new TextFieldItem(0, 20, 4, 0, 2, 2, this, titleFont, style, 25, "Numéro du portable", softkeyFont);

        if (savedPhone != null)
        {
              phoneItem.setText(savedPhone);
        }
        else
        {
              phoneItem.setText("+");
        }
        addComponent(phoneItem);

        buildNameField();
        buildLanguageChoice(dialog);
    }

    /**
     * Bulk SMS invitation to the numbers in the payload array. Only the sender's name and language
     * are asked for.
     */
    private void buildInviteFriends()
    {
        if (languages == null) this.languages = (String[]) payload;

        this.setTitle(TextUtils.truncateText(softkeyFont, this.screenWidth, "Inviter des amis"));
        String prompt = "Veuillez saisir votre nom et choisir la langue dans laquelle l’invitation sera envoyée.";
        addComponent(new WrappedText(0, 20, 4, 0, 2, 2, this, prompt, titleFont));

        buildNameField();

          String dialog = "Langue des messages texte";
        buildLanguageChoice(dialog);
    }

    /**
     * Mode 18 loads contacts that can chat and mode 19 loads Quabedor-online ones. When
     * contactList comes back null, no list is added and the left softkey's countChecked would find
     * no selectionList.
     */
    private void buildChooseRecipient()
    {
        this.setTitle(TextUtils.truncateText(softkeyFont, this.screenWidth, "Choisir des contacts"));
        String prompt = "Veuillez choisir les contacts auxquels vous voulez envoyer un message :";

        // Action 18 (photo) needs contacts that can chat; action 19 (voice message) needs
        // Quabedor-online contacts.
        if (actionType == 18)
        {
            prompt = "Veuillez choisir le contact auquel vous voulez envoyer une photo :";
            loadContacts(1);
        }

        if (actionType == 19)
        {
            prompt = "Veuillez choisir le contact auquel vous voulez envoyer un message vocal :";
            loadContacts(2);
        }

        if (contactList != null)
        {
            selectionList = new ChoiceList(screenWidth, contentHeight, 4, this, 1, titleFont);
            this.addComponent(selectionList);
            selectionList.setHeader(prompt, titleFont);

            int size = contactList.size();
            String[] entries = new String[size];

            for (int i = 0; i < size; i++)
            {
                RosterContact c = (RosterContact) contactList.elementAt(i);
                entries[i] = c.displayName;
                if (!c.serviceType.equals("quabedor")) entries[i] += (" ("  + c.protocolName + ")");
            }
            selectionList.setItems(entries);
        }
    }

    /**
     * Rebuilds contactList from the online roster: null when the roster is empty or missing,
     * otherwise only entries passing the mode test, which may leave it empty. Modes: 0 without
     * groups, Quabedor online; 1 can chat; 2 Quabedor online.
     */
    private void loadContacts(int requestType)
    {
        contactList = null;
        boolean hideGroups = false;
        if (requestType == 0) hideGroups = true;

        Vector roster = app.getSortedContacts(hideGroups);
        if (roster != null && roster.size() > 0)
        {
            contactList = new Vector();
            int size = roster.size();
            int i = 0;
            Enumeration e = roster.elements();

            // The counter bounds the enumeration by the size read beforehand, and null roster
            // entries are skipped.
            while (i < size)
            {
                RosterContact temp = (RosterContact)e.nextElement();
                if (temp != null)
                {
                    if (requestType == 1 && temp.canChat())
                    {
                        contactList.addElement(temp);
                    }
                    else if ((requestType == 0 ||
                              requestType == 2) &&
                              temp.isQuabedorOnline())
                    {
                        contactList.addElement(temp);
                    }
                }
                i++;
            }
        }
    }

    /**
     * initLanguage runs only while no code is set, so a language picked in mode 13 or 15 is kept
     * when the invite form is rebuilt. The label shows the current language name.
     */
    private void buildLanguageChoice(String dialog)
    {
        if (languageCode == null) initLanguage();
        addComponent(new WrappedText(0, 20, 8, 4, 2, 2, this, dialog + ": " + languageName, titleFont));

          String label = "Choisir une autre langue";
        otherLanguageButton = new ChoiceItem(0, 20, 4, 0, 2, 2, this, Font.getFont(titleFont.getFace(), Font.STYLE_UNDERLINED, titleFont.getSize()), null, null, null, label);
        otherLanguageButton.setLinkStyle(true);
        addComponent(otherLanguageButton);
    }

    /**
     * A saved name wins. Otherwise the account name is used, cut to the field's limit, so a
     * 20-character name keeps its first 18 characters.
     */
    private void buildNameField()
    {
        nameItem = new TextFieldItem(0, 20, 4, 4, 2, 2, this, titleFont, TextField.ANY, 18, "Votre nom", softkeyFont);
        if (savedName != null)
        {
              nameItem.setText(savedName);
        }
        else
        {
              String myName = this.app.getAccount().name;

            // the field takes at most 18 characters
            if (myName != null && myName.length() > 18)
            {
                myName = myName.substring(0, 18);
            }
            nameItem.setText(myName);
        }
        addComponent(nameItem);
    }

    /**
     * Lists the names from the payload records. Entry i matches langList element i, and onSelect
     * reads the record at the selected index.
     */
    private void buildLanguageList()
    {
        setTitle(TextUtils.truncateText(softkeyFont, screenWidth, "Langues disponibles"));
        Vector langList = (Vector) payload;
        String[] entries = null;

        languageList = new ChoiceList(screenWidth, contentHeight, 4, this, 3, titleFont);
        entries = new String[langList.size()];

        // each record is { language code, language name }
        for (int i = 0; i < langList.size(); i++)
        {
            entries[i] = ((String[]) langList.elementAt(i))[1];
        }

        languageList.setItems(entries);
        addComponent(languageList);
    }

    /**
     * Sets the softkey labels for the current mode. Only the mode-3 labels depend on the chosen
     * service and the registration snapshot.
     */
    public void refresh()
    {
        switch (actionType)
        {
            case 1:
                setLeftLabel("Accepter");
                setRightLabel("Refuser");
                break;

            case 2:
                setRightLabel("Annuler");
                break;

            case 3:
            {
                boolean liveUp = this.app.hasService("live") && (onlineProtocols != null && onlineProtocols.indexOf("live") != -1);
                // MSN always enters this branch. So an MSN user without the live service gets
                // Précédent/OK, not the Oui/Non that unregistered services receive in the else
                // branch.
                if (protocolName.equals("msn") ||
                    protocolName.equals("quabedor") ||
                    protocolName.equals("gtalk") ||
                    (onlineProtocols != null &&
                     onlineProtocols.indexOf(protocolName) != -1))
                {
                    // With live reachable only OK is set. onLeftSoftkey then returns to mode 2
                    // because adding is not supported.
                    if (protocolName.equals("msn") && liveUp)
                    {
                        setLeftLabel("OK");
                    }
                    else
                    {
                        if (protocolName.equals("msn") ||
                            protocolName.equals("aim") ||
                            protocolName.equals("icq") ||
                            protocolName.equals("skype") ||
                            protocolName.equals("yahoo"))
                        {
                            // A registered but unsupported service gets only OK. An MSN user who
                            // is not registered gets Précédent as well, which lets onRightSoftkey
                            // go back.
                            if (onlineProtocols != null &&
                                onlineProtocols.indexOf(protocolName) != -1)
                            {
                                setLeftLabel("OK");
                            }
                            else
                            {
                                setRightLabel("Précédent");
                                setLeftLabel("OK");
                            }
                        }
                        else
                        {
                            setRightLabel("Précédent");
                            setLeftLabel("OK");
                        }
                    }
                }
                else
                {
                    setRightLabel("Non");
                    setLeftLabel("Oui");
                }
            }
                break;

            case 4:
                setRightLabel("Annuler");
                setLeftLabel("OK");
                break;

            case 5:
                setRightLabel("Annuler");
                setLeftLabel("OK");
                break;

            case 6:
                setRightLabel("Annuler");
                setLeftLabel("OK");
                break;

            case 7:
                setRightLabel("Annuler");
                setLeftLabel("Suivant");
                break;

            case 8:
                setRightLabel("Annuler");
                setLeftLabel("OK");
                break;

            case 9:
                setRightLabel("Annuler");
                // Without eligible contacts only Annuler is set, matching the notice shown by
                // buildChooseForConference.
                if (contactList != null && contactList.size() > 0) setLeftLabel("OK");
                break;

            case 10:
                setLeftLabel("OK");
                break;

            case 11:
                setRightLabel("Annuler");
                setLeftLabel("OK");
                break;

            case 12:
            case 14:
                setRightLabel("Précédent");
                setLeftLabel("Envoyer");
                break;

            case 13:
            case 15:
                setRightLabel("Précédent");
                break;

            case 18:
            case 19:
                setRightLabel("Précédent");
                setLeftLabel("Suivant");
                break;

            default:
                break;
        }
    }

    /**
     * Handles no keys itself and returns false for every key code.
     */
    public boolean onKey(int keyCode, int type)
    {
        return false;
    }

    public void paintContent(Graphics g)
    {

    }

    public void onShow(MenuItem fromItem)
    {

    }

    /**
     * After mode 5 has sent cards the screen advances. In every other case, including mode 5
     * before sending, the view is popped.
     */
    public void onResume(int code)
    {
        switch (actionType)
        {
            case 5:
                if (contactsSent)
                {
                    app.showNextView();
                }
                else
                {
                    app.popView();
                }
                break;

            default:
                app.popView();
                break;
        }
    }

    /**
     * Modes 18 and 19 stay put on exit. Mode 5 follows the same sent/unsent rule as onResume.
     */
    public void onExit(int code)
    {
        switch (actionType)
        {
            case 5:
                if (contactsSent)
                {
                    app.showNextView();
                }
                else
                {
                    app.popView();
                }
                break;

            case 18:
            case 19:
                break;

            default:
                app.popView();
                break;
        }
    }

    /**
     * Only codes 2 and 3 act, using the same sent/unsent rule for mode 5 and popping the view
     * otherwise.
     */
    public void onEnter(int code)
    {
        if (code == 2 || code == 3)
        {
            switch (actionType)
            {
                case 5:
                    if (contactsSent)
                    {
                        app.showNextView();
                    }
                    else
                    {
                        app.popView();
                    }
                    break;

                default:
                    app.popView();
                    break;
            }
        }
    }

    /**
     * Confirms the current mode. Validation failures show a dialog and return without leaving the
     * screen.
     */
    public void onLeftSoftkey()
    {
        switch (actionType)
        {
            case 1:
                // Accepting sends presence type 7, then a roster update for the jid, then presence
                // type 5, in that order, before notifying the callback.
                app.getNetworkManager().sendPresence(7, contact.jid, "0", 0);
                app.getNetworkManager().sendRosterUpdate(contact.jid, null, 0, null);
                app.getNetworkManager().sendPresence(5, contact.jid, "0", 0);
                if (callback != null)
                {
                    callback.onSizeChanged(1, returnTarget);
                }
                break;

            case 3:
            {
                boolean liveUp = this.app.hasService("live") && (onlineProtocols != null && onlineProtocols.indexOf("live") != -1);
                // Unsupported services never reach the address code. If they are reachable, the
                // screen goes back to the service choice in mode 2; otherwise the user is sent to
                // registration.
                if (protocolName.equals("msn") || protocolName.equals("aim") ||
                    protocolName.equals("icq") || protocolName.equals("skype") ||
                    protocolName.equals("yahoo"))
                {
                    if (protocolName.equals("msn") && liveUp)
                    {
                        actionType = 2;
                        initAnimation();
                        applyFlags();
                        this.close();
                    }
                    else if (onlineProtocols != null && onlineProtocols.indexOf(protocolName) != -1)
                    {
                        actionType = 2;
                        initAnimation();
                        applyFlags();
                        this.close();
                    }
                    else
                    {
                        if (protocolName.equals("msn"))
                        {
                            // For MSN, settings open only for the live service. If that service
                            // does not exist, the press does nothing.
                            if (this.app.hasService("live"))
                            {
                                this.app.showAccountSettingsFor(9, "live");
                            }
                        }
                        else this.app.showAccountSettingsFor(9, protocolName);
                    }
                }
                else if (protocolName.equals("xmpp") && (this.onlineProtocols == null || this.onlineProtocols.indexOf(protocolName) == -1))
                {
                    this.app.showAccountSettingsFor(9, protocolName);
                }
                else
                {
                    // From here on addressItem was created by buildAddAddress, because only these
                    // paths reach this point.
                    if (addressItem.getText().trim().length() == 0)
                    {
                        setFocusComponent(addressItem);
                        app.showConfirm(3, null, "L’ID du contact est vide.", this);
                        return;
                    }

                    String str = null;
                    // For Quabedor any typed domain is discarded and the server's domain is
                    // appended. For example, "bob@other" becomes "bob@" plus
                    // MainController.getDomain().
                    if (quabedorToggle.isChecked())
                    {
                        str = addressItem.getText().trim();
                        int index = str.indexOf("@");
                        if (index != -1)
                        {
                            str = str.substring(0, index);
                        }
                        str = str + "@" + MainController.getDomain();
                    }
                    else if (gtalkToggle.isChecked() && addressItem.getText().indexOf("@") == -1)
                    {
                        setFocusComponent(addressItem);
                        app.showConfirm(3, null, "Aucun domaine n’a été fourni (par exemple : « @gmail.com »). ", this);
                        return;
                    }

                    if (str == null) str = addressItem.getText().trim();
                    if (!TextUtils.isAlphanumericDotAt(str))
                    {
                        setFocusComponent(addressItem);
                        app.showConfirm(3, null, "L’ID du contact contient des caractères invalides", this);
                        return;
                    }

                    // Quabedor never counts as external, and Google Talk does only when the user
                    // is registered with it. An unregistered Google Talk address is sent
                    // unchanged.
                    boolean isExternal = !protocolName.equals("quabedor") &&
                                        (!protocolName.equals("gtalk") ||
                                         (onlineProtocols != null &&
                                          onlineProtocols.indexOf("gtalk") != -1));

                    // external addresses are routed through the transport of their service
                    if (isExternal)
                    {
                        str = str.replace('@', '%');
                        str = str + "@" + protocolName + "." + MainController.getDomain();
                    }

                    // Refuses an ID that equalsJid matches on any existing contact and names the
                    // contact that already holds it.
                    RosterContact[] array = this.app.getAllContacts();
                    int i = 0;

                    while (i < array.length)
                    {
                        if (array[i].equalsJid(str))
                        {
                            String str1 = array[i].displayName;
                            app.showConfirm(3, null, "Une autre personne de votre liste de contacts possède déjà l’ID « " + str1 + " ».", this);
                            return;
                        }
                        i++;
                    }
                    app.getNetworkManager().sendPresence(5, str, null, 0);
                    this.app.showNextView();
                }
            }
            break;

            case 4:
            {
                // An empty field with an existing nickname clears it, and a non-empty field that
                // differs sets it. An unchanged field sends nothing. In every case the screen
                // advances.
                String oldNick = contact.getStatus();
                if (nicknameItem.getText().length() == 0 && oldNick != null)
                {
                    app.getNetworkManager().sendRosterUpdate(contact.jid, null, 0, contact.groups);
                    contact.setStatus(null);
                    app.updateContactInGroups(contact);
                }
                else if (nicknameItem.getText().length() > 0 && (oldNick == null || !oldNick.equals(nicknameItem.getText())))
                {
                    app.getNetworkManager().sendRosterUpdate(contact.jid, nicknameItem.getText(), 0, contact.groups);
                    contact.setStatus(nicknameItem.getText());
                    app.updateContactInGroups(contact);
                }

                app.showNextView();
            }
            break;

            case 5:
            {
                // countChecked sizes the output array, and the checked flags are mapped to
                // contactList elements in order.
                int num = selectionList.countChecked();

                if (num == 0)
                {
                    this.app.showConfirm(2, null, "Aucun contact n’est sélectionné.", this);
                    return;
                }

                boolean[] checked = selectionList.getChecked();
                RosterContact[] toSend = new RosterContact[num];

                int subsetIndex = 0;
                for (int i = 0; i < checked.length; i++)
                {
                    if (checked[i])
                    {
                        toSend[subsetIndex] = (RosterContact) contactList.elementAt(i);
                        subsetIndex++;
                    }
                }

                app.getNetworkManager().sendToContacts(toSend, contact);
                // Set before the confirmation appears, so the dismissal handlers advance with
                // showNextView instead of popping.
                contactsSent = true;
                app.showConfirm(2, null, "Le ou les contacts ont été envoyés.", this);
            }
            break;

            case 6:
            {
                int checkedCount = selectionList.countChecked();
                if (checkedCount == 0)
                {
                    app.showConfirm(2, null, "Aucun contact n’est sélectionné.", this);
                    return;
                }

                // checked[i] refers to contacts[i]. Each checked contact gets a roster update with
                // its own groups and then a presence of type 5.
                boolean[] checked = selectionList.getChecked();

                for (int i = 0; i < checked.length; i++)
                {
                    if (checked[i])
                    {
                        app.getNetworkManager().sendRosterUpdate(contacts[i].jid, null, 0, contacts[i].groups);
                        app.getNetworkManager().sendPresence(5, contacts[i].jid, "0", 0);
                    }
                }
                app.showNextView();
            }
            break;

            case 7:
            case 8:
            case 9:
                // With an empty or missing list the press is ignored, as buildChooseForChat and
                // buildChooseForConference add no selection list in that case.
                if (contactList != null && contactList.size() > 0)
                {
                    int checkedCount = selectionList.countChecked();
                    if (checkedCount == 0)
                    {
                        app.showConfirm(3, null, "Aucun contact n’est sélectionné.", this);
                        return;
                    }

                    if (actionType == 9)
                    {
                        // The cap is one below the profile store's priority. For example, a
                        // priority of 5 allows 4 invitees, so checking 5 shows the limit dialog.
                        int limit = app.getProfileStore().priority - 1;
                        if (checkedCount > limit)
                        {
                            String maxParticipants = String.valueOf(limit);
                            app.showConfirm(3, null, "Un maximum de " + maxParticipants + " contacts peuvent être invités dans un appel de groupe.", this);
                            return;
                        }
                    }

                    boolean[] checked = selectionList.getChecked();
                    // The checked contacts are gathered into one temporary group, which is handed
                    // to the call controller action for the mode.
                    ContactGroup groupContact = new ContactGroup("Plusieurs contacts");

                    for (int i = 0; i < checked.length; i++)
                    {
                        if (checked[i])
                        {
                            groupContact.addContact((RosterContact) contactList.elementAt(i));
                        }
                    }

                    if (actionType == 7)
                    {
                        app.getCallController().promptGroupMessage(groupContact);
                    }
                    else if (actionType == 8)
                    {
                        app.getCallController().joinGroupChat(groupContact);
                    }
                    else if (actionType == 9)
                    {
                        app.getCallController().startGroupCall(groupContact, null, false);
                    }
                }
                break;

            case 10:
                app.showChatScreen();
                break;

            case 11:
            {
                int selectCount = selectionList.countChecked();
                if (selectCount == 0)
                {
                    app.showConfirm(2, null, "Aucun contact n’est sélectionné.", this);
                    return;
                }

                // Uses the chat screen's current selection as the room. Its uniqueName receives
                // the invitation sent to the checked jids.
                ContactGroup contactGroup = (ContactGroup) this.app.getChatScreen().getSelected();
                String[] jids = new String[selectionList.countChecked()];

                boolean[] checked = selectionList.getChecked();
                int subsetIndex = 0;
                for (int i = 0; i < checked.length; i++)
                {
                    if (checked[i])
                    {
                        jids[subsetIndex] = contacts[i].jid;
                        subsetIndex++;
                    }
                }

                this.app.getNetworkManager().sendRoomInvitation(contactGroup.uniqueName, jids);
                this.app.showChatScreen();
            }
            break;

            case 12:
                // Both fields must be non-blank. The screen then advances before the progress
                // dialog and the request, and the app is set as the message listener ahead of
                // sending.
                if (phoneItem != null && TextUtils.isBlank(phoneItem.getText()))
                {
                    this.app.showMessageDialog("Veuillez saisir le numéro de portable de votre amie(e)", true, false);
                    return;
                }
                if (nameItem != null && TextUtils.isBlank(nameItem.getText()))
                {
                    this.app.showMessageDialog("Veuillez saisir votre nom", true, false);
                    return;
                }
                this.app.showNextView();
                app.showProgressDialog(1, null, null, "Votre demande est en cours de traitement...", this, null);
                this.app.getNetworkManager().setMessageListener(this.app);
                this.app.getNetworkManager().sendSmsInvitation(new String[] { phoneItem.getText().trim() }, nameItem.getText().trim(), languageCode);
                break;

            case 14:
                if (nameItem != null && TextUtils.isBlank(nameItem.getText()))
                {
                    this.app.showMessageDialog("Veuillez saisir votre nom", true, false);
                    return;
                }
                this.app.showNextView();
                app.showProgressDialog(1, null, null, "Votre demande est en cours de traitement...", this, null);
                this.app.getNetworkManager().setMessageListener(this.app);
                // Sends the payload's list of numbers, cached in languages, along with the trimmed
                // name and the chosen language code.
                this.app.getNetworkManager().sendSmsInvitation(languages, nameItem.getText().trim(), languageCode);
                break;

            case 18:
                if (selectionList.countChecked() == 0)
                {
                    app.showConfirm(2, null, "Aucun contact n’est sélectionné.", this);
                    return;
                }
                // Photo recipients go to showMediaResult with mode 30. Voice-message recipients go
                // to promptVoiceMessage.
                this.app.showMediaResult(30, null, false, getSelectedContacts(), null, 0L);
                break;

            case 19:
                if (selectionList.countChecked() == 0)
                {
                    this.app.showConfirm(2, null, "Aucun contact n’est sélectionné.", this);
                    return;
                }
                this.app.promptVoiceMessage(getSelectedContacts());
                break;

            default:
                break;
        }
    }

    /**
     * Maps checked flags onto contactList in order. For example, flags [false, true, true] return
     * elements 1 and 2. The result is sized by countChecked, so it has no null slots.
     */
    private RosterContact[] getSelectedContacts()
    {
        RosterContact[] subset = null;
        boolean[] choices = selectionList.getChecked();
        subset = new RosterContact[selectionList.countChecked()];
        int subsetIndex = 0;

        for (int i = 0; i < choices.length; i++)
        {
            if (choices[i])
            {
                subset[subsetIndex] = (RosterContact) contactList.elementAt(i);
                subsetIndex++;
            }
        }
        return subset;
    }

    /**
     * Cancels or goes back from the current mode.
     */
    public void onRightSoftkey()
    {
        switch (actionType)
        {
            case 1:
                // Declining sends presence type 8 and then type 6 to the requester before leaving.
                this.app.getNetworkManager().sendPresence(8, contact.jid, "0", 0);
                app.getNetworkManager().sendPresence(6, contact.jid, "0", 0);
                returnToPrevious(true);
                break;

            case 2:
                app.showNextView();
                break;

            case 3:
                // Goes back to the service choice only when refresh set a right label. applyFlags
                // is skipped, which matters little because it gives modes 2 and 3 the same
                // hintVisible value.
                if (rightLabel != null)
                {
                    actionType = 2;
                    initAnimation();
                    this.close();
                }
                break;

            case 4:
            case 5:
            case 6:
                app.showNextView();
                break;

            case 7:
            case 8:
            case 9:
                app.showNextView();
                break;

            case 11:
                app.showChatScreen();
                break;

            case 12:
            case 14:
            case 18:
            case 19:
                app.showNextView();
                break;

            case 13:
                // Backing out of the language list keeps the previous language and returns to the
                // invite form.
                actionType = 12;
                initAnimation();
                applyFlags();
                this.close();
                break;

            case 15:
                actionType = 14;
                initAnimation();
                applyFlags();
                close();
                break;

            default:
                break;
        }
    }

    /**
     * Only called with true in this class, so with a callback the callback always runs. Without
     * one, the return-to-caller flag comes next. After that, pending messages open the message
     * folder, which is folder 8 when no target was given. Otherwise the screen advances.
     */
    private void returnToPrevious(boolean serviceCleared)
    {
        if (callback != null && serviceCleared)
        {
            if (serviceCleared)
            {
                callback.onSizeChanged(1, returnTarget);
            }
        }
        else if (returnToCaller)
        {
            app.showNextView();
        }
        else if (MainController.getPendingCount() > 0)
        {
            if (returnTarget == -1)
            {
                app.showMessageFolder(8);
            }
            else
            {
                app.showMessageFolder(returnTarget);
            }
        }
        else
        {
            app.showNextView();
        }
    }

    /**
     * Reacts to selecting a component. Only the profile link, the service choice, the language
     * link and a language pick have any effect.
     */
    public void onSelect()
    {
        switch (actionType)
        {
            case 1:
                if (profileItem != null && profileItem.isChecked() && contact.serviceType.equals("quabedor"))
                {
                    app.requestProfile(contact.jid, 3);
                    return;
                }
                break;

            // Any selection on the service-choice screen moves to the address step. The toggles
            // keep their checked state in this same instance for buildAddAddress to read.
            case 2:
                actionType = 3;
                initAnimation();
                applyFlags();
                close();
                break;

            case 12:
            case 14:
                if (otherLanguageButton != null && otherLanguageButton.isChecked())
                {
                    // keep what was typed so it survives the trip to the language list
                    if (this.phoneItem != null && this.phoneItem.getText() != null) savedPhone = this.phoneItem.getText();
                    if (nameItem != null && nameItem.getText() != null) savedName = nameItem.getText();

                    app.showProgressDialog(1, null, null, "Récupération des langues disponibles...", this, null);
                    this.app.getNetworkManager().setMessageListener(this.app);
                    // Passes the current mode with the request, 12 or 14. What typed so far has
                    // already been saved in savedPhone and savedName.
                    this.app.getNetworkManager().sendLanguageListRequest(actionType);
                }
                break;

            case 13:
            case 15:
                Vector langList = (Vector) payload;
                if (langList != null && langList.size() > 0 && languageList != null)
                {
                    // The selected index into the list entries is also the index of the {code,
                    // name} record in the payload vector.
                    String[] record = (String[]) langList.elementAt(languageList.getSelectedIndex());
                    languageCode = record[0];
                    languageName = record[1];
                }

                // Mode 13 maps back to 12 and 15 maps back to 14, so the invite form is rebuilt
                // with the new language.
                if (actionType == 13)
                {
                    actionType = 12;
                }
                else if (actionType == 15)
                {
                    actionType = 14;
                }
                applyFlags();
                initAnimation();
                close();
                break;

            default:
                break;
        }
    }

    /**
     * List modes scroll inside their selection list, so its offset replaces the base screen's.
     */
    protected int getScrollOffset()
    {
        int offset = 0;
        if (selectionList != null)
        {
            offset = selectionList.getScrollOffset();
        }
        else
        {
            offset = super.getScrollOffset();
        }
        return offset;
    }

    protected int getTotalHeight()
    {
        int actual = 0;
        if (selectionList != null)
        {
            actual = selectionList.getContentHeight();
        }
        else
        {
            actual = super.getTotalHeight();
        }
        return actual;
    }

    /**
     * The language is fixed to "fr", which yields the code "fra" and the name "French". Any
     * unmatched value would fall back to "eng" and "English".
     */
    public void initLanguage()
    {
        String language = "fr";

        if (language.equals("en"))
        {
            this.languageCode = "eng";
            this.languageName = "English";
        }
        else if (language.equals("it"))
        {
            this.languageCode = "ita";
            this.languageName = "Italian";
        }
        else if (language.equals("nl"))
        {
            this.languageCode = "nld";
            this.languageName = "Dutch";
        }
        else if (language.equals("pt"))
        {
            this.languageCode = "por";
            this.languageName = "Portuguese";
        }
        else if (language.equals("de"))
        {
            this.languageCode = "deu";
            this.languageName = "German";
        }
        else if (language.equals("es"))
        {
            this.languageCode = "spa";
            this.languageName = "Spanish";
        }
        else if (language.equals("fr"))
        {
            this.languageCode = "fra";
            this.languageName = "French";
        }
        else
        {
            this.languageCode = "eng";
            this.languageName = "English";
        }
    }

    /**
     * Unlike the transitions inside the handlers, this setter does not re-run initAnimation or
     * applyFlags.
     */
    public void setActionType(int action)
    {
        this.actionType = action;
    }

    public void setPayload(Object payload)
    {
        this.payload = payload;
    }

    public void onData(byte[] data) { }
    public void onComplete() { }

    /**
     * Only a SecurityException gets a message. Other errors are ignored.
     */
    public void onError(Exception error)
    {
        if (error instanceof SecurityException)
        {
            this.app.showMessageDialog("Quabedor n’a pas été autorisé à lire le système de fichiers de votre téléphone afin de sélectionner un fichier.", false, false);
            return;
        }
    }

    public int findNextFocusable()
    {
        return this.actionType;
    }

    public void onDataProgress(byte[] bufferSegment, long bytesSoFar) { }
    public void onErrorRetry(Exception error, boolean willRetry) { }

    /**
     * Adds the notice's height below to the content area. The list is resized, reset to the top
     * and scrolled back to its selection. This needs notice, which only the list modes create.
     */
    public synchronized void onIncrement()
    {
        this.contentHeight += notice.getHeightBelow();
        if (selectionList != null)
        {
            selectionList.setViewHeight(this.contentHeight);
            selectionList.setScrollOffset(0);
            selectionList.scrollToSelected();
        }
    }

    /**
     * Mirror of onIncrement. The list is only resized, and its scroll position is left alone.
     */
    public synchronized void onDecrement()
    {
        contentHeight -= notice.getHeightBelow();
        if (selectionList != null) selectionList.setViewHeight(this.contentHeight);
    }

    /**
     * Finds the entry whose text matches the given name and moves the selection there. A name that
     * is not found changes nothing and triggers no repaint.
     */
    public synchronized void onSelect(String article)
    {
        if (selectionList != null)
        {
            String[] items = selectionList.getItemsFromSelection();
            if (items != null)
            {
                int index = TextUtils.findIdByName(items, article);
                if (index != -1)
                {
                    selectionList.setSelectedIndex(index);
                    selectionList.scrollToSelected();
                    this.app.repaint();
                }
            }
        }
    }

}
