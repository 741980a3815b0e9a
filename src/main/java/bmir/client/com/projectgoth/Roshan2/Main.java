/*
 * Boots the chat MIDlet: it records the MIDlet-Version property, picks the connection mode from a
 * stored setting, and shows a ChatCanvas. The static ONE/TWO/connectionState values are read
 * elsewhere, such as by GatewayClient, to choose HTTP or socket transport.
 */
package bmir.client.com.projectgoth.Roshan2;

import midlet.AlertHelper;
import midlet.BaseMidlet;

public class Main extends BaseMidlet {
    public static int ONE = 1;
    public static int TWO = 2;
    public static int connectionState = TWO;
    public static String midletVersion;

    public Main() {
        super(57, 3);
        midletVersion = getAppProperty("MIDlet-Version", 57, 3);

        // Setting 10 switches to mode ONE only when it equals ONE; any other stored value leaves
        // the default TWO.
        int connType = ChatCanvas.readSetting(10);
        if (connType == ONE) {
            connectionState = ONE;
        }

        ChatCanvas canvas = new ChatCanvas(this);
        AlertHelper display = AlertHelper.getDisplay(this);
        display.setCurrent(canvas);
    }

    protected void startApp() {}

    protected void pauseApp() {}

    protected void destroyApp(boolean unconditional) {}

    public void exitApp() {
        notifyDestroyed();
    }
}
