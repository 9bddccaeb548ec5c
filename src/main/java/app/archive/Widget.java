package app.archive;

import javax.microedition.lcdui.Graphics;

/**
 * A rectangle of a Screen that draws itself. It covers the whole screen until setBounds places
 * it.
 */
public abstract class Widget {
    private final Screen parent;

    private int x;

    private int y;

    private int width;

    private int height;

    /** The clip of the screen's paint, kept while the widget paints. */
    private int clipX, clipY, clipWidth, clipHeight;

    public Widget(Screen parent) {
        this.parent = parent;
        this.width = parent.getWidth();
        this.height = parent.getHeight();
        parent.add(this);
    }

    /** Moves or resizes the widget and tells onStateChanged which of the two happened. */
    public final void setBounds(int x, int y, int width, int height) {
        boolean sizeChanged = width != this.width || height != this.height;
        boolean moved = x != this.x || y != this.y;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        if (sizeChanged || moved) {
            onStateChanged(sizeChanged, moved);
        }
    }

    /** Called after a move or a resize; asks the screen to paint again. */
    public void onStateChanged(boolean sizeChanged, boolean moved) {
        parent.repaint();
    }

    /** Paints the widget, between beginPaint and endPaint. Called by the screen's paint. */
    protected abstract void paintContent();

    /** The Graphics of the screen's paint in progress. */
    protected final Graphics beginPaint() {
        Graphics g = parent.graphics;
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
        return g;
    }

    /** Limits drawing to the widget's rectangle. */
    protected final void prepareGraphics(Graphics g) {
        g.clipRect(x, y, width, height);
    }

    /** Gives the screen's paint back its clip. */
    protected final void endPaint() {
        parent.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /** The colour the widget's text is drawn in: black. */
    public final int getTextColor() {
        return 0x000000;
    }
}
