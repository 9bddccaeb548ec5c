package app.archive;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text broken into lines of a given width in the default font.
 */
public final class TextLayout {
    private final Font font;

    private final String[] lines;

    private TextLayout(Font font, String[] lines) {
        this.font = font;
        this.lines = lines;
    }

    /**
     * Breaks the text at its newlines and wherever a line would grow wider than maxWidth: after
     * the last space that fits, or inside a word that alone is wider. Each line holds at least one
     * character.
     */
    public static TextLayout create(String text, int maxWidth) {
        Font font = Font.getDefaultFont();
        Vector lines = new Vector();
        String[] paragraphs = ByteCodec.split(text, '\n');
        for (int p = 0; p < paragraphs.length; ++p) {
            String line = paragraphs[p];
            int start = 0;
            while (true) {
                int end = start;
                int space = -1;
                while (end < line.length()
                        && font.substringWidth(line, start, end + 1 - start) <= maxWidth) {
                    if (line.charAt(end) == ' ') {
                        space = end;
                    }
                    ++end;
                }
                if (end == line.length()) {
                    lines.addElement(line.substring(start));
                    break;
                }
                if (line.charAt(end) != ' ' && space > start) {
                    end = space;
                } else if (end == start) {
                    ++end;
                }
                lines.addElement(line.substring(start, end));
                // The space a line breaks at starts no line.
                start = end < line.length() && line.charAt(end) == ' ' ? end + 1 : end;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return new TextLayout(font, result);
    }

    /**
     * Draws the lines from the first one down from y, each placed at x by the horizontal anchor
     * (a Graphics constant such as HCENTER), in the given colour.
     */
    public final void draw(Graphics g, int x, int y, int first, int anchor, int color) {
        g.setFont(font);
        g.setColor(color);
        for (int i = first; i < lines.length; ++i) {
            g.drawString(lines[i], x, y, anchor | Graphics.TOP);
            y += font.getHeight();
        }
    }

    /** The height of all lines. */
    public final int getHeight() {
        return lines.length * font.getHeight();
    }

    public static void cinitclone() {
    }

    public static void clears() {
    }
}
