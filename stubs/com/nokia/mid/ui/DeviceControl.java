// Stand-in for the Nokia UI API's DeviceControl, which no registry serves: there is
// no vibrator here, so it prints what the phone's vibrator would do.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void startVibra(int frequency, long duration) {
	System.out.println("Vibra: " + frequency + "% for " + duration + " ms");
    }
}
