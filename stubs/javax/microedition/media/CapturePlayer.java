/*
 * Stand-in for a phone camera: the capture player that the Manager stand-in gives out for
 * "capture://video" and "capture://image". It has no real camera behind it: its VideoControl shows a
 * blank viewfinder and its snapshot is a blank image of the asked size and encoding. Runs on the
 * desktop JVM (Java SE image encoders).
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.media.control.VideoControl;

/**
 * A camera player that is also its own VideoControl, stepping through the Player states with no
 * real capture: the viewfinder shows a blank image and each snapshot is a white image encoded by
 * ImageIO.
 */
final class CapturePlayer implements Player, VideoControl {

    private final String locator;

    private int state = UNREALIZED;

    private int displayWidth = 160;

    private int displayHeight = 120;

    private ImageItem viewfinder;

    CapturePlayer(String locator) {
        this.locator = locator;
    }

    // Player

    public void realize() throws MediaException {
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    /**
     * Unlike the MMAPI Player, no method here checks for the CLOSED state, so calling start after
     * close sets STARTED instead of throwing IllegalStateException.
     */
    public void start() throws MediaException {
        prefetch();
        state = STARTED;
    }

    public void stop() throws MediaException {
        if (state == STARTED) {
            state = PREFETCHED;
        }
    }

    public void deallocate() {
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public void close() {
        state = CLOSED;
        viewfinder = null;
    }

    public long setMediaTime(long now) throws MediaException {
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
        return "video/x-capture";
    }

    public void setLoopCount(int count) {
    }

    /**
     * The listener is dropped, so no PlayerListener events are ever sent, unlike a real Player.
     */
    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String type) {
        if ("VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type)) {
            return this;
        }
        return null;
    }

    // VideoControl

    public Object initDisplayMode(int mode, Object arg) {
        if (mode != USE_GUI_PRIMITIVE) {
            throw new IllegalArgumentException("Only USE_GUI_PRIMITIVE is supported");
        }
        viewfinder = new ImageItem(null, Image.createImage(displayWidth, displayHeight), Item.LAYOUT_CENTER, locator);
        return viewfinder;
    }

    public void setDisplaySize(int width, int height) throws MediaException {
        displayWidth = width;
        displayHeight = height;
        if (viewfinder != null) {
            viewfinder.setImage(Image.createImage(width, height));
        }
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        String encoding = "png";
        int width = displayWidth;
        int height = displayHeight;
        if (imageType != null) {
            String[] params = imageType.split("&");
            for (int i = 0; i < params.length; i++) {
                int eq = params[i].indexOf('=');
                if (eq < 0) {
                    throw new MediaException("Invalid image type: " + imageType);
                }
                String key = params[i].substring(0, eq);
                String value = params[i].substring(eq + 1);
                try {
                    if (key.equals("encoding")) {
                        encoding = value;
                    } else if (key.equals("width")) {
                        width = Integer.parseInt(value);
                    } else if (key.equals("height")) {
                        height = Integer.parseInt(value);
                    }
                } catch (NumberFormatException e) {
                    throw new MediaException("Invalid image type: " + imageType);
                }
            }
        }
        if (width <= 0 || height <= 0) {
            throw new MediaException("Invalid image size: " + imageType);
        }
        String format = encoding.equals("jpg") ? "jpeg" : encoding;
        if (!format.equals("jpeg") && !format.equals("png") && !format.equals("gif") && !format.equals("bmp")) {
            throw new MediaException("Unsupported encoding: " + encoding);
        }
        BufferedImage blank = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = blank.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(blank, format, out)) {
                throw new MediaException("Unsupported encoding: " + encoding);
            }
        } catch (IOException e) {
            throw new MediaException(e.getMessage());
        }
        return out.toByteArray();
    }
}
