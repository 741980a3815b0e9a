package bmir.chat.com.projectgoth.Roshan;

import midlet.AlertHelper;
import midlet.BaseMidlet;

public class Main extends BaseMidlet 
{
   public static String version;
	
   public static int STATE_OFFLINE = 1;
   public static int STATE_ONLINE = 2;
    
	public static int state;
   
   static
   {
   	Main.state = STATE_ONLINE;
   }
   
	protected void startApp() 
	{
	}

	protected void pauseApp() 
	{
	}

	protected void destroyApp(boolean flag) 
	{	
	}
	
	public void exit()
	{
		notifyDestroyed();
	}
   
	public Main()
	{
		super(57, 0);
		
		// set the version
		Main.version = readAppProperty("MIDlet-Version", 57, 0);
		
		// check to see if we were offline before
		int status = MessengerCanvas.readSetting(10);
		// Online is the default from the static block; only stored setting 10 equal to
		// STATE_OFFLINE selects HTTP mode. This must precede any GatewayClient, whose run() checks
		// the state once.
		if(status == Main.STATE_OFFLINE)
		{
			// set the state
			Main.state = Main.STATE_OFFLINE;
		}
		
		// display the main screen
		MessengerCanvas canvas = new MessengerCanvas(this);
		AlertHelper helper = AlertHelper.getInstance(this); 
		helper.setCurrent(canvas);
	}
}
