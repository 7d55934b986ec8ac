package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;

/** A whole game, played to its end in a MIDlet of its own. */
public class FinishTest {
    @Test
    public void everyTenthAnswerShowsScoreAndTheLastGameComplete() throws Exception {
	start();
	choose(0);
	// Each select answers with the highlighted first choice, so the count rises whether the answer
	// is right or wrong.
	for(int answered = 1; answered <= game.questionCount; answered++) {
	    select();
	    leftSoftKey();
	    // The tenth answer's feedback is followed by a screen without text, then a score message.
	    if(answered == 10) {
		assertEquals("", shownText());
		leftSoftKey();
		// one of the score messages, whose line breaks the screen shows as spaces
		String shown = shownText().replaceAll("\\s+", " ");
		boolean found = false;
		for(int i = 0; i < TextResources.scoreMessages.length; i++)
		    found |= TextResources.scoreMessages[i].replaceAll("\\s+", " ").equals(shown);
		assertTrue(shown, found);
		leftSoftKey();
	    }
	    if(answered < game.questionCount)
		assertEquals("Menu", softKeyLabel(1));
	}
	// After the last feedback, a screen without text waits on Continue.
	assertEquals("", shownText());
	assertEquals("Continue", softKeyLabel(0));
	leftSoftKey();
	assertTrue(shownText().startsWith("Game Complete."));
	leftSoftKey();
	// Playing again still shows Game Complete instead of a question.
	choose(0);
	assertTrue(shownText().startsWith("Game Complete."));
    }
}
