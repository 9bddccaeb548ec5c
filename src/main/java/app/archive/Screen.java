package app.archive;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas that widgets draw on.
 */
public class Screen extends Canvas {
    protected void paint(Graphics g) {
        // TODO(app.archive)
    }
}
