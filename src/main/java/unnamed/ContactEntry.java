/*
 * Plain record of a roster contact's text with public rank, level, offset and length numbers.
 */
package unnamed;

public class ContactEntry {
  public String text;
  
  public int rank;
  
  public int level;
  
  public int offset;
  
  public int length;
  
  private final RosterContact owner;
  
  public ContactEntry(RosterContact contact) {
    this.owner = contact;
  }
}
