/*
 * Callback for parse events: start tags with attributes, finished elements, recoverable and fatal
 * errors, state changes and bytes read.
 */
package unnamed;

import java.util.Hashtable;

public interface ParserListener {

    public void onStartTag(Hashtable attrs);

    public void onElement(XmlNode element);

    public void onError(Exception e);

    public void onStateChange(int st);

    public void onProgressChange(int nBytes);

    public void onFatalError(Exception e);
}
