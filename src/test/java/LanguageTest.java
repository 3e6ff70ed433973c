import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 2: choosing a language loads its strings, keeps the choice and loads the art.
 */
public class LanguageTest
{
	@Test
	public void dutchOpensTheMainMenuInDutch()
	{
		Emulator.startInMainMenu(1);
		assertEquals(1, Scene.settings[5]);
		assertEquals("SPELEN", GameUtils.getString(0));
		assertEquals("SPELEN", Emulator.lines().get(0));
		assertTrue(Scene.initialized);
		assertNotNull(Screen.spriteSheet);
		assertNotNull(Screen.bossSprite);
		assertNotNull(Scene.gridView);
	}
}
