/*
 * Character predicate created with an XmlParser, matching exactly two character codes.
 */
package unnamed;

class NameCharFilter implements Filter {
  private final XmlParser owner;
  
  NameCharFilter(XmlParser parser) {
    this.owner = parser;
  }
  
  // accepts '>' or a space
  public boolean accept(int ch) {
    return (ch == 62 || ch == 32);
  }
}
