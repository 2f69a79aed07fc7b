// Stand-in for the phone camera's VideoControl (JSR-135), given by the capture://image and capture://video players of
// the stand-in Manager. The camera has a 640x480 sensor; getSnapshot makes a picture of the moment of the shot (a
// landscape with the sun where the time of day puts it and a clock showing the time) at the size asked and encodes
// it as asked ("encoding=png" or "encoding=jpeg", with optional "&width=W&height=H"; null gives PNG at full size).
// No viewfinder is drawn on the program's canvas.
package javax.microedition.media;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

final class DeviceVideoControl implements VideoControl {
    private static final int SOURCE_WIDTH = 640, SOURCE_HEIGHT = 480;
    private int displayWidth = SOURCE_WIDTH, displayHeight = SOURCE_HEIGHT;
    private int displayX, displayY;
    private boolean visible;

    public Object initDisplayMode(int mode, Object arg) {
        if (mode != USE_DIRECT_VIDEO)
            throw new IllegalArgumentException("Display mode " + mode);
        return null;
    }

    public void setDisplayLocation(int x, int y) {
        displayX = x;
        displayY = y;
    }

    public void setDisplaySize(int width, int height) throws MediaException {
        if (width <= 0 || height <= 0)
            throw new IllegalArgumentException("size");
        displayWidth = width;
        displayHeight = height;
    }

    public int getSourceWidth() {
        return SOURCE_WIDTH;
    }

    public int getSourceHeight() {
        return SOURCE_HEIGHT;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        String format = "png";
        int width = SOURCE_WIDTH, height = SOURCE_HEIGHT;
        if (imageType != null) {
            String[] params = imageType.split("&");
            for (int i = 0; i < params.length; i++) {
                String[] kv = params[i].split("=", 2);
                String value = kv.length > 1 ? kv[1].trim().toLowerCase() : "";
                try {
                    if (kv[0].equals("encoding"))
                        format = value.startsWith("image/") ? value.substring(6) : value;
                    else if (kv[0].equals("width"))
                        width = Integer.parseInt(value);
                    else if (kv[0].equals("height"))
                        height = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    throw new MediaException("Bad snapshot parameter: " + params[i]);
                }
            }
        }
        if (format.equals("jpg"))
            format = "jpeg";
        if (!format.equals("png") && !format.equals("jpeg"))
            throw new MediaException("Unsupported snapshot encoding: " + format);
        if (width <= 0 || height <= 0 || width > 2 * SOURCE_WIDTH || height > 2 * SOURCE_HEIGHT)
            throw new MediaException("Unsupported snapshot size: " + width + "x" + height);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(picture(width, height, Calendar.getInstance()), format, out);
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
        return out.toByteArray();
    }

    /** The scene in front of the camera at the given time. */
    private static BufferedImage picture(int w, int h, Calendar now) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int horizon = h * 2 / 3;
        g.setPaint(new GradientPaint(0, 0, new Color(40, 90, 200), 0, horizon, new Color(190, 220, 250)));
        g.fillRect(0, 0, w, horizon);
        g.setPaint(new GradientPaint(0, horizon, new Color(70, 150, 60), 0, h, new Color(30, 90, 30)));
        g.fillRect(0, horizon, w, h - horizon);
        // the sun crosses the sky from 6:00 to 18:00
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        double day = Math.max(0, Math.min(1, (minutes - 360) / 720.0));
        int r = h / 10;
        int sx = (int) (day * w), sy = horizon - (int) (Math.sin(day * Math.PI) * horizon * 0.8);
        g.setColor(new Color(255, 210, 60));
        g.fillOval(sx - r, sy - r, 2 * r, 2 * r);
        // a clock face with the time of the shot
        int cr = Math.min(w, h) / 6, cx = w - cr - w / 20, cy = h - cr - h / 20;
        g.setColor(Color.WHITE);
        g.fillOval(cx - cr, cy - cr, 2 * cr, 2 * cr);
        g.setColor(Color.DARK_GRAY);
        g.setStroke(new BasicStroke(Math.max(1, cr / 12f)));
        g.drawOval(cx - cr, cy - cr, 2 * cr, 2 * cr);
        double hour = (now.get(Calendar.HOUR) + now.get(Calendar.MINUTE) / 60.0) / 12;
        double minute = (now.get(Calendar.MINUTE) + now.get(Calendar.SECOND) / 60.0) / 60;
        double second = now.get(Calendar.SECOND) / 60.0;
        hand(g, cx, cy, hour, cr * 0.5);
        hand(g, cx, cy, minute, cr * 0.8);
        g.setColor(Color.RED);
        g.setStroke(new BasicStroke(1));
        hand(g, cx, cy, second, cr * 0.9);
        g.dispose();
        return image;
    }

    private static void hand(Graphics2D g, int cx, int cy, double turn, double length) {
        double a = turn * 2 * Math.PI;
        g.drawLine(cx, cy, cx + (int) (Math.sin(a) * length), cy - (int) (Math.cos(a) * length));
    }
}
