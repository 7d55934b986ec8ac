/*
 * Answers one question correctly, toggles a setting, then picks Exit and checks that the thread
 * ended and what the record holds.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;

/** Exit ends the MIDlet, which saves its record. */
public class ExitTest {
    @Test
    public void exitEndsTheMidletAndSavesProgress() throws Exception {
	start();
	choose(0);
	down(game.correctIndex);
	select();
	leftSoftKey();
	rightSoftKey();
	choose(2);
	choose(2);
	rightSoftKey();

	choose(4);
	game.thread.join(2000);
	assertFalse(game.thread.isAlive());
	byte[] record = storedRecord();
	// Counts are stored low byte first, so this means one answered and one right.
	assertArrayEquals(new byte[] {1, 0, 1, 0, 0, 1}, new byte[] {record[0], record[1], record[2], record[3], record[4], record[5]});
    }
}
