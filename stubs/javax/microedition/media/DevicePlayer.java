// Stand-in for the phone's media players (JSR-135 Player), made by the stand-in Manager: the camera (a VideoControl,
// DeviceVideoControl), the microphone (a RecordControl, DeviceRecordControl) and the AMR player, which plays an AMR
// stream for as long as its frames last (20 ms each) and then reports endOfMedia. There is no loudspeaker: playing
// is timed only. Events go to the listeners in order on one event thread, as on a phone.
package javax.microedition.media;

import java.util.Vector;

import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

final class DevicePlayer implements Player {
    static final int CAMERA = 1, MICROPHONE = 2, AUDIO = 3;

    private static final Vector events = new Vector();
    private static Thread eventThread;

    private final int kind;
    private final Control control;
    private final long durationUs;
    private final Vector listeners = new Vector();
    private int state = UNREALIZED;
    private long playedUs;
    private long startedAt;
    private Thread clock;

    DevicePlayer(int kind, byte[] amr) {
        this.kind = kind;
        this.control = kind == CAMERA ? (Control) new DeviceVideoControl()
                : kind == MICROPHONE ? (Control) new DeviceRecordControl() : null;
        this.durationUs = kind == AUDIO ? amrFrames(amr) * 20000L : TIME_UNKNOWN;
    }

    /** Number of frames of an AMR (narrow band) stream, or -1 when it is not one. */
    static long amrFrames(byte[] amr) {
        byte[] magic = "#!AMR\n".getBytes();
        if (amr == null || amr.length < magic.length)
            return -1;
        for (int i = 0; i < magic.length; i++)
            if (amr[i] != magic[i])
                return -1;
        int[] sizes = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};
        long frames = 0;
        for (int i = magic.length; i < amr.length; i += 1 + sizes[(amr[i] >> 3) & 15])
            frames++;
        return frames;
    }

    public synchronized void realize() throws MediaException {
        check();
        if (kind == AUDIO && durationUs < 0)
            throw new MediaException("The data is not an AMR stream");
        if (state < REALIZED)
            state = REALIZED;
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state < PREFETCHED)
            state = PREFETCHED;
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (state == STARTED)
            return;
        state = STARTED;
        startedAt = System.currentTimeMillis();
        post(PlayerListener.STARTED, new Long(getMediaTime()));
        if (kind == AUDIO) {
            final long left = (durationUs - playedUs) / 1000;
            clock = new Thread() {
                public void run() {
                    try {
                        Thread.sleep(left);
                    } catch (InterruptedException e) {
                        return;
                    }
                    ended(this);
                }
            };
            clock.start();
        }
    }

    private synchronized void ended(Thread from) {
        if (clock != from || state != STARTED)
            return;
        clock = null;
        playedUs = 0;
        state = PREFETCHED;
        post(PlayerListener.END_OF_MEDIA, new Long(durationUs));
    }

    public synchronized void stop() throws MediaException {
        check();
        if (state != STARTED)
            return;
        if (kind == AUDIO)
            playedUs = Math.min(durationUs, playedUs + (System.currentTimeMillis() - startedAt) * 1000);
        state = PREFETCHED;
        if (clock != null)
            clock.interrupt();
        clock = null;
        post(PlayerListener.STOPPED, new Long(getMediaTime()));
    }

    public synchronized void deallocate() {
        check();
        if (state == STARTED) {
            try {
                stop();
            } catch (MediaException e) {
            }
        }
        if (state == PREFETCHED)
            state = REALIZED;
    }

    public synchronized void close() {
        if (state == CLOSED)
            return;
        if (clock != null)
            clock.interrupt();
        clock = null;
        state = CLOSED;
        post(PlayerListener.CLOSED, null);
    }

    public long setMediaTime(long now) throws MediaException {
        throw new MediaException("Not supported");
    }

    public synchronized long getMediaTime() {
        if (kind != AUDIO)
            return TIME_UNKNOWN;
        if (state == STARTED)
            return Math.min(durationUs, playedUs + (System.currentTimeMillis() - startedAt) * 1000);
        return playedUs;
    }

    public synchronized int getState() {
        return state;
    }

    public long getDuration() {
        check();
        return durationUs;
    }

    public String getContentType() {
        check();
        return kind == CAMERA ? "image/png" : "audio/amr";
    }

    public void setLoopCount(int count) {
        // plays once
    }

    public void addPlayerListener(PlayerListener listener) {
        check();
        if (listener != null && !listeners.contains(listener))
            listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        check();
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        check();
        return control == null ? new Control[0] : new Control[] {control};
    }

    public Control getControl(String type) {
        check();
        if (state == UNREALIZED)
            throw new IllegalStateException("Player not realized");
        if (control instanceof VideoControl && (type.equals("VideoControl") || type.endsWith(".VideoControl")))
            return control;
        if (control instanceof RecordControl && (type.equals("RecordControl") || type.endsWith(".RecordControl")))
            return control;
        return null;
    }

    private void check() {
        if (state == CLOSED)
            throw new IllegalStateException("Player closed");
    }

    /** Queues an event for every listener registered now; the event thread delivers them in order. */
    private void post(String event, Object data) {
        synchronized (events) {
            for (int i = 0; i < listeners.size(); i++)
                events.addElement(new Object[] {listeners.elementAt(i), this, event, data});
            if (eventThread == null) {
                eventThread = new Thread("media events") {
                    public void run() {
                        for (;;) {
                            Object[] e;
                            synchronized (events) {
                                while (events.isEmpty()) {
                                    try {
                                        events.wait();
                                    } catch (InterruptedException ie) {
                                        return;
                                    }
                                }
                                e = (Object[]) events.elementAt(0);
                                events.removeElementAt(0);
                            }
                            try {
                                ((PlayerListener) e[0]).playerUpdate((Player) e[1], (String) e[2], e[3]);
                            } catch (RuntimeException re) {
                                re.printStackTrace();
                            }
                        }
                    }
                };
                eventThread.setDaemon(true);
                eventThread.start();
            }
            events.notify();
        }
    }
}
