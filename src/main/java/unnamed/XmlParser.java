/*
 * Parses XML from a Reader by alternating parseText and parseTag and reporting each result to an
 * XmlHandler. Characters are read through readToken, which uses one filter for text and another
 * for tags. Running out of input raises FormatException, which parse treats as the end of the
 * document; stop ends the loop after the current text and tag pair. The first opening tag other
 * than "body" is kept as rootTag.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

public class XmlParser {

    private Reader input;
    private XmlHandler handler;
    private String rootTag = null;
    private boolean running;

    private final TagStartFilter textScanner = new TagStartFilter(this);

    private final NameCharFilter tagScanner = new NameCharFilter(this);

    public XmlParser(XmlHandler handler) {
	this.handler = handler;
    }

    /**
     * Reads one token up to the first char the filter accepts, keeping that char unless it is '<',
     * '>' or NUL. Double or single quotes toggle quoting (double ones are dropped from tag tokens),
     * so filter chars inside quotes don't end the token.
     */
    private String readToken(Filter filter, boolean isText) throws IOException, FormatException {
	StringBuffer sb = new StringBuffer();
	int quote = 0;

	int c = input.read();

	// End of input before any character is read signals the end of the document to parse.
	if (c == -1) {
	    throw new FormatException();
	}

	while (c != 0 && c != -1 && (quote != 0 || !filter.accept(c))) {
	    if (!isText && (c == '"' || c == '\'') && (quote == 0 || quote == c)) {
		quote = (quote != 0) ? 0 : c;
	    }
	    if (isText || c != '"' || quote == '\'') {
		sb.append((char) c);
	    }
	    c = input.read();
	}

	if (c != 0 && c != '<' && c != '>') {
	    sb.append((char) c);
	}

	return sb.toString();
    }

    /**
     * Reads space-terminated tokens until one does not end in a space. The first token is the tag
     * name and the rest are key=value attributes. "/a" is a closing tag, "br/" is self-closing,
     * and a lone "/" is treated as a name.
     */
    private void parseTag() throws IOException, FormatException {
	String tmp = null;
	boolean opened = true;
	boolean closed = false;
	String tagName = null;
	boolean hasMoreToken = true;
	Hashtable table = null;

	do {

	    tmp = readToken(tagScanner, false);

	    int a = 0;
	    int b = tmp.length();

	    if (tmp.startsWith("/") && tmp.length() > 1) {
		opened = false;
		a++;
	    }
	    if (tmp.endsWith("/")) {
		closed = true;
		b--;
	    }

	    // A trailing space means another attribute follows; it is removed before the substring.
	    hasMoreToken = (tmp.endsWith(" ")) ? true : false;

	    if (hasMoreToken) {
		b--;
	    }

	    tmp = tmp.substring(a, b);

	    if (tagName == null) {
		tagName = tmp.toLowerCase();
	    } else {
		if (table == null) {
		    table = new Hashtable();
		}
		int i = tmp.length();

		int j = tmp.indexOf('=');
		// A token without '=' is skipped when more follow, and ends the tag when it is the last
		// one.
		if (j == -1 && hasMoreToken) {
		    continue;
		} else if (j == -1) {
		    break;
		}
		String key = tmp.substring(0, j);
		char c = ' ';
		int k = j + 1;
		// "key=" is stored with an empty value.
		if (k >= tmp.length()) {
		    table.put(key, "");
		} else {
		    c = tmp.charAt(k);
		    // Because readToken already drops double quotes, `to="x"` arrives as `to=x`. `id='5'`
		    // becomes key "id" and value "5" once the single quotes at each end are excluded.
		    if (c == '"' || c == '\'') {
			k++;
		    }
		    j = i;
		    c = tmp.charAt(j - 1);
		    if (j > k && c == '"' || c == '\'') {
			j--;
		    }

		    String value = TextUtils.unescapeXml(tmp.substring(k, j));
		    table.put(key, value);
		}
	    }
	} while (hasMoreToken);

	// Tags starting with '?' produce no callbacks.
	if (tagName.startsWith("?")) {
	    return;
	}

	tagName = tagName.toLowerCase();

	if (opened) {
	    // rootTag is only set once, by the first opening tag not named "body".
	    if (rootTag == null && !tagName.equals("body")) {
		rootTag = tagName;
	    }
	    handler.onStartTag(tagName, table);
	}
	// A self-closing tag reports both start and end; a closing tag reports only the end.
	if (closed || !opened) {
	    handler.onEndTag(tagName);
	}
    }

    private void parseText() throws IOException, FormatException {
	String s = readToken(textScanner, true);
	// Text is unescaped before it reaches the handler.
	handler.onText(TextUtils.unescapeXml(s));
    }

    /**
     * Parse.
     * 
     * @param p
     *            Reader
     * @exception IOException
     *                I/O Exceptions
     */
    public void parse(Reader p) throws IOException {
	input = p;
	try {
	    // Reset on each call, so a parser can be reused after stop.
	    running = true;
	    while (running) {
		parseText();
		parseTag();
	    }
	} catch (FormatException e) {
	} catch (OutOfMemoryError e) {
	    MainController.showOutOfMemory();
	}
    }

    public void stop() {
	running = false;
    }
}
