/*
 * Lists the messages of one inbox folder, chosen by folder: 1 text, 2 sent, 3 buzz, 4 missed
 * calls, 5 invitation requests, 6 file notifications, 7 voice messages and 8 all together.
 * resetContent loads the folder's messages into a MessageListBox, and refresh sets the menu;
 * picking another folder from the submenu sets folder and calls close(). Delete commands set
 * confirmingClear and open a confirm dialog answered in onEnter, which clears storage, answers
 * invitation requests on the server and updates the list. The constructor registers the screen as
 * the network manager's notification listener, so onIndex can refresh it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MessageListScreen extends BaseScreen implements DialogListener,
      IndexListener {
   /**
    * Current folder id, 1 to 8 as titled in resetContent; folder 5 reads the pending request queue
    * instead of record storage, and 8 gathers all entries from the app.
    */
   private int folder;
   /**
    * Messages in display order; the list's selected index is used directly as an index into this
    * Vector.
    */
   private Vector messages;
   private MessageListBox messageList;
   /**
    * True after a delete-all command and false after a single delete, telling onEnter which one
    * the confirmation was for.
    */
   private boolean confirmingClear;
   private boolean readOnly;
   private RosterContact selectedChat;

   public MessageListScreen(int id, boolean readOnly) {
      this.folder = id;
      this.readOnly = readOnly;
      this.app.getNetworkManager().setNotificationListener(this);
   }

   /**
    * Folders other than sent get five entries: folder submenu, show all, a blank, delete and
    * delete all; the sent folder gets only the two deletes. With no messages only the submenu and
    * show-all are set, and folders 8 and 2 get no new entries.
    */
   public void refresh() {
      if (messages != null && messages.size() > 0) {
         int count = 2;

         if (folder != 2) {
            count = 5;
         }

         int index = 0;
         MenuItem[] items = new MenuItem[count];

         if (folder != 2) {
            items[index++] = new MenuItem(4, "faire apparaître", null, true,
                  true);
            items[index++] = new MenuItem(11, "Afficher tout", null, true,
                  false);
            items[index++] = new MenuItem();
         }

         items[index++] = new MenuItem(1, "Supprimer");
         items[index++] = new MenuItem(2, " Supprimer tout");
         this.setMenuEntries(items);
      } else if (folder != 8 && folder != 2) {
         MenuItem[] items = new MenuItem[2];
         items[0] = new MenuItem(4, "faire apparaître", null, true, true);
         items[1] = new MenuItem(11, "Afficher tout", null, true, false);
         this.setMenuEntries(items);
      }
   }

   public void resetContent() {
      String folderName = "";
      String info = "";
      switch (this.folder) {
      case 1:
         folderName = "Boîte de réception (Messages Texte)";
         break;
      case 2:
         folderName = "Messages envoyés";
         break;
      case 3:
         folderName = "Boîte de réception (Messages Buzz)";
         break;
      case 4:
         folderName = "Boîte de réception (Appels manqués)";
         break;
      case 5:
         folderName = "Boîte de réception (Demandes d’invitation)";
         break;
      case 6:
         folderName = "Boîte de réception (Notifications du stockage des fichiers)";
         break;
      case 7:
         folderName = "Boîte de réception (Messages vocaux)";
         break;
      case 8:
         folderName = "Boîte de réception (Tout)";
      default:
      }
      this.setTitle(TextUtils.truncateText(this.softkeyFont, this.screenWidth,
            folderName));
      // Folder 8 takes all entries from the app, folder 5 converts the pending request queue (null
      // when there is none, so no list is added), and the others load the folder's records from
      // storage and sort them with Message.sortedCopy.
      if (this.folder == 8) {
         this.messages = this.app.collectAllEntries();
         this.addMessageList();
      } else if (this.folder != 5) {
         this.messages = Message.sortedCopy(RecordStorage.loadMessages(
               this.folder, false));
         this.addMessageList();
      } else {
         Vector contacts = MainController.getPendingQueue();
         if (contacts != null) {
            this.messages = Message.fromContacts(contacts);
         } else {
            this.messages = null;
         }
         this.addMessageList();
      }
   }

   /**
    * Adds the list only when messages exist, but always refreshes the menu and sets the back
    * label.
    */
   private void addMessageList() {
      if (this.messages != null) {
         this.messageList = new MessageListBox(this.screenWidth,
               this.contentHeight, this, this.folder);
         this.messageList.setMessages(this.messages);
         this.addComponent(this.messageList);
      }
      this.refresh();
      this.setRightLabel("Précédent");
   }

   public void paintContent(Graphics g) {
   }

   public boolean onKey(int key, int type) {
      return false;
   }

   public void onShow(MenuItem item) {
      switch (item.id) {
      case 1: {
         this.confirmingClear = false;

         // The question depends on the entry's viewType: missed call, contact request, voice
         // message and file entries each get their own text, the last two noting that the stored
         // file itself stays.
         int selected = this.messageList.getSelectedIndex();
         Message message = (Message) this.messages.elementAt(selected);
         String msg = "Voulez-vous supprimer ce message ?";

         if (message.viewType == 4) {
            msg = "Voulez-vous supprimer cette entrée d’appel manqué ?";
         } else if (message.viewType == 5) {
            msg = "Voulez-vous supprimer cette nouvelle demande de contact ?";
         } else if (message.viewType == 7) {
            msg = "Voulez-vous supprimer cette notification de message vocal? Le message vocal lui-même ne sera PAS supprimé! Pour supprimer ce message vocal, ouvrez votre galerie en ligne dans le menu principal.";
         } else if (message.viewType == 6) {
            msg = "Voulez-vous supprimer cette notification? Le fichier lui-même ne sera PAS supprimé! Pour supprimer ce fichier, ouvrez votre galerie en ligne dans le menu principal";
         }

         this.app.showConfirm(7, null, msg, this);
         break;
      }
      case 2:
         this.confirmingClear = true;

         // The delete-all question is chosen by folder in the same way.
         String msg2 = "Voulez-vous supprimer tous les messages ?";
         if (this.folder == 4) {
            msg2 = "Voulez-vous supprimer liste d’appels manqués ?";
         } else if (this.folder == 5) {
            msg2 = "Voulez-vous supprimer toutes les nouvelles demandes de contact ?";
         } else if (this.folder == 7) {
            msg2 = "Voulez-vous supprimer toutes les notifications de message vocal ?";
         } else if (this.folder == 6) {
            msg2 = "Voulez-vous supprimer les notifications sur tous les fichiers? Les fichiers eux-mêmes ne seront PAS supprimés! Pour supprimer ces fichiers, ouvrez votre galerie en ligne dans le menu principal.";
         } else if (this.folder == 8) {
            msg2 = "Voulez- vous effacer tous les messages?";
         }

         this.app.showConfirm(7, null, msg2, this);
         break;

      // Opens the folder submenu; its ids 5 to 10 map to folders in the cases below, for example 9
      // (voice) sets folder 7 and 10 (files) sets folder 6.
      case 4:
         String label = "faire apparaître";
         int up = 0;

         MenuItem items[] = new MenuItem[6];
         up = 0;
         items[up++] = new MenuItem(9, "Messages vocaux");
         items[up++] = new MenuItem(5, "Messages texte");
         items[up++] = new MenuItem(8, "Appels manqués");
         items[up++] = new MenuItem(6, "Messages Buzz");
         items[up++] = new MenuItem(10, "Fichiers reçus");
         items[up++] = new MenuItem(7, "Demandes d’invitation");

         this.showSubMenuLabeled(items, item, label);
         items = null;

         break;
      case 5: //Text messages
         this.folder = 1;
         this.close();
         break;
      case 6: //BUZZ
         this.folder = 3;
         this.close();
         break;
      case 7:
         this.folder = 5;
         this.close();
         break;
      case 8: //Appels manques
         this.folder = 4;
         this.close();
         break;
      case 9: //voicemails
         this.folder = 7;
         this.close();
         break;
      case 10: //Fichiers recus
         this.folder = 6;
         this.close();
         break;
      case 11: //Afficher tout
         this.folder = 8;
         this.close();
         break;

      case 13:
      case 14:
      case 15:
      case 16:
         // Commands 13 to 16 open a chat with the sender of the selected message. A sender with no
         // known contact gets a new RosterContact built from the sender and the body.
         int sel = this.messageList.getSelectedIndex();
         Message msg = (Message) this.messages.elementAt(sel);
         RosterContact selectedContact = this.app.findContact(msg.from);
         if (selectedContact == null) {
            selectedContact = new RosterContact(msg.from, msg.body, null, null, 0,
                  null);
         }
         // The chosen contact is set and then cleared on the call controller before
         // handleChatCommand picks the action type.
         this.selectedChat = selectedContact;
         this.app.getCallController().setSelection((Object) this.selectedChat);
         this.app.getCallController().clearSelection();
         this.handleChatCommand(item);
         break;

      default:
         break;
      }

   }

   /**
    * Maps each chat command to an action type for ChatCallController, 13 to 3, 14 to 1, 15 to 2
    * and 16 to 4, then asks the controller to resolve the target; only 15 also sets pendingAction
    * 3.
    */
   protected void handleChatCommand(MenuItem item) {

      switch (item.id) {
      case 13:
         ChatCallController.setActionType(3);
         this.app.getCallController().resolveTarget();
         break;
      case 14:
         ChatCallController.setActionType(1);
         this.app.getCallController().resolveTarget();
         break;
      case 15:
         this.pendingAction = 3;
         ChatCallController.setActionType(2);
         this.app.getCallController().resolveTarget();
         break;
      case 16:
         ChatCallController.setActionType(4);
         this.app.getCallController().resolveTarget();
         break;

      }

   }

   /**
    * Notification 1 refreshes the menu only while this screen is active, but flags unread messages
    * to the app in either case.
    */
   public void onIndex(int num) {
      if (num == 1) {
         if (this.isActive()) {
            this.refresh();
         }
         this.app.notifyUnread(true);
      }
   }

   public void onExit(int num) {
      this.app.popView();
   }

   public void onResume(int num) {
      this.app.popView();
   }

   /**
    * Runs after a confirm. Delete-all in folder 8 clears stores 3, 1, 6, 7 and 4 and then the list
    * and pending requests; folder 5 only runs clearAllMessages, as its requests live in the
    * pending queue; other folders clear their own store. A single delete removes a stored message
    * by viewType and type, or for a request sends presences 8 and 6 to the sender and drops the
    * queue entry at the same index. The list is then reset, the dialog popped, the menu refreshed
    * and the screen closed.
    */
   public void onEnter(int num) {
      if (this.confirmingClear) {
         if (this.folder == 8) {
            RecordStorage.clearStore(3);
            RecordStorage.clearStore(1);
            RecordStorage.clearStore(6);
            RecordStorage.clearStore(7);
            RecordStorage.clearStore(4);
            this.clearAllMessages();
         } else if (this.folder != 5) {
            RecordStorage.clearStore(this.folder);
            if (this.messages != null) {
               this.messages.removeAllElements();
            }
         } else {
            this.clearAllMessages();
         }
      } else if (this.messageList != null && this.messages != null) {
         int selected = this.messageList.getSelectedIndex();
         Message message = (Message) this.messages.elementAt(selected);
         if (message.viewType != 5) {
            RecordStorage.deleteMessage(message.viewType, message.type);
         } else {
            this.app.getNetworkManager()
                  .sendPresence(8, message.from, "0", 0);
            this.app.getNetworkManager().sendPresence(6, message.from, "0",
                  0);
            Vector preSavedContacts = MainController.getPendingQueue();
            if (preSavedContacts != null) {
               // The queue entry is removed at the list's index, which matches when folder 5 built
               // the list from this queue in its order.
               preSavedContacts.removeElementAt(selected);
            }
         }
         this.messages.removeElementAt(selected);
      }
      this.messageList.setMessages(this.messages);
      this.app.popView();
      this.refresh();
      this.close();
   }

   // Clears the shown messages and the pending contact requests,
   // answering each request on the server first.
   private void clearAllMessages() {
      int count = 0;
      if (this.messages != null) {
         for (int i = 0; i < this.messages.size(); i++) {
            Message msg = (Message) this.messages.elementAt(i);
            if (msg.viewType == 5) {
               this.app.getNetworkManager().sendPresence(8, msg.from, "0",
                     0);
               this.app.getNetworkManager().sendPresence(6, msg.from, "0",
                     0);
            }
         }
         this.messages.removeAllElements();
         Vector preSavedContacts = MainController.getPendingQueue();
         if (preSavedContacts != null) {
            preSavedContacts.removeAllElements();
         }
      }
   }

   public void onLeftSoftkey() {
   }

   public void onRightSoftkey() {
      this.app.showNextView();
   }

   public void onSelect() {
   }

   /**
    * Without a list, as when folder 5 has no pending queue, scrolling and height are both 0.
    */
   protected int getScrollOffset() {
      if (this.messageList == null) {
         return 0;
      }
      return this.messageList.getScrollOffset();
   }

   protected int getTotalHeight() {
      if (this.messageList == null) {
         return 0;
      }
      return this.messageList.getContentHeight();
   }

   /**
    * Keeps the list's available width and visible text length current on each tick.
    */
   public void tickAll() {
      if (this.messageList != null) {
         this.messageList.updateAvailableWidth();
         this.messageList.updateVisibleLength();
      }
   }
}
