package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Logging in with a stored account over the socket connection. */
public class LoginSocketJobTest {

    /** A wrong stored password shows the code's error and the log-in form; the right one reaches the main menu. */
    @Test
    public void wrongPasswordThenLogIn() throws Exception {
        String me = Harness.uniqueName("me");
        XmppPeer.register(me, "secret").close();
        Phone.logIn(me, "wrong");
        Phone.waitForText("Un nom d’utilisateur ou un mot de passe incorrect", 30000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForText("de votre compte EXISTANT", 10000);
        Phone.press(Phone.FIRE);
        Phone.enterText(me);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.enterText("secret");
        Phone.press(Phone.SOFT_LEFT);
        Phone.toMainMenu(30000);
        assertEquals(1, Phone.app().getNetworkManager().getConnectionMode());
        assertEquals("secret", RecordStorage.loadAccount().password);
    }
}
