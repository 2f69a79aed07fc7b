package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The program starts in MicroEmulator. */
public class StartTest {
    /** The MIDlet shows the splash, then the first-run dialog that offers the connection test. */
    @Test
    public void splashThenWelcomeDialog() {
        Phone.boot();
        assertTrue(Phone.current() instanceof SplashScreen);
        String text = Phone.waitForText("Bienvenue dans Talkwave !", 10000);
        assertTrue(text, text.contains("Démarrer un test"));
    }
}
