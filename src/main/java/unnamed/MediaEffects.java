/*
 * Supplies shared fonts and their heights, set once in the static initializer, and wraps device
 * vibration and tone playback. The first instance converts the embedded tone data into Sound
 * objects kept in a static array that all instances share. playSound looks a sound up by index and
 * plays it only when it is stopped. A failed vibration turns off the static vibration flag.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public class MediaEffects {
    public static final Font primaryFont, secondaryFont, titleFont, textFont;

    public static final int primaryFontHeight;
    public static final int secondaryFontHeight;
    public static final int titleFontHeight;

    private static boolean vibrationEnabled = true;
    private int soundOffset = 0;
    private int volume = 1;

    private static byte soundData[][] = new byte[][] {
	{0x2, 0x4a, 0x3a, 0x40, 0x4,
	 0x0, 0x11, 0x18, -0x7e, 0x30, 0x21, 0x2, 0x30, 0x23, 0x4, -0x6f, 0x40, 0x0},

	{0x2, 0x4a, 0x3a, 0x40, 0x4,
	 0x0, 0x9, 0x18, -0x7e, -0x34, 0x2a, -0x30, 0x0},
    };

    // since this never changes, it's safe to declare it static
    private static Sound sounds[];

    static {
	// font for headings and 'hot' menu item
	secondaryFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	// Both font lookups ask for the same small bold proportional font, and titleFont and textFont
	// alias them.
	titleFont = secondaryFont;
	// font for menus and questions
	primaryFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	textFont = primaryFont;

	// calculate the max height for the fonts
	primaryFontHeight = primaryFont.getHeight();
	secondaryFontHeight = secondaryFont.getHeight();
	// Title height is two more than the font's height.
	titleFontHeight = titleFont.getHeight() + 2;
    }

    public MediaEffects(MIDlet parent) {
	// Because sounds is static, only the first instance builds them and later instances reuse the
	// array.
	if(sounds == null)
	    sounds = loadSounds(soundData);
    }

    public void vibrate(int duration) {
	try {
	    DeviceControl.startVibra(100, duration);
	} catch(IllegalStateException e) {
	    // The flag is static, so after one failure isVibrationEnabled reports false for every
	    // instance.
	    vibrationEnabled = false;
	}
    }

    public void playSound(int soundId) {
	// With soundOffset at 0 the id is the array index directly, so id 1 plays the second tone; an
	// id outside 0..1 throws ArrayIndexOutOfBoundsException.
	soundId -= soundOffset;
	if(sounds != null && sounds[soundId] != null &&
	   sounds[soundId].getState() == Sound.SOUND_STOPPED) {
	    try {
		sounds[soundId].play(1);
	    } catch(Exception e){
		e.printStackTrace();
	    }
	}
    }

    public Sound[] loadSounds(byte soundData[][]) {
	Sound sounds[] = new Sound[soundData.length];
	for(int i = 0; i < sounds.length; i++)
	    if(soundData[i] != null)
		sounds[i] = new Sound(soundData[i], Sound.FORMAT_TONE);
	return sounds;
    }

    public static boolean isSoundEnabled() {
	return true;
    }
    public static boolean isVibrationEnabled() {
	return vibrationEnabled;
    }
}
