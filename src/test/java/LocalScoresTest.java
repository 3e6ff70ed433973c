import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Jobs 8 and 9: the scores menu, and its local table of the three best names and scores, best
 * first.
 */
public class LocalScoresTest
{
	@Test
	public void threeBestFirst()
	{
		Emulator.startInMainMenu(0);
		Emulator.choose(3);
		Emulator.waitForState(9);
		assertEquals(Arrays.asList("LOCAL SCORES", "ONLINE SCORES", "BACK"), Emulator.lines());
		Emulator.choose(0);
		Emulator.waitForState(10);
		assertEquals(Arrays.asList("LOCAL SCORES", "", "------", "HARRY", "500", "", "DICK", "200", "", "TOM", "100"), Emulator.lines().subList(0, 11));
		Emulator.waitForSelect();
		Emulator.press(Canvas.FIRE);
		Emulator.waitForState(2);
		Emulator.choose(3);
		Emulator.waitForState(9);
		Emulator.choose(2);
		Emulator.waitForState(2);
	}
}
