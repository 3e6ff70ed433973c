import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Plikpla extends MIDlet {

	private boolean started;

	/**
	 * Loads the game resources (sprites and language strings), starts the game
	 * scene, and binds the game's rendering object to the MIDP display.
	 */

	public void initialize() throws Exception
	{
		// 0. Initialize the offline game resources (Sprites, Languages).
		SpriteSet[] allSprites = new SpriteSet[1];
		allSprites[0] = GameUtils.parseSpriteSet( GameUtils.readResourceBytes("/p", 0), 0); 
		GameUtils.setSpriteSets( allSprites );
		GameUtils.loadStrings( "/a", 0 );
		
		// 1. Initialize the game logic.
		Game.start(this, new Scene(), new Screen().getClass(), 61);

		// 2. Constrain the drawing region within the margins of the visible canvas.
		if(Game.screenWidth > 176) Game.screenWidth = 176;
		if(Game.screenHeight > 208) Game.screenHeight = 208;
		
		// 2.1 Load the first level of the game.
		Scene.setState(0);
		
		// 3. Set the game to be mainloop drawing to the MIDlet's visible canvas.
		GameDisplay.setDisplayable(Display.getDisplay(this), Game.instance);
	}
	
	/**
	 * Initializes the game on the first call, then notifies the game instance.
	 */
    public void step()
    {
    	try
    	{
    		if(!started)
    		{
    			started = true;
    			initialize();
    		}
    		
    		Game.instance.pauseGame();
    	}
    	catch(Throwable t)
    	{
    		throw sneakyThrow(t);
    	}
    }

    /**
     * Rethrows any throwable unchanged without declaring it.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
    	throw (T) thrown;
    }

    /**
     * Called when the MIDlet is paused.
     */
    public void pauseApp() 
	{
		Game.instance.resumeGame();
	}

    /**
     * Shuts down the game and quits the application.
     */
    public void destroyApp(boolean unconditional)
    {
    	Game.instance.onExit();
    	GameDisplay.quitApp(4);
    }
    
    public void startApp()
    {
    	step();
    }
    
    /**
     * Constructor.
     */
	public Plikpla()
	{
		GameDisplay.midlet = this;
	}
}
