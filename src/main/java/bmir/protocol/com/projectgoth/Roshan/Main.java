package bmir.protocol.com.projectgoth.Roshan;

import platform.AlertHelper;
import midlet.BaseMidlet;

/* 
 * This is the Main class of the messenger. 
 */ 
public class Main extends BaseMidlet 
{
	/**
	 * HTTP_MODE selects HTTP mode, where each request is a POST; SOCKET_MODE selects a persistent
	 * socket whose incoming packets NetworkThread reads.
	 */
	public static int HTTP_MODE = 1;
	public static int SOCKET_MODE = 2;	
	
	//connection mode of the application
	public static int connectionMode = SOCKET_MODE; 	
	
	//client version 
	public static String version; 
	
	public Main() 
	{
		super(57, 1);	
		
		//store the client version to a variable
		version = getAppProperty("MIDlet-Version", 57, 1);
		
		// Main.connectionMode keeps its default of SOCKET_MODE unless setting 10 holds exactly HTTP_MODE.
		int currentValue = 0;
		
		//check which connection mode was set 
		if((currentValue = ChatCanvas.getSetting(10)) == HTTP_MODE)
		{			
			connectionMode = HTTP_MODE;
		}		
		
		//the stored server and port (settings 1 and 2) are the ones the socket and the Server/Port form use
		String server = ChatCanvas.getServerSetting(1);
		if (server != null)
		{
			NetworkThread.gatewayHost = server;
			NetworkThread.clientVersion = ChatCanvas.getServerSetting(2);
		}
		
		//create the canvas
		ChatCanvas canvas = new ChatCanvas(this);
		
		//get the alerthelper instance and set the canvas as current
		AlertHelper alertHelper = AlertHelper.getInstance(this);
		alertHelper.setCurrent(canvas); 
	}
	
	protected void startApp() 
	{
		//we do not do anything here
	}
	
	protected void pauseApp() 
	{			
		//we do not do anything here	
	}
	
	protected void destroyApp(boolean un) 
	{
		//we do not do anything here
	}
	
	public void quit() 
	{			
		//called to quit the application 
		notifyDestroyed();		
	}	
}
