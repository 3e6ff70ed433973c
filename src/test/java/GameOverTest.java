import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 10: a game that ends with a score above the lowest local entry opens name entry; the name is
 * put in order into the local table, sent to the score server and saved, then the table shows.
 */
public class GameOverTest
{
	@Test
	public void nameEntryPutsTheScoreInOrderSendsAndSavesIt() throws Exception
	{
		Process server = Emulator.startScoreServer();
		try
		{
			Emulator.startInMainMenu(0);
			Emulator.choose(0);
			Emulator.waitForState(3);
			Emulator.waitFor("a pair", () -> Scene.activePieces[1] != null);
			// columns 2 and 3 are full below the pair, so the next pair has no room
			for (int y = 1; y < 10; y++)
			{
				Scene.board[2][y] = new Screen();
				Scene.board[3][y] = new Screen();
			}
			Scene.score = 300;
			Emulator.waitForState(17);
			assertEquals(Arrays.asList("GAME OVER", "---", "SCORE:s300", "---", "PRESS FIRE"), Emulator.lines());

			Emulator.waitForSelect();
			Emulator.press(Canvas.FIRE);
			Emulator.waitForState(8);
			assertEquals("PLAYERe...", Emulator.lines().get(4));
			Emulator.press(Canvas.UP);			// the first key starts a new name: A, then B
			Emulator.press(Canvas.FIRE);		// BB
			Emulator.press(Canvas.UP);			// BC
			Emulator.press(Canvas.LEFT);		// B
			Emulator.press(Canvas.FIRE);		// BB
			Emulator.press(Canvas.DOWN);		// BA
			Emulator.press(Canvas.FIRE);		// BAA
			Emulator.press(Canvas.DOWN);		// BA and the end mark
			assertEquals("BAe.......", Emulator.lines().get(4));
			Emulator.press(Canvas.FIRE);
			Emulator.waitForState(10);

			assertArrayEquals(new int[] { 200, 300, 500 }, Arrays.copyOf(Scene.hiScores, 3));
			assertEquals(Arrays.asList("DICK", "BA", "HARRY"), Arrays.asList(Scene.hiScoreNames).subList(0, 3));
			assertEquals(1, Scene.scoreSubmitted[1]);
			assertEquals(Arrays.asList("LOCAL SCORES", "", "------", "HARRY", "500", "", "BA", "300", "", "DICK", "200"), Emulator.lines().subList(0, 11));

			String[] names = new String[6];
			int[] scores = new int[6];
			GameUtils.loadRecords("GMHISCR", names, scores);
			assertEquals("BA", names[1]);
			assertEquals(300, scores[1]);
		}
		finally
		{
			server.destroy();
		}
	}
}
