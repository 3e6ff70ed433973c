import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 4: a match in a full column merges, and play goes on.
 */
public class FullColumnMatchTest
{
	@Test
	public void aMatchAtTheTopOfAFullColumnMergesAndANewPairComes()
	{
		Screen first = startAndHold();
		// column 5 is filled as landed pieces fill it: kinds 0 and 1 by turns up to row 3, then
		// three of kind 2 in rows 2 to 0
		for (int row = 9; row >= 0; row--)
			place(5, row, row < 3 ? 2 : row % 2);

		dropAndWaitForANewPair(first);
		assertEquals(15, Scene.score);
		assertEquals(3, Scene.board[5][Scene.findFreeRow(5) + 1].lane);
	}

	@Test
	public void aRowMatchEndingInAFullColumnMergesIntoThatColumn()
	{
		Screen first = startAndHold();
		// column 5 is full to the top and columns 4 and 3 up to row 6, with kinds 0 and 1 by turns
		// both ways and three of kind 2 across row 6
		for (int column = 5; column >= 3; column--)
			for (int row = 9; row >= (column == 5 ? 0 : 6); row--)
				place(column, row, row == 6 ? 2 : (row + column) % 2);

		dropAndWaitForANewPair(first);
		assertEquals(15, Scene.score);
		assertEquals(3, Scene.board[5][6].lane);
	}

	/**
	 * Starts a new game, from the pause menu's exit once the host runs, and holds the scenes still
	 * once a pair is in play.
	 */
	private static Screen startAndHold()
	{
		if (Game.gameThread == null)
			Emulator.startInMainMenu(0);
		else
		{
			Emulator.pressKey(-6);
			Emulator.waitForState(4);
			Emulator.press(Canvas.DOWN);
			Emulator.press(Canvas.FIRE);
			Emulator.waitForState(2);
		}
		Emulator.choose(0);
		Emulator.waitForState(3);
		Emulator.waitFor("a pair", () -> Scene.activePieces[1] != null);
		Game.resumed = true;
		Emulator.nextFrame();
		Emulator.nextFrame();
		return Scene.activePieces[0];
	}

	/** Places a settled piece of the given kind, as a landed piece is placed. */
	private static void place(int column, int row, int kind)
	{
		Screen piece = (Screen) Game.pollObject();
		Scene.pendingDrops++;
		piece.spawn(column, row, kind, 0, Screen.resetSpeed);
		Scene.placePiece(column, row, piece);
		piece.state2 = 1;
	}

	private static void dropAndWaitForANewPair(Screen first)
	{
		Game.resumed = false;
		Game.instance.keyPressed(Game.instance.getKeyCode(Canvas.DOWN));
		Emulator.waitFor("a new pair", () -> Scene.activePieces[0] != null && Scene.activePieces[0] != first);
	}
}
