package unnamed;

import java.util.Vector;

public class Item {
   public int kind;
   public int order;
   public String title;
   public String text;
   public byte[] payload;
   public int slot = -1;

   public Item(int kind, int order, String title, String text, byte[] payload) {
      this.kind = kind;
      this.order = order;
      this.title = title;
      this.text = text;
      this.payload = payload;
   }

   /**
    * Collect all items that have no payload and an empty text.
    * 
    * @param list
    * @return The collected items, or null if there are none
    */
   public static Vector collectBlank(Vector list) {
      Vector result = null;
      for (int i = 0; i < list.size(); i++) {
         Item item = (Item) list.elementAt(i);
         // text must be non-null for every item, because it is compared without a null check.
         if (item.payload == null && item.text.equals("")) {
            if (result == null)
               result = new Vector();
            result.addElement(item);
            item = null;
         }
      }
      return result;
   }

   public boolean equals(Object obj) {
      // Do not consider value during matching
      if (obj != null && obj instanceof Item) {
         Item item = (Item) obj;
         if (item.kind == this.kind && item.order == this.order
               && TextUtils.toLowerSafe(item.title).equals(TextUtils.toLowerSafe(this.title)))
            return true;
      }
      return false;
   }

   /**
    * Remove the first given number of entries of one Vector from another Vector.
    * 
    * @param main
    * @param toRemove
    * @param number
    */
   public static void removeFirstItems(Vector main, Vector toRemove, int number) {
      for (int i = 0; i < number; i++) {
         Item current = (Item) toRemove.elementAt(i);
         // contains and removeElement use equals, so any item with the same kind, order and title
         // is removed. number must not exceed toRemove.size().
         if (main.contains(current)) {
            main.removeElement(current);
         }
         current = null;
      }
   }

   /**
    * Check if the pair (mainA, subA) is greater than the pair (mainB, subB).
    * 
    * @param mainA
    * @param subA
    * @param mainB
    * @param subB
    * @return
    */
   public static boolean isGreater(int mainA, int subA, int mainB, int subB) {
      // Lexicographic comparison: main decides first, and sub is compared only when main is equal;
      // e.g. (2,1) > (1,9).
      if (mainA > mainB)
         return true;
      else if (mainA == mainB) {
         if (subA > subB)
            return true;
         else
            // Equal or less
            return false;
      } else
         // Less
         return false;
   }
}
