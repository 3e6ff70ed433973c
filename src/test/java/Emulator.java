import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

/**
 * Starts the MIDlet as a phone does, in MicroEmulator's headless host, within this JVM (one JVM a
 * test class), and presses its keys.
 */
final class Emulator
{
	/**
	 * Starts Plikpla with the descriptor and record stores in memory, the extra host arguments going
	 * before the MIDlet name, and waits until the splash sequence runs.
	 */
	static void start(String... hostArgs)
	{
		final List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system", "--propertiesjad", "Plikpla.jad"));
		args.addAll(Arrays.asList(hostArgs));
		args.add("Plikpla");
		Thread host = new Thread(() -> org.microemu.app.Headless.main(args.toArray(new String[0])));
		host.setDaemon(true);
		host.start();
		waitFor("the game thread", () -> Game.gameThread != null && Game.gameThread.isAlive() && Game.frameCounter > 2);
	}

	/**
	 * Starts the stand-in score server (stubs/ScoreServer.java) on a free port of this machine, and
	 * points the game's HTTP connections at it through the proxy setting.
	 */
	static Process startScoreServer() throws IOException
	{
		int port;
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process server = new ProcessBuilder(java, "stubs/ScoreServer.java", Integer.toString(port)).inheritIO().start();
		waitFor("the score server", () -> {
			try (Socket s = new Socket("127.0.0.1", port))
			{
				return true;
			}
			catch (IOException e)
			{
				return !server.isAlive();
			}
		});
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
		return server;
	}

	/**
	 * Starts the MIDlet, skips both splashes and picks the language at index language.
	 */
	static void startInMainMenu(int language, String... hostArgs)
	{
		start(hostArgs);
		while (Scene.gameState == 0)
			press(Canvas.FIRE);
		waitForState(1);
		for (int i = 0; i < language; i++)
			press(Canvas.DOWN);
		press(Canvas.FIRE);
		waitForState(2);
	}

	/**
	 * Presses and releases a game action's key at the start of a frame, so that the frame sees it.
	 */
	static void press(int action)
	{
		pressKey(Game.instance.getKeyCode(action));
	}

	static void pressKey(int keyCode)
	{
		nextFrame();
		Game.instance.keyPressed(keyCode);
		nextFrame();
		nextFrame();
		Game.instance.keyReleased(keyCode);
		nextFrame();
	}

	/**
	 * Opens main menu item index from the main menu.
	 */
	static void choose(int index)
	{
		while (Game.tileIndex != index)
			press(Canvas.DOWN);
		press(Canvas.FIRE);
	}

	/**
	 * Waits until select counts on the timed screen shown, half a second after it opened.
	 */
	static void waitForSelect()
	{
		waitFor("half a second", () -> Scene.elapsedTicks > 500);
	}

	static void nextFrame()
	{
		int frame = Game.frameCounter;
		waitFor("a frame", () -> Game.frameCounter != frame);
	}

	/**
	 * Waits until the game is in the given state and the frame that entered it is over.
	 */
	static void waitForState(int state)
	{
		waitFor("state " + state, () -> Scene.gameState == state);
		nextFrame();
		nextFrame();
	}

	static void waitFor(String what, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what + " (state " + Scene.gameState + ")");
			try
			{
				Thread.sleep(5);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Calls a method of the game that only the game itself calls; target is the object, or the class
	 * for a static method.
	 */
	static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception
	{
		Class<?> owner = target instanceof Class ? (Class<?>) target : target.getClass();
		Method m = owner.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(target instanceof Class ? null : target, args);
	}

	/**
	 * The text lines on the screen, one string each.
	 */
	static List<String> lines()
	{
		List<String> lines = new ArrayList<String>();
		for (char[] line : Game.tileGrid)
			lines.add(new String(line));
		return lines;
	}
}
