/*
 * Runs the game's rules against the started MIDlet after its game thread has been told to exit and
 * has ended, so that no frame touches the static state while a test sets it. Tests set fields of
 * Scene, Game and Screen directly, and call private methods through Emulator.call. Most tests
 * replace the arrays they read, such as Scene.board and Scene.hiScores, before using them, so they
 * do not depend on one another's leftovers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that the jobs rest on, run in the started MIDlet with its game thread stopped.
 */
public class RulesTest
{
	@BeforeClass
	public static void startThenStopTheGameThread() throws Exception
	{
		// no score server: the submits that insertHighScore makes fail on a closed local port
		try (ServerSocket free = new ServerSocket(0))
		{
			// The port was free and closes when the try block ends, so every score submit is
			// refused; that refusal is what the last-error check at the end of the high-score test
			// expects.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", Integer.toString(free.getLocalPort()));
		}
		Emulator.startInMainMenu(0);
		// Setting the private exitRequested flag and then joining waits until the game thread
		// ends, so no frame runs while the tests change its fields.
		Field exit = Game.class.getDeclaredField("exitRequested");
		exit.setAccessible(true);
		exit.setBoolean(null, true);
		Game.gameThread.join();
	}

	static void insert(String name, int points) throws Exception
	{
		Emulator.call(Scene.class, "insertHighScore", new Class<?>[] { String.class, int.class, int.class }, name, points, 1);
	}

	@Test
	public void insertHighScoreKeepsTheThreeSlotsAscending() throws Exception
	{
		// Six slots: 0 to 2 are the local table in ascending order, and 3 to 5 hold the online
		// list; inserts must leave 3 to 5 alone.
		Scene.hiScores = new int[] { 100, 200, 500, 100, 200, 500 };
		Scene.hiScoreNames = new String[] { "TOM", "DICK", "HARRY", "TOM", "DICK", "HARRY" };
		// 150 beats the lowest local score, 100, which drops out, giving 150, 200, 500; 300 then
		// drops 150, and 600 drops 200.
		insert("LOW", 150);
		assertArrayEquals(new int[] { 150, 200, 500 }, Arrays.copyOf(Scene.hiScores, 3));
		insert("MID", 300);
		assertArrayEquals(new int[] { 200, 300, 500 }, Arrays.copyOf(Scene.hiScores, 3));
		insert("TOP", 600);
		assertArrayEquals(new int[] { 300, 500, 600 }, Arrays.copyOf(Scene.hiScores, 3));
		assertEquals(Arrays.asList("MID", "HARRY", "TOP"), Arrays.asList(Scene.hiScoreNames).subList(0, 3));
		// A score equal to the lowest local one, 300, does not get in, and all six slots stay as
		// they were.
		insert("NONE", 300);
		assertArrayEquals(new int[] { 300, 500, 600, 100, 200, 500 }, Scene.hiScores);
		// the server could not be reached: the new entries wait to be sent
		assertEquals(0, Scene.scoreSubmitted[2]);
		assertTrue(GameUtils.readLastError().contains("RumbleX error"));
	}

	/**
	 * Builds a settled piece (state2 1) whose kind is kept in lane and whose pixel position is its
	 * cell times cellSize. The piece goes straight into the board, which is indexed [column][row].
	 */
	static Screen piece(int col, int row, int kind)
	{
		Screen s = new Screen();
		s.lane = kind;
		s.state2 = 1;
		s.setPosition(col * Screen.cellSize, row * Screen.cellSize);
		Scene.board[col][row] = s;
		return s;
	}

	static boolean checkMatch(Screen s) throws Exception
	{
		return (Boolean) Emulator.call(Scene.class, "checkMatch", new Class<?>[] { Screen.class }, s);
	}

	@Test
	public void checkMatchFindsThreeAcrossOrDownAndGathersTheGroup() throws Exception
	{
		Scene.board = new Screen[6][10];
		// Row 9 is the bottom row: kind 4 runs across columns 0 to 2, and one more kind 4 sits
		// above column 2, so the group has 4 pieces; the kind 5 piece at column 3 is not part of
		// it.
		piece(0, 9, 4);
		Screen centre = piece(1, 9, 4);
		piece(2, 9, 4);
		piece(2, 8, 4);
		piece(3, 9, 5);
		assertTrue(checkMatch(centre));
		assertEquals(4, Scene.matchList.size);

		Scene.board = new Screen[6][10];
		piece(5, 7, 3);
		piece(5, 8, 3);
		Screen bottom = piece(5, 9, 3);
		assertTrue(checkMatch(bottom));
		assertEquals(3, Scene.matchList.size);

		Scene.board = new Screen[6][10];
		Screen two = piece(0, 9, 2);
		piece(1, 9, 2);
		piece(2, 9, 6);
		piece(0, 8, 6);
		// Only two of kind 2 touch each other, so there is no match.
		assertFalse(checkMatch(two));
	}

	static char nudge(char from, int key) throws Exception
	{
		// The name sits in row 1 of the tile grid, and nudgeName changes its first letter.
		// Clearing hintPending and keyEventSeen beforehand lets the key in pressedKeys take
		// effect.
		Game.tileGrid = new char[][] { "          ".toCharArray(), (from + ".........").toCharArray(), "          ".toCharArray() };
		Scene.hintPending = false;
		Game.keyEventSeen = false;
		Game.pressedKeys = key;
		Emulator.call(Game.instance, "nudgeName", new Class<?>[0]);
		return Game.tileGrid[1][0];
	}

	@Test
	public void nameLettersCycleThroughLettersDigitsAndTheEndMark() throws Exception
	{
		// Letters cycle A to Z, then 0 to 9, then the end mark e, then back to A; for example, up
		// on Z gives 0 and down on A gives e.
		int up = 1 << 1, down = 1 << 6;
		assertEquals('0', nudge('Z', up));
		assertEquals('e', nudge('9', up));
		assertEquals('A', nudge('e', up));
		assertEquals('N', nudge('M', up));
		assertEquals('e', nudge('A', down));
		assertEquals('Z', nudge('0', down));
		assertEquals('9', nudge('e', down));
	}

	@Test
	public void levelAdvancesOnceTheCountPassesTheLevelsDelay()
	{
		Scene.level = 1;
		Scene.tickCounter = 0;
		Screen.spawnCounts[4] = 3;
		// Starting with spawnCounts[4] at 3, the first two calls only raise tickCounter to 2. The
		// third call moves to level 2, clears both counts and takes the speed from speedTable[1],
		// scaled by cellSize over 16.
		Scene.advanceLevel();
		Scene.advanceLevel();
		assertEquals(1, Scene.level);
		assertEquals(2, Scene.tickCounter);
		Scene.advanceLevel();
		assertEquals(2, Scene.level);
		assertEquals(0, Scene.tickCounter);
		assertEquals(0, Screen.spawnCounts[4]);
		assertEquals(GameUtils.intToFixed(Scene.speedTable[1] * Screen.cellSize / 16), Screen.resetSpeed);
	}

	static List<String> wrap(String text, boolean paragraphs, int width)
	{
		List<String> lines = new ArrayList<String>();
		for (char[] line : GameUtils.wrapText(text, paragraphs, width))
			lines.add(new String(line));
		return lines;
	}

	@Test
	public void wrapTextSplitsParagraphsAndBreaksLongLines()
	{
		// With paragraphs set, each newline starts a line and the letter s also breaks a line. A
		// width of 0 breaks nothing. Otherwise lines break at a space, after a dot, or in the
		// middle of a word that is longer than the width.
		assertEquals(Arrays.asList("AB", "", "CD"), wrap("AB\n\nCD", true, 0));
		assertEquals(Arrays.asList("AB\nCD"), wrap("AB\nCD", false, 0));
		assertEquals(Arrays.asList("HELLO BIG", "WORLD"), wrap("HELLO BIG WORLD", true, 10));
		assertEquals(Arrays.asList("SCORE", "300"), wrap("SCOREs300", true, 6));
		assertEquals(Arrays.asList("ABCD", "EFGH", "IJ"), wrap("ABCDEFGHIJ", true, 4));
		assertEquals(Arrays.asList("AB.", "CD"), wrap("AB.CD", true, 4));
	}

	static byte[][] readChunks(byte[] data, int index) throws Exception
	{
		return (byte[][]) Emulator.call(GameUtils.class, "readChunks", new Class<?>[] { DataInputStream.class, int.class }, new DataInputStream(new ByteArrayInputStream(data)), index);
	}

	@Test
	public void readChunksReadsOneOrAllAndRefusesAnotherSignature() throws Exception
	{
		// Signature 83 70 18, a count of 3, a zero byte, then three chunks, each an int length
		// followed by its bytes. Index 0 returns every chunk, and index 2 returns only the third.
		byte[] data = { 83, 70, 18, 3, 0, 0, 0, 0, 1, 'A', 0, 0, 0, 2, 'B', 'C', 0, 0, 0, 1, 'D' };
		byte[][] all = readChunks(data, 0);
		assertEquals(3, all.length);
		assertArrayEquals(new byte[] { 'B', 'C' }, all[1]);
		byte[][] one = readChunks(data, 2);
		assertEquals(1, one.length);
		assertArrayEquals(new byte[] { 'D' }, one[0]);
		// Any change to the signature makes readChunks return null.
		data[1] = 71;
		assertNull(readChunks(data, 0));
	}

	@Test
	public void listsAddAtTheirNamedEndAndASceneResetClearsItsLayers()
	{
		DoublyLinkedList list = new DoublyLinkedList();
		ListNode a = new ListNode("A"), b = new ListNode("B"), c = new ListNode("C");
		list.addLast(a);
		list.addLast(b);
		list.addFirst(c);
		assertEquals(Arrays.asList(c, a, b), Arrays.asList(list.head, list.head.next, list.tail));

		final List<String> cleared = new ArrayList<String>();
		LayerGroup scene = new LayerGroup();
		scene.layers.addLast(new ListNode(new Layer()
		{
			public boolean paint(Graphics g, LayerGroup state) { return false; }

			public void clear() { cleared.add("layer"); }
		}));
		// reset(true) calls clear on each layer before it empties the list.
		scene.reset(true);
		assertEquals(Arrays.asList("layer"), cleared);
		assertTrue(scene.layers.isEmpty());
	}

	@Test
	public void tileAtReadsTheFirstEntryOfEachCell()
	{
		Updatable map = new Updatable();
		map.flags = 0x100;
		map.xRange = new Point(16, 16);
		map.origin = new Point(0, 0);
		map.bounds = new Point(2, 1);
		map.layerCount = 2;
		map.payload = new byte[] { 0, (byte) 0x81, (byte) 0x80, 0 };
		assertEquals(0, map.tileAt(new Point(4, 4)));
		assertEquals(2, map.tileAt(new Point(20, 4)));
	}

	@Test
	public void aFilledImageTakesItsColour()
	{
		Image image = GameUtils.createFilledImage(2, 2, 0x336699);
		int[] pixel = new int[1];
		// getRGB returns alpha in the top byte, so the mask keeps only the colour.
		image.getRGB(pixel, 0, 1, 1, 1, 1, 1);
		assertEquals(0x336699, pixel[0] & 0xffffff);
	}

	@Test
	public void aTextTallerThanTheScreenDrawsTheRowThatPartlyFitsAtTheBottom()
	{
		char[][] rows = new char[30][];
		for (int i = 0; i < rows.length; i++)
			rows[i] = "AAAAAAAAAAAAAAAAAAAA".toCharArray();
		Game.tileGrid = rows;
		Game.tileImageIndex = 3;
		Game.camera.set(GameUtils.intToFixed(Game.screenWidth / 2), GameUtils.intToFixed(12));
		Image shot = Image.createImage(Game.instance.getWidth(), Game.instance.getHeight());
		Game.instance.drawMap(shot.getGraphics());
		// rows are 12 pixels apart from y 24; the last, at y 204, shows its upper half
		int[] pixel = new int[1];
		shot.getRGB(pixel, 0, 1, GameUtils.originX + 20, GameUtils.originY + Game.screenHeight - 4, 1, 1);
		// The font's frames all come out 0x202020, because that grey has no saturation and turning
		// its hue changes nothing. The pixel sampled 4 pixels above the bottom therefore lies on a
		// glyph of the partly shown last row.
		assertEquals(0x202020, pixel[0] & 0xffffff);
	}
}
