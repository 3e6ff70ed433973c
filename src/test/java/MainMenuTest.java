import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 3: the main menu shows its six items one at a time and wraps at both ends.
 */
public class MainMenuTest
{
	@Test
	public void sixItemsWrapBothWays()
	{
		Emulator.startInMainMenu(0);
		assertEquals(Arrays.asList("PLAY", "HELP", "OPTIONS", "SCORES", "ABOUT", "EXIT"), Emulator.lines());
		assertNotNull(Game.background);
		assertNotNull(Scene.cursorSprite);
		assertEquals(0, Game.tileIndex);
		Emulator.press(Canvas.UP);
		assertEquals(5, Game.tileIndex);
		Emulator.press(Canvas.DOWN);
		assertEquals(0, Game.tileIndex);
		Emulator.press(Canvas.DOWN);
		assertEquals(1, Game.tileIndex);
	}
}
