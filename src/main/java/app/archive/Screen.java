package app.archive;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas that widgets draw on: it clears itself to white and has its widgets paint themselves
 * in the order they were made.
 */
public class Screen extends Canvas {
    private final Vector widgets = new Vector();

    /** The Graphics of the paint in progress, for the widgets. */
    Graphics graphics;

    final void add(Widget widget) {
        widgets.addElement(widget);
    }

    protected void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        graphics = g;
        try {
            for (int i = 0; i < widgets.size(); ++i) {
                ((Widget) widgets.elementAt(i)).paintContent();
            }
        } finally {
            graphics = null;
        }
    }
}
