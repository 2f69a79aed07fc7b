/*
 * Splits a string at each occurrence of one character and returns the pieces between them, keeping
 * empty pieces, so "a,,b" split on ',' gives "a", "", "b".
 */
package unnamed;

/**
 * Class implementing a String split method.
 * 
 */
public final class StringSplitter {

   public static String[] split(String source, char split) {
      char ca[] = source.toCharArray();
      int start = 0;
      ObjectArrayList list = null;
      for (int i = 0; i < ca.length; i++) {
         if (ca[i] == split) {
            if (list == null)
               list = new ObjectArrayList();
            list.add(new String(ca, start, i - start));
            start = (i + 1);
         }
      }
      // With no separator found, the whole source is returned as the only element.
      if (list == null) {
         return new String[] {
            source
         };
      } else {
         // The text after the last separator is always added, so a trailing separator yields an
         // empty final piece.
         list.add(new String(ca, start, ca.length - start));
         return (String[]) list.toArray(new String[list.size()]);
      }
   }
}
