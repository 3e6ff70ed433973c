/*
 * Opens the main menu and puts a score of 250 into local slot 1. It then picks the exit item and
 * waits for the emulator's current MIDlet to change. Finally it checks that every record store
 * exists and that slot 1 reads back as 250.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Job 13: the main menu's exit saves all seven record stores and ends the MIDlet.
 */
public class ExitTest
{
	@Test
	public void exitSavesTheRecordsAndEndsTheMidlet()
	{
		Emulator.startInMainMenu(0);
		Scene.hiScores[1] = 250;
		while (Game.tileIndex != 5)
			Emulator.press(Canvas.DOWN);
		Object midlet = Game.midlet;
		// The key is pressed directly rather than through Emulator.press, which waits for frames
		// before and after the key.
		Game.instance.keyPressed(Game.instance.getKeyCode(Canvas.FIRE));
		Emulator.waitFor("the MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != midlet);

		List<String> stores = Arrays.asList(RecordStore.listRecordStores());
		for (String store : new String[] { "GMEXTD", "GMHISCRLVLS", "GMHISCR", "GMHILVL", "GMSET", "GMSUBM", "GMLSTNM" })
			assertTrue(store, stores.contains(store));
		int[] scores = new int[6];
		GameUtils.loadRecords("GMHISCR", new String[6], scores);
		assertEquals(250, scores[1]);
	}
}
