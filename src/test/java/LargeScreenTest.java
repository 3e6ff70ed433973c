import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 15: on a screen over 176 x 208 the play area is capped at that size and centred.
 */
public class LargeScreenTest
{
	@Test
	public void playAreaCappedAndCentred()
	{
		Emulator.startInMainMenu(0, "--resizableDevice", "240", "320");
		Emulator.choose(0);
		Emulator.waitForState(3);
		assertEquals(176, Game.screenWidth);
		assertEquals(208, Game.screenHeight);
		assertEquals(32, GameUtils.originX);
		assertEquals(56, GameUtils.originY);
		assertEquals(16, Screen.cellSize);
		assertEquals("", Scene.resourceSuffix);
		assertEquals(40, Scene.boardOrigin.posX);
	}
}
