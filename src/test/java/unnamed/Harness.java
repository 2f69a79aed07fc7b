package unnamed;

import java.util.concurrent.Callable;

/** Small test helpers: waiting for a condition, unique user names (the server keeps its data between tests). */
final class Harness {
    private static int counter;

    private Harness() {}

    /** Polls the condition every 50 ms until it holds; fails after ms milliseconds naming what was awaited. */
    static void waitUntil(String what, long ms, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + ms;
        Throwable last = null;
        while (true) {
            try {
                if (Boolean.TRUE.equals(condition.call())) return;
                last = null;
            } catch (Throwable t) {
                last = t;
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + ms + " ms waiting for " + what, last);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** prefix + a time stamp + a counter, lower-case letters and digits, unique across test runs. */
    static synchronized String uniqueName(String prefix) {
        return prefix + Long.toString(System.currentTimeMillis(), 36) + (counter++);
    }
}
