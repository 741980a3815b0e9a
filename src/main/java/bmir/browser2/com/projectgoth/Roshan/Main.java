/*
 * Starts the MIDlet: reads its version, picks the connection state from a saved setting, then
 * shows a new chat canvas; the lifecycle callbacks do nothing.
 */
package bmir.browser2.com.projectgoth.Roshan;

import wrapper.AlertHelper;
import wrapper.BaseMidlet;

public class Main extends BaseMidlet {
    public static int STATE_IDLE = 1;
    public static int STATE_ONLINE = 2;
    public static int state = STATE_ONLINE;
    public static String version;

    public Main() {
        super(57, 9);
        version=readAppProperty("MIDlet-Version", 57, 9);

        // Only a saved value equal to STATE_IDLE changes state; any other value keeps the online
        // default.
        if (ChatCanvas.readSetting(10) == STATE_IDLE)
            state = STATE_IDLE;

        ChatCanvas cc = new ChatCanvas(this);
        AlertHelper dp = AlertHelper.getInstance(this);
        dp.setCurrent(cc);
    }

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void exit() {
        notifyDestroyed();
    }
}
