/*
 * Tests ScaledText by painting its Screen into a 300 by 300 image and measuring the box of pixels
 * that are not white. Each test sets the widget's bounds, then requires the painted text to sit
 * centred in them. One case also requires the text to wrap narrower than the bounds.
 */
package app.archive;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Emulator;

/** ScaledText painted by its Screen into an image of MicroEmulator. */
public class ScaledTextTest {
    @BeforeClass
    public static void startEmulator() throws Exception {
        Emulator.newCard();
        Emulator.start("example.TarExample");
    }

    private final Screen screen = new Screen();

    private final ScaledText text = new ScaledText(screen, "one two three four five six seven", 50);

    /** The box of the text's pixels (left, top, right, bottom), checked centred in the widget. */
    private int[] paintCentred(int x, int y, int width, int height) {
        Image image = Image.createImage(300, 300);
        screen.paint(image.getGraphics());
        int[] rgb = new int[300 * 300];
        image.getRGB(rgb, 0, 300, 0, 0, 300, 300);
        // Starts inverted, with the minimums at 300 and the maximums at -1, so the first text
        // pixel sets all four sides.
        int[] box = {300, 300, -1, -1};
        for (int i = 0; i < rgb.length; i++) {
            // The alpha byte is masked off, and any pixel whose RGB is not pure white counts as
            // text, since a new mutable image starts white.
            if ((rgb[i] & 0xffffff) != 0xffffff) {
                box[0] = Math.min(box[0], i % 300);
                box[1] = Math.min(box[1], i / 300);
                box[2] = Math.max(box[2], i % 300);
                box[3] = Math.max(box[3], i / 300);
            }
        }
        assertTrue(box[2] > box[0]);
        // Glyphs keep a pixel or two of their advance blank, and a line its descent.
        assertTrue(Math.abs((box[0] - x) - (x + width - 1 - box[2])) <= 3);
        int halfLine = Font.getDefaultFont().getHeight() / 2;
        // Vertically, the top and bottom margins may differ by up to half the default font's
        // height.
        assertTrue(Math.abs((box[1] - y) - (y + height - 1 - box[3])) <= halfLine);
        return box;
    }

    @Test
    public void wrapsToAPercentageOfItsWidthAndCentres() {
        text.setBounds(20, 10, 200, 180);
        int[] box = paintCentred(20, 10, 200, 180);
        // In a 200-pixel-wide box, the text is under 100 pixels wide and taller than one line, so
        // it wrapped at the 50 given to the constructor.
        assertTrue(box[2] - box[0] < 100);
        assertTrue(box[3] - box[1] > Font.getDefaultFont().getHeight());
    }

    @Test
    public void staysCentredAfterAResizeAndAMove() {
        text.setBounds(0, 0, 300, 300);
        paintCentred(0, 0, 300, 300);
        // A new origin as well as a new size checks that the layout follows the position and not
        // only the dimensions.
        text.setBounds(60, 100, 240, 120);
        paintCentred(60, 100, 240, 120);
        text.setBounds(0, 0, 240, 120);
        paintCentred(0, 0, 240, 120);
    }
}
