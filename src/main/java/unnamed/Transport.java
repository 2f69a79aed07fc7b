package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Thin abstraction of transport layer, limited to
 * <code>InputStream</code> and <code>OutputStream</code>.
 */
public abstract class Transport {
    /**
     * Transport's address.
     */
    protected String url;

    /**
     * The url is stored as given, with no check.
     */
    public Transport(String url) {
        this.url = url;
    }

    /**
     * Retrieves transports' url.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Opens an <code>InputStream</code> on this transport.
     */
    public abstract InputStream openInputStream() throws IOException;

    /**
     * Opens an <code>OutputStream</code> on this transport.
     */
    public abstract OutputStream openOutputStream() throws IOException;

    /**
     * Closes the connection under the streams.
     */
    public abstract void close() throws IOException;
}
