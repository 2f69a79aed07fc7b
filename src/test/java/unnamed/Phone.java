package unnamed;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import com.quabedor.Quabedor;

/**
 * Test harness: runs the MIDlet in MicroEmulator 2.0.4 (headless, memory record store, so each test class -- one JVM
 * -- starts from an empty store) inside the test JVM, presses the phone's keys and reads what the screen shows.
 */
final class Phone {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    private static boolean booted;
    /** The URLs the MIDlet handed to the phone with platformRequest (tel:, http:), in order. */
    static final List<String> platformRequests = new Vector<>();

    private Phone() {}

    /** Starts the MIDlet once per JVM as start.sh does (JAD properties, system class loader); returns the controller. */
    static synchronized MainController boot() {
        if (!booted) {
            booted = true;
            // MicroEmulator's headless device reports a platformRequest as an info message
            org.microemu.app.ui.Message.addListener((level, title, text, t) -> {
                String prefix = "MIDlet requests that the device handle the following URL: ";
                if (text != null && text.startsWith(prefix)) platformRequests.add(text.substring(prefix.length()));
            });
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad",
                    "src/main/jad/Quabedor.jad", "com.quabedor.Quabedor"});
            Harness.waitUntil("the MIDlet to start", 20000, () -> current() != null);
        }
        return MainController.getInstance();
    }

    static MainController app() {
        return MainController.getInstance();
    }

    /** What the Display shows: the splash, the program's canvas, or a native TextBox. */
    static Displayable current() {
        if (MIDletBridge.getMIDletAccess() == null || display() == null) return null;
        return display().getCurrent();
    }

    /** The program's screen drawn on its canvas (a DialogScreen while a dialog is up). */
    static BaseScreen screen() {
        return app().getDisplayedScreen();
    }

    /** The last dialog the controller opened. */
    static DialogScreen dialog() {
        return app().getDialogScreen();
    }

    /**
     * First run as a user does it: the welcome dialog's connection test, "Continuer", "S'enregistrer en tant que nouvel
     * utilisateur", the account form filled in (user, password twice) and OK; registration and login then run.
     */
    static void signUp(String user, String password) {
        boot();
        waitForText("Bienvenue dans Talkwave", 15000);
        press(SOFT_LEFT);
        waitForText("Continuer", 30000);
        press(SOFT_LEFT);
        waitForText("enregistrer en tant que", 15000);
        press(FIRE);
        waitForText("Répéter le mot de passe", 15000);
        press(FIRE);
        enterText(user);
        press(DOWN);
        press(FIRE);
        enterText(password);
        press(DOWN);
        press(FIRE);
        enterText(password);
        press(SOFT_LEFT);
    }

    /**
     * Quick log-in of an existing account (e.g. made with XmppPeer.register) without the first-run dialogs: the account
     * is set and the connection started as the program does at start with a stored account (openStartScreen).
     */
    static void logIn(String user, String password) {
        boot();
        waitForText("Bienvenue dans Talkwave", 15000);
        app().setAccount(new DataItem(user, password, user, "", false), false);
        onEventThread(() -> app().startConnection(app(), true));
    }

    /** Waits for the main menu after a log-in, answering "Non" to the first-run questions (phone number, networks, profile). */
    static void toMainMenu(long ms) {
        Harness.waitUntil("the main menu", ms, () -> {
            String t = screenText();
            if (t.startsWith("Question") && t.endsWith("Non")) press(SOFT_RIGHT);
            return screen() instanceof MainMenuScreen;
        });
    }

    /** Presses and releases a key (SOFT_LEFT, FIRE, '5', ...) through the Display, as the phone's keypad does. */
    static void press(int key) {
        DisplayAccess d = display();
        d.keyPressed(key);
        d.keyReleased(key);
        sync();
    }

    /** Presses each key of a string of keypad characters ("0"-"9", "*", "#"). */
    static void keys(String keypad) {
        for (int i = 0; i < keypad.length(); i++) press(keypad.charAt(i));
    }

    /** Types text into the TextBox the program opened (for a text field) and confirms it with its OK command. */
    static void enterText(String text) {
        Harness.waitUntil("a text box", 10000, () -> current() instanceof TextBox);
        final TextBox box = (TextBox) current();
        onEventThread(() -> box.setString(text));
        command(Command.OK);
    }

    /** Fires the command of the given type (Command.OK, Command.CANCEL, ...) of the shown native screen. */
    static void command(int type) {
        Displayable d = current();
        for (Object o : commands(d)) {
            final Command c = (Command) o;
            if (c.getCommandType() == type) {
                onEventThread(() -> display().commandAction(c, d));
                sync();
                return;
            }
        }
        throw new AssertionError("no command of type " + type + " on " + d);
    }

    /** Waits until all key/command events queued so far have been handled. */
    static void sync() {
        onEventThread(() -> {});
    }

    /** The texts drawn by one paint of the shown screen, one per line (a TextBox gives its title and content). */
    static String screenText() {
        Displayable d = current();
        if (d instanceof TextBox) return ((TextBox) d).getTitle() + "\n" + ((TextBox) d).getString();
        if (!(d instanceof Canvas)) return "";
        final TextRecorder g = new TextRecorder(d.getWidth(), d.getHeight());
        onEventThread(() -> display().paint(g));
        return g.text();
    }

    /** Waits until the shown screen draws a text containing part (wrapped lines count as joined by a space); returns the screen text. */
    static String waitForText(String part, long ms) {
        final String[] last = {""};
        try {
            Harness.waitUntil("screen text \"" + part + "\"", ms,
                    () -> (last[0] = screenText()).contains(part) || last[0].replace('\n', ' ').contains(part));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; screen shows:\n" + last[0]);
        }
        return last[0];
    }

    /** Saves what the screen shows as a PNG, e.g. target/shot.png, to look at while writing a test. */
    static void saveShot(String path) throws Exception {
        Displayable d = current();
        TextRecorder g = new TextRecorder(d.getWidth(), d.getHeight());
        onEventThread(() -> display().paint(g));
        int w = g.image.getWidth(), h = g.image.getHeight();
        int[] rgb = new int[w * h];
        g.image.getRGB(rgb, 0, w, 0, 0, w, h);
        java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        b.setRGB(0, 0, w, h, rgb, 0, w);
        javax.imageio.ImageIO.write(b, "png", new File(path));
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Runs r on MicroEmulator's event thread (where keys and paints run) and waits for it. */
    static void onEventThread(Runnable r) {
        final CountDownLatch done = new CountDownLatch(1);
        final Throwable[] error = {null};
        Display.getDisplay(Quabedor.getInstance()).callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                error[0] = t;
            } finally {
                done.countDown();
            }
        });
        try {
            if (!done.await(20, TimeUnit.SECONDS)) throw new AssertionError("event thread busy for 20 s");
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (error[0] != null) throw new AssertionError("on the event thread: " + error[0], error[0]);
    }

    private static Vector commands(Displayable d) {
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return (Vector) m.invoke(d);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A Graphics that paints into an image and records every text drawn. */
    static final class TextRecorder extends Graphics {
        final Image image;
        private final Graphics g;
        private final List<String> texts = new ArrayList<>();

        TextRecorder(int w, int h) {
            image = Image.createImage(w, h);
            g = image.getGraphics();
        }

        String text() {
            return String.join("\n", texts);
        }

        public void drawString(String s, int x, int y, int a) { texts.add(s); g.drawString(s, x, y, a); }
        public void drawSubstring(String s, int o, int l, int x, int y, int a) { texts.add(s.substring(o, o + l)); g.drawSubstring(s, o, l, x, y, a); }
        public void drawChars(char[] c, int o, int l, int x, int y, int a) { texts.add(new String(c, o, l)); g.drawChars(c, o, l, x, y, a); }
        public void drawChar(char c, int x, int y, int a) { texts.add(String.valueOf(c)); g.drawChar(c, x, y, a); }
        public void clipRect(int x, int y, int w, int h) { g.clipRect(x, y, w, h); }
        public void drawArc(int x, int y, int w, int h, int s, int a) { g.drawArc(x, y, w, h, s, a); }
        public void drawImage(Image i, int x, int y, int a) { g.drawImage(i, x, y, a); }
        public void drawLine(int a, int b, int c, int d) { g.drawLine(a, b, c, d); }
        public void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
        public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { g.drawRoundRect(x, y, w, h, aw, ah); }
        public void fillArc(int x, int y, int w, int h, int s, int a) { g.fillArc(x, y, w, h, s, a); }
        public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
        public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { g.fillRoundRect(x, y, w, h, aw, ah); }
        public int getBlueComponent() { return g.getBlueComponent(); }
        public int getClipHeight() { return g.getClipHeight(); }
        public int getClipWidth() { return g.getClipWidth(); }
        public int getClipX() { return g.getClipX(); }
        public int getClipY() { return g.getClipY(); }
        public int getColor() { return g.getColor(); }
        public Font getFont() { return g.getFont(); }
        public int getGrayScale() { return g.getGrayScale(); }
        public int getGreenComponent() { return g.getGreenComponent(); }
        public int getRedComponent() { return g.getRedComponent(); }
        public int getStrokeStyle() { return g.getStrokeStyle(); }
        public int getTranslateX() { return g.getTranslateX(); }
        public int getTranslateY() { return g.getTranslateY(); }
        public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
        public void setColor(int c) { g.setColor(c); }
        public void setColor(int r, int gr, int b) { g.setColor(r, gr, b); }
        public void setFont(Font f) { g.setFont(f); }
        public void setGrayScale(int v) { g.setGrayScale(v); }
        public void setStrokeStyle(int s) { g.setStrokeStyle(s); }
        public void translate(int x, int y) { g.translate(x, y); }
        public void drawRegion(Image i, int a, int b, int c, int d, int e, int f, int h, int k) { g.drawRegion(i, a, b, c, d, e, f, h, k); }
        public void drawRGB(int[] r, int o, int s, int x, int y, int w, int h, boolean a) { g.drawRGB(r, o, s, x, y, w, h, a); }
        public void fillTriangle(int a, int b, int c, int d, int e, int f) { g.fillTriangle(a, b, c, d, e, f); }
        public void copyArea(int a, int b, int c, int d, int e, int f, int h) { g.copyArea(a, b, c, d, e, f, h); }
        public int getDisplayColor(int c) { return g.getDisplayColor(c); }
    }
}
