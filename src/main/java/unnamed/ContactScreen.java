/*
 * One screen serving several user-profile and user-search views, chosen by an integer mode. Modes
 * 2, 9 and 10 edit the user's own profile, 3 asks for a search term, 4 lists search results, and 5
 * to 8 show a contact's profile read-only. resetContent builds the components for the mode and
 * refresh sets the softkey labels; softkeys, selection and popup callbacks then dispatch on the
 * same mode. A search shows a progress dialog, makes this screen the network listener and sends a
 * request; onStanza turns the reply into a new mode 4 screen through the app, or into a message
 * dialog.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ContactScreen extends BaseScreen implements DialogListener, StanzaListener {
   /**
    * Drives every switch below; onRightSoftkey in mode 4 changes it to 3 before closing.
    */
   private int mode;
   /**
    * Form components are created only by buildProfileForm or buildSearchForm, so they stay null in
    * the other modes.
    */
   private TextFieldItem searchField;
   private TextFieldItem countryField;
   private TextFieldItem cityField;
   private TextFieldItem regionField;
   private TextFieldItem dayField;
   private TextFieldItem monthField;
   private TextFieldItem yearField;
   private ChoiceItem maleChoice;
   private ChoiceItem femaleChoice;
   private ChoiceItem unspecifiedChoice;
   /**
    * A UserProfile in modes 2 and 5 to 10 and a Vector of ContactSearchResult in mode 4, cast
    * without checks by the build and action methods.
    */
   private Object data;
   private boolean hasMore;
   private ChoiceList resultList;
   /**
    * Static so the term typed on the mode 3 screen is still there when a later mode 4 screen asks
    * for the next page.
    */
   private static String lastSearchTerm;
   /**
    * Paging numbers shown in the mode 4 header; buildContactResults compares them to pick the
    * header format.
    */
   private int pageNumber;
   private int shownCount;
   private int totalCount;
   /**
    * Built from the result picked in onSelect; onShow reads it when a popup item is chosen.
    */
   private RosterContact selectedContact;

   public ContactScreen(int mode, Object data, boolean hasMore) {
      this(mode, data, hasMore, 0, 0, 0);
   }

   /**
    * Defaults are set and then overwritten by the arguments; hint visibility is set here, but
    * components are built only when resetContent runs.
    */
   public ContactScreen(int mode, Object data, boolean hasMore, int pageNumber, int shownCount, int totalCount) {
      this.hasMore = false;
      this.pageNumber = 0;
      this.shownCount = 0;
      this.totalCount = 0;
      this.mode = mode;
      this.data = data;
      this.hasMore = hasMore;
      this.pageNumber = pageNumber;
      this.shownCount = shownCount;
      this.totalCount = totalCount;
      this.initHintVisible();
   }

   /**
    * The hint shows in every mode except 5 to 8, including modes not listed.
    */
   private void initHintVisible() {
      switch(this.mode) {
      case 2:
      case 9:
      case 10:
         this.hintVisible = true;
         return;
      case 3:
         this.hintVisible = true;
         return;
      case 4:
         this.hintVisible = true;
         return;
      case 5:
      case 6:
      case 7:
      case 8:
         this.hintVisible = false;
         return;
      default:
         this.hintVisible = true;
      }
   }

   /**
    * A mode outside 2 to 10 adds no components, yet refresh still runs.
    */
   public void resetContent() {
      switch(this.mode) {
      case 2:
      case 9:
      case 10:
         this.buildProfileForm();
         break;
      case 3:
         this.buildSearchForm();
         break;
      case 4:
         this.buildContactResults();
         break;
      case 5:
      case 6:
      case 7:
      case 8:
         this.buildProfileView();
      }

      this.refresh();
   }

   /**
    * Read-only profile for modes 5 to 8; data must be a UserProfile holding a contact.
    */
   private void buildProfileView() {
      UserProfile profile = (UserProfile)this.data;
      String title = profile.contact.getDisplayName();
      Object unused = null;
      this.setTitle(TextUtils.truncateText(this.softkeyFont, this.screenWidth, title));
      unused = null;
      String birthDate = "-";
      // The date shows only when day, month and year are all non-blank; the month is one-based, so
      // "3" becomes index 2 for getMonthName, giving day, month name and year joined by dashes. A
      // non-numeric month leaves the dash.
      if (!TextUtils.isBlank(profile.birthDay) && !TextUtils.isBlank(profile.birthMonth) && !TextUtils.isBlank(profile.birthYear)) {
         try {
            birthDate = profile.birthDay + "-" + MediaPlayerHelper.getMonthName(Integer.parseInt(profile.birthMonth) - 1) + "-" + profile.birthYear;
         } catch (NumberFormatException e) {
            ;
         }
      }

      // Each field appears as a label in the softkey font followed by its value in the title font.
      this.addComponent(new WrappedText(0, 20, 4, 0, 2, 2, this, "Date de naissance", this.softkeyFont));
      this.addComponent(new WrappedText(0, 20, 2, 0, 2, 2, this, birthDate, this.titleFont));
      // Each remaining field falls back to a dash placeholder when blank.
      String value = "-";
      if (!TextUtils.isBlank(profile.gender)) {
         value = UserProfile.genderLabel(profile.gender);
      }

      this.addComponent(new WrappedText(0, 20, 6, 0, 2, 2, this, "Sexe", this.softkeyFont));
      this.addComponent(new WrappedText(0, 20, 2, 0, 2, 2, this, value, this.titleFont));
      value = "-";
      if (!TextUtils.isBlank(profile.country)) {
         value = profile.country;
      }

      this.addComponent(new WrappedText(0, 20, 6, 0, 2, 2, this, "Pays", this.softkeyFont));
      this.addComponent(new WrappedText(0, 20, 2, 0, 2, 2, this, value, this.titleFont));
      value = " - ";
      if (!TextUtils.isBlank(profile.region)) {
         value = profile.region;
      }

      this.addComponent(new WrappedText(0, 20, 6, 0, 2, 2, this, "R\u00e9gion/\u00c9tat/Province", this.softkeyFont));
      this.addComponent(new WrappedText(0, 20, 2, 0, 2, 2, this, value, this.titleFont));
      value = " - ";
      if (!TextUtils.isBlank(profile.locality)) {
         value = profile.locality;
      }

      this.addComponent(new WrappedText(0, 20, 6, 0, 2, 2, this, "Ville", this.softkeyFont));
      this.addComponent(new WrappedText(0, 20, 2, 0, 2, 2, this, value, this.titleFont));
   }

   /**
    * Editable profile form for modes 2, 9 and 10, prefilled from the UserProfile in data.
    */
   private void buildProfileForm() {
      String title = "Mon profil";
      Object unused = null;
      this.setTitle(TextUtils.truncateText(this.softkeyFont, this.screenWidth, title));
      unused = null;
      UserProfile profile = (UserProfile)this.data;
      this.addComponent(new WrappedText(0, 20, 4, 0, 2, 2, this, "Votre date de naissance", this.softkeyFont));
      Object unusedAfterLabel = null;
      // Each field is kept in a member because validateDate and submitProfile read it back later.
      this.dayField = new TextFieldItem(0, 20, 4, 2, 2, 2, this, this.titleFont, 2, 2, "Jour  (1-31)", this.softkeyFont);
      this.dayField.setText(profile.birthDay);
      this.addComponent(this.dayField);
      this.monthField = new TextFieldItem(0, 20, 2, 2, 2, 2, this, this.titleFont, 2, 2, "Mois (1-12)", this.softkeyFont);
      this.monthField.setText(profile.birthMonth);
      this.addComponent(this.monthField);
      this.yearField = new TextFieldItem(0, 20, 2, 2, 2, 2, this, this.titleFont, 2, 4, "Ann\u00e9e", this.softkeyFont);
      this.yearField.setText(profile.birthYear);
      this.addComponent(this.yearField);
      this.addComponent(new WrappedText(0, 20, 6, 0, 2, 2, this, "Sexe", this.softkeyFont));
      Object unusedAfterGender = null;
      // The three gender choices start checked from the stored code; onSelect later calls
      // enforceSingleSelection to uncheck the other two.
      this.unspecifiedChoice = new ChoiceItem(0, 20, 1, 0, 2, 2, this, this.titleFont, 2, "N\u2019indiquez rien");
      this.unspecifiedChoice.setChecked(UserProfile.isUnknownGender(profile.gender));
      this.addComponent(this.unspecifiedChoice);
      this.maleChoice = new ChoiceItem(0, 20, 1, 0, 2, 2, this, this.titleFont, 2, "Masculin");
      this.maleChoice.setChecked(UserProfile.matchesGender(profile.gender, true));
      this.addComponent(this.maleChoice);
      this.femaleChoice = new ChoiceItem(0, 20, 1, 0, 2, 2, this, this.titleFont, 2, "F\u00e9minin");
      this.femaleChoice.setChecked(UserProfile.matchesGender(profile.gender, false));
      this.addComponent(this.femaleChoice);
      this.countryField = new TextFieldItem(0, 20, 2, 2, 2, 2, this, this.titleFont, 0, 60, "Pays", this.softkeyFont);
      this.countryField.setText(profile.country);
      this.addComponent(this.countryField);
      this.regionField = new TextFieldItem(0, 20, 2, 2, 2, 2, this, this.titleFont, 0, 60, "R\u00e9gion/\u00c9tat/Province", this.softkeyFont);
      this.regionField.setText(profile.region);
      this.addComponent(this.regionField);
      this.cityField = new TextFieldItem(0, 20, 2, 2, 2, 2, this, this.titleFont, 0, 60, "Ville", this.softkeyFont);
      this.cityField.setText(profile.locality);
      this.addComponent(this.cityField);
      Object unusedAtEnd = null;
   }

   /**
    * Mode 3 form: a prompt and one text field whose content startSearch sends.
    */
   private void buildSearchForm() {
      String title = "Recherche d\u2019un utilisateur";
      Object unused = null;
      this.setTitle(TextUtils.truncateText(this.softkeyFont, this.screenWidth, title));
      unused = null;
      this.addComponent(new WrappedText(0, 20, 6, 0, 2, 2, this, "Veuillez saisir (une partie du) nom d\u2019utilisateur que vous recherchez.", this.titleFont));
      Object unusedAfterLabel = null;
      this.searchField = new TextFieldItem(0, 20, 2, 0, 2, 2, this, this.titleFont, 0, 32, "Nom d\u2019utilisateur", this.softkeyFont);
      this.addComponent(this.searchField);
   }

   /**
    * Data must be a Vector of ContactSearchResult; its order matches the list indexes used by
    * onSelect.
    */
   private void buildContactResults() {
      String title = "Contacts trouv\u00e9s";
      Object unused = null;
      this.setTitle(TextUtils.truncateText(this.softkeyFont, this.screenWidth, title));
      unused = null;
      Vector results = (Vector)this.data;
      Image icon = this.app.getMediaHelper().loadImage("nimbuzzonline");
      this.resultList = new ChoiceList(this.screenWidth, this.contentHeight, 4, this, icon, icon, this.titleFont);
      String[] texts;
      // Format 4 (page and shown count) is used when shown equals total with a single result;
      // format 6 adds the total when more exist or several are shown. Example: shown 20 of total
      // 57 uses format 6, shown 1 of 1 with one result uses format 4. Shown above total, or no
      // results, leaves no header.
      if (this.shownCount == this.totalCount && results.size() == 1) {
         texts = new String[]{Integer.toString(this.pageNumber), Integer.toString(this.shownCount)};
         this.resultList.setHeader(PromptText.format(4, texts), this.titleFont);
      } else if (this.shownCount < this.totalCount || this.shownCount == this.totalCount && results.size() > 1) {
         texts = new String[]{Integer.toString(this.pageNumber), Integer.toString(this.shownCount), Integer.toString(this.totalCount)};
         this.resultList.setHeader(PromptText.format(6, texts), this.titleFont);
      }

      this.addComponent(this.resultList);
      texts = new String[results.size()];
      int i = 0;

      // Each result's displayName becomes the label at the same index.
      for(int size = results.size(); i < size; ++i) {
         texts[i] = ((ContactSearchResult)results.elementAt(i)).displayName;
      }

      this.resultList.setItems(texts);
      title = null;
      unused = null;
      icon = null;
   }

   public void paintContent(Graphics g) {
   }

   public boolean onKey(int keyCode, int gameAction) {
      return false;
   }

   /**
    * Popup callback, active only in mode 4: item 2 sends a contact request and item 3 stores the
    * contact with the app then requests its profile, both for the selectedContact that onSelect
    * set before opening the popup. Other modes and ids do nothing.
    */
   public void onShow(MenuItem item) {
      switch(this.mode) {
      case 4:
         switch(item.id) {
         case 2:
            this.app.addContactRequest(this.selectedContact.jid);
            return;
         case 3:
            this.app.setProfileContact(this.selectedContact);
            this.app.requestProfile(this.selectedContact.jid, 2);
            return;
         default:
            return;
         }
      default:
      }
   }

   /**
    * Left softkey per mode: validate and send the profile form, start a search, fetch the next
    * page when more exist, or, in modes 6 and 8, go back and then send a contact request for the
    * profile's contact. Modes 5 and 7 have no left action, matching refresh, which gives them no
    * left label.
    */
   public void onLeftSoftkey() {
      switch(this.mode) {
      case 2:
      case 9:
      case 10:
         this.validateDate();
         break;
      case 3:
         this.startSearch();
         break;
      case 4:
         if (this.hasMore) {
            this.loadMoreResults();
         }
         break;
      case 6: {
         UserProfile profile = (UserProfile)this.data;
         this.app.returnToProfile();
         this.app.addContactRequest(profile.contact.jid);
         break;
      }
      case 8: {
         UserProfile profile = (UserProfile)this.data;
         this.app.returnToChooser();
         this.app.addContactRequest(profile.contact.jid);
         break;
      }
      }

   }

   /**
    * Sends when all three date fields are blank; otherwise the trimmed values go through
    * TextUtils.isValidDate, and a false result shows an error dialog with nothing sent.
    */
   private void validateDate() {
      String day = this.dayField.getText();
      String month = this.monthField.getText();
      String year = this.yearField.getText();
      if (TextUtils.isBlank(day) && TextUtils.isBlank(month) && TextUtils.isBlank(year)) {
         this.submitProfile();
      } else if (TextUtils.isValidDate(day.trim(), month.trim(), year.trim())) {
         this.submitProfile();
      } else {
         this.app.showMessageDialog("La date que vous avez saisie n\u2019est pas valable.", true, false);
      }

   }

   /**
    * Gender comes only from the male and female checks through genderCode; the unspecified choice
    * is not read. The request type is 5 for mode 2, 7 for mode 9 and 6 for mode 10.
    */
   private void submitProfile() {
      UserProfile profile = new UserProfile(this.dayField.getText(), this.monthField.getText(), this.yearField.getText(), UserProfile.genderCode(this.maleChoice.isChecked(), this.femaleChoice.isChecked()), this.countryField.getText(), this.regionField.getText(), this.cityField.getText());
      int requestType = 5;
      switch(this.mode) {
      case 9:
         requestType = 7;
         break;
      case 10:
         requestType = 6;
      }

      this.app.sendProfile(profile, requestType);
      Object unused = null;
   }

   /**
    * Rejects blank or whitespace-only input; otherwise stores the untrimmed term in the static
    * field and requests the first page with direction 0 and no after value.
    */
   private void startSearch() {
      if (this.searchField.getText().trim().equals("")) {
         this.app.showMessageDialog("Veuillez saisir un terme de recherche.", true, false);
      } else {
         lastSearchTerm = this.searchField.getText();
         this.startSearchRequest(lastSearchTerm, 0, null);
      }

   }

   /**
    * Back action per mode. Mode 4 drops its list and switches itself to mode 3 before closing, so
    * getScrollOffset and getTotalHeight fall back to the base class; the other modes delegate
    * navigation to the app.
    */
   public void onRightSoftkey() {
      switch(this.mode) {
      case 2:
         this.app.showNextView();
         break;
      case 3:
         this.app.showNextView();
         break;
      case 4:
         this.resultList = null;
         this.mode = 3;
         this.initHintVisible();
         this.close();
         break;
      case 5:
         this.app.showNextView();
         break;
      case 6:
         this.app.returnToProfile();
         break;
      case 7:
         this.app.returnToContactAction();
         break;
      case 8:
         this.app.returnToChooser();
         break;
      case 9:
         this.app.finishProfile();
         break;
      case 10:
         this.app.showNextView();
      }

   }

   /**
    * In modes 2, 9 and 10 this keeps the gender choices exclusive (mode 3 reaches
    * enforceGenderChoice but nothing happens there); in mode 4 it opens an action popup titled
    * with the highlighted result's contact.
    */
   public void onSelect() {
      switch(this.mode) {
      case 2:
      case 3:
      case 9:
      case 10:
         this.enforceGenderChoice();
         return;
      case 4:
         this.app.setProfileScreen(this);
         if (this.resultList != null) {
            int selected = this.resultList.getSelectedIndex();
            ContactSearchResult result = (ContactSearchResult)((Vector)this.data).elementAt(selected);
            // The contact is built from the result's jid alone; the popup title and the profile
            // check use the fields this constructor fills in.
            this.selectedContact = new RosterContact(result.jid, null, null, "none", 8, null);
            // Viewing the profile is offered only for the service type "quabedor".
            boolean canShowProfile = this.selectedContact.serviceType.equals("quabedor");
            this.pushDialog(PopUp.createText(new MenuItem[]{new MenuItem(2, "Ajouter \u00e0 la liste des contacts", null, true, false), new MenuItem(3, "Afficher le profil de l\u2019utilisateur", null, canShowProfile, false)}, this, this, this.selectedContact.displayName));
            Object unused = null;
         }
         break;
      case 5:
      case 6:
      case 7:
      case 8:
      }

   }

   private void enforceGenderChoice() {
      switch(this.mode) {
      case 2:
      case 9:
      case 10:
         this.enforceSingleSelection(this.maleChoice, this.femaleChoice, this.unspecifiedChoice);
         break;
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      }

   }

   /**
    * When one item reports isSelected, the other two are unchecked; items are tested in the order
    * first, second, third, so the earliest selected one wins. Null items are skipped and nothing
    * changes when none is selected.
    */
   private void enforceSingleSelection(ChoiceItem first, ChoiceItem second, ChoiceItem third) {
      if (first != null && first.isSelected()) {
         if (second != null) {
            second.setChecked(false);
         }

         if (third != null) {
            third.setChecked(false);
         }
      } else if (second != null && second.isSelected()) {
         if (first != null) {
            first.setChecked(false);
         }

         if (third != null) {
            third.setChecked(false);
         }
      } else if (third != null && third.isSelected()) {
         if (first != null) {
            first.setChecked(false);
         }

         if (second != null) {
            second.setChecked(false);
         }
      }

   }

   /**
    * Sets softkey labels per mode; in mode 4 the left label is cleared when hasMore is false, and
    * onLeftSoftkey does nothing then either.
    */
   public void refresh() {
      switch(this.mode) {
      case 2:
      case 9:
      case 10:
         this.setLeftLabel("OK");
         this.setRightLabel("Annuler");
         break;
      case 3:
         this.setLeftLabel("Rechercher");
         this.setRightLabel("Pr\u00e9c\u00e9dent");
         break;
      case 4:
         if (this.hasMore) {
            this.setLeftLabel("Plus...");
         } else {
            this.setLeftLabel(null);
         }

         this.setRightLabel("Pr\u00e9c\u00e9dent");
         break;
      case 5:
      case 7:
         this.setRightLabel("Pr\u00e9c\u00e9dent");
         break;
      case 6:
      case 8:
         this.setRightLabel("Pr\u00e9c\u00e9dent");
         this.setLeftLabel("Ajouter un contact \u00e0 partir du profil");
      }

   }

   /**
    * While a result list exists, scrolling and total height come from the list rather than from
    * the screen's own components.
    */
   protected int getScrollOffset() {
      return this.resultList != null ? this.resultList.getScrollOffset() : super.getScrollOffset();
   }

   protected int getTotalHeight() {
      return this.resultList != null ? this.resultList.getContentHeight() : super.getTotalHeight();
   }

   public void keyPressed(int keyCode, int gameAction) {
      super.keyPressed(keyCode, gameAction);
   }

   /**
    * Requests the next page with direction 1, passing the static lastSearchTerm and the last shown
    * result's displayName as the after value; for results A, B, C the request carries C.
    */
   private void loadMoreResults() {
      Vector results = (Vector)this.data;
      if (results != null) {
         ContactSearchResult last = (ContactSearchResult)results.elementAt(results.size() - 1);
         if (last != null) {
            String after = last.displayName;
            this.startSearchRequest(lastSearchTerm, 1, after);
         }
      }
   }

   /**
    * The listener is set before sending so the reply reaches onStanza; the progress dialog uses id
    * 1, which onExit and onResume use to clear the listener again.
    */
   public void startSearchRequest(String term, int direction, String after) {
      this.app.showProgressDialog(1, null, null, "Recherche de contacts en cours...", this, null);
      this.app.getNetworkManager().setMessageListener(this);
      this.app.getNetworkManager().sendContactSearch(term, direction, after);
   }

   /**
    * Only IqStanza replies are handled. Type 4 is an error: a search-result error goes through
    * errorMessageFor, which also pops the progress view, and other errors use the parsed text or a
    * generic message. Any other type that is a search result is displayed.
    */
   public void onStanza(XmlNode node, int type) {
      if (node instanceof IqStanza) {
         IqStanza iq = (IqStanza)node;
         if (type == 4) {
            String message = null;
            if (StanzaFactory.isSearchContactsResult(iq)) {
               message = this.errorMessageFor(iq);
            } else {
               message = StanzaFactory.parseErrorText(iq);
               if (message == null) {
                  message = "Une erreur inconnue s\u2019est produite.";
               }
            }

            if (message != null) {
               this.app.showMessageDialog(message, true, false);
            }
         } else if (StanzaFactory.isSearchContactsResult(iq)) {
            this.showSearchResults(iq);
         }
      }

   }

   /**
    * Builds the next mode 4 screen from a search reply; more, first, last and total stay false and
    * zero when parsing fails or no results come back.
    */
   public void showSearchResults(IqStanza iq) {
      Vector results = StanzaFactory.parseContactSearchResults(iq);
      boolean more = false;
      int first = 0;
      int last = 0;
      int total = 0;
      if (results != null) {
         XmlNode query = iq.getQuery();
         // Position codes 0 and 4 set the more flag passed to showProfileScreen; every other code
         // leaves it false.
         switch(StanzaFactory.parseRsmPosition(query, results.size())) {
         case 0:
         case 4:
            more = true;
            break;
         default:
            break;
         }

         if (results.size() > 0) {
            // first comes from the reply and last from the result count: first 21 with 20 results
            // gives last 40; total is the count the reply reports.
            int[] range = StanzaFactory.parseRsmCountRange(query);
            first = range[0];
            last = first - 1 + results.size();
            total = range[1];
         }
      }

      // The progress view is popped in both outcomes; a missing or empty result list shows a "no
      // contacts found" message instead of a new screen.
      this.app.popView();
      if (results != null && results.size() > 0) {
         this.app.showProfileScreen(4, results, false, more, first, last, total);
      } else {
         this.app.showMessageDialog("Aucun contact trouv\u00e9.", false, false);
      }

   }

   /**
    * Pops the progress view, then maps error condition 10 to the "no contacts found" text; other
    * conditions use the reply's error text or a generic fallback, so the result is never null.
    */
   private String errorMessageFor(IqStanza iq) {
      this.app.popView();
      String message;
      if (StanzaFactory.parseErrorCondition((XmlNode)iq) == 10) {
         message = "Aucun contact trouv\u00e9.";
      } else {
         message = StanzaFactory.parseErrorText(iq);
         if (message == null) {
            message = "Une erreur inconnue s\u2019est produite.";
         }
      }

      return message;
   }

   /**
    * Dialog callback: id 49 only pops the current view.
    */
   public void onEnter(int id) {
      if (id == 49) {
         this.app.popView();
      }

   }

   /**
    * For id 1, the progress dialog from startSearchRequest, the stanza listener is cleared before
    * popping, so a late reply no longer reaches this screen.
    */
   public void onExit(int id) {
      if (id == 1) {
         this.app.getNetworkManager().setMessageListener((StanzaListener)null);
         this.app.popView();
      }

   }

   /**
    * Same handling as onExit for id 1.
    */
   public void onResume(int id) {
      if (id == 1) {
         this.app.getNetworkManager().setMessageListener((StanzaListener)null);
         this.app.popView();
      }

   }
}
