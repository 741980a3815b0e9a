package midlet;

import javax.microedition.midlet.MIDlet;

/*
 * The MIDlet base of the messenger. The two numbers given to it are passed on as they are.
 */
public abstract class BaseMidlet extends MIDlet
{
	public BaseMidlet(int family, int copy)
	{
	}

	//reads an attribute of the JAD or the JAR manifest
	public String getAppProperty(String key, int family, int copy)
	{
		// The two numbers are unused; only the key reaches MIDlet.getAppProperty.
		return getAppProperty(key);
	}
}
