/*
 * Turns the user's chat, message, group-chat and call actions on roster contacts and groups into
 * prompts and network requests, then reacts to the dialogs, text input and IQ replies that follow.
 * The int state records which flow is running (1 contact message, 2 group message, 3 chat, 4 group
 * call, 5 single call), and onResult, onEnter and onStanza use it to decide what the next event
 * means. The expected order is setActionType, setSelection, resolveTarget, then dispatchAction,
 * either directly or through the resource menu and selectCandidate. Several fields are static, so
 * every instance shares the current contact, group, dial number, action type and candidates.
 */
package unnamed;

import com.quabedor.Quabedor;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * It hands itself as the listener to the main controller's dialogs, text inputs and popups and to
 * the network manager, so the replies to its own requests come back through its callbacks.
 */
public class ChatCallController implements ScreenListener, DialogListener, StanzaListener, KeyHandler {
	private MainController mainController;
	
	/**
	 * Set by each entry point before its dialog opens: 1 contact message, 2 group message, 3 chat,
	 * 4 group call, 5 single call; 6 is also treated as a call state by onEnter and onStanza.
	 */
	private int state;
	
	/**
	 * Static, so the instance returned by getCallController sees the same targets that another
	 * instance stored.
	 */
	private static RosterContact currentContact;
	private static ContactGroup currentGroup;
	private static ContactGroup tempGroup;
	
	/**
	 * Phone number from the last call reply; dialPhone dials it and then sets it back to null.
	 */
	private static String dialNumber;
	
	/**
	 * Set once a reply carries a number to dial; with dialog code 7 it makes onExit send a cancel
	 * and onEnter start dialing.
	 */
	private static boolean callPending = false;
	/**
	 * Chooses the screen shown after dialing: the chat screen when true, otherwise the next view.
	 */
	private boolean withCall = false;
	
	/**
	 * Copied from the call reply and sent back unchanged in the cancel request if the user
	 * declines.
	 */
	private String callerId = null;
	private String callerName = null;
	private String callId = null;
	private String callDisplayName = null;
	private String callExtra = null;
	private boolean internationalCall = false;
	private boolean groupCall = false;
	/**
	 * Parallel arrays: index i of the numbers goes with index i of the service types; they are
	 * kept only for a group-call cancel.
	 */
	private String[] groupCallNumbers;
	private String[] groupCallTypes;
	
	protected RosterContact selectedContact;
	protected ContactGroup selectedGroup;
	/**
	 * Raw item from setSelection; resolveTarget treats any object that is not a RosterContact as a
	 * ContactGroup.
	 */
	protected Object selection;
	
	/**
	 * Selects the dispatchAction branch: 1 chat, 2 message, 3 call, 4 buzz.
	 */
	private static int actionType;
	/**
	 * Resources of the selected contact that can take the action; menu item 25+i stands for
	 * element i.
	 */
	private static Vector candidates;
	
	/**
	 * True when the selected group is the last entry of the main controller's group list; that
	 * entry gets its own contact actions.
	 */
	protected boolean isLastMember;
	
	/**
	 * Default Constructor.
	 */
	public ChatCallController() {
		mainController = MainController.getInstance();
	}
	
	/**
	 * The message is stored locally before it is sent, then a type-3 confirm is shown; with state
	 * 1, onEnter answers it with showNextView.
	 */
	public void sendContactMessage(RosterContact contact, String body) {
		state = 1;
		
		RecordStorage.saveMessage(
			2, 
			new Message(0, contact.jid, contact.displayName, null, true), 
			body
		);
		
		mainController.getNetworkManager().sendPrivateMessage(contact.getFullJid(), body);
		
		mainController.showConfirm(3, null, "Votre message a été envoyé.", this);
	}
	
	public void sendGroupMessage(ContactGroup group, String body) {
		state = 2;
		
		Vector members = group.getAllContacts();
		
		// Example: an unregistered label with one member stores that member's jid and name; with
		// two or more it stores "group" and "Plusieurs contacts".
		String jid = "group";
		String name;
		
		if (mainController.getGroup(group.label) != null) {
			name = "Groupe "+group.label;
			
		} else {
			if (members.size() > 1) {
				name = "Plusieurs contacts";
				
			}  else {
				// only one person...
				RosterContact contact = (RosterContact) members.elementAt(0);
						
				jid = contact.jid;
				name = contact.displayName;
			}
		}
		
		RecordStorage.saveMessage(
			2, 
			new Message(0, jid, name, null, true), 
			body
		);
		
		// The network recipients are the full jids of all members, in group order, whatever name
		// was stored above.
		String[] jids = new String[members.size()];
		
		for (int i = 0; i < jids.length; i++) {
			jids[i] = ((RosterContact) members.elementAt(i)).getFullJid();
		}
		
		mainController.getNetworkManager().sendMultiUserMessage(jids, body);
		
		mainController.showConfirm(3, null, "Votre message a été envoyé.", this);
	}
	
	/**
	 * The entry is opened and the text is added to the chat screen before it is sent over the
	 * network.
	 */
	public void sendChatMessage(RosterContact contact, String body) {
		mainController.showEntry(contact);
		mainController.getChatScreen().addSystemMessage(body);
				
		mainController.getNetworkManager().sendChatMessage(contact, body, 11, true);
	}
	
	/**
	 * Entering the room is asynchronous: onStanza gets the instant-room result, then invites the
	 * members of currentGroup into tempGroup's room.
	 */
	public void joinGroupChat(ContactGroup group) {
		currentGroup = group;
		
		mainController.getNetworkManager().setMessageListener(this);
		mainController.showProgressDialog(1, null, null, "Entrée dans le groupe de discussion en cours...", this, null);
		
		// A fresh group with the same label and unique name stands for the room while the request
		// is in flight.
		tempGroup = new ContactGroup(group.label);
		tempGroup.setUniqueName(group.uniqueName);
		
		mainController.getNetworkManager().sendEnterRoom(tempGroup.uniqueName, mainController.getAccount().name, true, null);
	}
	
	/**
	 * The request goes out only for a contact whose availability is 2; the reply comes back to
	 * onStanza as a call result with the number to dial.
	 */
	public void startCall(RosterContact contact, boolean isProtocolEnabled) {
		withCall = isProtocolEnabled;
		groupCall = false;
		
		state = 5;
		currentContact = contact;
		
		mainController.getNetworkManager().setMessageListener(this);
		
		if (currentContact.availability == 2) {
			mainController.getNetworkManager().setMessageListener(this);
			mainController.showProgressDialog(
				1, 
				null, 
				null,
				"Création de l’appel à « "+contact.displayName+" » en cours...",
				this, 
				null
			);
			
			mainController.getNetworkManager().sendPresenceFor(contact.getFullJid(), contact.serviceType);
			
		} else {
			mainController.showConfirm(3, null, "« " + currentContact.displayName + " » n’est plus en ligne.", this);
		}
	}
	
	/**
	 * Group calls invite the voice-capable members plus any extra phone numbers; the reply is
	 * handled in onStanza like a single call.
	 */
	public void startGroupCall(ContactGroup group, String[] nonGroupMembers, boolean isProtocolEnabled) {
		withCall = isProtocolEnabled;
		groupCall = true;
		// A group call has its own state, so a message state (1, 2) left by an earlier action
		// does not turn its call prompts into a plain return.
		state = 4;
		
		mainController.showProgressDialog(1, null, "Appel en cours...","Création de l’appel au groupe « "+group.label+" » en cours...", this, null);
		mainController.getNetworkManager().setMessageListener(this);
		
		// only contacts that could receive a voice call
		Vector members = TextUtils.filterItems(group.getAllContacts(), true, 
				new String[] {ChatClient.voiceNamespace, ChatClient.voiceRelayNamespace}, true
		);
		
		// Example: 2 voice-capable members and 1 extra number give length 3; indexes 0–1 hold bare
		// jids with their service types and index 2 holds the number with type "tel".
		int length1 = 0, length2 = 0;
		if (members != null && members.size() > 0) {
			length1 = members.size();
		}
		
		if (nonGroupMembers != null && nonGroupMembers.length > 0) {
			length2 = nonGroupMembers.length;
		}
		
		int length = length1+length2;
		// With no recipients at all, no update request is sent.
		if (length > 0) {
			String[] numbers = new String[length];
			String[] services = new String[length];
			
			RosterContact contact;
			
			for (int i = 0; i < length1; i++) {
				contact = (RosterContact) members.elementAt(i);
				
				numbers[i] = RosterContact.getBareJid(contact.jid);
				services[i] = contact.serviceType;
			}
			
			for (int i = 0; i < length2; i++) {
				numbers[length1+i] = nonGroupMembers[i];
				services[length1+i] = "tel";
			}
			
			groupCallNumbers = numbers;
			groupCallTypes = services;
			mainController.getNetworkManager().sendAddressBookUpdate(numbers, services);
		}
	}
	
	/**
	 * Signals state 5 to the main controller, then asks the platform to dial the stored number as
	 * a tel: URI.
	 */
	private void dialPhone() {
		mainController.handleStateChange(5);
		
		try {
			Quabedor.getInstance().platformRequest("tel:"+dialNumber);
			
		} catch (ConnectionNotFoundException e) {
			// here we can also show an error message ...
		}
		
		// Cleared even when the platform request fails, so a stale number is never dialed again.
		dialNumber = null;
	}
	
	/**
	 * Opens a text input of up to 250 characters; its text comes back through onResult, where
	 * state 2 sends it to currentGroup.
	 */
	public void promptGroupMessage(ContactGroup group) {
		state = 2;
		currentGroup = group;
		
		mainController.showTextInput(
			null, this, "Message de groupe à "+group.label, null, 250, 0, true, null, null, SmileyText.hasSmileys()
		);
	}
	
	/**
	 * Same as the group prompt but for one contact, and without smileys; state 1 routes the result
	 * to sendContactMessage.
	 */
	public void promptContactMessage(RosterContact contact) {
		state = 1;
		currentContact = contact;
		
		mainController.showTextInput(
			null, this, "Message à "+contact.displayName, null, 250, 0, true, null, null, false
		);
	}
	
	/**
	 * State 3 routes the entered text to sendChatMessage, which opens the conversation entry.
	 */
	public void promptChat(RosterContact contact) {
		state = 3;
		currentContact = contact;
		
		mainController.showTextInput(
			null, this, "Discuter avec "+contact.displayName, null, 250, 0, true, null, null, SmileyText.hasSmileys()
		);
	}
	
	public void onResume(int type) {
		mainController.popView();
	}
	
	/**
	 * Leaving a dialog with a pending call (code 7) or declining a call prompt (36, 37) sends a
	 * cancel; the view is popped in every case.
	 */
	public void onExit(int code) {
		if ((code == 7 && callPending) || code == 36 || code == 37) {
			// send them cancel ...
			if (groupCall) {
				mainController.getNetworkManager().sendCancelCallMulti(callerId, callerName, callId, groupCallNumbers, groupCallTypes);
				
				// Cleared after the cancel so a later single call does not reuse them.
				groupCallNumbers = null;
				groupCallTypes = null;
				
			} else {
				mainController.getNetworkManager().sendCancelCall(callerId, callerName, callId, callDisplayName, callExtra);
			}
		}
		
		mainController.popView();
	}
	
	/**
	 * States 1 and 2 only move to the next view; in call states, confirming a pending call (7) or
	 * any call prompt (36, 37) ends the session by dialing.
	 */
	public void onEnter(int code) {
		if (state == 1 || state == 2) {
			mainController.showNextView();
			
		} else if ((state == 4 || state == 5 || state == 6) &&
				   code == 7 && callPending) {
			endCallSession();
			
		} else {
			if (code == 36 || code == 37) {
				endCallSession();
				
			} else {
				mainController.showNextView();
			}
		}
	}
	
	/**
	 * The view is popped before dialing, and dialPhone plays the ready-to-call signal (state 5), so
	 * the call prompt is gone before the platform dialer takes over.
	 */
	private void endCallSession() {
		mainController.popView();

		dialPhone();
		
		if (withCall) {
			withCall = false;
			mainController.showChatScreen();
			
		} else {
			mainController.showNextView();
		}
	}
	
	/**
	 * Handles incoming IQ stanzas for calls and group chats.
	 *
	 * @param node the node object
	 * @param packetType type of the packet
	 */
	public void onStanza(XmlNode node, int packetType) {
		if (node instanceof IqStanza) {
			IqStanza iq = (IqStanza) node;
			
			// Packet type 4 is handled as an error reply: known error type/condition pairs get a
			// fixed text in call states 5 and 6, and any other state uses the stanza's own error
			// text.
			if (packetType == 4) {
				String errorText = null;
				
				// check for special errors ...
				if (state == 5) {
					if (StanzaFactory.parseErrorType(iq) == 3 && StanzaFactory.parseErrorCondition(iq) == 12) {
						errorText = "L’appel ne peut pas être transmis. Votre ami(e) ne peut actuellement pas recevoir d’appels vocaux.";
					}
					
				} else if (state == 6) {
					if (StanzaFactory.parseErrorType(iq) == 1 && StanzaFactory.parseErrorCondition(iq) == 11) {
						errorText = "La fonctionnalité Quabedor Out est toujours en cours de test, de sorte que seul les appels locaux soient activés ! Toutes les fonctionnalités seront disponibles une fois le test effectué !";
						
					} else if (StanzaFactory.parseErrorType(iq) == 3 && StanzaFactory.parseErrorCondition(iq) == 12) {
						errorText = "Le numéro que vous avez essayé d’appeler est incorrect.";
					}
					
				} else {
					errorText = StanzaFactory.parseErrorText(iq);
				}
				
				// A call-state error that matches no known pair leaves errorText null and shows
				// the generic message.
				if (errorText != null) {
					mainController.showMessageDialog(errorText, true, false);
					
				} else {
					mainController.showMessageDialog("Une erreur inconnue s’est produite.", true, false);
				}
				
			} else if (StanzaFactory.isBuzzResultRp(iq)) {
				// A call result that carries a phone number means the call can go ahead; the
				// details are stored for a later dial or cancel.
				dialNumber = StanzaFactory.getRpPhone(iq);
				String result = StanzaFactory.getRpResponse(iq);
				
				if (dialNumber != null && dialNumber.length() > 0) {
					callPending = true;
					
					callerId = StanzaFactory.getRpInitiator(iq);
					callerName = StanzaFactory.getRpType(iq);
					callId = iq.getAttribute("id");
					callDisplayName = StanzaFactory.getRpRecipient(iq);
					callExtra = StanzaFactory.getRpRecipientType(iq);
					
					internationalCall = StanzaFactory.isRpDirect(iq);
					
					// Long-distance replies always ask first with code 7; otherwise the user
					// setting hideCallNotice dials at once without a prompt.
					if (StanzaFactory.isRpLongDistance(iq)) {
						mainController.showConfirm(7, null, "Attention !\n\nAucun point d’accès local Quabedor Voice n’est encore disponible !\nSi vous continuez, votre opérateur vous facturera les minutes internationales écoulées.\n\nVoulez-vous continuer ?", this);
						
					} else {
						if (mainController.getDefaultEntry().hideCallNotice) {
							endCallSession();
							
						} else {
							RosterContact contact = null;
							
							if (!groupCall) {
								// In state 6 there is no roster contact, so a temporary RosterContact
								// built from the recipient name is shown in the prompt; group
								// calls show none.
								if (state != 6) {
									contact = currentContact;
									
								} else {
									// create a temporary contact ...
									contact = new RosterContact(callDisplayName, null, null, null, 0, null);
								}
							}
							
							// ask the user ...							
							if (internationalCall) {
								mainController.showConfirm(37, contact, "Appeler "+dialNumber+" ?", this);
								
							} else {
								mainController.showConfirm(36, contact, "Appeler "+dialNumber+" ?", this);
							}
							
							contact = null;
						}
					}
					
				} else if (result != null) {
					if (result.equals("reject") || result.equals("cancel")) {
						mainController.showConfirm(
							3, 
							null, 
							groupCall ? "Vos contacts n’ont pas pu répondre à votre appel." : ""+currentContact.displayName+" n’a pas pu répondre à votre appel.",
							this
						);
						
					} else if (result.equals("accept")) {
						if (StanzaFactory.isRpCallback(iq)) {
							mainController.showConfirm(
								3, 
								null, 
								"Pour démarrer la conversation, Quabedor va vous rappeler. Veuillez patienter...",
								this
							);
						}
					}
				}
				
			} else if (StanzaFactory.isInstantRoomResult(iq)) {
				// Only the members that pass the filter are invited; their plain jids go to the
				// room created from tempGroup.
				Vector contacts = TextUtils.filterItems(currentGroup.getAllContacts(), true, null, true);
				int length = contacts.size();
				
				String[] jids = new String[length];
				
				for (int i = 0; i < length; i++) {
					jids[i] = ((RosterContact) contacts.elementAt(i)).jid;
				}
				
				mainController.showEntry(tempGroup);
				mainController.popView();
				
				mainController.getNetworkManager().sendRoomInvitation(tempGroup.uniqueName, jids);
			}
		}
	}
	
	/**
	 * Empty or null text sends nothing, but the text box is released in every case.
	 */
	public void onResult(String body) {
		if (body != null && body.length() > 0) {
			if (state == 1) {
				sendContactMessage(currentContact, body);
				
			} else if (state == 2) {
				sendGroupMessage(currentGroup, body);
				
			} else if (state == 3) {
				sendChatMessage(currentContact, body);
			} 
		}
		
		mainController.releaseTextBox();
	}
	
	/**
	 * Splits the selection into a contact or group and decides whether the user must first pick
	 * one of the contact's resources.
	 */
	public void resolveTarget() {
		if (selection instanceof RosterContact) {
			selectedContact = (RosterContact) selection;
			selectedContact.setResource(null);
			
		} else {
			selectedGroup = (ContactGroup) selection;
			
			Vector groups = mainController.getGroups();
			// Example: with 5 groups, a selection at index 4 sets isLastMember to true.
			isLastMember = groups.indexOf(selectedGroup) == (groups.size() - 1);
		}
		
		// Buzz, groups, a turned-off locationChoice and calls all dispatch at once; only an online
		// contact (availability 2) with several eligible resources gets a menu.
		if (actionType == 4 || selectedGroup != null || !mainController.getDefaultEntry().locationChoice) {
			dispatchAction();
			
		} else if (actionType == 3) {
			dispatchAction();
			
		} else if (selectedContact.availability == 2) {
			candidates = null;
			Vector addresses = selectedContact.getResources();
			int length = addresses.size();
			
			if (length > 0) {
				candidates = new Vector();
				
				for (int i = 0; i < length; i++) {
					addCandidate(addresses, i);
				}
				
				// With zero or one candidate there is nothing to choose, so the action runs with
				// the resource cleared above.
				if (candidates.size() > 1) {
					showOptionsMenu(candidates.size(), selectedContact);
					
				} else {
					dispatchAction();
				}
				
			} else {
				dispatchAction();
			}
			
		} else {
			dispatchAction();
		}
	}
	
	/**
	 * Example: menu item 26 selects candidates element 1, whose name becomes the contact's
	 * resource.
	 */
	public void selectCandidate(int number) {
		// menu item ids start at 25
		ContactResource contact = (ContactResource) candidates.elementAt(number - 25);
		selectedContact.setResource(contact.name);
		
		dispatchAction();
	}
	
	/**
	 * Each case uses whichever of selectedContact and selectedGroup is set; with neither set,
	 * nothing happens.
	 */
	protected void dispatchAction() {
		switch (actionType) {
			case 1:
				ContactGroup instant;
				boolean chatOpen = false;
				
				ConversationScreen chat = mainController.getChatScreen();
				
				if (selectedContact != null) {
					// An already open conversation is shown again; otherwise the chat prompt is
					// opened, provided the contact accepts messages.
					if (chat != null) {
						chatOpen = chat.containsItem(selection);
					}
					
					if (selectedContact.isMessageable(chatOpen)) {
						if (chatOpen) {
							mainController.showEntry(selection);
							
						} else {
							mainController.getCallController().promptChat(selectedContact);
						}	
					}
					
				} else if (selectedGroup != null) {
					instant = null;
					
					if (chat != null) {
						// An open group chat is found on the chat screen by the group's label.
						instant = (ContactGroup) chat.findById(selectedGroup.label);
						chatOpen = instant != null;
					}
					
					if (isLastMember) {
						mainController.showContactAction(8, (RosterContact)null);
						
					} else {
						if (chatOpen) {
							mainController.showEntry(instant);
							
						} else {
							mainController.getCallController().joinGroupChat(selectedGroup);
						}
					}
				}
				
				break;
				
			case 2:
				if (selectedContact != null) { 
					mainController.getCallController().promptContactMessage(selectedContact);
					
				} else if (selectedGroup != null) {
					if (isLastMember) {
						mainController.showContactAction(7, (RosterContact)null);
						
					} else {
						mainController.getCallController().promptGroupMessage(selectedGroup);
					}
				}				
				
				break;
				
			case 3:
				if (selectedContact != null) {
					// Single calls need an active profile; otherwise the user is asked to register
					// a number, with the main controller handling the answer.
					if (mainController.getProfileStore().active) {
						mainController.getCallController().startCall(selectedContact, false);
						
					} else {
						mainController.showProgressDialog(
								43, 
								null,
								null, 
								"Vous ne pouvez pas appeler, car vous n’avez pas encore enregistré votre numéro de téléphone.\nVoulez-vous le faire maintenant ?", 
								mainController, 
								null
						);
					}
					
				} else if (selectedGroup != null) {
					if (isLastMember) {
						mainController.showContactAction(9, (RosterContact)null);

					} else {
						// Example: a priority of 6 allows 5 contacts, so a group with 6
						// voice-capable members gets the limit notice instead of a call.
						int size = mainController.getProfileStore().priority - 1;
						
						// only voice-capable contacts
						if (TextUtils.filterItems(selectedGroup.getAllContacts(), true, 
								new String[] {ChatClient.voiceNamespace, ChatClient.voiceRelayNamespace}, 
								true
							).size() > size) {
							String text = String.valueOf(size);
							
							mainController.showConfirm(
									3, 
									null, 
									"Un maximum de " + text + " contacts peuvent être invités dans un appel de groupe.", 
									this
								);
							
						} else {
							mainController.getCallController().startGroupCall(selectedGroup, null, false);
						}
					}
				}
				
				break;
				
			case 4:
				mainController.showBuzz(selectedContact);
				break;
		}
	}
	
	/**
	 * A resource qualifies when its priority is 2 and its count is 0 or 1; for calls it must also
	 * list one of the two voice namespaces.
	 */
	private void addCandidate(Vector jids, int index) {
		ContactResource contact = (ContactResource) jids.elementAt(index);
		
		if (contact.priority == 2 && 
			(contact.count == 0 || contact.count == 1) &&
			(actionType != 3 || (
				contact.containsText(ChatClient.voiceNamespace) || 
				contact.containsText(ChatClient.voiceRelayNamespace)
			))
		) {				
			candidates.addElement(contact);
		}
	}
	
	public void setSelection(Object item) {
		selection = item;
	}
	
	public void clearSelection() {
		selectedGroup = null;
		selectedContact = null;
	}
	
	public Vector getCandidates() {
		return candidates;
	}
	
	public static void setActionType(int type) {
		actionType = type;
	}
	
	/**
	 * Item ids are 25 plus the candidate's index, and the label and icon follow the first feature
	 * group the resource lists: mobile, PC or web.
	 */
	public void showOptionsMenu(int count, RosterContact contact) {
		MenuItem[] groupItems = new MenuItem[count];
		
		ContactResource contact3;
		
		for (int i = 0; i < count; i++) {
			contact3 = (ContactResource) mainController.getCallController().getCandidates().elementAt(i);
			
			if (contact3.containsText(ChatClient.midpFeature) || 
				contact3.containsText(ChatClient.mobileFeature)) {
				
				groupItems[i] = new MenuItem(25+i, "À: Portable", mainController.getMediaHelper().loadImage("resourcemobile"), true, false);
				
			} else if (contact3.containsText(ChatClient.windowsFeature) || 
				   contact3.containsText(ChatClient.pcFeature)) {
				
				groupItems[i] = new MenuItem(25+i, "À: "+contact3.name, mainController.getMediaHelper().loadImage("resourcepc"), true, false);
				
			} else if (contact3.containsText(ChatClient.wapFeature) || 
					   contact3.containsText(ChatClient.webFeature)) {
					
				groupItems[i] = new MenuItem(25+i, "À: Quabedor Web", mainController.getMediaHelper().loadImage("resourceweb"), true, false);
			}
		}
		
		mainController.getDisplayedScreen().pushDialog(PopUp.createText(groupItems, this, mainController.getDisplayedScreen(), "Options-"+contact.displayName+""));
	}
	
	/**
	 * Menu items without an arrow close every open menu and dialog before the choice is handled.
	 */
	public void onScreenChanged(MenuItem item) {
		if (!item.hasArrow()) {
			mainController.getDisplayedScreen().clearMenus();
			mainController.getDisplayedScreen().clearDialogs();
		}
		
		// Only ids 25–27 map to candidates, so at most the first three resources can be picked
		// from the menu.
		switch (item.id) {
			case 25:
			case 26:
			case 27:
				selectCandidate(item.id);
		}
	}
	
	public void onScrollDown(int index) {
		// nothing to do here
	}
	
	public void onScrollUp(int index) {
		// nothing to do here
	}
}
