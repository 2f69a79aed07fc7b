/*
 * Holds a name, a string array and an image in public fields; the constructor stores its last
 * three arguments as given.
 */
package unnamed;

import javax.microedition.lcdui.Image;

class ResourceEntry
{
  public String name;
  public String[] values;
  public Image image;

  public ResourceEntry(AlertDialog paramAlertDialog, String paramString, String[] paramArrayOfString, Image paramImage)
  {
    this.name = paramString;
    this.values = paramArrayOfString;
    this.image = paramImage;
  }
}
