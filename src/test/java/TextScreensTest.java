import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Jobs 6 and 12: help and about show their text, and FIRE goes back to the main menu.
 */
public class TextScreensTest
{
	@Test
	public void helpAndAboutGoBackOnFire()
	{
		Emulator.startInMainMenu(0);
		Emulator.choose(1);
		assertEquals(6, Scene.gameState);
		assertTrue(String.join(" ", Emulator.lines()).startsWith("PAIRS OF PIECES FALL"));
		Emulator.waitForSelect();
		Emulator.press(Canvas.FIRE);
		Emulator.waitForState(2);

		Emulator.choose(4);
		assertEquals(13, Scene.gameState);
		assertEquals("PLIKPLA", Emulator.lines().get(0));
		Emulator.waitForSelect();
		Emulator.press(Canvas.FIRE);
		Emulator.waitForState(2);
	}
}
