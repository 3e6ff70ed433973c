/*
 * Checks Scene's static board rules without starting the emulator. Each test gets a fresh empty
 * board, so no test sees another's pieces.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The board rules of Scene that need no screen: free rows, placing a piece and reading a cell.
 */
public class BoardRulesTest
{
	@Before
	public void emptyBoard()
	{
		// The board is indexed [column][row], 6 columns by 10 rows, with row 9 at the bottom.
		Scene.board = new Screen[6][10];
		Screen.cellSize = 16;
		// resetLevel sets a pair before every game
		Scene.activeCount = 2;
	}

	@Test
	public void findFreeRowScansUpFromTheBottom()
	{
		// An empty column gives its bottom row, 9.
		assertEquals(9, Scene.findFreeRow(2));
		Scene.board[2][9] = new Screen();
		Scene.board[2][8] = new Screen();
		// With rows 9 and 8 taken, the scan stops at the first free row above them, 7.
		assertEquals(7, Scene.findFreeRow(2));
		for (int y = 0; y < 10; y++) Scene.board[4][y] = new Screen();
		assertEquals(-1, Scene.findFreeRow(4));
		assertEquals(0, Scene.findFreeRow(6));
	}

	@Test
	public void placePieceMovesUpOverAnOccupiedCellAndFailsOnAFullColumn()
	{
		Screen below = new Screen();
		Scene.board[1][9] = below;
		Screen piece = new Screen();
		// Row 9 is taken, so the piece goes to row 8. Its screen position is the cell times 16: 1
		// * 16 = 16 across and 8 * 16 = 128 down.
		assertTrue(Scene.placePiece(1, 9, piece));
		assertSame(piece, Scene.board[1][8]);
		assertSame(below, Scene.board[1][9]);
		assertEquals(8 * 16, piece.screenPos.posY);
		assertEquals(16, piece.screenPos.posX);

		for (int y = 0; y < 10; y++) Scene.board[3][y] = new Screen();
		assertFalse(Scene.placePiece(3, 9, new Screen()));
		// Column 6 is past the right edge, so placing there fails.
		assertFalse(Scene.placePiece(6, 0, new Screen()));
	}

	@Test
	public void pieceAtIsNullOutsideTheBoard()
	{
		Screen corner = new Screen();
		Scene.board[5][9] = corner;
		assertSame(corner, Scene.pieceAt(5, 9));
		assertNull(Scene.pieceAt(6, 9));
		assertNull(Scene.pieceAt(5, 10));
		assertNull(Scene.pieceAt(-1, 0));
	}
}
