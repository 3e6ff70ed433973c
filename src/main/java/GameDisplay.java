import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import settings.GameSettings;

/*

  GameDisplay acts as a wrapper for Display, keeping a separate, global pointer to the current Displayable.
  
*/

public class GameDisplay implements Runnable
{
	public static MIDlet midlet;
	public static GameSettings gameSettings;
	private static Displayable currentDisplayable;
	private static int lockCount;
	private static boolean displayRequested;

	
	public static void setDisplayable(Display d, Displayable displayable)
	{
		// The request is recorded even when lockCount blocks the switch.
		displayRequested = true;
		
		if(0 == lockCount)
		{
			GameDisplay.currentDisplayable = displayable;
			Display.getDisplay(midlet).setCurrent(displayable);
		}
	}

	/**
	 * result is not used; the MIDlet is simply destroyed.
	 */
	public static void quitApp(int result)
	{
		midlet.notifyDestroyed();
	}

	public void run()
	{
	}
}
