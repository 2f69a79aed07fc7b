/*
 * Holds user settings in public mutable fields. Each field has a default, which the no-argument
 * constructor leaves in place. The long constructor fills the fields by position.
 */
package unnamed;

public class AppSettings
{
  public boolean hideOfflineContacts = false;
  public boolean sortByCommunity = false;

  public int callSoundVolume = 70;
  public int callVibration = 1600;
  public int chatSoundVolume = 70;
  public int chatVibration = 200;

  public int messageSoundVolume = 70;
  public int messageVibration = 800;

  public String serverHost = "";
  public String serverPath = "";

  public boolean autoCollapseGroups = true;
  public boolean locationChoice = false;
  public String proxyHost = "";

  public boolean proxyEnabled = false;
  public boolean storeContactsOnPhone = true;
  public String rosterHash = "";

  public int startupMode = 0;

  public int fontSize = 1;

  public int menuFontSize = 0;
  public boolean connectionTested = false;
  public boolean firstRunDone = false;
  public boolean keepScreenOn = false;
  public String versionName = "0.0.0";
  public boolean showTimestamps = false;
  public boolean hideChatRooms = false;
  public boolean hideDirectories = false;
  public String cameraEncoding = "";
  public boolean cameraNoticeShown = false;
  public boolean audioTestDone = false;
  public boolean audioRecordingWorks = false;

  public AppSettings()
  {
  }

  /**
   * Arguments follow field order, except that firstRunDone is never set here and keeps its default
   * of false. Inserting a field means reordering every caller's arguments.
   */
  public AppSettings(boolean paramBoolean1, boolean paramBoolean2, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, String paramString1, String paramString2, boolean paramBoolean3, boolean paramBoolean4, String paramString3, boolean paramBoolean5, boolean paramBoolean6, String paramString4, int paramInt7, int paramInt8, int paramInt9, boolean paramBoolean7, boolean paramBoolean8, String paramString5, boolean paramBoolean9, boolean paramBoolean10, boolean paramBoolean11, String paramString6, boolean paramBoolean12, boolean paramBoolean13, boolean paramBoolean14)
  {
    // The booleans map in declaration order, so the seventh is connectionTested and the eighth
    // keepScreenOn. The ints run from callSoundVolume to menuFontSize. The strings go to
    // serverHost, serverPath, proxyHost, rosterHash, versionName and cameraEncoding.
    this.hideOfflineContacts = paramBoolean1;
    this.sortByCommunity = paramBoolean2;
    // Sound volume then vibration, for an incoming call and a new chat message.
    this.callSoundVolume = paramInt1;
    this.callVibration = paramInt2;
    this.chatSoundVolume = paramInt3;
    this.chatVibration = paramInt4;

    // Sound volume then vibration for a new message.
    this.messageSoundVolume = paramInt5;
    this.messageVibration = paramInt6;

    // A null argument is stored as is, replacing the empty-string default.
    this.serverHost = paramString1;
    this.serverPath = paramString2;

    this.autoCollapseGroups = paramBoolean3;
    this.locationChoice = paramBoolean4;
    this.proxyHost = paramString3;
    this.proxyEnabled = paramBoolean5;
    this.storeContactsOnPhone = paramBoolean6;
    this.rosterHash = paramString4;

    this.startupMode = paramInt7;

    this.fontSize = paramInt8;
    this.menuFontSize = paramInt9;
    this.connectionTested = paramBoolean7;
    this.keepScreenOn = paramBoolean8;

    this.versionName = paramString5;
    this.showTimestamps = paramBoolean9;
    this.hideChatRooms = paramBoolean10;
    this.hideDirectories = paramBoolean11;
    this.cameraEncoding = paramString6;
    this.cameraNoticeShown = paramBoolean12;
    this.audioTestDone = paramBoolean13;
    this.audioRecordingWorks = paramBoolean14;
  }

  /**
   * These two fields are declared after the constructor and are not among its parameters, so both
   * keep their defaults whichever constructor runs.
   */
  public boolean hideCallNotice = false;
  public String countryCode = "";
}
