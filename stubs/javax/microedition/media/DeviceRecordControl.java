// Stand-in for the phone microphone's RecordControl (JSR-135), given by the capture://audio player of the stand-in
// Manager. There is no microphone: commit() writes an AMR (narrow band, 12.2 kbit/s) stream as long as the recording
// lasted, from startRecord() to commit(), one 20 ms frame of pseudo-random speech bits at a time.
package javax.microedition.media;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.media.control.RecordControl;

final class DeviceRecordControl implements RecordControl {
    private OutputStream stream;
    private long startedAt = -1;
    private int sizeLimit = Integer.MAX_VALUE;

    public void setRecordStream(OutputStream stream) {
        if (stream == null)
            throw new IllegalArgumentException("stream");
        this.stream = stream;
    }

    public void startRecord() {
        if (stream == null)
            throw new IllegalStateException("No record stream");
        if (startedAt < 0)
            startedAt = System.currentTimeMillis();
    }

    public void commit() throws IOException {
        if (stream == null)
            throw new IllegalStateException("No record stream");
        long lasted = startedAt < 0 ? 0 : System.currentTimeMillis() - startedAt;
        startedAt = -1;
        byte[] header = "#!AMR\n".getBytes();
        long frames = Math.min(lasted / 20, (sizeLimit - header.length) / 32L);
        stream.write(header);
        Random bits = new Random(lasted);
        byte[] frame = new byte[32];
        for (long i = 0; i < frames; i++) {
            bits.nextBytes(frame);
            frame[0] = 0x3C; // frame type 7 (12.2 kbit/s), quality bit set
            stream.write(frame);
        }
        stream.flush();
        stream = null;
    }

    public int setRecordSizeLimit(int size) throws MediaException {
        if (size <= 0)
            throw new IllegalArgumentException("size");
        sizeLimit = size;
        return size;
    }
}
