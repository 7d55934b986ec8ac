/*
 * Starts the trivia game on first launch and saves progress on exit, whether the platform or quit
 * closes the app.
 */
package pririvex;

import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

public class TriviaMidlet extends MIDlet {
    private GameScreen game = null;

    public void startApp() {
	// startApp also runs on resume after a pause, so the existing screen is kept.
	if(game == null) {
	    game = new GameScreen(this);
	}
    }

    public void pauseApp() { }

    public void destroyApp(boolean unconditional) {
	GameScreen.saveProgress();
    }

    public void quit() {
	// notifyDestroyed does not call destroyApp, so progress is saved here first.
	destroyApp(true);
	notifyDestroyed();
    }
}
