import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 1: the MIDlet starts, shows both splashes with the logo transition and opens the language
 * menu.
 */
public class StartTest
{
	@Test
	public void splashesThenLanguageMenu()
	{
		Emulator.start();
		assertEquals(49, GameUtils.spriteSets[0].frames.length);
		assertEquals(26, GameUtils.strings.length);
		assertEquals("PLAY", GameUtils.getString(0));
		assertEquals(0, Scene.gameState);
		assertEquals(1, Scene.splashIndex);
		assertNotNull(Game.background);
		assertNotNull(Scene.logo);

		// FIRE skips to the second splash, then on to the language menu
		Emulator.waitForSelect();
		Emulator.press(Canvas.FIRE);
		Emulator.waitFor("the second splash", () -> Scene.splashIndex == 2);
		assertEquals(0, Scene.gameState);
		Emulator.waitForState(1);
		assertEquals(Arrays.asList("ENGLISH", "NEDERLANDS"), Emulator.lines());
	}
}
