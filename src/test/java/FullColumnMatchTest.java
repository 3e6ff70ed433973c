import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 4: a match that reaches the top row of a full column merges, and play goes on.
 */
public class FullColumnMatchTest
{
	@Test
	public void aMatchAtTheTopOfAFullColumnMergesAndANewPairComes()
	{
		Emulator.startInMainMenu(0);
		Emulator.choose(0);
		Emulator.waitForState(3);
		Emulator.waitFor("a pair", () -> Scene.activePieces[1] != null);
		Screen first = Scene.activePieces[0];

		// with the scenes held still, column 5 is filled as landed pieces fill it: kinds 0 and 1
		// by turns up to row 3, then three of kind 2 in rows 2 to 0
		Game.resumed = true;
		Emulator.nextFrame();
		Emulator.nextFrame();
		for (int row = 9; row >= 0; row--)
		{
			Screen piece = (Screen) Game.pollObject();
			Scene.pendingDrops++;
			piece.spawn(5, row, row < 3 ? 2 : row % 2, 0, Screen.resetSpeed);
			Scene.placePiece(5, row, piece);
			piece.state2 = 1;
		}
		Game.resumed = false;

		Game.instance.keyPressed(Game.instance.getKeyCode(Canvas.DOWN));
		Emulator.waitFor("a new pair", () -> Scene.activePieces[0] != null && Scene.activePieces[0] != first);
		assertEquals(15, Scene.score);
		assertEquals(3, Scene.board[5][Scene.findFreeRow(5) + 1].lane);
	}
}
