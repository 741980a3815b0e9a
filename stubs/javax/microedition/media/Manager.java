/*
 * Stand-in for MicroEmulator 2.0.4's own javax.microedition.media.Manager, whose
 * createPlayer(String) always returns null, so a phone camera can't be opened. This class is put
 * on the emulator's class path before microemulator-2.0.4.jar (the MIDlet class loader hands every
 * javax.* class to that class path), so it is found first: "capture://video" and
 * "capture://image" give the camera stand-in CapturePlayer; everything else does what the
 * emulator's Manager does, with the emulator's own players and tone generator.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {

    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final PCTone pcTone = new PCTone();

    public static String[] getSupportedContentTypes(String protocol) {
        // Always empty here, while MMAPI lists the supported types.
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator != null && (locator.startsWith("capture://video") || locator.startsWith("capture://image"))) {
            return new CapturePlayer(locator);
        }
        // Other locators give null, unlike MMAPI, which throws MediaException.
        return null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }
}
