/*
 * Drives the file jobs of MainScreen's menu through the emulator and checks their results on disk
 * under folder c/ and in the file manager's lists. Each test moves the cursor with cursorTo, marks
 * entries, picks a menu command, types names or answers questions, and then waits with waitIdle
 * until the job's worker has ended before reading files, since a job's files can appear before it
 * finishes. Pixels of a painted screen tell whether marks are drawn.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.answer;
import static unnamed.Emulator.cursorTo;
import static unnamed.Emulator.menu;
import static unnamed.Emulator.open;
import static unnamed.Emulator.type;
import static unnamed.Emulator.waitIdle;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The file jobs of MainScreen's menu, on folder c/ of a card of the test's own. */
public class FileJobsTest {
    private File c;

    @Before
    public void startInFolderC() throws Exception {
        // Emulator.write creates the parent folders, so neither c nor dir needs mkdirs.
        c = new File(Emulator.newCard(), "c");
        Emulator.write(new File(c, "a.txt"), "alpha");
        Emulator.write(new File(c, "b.txt"), "bravo");
        Emulator.write(new File(c, "dir/inner.txt"), "inner");
        Emulator.startBrowser();
        open("c/");
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(c, path).toPath()), "UTF-8");
    }

    /** Waits until the job started by a typed name has written path and ended. */
    private void waitForFile(String path) {
        // The file shows up before the job ends, so waitIdle follows before the test goes on.
        Emulator.waitFor(() -> new File(c, path).exists());
        waitIdle();
    }

    @Test
    public void copiesAndMovesToAnotherFolder() throws Exception {
        cursorTo("a.txt");
        // COPY only remembers the entry; PASTE in the target folder asks for the name to write.
        menu(MainScreen.COPY);
        open("dir/");
        menu(MainScreen.PASTE);
        type("a.txt");
        waitForFile("dir/a.txt");
        assertEquals("alpha", read("dir/a.txt"));
        assertEquals("alpha", read("a.txt"));

        // Back to c/ for the move.
        open("..");
        cursorTo("b.txt");
        menu(MainScreen.MOVE);
        open("dir/");
        menu(MainScreen.PASTE);
        type("moved.txt");
        waitForFile("dir/moved.txt");
        assertEquals("bravo", read("dir/moved.txt"));
        // A move leaves no source behind, unlike the copy above.
        assertFalse(new File(c, "b.txt").exists());
    }

    @Test
    public void aPasteIntoTheSourceFolderShowsNothingWasCopiedAndThenTheList() throws Exception {
        cursorTo("a.txt");
        menu(MainScreen.MARK);
        cursorTo("b.txt");
        menu(MainScreen.MARK);
        menu(MainScreen.COPY);
        // Pasting into the folder the files came from asks no name and ends with alert text 374.
        menu(MainScreen.PASTE);
        waitIdle();
        assertEquals(App.text(374), ((Alert) Emulator.current()).getString());
        Emulator.command(Alert.DISMISS_COMMAND);
        // Dismissing returns to the file list rather than to another screen.
        Emulator.waitFor(() -> Emulator.current() == MainScreen.instance);
    }

    /** Whether the list on the screen draws an entry in the colour of marked entries. */
    private static boolean drawsMarks() {
        // Paints the whole screen into an image and compares each ARGB pixel exactly with palette
        // entry 5.
        Image screen = Image.createImage(MainScreen.width, MainScreen.height);
        MainScreen.instance.paint(screen.getGraphics());
        int[] pixels = new int[MainScreen.width * MainScreen.height];
        screen.getRGB(pixels, 0, MainScreen.width, 0, 0, MainScreen.width, MainScreen.height);
        return Arrays.stream(pixels).anyMatch(pixel -> pixel == ImageUtil.palette[5]);
    }

    @Test
    public void marksAreDrawnOnlyInTheFolderTheyWereMadeIn() throws Exception {
        // A file of the same name in dir/ makes the paste of a.txt ask a question.
        Emulator.write(new File(c, "dir/a.txt"), "old a");
        cursorTo("a.txt");
        menu(MainScreen.MARK);
        cursorTo("b.txt");
        menu(MainScreen.MARK);
        menu(MainScreen.COPY);
        assertTrue(drawsMarks());
        open("dir/");
        // Marks made in c/ are not drawn in dir/.
        assertFalse(drawsMarks());
        menu(MainScreen.PASTE);
        answer(1110); // skip a.txt, which stays marked
        waitIdle();
        assertEquals("bravo", read("dir/b.txt"));
        // a.txt stays marked after the skip, yet the list of dir/ still draws no mark.
        assertFalse(drawsMarks());
    }

    private void copyBothIntoDir() {
        cursorTo("a.txt");
        menu(MainScreen.MARK);
        cursorTo("b.txt");
        menu(MainScreen.MARK);
        menu(MainScreen.COPY);
        open("dir/");
        menu(MainScreen.PASTE);
    }

    @Test
    public void overwriteQuestionSkipsCancelsAndOverwritesAll() throws Exception {
        // Both targets exist, so each copy would ask.
        Emulator.write(new File(c, "dir/a.txt"), "old a");
        Emulator.write(new File(c, "dir/b.txt"), "old b");
        copyBothIntoDir();
        answer(1110); // skip a.txt
        // answer waits for a question screen other than the one it answered last, so this one is
        // for b.txt.
        answer(1113); // cancel at b.txt
        waitIdle();
        assertEquals("old a", read("dir/a.txt"));
        assertEquals("old b", read("dir/b.txt"));

        open("..");
        copyBothIntoDir();
        // One answer covers both files; a second question would leave the job waiting and waitIdle
        // would time out.
        answer(1114); // overwrite all: asked once
        waitIdle();
        assertEquals("alpha", read("dir/a.txt"));
        assertEquals("bravo", read("dir/b.txt"));
    }

    @Test
    public void deletesFoldersWithTheirContentAndMarkedFiles() throws Exception {
        cursorTo("a.txt");
        menu(MainScreen.MARK);
        cursorTo("dir/");
        menu(MainScreen.MARK);
        // No question is answered: the marked folder is removed with its content.
        menu(MainScreen.DELETE);
        waitIdle();
        assertArrayEquals(new String[] {"b.txt"}, c.list());
        // The shown list is refreshed too, leaving ".." and b.txt.
        assertArrayEquals(new String[] {"..", "b.txt"}, App.fileBrowser().items);
    }

    @Test
    public void createsFoldersAndFilesAndRejectsEmptyOrParentNames() throws Exception {
        menu(MainScreen.NEW_FOLDER);
        type("made");
        waitIdle();
        assertTrue(new File(c, "made").isDirectory());
        // Making a folder opens it.
        assertEquals("c/made/", App.fileBrowser().getCurrentPath());
        menu(MainScreen.NEW_FILE);
        type("empty.txt");
        waitIdle();
        assertEquals(0, new File(c, "made/empty.txt").length());
        // The cursor lands on the new file.
        assertEquals("empty.txt", Emulator.cursor());

        menu(MainScreen.NEW_FILE);
        // The empty name and "/" are each rejected and the text input stays, which is why the next
        // type finds it; CANCEL then drops the job.
        type("");
        type("/");
        Emulator.command(MainScreen.commands[MainScreen.CANCEL]);
        waitIdle();
        assertArrayEquals(new String[] {"empty.txt"}, new File(c, "made").list());
    }

    @Test
    public void renamesOneEntryAndMarkedEntriesByPattern() throws Exception {
        cursorTo("dir/");
        menu(MainScreen.RENAME);
        // Renaming one folder keeps its content.
        type("folder");
        waitIdle();
        assertTrue(new File(c, "folder/inner.txt").exists());

        cursorTo("a.txt");
        menu(MainScreen.MARK);
        cursorTo("b.txt");
        menu(MainScreen.MARK);
        menu(MainScreen.RENAME);
        // With marks, * takes the name without extension and the extension is replaced: a.txt
        // gives a_old.log.
        type("*_old.log");
        waitIdle();
        assertEquals("alpha", read("a_old.log"));
        assertEquals("bravo", read("b_old.log"));

        cursorTo("a_old.log");
        menu(MainScreen.MARK);
        menu(MainScreen.RENAME);
        // ".*" keeps the extension: a_old.log gives "new" + "a_old" + ".log", newa_old.log.
        type("new*.*");
        waitIdle();
        assertEquals("alpha", read("newa_old.log"));
    }

    @Test
    public void showsPropertiesAndSetsAttributes() throws Exception {
        cursorTo("a.txt");
        menu(MainScreen.PROPERTIES);
        Emulator.waitFor(() -> Emulator.current() instanceof javax.microedition.lcdui.Form);
        javax.microedition.lcdui.Form page = (javax.microedition.lcdui.Form) Emulator.current();
        String size = ((javax.microedition.lcdui.StringItem) page.get(0)).getText();
        // a.txt holds "alpha", five bytes, so the size line reads "5 (5 bytes)".
        assertTrue(size, size.startsWith(App.text(1120) + "\n5 (5 bytes)"));
        javax.microedition.lcdui.ChoiceGroup flags = (javax.microedition.lcdui.ChoiceGroup) page.get(page.size() - 1);
        assertFalse(flags.isSelected(1));
        // Selecting flag 1 and confirming with OK must clear the owner's write permission, as the
        // last check expects.
        flags.setSelectedIndex(1, true);
        // the page shows before the operation that shows it has ended, which must end before the next starts
        waitIdle();
        Emulator.command(MainScreen.commands[MainScreen.OK]);
        waitIdle();
        assertFalse(Files.getPosixFilePermissions(new File(c, "a.txt").toPath())
                .contains(PosixFilePermission.OWNER_WRITE));
    }

    @Test
    public void encodesAndDecodesBase64() throws Exception {
        cursorTo("a.txt");
        menu(MainScreen.ENCODE_BASE64);
        waitIdle();
        // "alpha" in Base64 is "YWxwaGE=", written next to the source with .base64 appended.
        assertEquals("YWxwaGE=", read("a.txt.base64"));
        // The source is changed so the decode must overwrite it; no question is answered, so it is
        // expected to overwrite without asking.
        Emulator.write(new File(c, "a.txt"), "changed");
        Emulator.settle();
        cursorTo("a.txt.base64");
        menu(MainScreen.DECODE_BASE64);
        waitIdle();
        assertEquals("alpha", read("a.txt"));
    }

    @Test
    public void decodingAFileThatIsNotBase64ShowsAnErrorAndLeavesIt() throws Exception {
        // Spaces, commas, "!" and "~" are outside the Base64 alphabet.
        byte[] text = "Hello, world! This is no Base64 at all ~~~".getBytes("UTF-8");
        Emulator.write(new File(c, "plain.txt"), text);
        // The file was written after the listing, so REFRESH lists it.
        menu(MainScreen.REFRESH);
        waitIdle();
        cursorTo("plain.txt");
        menu(MainScreen.DECODE_BASE64);
        waitIdle();
        Emulator.waitFor(() -> Emulator.current() instanceof Alert);
        assertEquals(AlertType.ERROR, ((Alert) Emulator.current()).getType());
        assertArrayEquals(text, Files.readAllBytes(new File(c, "plain.txt").toPath()));
    }

    @Test
    public void marksByMaskAndInverts() throws Exception {
        Emulator.write(new File(c, "c.TXT"), "charlie");
        menu(MainScreen.REFRESH);
        waitIdle();
        menu(MainScreen.MARK_BY_MASK);
        // The mask matches c.TXT too, so case is ignored; dir/ has no extension and is left out.
        type("*.txt");
        waitIdle();
        assertArrayEquals(new Object[] {"a.txt", "b.txt", "c.TXT"}, FileBrowser.selected.toArray());
        menu(MainScreen.INVERT_MARKS);
        // Inverting marks dir/ only, never "..".
        assertArrayEquals(new Object[] {"dir/"}, FileBrowser.selected.toArray());
    }

    @Test
    public void keepsFolderBookmarks() throws Exception {
        open("dir/");
        menu(MainScreen.ADD_BOOKMARK);
        Emulator.waitFor(() -> Emulator.current() instanceof ListScreen);
        // The list has a NEW_BOOKMARK command for typing a path.
        Emulator.command(MainScreen.commands[MainScreen.NEW_BOOKMARK]);
        type("c/");
        Emulator.waitFor(() -> Emulator.current() instanceof ListScreen);
        ListScreen list = (ListScreen) Emulator.current();
        // Two entries with "c/" first; row 1 is the other one.
        assertEquals(2, list.size());
        assertEquals("c/", list.getString(0));
        list.setSelectedIndex(1, true);
        Emulator.command(MainScreen.commands[MainScreen.EDIT_BOOKMARK]);
        type("c/dir/");
        Emulator.waitFor(() -> Emulator.current() instanceof ListScreen);
        list = (ListScreen) Emulator.current();
        list.setSelectedIndex(0, true);
        // Removing row 0 leaves one bookmark, and selecting it must open c/dir/.
        Emulator.command(MainScreen.commands[MainScreen.REMOVE_BOOKMARK]);
        Emulator.waitFor(() -> Emulator.current() instanceof ListScreen);
        list = (ListScreen) Emulator.current();
        assertEquals(1, list.size());
        list.setSelectedIndex(0, true);
        Emulator.command(javax.microedition.lcdui.List.SELECT_COMMAND);
        waitIdle();
        assertEquals("c/dir/", App.fileBrowser().getCurrentPath());
    }
}
