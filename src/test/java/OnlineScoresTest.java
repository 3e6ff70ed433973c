import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 11: the scores menu's online item sends the unsent entries, then fetches the online top list
 * from the stand-in score server into slots 3 to 5.
 */
public class OnlineScoresTest
{
	static void openOnlineTable()
	{
		Emulator.choose(3);
		Emulator.waitForState(9);
		Emulator.press(Canvas.DOWN);
		Emulator.press(Canvas.FIRE);
		Emulator.waitForState(12);
	}

	static void post(String fields) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + System.getProperty("http.proxyPort") + "/rxscadd.php").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream())
		{
			out.write(fields.getBytes("UTF-8"));
		}
		assertEquals(200, c.getResponseCode());
		c.getInputStream().close();
	}

	@Test
	public void unsentEntriesAreSentAndTheOnlineListShown() throws Exception
	{
		Process server = Emulator.startScoreServer();
		try
		{
			Emulator.startInMainMenu(0);
			Scene.hiScoreNames[0] = "ZED";
			Scene.hiScores[0] = 150;
			Scene.scoreSubmitted[0] = 0;

			// the server holds only the entry just sent: a short list ends the table
			openOnlineTable();
			assertEquals(1, Scene.scoreSubmitted[0]);
			assertEquals(150, Scene.hiScores[3]);
			assertEquals("ZED", Scene.hiScoreNames[3]);
			assertEquals(200, Scene.hiScores[4]);
			assertEquals("ONLINE SCORES", Emulator.lines().get(0));
			assertTrue(Emulator.lines().contains("ZED"));
			Emulator.waitForSelect();
			Emulator.press(Canvas.FIRE);
			Emulator.waitForState(2);

			post("gid=43&cid=10&cpw=X&pid=ANN&score=900");
			post("gid=43&cid=10&cpw=X&pid=BOB&score=800");
			post("gid=43&cid=10&cpw=X&pid=CID&score=100");
			openOnlineTable();
			assertEquals(900, Scene.hiScores[3]);
			assertEquals("BOB", Scene.hiScoreNames[4]);
			assertEquals(150, Scene.hiScores[5]);
			Emulator.waitForSelect();
			Emulator.press(Canvas.FIRE);
			Emulator.waitForState(2);
		}
		finally
		{
			server.destroy();
			server.waitFor();
		}

		// with the server down the error is kept and the table shows as it stands
		openOnlineTable();
		assertTrue(GameUtils.readLastError().contains("RumbleX error"));
		assertEquals(900, Scene.hiScores[3]);
		assertEquals("BOB", Scene.hiScoreNames[4]);
	}
}
