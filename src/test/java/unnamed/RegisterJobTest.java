package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Registering a new account from the account form. */
public class RegisterJobTest {

    /** A taken user name shows the code's error; the same form with a free name makes the account and logs in. */
    @Test
    public void takenNameThenNewAccount() throws Exception {
        String taken = Harness.uniqueName("taken"), me = Harness.uniqueName("me");
        XmppPeer.register(taken, "pw").close();
        Phone.signUp(taken, "secret");
        Phone.waitForText("Ce nom d’utilisateur est déjà enregistré.", 30000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForText("Répéter le mot de passe", 10000);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.enterText(me);
        Phone.press(Phone.SOFT_LEFT);
        Phone.toMainMenu(30000);
        assertEquals(me, Phone.app().getAccount().name);
        assertEquals(me, RecordStorage.loadAccount().name);
        XmppPeer.login(me, "secret").close();
    }
}
