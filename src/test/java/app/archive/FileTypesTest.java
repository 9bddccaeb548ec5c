/*
 * Runs FileTypes and FileBrowser's sort inside MicroEmulator on a new card, since the icons are
 * lcdui Images read from /media. One table drives the type and icon checks for each name, then the
 * location icons are checked, and last a row vector is sorted by type.
 */
package app.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Emulator;
import unnamed.FileBrowser;

/** File types, their icons from /media and FileBrowser's sort by type, in MicroEmulator. */
public class FileTypesTest {
    @BeforeClass
    public static void startEmulator() throws Exception {
        Emulator.newCard();
        Emulator.start("example.TarExample");
    }

    @Test
    public void typesIconsAndSortOrderByExtension() {
        // Each row holds a name, its expected type and its icon's base name; extension case is
        // ignored, and a name without an extension gives "none", like an unknown one.
        String[][] types = {{"Photo.JPG", "image", "image"}, {"song.mp3", "audio", "music"},
                {"clip.3gp", "video", "movie"}, {"notes.txt", "text", "text"},
                {"app.jar", "executable", "exec"}, {"backup.tar", "archive", "zip"},
                {"index.html", "web_page", "net"}, {"skin.thm", "theme", "thm"},
                {"README", "none", "file"}, {"data.xyz", "none", "file"}};
        for (String[] type : types) {
            assertEquals(type[1], FileTypes.getFileType(type[0]));
            Image icon = FileTypes.loadImage("/media/" + type[2] + ".png");
            assertNotNull(icon);
            // assertSame, not equals: iconForFile must return the very Image that loadImage gave
            // for that path.
            assertSame(icon, FileTypes.iconForFile(type[0]));
        }
        assertSame(FileTypes.loadImage("/media/drive.png"),
                FileTypes.iconForLocation("file:///c/"));
        assertSame(FileTypes.loadImage("/media/path.png"), FileTypes.iconForLocation("c/docs/"));
        // MicroEmulator's media Manager lists no content types, so none is offered.
        assertNull(FileTypes.audioMimeType("song.mp3"));

        String[] names = {"z.txt", "b.jpg", "x.bin", "docs/", "a.mp3", "c.jpg", "t.thm"};
        Vector rows = new Vector();
        for (String name : names) {
            rows.addElement(new Object[] {name});
        }
        // Sort mode 3 over all rows puts the folder first, then images, audio, text, theme and
        // unknown types, with names in order inside a type (b.jpg before c.jpg).
        FileBrowser.sortVector(rows, rows.size(), 3, false);
        String[] sorted = {"docs/", "b.jpg", "c.jpg", "a.mp3", "z.txt", "t.thm", "x.bin"};
        for (int i = 0; i < sorted.length; i++) {
            assertEquals(sorted[i], ((Object[]) rows.elementAt(i))[0]);
        }
    }
}
