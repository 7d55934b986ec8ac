/*
 * Callbacks a canvas forwards drawing and non-softkey key presses to.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface CanvasListener {
    public void render(Graphics g);
    public void keyPress(int keyCode);
    public void keyRelease(int keyCode);
}
