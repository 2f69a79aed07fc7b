package unnamed;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the text, list and menu widgets hold for the jobs, on the booted program's canvas and screens. */
public class WidgetRulesTest {
    private static final int DOWN = 6, UP = 1, FIRE = 8; // game actions

    @BeforeClass
    public static void boot() {
        Phone.boot();
        Phone.waitForText("Bienvenue dans Talkwave", 15000);
        // as after the first-run connection test (chat views read the stored settings)
        RecordStorage.saveSettings(Phone.app().getDefaultEntry());
    }

    private static String paint(Object widget) {
        Phone.TextRecorder g = new Phone.TextRecorder(176, 208);
        Phone.onEventThread(() -> {
            if (widget instanceof PopUp) ((PopUp) widget).paint(g);
            else ((FormItem) widget).paint(g);
        });
        return g.text();
    }

    /** Chat lines: emoticon codes become smiley parts in text order, a longer code wins over the short one inside it. */
    @Test
    public void emoticonsAreSplitInTextOrder() {
        SmileyText t = SmileyText.parse("Salut :) ça va ;-) >:) fin :'(");
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < t.parts.size(); i++) {
            ScoredSlot s = (ScoredSlot) t.parts.elementAt(i);
            parts.add(t.isSmiley(i) ? "[" + s.weight + "]" : t.getText(i));
        }
        assertEquals(Arrays.asList("Salut ", "[" + SmileyText.SMILEY_SMILE + "]", " ça va ", "[" + SmileyText.SMILEY_FORMAL_WINK + "]",
                " ", "[" + SmileyText.SMILEY_EVIL + "]", " fin ", "[" + SmileyText.SMILEY_CRYING + "]"), parts);
        assertNotNull(t.getSmileyImage(1));
        assertEquals(SmileyText.TYPE_TEXT, SmileyText.parse("a:b (c)").type);

        // a part wrapped over two lines: the next line starts at the margin, so what follows still fits on it
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        SmileyText[] lines = SmileyText.parse("Salut :) voici une phrase assez longue pour la ligne :) fin").wrap(font, 170);
        assertEquals(2, lines.length);
        assertTrue(lines[1].isSmiley(1));
    }

    /** The chat view's header shows the neighbour of the entry on screen, also when that entry's name is too long to show whole. */
    @Test
    public void chatHeaderShowsTheNeighbourOfALongName() {
        RosterContact bob = new RosterContact("bob@talkwave.example", "Bob", "both", null, 2, null);
        RosterContact other = new RosterContact("long@talkwave.example", "Un pseudo beaucoup trop long pour cette ligne", "both", null, 2, null);
        final ChatView[] made = {null};
        Phone.onEventThread(() -> made[0] = new ChatView(170, 150, Phone.screen()));
        made[0].select(bob);
        made[0].select(other);
        assertTrue(paint(made[0]).contains("Bob"));
    }

    /** Type-to-find box: multi-tap letters, a pause starts a new letter, the right soft key erases, idle text is searched, then it closes. */
    @Test
    public void typeToFindTakesMultiTapLetters() throws Exception {
        final List<String> events = new Vector<>();
        Scroller box = new Scroller(1, null, 10, new SelectionListener() {
            public void onIncrement() { events.add("closed"); }
            public void onDecrement() { events.add("opened"); }
            public void onSelect(String text) { events.add("find " + text); }
        });
        box.handleKey('2', 0);
        box.handleKey('2', 0);
        assertEquals("b", box.getText());
        Thread.sleep(800);
        assertEquals(Arrays.asList("opened", "find b"), events);
        box.handleKey('2', 0);
        box.handleKey('3', 0);
        box.handleKey('0', 0);
        box.handleKey('0', 0);
        assertEquals("bad00", box.getText());
        assertTrue(box.handleKey(Phone.SOFT_RIGHT, 0));
        assertEquals("bad0", box.getText());
        Harness.waitUntil("the box to close", 6000, () -> !box.getActive());
        assertEquals(Arrays.asList("opened", "find b", "find bad0", "closed"), events);
        assertEquals("", box.getText());
    }

    /** A choice list taller than its view keeps the selection in view, wraps at both ends; a radio list checks one. */
    @Test
    public void choiceListSelectionScrollsAndWraps() {
        final ChoiceList[] made = {null};
        Phone.onEventThread(() -> {
            made[0] = new ChoiceList(160, 60, 2, Phone.screen(), 2, null);
            made[0].setItems(new String[] {"un", "deux", "trois", "quatre", "cinq", "six", "sept", "huit"});
        });
        ChoiceList list = made[0];
        int row = MediaPlayerHelper.defaultFont.getHeight() + 4;
        for (int i = 1; i < 8; i++) {
            list.handleKey(Phone.DOWN, DOWN);
            assertEquals(i, list.getSelectedIndex());
            int top = i * row + list.scrollOffset;
            assertTrue("item " + i + " at " + top, top >= 0 && top + row <= 60);
        }
        list.handleKey(Phone.DOWN, DOWN);
        assertEquals(0, list.getSelectedIndex());
        assertEquals(0, list.scrollOffset);
        list.handleKey(Phone.UP, UP);
        assertEquals(7, list.getSelectedIndex());
        assertTrue(7 * row + list.scrollOffset + row <= 60);
        list.handleKey(Phone.FIRE, FIRE);
        list.handleKey(Phone.DOWN, DOWN);
        list.handleKey(Phone.FIRE, FIRE);
        assertEquals(Arrays.toString(new boolean[] {true, false, false, false, false, false, false, false}), Arrays.toString(list.getChecked()));
    }

    /** A screen's menu: the selection skips separators and disabled entries, wraps, scrolls a long menu, and select picks the entry. */
    @Test
    public void menuSelectionSkipsInactiveEntriesAndScrolls() {
        MenuItem[] items = {new MenuItem(1, "Un"), new MenuItem(), new MenuItem(2, "Deux", null, false, false), new MenuItem(3, "Trois")};
        final List<Integer> picked = new Vector<>();
        ScreenListener listener = new ScreenListener() {
            public void onScreenChanged(MenuItem m) { picked.add(m.id); }
            public void onScrollUp(int k) {}
            public void onScrollDown(int k) {}
        };
        ResizableList menu = menu(items, listener);
        menu.keyReleased(Phone.DOWN, DOWN);
        assertEquals(3, menu.selectedIndex);
        menu.keyReleased(Phone.DOWN, DOWN);
        assertEquals(0, menu.selectedIndex);
        menu.keyReleased(Phone.UP, UP);
        menu.keyReleased(Phone.FIRE, FIRE);
        assertEquals(Arrays.asList(3), picked);

        MenuItem[] many = new MenuItem[16];
        for (int i = 0; i < many.length; i++) many[i] = new MenuItem(i, "Entrée " + i);
        ResizableList longMenu = menu(many, listener);
        for (int i = 1; i <= many.length; i++) {
            longMenu.keyReleased(Phone.DOWN, DOWN);
            paint(longMenu);
            MenuItem s = many[longMenu.selectedIndex];
            assertEquals(i % many.length, longMenu.selectedIndex);
            assertTrue("entry " + i + " shown", s.isVisible(longMenu.scrollX, longMenu.cellHeight, longMenu.scrollY));
        }

        // a submenu cascades right of its parent (BaseScreen.showSubMenu), here a wide one, but is pulled back inside the screen
        final ResizableList[] sub = {null};
        Phone.onEventThread(() -> sub[0] = new ResizableList(many, longMenu.getMaxWidth() + Phone.screen().getScreenWidth() - 20 + 2, listener, Phone.screen(), true, 0, 2));
        assertTrue(sub[0].getMaxWidth() >= 2 && sub[0].getMaxWidth() + sub[0].getCellWidth() <= Phone.app().getCanvasWidth());
    }

    private static ResizableList menu(MenuItem[] items, ScreenListener listener) {
        final ResizableList[] made = {null};
        // as BaseScreen.setMenuEntries builds a screen's menu; it is laid out when painted
        Phone.onEventThread(() -> made[0] = new ResizableList(items, 2, listener, Phone.screen(), false, -1, 2));
        paint(made[0]);
        return made[0];
    }

    /** A member who leaves a group chat is taken out of the group and not put back when the group refreshes. */
    @Test
    public void memberWhoLeftStaysOutOfTheGroup() {
        Phone.app().setAccount(new DataItem("moi", "pw", "moi", "", false), false);
        ContactGroup group = new ContactGroup("Amis");
        RosterContact anne = new RosterContact("anne@talkwave.example", "Anne", "both", null, 2, new String[] {"Amis"});
        RosterContact bert = new RosterContact("bert@talkwave.example", "Bert", "both", null, 3, new String[] {"Amis"});
        final ChatView[] made = {null};
        Phone.onEventThread(() -> made[0] = new ChatView(170, 150, Phone.screen()));
        made[0].addMember(group, bert);
        made[0].addMember(group, anne);
        assertSame("online first", anne, group.getVisibleContacts().elementAt(0));
        made[0].removeMember(group, anne);
        group.refreshContact(anne);
        assertEquals(Arrays.asList(bert), new ArrayList<Object>(group.getAllContacts()));
        assertEquals(Arrays.asList(bert), new ArrayList<Object>(group.getVisibleContacts()));
    }
}
