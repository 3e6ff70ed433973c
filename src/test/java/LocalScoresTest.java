import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 9: the scores menu's local table lists the three best names and scores, best first.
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
	}
}
