/*
 * Builds and runs one settings screen whose content depends on the page type given to the
 * constructor: contact-list toggles, notification sliders, data counter, about info, connection
 * type, font sizes or camera resolution. resetContent adds the components and then sets softkey
 * labels through refresh. onSelect keeps option groups to one choice, and onLeftSoftkey copies the
 * widgets back into the settings entry from getDefaultEntry, running the result task when
 * something changed. Dialog callbacks and the stanza callback close the page after confirmations
 * or the roster sync. The player callback starts a capture thread once the test camera is running.
 */
package unnamed;

import com.quabedor.Quabedor;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public class SettingsPage extends BaseScreen
  implements DialogListener, StanzaListener, PlayerListener
{
  /**
   * Chooses the page: 1 contact list, 2 call, 3 chat and 4 message notifications, 5 data counter,
   * 6 about, 7 connection type, 8 fonts, 10 camera; any other value builds no content.
   */
  private int pageType;
  /**
   * Settings entry read by the build methods and written back in onLeftSoftkey and onStanza.
   */
  private AppSettings settings;
  /**
   * Set only on page 5; onEnter resets and saves it.
   */
  private TimedCounter dataCounter;
  /**
   * May be null; run after the left softkey when a stored value changed, and also just before the
   * contact-list sync starts.
   */
  private Task resultListener;
  private ChoiceItem contactsOfflineOption;
  private ChoiceItem sortByCommunityOption;
  private ChoiceItem autoCollapseGroupsOption;
  private ChoiceItem locationChoiceOption;
  private ChoiceItem storeContactsOnPhoneOption;
  private ChoiceItem hideChatRoomsOption;
  private ChoiceItem hideDirectoriesOption;
  private ChoiceItem socketOption;
  private ChoiceItem httpOption;
  private ChoiceItem webClientOption;
  private ChoiceItem plainConnectionOption;
  /**
   * Both sliders run from 0 to 10; the stored values are the slider value times 10 for sound and
   * times 200 for vibration.
   */
  private Gauge soundSlider;
  private Gauge vibrationSlider;
  private ChoiceItem smallContactFontOption;
  private ChoiceItem mediumContactFontOption;
  private ChoiceItem largeContactFontOption;
  private ChoiceItem smallMenuFontOption;
  private ChoiceItem mediumMenuFontOption;
  private ChoiceItem largeMenuFontOption;
  private ChoiceItem contactUsButton;
  /**
   * Parallel to resolutionValues: option i labels encoding i, and option 0 is always the default
   * entry. Encodings lacking width= or height= leave their slot null.
   */
  private ChoiceItem[] resolutionOptions;
  private String[] resolutionValues;
  private ChoiceItem testResolutionButton;
  /**
   * Set while a test shot is prepared in onSelect and cleared again when opening it fails.
   */
  Player cameraPlayer;
  /**
   * Taken from the camera player; stays null when the player offers no VideoControl.
   */
  VideoControl videoControl;

  /**
   * Reads the settings entry before any build method runs, since the build methods read
   * this.settings.
   */
  public SettingsPage(int paramInt, Task paramTask)
  {
    this.pageType = paramInt;
    this.resultListener = paramTask;
    this.settings = this.app.getDefaultEntry();
    updateHintVisibility();
  }

  /**
   * Only the three notification pages, 2, 3 and 4, hide the hint.
   */
  private void updateHintVisibility()
  {
    switch (this.pageType)
    {
    case 2:
    case 3:
    case 4:
      this.hintVisible = false;
      break;
    default:
      this.hintVisible = true;
    }
  }

  public void resetContent()
  {
    // Half the screen width is passed as the first constructor argument on the data-counter and
    // about pages, whose components use 17 (Graphics.TOP | HCENTER) as the second argument instead
    // of 20 (TOP | LEFT).
    int i = this.screenWidth / 2;
    switch (this.pageType)
    {
    case 1:
      buildContactListSettings();
      break;
    case 7:
      buildConnectionSettings();
      break;
    case 2:
    case 3:
    case 4:
      buildNotificationSettings();
      break;
    case 5:
      buildDataCounter(i);
      break;
    case 6:
      buildAbout(i);
      break;
    case 8:
      buildDisplaySettings();
      break;
    case 10:
      buildCameraSettings();
    }
    // Softkey labels are set after the components, for every page type, including types with no
    // builder.
    refresh();
  }

  private void buildDisplaySettings()
  {
    // Each page title is cut to the screen width using the softkey font.
    setTitle(TextUtils.truncateText(this.softkeyFont, this.screenWidth, "Param\u00e8tres d\u2019affichage"));
    // k is the saved application font size and i the menu font size, using 1 small, 2 medium, 3
    // large; the option with the matching number starts checked, and any other value leaves its
    // group unchecked.
    int k = MediaPlayerHelper.getFontSize();
    int i = MediaPlayerHelper.getMenuFontSize();
    WrappedText localWrappedText = new WrappedText(1, 20, 4, 0, 2, 2, this, "Taille de police de l\u2019application :", this.titleFont);
    addComponent(localWrappedText);
    this.smallContactFontOption = new ChoiceItem(0, 20, 1, 0, 2, 2, this, MediaPlayerHelper.smallFont, 2, "Petite");
    addComponent(this.smallContactFontOption);
    if (k == 1)
      this.smallContactFontOption.setChecked(true);
    this.mediumContactFontOption = new ChoiceItem(0, 20, 0, 0, 2, 2, this, MediaPlayerHelper.defaultFont, 2, "Moyenne");
    addComponent(this.mediumContactFontOption);
    if (k == 2)
      this.mediumContactFontOption.setChecked(true);
    this.largeContactFontOption = new ChoiceItem(0, 20, 0, 0, 2, 2, this, MediaPlayerHelper.largeFont, 2, "Grande");
    addComponent(this.largeContactFontOption);
    if (k == 3)
      this.largeContactFontOption.setChecked(true);
    WrappedText localWrappedText2 = new WrappedText(1, 20, 4, 0, 2, 2, this, "Taille de police du menu principal :", this.titleFont);
    addComponent(localWrappedText2);
    this.smallMenuFontOption = new ChoiceItem(0, 20, 1, 0, 2, 2, this, MediaPlayerHelper.smallFont, 2, "Petite");
    addComponent(this.smallMenuFontOption);
    if (i == 1)
      this.smallMenuFontOption.setChecked(true);
    this.mediumMenuFontOption = new ChoiceItem(0, 20, 0, 0, 2, 2, this, MediaPlayerHelper.defaultFont, 2, "Moyenne");
    addComponent(this.mediumMenuFontOption);
    if (i == 2)
      this.mediumMenuFontOption.setChecked(true);
    this.largeMenuFontOption = new ChoiceItem(0, 20, 0, 0, 2, 2, this, MediaPlayerHelper.largeFont, 2, "Grande");
    addComponent(this.largeMenuFontOption);
    if (i != 3)
      return;
    this.largeMenuFontOption.setChecked(true);
  }

  private void buildContactListSettings()
  {
    setTitle(TextUtils.truncateText(this.softkeyFont, this.screenWidth, "Param\u00e8tres de la liste de contacts"));
    // Each toggle is created unchecked and then set from its settings flag further down.
    this.contactsOfflineOption = new ChoiceItem(0, 20, 1, 0, 2, 2, this, this.titleFont, 1, "Masquer les contacts hors ligne");
    addComponent(this.contactsOfflineOption);
    this.sortByCommunityOption = new ChoiceItem(0, 20, 0, 0, 2, 2, this, this.titleFont, 1, "Trier par communaut\u00e9");
    addComponent(this.sortByCommunityOption);
    this.autoCollapseGroupsOption = new ChoiceItem(0, 20, 0, 0, 2, 2, this, this.titleFont, 1, "R\u00e9duire automatiquement les groupes");
    addComponent(this.autoCollapseGroupsOption);
    this.locationChoiceOption = new ChoiceItem(0, 20, 0, 0, 2, 2, this, this.titleFont, 1, "Activer le choix du lieu");
    addComponent(this.locationChoiceOption);
    this.storeContactsOnPhoneOption = new ChoiceItem(0, 20, 0, 0, 2, 2, this, this.titleFont, 1, "Stocker la liste des contacts sur le t\u00e9l\u00e9phone");
    addComponent(this.storeContactsOnPhoneOption);
    this.hideChatRoomsOption = new ChoiceItem(0, 20, 0, 0, 2, 2, this, this.titleFont, 1, "Masquer le groupe des salons de discussion");
    addComponent(this.hideChatRoomsOption);
    this.hideDirectoriesOption = new ChoiceItem(0, 20, 0, 0, 2, 2, this, this.titleFont, 1, "Masquer le groupe des r\u00e9pertoires");
    addComponent(this.hideDirectoriesOption);
    this.contactsOfflineOption.setChecked(this.settings.hideOfflineContacts);
    this.sortByCommunityOption.setChecked(this.settings.sortByCommunity);
    this.autoCollapseGroupsOption.setChecked(this.settings.autoCollapseGroups);
    this.locationChoiceOption.setChecked(this.settings.locationChoice);
    this.storeContactsOnPhoneOption.setChecked(this.settings.storeContactsOnPhone);
    this.hideChatRoomsOption.setChecked(this.settings.hideChatRooms);
    this.hideDirectoriesOption.setChecked(this.settings.hideDirectories);
  }

  private void buildNotificationSettings()
  {
    setTitle(TextUtils.truncateText(this.softkeyFont, this.screenWidth, "Param\u00e8tres de notification"));
    // The page type picks the label and which stored pair feeds the sliders. Integer division
    // turns stored values back into slider steps, so a stored volume of 75 shows as 7 and is saved
    // back as 70 on OK.
    String str = "";
    int j = 0;
    int k = 0;
    switch (this.pageType)
    {
    case 3:
      str = "Nouveau message de la discussion";
      j = this.settings.chatSoundVolume / 10;
      k = this.settings.chatVibration / 200;
      break;
    case 2:
      str = "Appel entrant";
      j = this.settings.callSoundVolume / 10;
      k = this.settings.callVibration / 200;
      break;
    case 4:
      str = "Nouveau message";
      j = this.settings.messageSoundVolume / 10;
      k = this.settings.messageVibration / 200;
    }
    WrappedText localWrappedText = new WrappedText(0, 20, 4, 0, 2, 2, this, str + ":", this.titleFont);
    addComponent(localWrappedText);
    // Both gauges have 10 steps; the last argument is true for sound and false for vibration.
    this.soundSlider = new Gauge(0, 20, 4, 2, 2, 2, this, this.titleFont, "Son", this.titleFont.getHeight(), 10, true);
    addComponent(this.soundSlider);
    this.soundSlider.setValue(j);
    this.vibrationSlider = new Gauge(0, 20, 4, 2, 2, 2, this, this.titleFont, "Vibration", this.titleFont.getHeight(), 10, false);
    addComponent(this.vibrationSlider);
    this.vibrationSlider.setValue(k);
  }

  private void buildDataCounter(int paramInt)
  {
    setTitle(TextUtils.truncateText(this.softkeyFont, this.screenWidth, "Compteur de donn\u00e9es"));
    // The counter object is kept in a field because onEnter resets it after the confirmation.
    this.dataCounter = this.app.getStatistics();
    WrappedText localWrappedText = new WrappedText(paramInt, 17, 4, 0, 2, 2, this, "Donn\u00e9es envoy\u00e9es et re\u00e7ues depuis", this.titleFont);
    addComponent(localWrappedText);
    localWrappedText = new WrappedText(paramInt, 17, 4, 0, 2, 2, this, TextUtils.formatDate(this.dataCounter.startTime) + " " + TextUtils.formatTime(this.dataCounter.startTime), this.softkeyFont);
    addComponent(localWrappedText);
    // The sent line shows the counter's total field and the received line its count field, each
    // followed by kB.
    String str = TextUtils.formatDecimal(this.dataCounter.total);
    localWrappedText = new WrappedText(0, 20, 16, 0, 2, 2, this, "Envoy\u00e9s : " + str + "" + " kB", this.titleFont);
    addComponent(localWrappedText);
    str = TextUtils.formatDecimal(this.dataCounter.count);
    localWrappedText = new WrappedText(0, 20, 4, 0, 2, 2, this, "Re\u00e7us : " + str + "" + " kB", this.titleFont);
    addComponent(localWrappedText);
  }

  private void buildAbout(int paramInt)
  {
    setTitle(TextUtils.truncateText(this.softkeyFont, this.screenWidth, "\u00c0 propos " + "Chatora"));
    // The wait icon goes through scaleImage with 6 and is added only when the result is not null.
    Object localObject = this.app.getMediaHelper().getWaitIcon();
    localObject = MediaPlayerHelper.scaleImage((Image)localObject, 6);
    if (localObject != null)
    {
      addComponent(new ImageTextItem(paramInt, 17, 10, 4, 0, 0, this, (Image)localObject));
    }
    WrappedText localWrappedText = new WrappedText(paramInt, 17, 4, 0, 2, 2, this, "Version:", this.softkeyFont);
    addComponent(localWrappedText);
    String str = "0.9.5";
    localWrappedText = new WrappedText(paramInt, 17, 2, 0, 2, 2, this, str, this.titleFont);
    addComponent(localWrappedText);
    str = "revision: " + "1942";
    localWrappedText = new WrappedText(paramInt, 17, 2, 0, 2, 2, this, str, this.titleFont);
    addComponent(localWrappedText);
    localWrappedText = new WrappedText(paramInt, 17, 4, 0, 2, 2, this, "Copyright:", this.softkeyFont);
    addComponent(localWrappedText);
    localWrappedText = new WrappedText(paramInt, 17, 2, 0, 2, 2, this, Quabedor.getInstance().getAppProperty("Copyright"), this.titleFont);
    addComponent(localWrappedText);
    localWrappedText = new WrappedText(paramInt, 17, 4, 0, 2, 2, this, "Con\u00e7u pour:", this.softkeyFont);
    addComponent(localWrappedText);
    str = Quabedor.getVendor() + " - " + Quabedor.getModel();
    localWrappedText = new WrappedText(paramInt, 17, 2, 0, 2, 2, this, str, this.titleFont);
    addComponent(localWrappedText);
    localWrappedText = new WrappedText(paramInt, 17, 4, 0, 2, 2, this, "Type de connexion:", this.softkeyFont);
    addComponent(localWrappedText);
    String str2 = "TCP";
    // Connection mode 2 is shown as HTTP; every other mode is shown as TCP.
    if (this.app.getNetworkManager().getConnectionMode() == 2)
      str2 = "HTTP";
    localWrappedText = new WrappedText(paramInt, 17, 2, 0, 2, 2, this, str2, this.titleFont);
    addComponent(localWrappedText);
    // Style 4 is Font.STYLE_UNDERLINED; together with setLinkStyle it makes the contact entry look
    // like a link, which onSelect handles on this page.
    Font localFont = Font.getFont(this.titleFont.getFace(), 4, this.titleFont.getSize());
    this.contactUsButton = new ChoiceItem(0, 65, 12, 0, 4, 2, this, localFont, null, null, null, "Contacter Chatora");
    this.contactUsButton.setLinkStyle(true);
    addComponent(this.contactUsButton);
  }

  private void buildConnectionSettings()
  {
    setTitle(TextUtils.truncateText(this.softkeyFont, this.screenWidth, "Type de connexion"));
    WrappedText localWrappedText = new WrappedText(0, 20, 4, 0, 2, 2, this, "Choisissez un type de connexion. Elle sera utilis\u00e9e lors de votre prochaine connexion.", this.titleFont);
    addComponent(localWrappedText);
    // The three options form one group; onSelect unchecks the other two when one is chosen.
    this.socketOption = new ChoiceItem(0, 20, 4, 0, 2, 2, this, this.titleFont, 2, "Socket (recommand\u00e9)");
    addComponent(this.socketOption);
    this.httpOption = new ChoiceItem(0, 20, 2, 0, 2, 2, this, this.titleFont, 2, "HTTP");
    addComponent(this.httpOption);
    this.webClientOption = new ChoiceItem(0, 20, 2, 2, 2, 2, this, this.titleFont, 2, "Client Web Chatora");
    addComponent(this.webClientOption);
    // Mode 1 checks socket, 2 checks HTTP and any other value checks the web client, the same
    // numbering onLeftSoftkey writes to startupMode.
    int j = this.app.getNetworkManager().getConnectionMode();
    if (j == 1)
      this.socketOption.setChecked(true);
    else if (j == 2)
      this.httpOption.setChecked(true);
    else
      this.webClientOption.setChecked(true);
  }

  private void buildCameraSettings()
  {
    setTitle(TextUtils.truncateText(this.softkeyFont, this.screenWidth, "Param\u00e8tres de l\u2019appareil photo"));
    // A null encoding list becomes a one-element array holding null, so only the default option
    // appears and its value later becomes the empty string.
    String[] arrayOfString = MediaPlayerHelper.getSnapshotEncodings(this.app);
    if (arrayOfString == null)
      arrayOfString = new String[1];
    this.resolutionValues = arrayOfString;
    // localObject gathers the labels; an option is created and added only for index 0 or for an
    // encoding containing both keys.
    String[] localObject = new String[arrayOfString.length];
    this.resolutionOptions = new ChoiceItem[arrayOfString.length];
    for (int i = 0; i < arrayOfString.length; ++i)
    {
      // Index 0 is always labelled as the default, whatever encoding string it holds.
      if (i == 0)
      {
        localObject[0] = "Par d\u00e9faut";
        this.resolutionOptions[0] = new ChoiceItem(0, 20, 2, 0, 4, 2, this, this.titleFont, 2, localObject[0]);
        addComponent(this.resolutionOptions[0]);
      }
      else
      {
        // Label is built from the "width=" and "height=" values of the encoding
        int j = arrayOfString[i].indexOf("width=");
        int k = arrayOfString[i].indexOf("height=");
        if ((j != -1) && (k != -1))
        {
          // The offsets 6 and 7 are the lengths of width= and height=, so reading starts at the
          // first character after each key.
          String str1 = MediaPlayerHelper.readDigits(arrayOfString[i], j + 6);
          String str2 = MediaPlayerHelper.readDigits(arrayOfString[i], k + 7);
          localObject[i] = (str1 + " x " + str2);
          this.resolutionOptions[i] = new ChoiceItem(0, 20, 2, 0, 4, 2, this, this.titleFont, 2, localObject[i]);
          addComponent(this.resolutionOptions[i]);
        }
      }
    }
    // cameraEncoding holds the saved encoding string. If it is not found in the list, index 0 stays
    // checked.
    if (!this.app.getDefaultEntry().cameraEncoding.equals(""))
    {
      int j = 0;
      for (int i = 0; i < arrayOfString.length; ++i)
        if ((arrayOfString[i] != null) && (arrayOfString[i].equals(this.app.getDefaultEntry().cameraEncoding)))
        {
          j = i;
          break;
        }
      this.resolutionOptions[j].setChecked(true);
    }
    else
    {
      this.resolutionOptions[0].setChecked(true);
    }
    Font localFont = Font.getFont(this.titleFont.getFace(), 4, this.titleFont.getSize());
    // Same underlined link style as the contact entry on the about page; selecting it starts the
    // test shot in onSelect.
    this.testResolutionButton = new ChoiceItem(0, 20, 2, 0, 4, 2, this, localFont, null, null, null, "Tester la r\u00e9solution");
    this.testResolutionButton.setLinkStyle(true);
    addComponent(this.testResolutionButton);
    WrappedText localWrappedText = new WrappedText(0, 20, 4, 0, 2, 2, this, "La modification de la r\u00e9solution de l\u2019appareil photo modifie la taille de fichier des photos que vous prenez. Appuyez sur \u00ab Tester la r\u00e9solution \u00bb pour v\u00e9rifier la taille de fichier selon la r\u00e9solution choisie. Assurez-vous que rien ne couvre l\u2019objectif de votre appareil photo avant d\u2019effectuer le test.", this.titleFont);
    addComponent(localWrappedText);
  }

  /**
   * Pages 1, 2, 3, 4 and 8 get Annuler on the right, pages 5, 6, 7 and 10 get Précédent; page 6
   * has no left label, matching its early return in onLeftSoftkey.
   */
  public void refresh()
  {
    switch (this.pageType)
    {
    case 1:
      setRightLabel("Annuler");
      setLeftLabel("OK");
      break;
    case 5:
      setRightLabel("Pr\u00e9c\u00e9dent");
      setLeftLabel("R\u00e9initialiser");
      break;
    case 6:
      setRightLabel("Pr\u00e9c\u00e9dent");
      setLeftLabel(null);
      break;
    case 3:
      setLeftLabel("OK");
      setRightLabel("Annuler");
      break;
    case 8:
      setRightLabel("Annuler");
      setLeftLabel("OK");
      break;
    case 2:
      setLeftLabel("OK");
      setRightLabel("Annuler");
      break;
    case 4:
      setLeftLabel("OK");
      setRightLabel("Annuler");
      break;
    case 7:
      setRightLabel("Pr\u00e9c\u00e9dent");
      setLeftLabel("OK");
      break;
    case 10:
      setRightLabel("Pr\u00e9c\u00e9dent");
      setLeftLabel("OK");
    }
  }

  public void paintContent(Graphics paramGraphics)
  {
  }

  /**
   * Previews the focused notification slider when the second argument is 2 with a key code other
   * than 52, or 5 with a key code other than 54; the method returns false in every case.
   */
  public boolean onKey(int paramInt1, int paramInt2)
  {
    if ((this.pageType == 2) || (this.pageType == 3) || (this.pageType == 4))
      if (((paramInt2 == 2) && (paramInt1 != 52)) || ((paramInt2 == 5) && (paramInt1 != 54)))
        if (getFocusedComponent() == this.soundSlider)
        {
          // A player is loaded only when none is loaded yet: pages 3 and 4 load chat, page 2 loads
          // call. The preview volume then uses the same slider times 10 scale as saving.
          if (this.app.getMediaHelper().getFileName() == null)
          {
            String str = null;
            switch (this.pageType)
            {
            case 3:
              str = "chat";
              break;
            case 4:
              str = "chat";
              break;
            case 2:
              str = "call";
            }
            this.app.getMediaHelper().loadPlayer(str);
          }
          this.app.getMediaHelper().setVolume(this.soundSlider.getValue() * 10);
          this.app.getMediaHelper().startPlayer();
        }
        else if (getFocusedComponent() == this.vibrationSlider)
        {
          // Vibrates for the slider value times 200, the scale saved on OK; a slider at 0 gives no
          // vibration.
          int i = this.vibrationSlider.getValue();
          if (i > 0)
            this.app.vibrate(i * 200);
        }
    return false;
  }

  public void onShow(MenuItem paramMenuItem)
  {
  }

  public void onLeftSoftkey()
  {
    // bool records whether any stored value changed; when it ends true the result task runs before
    // the page is left.
    boolean bool = false;
    switch (this.pageType)
    {
    case 1:
      // The storeContactsOnPhone flag is left out of this test because changing it takes the
      // separate branch below.
      bool = (this.settings.hideOfflineContacts != this.contactsOfflineOption.isChecked()) || (this.settings.sortByCommunity != this.sortByCommunityOption.isChecked()) || (this.settings.autoCollapseGroups != this.autoCollapseGroupsOption.isChecked()) || (this.settings.locationChoice != this.locationChoiceOption.isChecked()) || (this.settings.hideChatRooms != this.hideChatRoomsOption.isChecked()) || (this.settings.hideDirectories != this.hideDirectoriesOption.isChecked());
      if (bool)
      {
        this.settings.hideOfflineContacts = this.contactsOfflineOption.isChecked();
        this.settings.sortByCommunity = this.sortByCommunityOption.isChecked();
        this.settings.autoCollapseGroups = this.autoCollapseGroupsOption.isChecked();
        this.settings.locationChoice = this.locationChoiceOption.isChecked();
        this.settings.hideChatRooms = this.hideChatRoomsOption.isChecked();
        this.settings.hideDirectories = this.hideDirectoriesOption.isChecked();
      }
      if (this.settings.storeContactsOnPhone != this.storeContactsOnPhoneOption.isChecked())
      {
        // Turning storage on cannot finish here: the task runs, a progress dialog opens, this page
        // registers for the roster hash reply, and onStanza later saves the roster and flag. The
        // early return skips showNextView.
        if (this.storeContactsOnPhoneOption.isChecked())
        {
          if (this.resultListener != null)
            this.resultListener.execute();
          this.app.showProgressDialog(1, null, null, "Synchronisation de la liste des contacts locaux...", this, null);
          this.app.getNetworkManager().setMessageListener(this);
          this.app.getNetworkManager().sendRosterHashRequest();
          return;
        }
        // Turning storage off deletes the stored roster by saving null and always counts as a
        // change.
        RecordStorage.saveRoster(null);
        this.settings.storeContactsOnPhone = false;
        bool = true;
      }
      break;
    case 5:
      // The reset waits for the confirmation: onEnter performs it and onExit just leaves.
      this.app.showConfirm(7, null, "\u00cates-vous s\u00fbr(e) de vouloir r\u00e9initialiser les compteurs de donn\u00e9es ?", this);
      return;
    case 6:
      return;
    case 2:
      // Each notification case keeps the old pair to detect a change, saves the sliders times 10
      // and times 200, and stops the preview player. Example: sound 4 and vibration 2 store 40 and
      // 400.
      int i = this.settings.callSoundVolume;
      int j = this.settings.callVibration;
      this.settings.callSoundVolume = (this.soundSlider.getValue() * 10);
      this.settings.callVibration = (this.vibrationSlider.getValue() * 200);
      bool = (i != this.settings.callSoundVolume) || (j != this.settings.callVibration);
      this.app.getMediaHelper().stop();
      break;
    case 3:
      i = this.settings.chatSoundVolume;
      j = this.settings.chatVibration;
      this.settings.chatSoundVolume = (this.soundSlider.getValue() * 10);
      this.settings.chatVibration = (this.vibrationSlider.getValue() * 200);
      bool = (i != this.settings.chatSoundVolume) || (j != this.settings.chatVibration);
      this.app.getMediaHelper().stop();
      break;
    case 4:
      i = this.settings.messageSoundVolume;
      j = this.settings.messageVibration;
      this.settings.messageSoundVolume = (this.soundSlider.getValue() * 10);
      this.settings.messageVibration = (this.vibrationSlider.getValue() * 200);
      bool = (i != this.settings.messageSoundVolume) || (j != this.settings.messageVibration);
      this.app.getMediaHelper().stop();
      break;
    case 8:
      int k = this.settings.fontSize;
      int m = this.settings.menuFontSize;
      // With no option checked the indexes fall back to 0 for the contact font and 2 for the menu
      // font, so an empty contact group sets fontSize to 0.
      int n = getContactFontIndex();
      int i1 = getMenuFontIndex();
      // When either the contact font size or the menu size
      // changes, cached layout sizes are flagged so they are recomputed.
      bool = (k != n) || (m != i1);
      if (bool)
      {
        this.settings.menuFontSize = i1;
        this.settings.fontSize = n;
        BaseScreen.setFontSizeComputed(false);
        ResizableList.setSizeComputed(false);
      }
      break;
    case 7:
      // The checked connection option maps to startupMode 1 for socket, 2 for HTTP, otherwise 3.
      // This case writes the settings straight to storage and leaves bool false, so the result
      // task does not run.
      if ((this.pageType != 7) && (!this.plainConnectionOption.isChecked()))
        this.settings.startupMode = 0;
      else if (this.socketOption.isChecked())
        this.settings.startupMode = 1;
      else if (this.httpOption.isChecked())
        this.settings.startupMode = 2;
      else
        this.settings.startupMode = 3;
      RecordStorage.saveSettings(this.settings);
      break;
    case 10:
      // The selected encoding string is stored in cameraEncoding, with "" meaning default or none.
      String str = this.settings.cameraEncoding;
      String str2 = getSelectedResolution();
      this.settings.cameraEncoding = str2;
      bool = !str.equals(str2);
    }
    // The camera page returns through closeCameraSettings; every other page moves on with
    // showNextView.
    if (bool == true)
      if (this.resultListener != null)
        this.resultListener.execute();
    if (this.pageType == 10)
      this.app.closeCameraSettings();
    else
      this.app.showNextView();
  }

  /**
   * Returns the encoding of the first checked option, falling back to index 0 when none is
   * checked; a null value, the filler from buildCameraSettings, becomes the empty string.
   */
  String getSelectedResolution()
  {
    String str;
    int j = 0;
    for (int i = 0; i < this.resolutionOptions.length; ++i)
      if (this.resolutionOptions[i].isChecked())
      {
        j = i;
        break;
      }
    str = this.resolutionValues[j];
    if (str == null)
      str = "";
    return str;
  }

  /**
   * Checks run small, medium, large, so if several are checked the largest wins; with none checked
   * the result is 2.
   */
  private int getMenuFontIndex()
  {
    int j = 2;
    if (this.smallMenuFontOption.isChecked())
      j = 1;
    if (this.mediumMenuFontOption.isChecked())
      j = 2;
    if (this.largeMenuFontOption.isChecked())
      j = 3;
    return j;
  }

  /**
   * Same order as getMenuFontIndex, but the result is 0 when no option is checked.
   */
  private int getContactFontIndex()
  {
    int j = 0;
    if (this.smallContactFontOption.isChecked())
      j = 1;
    if (this.mediumContactFontOption.isChecked())
      j = 2;
    if (this.largeContactFontOption.isChecked())
      j = 3;
    return j;
  }

  /**
   * Leaves without copying any widget back into the settings.
   */
  public void onRightSoftkey()
  {
    if (this.pageType == 10)
      this.app.closeCameraSettings();
    else
      this.app.showNextView();
  }

  /**
   * Finishes selection handling per page: radio groups on pages 7 and 8, the contact link on page
   * 6, and a resolution choice or the test shot on page 10.
   */
  public void onSelect()
  {
    if (this.pageType == 7)
    {
      // The focused option keeps whatever state the component gave it; only its siblings are
      // unchecked, which keeps the group to one choice.
      if (getFocusedComponent() == this.socketOption)
      {
        this.httpOption.setChecked(false);
        this.webClientOption.setChecked(false);
      }
      else if (getFocusedComponent() == this.httpOption)
      {
        this.socketOption.setChecked(false);
        this.webClientOption.setChecked(false);
      }
      else if (getFocusedComponent() == this.webClientOption)
      {
        this.socketOption.setChecked(false);
        this.httpOption.setChecked(false);
      }
    }
    else if (this.pageType == 8)
    {
      // The font options form two groups of three, and choosing one unchecks only the other two in
      // its own group.
      if (getFocusedComponent() == this.smallContactFontOption)
      {
        this.largeContactFontOption.setChecked(false);
        this.mediumContactFontOption.setChecked(false);
      }
      else if (getFocusedComponent() == this.mediumContactFontOption)
      {
        this.largeContactFontOption.setChecked(false);
        this.smallContactFontOption.setChecked(false);
      }
      else if (getFocusedComponent() == this.largeContactFontOption)
      {
        this.smallContactFontOption.setChecked(false);
        this.mediumContactFontOption.setChecked(false);
      }
      else if (getFocusedComponent() == this.smallMenuFontOption)
      {
        this.largeMenuFontOption.setChecked(false);
        this.mediumMenuFontOption.setChecked(false);
      }
      else if (getFocusedComponent() == this.mediumMenuFontOption)
      {
        this.largeMenuFontOption.setChecked(false);
        this.smallMenuFontOption.setChecked(false);
      }
      else if (getFocusedComponent() == this.largeMenuFontOption)
      {
        this.smallMenuFontOption.setChecked(false);
        this.mediumMenuFontOption.setChecked(false);
      }
    }
    else if (this.pageType == 6)
    {
      if ((this.contactUsButton != null) && (this.contactUsButton.isSelected()))
      {
        // Stores the target address on the app and opens dialog 54 with the app as its listener.
        this.app.platformUrl = "http://services.chatora.example/redir/mobile/contact_us";
        this.app.showSimpleDialog(54, this.app);
      }
    }
    else if (this.pageType == 10)
    {
      // bool first means a resolution option holds the selection; further down it is reused as the
      // failure flag for the test shot.
      boolean bool = false;
      for (int i = 0; i < this.resolutionOptions.length; ++i)
      {
        if (!this.resolutionOptions[i].isSelected())
          continue;
        bool = true;
        break;
      }
      // A resolution was picked: keep only that option checked
      if (bool)
      {
        for (int i = 0; i < this.resolutionOptions.length; ++i)
        {
          if ((this.resolutionOptions[i].isSelected()) || (!this.resolutionOptions[i].isChecked()))
            continue;
          this.resolutionOptions[i].setChecked(false);
        }
        return;
      }
      // Reached whenever no resolution option is selected, even before the test button is checked;
      // exit code 38 from this dialog pops the view in onExit.
      this.app.showConfirm(38, null, "Pr\u00e9paration de l\u2019aper\u00e7u des photos en cours...", this);
      bool = false;
      // Open the camera for a test shot; the shot is taken once the player has started
      if ((this.testResolutionButton != null) && (this.testResolutionButton.isSelected()))
      {
        this.cameraPlayer = null;
        this.videoControl = null;
        try
        {
          try
          {
            // Image capture is tried first; any exception falls back to video capture, whose own
            // IOException or MediaException reaches the handlers below.
            this.cameraPlayer = Manager.createPlayer("capture://image");
          }
          catch (Exception localException)
          {
            this.cameraPlayer = Manager.createPlayer("capture://video");
          }
          if (this.cameraPlayer != null)
          {
            this.cameraPlayer.realize();
            this.videoControl = (VideoControl)this.cameraPlayer.getControl("VideoControl");
            if (this.videoControl != null)
            {
              // Mode 1 is VideoControl.USE_DIRECT_VIDEO, drawing onto the app canvas; the video is
              // hidden right after the player starts.
              this.videoControl.initDisplayMode(1, this.app.getCanvas());
              if (this.cameraPlayer != null)
              {
                // The listener is added before start so the started event reaches playerUpdate,
                // which launches the capture thread.
                this.cameraPlayer.addPlayerListener(this);
                this.cameraPlayer.start();
              }
              this.videoControl.setVisible(false);
            }
          }
        }
        catch (IOException localIOException)
        {
          bool = true;
          this.app.showConfirm(40, null, "D\u00e9sol\u00e9. Une erreur s\u2019est produite lorsque vous avez pris la photo. Il est possible que la r\u00e9solution configur\u00e9e ne soit pas prise en charge. Veuillez v\u00e9rifier les param\u00e8tres de votre appareil photo.", this);
        }
        catch (MediaException localMediaException)
        {
          bool = true;
          this.app.showConfirm(40, null, "D\u00e9sol\u00e9. Une erreur s\u2019est produite lorsque vous avez pris la photo. Il est possible que la r\u00e9solution configur\u00e9e ne soit pas prise en charge. Veuillez v\u00e9rifier les param\u00e8tres de votre appareil photo.", this);
        }
        finally
        {
          // On failure the player is closed and both references are cleared, so a later test
          // starts from no player.
          if (bool)
          {
            if (this.cameraPlayer != null)
              this.cameraPlayer.close();
            this.cameraPlayer = null;
            this.videoControl = null;
          }
        }
      }
    }
  }

  private void startAsyncTask(SettingsPage paramSettings)
  {
    // Hands this page, passed twice, to a new PhotoCaptureThread and starts it.
    new PhotoCaptureThread(this, paramSettings).start();
  }

  public void playerUpdate(Player paramPlayer, String paramString, Object paramObject)
  {
    // Only the started event triggers the capture; other player events are ignored.
    if (paramString.equals("started"))
      startAsyncTask(this);
  }

  public void onResume(int paramInt)
  {
    // On the contact-list page this callback reports a failed sync with dialog 3.
    if (this.pageType == 1)
      this.app.showConfirm(3, null, "Failed to synchronize contact list.", this);
  }

  public void onExit(int paramInt)
  {
    // Pages 5 and 1 always pop the view; other pages pop it only for the photo preview dialog,
    // code 38.
    if (this.pageType == 5)
    {
      this.app.popView();
    }
    else if ((this.pageType == 1) || (paramInt == 38))
    {
      this.app.popView();
    }
  }

  public void onEnter(int paramInt)
  {
    // Confirmed reset: the start time becomes now, both counts go to zero and the counter is saved
    // before closing; every page then pops the view.
    if (this.pageType == 5)
    {
      this.dataCounter.startTime = System.currentTimeMillis();
      this.dataCounter.count = 0;
      this.dataCounter.total = 0;
      RecordStorage.saveByteCount(this.dataCounter);
      close();
    }
    this.app.popView();
  }

  public void onStanza(XmlNode paramXmlNode, int paramInt)
  {
    // Only a roster hash result with a non-null hash and a successful roster save turns storage on
    // and records the hash. Any other stanza, or a failed roster save, still closes the page
    // below.
    if (paramXmlNode instanceof IqStanza)
    {
      IqStanza localIqStanza = (IqStanza)paramXmlNode;
      if (StanzaFactory.isRosterHashResult(localIqStanza))
      {
        String str = StanzaFactory.getRosterHash(localIqStanza);
        if ((str != null) && (RecordStorage.saveRoster(this.app.getAllContacts())))
        {
          this.settings.rosterHash = str;
          this.settings.storeContactsOnPhone = true;
          // If the settings cannot be written, an error dialog replaces the normal exit and the
          // page is not left.
          if (!RecordStorage.saveSettings(this.settings))
          {
            this.app.showConfirm(3, null, "Failed to write settings.", this);
            return;
          }
        }
      }
    }
    this.app.showNextView();
    this.app.popView();
  }

  /**
   * The about page never wraps around; every other page does.
   */
  public boolean canWrapAround()
  {
    if (this.pageType == 6)
      return false;
    return true;
  }
}
