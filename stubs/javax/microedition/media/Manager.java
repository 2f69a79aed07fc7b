// Stand-in for the phone's JSR-135 media Manager. It replaces MicroEmulator 2.0.4's own Manager (target/classes, where
// stubs/ are compiled, comes before the MicroEmulator jar on the class path), which creates no players and lists no
// content types. The stand-in device has a camera (capture://image, capture://video), a microphone recording AMR
// (capture://audio) and an AMR player (audio/amr streams); see DevicePlayer. Only the members the program calls.
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Manager {

    private Manager() {
    }

    /** Content types of a protocol ("capture": what the camera and microphone give), or of all protocols (null). */
    public static String[] getSupportedContentTypes(String protocol) {
        if (protocol == null || protocol.equals("capture"))
            return new String[] {"audio/amr", "image/png", "image/jpeg"};
        if (protocol.equals("file"))
            return new String[] {"audio/amr"};
        return new String[0];
    }

    /** Protocols that can give a content type: AMR is recorded (capture) and played from stored data (file). */
    public static String[] getSupportedProtocols(String contentType) {
        if (contentType == null || contentType.equals("audio/amr"))
            return new String[] {"capture", "file"};
        if (contentType.equals("image/png") || contentType.equals("image/jpeg"))
            return new String[] {"capture"};
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null)
            throw new IllegalArgumentException("locator");
        if (locator.equals("capture://image") || locator.equals("capture://video"))
            return new DevicePlayer(DevicePlayer.CAMERA, null);
        if (locator.equals("capture://audio") || locator.equals("capture://audio?encoding=amr")
                || locator.equals("capture://audio?encoding=audio/amr"))
            return new DevicePlayer(DevicePlayer.MICROPHONE, null);
        throw new MediaException("Unsupported locator: " + locator);
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null)
            throw new IllegalArgumentException("stream");
        if (!"audio/amr".equals(type))
            throw new MediaException("Unsupported content type: " + type);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = stream.read(buffer)) > 0;)
            data.write(buffer, 0, n);
        return new DevicePlayer(DevicePlayer.AUDIO, data.toByteArray());
    }
}
