package unnamed;

import org.junit.Test;

public class I12ScratchTest {
    @Test
    public void explore() throws Exception {
        String me = Harness.uniqueName("me");
        Phone.signUp(me, "pw");
        for (int i = 0; i < 8; i++) {
            Thread.sleep(2500);
            System.out.println("=== " + i + " " + Phone.screen() + "\n" + Phone.screenText());
        }
        Phone.saveShot("/tmp/i12scratch/a.png");
    }
}
