package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Issue 6, job 3: logging in with a stored account over the socket connection. */
public class LoginSocketJobTest {

    @Test
    public void wrongPasswordThenLogIn() throws Exception {
        String me = Harness.uniqueName("me");
        XmppPeer.register(me, "secret").close();
        Phone.logIn(me, "wrong");
        Phone.waitForText("Un nom d’utilisateur ou un mot de passe incorrect", 30000);
        Phone.press(Phone.SOFT_LEFT);
        Thread.sleep(2000);
        Phone.saveShot("target/i6-after-error.png");
        System.out.println("SCREEN: " + Phone.screenText());
    }
}
