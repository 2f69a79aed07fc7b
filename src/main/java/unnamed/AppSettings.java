package unnamed;

/**
 * Plain settings holder. The field defaults apply only when the no-argument constructor is used.
 */
public class AppSettings
{
  public boolean hideOfflineContacts = false;
  public boolean sortByCommunity = false;

  public int thumbMinWidth = 70;
  public int thumbMaxWidth = 1600;
  public int thumbMinHeight = 70;
  public int thumbMaxHeight = 200;

  public int avatarMinSize = 70;
  public int avatarMaxSize = 800;

  public String serverHost = "";
  public String serverPath = "";

  public boolean autoCollapseGroups = true;
  public boolean locationChoice = false;
  public String proxyHost = "";

  public boolean proxyEnabled = false;
  public boolean storeContactsOnPhone = true;
  public String userAgent = "";

  public int startupMode = 0;

  public int fontSize = 1;

  public int menuFontSize = 0;
  public boolean showAvatars = false;
  public boolean compactList = false;
  public boolean keepScreenOn = false;
  public String versionName = "0.0.0";
  public boolean showTimestamps = false;
  public boolean hideChatRooms = false;
  public boolean hideDirectories = false;
  public String lastAccount = "";
  public boolean fullScreen = false;
  public boolean sendOnEnter = false;
  public boolean confirmExit = false;

  public AppSettings()
  {
  }

  /**
   * Arguments follow field order, except that compactList is never set here and keeps its default
   * of false. Inserting a field means reordering every caller's arguments.
   */
  public AppSettings(boolean paramBoolean1, boolean paramBoolean2, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, String paramString1, String paramString2, boolean paramBoolean3, boolean paramBoolean4, String paramString3, boolean paramBoolean5, boolean paramBoolean6, String paramString4, int paramInt7, int paramInt8, int paramInt9, boolean paramBoolean7, boolean paramBoolean8, String paramString5, boolean paramBoolean9, boolean paramBoolean10, boolean paramBoolean11, String paramString6, boolean paramBoolean12, boolean paramBoolean13, boolean paramBoolean14)
  {
    this.hideOfflineContacts = paramBoolean1;
    this.sortByCommunity = paramBoolean2;
    // Thumbnail width and height bounds come in min/max pairs, in that order.
    this.thumbMinWidth = paramInt1;
    this.thumbMaxWidth = paramInt2;
    this.thumbMinHeight = paramInt3;
    this.thumbMaxHeight = paramInt4;

    // Avatar size bounds, min then max.
    this.avatarMinSize = paramInt5;
    this.avatarMaxSize = paramInt6;

    this.serverHost = paramString1;
    this.serverPath = paramString2;

    this.autoCollapseGroups = paramBoolean3;
    this.locationChoice = paramBoolean4;
    this.proxyHost = paramString3;
    this.proxyEnabled = paramBoolean5;
    this.storeContactsOnPhone = paramBoolean6;
    this.userAgent = paramString4;

    this.startupMode = paramInt7;

    this.fontSize = paramInt8;
    this.menuFontSize = paramInt9;
    this.showAvatars = paramBoolean7;
    this.keepScreenOn = paramBoolean8;

    this.versionName = paramString5;
    this.showTimestamps = paramBoolean9;
    this.hideChatRooms = paramBoolean10;
    this.hideDirectories = paramBoolean11;
    this.lastAccount = paramString6;
    this.fullScreen = paramBoolean12;
    this.sendOnEnter = paramBoolean13;
    this.confirmExit = paramBoolean14;
  }

  public boolean hideCallNotice = false;
  public String countryCode = "";
}
