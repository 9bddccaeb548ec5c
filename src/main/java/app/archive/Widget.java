package app.archive;

import javax.microedition.lcdui.Graphics;

/**
 * A rectangle of a Screen that draws itself.
 */
public abstract class Widget {
    public Widget(Screen parent) {
        // TODO(app.archive)
    }

    public void onStateChanged(boolean sizeChanged, boolean moved) {
    }

    protected abstract void paintContent();

    protected final Graphics beginPaint() {
        return null;
    }

    protected final void prepareGraphics(Graphics g) {
    }

    protected final void endPaint() {
    }

    public final int getX() {
        return 0;
    }

    public final int getY() {
        return 0;
    }

    public final int getWidth() {
        return 0;
    }

    public final int getHeight() {
        return 0;
    }

    public final int getStyle() {
        return 0;
    }
}
