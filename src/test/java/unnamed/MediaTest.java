/*
 * Tests the image viewer, the media player and screenshot saving on a fresh card whose folder c/
 * holds two small images, two short silent WAV files, two text files and a file named x.png that
 * holds text. The @Before method writes those files, starts the browser and opens c/, so every
 * test begins in that listing and opens entries by bare name. Each test drives the program through
 * Emulator's open, command and menu calls and then uses waitFor or waitIdle before asserting,
 * since screens change on other threads. The helpers filled and encode build image bytes with
 * ImageIO, and pixel reads one MIDP pixel without its alpha byte.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.command;
import static unnamed.Emulator.current;
import static unnamed.Emulator.menu;
import static unnamed.Emulator.open;
import static unnamed.Emulator.waitFor;
import static unnamed.Emulator.waitIdle;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Before;
import org.junit.Test;

/** The image viewer, the media player and screenshots, on folder c/ of a card of the test's own. */
public class MediaTest {
    private File c;

    @Before
    public void startInFolderC() throws Exception {
        // c is kept in a field so tests can check the files the program writes there.
        c = new File(Emulator.newCard(), "c");
        // An 8x6 solid red PNG; the viewer test expects 0xff0000 as its first pixel, and the green
        // GIF below gives 0x00ff00.
        Emulator.write(new File(c, "a.png"), encode(filled(8, 6, 0xff0000), "png"));
        Emulator.write(new File(c, "b.txt"), "not an image");
        Emulator.write(new File(c, "c.gif"), encode(filled(8, 6, 0x00ff00), "gif"));
        // Two sound files, so the player has both a next and a previous entry to step to.
        for (String name : new String[] {"d.wav", "f.wav"}) {
            // 8000 Hz, 16-bit, mono, signed, little-endian: 2 bytes a frame, so the 1600 zero
            // bytes are exactly the 800 frames the stream declares, a tenth of a second of
            // silence.
            AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[1600]), format, 800),
                    AudioFileFormat.Type.WAVE, new File(c, name));
        }
        Emulator.write(new File(c, "e.txt"), "not a sound");
        // The name says PNG but the content is text, which the decode-failure test opens.
        Emulator.write(new File(c, "x.png"), "not a png");
        Emulator.startBrowser();
        open("c/");
    }

    private static BufferedImage filled(int width, int height, int rgb) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // One index walks every pixel, with x = i % width and y = i / width; for width 8, i = 13
        // sets pixel (5, 1).
        for (int i = 0; i < width * height; i++) {
            image.setRGB(i % width, i / width, rgb);
        }
        return image;
    }

    private static byte[] encode(BufferedImage image, String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masking drops the alpha byte, so results compare directly with 0xRRGGBB constants.
        return rgb[0] & 0xffffff;
    }

    /** The viewer on the screen, once it shows an image, and that image's first pixel. */
    private static int shownColour() {
        waitIdle();
        // Waits for a viewer that already holds an item, because get(0) on an empty viewer would
        // fail.
        waitFor(() -> current() instanceof MediaViewer && ((MediaViewer) current()).size() > 0);
        return pixel(((ImageItem) ((MediaViewer) current()).get(0)).getImage(), 0, 0);
    }

    @Test
    public void viewsTheFoldersImagesOneByOne() throws Exception {
        open("a.png");
        assertEquals(0xff0000, shownColour());
        MediaViewer viewer = (MediaViewer) current();
        // From a.png the next image is c.gif, skipping b.txt, and the browser cursor moves with
        // the viewer.
        command(viewer.next);
        assertEquals(0x00ff00, shownColour());
        assertEquals("c.gif", Emulator.cursor());
        command(viewer.previous);
        assertEquals(0xff0000, shownColour());
        command(MainScreen.commands[MainScreen.BACK]);
        assertEquals(MainScreen.instance, current());
    }

    @Test
    public void aFileTheHostCannotDecodeIsReportedAndTheListShown() {
        open("x.png");
        waitFor(() -> current() instanceof Alert);
        // The alert must carry the program's own message text, looked up through App.text.
        assertEquals(App.text(549), ((Alert) current()).getString());
        // No command is sent: the alert leaves by itself and the file list returns.
        waitFor(() -> current() == MainScreen.instance);
    }

    @Test
    public void playsTheWavStepsThroughThePlaylistAndStops() {
        open("d.wav");
        MediaViewer player = FileBrowser.player;
        waitFor(() -> current() == player);
        // the host's player ends the short sound, or reports that there is no sound output
        waitFor(() -> player.finished);
        // currentPath is asserted at once, so next updates it before the new player is shown.
        command(player.next);
        assertEquals("c/f.wav", MediaViewer.currentPath);
        waitFor(() -> current() == FileBrowser.player && player != FileBrowser.player);
        command(FileBrowser.player.previous);
        assertEquals("c/d.wav", MediaViewer.currentPath);
        // STOP clears FileBrowser.player immediately; the main screen then returns.
        command(MainScreen.commands[MainScreen.STOP]);
        assertEquals(null, FileBrowser.player);
        waitFor(() -> current() == MainScreen.instance);

        // Opening through openMedia directly also records the media URL as a file URL built from
        // the path.
        App.fileBrowser().openMedia("f.wav");
        waitFor(() -> current() == FileBrowser.player && FileBrowser.player != null);
        assertEquals("file:///c/f.wav", App.mediaUrl);
        FileBrowser.closePlayer(true);
    }

    /** The screen as MainScreen draws it. */
    private static int[] screen(int width, int height) {
        // Paints into an off-screen image the size of the screen and reads it back row by row,
        // width being the scanline length.
        Image image = Image.createImage(width, height);
        MainScreen.instance.paint(image.getGraphics());
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }

    @Test
    public void savesScreenshotsAsPngAndBmpScaledAndNot() throws Exception {
        App.showSaveNotice = false;
        App.screenshotDir = "c/shots";
        int width = MainScreen.instance.getWidth();
        int height = MainScreen.instance.getHeight();
        // Four shots: odd i saves PNG and even i BMP, i above 2 scales to half width, and only the
        // first uses PNG compression 0; the files are named 1.png, 2.bmp, 3.png and 4.bmp in that
        // order.
        for (int i = 1; i <= 4; i++) {
            App.savePng = i % 2 == 1;
            App.resizeScreenshot = i > 2;
            App.screenshotWidth = width / 2;
            App.pngCompression = i == 1 ? 0 : 1;
            menu(MainScreen.SCREENSHOT);
            waitIdle();
        }
        // The screen is painted after all four shots and serves as the reference for each of them.
        int[] screen = screen(width, height);
        for (int i = 1; i <= 4; i++) {
            BufferedImage shot = ImageIO.read(new File(c, "shots/" + i + (i % 2 == 1 ? ".png" : ".bmp")));
            int w = i > 2 ? width / 2 : width;
            // The scaled height keeps the aspect ratio with integer division: a 240x320 screen
            // gives w = 120 and h = 320 * 120 / 240 = 160.
            int h = i > 2 ? height * w / width : height;
            assertEquals(w, shot.getWidth());
            assertEquals(h, shot.getHeight());
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Expects nearest-neighbour sampling: source row y * height / h and column x *
                    // width / w, which is the identity for the unscaled shots.
                    assertEquals(screen[y * height / h * width + x * width / w] & 0xffffff,
                            shot.getRGB(x, y) & 0xffffff);
                }
            }
        }
    }

    @Test
    public void picksTheFolderFirstAndRefusesAMissingOneWithoutFolderCreation() throws Exception {
        App.showSaveNotice = false;
        // With no folder chosen on the new card, a list to pick one appears first; picking the
        // folder now shown sets c/ and saves 1.png at full width.
        menu(MainScreen.SCREENSHOT);
        waitFor(() -> current() instanceof ListScreen);
        command(MainScreen.commands[MainScreen.PICK_FOLDER]);
        waitFor(() -> new File(c, "1.png").exists());
        waitIdle();
        assertEquals("c/", App.screenshotDir);
        assertEquals(MainScreen.instance.getWidth(), ImageIO.read(new File(c, "1.png")).getWidth());

        // A folder that does not exist, with folder creation off, must give an error alert and
        // leave no folder behind.
        App.screenshotDir = "c/missing";
        App.noFolderCreation = true;
        menu(MainScreen.SCREENSHOT);
        waitFor(() -> current() instanceof Alert && ((Alert) current()).getType() == AlertType.ERROR);
        waitIdle();
        assertFalse(new File(c, "missing").exists());
    }

    /** A 40x30 red JPEG, with an EXIF thumbnail of 8x6 blue pixels when thumbnail is set. */
    private static byte[] jpeg(boolean thumbnail) throws Exception {
        byte[] image = encode(filled(40, 30, 0xff0000), "jpg");
        if (!thumbnail) {
            return image;
        }
        byte[] thumb = encode(filled(8, 6, 0x0000ff), "jpg");
        // The APP1 segment is marker (2) + length (2) + "Exif\0\0" (6) + 44 TIFF bytes +
        // thumbnail; the TIFF part is an 8-byte big-endian header, an empty first IFD at offset 8
        // pointing to a second at 14, and that IFD's two LONG entries, tag 0x201 giving offset 44
        // and tag 0x202 the thumbnail length.
        ByteBuffer exif = ByteBuffer.allocate(4 + 6 + 44 + thumb.length);
        exif.putShort((short) 0xffe1).putShort((short) (exif.capacity() - 2)).put("Exif\0\0".getBytes())
                .put("MM".getBytes()).putShort((short) 42).putInt(8).putShort((short) 0).putInt(14)
                .putShort((short) 2).putShort((short) 0x201).putShort((short) 4).putInt(1).putInt(44)
                .putShort((short) 0x202).putShort((short) 4).putInt(1).putInt(thumb.length).putInt(0).put(thumb);
        ByteBuffer file = ByteBuffer.allocate(image.length + exif.capacity());
        // The segment goes right after the 2-byte start-of-image marker and before the rest of the
        // JPEG.
        file.put(image, 0, 2).put(exif.array()).put(image, 2, image.length - 2);
        return file.array();
    }

    @Test
    public void pickerIconsUseTheJpegThumbnailOrTheImage() throws Exception {
        for (boolean thumbnail : new boolean[] {true, false}) {
            Emulator.write(new File(c, "p.jpg"), jpeg(thumbnail));
            // loadIcon fills the last element of the row with a description that must start with
            // the full image size "40x30, ".
            Object[] row = {"c/p.jpg", 3, "p.jpg", null};
            Image icon = FileBrowser.loadIcon(row);
            assertTrue((String) row[3], ((String) row[3]).startsWith("40x30, "));
            // Whatever the source, the icon is scaled to the placeholder icon's height.
            assertEquals(FileBrowser.getPlaceholderIcon().getHeight(), icon.getHeight());
            int rgb = pixel(icon, icon.getWidth() / 2, icon.getHeight() / 2);
            // With a thumbnail the centre must be blue, else red; the threshold 0xc0 leaves room
            // for JPEG loss.
            assertTrue(Integer.toHexString(rgb), thumbnail ? (rgb & 0xff) > 0xc0 : rgb >> 16 > 0xc0);
        }
    }
}
