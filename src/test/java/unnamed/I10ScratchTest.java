package unnamed;
import org.junit.Test;
public class I10ScratchTest {
    static void show(String t) { System.out.println("=== " + t + "\n" + Phone.screenText().replace('\n','|')); }
    static void step(String t, int key) throws Exception { Phone.press(key); Thread.sleep(1500); show(t); }
    @Test
    public void explore() throws Exception {
        String me = Harness.uniqueName("me");
        Phone.signUp(me, "pw");
        Phone.waitForText("Appeler ou Buzz", 30000);
        step("oui", Phone.SOFT_LEFT);
        Phone.press(Phone.DOWN); Phone.press(Phone.DOWN); step("eur", Phone.DOWN);
        step("ok", Phone.SOFT_LEFT);
        Phone.press(Phone.DOWN); Phone.press(Phone.DOWN); step("fr", Phone.DOWN);
        step("ok", Phone.SOFT_LEFT);
        step("fire", Phone.FIRE);
        Phone.enterText("06 12 34 56 78"); Thread.sleep(500); show("typed");
        step("ok", Phone.SOFT_LEFT);
        Thread.sleep(1500); show("prefix");
        step("ok", Phone.SOFT_LEFT);
        for (int i = 0; i < 4; i++) { Thread.sleep(1500); show("t" + i); }
        step("ok", Phone.SOFT_LEFT);
        step("oui", Phone.SOFT_LEFT);
        Thread.sleep(1500); show("comm");
        step("fire", Phone.FIRE);
        step("r", Phone.SOFT_RIGHT);
        step("r", Phone.SOFT_RIGHT);
        step("r", Phone.SOFT_RIGHT);
        Phone.saveShot("/tmp/i10/s1.png");
    }
}
