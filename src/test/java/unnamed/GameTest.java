/*
 * Drives one MIDlet, started once before all tests, through play, score, options, help and
 * question decoding. The game state is shared, so each test that opens a screen goes back to the
 * main menu before it ends. Saved counts carry over between tests, so the checks compare against
 * counts read before acting.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs of the main menu, each starting and ending there. */
public class GameTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
	start();
    }

    @Test
    public void startShowsMainMenuAfterSplash() {
	// The splash has passed once the main menu's actions are current.
	assertSame(game.menuActions, game.currentMenuActions);
	assertEquals("Select", softKeyLabel(0));
    }

    @Test
    public void playGivesFeedbackAndCountsAnswers() throws Exception {
	choose(0);
	int[] before = savedCounts();
	int correct = game.correctIndex;

	// (correct + 1) % 4 never equals correct: with correct 3 it wraps to 0.
	down((correct + 1) % 4);
	select();
	assertEquals(game.feedback[0], shownText());
	// A wrong answer adds to the answered count only.
	assertArrayEquals(new int[] {before[0] + 1, before[1]}, savedCounts());
	leftSoftKey();

	// Continue loaded the next question, so its correctIndex is read afresh.
	down(game.correctIndex);
	select();
	assertEquals(game.feedback[1], shownText());
	assertArrayEquals(new int[] {before[0] + 2, before[1] + 1}, savedCounts());
	leftSoftKey();

	// Menu followed by Play must resume this question rather than load a new one.
	String question = game.currentText;
	assertEquals("Menu", softKeyLabel(1));
	rightSoftKey();
	assertSame(game.menuActions, game.currentMenuActions);
	choose(0);
	assertEquals(question, game.currentText);
	rightSoftKey();
    }

    @Test
    public void scoreShowsBarsAndBackReturns() throws Exception {
	choose(1);
	assertNull(game.currentMenuActions);
	assertEquals("", shownText());
	assertEquals("Back", softKeyLabel(0));
	leftSoftKey();
	assertSame(game.menuActions, game.currentMenuActions);
    }

    @Test
    public void optionsToggleSettingsAndResetScore() throws Exception {
	// Answering once first makes the answered count nonzero whatever ran before, so the reset is
	// seen to change it.
	choose(0);
	select();
	leftSoftKey();
	rightSoftKey();
	choose(2);
	assertEquals("Vibrate On", settingsLabel(1));
	choose(1);
	assertEquals("Vibrate Off", settingsLabel(1));
	select();
	assertEquals("Vibrate On", settingsLabel(1));
	assertEquals("Sound On", settingsLabel(2));
	// The cursor stays on Vibrate, so one more step down reaches Sound at index 2.
	choose(1);
	assertEquals("Sound Off", settingsLabel(2));
	select();
	assertEquals("Sound On", settingsLabel(2));
	rightSoftKey();
	choose(2);

	int[] counts = savedCounts();
	assertTrue(counts[0] > 0);
	choose(0);
	assertTrue(shownText().startsWith("This will reset your score"));
	assertEquals("No", softKeyLabel(1));
	rightSoftKey();
	assertSame(game.settingsActions, game.currentMenuActions);
	assertArrayEquals(counts, savedCounts());
	choose(0);
	assertEquals("Yes", softKeyLabel(0));
	leftSoftKey();
	assertArrayEquals(new int[] {0, 0}, savedCounts());
	rightSoftKey();
	assertSame(game.menuActions, game.currentMenuActions);
    }

    /**
     * Reads the private labels array by reflection, where index 1 is Vibrate and index 2 is Sound.
     */
    private static String settingsLabel(int index) throws Exception {
	return ((String[]) field(game, "settingsLabels"))[index];
    }

    @Test
    public void helpOpensItsTextsAndBackReturns() throws Exception {
	choose(3);
	assertSame(game.helpMenuActions, game.currentMenuActions);
	String[] texts = {"Use the D-Pad", "Game Technology", "(c) MMIII New Line"};
	for(int i = 0; i < texts.length; i++) {
	    choose(i);
	    assertTrue(shownText(), shownText().startsWith(texts[i]));
	    assertEquals("Back", softKeyLabel(0));
	    leftSoftKey();
	    assertSame(game.helpMenuActions, game.currentMenuActions);
	}
	rightSoftKey();
	assertSame(game.menuActions, game.currentMenuActions);
    }

    @Test
    public void everyQuestionInTheBundleDecodes() {
	assertEquals(15, game.questionCount);
	for(int i = 0; i < game.questionCount; i++) {
	    // loadQuestion overwrites currentText, choices, correctIndex and feedback, which the
	    // assertions below read.
	    game.loadQuestion(i);
	    assertTrue(game.currentText, game.currentText.endsWith("?"));
	    for(int j = 0; j < 4; j++)
		assertTrue(game.choices[j].length() > 0);
	    assertTrue(game.correctIndex >= 0 && game.correctIndex <= 3);
	    assertTrue(game.feedback[0].length() > 0 && game.feedback[1].length() > 0);
	}
    }
}
