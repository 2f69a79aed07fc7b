package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The first-run connection test, socket then HTTP binding, with the result shown. */
public class ConnectionTestJobTest {

    /**
     * A network that blocks plain sockets (they go through a SOCKS proxy that does not exist) but lets HTTP to the
     * service through: the socket test fails, the HTTP binding test then succeeds and HTTP becomes the connection type.
     * (The socket test succeeding is the start of every other job's test.)
     */
    @Test
    public void socketFailsThenHttpBindingSucceeds() {
        System.setProperty("socksProxyHost", "127.0.0.1");
        System.setProperty("socksProxyPort", "9");
        System.setProperty("http.nonProxyHosts", "*.talkwave.example");
        Phone.boot();
        Phone.waitForText("Bienvenue dans Talkwave", 15000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForText("Connexion du socket Échec.", 30000);
        String text = Phone.waitForText("Le test de la connexion HTTP a réussi.", 30000);
        assertEquals(text, 2, Phone.app().getDefaultEntry().startupMode);
        assertEquals(2, Phone.app().getNetworkManager().getConnectionMode());
    }
}
