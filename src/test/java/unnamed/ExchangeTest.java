/*
 * Drives the import and export views of the file manager against files written into folder c/ of a
 * fresh card, and checks both the rows the lists show and the static collections that the loads
 * fill (App.ftpAccounts, DownloadQueue.items, App.bookmarks, ImageUtil.palette). Each test writes
 * input in the p_item/p_record layout with items or bookmark, opens it in a view chosen by number,
 * then exports with exportAs and reloads the result to check that the round trip gives the same
 * data. Screens are acted on only after Emulator or the local helpers have waited for them to
 * show.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.command;
import static unnamed.Emulator.current;
import static unnamed.Emulator.menu;
import static unnamed.Emulator.open;
import static unnamed.Emulator.view;
import static unnamed.Emulator.waitFor;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/** Import and export views of bookmarks, FTP accounts, the download queue and colours, in folder c/. */
public class ExchangeTest {
    private File c;

    /**
     * A new temporary card per test keeps files of other tests out of c/, and the browser is
     * already in c/ when the test body starts.
     */
    @Before
    public void startInFolderC() throws Exception {
        c = new File(Emulator.newCard(), "c");
        c.mkdirs();
        Emulator.startBrowser();
        open("c/");
    }

    /** Items of records in the <p_item>/<p_record> layout. */
    private static String items(String[]... items) {
        // For example, items(new String[] {"a", "b"}) gives
        // "header\n<p_item>\n\t<p_record>a</p_record>\n\t<p_record>b</p_record>\n</p_item>\n".
        StringBuilder text = new StringBuilder("header\n");
        for (String[] item : items) {
            text.append("<p_item>\n");
            for (String record : item) {
                text.append("\t<p_record>").append(record).append("</p_record>\n");
            }
            text.append("</p_item>\n");
        }
        return text.toString();
    }

    /**
     * Fills count records with "r", puts first at index 0 and last at the tail: records("one", 16,
     * "x;y;z;") has "one" at 0, "r" at 1 to 14 and "x;y;z;" at 15. last may not be longer than
     * count, or arraycopy throws.
     */
    private static String[] records(String first, int count, String... last) {
        String[] records = new String[count];
        Arrays.fill(records, "r");
        records[0] = first;
        System.arraycopy(last, 0, records, count - last.length, last.length);
        return records;
    }

    /**
     * The exported file appears before the export job has ended, so waitIdle follows and the next
     * view starts only after the job.
     */
    private void exportAs(int view, String name) {
        view(view);
        menu(MainScreen.EXPORT_HERE);
        Emulator.type(name);
        waitFor(() -> new File(c, name).exists());
        Emulator.waitIdle();
    }

    /** Waits for the list screen titled title and returns its rows. */
    private static String[] rows(String title) {
        // Prefix match, because the title of a nested bookmark folder carries its path, as in
        // App.text(211) + " /F/G/".
        waitFor(() -> current() instanceof ListScreen && ((ListScreen) current()).getTitle().startsWith(title));
        ListScreen list = (ListScreen) current();
        String[] rows = new String[list.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = list.getString(i);
        }
        return rows;
    }

    /**
     * Clones each row so the snapshot shares no arrays with the Vector. blankNulls passes every
     * field through StringUtil.nonNull and is used on both sides of a comparison, since loaded
     * queue items hold nulls.
     */
    private static String[][] copy(java.util.Vector list, boolean blankNulls) {
        String[][] copy = new String[list.size()][];
        for (int i = 0; i < copy.length; i++) {
            copy[i] = ((String[]) list.elementAt(i)).clone();
            for (int k = 0; blankNulls && k < copy[i].length; k++) {
                copy[i][k] = StringUtil.nonNull(copy[i][k]);
            }
        }
        return copy;
    }

    @Test
    public void accountsAndQueueLoadAndSaveBack() throws Exception {
        Emulator.write(new File(c, "in.omf"), items(records("one", 16, "x;y;z;"), records("two", 16, "p;q;r;")));
        view(30);
        open("in.omf");
        assertArrayEquals(new String[] {"one", "two"}, rows(App.text(569)));
        // The semicolons of field 15 come back as NUL characters after the load.
        assertEquals("x\0y\0z\0", ((String[]) App.ftpAccounts.elementAt(0))[15]);
        command(MainScreen.commands[MainScreen.BACK]);
        view(29);
        open("in.omf");
        // The second view adds to the accounts already loaded, so the same file gives four rows.
        assertArrayEquals(new String[] {"one", "two", "one", "two"}, rows(App.text(569)));
        String[][] accounts = copy(App.ftpAccounts, false);
        command(MainScreen.commands[MainScreen.BACK]);
        // All four accounts are exported and reloaded with view 30, which must give the same
        // arrays as the snapshot.
        exportAs(31, "out.omf");
        view(30);
        open("out.omf");
        assertArrayEquals(accounts, copy(App.ftpAccounts, false));

        // an item of fewer than 11 records gets "2" as its field 10
        Emulator.write(new File(c, "in.oml"), items(records("u1", 11, "s"), new String[] {"u2", "f", "g"}));
        command(MainScreen.commands[MainScreen.BACK]);
        view(24);
        open("in.oml");
        assertArrayEquals(new String[] {"u1", "u2"}, rows(App.text(555)));
        // The three-record item is padded to 11 fields: null in 3 to 9, "2" in 10.
        assertArrayEquals(new String[] {"u2", "f", "g", null, null, null, null, null, null, null, "2"},
                (String[]) DownloadQueue.items.elementAt(1));
        String[][] queue = copy(DownloadQueue.items, true);
        command(MainScreen.commands[MainScreen.BACK]);
        exportAs(23, "out.oml");
        view(24);
        open("out.oml");
        assertArrayEquals(queue, copy(DownloadQueue.items, true));
    }

    private static String bookmark(String folder, String title, String url, String type) {
        return "<p_item><p_record>" + folder + "</p_record><p_record>" + title + "</p_record><p_record>" + url
                + "</p_record><p_record>" + type + "</p_record></p_item>\n";
    }

    private static void select(int row, String title) {
        ListScreen list = MainScreen.instance.bookmarkList;
        // The list is shared by all folders, so the title's ending tells which folder is open.
        waitFor(() -> current() == list && list.getTitle().endsWith(title));
        list.setSelectedIndex(row, true);
        command(List.SELECT_COMMAND);
    }

    private static String alertText() {
        waitFor(() -> current() instanceof Alert);
        return ((Alert) current()).getString();
    }

    @Test
    public void bookmarksExportImportAndMergeUnderTheOpenFolder() throws Exception {
        // F is a folder entry of type 12 and B sits under /F/, so the root shows only F/ and A.
        Emulator.write(new File(c, "in.omt"), bookmark("/", "F", "op:bkmfolder", "12")
                + bookmark("/", "A", "http://a/", "0") + bookmark("/F/", "B", "http://b/", "8"));
        Emulator.write(new File(c, "bad.omt"), bookmark("/", "X", "http://x/", "x"));
        Emulator.write(new File(c, "merge.omt"), bookmark("/", "A", "http://a/", "8")
                + bookmark("/", "F", "bkm:folder", "12") + bookmark("/", "C", "http://c/", "8")
                + bookmark("/", "G", "bkm:folder", "12") + bookmark("/G/", "D", "http://d/", "8"));
        view(14);
        open("in.omt");
        assertArrayEquals(new String[] {"F/", "A"}, rows(App.text(211)));
        command(MainScreen.commands[MainScreen.BACK]);
        exportAs(13, "out.omt");
        String written = new String(Files.readAllBytes(new File(c, "out.omt").toPath()), "UTF-8");
        // Export writes folder F's URL as App.keyString(26210); the check looks at the record
        // right after the title F.
        assertTrue(written, written.contains("<p_record>F</p_record>\n\t<p_record>" + App.keyString(26210) + "<"));
        Object[] before = App.bookmarks.entries.toArray();
        view(14);
        open("out.omt");
        // Reading back the exported file gives entries deep-equal to those before export.
        assertTrue(Arrays.deepEquals(before, App.bookmarks.entries.toArray()));
        Object[] folder = (Object[]) App.bookmarks.entries.elementAt(0);
        // Row 0 of the root is F; select(0, "/") opens it, and NEW_FOLDER then asks for a name in
        // a Form whose first item is the text field.
        assertTrue(Bookmarks.isFolder(folder) && App.bookmarkType(folder) == 12);

        // a folder added in the list; then a merge into folder F skips A and F and adds the rest there
        select(0, "/");
        command(MainScreen.commands[MainScreen.NEW_FOLDER]);
        waitFor(() -> current() instanceof Form);
        ((TextField) ((Form) current()).get(0)).setString("Sub");
        command(MainScreen.commands[MainScreen.OK]);
        assertArrayEquals(new String[] {"..", "Sub/", "B"}, rows(App.text(211)));
        // The merge targets the folder open in the list, F, and then shows the file list to pick
        // merge.omt.
        command(MainScreen.commands[MainScreen.MERGE_BOOKMARKS]);
        Emulator.waitIdle();
        open("merge.omt");
        // 3 added (C, G, D) and 2 skipped (A and F, which already exist).
        assertEquals(App.text(932) + "3\n" + App.text(933) + "2", alertText());
        assertArrayEquals(new String[] {"..", "G/", "Sub/", "B", "C"}, rows(App.text(211)));
        select(1, "/F/");
        // D's /G/ path lands under F, as /F/G/.
        assertArrayEquals(new String[] {"..", "D"}, rows(App.text(211) + " /F/G/"));

        // a type that is not a number ends the import with a message and keeps the list
        int count = App.bookmarks.entries.size();
        // BACK leaves the bookmark list for the file list in c/, where bad.omt is opened in the
        // same view.
        command(MainScreen.commands[MainScreen.BACK]);
        open("bad.omt");
        assertTrue(alertText().contains("NumberFormatException"));
        assertEquals(count, App.bookmarks.entries.size());
    }

    @Test
    public void coloursSaveLoadAndDrawTheScreen() throws Exception {
        // With this flag set, the export also writes pal.col.png.
        App.exportPalettePng = true;
        exportAs(11, "pal.col");
        byte[] saved = Files.readAllBytes(new File(c, "pal.col").toPath());
        // readInts decodes the whole file, so it must hold the default palette and nothing else.
        assertArrayEquals(ImageUtil.defaultPalette, App.readInts(saved, 0, saved.length));
        java.awt.image.BufferedImage png = ImageIO.read(new File(c, "pal.col.png"));
        assertEquals(ImageUtil.palette.length, png.getWidth());
        for (int i = 0; i < png.getWidth(); i++) {
            // The PNG is one row with one pixel per palette entry, compared as ARGB.
            assertEquals(ImageUtil.palette[i], png.getRGB(i, 0));
        }

        byte[] red = saved.clone();
        // Only the first entry changes, to 0xff102030.
        App.writeInt(0xff102030, red, 0);
        Emulator.write(new File(c, "red.col"), red);
        view(10);
        open("red.col");
        assertEquals(0xff102030, ImageUtil.palette[0]);
        Image screen = Image.createImage(MainScreen.width, MainScreen.height);
        MainScreen.instance.paint(screen.getGraphics());
        int[] corner = new int[1];
        screen.getRGB(corner, 0, 1, MainScreen.width - 1, MainScreen.height - 1, 1, 1);
        // Alpha is masked off; the bottom right pixel is expected in colour 0.
        assertEquals(0x102030, corner[0] & 0xffffff);

        view(10);
        open("pal.col");
        // Loading the default file puts the static palette back to its defaults.
        assertArrayEquals(ImageUtil.defaultPalette, ImageUtil.palette);
    }
}
