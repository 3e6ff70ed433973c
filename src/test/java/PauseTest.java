import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 5: a soft key in play, or the host pausing the MIDlet, opens the pause menu; continue goes
 * back to the game and its other item to the main menu.
 */
public class PauseTest
{
	static void fallsOn(Screen piece)
	{
		int y = piece.screenPos.posY;
		Emulator.waitFor("the piece to fall", () -> piece.screenPos.posY > y || piece.state2 != 0);
	}

	@Test
	public void softKeyAndHostPauseOpenThePauseMenu()
	{
		Emulator.startInMainMenu(0);
		Emulator.choose(0);
		Emulator.waitForState(3);
		Emulator.waitFor("a pair", () -> Scene.activePieces[0] != null);
		Screen piece = Scene.activePieces[0];

		Emulator.pressKey(-6);
		Emulator.waitForState(4);
		assertEquals(Arrays.asList("CONTINUE", "EXIT"), Emulator.lines());
		int y = piece.screenPos.posY;
		Emulator.nextFrame();
		assertEquals(y, piece.screenPos.posY);
		Emulator.press(Canvas.FIRE);
		Emulator.waitForState(3);
		fallsOn(piece);

		// the host pauses the MIDlet, then starts it again
		Plikpla midlet = (Plikpla) Game.midlet;
		midlet.pauseApp();
		Emulator.waitForState(4);
		midlet.startApp();
		Emulator.press(Canvas.FIRE);
		Emulator.waitForState(3);
		fallsOn(piece);

		Game.instance.hideNotify();
		Emulator.waitForState(4);
		Game.instance.showNotify();
		Emulator.press(Canvas.DOWN);
		Emulator.press(Canvas.FIRE);
		Emulator.waitForState(2);
		assertTrue(Emulator.lines().contains("PLAY"));
	}
}
