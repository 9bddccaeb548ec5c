/*
 * Drives the file browser through the Emulator to check MainScreen's file viewer. Each test starts
 * from a fresh card whose folder c holds a UTF-8 text and a small binary file, with the browser
 * already inside c. Tests then set App's page-size fields, open or view a file, press menu
 * commands and compare the shown page, the menu's commands or the bytes on disk. menuAndWait pairs
 * a command with waitIdle so the next check sees the finished page; typed input gets its own wait.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.cursorTo;
import static unnamed.Emulator.menu;
import static unnamed.Emulator.open;
import static unnamed.Emulator.waitIdle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.Test;

/** The viewer of MainScreen: pages of a file as text or hex, edited and saved. */
public class ViewerTest {
    private File c;

    @Before
    public void startInFolderC() throws Exception {
        c = new File(Emulator.newCard(), "c");
        // é takes two UTF-8 bytes and € three, so character pages and byte offsets part ways from
        // the second character on.
        Emulator.write(new File(c, "utf.txt"), "a\u00e9b\u20acc\nline2\nend");
        // Six bytes: with three per line they fill two hex lines, and 0x0a is a line feed inside
        // the data.
        Emulator.write(new File(c, "bin.dat"), new byte[] {0x61, 0x62, 0x63, 0x64, 0x0a, (byte) 0xff});
        Emulator.startBrowser();
        open("c/");
    }

    private static String page() {
        // Text of the page the current tab of MainScreen holds.
        return new String(MainScreen.instance.currentTab.content);
    }

    private static void menuAndWait(int command) {
        menu(command);
        waitIdle();
    }

    /** Whether MainScreen's menu holds the command now. */
    private static boolean offers(int command) throws Exception {
        // Lets pending UI work finish so commands added or removed by the last action are in place
        // before the menu is read.
        Emulator.settle();
        // getCommands is not public on Displayable, so it is looked up by reflection and opened
        // with setAccessible; its Vector is searched for the very Command object kept in
        // MainScreen.commands.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return ((Vector<?>) commands.invoke(MainScreen.instance)).contains(MainScreen.commands[command]);
    }

    @Test
    public void pagesThroughUtf8TextBackAndForth() throws Exception {
        App.textPageSize = 4;
        open("utf.txt");
        // With textPageSize 4 the first page is the four characters a é b €, seven bytes, so the
        // size counts characters rather than bytes.
        assertEquals("a\u00e9b\u20ac", page());
        // the UTF-8 view pages only forward and back
        assertTrue(offers(MainScreen.NEXT_PAGE));
        assertFalse(offers(MainScreen.GO_TO_PAGE));
        menuAndWait(MainScreen.NEXT_PAGE);
        assertEquals("c\nli", page());
        menuAndWait(MainScreen.NEXT_PAGE);
        // Stepping forward to the third page and back must restore the second page exactly, so a
        // backward step finds the earlier page's start.
        menuAndWait(MainScreen.PREVIOUS_PAGE);
        assertEquals("c\nli", page());
        menuAndWait(MainScreen.PREVIOUS_PAGE);
        assertEquals("a\u00e9b\u20ac", page());
    }

    @Test
    public void showsHexWithLineBreaksAtTheFilePosition() throws Exception {
        App.hexPageSize = 4;
        App.hexBytesPerLine = 3;
        cursorTo("bin.dat");
        menuAndWait(MainScreen.VIEW_HEX);
        // Bytes 61 62 63 fill a line of three, then 64 starts the next one; four bytes end the
        // page.
        assertEquals("61 62 63\n64 ", page());
        menuAndWait(MainScreen.NEXT_PAGE);
        // the second page starts at byte 4, one byte into a line of three
        assertEquals("0a ff\n", page());
        assertTrue(offers(MainScreen.GO_TO_PAGE));
        Emulator.menu(MainScreen.GO_TO_PAGE);
        Emulator.type("1");
        waitIdle();
        // Page numbers typed for GO_TO_PAGE start at 1: page 1 is the first page.
        assertEquals("61 62 63\n64 ", page());
    }

    @Test
    public void writesAnEditedPageBackAndSavesItAsANewFile() throws Exception {
        App.textPageSize = 4;
        cursorTo("utf.txt");
        menuAndWait(MainScreen.VIEW_UTF8);
        menuAndWait(MainScreen.NEXT_PAGE);
        menu(MainScreen.EDIT);
        Emulator.type("C!\nLI");
        menuAndWait(MainScreen.SAVE);
        // The four-character second page c\nli is replaced by the five characters C!\nLI; bytes
        // before and after the page stay as they were, so the file grows by one byte.
        assertEquals("a\u00e9b\u20acC!\nLIne2\nend",
                new String(Files.readAllBytes(new File(c, "utf.txt").toPath()), "UTF-8"));
        // The save leaves no temporary file behind in c.
        assertEquals(0, c.list((dir, name) -> name.endsWith(".tmp")).length);

        menuAndWait(MainScreen.BACK);
        cursorTo("utf.txt");
        menuAndWait(MainScreen.VIEW_CP1251);
        menu(MainScreen.SAVE_AS);
        // Under SAVE_AS the browser is moved out of c and back into it before SAVE_UTF8 asks for
        // the new name.
        open("..");
        open("c/");
        menu(MainScreen.SAVE_UTF8);
        Emulator.type("copy.txt");
        Emulator.waitFor(() -> new File(c, "copy.txt").exists());
        waitIdle();
        // the cp1251 page "a\u00c3\u00a9b" shown as "a\u0413\u00a9b" and written as UTF-8
        assertEquals("a\u0413\u00a9b", new String(Files.readAllBytes(new File(c, "copy.txt").toPath()), "UTF-8"));
        menuAndWait(MainScreen.BACK);
        assertEquals(2, App.fileBrowser().getViewType());
    }

    /** Stop while the save writes the rest of a 1 GiB file, which takes no room on the card. */
    @Test
    public void aSaveStoppedMidwayLeavesTheFileAsItWas() throws Exception {
        App.textPageSize = 4;
        File big = new File(c, "big.txt");
        try (RandomAccessFile out = new RandomAccessFile(big, "rw")) {
            // Every byte of the new file reads as 0, so any part of the edit written at the start
            // would show there.
            out.setLength(1 << 30);
        }
        menuAndWait(MainScreen.REFRESH);
        cursorTo("big.txt");
        menuAndWait(MainScreen.VIEW_CP1251);
        menu(MainScreen.EDIT);
        Emulator.type("edit");
        menu(MainScreen.SAVE);
        FilenameFilter temp = (dir, name) -> name.endsWith(".tmp");
        // Waits until a temporary file exists and holds data, so STOP arrives while the save is
        // still copying the rest of the file.
        Emulator.waitFor(() -> c.listFiles(temp).length > 0 && c.listFiles(temp)[0].length() > 0);
        menuAndWait(MainScreen.STOP);
        // Leftover temporary files are removed by the test itself; only the original file is
        // checked.
        Arrays.stream(c.listFiles(temp)).forEach(File::delete);
        assertEquals(1 << 30, big.length());
        try (FileInputStream in = new FileInputStream(big)) {
            // The first byte still reads 0, so none of the typed edit reached the file.
            assertEquals(0, in.read());
        }
    }

    @Test
    public void matchesMasks() {
        // A star matches any run, an empty one too, so ab matches ab*; the mask is held to both
        // ends of the name, so xabc fails abc* and ab fails ab*c.
        assertTrue(FileBrowser.matchesPattern("a.txt", "*.txt", 0, 0));
        assertTrue(FileBrowser.matchesPattern("report.txt", "rep*", 0, 0));
        assertTrue(FileBrowser.matchesPattern("abcdef", "a*c*f", 0, 0));
        assertTrue(FileBrowser.matchesPattern("xaybzc", "*a*b*c", 0, 0));
        assertTrue(FileBrowser.matchesPattern("ab", "ab*", 0, 0));
        assertFalse(FileBrowser.matchesPattern("ab", "ab*c", 0, 0));
        assertFalse(FileBrowser.matchesPattern("a.doc", "*.txt", 0, 0));
        assertFalse(FileBrowser.matchesPattern("xabc", "abc*", 0, 0));
    }
}
