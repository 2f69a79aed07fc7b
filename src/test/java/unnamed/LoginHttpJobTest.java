package unnamed;

import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Logging in over HTTP binding (the connection type setting "HTTP"). */
public class LoginHttpJobTest {

    /** The BOSH session logs in, loads the contact list and, by polling, shows a contact's presence change live. */
    @Test
    public void logInOverHttpBinding() throws Exception {
        String me = Harness.uniqueName("me");
        try (XmppPeer bob = XmppPeer.register(Harness.uniqueName("bob"), "pw")) {
            bob.send("<presence/>");
            try (XmppPeer self = XmppPeer.register(me, "pw")) {
                self.send("<presence/><presence to='" + bob.jid() + "' type='subscribe'/>");
                bob.waitFor("type='subscribe'", 10000);
                bob.send("<presence to='" + self.jid() + "' type='subscribed'/>");
                self.waitFor("from='" + bob.jid() + "/peer'", 10000);
            }
            Phone.boot();
            // what the start applies for the stored connection type "HTTP" (settings startupMode 2)
            Phone.app().getNetworkManager().setConnectionMode(2);
            Phone.logIn(me, "pw");
            Phone.toMainMenu(30000);
            Phone.waitForText("Tous (1/1)", 10000);
            bob.send("<presence type='unavailable'/>");
            Phone.waitForText("Tous (0/1)", 20000);
            assertNull("no socket was opened", ChatClient.getHttpConnectionOf(Phone.app().getNetworkManager()));
        }
    }
}
