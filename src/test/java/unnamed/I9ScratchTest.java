package unnamed;

import java.nio.file.*;
import java.util.*;
import org.junit.Test;

/** Scratch (i9): drives the phone from commands written to /tmp/i9scratch/cmd, output to /tmp/i9scratch/log. */
public class I9ScratchTest {
    static Path cmd = Paths.get("/tmp/i9scratch/cmd");
    static Map<String, XmppPeer> peers = new HashMap<>();
    static void log(String s) throws Exception {
        Files.write(Paths.get("/tmp/i9scratch/log"), (s + "\n").getBytes("UTF-8"), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
    static void row(String title) {
        ContactListView list = (ContactListView) Phone.screen().components[0];
        for (int i = 0; i < 15; i++) {
            Object item = list.getSelectedItem();
            String name = item instanceof Widget ? ((Widget) item).label : item instanceof ChatRoom ? ((ChatRoom) item).name
                    : item instanceof Contact2 ? ((Contact2) item).displayName : String.valueOf(item);
            if (name.startsWith(title)) { Phone.press(Phone.FIRE); return; }
            Phone.press(Phone.DOWN);
        }
        throw new AssertionError("no row " + title);
    }
    @Test
    public void explore() throws Exception {
        Files.deleteIfExists(cmd);
        String me = System.getProperty("i9.me", Harness.uniqueName("me"));
        log("ME " + me);
        Phone.signUp(me, "pw");
        Phone.waitForText("numéro de téléphone", 30000);
        for (int i = 0; i < 5 && !(Phone.screen() instanceof MainMenuScreen); i++) {
            Phone.press(Phone.SOFT_RIGHT);
            Thread.sleep(1000);
        }
        log("READY");
        while (true) {
            if (!Files.exists(cmd)) { Thread.sleep(200); continue; }
            List<String> lines = Files.readAllLines(cmd);
            Files.delete(cmd);
            for (String l : lines) {
                String[] w = l.split(" ", 3);
                try {
                    switch (w[0]) {
                        case "quit": return;
                        case "k": for (String k : w[1].split(",")) {
                            switch (k) {
                                case "L": Phone.press(Phone.SOFT_LEFT); break;
                                case "R": Phone.press(Phone.SOFT_RIGHT); break;
                                case "U": Phone.press(Phone.UP); break;
                                case "D": Phone.press(Phone.DOWN); break;
                                case "F": Phone.press(Phone.FIRE); break;
                                case "<": Phone.press(Phone.LEFT); break;
                                case ">": Phone.press(Phone.RIGHT); break;
                                default: Phone.keys(k);
                            }
                        } break;
                        case "text": Phone.enterText(l.substring(5)); break;
                        case "cancel": Phone.command(javax.microedition.lcdui.Command.CANCEL); break;
                        case "sleep": Thread.sleep(Long.parseLong(w[1])); break;
                        case "show": log("--- " + Phone.screen() + " / " + Phone.current() + "\n" + Phone.screenText()); break;
                        case "shot": Phone.saveShot(w[1]); break;
                        case "reg": peers.put(w[1], XmppPeer.register(w[1], "pw")); log("REG " + w[1]); break;
                        case "login": peers.put(w[1], XmppPeer.login(w[2], "pw")); log("LOGIN " + w[2]); break;
                        case "dbg": { StringBuilder b = new StringBuilder("DBG main=" + Phone.app().getMainGroup() + " n=" + (Phone.app().getMainGroup() == null ? -1 : Phone.app().getMainGroup().getPreferredHeight()));
                            for (Object g : Phone.app().getGroups()) b.append(" | ").append(g).append(":").append(((Widget) g).label).append(":").append(((Widget) g).getPreferredHeight());
                            log(b.toString()); } break;
                        case "c": MessagingTest.choose(l.substring(2)); break;
                        case "row": row(l.substring(4)); break;
                        case "send": peers.get(w[1]).send(w[2]); break;
                        case "wait": log("GOT " + peers.get(w[1]).waitFor(w[2], 8000)); break;
                        case "all": log("ALL " + peers.get(w[1]).toString()); break;
                    }
                } catch (Throwable t) { log("ERR " + l + ": " + t); }
            }
            log("DONE");
        }
    }
}
