/*
 * Shows one stored message with its date and text, offers reply, delete and contact actions
 * through a menu chosen by type, and can switch to a forward mode that lists roster contacts to
 * send the text on to. The state field decides what resetContent builds, what the softkeys do and
 * which scroll metrics are reported. refreshScreenContent and updateHint run after each state
 * change to refocus the notice scroller and toggle the hint. Dialog callbacks (onEnter, onExit,
 * onResume) go back to a message folder or pop the view, and deletion waits for the confirmation
 * dialog.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ChatScreen extends BaseScreen implements DialogListener, SelectionListener {
	private final static int STATE_NORMAL = 1;
	private final static int STATE_FORWARD = 2;

	/**
	 * type selects the menu, the title prefix and the text source, and it is also passed to
	 * RecordStorage and showMessageFolder.
	 */
	private int type, state;
	private Message message;
	private Vector contacts;
	private ChoiceList contactList;
	/**
	 * Text resolved while the normal state is built; the forward list sends this same value.
	 */
	private String text;
	private boolean readOnly;
	private RosterContact currentContact;
	/**
	 * -1 means no return screen, so the back softkey and deletion fall back to folder 8.
	 */
	private int returnScreen = -1;

	public ChatScreen(int type, Message message, boolean readOnly) {
		super();
		this.type = type;
		this.message = message;
		state = STATE_NORMAL;
		this.readOnly = readOnly;
		updateHint();
		refreshScreenContent();
	}

	/**
	 * Lets back and delete return to a given folder instead of folder 8; this constructor always
	 * makes the screen editable (readOnly false).
	 */
	public ChatScreen(int type, Message message, int returnScreen) {
		this(type, message, false);
		this.returnScreen = returnScreen;
	}

	private void updateHint() {
		switch (state) {
		case STATE_NORMAL:
			hintVisible = false;
			break;
		case STATE_FORWARD:
			hintVisible = true;
			break;
		}
	}

	private void refreshScreenContent() {
		switch (state) {
		case STATE_FORWARD:
			// The scroller is created on the first entry into forward mode and then reused;
			// onIncrement and onDecrement read its height, so they rely on it already existing.
			if (notice == null) notice = new Scroller(1, titleFont, softkeyHeight, this);
			notice.setFocused(true);
			break;
		default:
			if (notice != null) notice.setFocused(false);
			break;
		}
	}

	private void clearCommands() {
		setMenuEntries((MenuItem[]) (null));
	}

	/**
	 * Builds the menu for types 1 to 4; any other type passes null, the same value clearCommands
	 * uses.
	 */
	public void refresh() {
		MenuItem[] menuItems = null;
		switch (type) {
		case 1:
			menuItems = new MenuItem[] { 
					new MenuItem(1, "R\u00e9pondre", null, true, true), 
					new MenuItem(2, "Suivant"),
					new MenuItem(), 
					new MenuItem(3, "Supprimer") 
			};
			break;
		case 2:
			menuItems = new MenuItem[] {
					new MenuItem(2, "Suivant"), 
					new MenuItem(),
					new MenuItem(3, "Supprimer") 
			};
			break;
		case 3:
			menuItems = new MenuItem[] { 
					new MenuItem(3, "Supprimer") 
			};
			break;
		case 4:
			menuItems = new MenuItem[] { 
					new MenuItem(1, "R\u00e9pondre", null, true, true),
					new MenuItem(), 
					new MenuItem(3, "Supprimer") 
			};
			break;
		}
		setMenuEntries(menuItems);
	}

	public void resetContent() {
		String title;
		// The title is the body prefixed by "Buzz-" for type 3 or "Message-" otherwise, cut to the
		// screen width in the softkey font.
		if (type == 3) 
			title = TextUtils.truncateText(softkeyFont, screenWidth, 
					"Buzz-" + message.body + "");
		else
			title = TextUtils.truncateText(softkeyFont, screenWidth, 
					"Message-" + message.body + "");
		setTitle(title);
		switch (state) {
		case STATE_NORMAL:
			addComponent(new WrappedText(0, 20, 4, 0, 2, 2, this, message.date + " " + message.time, softkeyFont));
			// Types 4 and 7 skip the stored text lookup; type 4 builds a missed-call sentence from
			// the body, and type 7 keeps whatever text already holds.
			if ((type != 4) && (type != 7)) {
				text = RecordStorage.getMessageText(type, message.type);
			} else if (type == 4) {
				text = "\u00ab " + message.body + " \u00bb a essay\u00e9 de vous appeler.";
			}
			if (text != null) {
				addComponent(new WrappedText(0, 20, 8, 4, 2, 2, this, text, titleFont));
			}
			refresh();
			break;
		case STATE_FORWARD:
			contacts = app.getSortedContacts(false);
			if (contacts != null) {
				contactList = new ChoiceList(screenWidth, contentHeight, 4, this, 1, titleFont);
				contactList.setHeader("\u00c0 qui voulez-vous transf\u00e9rer ce message ?", titleFont);
				// Drop the sender and contacts of other services
				int p = 0;
				// Filters in place: p advances only when a contact is kept, because
				// removeElementAt shifts the next one into slot p. For [sender, B, C of another
				// service] the loop ends with [B].
				while (p < contacts.size()) {
					RosterContact contact = (RosterContact) contacts.elementAt(p);
					if (!contact.equalsJid(message.from) && contact.serviceType.equals("quabedor")) {
						p++;
						continue;
					}
					contacts.removeElementAt(p);
				}
				if (contacts.size() > 0) {
					// Items are built in the filtered Vector's order, so checked index p in
					// onLeftSoftkey maps straight to contacts.elementAt(p).
					String[] items = new String[contacts.size()];
					for (int i = 0, pSize = contacts.size(); i < pSize; i++) {
						items[i] = ((RosterContact) contacts.elementAt(i)).displayName;
					}
					addComponent(contactList);
					contactList.setItems(items);
					setLeftLabel("Envoyer");
				} else {
					addComponent(new WrappedText(0, 20, 8, 0, 2, 2, this, 
							"Il n\u2019y a aucun contact \u00e0 qui vous pouvez transf\u00e9rer ce message.", 
							titleFont));
					hintVisible = false;
				}
			} else {
				addComponent(new WrappedText(0, 20, 8, 0, 2, 2, this, 
						"Il n\u2019y a aucun contact \u00e0 qui vous pouvez transf\u00e9rer ce message.", 
						titleFont));
				hintVisible = false;
			}
			// Forward mode shows no menu entries; its actions come through the softkeys.
			clearCommands();
			break;
		}
		setRightLabel("Pr\u00e9c\u00e9dent");
	}

	public void paintContent(Graphics g) {}

	public boolean onKey(int keyCode, int keyType) {
		return false;
	}

	/**
	 * Menu dispatch: 1 opens the contact submenu, 2 switches to forward mode, 3 asks to confirm
	 * deletion, and 11 to 14 come from that submenu.
	 */
	public void onShow(MenuItem command) {
		switch (command.id) {
		case 1:
			RosterContact contact = app.findContact(message.from);
			// A sender who is not in the roster gets a temporary contact built from the sender id
			// and the body, so the submenu still has something to act on.
			if (contact == null) {
				contact = new RosterContact(message.from, message.body, null, null, 
						0, null);
			}
			showContactMenu(contact, command);
			break;
		case 2:
			state = STATE_FORWARD;
			refreshScreenContent();
			updateHint();
			close();
			break;
		case 3:
			// Deletion is deferred: the dialog calls back into onEnter with this screen as the
			// listener.
			app.showConfirm(7, null, 
					"Voulez-vous supprimer ce message ?", this);
			break;
		
		// Menu items for Contact
		case 11:
		case 12:
		case 13:
		case 14:
			contact = app.findContact(message.from);
			if (contact == null) {
				contact = new RosterContact(message.from, message.body, null, null,
						0, null);
			}
			currentContact = contact;
			app.getCallController().setSelection(currentContact);
			app.getCallController().clearSelection();
			handleContactCommand(command);
			break;
		}
	}

	/**
	 * Entries are always made in the order chat, call, message, buzz, and each is enabled from the
	 * contact's capabilities; the chat label changes when the open conversation screen already
	 * holds this contact.
	 */
	public void showContactMenu(RosterContact contact, MenuItem item) {
		boolean allowCall = contact.isVoiceCapable();
		boolean allowChat = false;
		String chatLabel = "D\u00e9marrer une discussion";
		ConversationScreen screen = app.getChatScreen();
		if (screen != null) {
			allowChat = screen.containsItem(contact);
			if (allowChat) chatLabel = "Continuer la discussion";
		}
		// isMessageable receives whether a conversation already exists, and its result replaces
		// allowChat.
		allowChat = contact.isMessageable(allowChat);
		boolean allowMessage = contact.isQuabedorReachable();
		boolean allowBuzz = contact.isQuabedorOnline();
		MenuItem[] commands = new MenuItem[4];
		{
			int p = 0;
			commands[p++] = new MenuItem(12, chatLabel, null, allowChat, false);
			commands[p++] = new MenuItem(11, "Appeler", null,allowCall, false);
			commands[p++] = new MenuItem(13, "Envoyer un message", null, allowMessage, false);
			commands[p++] = new MenuItem(14, "Buzz", null,allowBuzz, false);
		}
		showSubMenuLabeled(commands, item, contact.displayName);
	}

	/**
	 * Each contact command sets a ChatCallController action code before resolveTarget: chat 1,
	 * message 2, call 3, buzz 4. Message also sets pendingAction to 3.
	 */
	protected void handleContactCommand(MenuItem command) {
		switch (command.id) {
		case 12:
			ChatCallController.setActionType(1);
			app.getCallController().resolveTarget();
			break;
		case 11:
			ChatCallController.setActionType(3);
			app.getCallController().resolveTarget();
			break;
		case 13:
			pendingAction = 3;
			ChatCallController.setActionType(2);
			app.getCallController().resolveTarget();
			break;
		case 14:
			ChatCallController.setActionType(4);
			app.getCallController().resolveTarget();
			break;
		}
	}

	/**
	 * onExit and onResume behave alike: in forward mode they open the folder for this message
	 * type, doing nothing for type 3; otherwise they pop the view.
	 */
	public void onExit(int type) {
		if (state == STATE_FORWARD) {
			if (this.type != 3) {
				app.showMessageFolder(this.type);
			}
		} else app.popView();
	}

	public void onResume(int type) {
		if (state == STATE_FORWARD) {
			if (this.type != 3) {
				app.showMessageFolder(this.type);
			}
		} else app.popView();
	}

	/**
	 * The parameter shadows the field. 2 is the value passed to showConfirm for the send notices,
	 * so that case only leaves the screen; other values, such as the 7 of the delete prompt,
	 * delete the message and go to returnScreen or folder 8.
	 */
	public void onEnter(int type) {
		if (type == 2) {
			if (state == STATE_FORWARD) {
				app.showMessageFolder(this.type);
			} else
				app.popView();
		} else {
			RecordStorage.deleteMessage(this.type, message.type);
			if (returnScreen == -1) {
				app.showMessageFolder(8);
			} else {
				app.showMessageFolder(returnScreen);
			}
		}
	}

	public void onLeftSoftkey() {
		if (state == STATE_FORWARD) {
			// With nothing checked, nothing is sent and a notice is shown instead.
			if (contactList.countChecked() == 0) {
				app.showConfirm(2, null, "Aucun contact n\u2019est s\u00e9lectionn\u00e9.",
								this);
			} else {
				boolean checkedItems[] = contactList.getChecked();
				// Sends the message text to each checked contact as its own private message, then
				// shows a single confirmation.
				for (int p = 0; p < checkedItems.length; p++) {
					if (checkedItems[p]) {
						app.getNetworkManager().sendPrivateMessage(
								((RosterContact) contacts.elementAt(p)).jid, text);
					}
				}
				app.showConfirm(2, null, "Votre message a \u00e9t\u00e9 envoy\u00e9.", this);
			}
		}
	}

	public void onRightSoftkey() {
		// Back from forward mode returns this same screen to the normal state; otherwise read-only
		// screens advance to the next view and the others go back to a folder.
		if (state == STATE_FORWARD) {
			state = STATE_NORMAL;
			refreshScreenContent();
			updateHint();
			close();
		} else {
			if (readOnly) {
				app.showNextView();
			} else {
				if (returnScreen == -1) {
					app.showMessageFolder(8);
				} else {
					app.showMessageFolder(returnScreen);
				}
			}
		}
	}

	public void onSelect() {}

	/**
	 * Only the forward state wraps around.
	 */
	public boolean canWrapAround() {
		if (state == STATE_NORMAL)
			return false;
		return true;
	}

	public synchronized void onIncrement() {
		// Grows the view by the notice scroller's height and resets the list scroll so the
		// selection is visible again.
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
	 * Jumps to the list entry whose name TextUtils.findIdByName matches to filter; a result of -1
	 * changes nothing.
	 */
	public synchronized void onSelect(String filter) {
		if (contactList != null) {
			String[] items = contactList.getItemsFromSelection();
			if (items != null) {
				int index = TextUtils.findIdByName(items, filter);
				if (index != -1) {
					contactList.setSelectedIndex(index);
					contactList.scrollToSelected();
					app.repaint();
				}
			}
		}
	}

	protected int getScrollOffset() {
		// In forward mode the scroll metrics come from the contact list, and are 0 when no list
		// was created.
		if (state == STATE_FORWARD) {
			if (contactList != null)
				return contactList.getScrollOffset();
			return 0;
		} else
			return super.getScrollOffset();
	}

	protected int getTotalHeight() {
		if (state == STATE_FORWARD) {
			if (contactList != null)
				return contactList.getContentHeight();
			return 0;
		} else
			return super.getTotalHeight();
	}
}
