package unnamed;

import org.junit.Test;

public class I12ScratchTest {
    static MenuList openList() {
        BaseScreen s = Phone.screen();
        if (s.menuStack != null && !s.menuStack.empty()) return (MenuList) s.menuStack.peek();
        return s.menuOpen ? s.mainMenu : null;
    }

    static void menu(String... path) {
        Phone.press(Phone.SOFT_LEFT);
        for (String label : path) {
            Harness.waitUntil("menu entry " + label, 5000, () -> {
                MenuList l = openList();
                if (l == null) return false;
                for (MenuItem m : l.items) if (label.equals(m.label)) return true;
                return false;
            });
            for (int i = 0; i < 20 && !label.equals(openList().items[openList().selectedIndex].label); i++) Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
        }
    }

    @Test
    public void explore() throws Exception {
        String me = Harness.uniqueName("me");
        Phone.signUp(me, "pw");
        Phone.waitForText("votre numéro de téléphone", 30000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForText("communautés", 10000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForText("profil", 10000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForText(me, 10000);
        menu("Paramètres", "Paramètres de l’application", "À propos Quabedor");
        Thread.sleep(1000);
        System.out.println("=== about " + Phone.screen() + "\n" + Phone.screenText());
        Phone.press(Phone.SOFT_RIGHT);
        menu("Paramètres", "Paramètres de l’application", "Connexion", "Compteur de données");
        Thread.sleep(1000);
        System.out.println("=== counter " + Phone.screen() + "\n" + Phone.screenText());
        Phone.press(Phone.SOFT_RIGHT);
        menu("Paramètres", "Paramètres de l’application", "Liste des contacts");
        Thread.sleep(1000);
        System.out.println("=== list " + Phone.screen() + "\n" + Phone.screenText());
        Phone.saveShot("/tmp/i12scratch/a.png");
    }
}
