// Stand-in for the JSR-135 interface javax.microedition.media.control.RecordControl, which MicroEmulator 2.0.4 lacks: the members the program calls.
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.MediaException;

public interface RecordControl extends javax.microedition.media.Control {
    void setRecordStream(OutputStream stream);

    void startRecord();

    void commit() throws IOException;

    int setRecordSizeLimit(int size) throws MediaException;
}
