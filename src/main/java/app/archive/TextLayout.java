package app.archive;

import javax.microedition.lcdui.Graphics;

/**
 * Text broken into lines of a given width.
 */
public final class TextLayout {
    public static TextLayout create(String text, int maxWidth) {
        // TODO(app.archive)
        return new TextLayout();
    }

    public final void draw(Graphics g, int x, int y, int first, int anchor, int style) {
    }

    public final int getHeight() {
        return 0;
    }

    public static void cinitclone() {
    }

    public static void clears() {
    }
}
