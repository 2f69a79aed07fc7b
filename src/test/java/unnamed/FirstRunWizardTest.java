package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import com.quabedor.Quabedor;

/** The first-run questions after the first log-in (phone number, communities, profile). */
public class FirstRunWizardTest {
    @Test
    public void wizardRunsThroughAndIsMarkedDone() {
        Phone.signUp(Harness.uniqueName("me"), "pw");
        Phone.waitForText("votre numéro de téléphone", 30000);
        Phone.press(Phone.SOFT_LEFT); // a phone number: continent, country, number
        Phone.waitForText("Europe", 10000);
        ServiceJobsTest.chooseFrance();
        ServiceJobsTest.registerFrenchNumber();
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForText("d’autres communautés ?", 10000);
        Phone.press(Phone.SOFT_LEFT);
        String list = Phone.waitForText("Terminé", 10000); // the communities list: the networks on offer
        assertTrue(list, list.contains("AIM") && !list.contains("indisponible"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForText("personnaliser votre profil", 10000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForText("Votre date de naissance", 10000);
        Phone.press(Phone.SOFT_LEFT); // send the profile
        Phone.waitForText("Votre profil a été enregistré.", 10000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForText("Salles de discussion", 10000);
        AppSettings stored = RecordStorage.loadSettings();
        assertTrue("first-run questions done", stored.firstRunDone); // what the next start reads (routeStartup)
        assertEquals(Quabedor.getVersion(), stored.versionName);
    }
}
