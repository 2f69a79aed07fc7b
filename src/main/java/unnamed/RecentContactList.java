/*
 * Keeps up to five chat rooms, most recent first, in a Vector that setItems, addRecent and clear
 * replace or reorder.
 */
package unnamed;

import java.util.Vector;

public class RecentContactList extends Widget
{
  private Vector recent = new Vector(5);

  public RecentContactList(String paramString)
  {
    super(paramString);
  }

  public void setItems(Object[] paramArrayOfObject) {
    int j;
    this.recent.removeAllElements();
    j = paramArrayOfObject.length;
    if (j > 5) j = 5;
    // Takes only the first five array entries and inserts each at the front, so they end up
    // reversed: a, b, c becomes c, b, a.
    for (int k = 0; k < j; k++)
      this.recent.insertElementAt(paramArrayOfObject[k], 0);
  }

  /**
   * Moves a room to the front. Any entry with the same name is removed first, and when five remain
   * the oldest, at index 4, is dropped, so the size never exceeds five.
   */
  public void addRecent(Object paramObject) {
    ChatRoom localChatRoom1 = (ChatRoom)paramObject;
    int i = this.recent.size();
    if (i > 0) {
      for (int j = 0; j < i; j++) {
        ChatRoom localChatRoom2 = (ChatRoom)this.recent.elementAt(j);
        if (localChatRoom2.hasSameName(localChatRoom1)) {
          this.recent.removeElement(localChatRoom2);
          i--;
          break;
        }
      }
    }
    if (i == 5)
      this.recent.removeElementAt(4);
    this.recent.insertElementAt(localChatRoom1, 0);
  }

  public void clear() {
    this.recent.removeAllElements();
  }

  public Vector getItems() {
    return this.recent;
  }

  /**
   * Returns the number of rooms, not a pixel height; findByName and toArray use it as the count.
   */
  public int getPreferredHeight()
  {
    return this.recent.size();
  }

  public ChatRoom findByName(String paramString) {
    ChatRoom localChatRoom1 = null;
    if (this.recent != null) {
      int i = getPreferredHeight();

      for (int j = 0; j < i; j++) {
        ChatRoom localChatRoom2 = (ChatRoom)this.recent.elementAt(j);

        // Names are compared after lowercasing both sides, and the first match wins.
        if (localChatRoom2.name.toLowerCase().equals(paramString.toLowerCase())) {
          localChatRoom1 = localChatRoom2;
          break;
        }
      }
    }
    return localChatRoom1;
  }

  /**
   * Returns null, not an empty array, when the list is empty.
   */
  public ChatRoom[] toArray() {
    ChatRoom[] arrayOfChatRoom = null;

    int i = getPreferredHeight();

    if (i > 0) {
      arrayOfChatRoom = new ChatRoom[i];
      this.recent.copyInto(arrayOfChatRoom);
    }

    return arrayOfChatRoom;
  }
}
