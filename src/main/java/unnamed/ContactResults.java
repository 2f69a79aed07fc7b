/*
 * Loads stored items into a result set made of the non-empty entries plus the best kind/order
 * pair, and filters entries by title.
 */
package unnamed;

import java.util.Vector;

public class ContactResults
{
  public int selectedIndex;
  public Vector entries;
  public int bestX = 0;
  public int bestY = 0;

  public ContactResults() {
    this(-1, null);
  }

  public ContactResults(int paramInt, Vector paramVector) {
    this.selectedIndex = paramInt;
    this.entries = paramVector;
  }

  public ContactResults(Vector paramVector, int paramInt1, int paramInt2) {
    this(-1, paramVector);
    this.bestX = paramInt1;
    this.bestY = paramInt2;
  }

  public static ContactResults fromRecent() {
    // The best point is computed over every loaded item, including those that nonEmptyEntries
    // later drops.
    Vector localVector1 = RecordStorage.loadCustomContent();
    int[] arrayOfInt = findBestPoint(localVector1);
    Vector localVector2 = nonEmptyEntries(localVector1);
    return new ContactResults(localVector2, arrayOfInt[0], arrayOfInt[1]);
  }

  public Vector filterByName(String paramString) {
    if (this.entries != null) {
      Vector localVector1 = new Vector();
      for (int i = 0; i < this.entries.size(); i++) {
        Item localItem1 = (Item)this.entries.elementAt(i);

        // Titles are compared after TextUtils.toLowerSafe on both sides. A null entries Vector
        // makes the method return null instead.
        if (TextUtils.toLowerSafe(localItem1.title).equals(TextUtils.toLowerSafe(paramString))) {
          try
          {
            // Each match gets a slot from TextUtils.randomInt(100, ...), built from its index and
            // the current time, and sortByScore then orders the matches by that slot. If randomInt
            // throws, the slot falls back to the index i.
            localItem1.slot = TextUtils.randomInt(100, (i + 1) * 12 * System.currentTimeMillis() / 1000L + i);
          }
          catch (Exception localException) {
            localItem1.slot = i;
          }
          localVector1.addElement(localItem1);
        }
      }

      localVector1 = sortByScore(localVector1);
      return localVector1;
    }

    return null;
  }

  /**
   * Insertion sort into a new Vector by ascending slot. Each item goes before the first entry with
   * a larger slot, so equal slots keep their input order. For example, slots 5, 2, 5 give 2, 5, 5,
   * with the first 5 still ahead. Null input gives null, and any exception returns the input
   * unsorted.
   */
  public static Vector sortByScore(Vector paramVector) {
    try {
      if (paramVector == null) {
        return null;
      }

      Vector localVector = new Vector();

      for (int i = 0; i < paramVector.size(); i++) {
        Item localItem1 = (Item)paramVector.elementAt(i);
        int j = 0;
        boolean bool = false;

        for (int k = 0; k < localVector.size(); k++) {
          Item localItem2 = (Item)localVector.elementAt(k);

          if (localItem1.slot < localItem2.slot) {
            j = k;
            bool = true;
            break;
          }

          j = k;
        }

        if (bool)
          localVector.insertElementAt(localItem1, j);
        else {
          localVector.addElement(localItem1);
        }
      }

      return localVector;
    } catch (Exception localException) {
    }
    return paramVector;
  }

  /**
   * Drops null items and items whose text is empty and whose payload is null. A null input gives
   * null rather than an empty Vector.
   */
  private static Vector nonEmptyEntries(Vector paramVector)
  {
    Vector localVector = null;
    int i;
    if (paramVector != null) {
      localVector = new Vector();
      int j = paramVector.size();

      for (i = 0; i < j; i++) {
        Item localItem = (Item)paramVector.elementAt(i);

        if ((localItem != null) && ((!localItem.text.equals("")) || (localItem.payload != null))) {
          localVector.addElement(localItem);
        }
      }
    }
    return localVector;
  }

  public int[] getBestPosition() {
    int[] arrayOfInt = new int[2];

    arrayOfInt[0] = this.bestX;
    arrayOfInt[1] = this.bestY;

    return arrayOfInt;
  }

  /**
   * Starts from (0, 0) and keeps any pair that Item.isGreater ranks above the current best. With a
   * null list, or when no pair ranks higher, the result stays 0, 0.
   */
  private static int[] findBestPoint(Vector paramVector) {
    int[] arrayOfInt = new int[2];
    int i = 0;
    int j = 0;

    if ((paramVector != null) && 
      (paramVector != null)) {
      for (int i1 = 0; i1 < paramVector.size(); i1++) {
        Item localItem = (Item)paramVector.elementAt(i1);
        int k = localItem.kind;
        int m = localItem.order;

        if (Item.isGreater(k, m, i, j)) {
          i = k;
          j = m;
        }
      }

      arrayOfInt[0] = i;
      arrayOfInt[1] = j;
    }

    return arrayOfInt;
  }
}
