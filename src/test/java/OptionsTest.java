/*
 * Picks the reduced art from the options menu and checks which sprites are dropped and which are
 * loaded. It then writes the records and reads back the choice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 7: the difficulty menu reloads the art for the choice, which is saved with the records.
 */
public class OptionsTest
{
	@Test
	public void reducedArtIsLoadedAndSaved()
	{
		Emulator.startInMainMenu(0);
		Emulator.choose(2);
		assertEquals(7, Scene.gameState);
		assertEquals(Arrays.asList("FULL ART", "REDUCED ART"), Emulator.lines());
		Emulator.press(Canvas.DOWN);
		Emulator.press(Canvas.FIRE);
		Emulator.waitForState(2);
		assertEquals(1, Scene.difficulty);
		assertNull(Screen.bossSprite);
		assertNull(Scene.scoreIcon);
		assertNotNull(Scene.borderEdge);
		assertNotNull(Scene.gridView);

		int[] saved = new int[2];
		// onExit writes the records. The second value of GMSET holds the art choice, 1 for
		// reduced.
		Game.instance.onExit();
		GameUtils.loadRecords("GMSET", null, saved);
		assertEquals(1, saved[1]);
	}
}
