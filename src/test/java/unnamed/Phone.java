package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator without a window and presses its keys as a player does. */
public class Phone {
    /**
     * These are set by start and shared by every test in the JVM.
     */
    public static GameCanvas canvas;
    public static GameScreen game;

    /** Starts the MIDlet and waits past the splash for the main menu. */
    public static void start() throws Exception {
	// Running the MIDlet on the system class loader lets the casts below see the same GameCanvas
	// and GameScreen classes as the test does.
	Headless.main(new String[] {"--appclassloader", "system", "pririvex.TriviaMidlet"});
	// Polls for up to 100 x 100 ms, about 10 s; on timeout it returns anyway, and the later
	// asserts fail.
	for(int i = 0; i < 100 && (game == null || game.currentMenuActions != game.menuActions); i++) {
	    Thread.sleep(100);
	    canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	    game = canvas == null ? null : (GameScreen) canvas.handler;
	}
    }

    /** Presses a key, lets the game thread take it, then draws the screen. */
    public static void press(int key) throws Exception {
	canvas.keyPressed(key);
	// The game thread takes keys on its own, so this waits 200 ms and relies on that timing.
	Thread.sleep(200);
	// Draws into an off-screen image at the game's own size.
	canvas.paint(Image.createImage(game.width, game.height).getGraphics());
    }

    public static void select() throws Exception {
	press('5');
    }

    public static void down(int times) throws Exception {
	for(int i = 0; i < times; i++)
	    press(canvas.getKeyCode(Canvas.DOWN));
    }

    public static void leftSoftKey() throws Exception {
	// -6 and -7 are the left and right soft keys of a full-screen canvas.
	press(-6);
    }

    public static void rightSoftKey() throws Exception {
	press(-7);
    }

    /** Selects the item at index in the menu shown. */
    public static void choose(int index) throws Exception {
	// Moves down from where the cursor is, so the index is absolute only while the cursor is at
	// the top.
	down(index);
	select();
    }

    public static String softKeyLabel(int index) {
	return canvas.commands[index] == null ? null : canvas.commands[index].getLabel();
    }

    /** The text on the screen, its lines joined by spaces, or "" where it shows none. */
    public static String shownText() throws Exception {
	if(game.contentBlock == null)
	    return "";
	String[] lines = (String[]) field(game.contentBlock, "lines");
	String text = "";
	for(int i = 0; i < lines.length; i++)
	    text += (i > 0 ? " " : "") + lines[i];
	return text;
    }

    public static Object field(Object owner, String name) throws Exception {
	Field f = owner.getClass().getDeclaredField(name);
	f.setAccessible(true);
	return f.get(owner);
    }

    /** The record that Progress keeps in the record store "l". */
    public static byte[] storedRecord() throws Exception {
	// false makes this throw if the game has never created the store.
	RecordStore store = RecordStore.openRecordStore("l", false);
	byte[] record = store.getRecord(1);
	store.closeRecordStore();
	return record;
    }

    /** Saves the progress as the game does, then reads the answered and right counts. */
    public static int[] savedCounts() throws Exception {
	GameScreen.saveProgress();
	byte[] record = storedRecord();
	// Two 16-bit counts, low byte first: bytes 44 and 1 give 300.
	return new int[] {(record[0] & 0xFF) | (record[1] & 0xFF) << 8, (record[2] & 0xFF) | (record[3] & 0xFF) << 8};
    }
}
