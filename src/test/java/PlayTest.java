import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 4: a pair falls from columns 2 and 3, moves, turns and drops faster; pieces land in the
 * board, and the game ends when a pair has no room.
 */
public class PlayTest
{
	@Test
	public void pairsFallMoveTurnLandAndFillTheBoard()
	{
		Emulator.startInMainMenu(0);
		Game.random.setSeed(7);
		Emulator.choose(0);
		Emulator.waitForState(3);
		Emulator.waitFor("a pair", () -> Scene.activePieces[1] != null);
		Screen first = Scene.activePieces[0], second = Scene.activePieces[1];
		assertEquals(2, first.gridPos.posX);
		assertEquals(3, second.gridPos.posX);
		assertEquals(2, Scene.activeList.size);

		Emulator.press(Canvas.LEFT);
		assertEquals(1, first.gridPos.posX);
		assertEquals(2, second.gridPos.posX);
		Emulator.press(Canvas.FIRE);
		assertEquals(1, Screen.laneIndex);
		assertEquals(1, second.gridPos.posX);
		Emulator.press(Canvas.GAME_A);
		assertEquals(0, Screen.laneIndex);
		assertEquals(2, second.gridPos.posX);

		// DOWN speeds the fall three times
		Game.instance.keyPressed(Game.instance.getKeyCode(Canvas.DOWN));
		Emulator.waitFor("a faster fall", () -> first.velocity.posY == 3 * first.speed && first.speed > 0 || first.state2 != 0);
		Emulator.waitFor("the landing", () -> Scene.board[1][9] != null && Scene.board[2][9] != null);
		assertSame(first, Scene.board[1][9]);
		assertSame(second, Scene.board[2][9]);
		// landed pieces are painted onto the board's tiles after its background
		assertSame(Scene.previewPieces[0], Scene.gridView.listeners.head.value);

		// with DOWN held the pairs pile up in columns 2 and 3 until one has no room
		long end = System.currentTimeMillis() + 240000;
		while (Scene.gameState == 3 && System.currentTimeMillis() < end)
			Emulator.nextFrame();
		Emulator.waitForState(17);
		assertTrue(Scene.findFreeRow(2) < 0 || Scene.findFreeRow(3) < 0);
		assertTrue(Scene.score > 0);
		assertEquals(0, Scene.score % 5);
		assertNotNull(Scene.gridView);
		assertEquals("GAME OVER", Emulator.lines().get(0));
	}
}
