/*
 * Tests the file manager's backup, session, bookmark and saved-page features through the emulator,
 * with record stores kept across restarts. Before each test, a fresh card gets folder c with
 * docs/n.txt, every store file in the emulator's suite folders is deleted, and the browser starts
 * and opens c/. export() picks an export view, names the file and goes back, and alert() reads and
 * dismisses the alert that appears. Restarting with startBrowser shows what reached the stores
 * rather than what static fields hold.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.command;
import static unnamed.Emulator.current;
import static unnamed.Emulator.menu;
import static unnamed.Emulator.open;
import static unnamed.Emulator.type;
import static unnamed.Emulator.view;
import static unnamed.Emulator.waitFor;
import static unnamed.Emulator.waitIdle;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;

import org.junit.Before;
import org.junit.Test;

/** Backup and restore, sessions, the bookmarks page, saved pages and the settings kept in RMS. */
public class BackupTest {
    private File c;

    @Before
    public void startInFolderC() throws Exception {
        c = new File(Emulator.newCard(), "c");
        Emulator.write(new File(c, "docs/n.txt"), "n");
        // drops the stores an earlier test of this JVM kept
        for (File suite : org.microemu.app.Config.getConfigPath().listFiles((dir, name) -> name.startsWith("suite-"))) {
            for (File store : suite.listFiles()) {
                store.delete();
            }
        }
        startBrowser();
        open("c/");
    }

    /** Starts the file manager with the record stores the last start kept. */
    private static void startBrowser() {
        Emulator.startKeepingStores("unnamed.Browser");
        Emulator.waitListed();
    }

    /** Writes the file of an export view under name and waits until the list shows it. */
    private static void export(int view, String name) {
        // The view number picks what is exported, and EXPORT_HERE asks for a file name in the
        // current folder.
        view(view);
        menu(MainScreen.EXPORT_HERE);
        type(name);
        // Waits until the list shows the new file and the UI is idle before going back, so the
        // next step starts from the plain list.
        waitFor(() -> Arrays.asList(App.fileBrowser().items).contains(name));
        waitIdle();
        menu(MainScreen.BACK);
        waitIdle();
    }

    /** The text of the alert that comes on the screen, which is then dismissed. */
    private static String alert() {
        waitFor(() -> current() instanceof Alert);
        String text = ((Alert) current()).getString();
        // Dismissing returns the display to the screen under the alert before the test goes on.
        command(Alert.DISMISS_COMMAND);
        return text;
    }

    @Test
    public void backupRestoresTheSettingsAlsoAfterARestart() throws Exception {
        menu(MainScreen.SORT);
        waitIdle();
        int column = App.sortColumn;
        boolean descending = App.sortDescending;
        // The backup is taken right after the first sort, so restoring it must bring back the
        // column and order read here.
        export(17, "b.omb");
        // A second sort and a reversal move the settings away from the backup before it is opened.
        menu(MainScreen.SORT);
        waitIdle();
        menu(MainScreen.REVERSE_ORDER);
        waitIdle();

        view(18);
        open("b.omb");
        assertEquals(App.text(999), alert());
        assertEquals(column, App.sortColumn);
        assertEquals(descending, App.sortDescending);

        // After a restart, the settings are read from the store, so the restored values must have
        // been saved there and not only set in memory.
        startBrowser();
        assertEquals(column, App.sortColumn);
        assertEquals(descending, App.sortDescending);
    }

    @Test
    public void settingsAndListsChangedBeforeARestartAreThereAfterIt() throws Exception {
        boolean descending = !App.sortDescending;
        menu(MainScreen.REVERSE_ORDER);
        waitIdle();
        menu(MainScreen.ADD_BOOKMARK);
        App.bookmarks.entries.addElement(new Object[] {"http://a.example/", "A", null, 8, null, null, null, null,
                null, "/"});
        // An FTP account is a 16-slot string array; only slot 0 is filled.
        App.ftpAccounts.addElement(new String[16]);
        ((String[]) App.ftpAccounts.lastElement())[0] = "ftp.example";
        Core.maxHistory = 7;
        App.saveSettings();
        DownloadQueue.items = new Vector();
        DownloadQueue.items.addElement(new String[] {"http://a.example/f", null, null, null, null, null, null, null,
                null, null, "2"});
        App.saveQueue();
        // These values change after saving and must not survive the restart, which has to show 7
        // and the saved queue item.
        Core.maxHistory = 20;
        DownloadQueue.items = new Vector();

        startBrowser();
        assertEquals(descending, App.sortDescending);
        // ADD_BOOKMARK, given in folder c/, leaves c/ among the folder bookmarks.
        assertTrue(App.folderBookmarks.contains("c/"));
        assertEquals("A", ((Object[]) App.bookmarks.entries.lastElement())[1]);
        assertEquals(8, App.bookmarkType((Object[]) App.bookmarks.entries.lastElement()));
        assertEquals("ftp.example", ((String[]) App.ftpAccounts.lastElement())[0]);
        assertEquals("2", ((String[]) DownloadQueue.items.elementAt(0))[10]);
        assertEquals(7, Core.maxHistory);
    }

    @Test
    public void aDamagedBackupGivesAnErrorAndChangesNothing() throws Exception {
        App.sortColumn = 3;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The result of writeBackup(null, null) is passed to the writing call; the bytes are then
        // cut to half their length for cut.omb.
        App.writeBackup(new DataOutputStream(bytes), App.writeBackup(null, null));
        Emulator.write(new File(c, "cut.omb"), Arrays.copyOf(bytes.toByteArray(), bytes.size() / 2));
        Emulator.write(new File(c, "text.omb"), "not a backup");
        // The backup holds sort column 3 and the live value is 1, so any setting applied from a
        // damaged file would show here.
        App.sortColumn = 1;

        view(18);
        open("cut.omb");
        assertEquals(App.text(667), alert());
        open("text.omb");
        assertEquals(App.text(667), alert());
        // Both damaged files give the same error text, and sortColumn is still 1.
        assertEquals(1, App.sortColumn);
    }

    @Test
    public void sessionBringsBackTheFoldersOfTheTabs() throws Exception {
        open("docs/");
        // Exported inside docs, s.omw is written to c/docs and then moved to c, so the session is
        // opened from a folder other than the one it saved.
        export(21, "s.omw");
        Files.move(new File(c, "docs/s.omw").toPath(), new File(c, "s.omw").toPath());
        open("..");

        view(22);
        open("s.omw");
        // Opening the session moves the current tab back to c/docs/, with view type 2.
        waitFor(() -> App.fileBrowser().getCurrentPath().equals("c/docs/"));
        waitIdle();
        assertArrayEquals(new String[] {"..", "n.txt"}, App.fileBrowser().items);
        assertEquals(2, App.fileBrowser().getViewType());
    }

    private static Object[] entry(String url, String title, int type, String folder) {
        // A bookmark entry is a ten-slot array: the URL at 0, the title at 1, the type at 3 and
        // the folder path at 9.
        return new Object[] {url, title, null, type, null, null, null, null, null, folder};
    }

    @Test
    public void bookmarksExportedAsHtmlComeBackOnImport() throws Exception {
        Object[][] entries = {entry(App.keyString(903), "Work", 12, "/"),
            entry("http://a.example/?x=1&y=<2>", "\"A\" & B", 8, "/Work/")};
        App.bookmarks.entries = new Vector(Arrays.asList(entries));
        export(3, "b.htm");
        String page = new String(Files.readAllBytes(new File(c, "b.htm").toPath()), "UTF-8");
        assertTrue(page.contains("href=\"http://a.example/?x=1&amp;y=&lt;2&gt;\""));

        App.bookmarks.entries = new Vector();
        view(4);
        open("b.htm");
        // The first import reports 2 after text 932 and 0 after text 933, and the entries come
        // back equal to those exported; opening the same file again gives the counts swapped, 0
        // and 2.
        assertEquals(App.text(932) + "2\n" + App.text(933) + "0", alert());
        for (int i = 0; i < entries.length; i++) {
            assertArrayEquals(entries[i], (Object[]) App.bookmarks.entries.elementAt(i));
        }
        open("b.htm");
        assertEquals(App.text(932) + "0\n" + App.text(933) + "2", alert());
    }

    private static CacheResource page(String url, String title, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Page data layout: 11 zero bytes, the title, a short 3 followed by three bytes, then the
        // page text.
        out.write(new byte[11]);
        out.writeUTF(title);
        out.writeShort(3);
        out.write(new byte[] {1, 2, 3});
        out.writeUTF(text);
        CacheResource page = new CacheResource();
        page.url = url;
        page.title = title;
        page.data = bytes.toByteArray();
        return page;
    }

    /** Saves the page as saveCache does and dismisses the notice that names its file. */
    private static String save(CacheResource page, boolean first) {
        // 0 is the result expected when the page file is written.
        assertEquals(0, FileBrowser.saveCache(page, "c/pages", first, null));
        return alert();
    }

    @Test
    public void savedPagesAreRebuiltFromTheirFolderAndOpen() throws Exception {
        App.namePagesByTitle = true;
        // With namePagesByTitle set, each file is named after its title. The second save, with
        // first true, puts its page at index 0 of savedPages.
        assertEquals("First.obml", save(page("http://a.example/1", "First", "one"), false));
        assertEquals("Second.obml", save(page("http://a.example/2", "Second", "two"), true));
        assertEquals("Second", ((Object[]) App.savedPages.elementAt(0))[1]);
        // A 4-byte file that is not a valid page is left out when the folder is read, so two pages
        // come back.
        Emulator.write(new File(c, "pages/bad.obml"), new byte[] {0, 0, 1, 0});
        App.savedPages.removeAllElements();

        FileBrowser.loadSavedPages("c/pages");
        assertEquals(2, App.savedPages.size());
        Object[] first = (Object[]) App.savedPages.elementAt(0);
        Object[] second = (Object[]) App.savedPages.elementAt(1);
        // The order in which the folder's pages are read is not fixed, so the First page is picked
        // by its title.
        if (first[1].equals("Second")) {
            first = second;
        }
        assertEquals("First", first[1]);
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) first[2]);

        menu(MainScreen.REFRESH);
        waitIdle();
        open("pages/");
        open("First.obml");
        assertEquals("First", alert());
        assertEquals("First", MainScreen.instance.currentTab.page.title);
    }

    @Test
    public void saveCacheTriesFiveNamesThenOverwritesAndClearsTheFoldersOnErrors() throws Exception {
        App.namePagesByTitle = true;
        File pages = new File(c, "pages");
        String time;
        // All three saves must fall within one timestamp; if the timestamp changed meanwhile, the
        // folder is emptied and the saves are repeated, stopping if a delete fails.
        do {
            time = StringUtil.timestamp();
            for (int i = 0; i < 3; i++) {
                save(page("http://a.example/", "Same", "page " + i), false);
            }
        } while (!time.equals(StringUtil.timestamp()) && Arrays.stream(pages.listFiles()).allMatch(File::delete));
        String[] names = pages.list();
        Arrays.sort(names);
        // Sorted, "Same.obml" comes before "Same_" because '.' is below '_'. The timestamped file
        // holds the third page, page 2.
        assertArrayEquals(new String[] {"Same.obml", "Same_" + time + ".obml"}, names);
        assertTrue(new String(Files.readAllBytes(new File(pages, names[1]).toPath()), "UTF-8").endsWith("page 2"));

        // c/file is a plain file, so c/file/pages cannot be a folder. saveCache then returns 1 and
        // empties both saved-page folder settings.
        Emulator.write(new File(c, "file"), "not a folder");
        App.savedPagesDir = App.savedPagesDirDefault = "c/pages";
        assertEquals(1, FileBrowser.saveCache(page("http://a.example/", "Same", "x"), "c/file/pages", false, null));
        assertEquals("", App.savedPagesDir);
        assertEquals("", App.savedPagesDirDefault);
    }
}
