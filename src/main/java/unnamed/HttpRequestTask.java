/*
 * Opens one HTTP connection on a new thread and reports the outcome to the host it gets from the
 * owning PasswordSmsRequester. A body with status 200 or -1 is read in chunks of up to 255 bytes,
 * and each chunk is trimmed and appended. The result is then passed on as a result text or as an
 * error text, depending on its opening tag. Any other status, an IOException or a
 * SecurityException is reported through onFailure.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

class HttpRequestTask implements Runnable {
    String url;
    private final PasswordSmsRequester owner;

    HttpRequestTask(PasswordSmsRequester owner) {
        this.owner = owner;
    }

    public void fetch(String url) {
        this.url = url;
        new Thread(this).start();
    }

    public void run() {
        try {
            HttpConnection conn = (HttpConnection)Connector.open(this.url);
            InputStream is = null;
            try {
                is = conn.openInputStream();
                switch (conn.getResponseCode()) {
                    case -1:
                    case 200:
                        byte[] bytArray = new byte[255];
                        String xmlData = "";
                        int read;
                        while ((read = is.read(bytArray)) != -1) {
                            // Each chunk is trimmed on its own, so whitespace is dropped at every
                            // 255-byte boundary, not only at the two ends of the body.
                            String newData = new String(bytArray, 0, read).trim();
                            xmlData = new StringBuffer().append(xmlData).append(newData).toString();
                        }
                        if (PasswordSmsRequester.getHost(this.owner) != null) {
                            // For "<result>" the 8-character opening tag and 9-character closing
                            // tag are cut off; for "<error>" the 7-character opening tag is cut
                            // and 8 characters are cut from the end, the length of "</error>". A
                            // body with neither prefix is not reported.
                            if (xmlData.startsWith("<result>")) PasswordSmsRequester.getHost(this.owner).onInfo(xmlData.substring(8, xmlData.length() - 9)); else if (xmlData.startsWith("<error>")) PasswordSmsRequester.getHost(this.owner).onWarning(xmlData.substring(7, (xmlData.length() - 9) + 1));
                        }
                        break;
                    default:
                        if (PasswordSmsRequester.getHost(this.owner) != null) PasswordSmsRequester.getHost(this.owner).onFailure(conn.getResponseMessage());
                        break;
                }
            } finally {
                try {
                    if (is != null) is.close();
                } finally {
                    // The nested finally closes the connection even if closing the stream throws.
                    conn.close();
                }
            }
        } catch (SecurityException e) {
            PasswordSmsRequester.getHost(this.owner).onFailure(null);
        } catch (IOException err) {
            if (PasswordSmsRequester.getHost(this.owner) != null) PasswordSmsRequester.getHost(this.owner).onFailure(err.getMessage());
        } catch (OutOfMemoryError oom) {
            MainController.showOutOfMemory();
        }
    }
}
