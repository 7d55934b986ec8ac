// Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas in
// full-screen mode, so the subclass draws its own soft-key labels and gets the soft
// keys as key codes -6 and -7.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
	setFullScreenMode(true);
    }
}
