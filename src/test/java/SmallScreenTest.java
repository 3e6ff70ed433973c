import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 15: a screen under 96 x 158 takes 10-pixel cells and the reduced art.
 */
public class SmallScreenTest
{
	@Test
	public void reducedArtAndTenPixelCells()
	{
		Emulator.startInMainMenu(0, "--resizableDevice", "90", "150");
		assertEquals("s", Scene.resourceSuffix);
		assertEquals(10, Screen.cellSize);
		assertEquals(10, Screen.spriteSheet.frameSize.posX);
		assertEquals(60, Scene.boardRect.size.posX);
	}
}
