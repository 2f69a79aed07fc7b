package unnamed;

/**
 * Accepts the character that starts a tag.
 */

class TagStartFilter implements Filter
{
    /**
     * owner is not used; the filter needs no state.
     */
    TagStartFilter(XmlParser owner)
    {
    }

    /**
     * Returns whether a character is the start of a tag.
     * @param c Character to check.
     * @return true if the character represents the start of a tag.
     */
    public boolean accept(int c)
    {
        return (c == '<');
    }
}
