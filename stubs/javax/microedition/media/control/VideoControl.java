/*
 * Stand-in for the phone camera's MMAPI (JSR-135) VideoControl, which MicroEmulator 2.0.4 does not
 * serve. It carries only the members the MIDlet calls (CameraCapture and ChatCanvas's camera
 * settings); CapturePlayer hands it out for "capture://" locators. Runs on the desktop JVM.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

    /** Display mode whose initDisplayMode result is an lcdui Item. */
    int USE_GUI_PRIMITIVE = 0;

    Object initDisplayMode(int mode, Object arg);

    void setDisplaySize(int width, int height) throws MediaException;

    /**
     * imageType is "encoding=jpeg&width=..&height=.." (any order), or null for the default
     * format at the viewfinder size.
     */
    byte[] getSnapshot(String imageType) throws MediaException;
}
