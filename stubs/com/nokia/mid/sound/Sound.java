// Stand-in for the Nokia UI API's Sound, which no registry serves: there is no
// speaker here, so play prints what the phone would play, and the sound is never
// left playing.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int SOUND_STOPPED = 1;

    private byte[] data;
    private int type;

    public Sound(byte[] data, int type) {
	this.data = data;
	this.type = type;
    }

    public int getState() {
	return SOUND_STOPPED;
    }

    public void play(int loop) {
	System.out.println("Sound: tone sequence of " + data.length + " bytes (format " + type + "), " + loop + " time(s)");
    }
}
