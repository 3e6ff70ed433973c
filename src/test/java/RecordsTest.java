import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 14: what onExit writes comes back at the next start; a store of another format is wiped and
 * the defaults written; the last error is kept.
 */
public class RecordsTest
{
	/** What the next start does: Scene's constructor loads the records. */
	static void loadRecords() throws Exception
	{
		Emulator.call(Game.instance, "loadRecords", new Class<?>[0]);
	}

	@Test
	public void recordsComeBackAndAnotherFormatIsWiped() throws Exception
	{
		Emulator.startInMainMenu(1);
		Scene.difficulty = 1;
		Scene.hiScores[2] = 900;
		Scene.hiScoreNames[2] = "ANN";
		Scene.hiScoreLevel[2] = 4;
		Scene.scoreSubmitted[2] = 0;
		Scene.playerNames[0] = "ANNe......";
		Game.instance.onExit();

		Scene.settings[5] = 0;
		Scene.difficulty = 0;
		Scene.hiScores[2] = 1;
		Scene.hiScoreNames[2] = "X";
		Scene.hiScoreLevel[2] = 1;
		Scene.scoreSubmitted[2] = 1;
		Scene.playerNames[0] = "X";
		loadRecords();
		assertEquals(1, Scene.settings[5]);
		assertEquals(1, Scene.difficulty);
		assertEquals(900, Scene.hiScores[2]);
		assertEquals("ANN", Scene.hiScoreNames[2]);
		assertEquals(4, Scene.hiScoreLevel[2]);
		assertEquals(0, Scene.scoreSubmitted[2]);
		assertEquals("ANNe......", Scene.playerNames[0]);

		GameUtils.saveRecords("GMEXTD", null, new int[] { 0x12, 3, 3, 3, 3, 3, 3, 3 });
		loadRecords();
		assertArrayEquals(Scene.defaultSettings, Scene.settings);
		int[] stored = new int[8];
		GameUtils.loadRecords("GMEXTD", null, stored);
		assertArrayEquals(Scene.defaultSettings, stored);

		GameUtils.logError(new IllegalStateException("boom"), "while testing", 7);
		String last = GameUtils.readLastError();
		assertTrue(last, last.startsWith("[ERR #7]\nwhile testing]\n") && last.contains("boom"));
	}
}
