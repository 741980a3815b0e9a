package platform;

import java.io.PrintStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/*
 * Record stores, bundled images and the log of the messenger. The two numbers given to each call
 * are passed on as they are.
 */
public class RecordStoreHelper
{
	/**
	 * Public and static, so the log can be pointed elsewhere for all callers.
	 */
	public static PrintStream out = System.out;

	public static RecordStore openStore(String name, boolean create, int family, int copy) throws RecordStoreException
	{
		// With create false, a missing store throws RecordStoreNotFoundException.
		return RecordStore.openRecordStore(name, create);
	}

	public static void deleteStore(String name, int family, int copy) throws RecordStoreException
	{
		// A store that is still open cannot be deleted; that throws RecordStoreException.
		RecordStore.deleteRecordStore(name);
	}

	public static String[] listStores(int family, int copy)
	{
		String[] names = RecordStore.listRecordStores();
		// The platform gives null when there are no stores; callers always get an array.
		return (names == null) ? new String[0] : names;
	}

	public static Image loadImage(String path, int family, int copy) throws java.io.IOException
	{
		return Image.createImage(path);
	}

	//the platform handles no command of its own, so every command goes on to the canvas
	public static boolean handleCommand(Displayable canvas, Command command, Displayable screen)
	{
		return false;
	}
}
