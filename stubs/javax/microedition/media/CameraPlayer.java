// Stand-in for the phone's camera: draws a picture of the size asked for and encodes it.
package javax.microedition.media;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.control.VideoControl;

/**
 * A capture player that is its own VideoControl. Nothing is stored: getSnapshot makes each picture
 * from its settings, "encoding=jpeg|png[&width=W&height=H]", the view's size when none is given.
 */
final class CameraPlayer implements Player, VideoControl {
    private int state = UNREALIZED;
    private Displayable view;

    public void realize() {
        state = REALIZED;
    }

    public void prefetch() {
        state = PREFETCHED;
    }

    public void start() {
        state = STARTED;
    }

    public void stop() {
        state = PREFETCHED;
    }

    public void deallocate() {
        state = REALIZED;
    }

    public void close() {
        state = CLOSED;
    }

    public long setMediaTime(final long now) {
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "image/jpeg";
    }

    public void setLoopCount(final int count) {
    }

    public void addPlayerListener(final PlayerListener listener) {
    }

    public void removePlayerListener(final PlayerListener listener) {
    }

    public Control[] getControls() {
        return new Control[] { this };
    }

    public Control getControl(final String type) {
        return type.endsWith("VideoControl") ? this : null;
    }

    public Object initDisplayMode(final int mode, final Object arg) {
        view = (Displayable) arg;
        return null;
    }

    public void setDisplayLocation(final int x, final int y) {
    }

    public void setDisplaySize(final int width, final int height) {
    }

    public void setVisible(final boolean visible) {
    }

    public byte[] getSnapshot(final String imageType) throws MediaException {
        final String settings = imageType == null ? "encoding=jpeg" : imageType;
        final String encoding = value(settings, "encoding", "jpeg");
        final String format = encoding.equals("jpg") || encoding.equals("jpeg") ? "jpeg" : encoding;
        final int width = Integer.parseInt(value(settings, "width", String.valueOf(view.getWidth())));
        final int height = Integer.parseInt(value(settings, "height", String.valueOf(view.getHeight())));
        if (width <= 0 || height <= 0 || !(format.equals("jpeg") || format.equals("png"))) {
            throw new MediaException("unsupported snapshot " + settings);
        }
        final BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        final Graphics2D graphics = picture.createGraphics();
        graphics.setPaint(new GradientPaint(0, 0, Color.ORANGE, width, height, Color.BLUE));
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(Color.WHITE);
        graphics.drawString(width + "x" + height, 4, height / 2);
        graphics.dispose();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(picture, format, out);
        } catch (final IOException e) {
            throw new MediaException(e.toString());
        }
        return out.toByteArray();
    }

    private static String value(final String settings, final String name, final String otherwise) {
        final int start = ("&" + settings).indexOf("&" + name + "=");
        if (start == -1) {
            return otherwise;
        }
        final int end = settings.indexOf('&', start);
        return settings.substring(start + name.length() + 1, end == -1 ? settings.length() : end);
    }
}
