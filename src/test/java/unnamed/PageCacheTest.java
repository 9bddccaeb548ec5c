/*
 * Tests the page cache worker on a fresh card: startOnNewCard sets the Core cache settings and
 * restart starts the program and waits until the worker is idle. store schedules a write and waits
 * again, so each assertion sees finished files; read asks find for an open stream and decodes its
 * 3-byte length prefix. The cache folder holds the index dcache4.url and one opmNNNN.omc file a
 * page, numbered as pages are stored and reusing freed numbers. Tests cover finding by url or
 * location, removal, deletion of marked pages, eviction by count and by size, rebuilding the
 * index, key comparison, history length, a failing start and saved pages opened from files.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class PageCacheTest {
    private File card;
    private File dir;

    /** A new card with the cache enabled in c/cache/, and the program started on it. */
    private void startOnNewCard() throws IOException {
        // A new card for each test, so the cache folder starts empty and file names start at
        // opm0000.omc.
        card = Emulator.newCard();
        new File(card, "c").mkdirs();
        dir = new File(card, "c/cache");
        // All settings are made before restart, which starts the program on them; tests change
        // some of them afterwards.
        Core.cacheDir = "c/cache/";
        // Mode 0 limits the cache by maxCacheKb and mode 1 by maxCacheEntries, as the eviction
        // test shows.
        Core.cacheLimitMode = 0;
        Core.maxCacheKb = 1000;
        Core.maxCacheEntries = 100;
        Core.maxHistory = 20;
        Core.strictCacheKeys = false;
        restart();
    }

    /** Starts a new instance of the program, as after the phone ran something else. */
    private static void restart() {
        // Enabled on each start because a failure during start turns it off, as
        // aFailureTurnsTheCacheOff checks.
        Core.cacheEnabled = true;
        Emulator.startBrowser();
        Emulator.waitFor(PageCacheWorker::isIdle);
    }

    private static PageCacheWorker cache() {
        return PageCacheWorker.instance;
    }

    private static CacheResource page(String url, String location, String title, String data) {
        CacheResource page = new CacheResource();
        page.url = url;
        page.location = location;
        page.mime = "text/html";
        page.title = title;
        page.visitedUrl = url;
        page.data = data.getBytes();
        return page;
    }

    /** Stores the page and waits until the cache wrote it; each page is stored a tick later. */
    private static CacheResource store(CacheResource page) {
        // Spins until the millisecond clock moves, so each stored page gets a later time than the
        // one stored before it.
        long now = System.currentTimeMillis();
        Emulator.waitFor(() -> System.currentTimeMillis() > now);
        cache().scheduleStore(page);
        Emulator.waitFor(PageCacheWorker::isIdle);
        return page;
    }

    /** The data of the page found by url and location, read from the stream find gives. */
    private static String read(String url, String location) throws IOException {
        Object[] hit = cache().find(url, location, true);
        if (hit == null) {
            return null;
        }
        try (DataInputStream in = (DataInputStream) hit[0]) {
            // The length is 3 bytes big-endian, a high byte then an unsigned short: bytes 0, 0, 10
            // give 10.
            byte[] data = new byte[in.readUnsignedByte() << 16 | in.readUnsignedShort()];
            in.readFully(data);
            // The data must end the stream exactly.
            assertEquals(-1, in.read());
            return new String(data);
        } finally {
            // find leaves the worker's currentFile open, so it is closed after each read.
            App.closeQuietly(cache().currentFile);
        }
    }

    private String[] files() {
        String[] names = dir.list();
        // Sorted, since File.list gives no order.
        Arrays.sort(names);
        return names;
    }

    private String indexHeader() throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(new File(dir, "dcache4.url")))) {
            return in.readUTF();
        }
    }

    @Test
    public void startsTheCacheStoresPagesAndFindsThem() throws Exception {
        startOnNewCard();
        assertNotNull(cache());
        // The index header is written on start, before any page is stored.
        assertEquals("db420.1", indexHeader());

        store(page("http://a.org/one", "http://a.org/", "One", "first page"));
        store(page(null, "http://b.org/form", "Form", "second page"));
        // A page with a null url is still stored, and it is found later by its location alone.
        assertArrayEquals(new String[] {"dcache4.url", "opm0000.omc", "opm0001.omc"}, files());

        assertEquals("first page", read("http://a.org/one", null));
        assertEquals("second page", read(null, "http://b.org/form"));
        // An empty location still finds the page by its url; hit[1] is the history row, whose
        // element 7 is the title, and hit[2] the page's file name.
        Object[] hit = cache().find("http://a.org/one", "", false);
        assertNull(hit[0]);
        assertEquals("One", ((Object[]) hit[1])[7]);
        assertEquals("opm0000.omc", hit[2]);
        assertEquals("opm0001.omc", cache().find(null, "http://b.org/form", false)[2]);
    }

    @Test
    public void removesAPage() throws Exception {
        startOnNewCard();
        store(page("http://a.org/one", null, "One", "first"));
        store(page("http://a.org/two", null, "Two", "second"));

        // The removal row carries the url as its first element.
        cache().scheduleRemove(new Object[] {"http://a.org/one", null, null, null, null});
        Emulator.waitFor(PageCacheWorker::isIdle);
        assertNull(cache().find("http://a.org/one", null, false));
        assertFalse(cache().contains(new Object[] {"http://a.org/one"}, false));
        assertTrue(cache().contains(new Object[] {"http://a.org/two"}, false));
        // The remaining page keeps opm0001.omc; files are not renumbered after a removal.
        assertArrayEquals(new String[] {"dcache4.url", "opm0001.omc"}, files());
    }

    @Test
    public void deletesMarkedPages() throws Exception {
        startOnNewCard();
        store(page("http://a.org/0", null, "0", "zero"));
        store(page("http://a.org/1", null, "1", "one"));
        store(page("http://a.org/2", null, "2", "two"));

        // markAll then toggling index 1 leaves pages 0 and 2 marked.
        cache().markAll();
        cache().toggleMarked(1);
        assertTrue(cache().hasMarked);
        cache().scheduleDeleteMarked();
        Emulator.waitFor(PageCacheWorker::isIdle);
        assertArrayEquals(new String[] {"dcache4.url", "opm0001.omc"}, files());
        assertNull(cache().find("http://a.org/0", null, false));
        assertEquals("one", read("http://a.org/1", null));
        assertNull(cache().find("http://a.org/2", null, false));
    }

    /** A page that cannot be deleted stays marked, at its place after the pages deleted before it. */
    @Test
    public void aPageThatCannotBeDeletedStaysMarkedAndTheNextMarkedOnesGo() throws Exception {
        startOnNewCard();
        // Four pages, with 1 to 3 marked and page 0 not.
        for (int i = 0; i < 4; i++) {
            store(page("http://a.org/" + i, null, "" + i, "page " + i));
            if (i > 0) {
                cache().toggleMarked(i);
            }
        }
        File page2 = new File(dir, "opm0002.omc");
        // Page 2's file becomes a folder with a file in it, so deleting it fails.
        page2.delete();
        Emulator.write(new File(page2, "in.txt"), "a folder that is not empty");
        cache().scheduleDeleteMarked();
        Emulator.waitFor(PageCacheWorker::isIdle);
        // Page 1 before it and page 3 after it are deleted; page 2 stays, still marked, and page 0
        // was never marked.
        assertArrayEquals(new String[] {"dcache4.url", "opm0000.omc", "opm0002.omc"}, files());

        new File(page2, "in.txt").delete();
        page2.delete();
        // An ordinary file again, so the next delete of the still-marked page 2 succeeds.
        Emulator.write(page2, "page 2");
        cache().scheduleDeleteMarked();
        Emulator.waitFor(PageCacheWorker::isIdle);
        assertArrayEquals(new String[] {"dcache4.url", "opm0000.omc"}, files());
        assertEquals("page 0", read("http://a.org/0", null));
    }

    @Test
    public void evictsTheOldestPagesByCountAndBySize() throws Exception {
        startOnNewCard();
        Core.cacheLimitMode = 1;
        Core.maxCacheEntries = 2;
        store(page("http://a.org/0", null, "0", "zero"));
        store(page("http://a.org/1", null, "1", "one"));
        // Reading page 0 makes it more recent than page 1, so storing page 2 over the limit of 2
        // evicts page 1.
        read("http://a.org/0", null);
        store(page("http://a.org/2", null, "2", "two"));
        assertNull(cache().find("http://a.org/1", null, false));
        assertArrayEquals(new String[] {"dcache4.url", "opm0000.omc", "opm0002.omc"}, files());

        // Under 2 KB in all after page 3; page 4 makes it 2 KB, until page 3 is dropped too.
        Core.cacheLimitMode = 0;
        Core.maxCacheKb = 1;
        // Each big page carries 1200 bytes of data.
        char[] big = new char[1200];
        Arrays.fill(big, 'x');
        store(page("http://a.org/3", null, "3", new String(big)));
        // Page 3 takes opm0001.omc, the number freed when page 1 was evicted.
        assertArrayEquals(new String[] {"dcache4.url", "opm0000.omc", "opm0001.omc", "opm0002.omc"}, files());
        store(page("http://a.org/4", null, "4", new String(big)));
        // Page 4 brings the total to the 1 KB-based limit, so pages 0, 2 and 3 are all dropped and
        // only page 4's opm0003.omc is left.
        assertArrayEquals(new String[] {"dcache4.url", "opm0003.omc"}, files());
        assertNotNull(cache().find("http://a.org/4", null, false));
    }

    @Test
    public void findsThePagesAgainAfterARestartFromTheIndexAndFromTheFiles() throws Exception {
        startOnNewCard();
        store(page("http://a.org/one", null, "One", "first"));
        store(page(null, "http://b.org/form", "Form", "second"));

        // A restart finds the pages through the existing index.
        restart();
        assertEquals("first", read("http://a.org/one", null));
        assertEquals("second", read(null, "http://b.org/form"));

        // Without the index, the restart rebuilds it from the page files and writes a new header.
        assertTrue(new File(dir, "dcache4.url").delete());
        restart();
        assertEquals("db420.1", indexHeader());
        assertEquals("first", read("http://a.org/one", null));
        assertEquals("second", read(null, "http://b.org/form"));
    }

    @Test
    public void rebuildsAnIndexOfAnotherVersion() throws Exception {
        startOnNewCard();
        store(page("http://a.org/one", null, "One", "first"));
        // An index with another header string is not used; the restart rebuilds it from the page
        // files.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "dcache4.url")))) {
            out.writeUTF("db410.0");
            out.writeInt(7);
        }
        restart();
        assertEquals("db420.1", indexHeader());
        assertEquals("first", read("http://a.org/one", null));
    }

    @Test
    public void comparesCanonicalKeysAndStrictKeysWithoutSchemeAndWww() throws Exception {
        startOnNewCard();
        // Stored with upper-case scheme and host, www and a fragment.
        store(page("HTTP://WWW.A.org/x?q=1#top", null, "X", "x"));
        // Found with lower-case scheme and host and no fragment, so those parts are normalised.
        assertEquals("x", read("http://www.a.org/x?q=1", null));
        // Without strict keys, another scheme and a missing www make a different key, and so does
        // a different path case.
        assertNull(cache().find("https://a.org/x?q=1", null, false));
        assertNull(cache().find("http://www.a.org/X?q=1", null, false));

        // Strict keys ignore the scheme and www, but the query still counts.
        Core.strictCacheKeys = true;
        assertEquals("x", read("https://a.org/x?q=1", null));
        assertNull(cache().find("https://a.org/x?q=2", null, false));
    }

    @Test
    public void emptyFieldsAreWrittenAsNullAndCountAsEmpty() throws Exception {
        startOnNewCard();
        // An empty url and a null mime type.
        CacheResource form = page("", "http://b.org/form", "Form", "form");
        form.mime = null;
        store(form);
        try (DataInputStream in = new DataInputStream(new FileInputStream(new File(dir, "opm0000.omc")))) {
            // The page file starts with the mime type as a 2-byte length and bytes, then the url
            // and location as UTF; empty and null fields appear as the text null.
            assertEquals(4, in.readUnsignedShort());
            byte[] mime = new byte[4];
            in.readFully(mime);
            assertEquals("null", new String(mime));
            assertEquals("null", in.readUTF());
            assertEquals("http://b.org/form", in.readUTF());
        }
        // The stored text null works as the url for finding the page.
        assertEquals("form", read("null", "http://b.org/form"));
        assertNull(cache().find(null, "http://b.org/other", false));
        // Element 4 of the row is the location; with it the page is found, with the url null alone
        // it is not.
        assertFalse(cache().contains(new Object[] {"null", null, null, null, null}, false));
        assertTrue(cache().contains(new Object[] {"null", null, null, null, "http://b.org/form"}, false));
    }

    @Test
    public void keepsAtMostMaxHistoryItems() throws Exception {
        startOnNewCard();
        // Set after start, so it applies to the stores that follow.
        Core.maxHistory = 2;
        store(page("http://a.org/0", null, "0", "zero"));
        store(page("http://a.org/1", null, "1", "one"));
        store(page("http://a.org/2", null, "2", "two"));
        // Page 0's history row is dropped but find still returns a hit, so the page itself stays
        // in the cache.
        assertNull(cache().find("http://a.org/0", null, false)[1]);
        assertEquals("1", ((Object[]) cache().find("http://a.org/1", null, false)[1])[7]);
        assertEquals("2", ((Object[]) cache().find("http://a.org/2", null, false)[1])[7]);

        // Trimming to 1 keeps only the newest row, page 2's.
        cache().trimHistory(1);
        assertNull(cache().find("http://a.org/1", null, false)[1]);
        assertNotNull(cache().find("http://a.org/2", null, false)[1]);
    }

    @Test
    public void aFailureTurnsTheCacheOff() throws Exception {
        card = Emulator.newCard();
        // A file named file sits where the cache's parent folder should be, so the cache folder
        // cannot be made.
        Emulator.write(new File(card, "c/file"), "not a folder");
        Core.cacheDir = "c/file/cache/";
        restart();
        assertFalse(Core.cacheEnabled);
        assertFalse(Core.cacheDirExists);
    }

    /** Writes a saved page as saveCache does: its length, then 11 bytes, the title, no thumbnail, text. */
    private void writeSavedPage(String path, String title, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Byte 0 and then a short form the same 3-byte length that read decodes; for title "one"
        // and text "text of one" it is 11 + 2 + 3 + 2 + 2 + 11 = 31.
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        // Titles and texts here are ASCII, so length() equals their UTF byte counts.
        out.writeShort(11 + 2 + title.length() + 2 + 2 + text.length());
        out.write(new byte[11]);
        out.writeUTF(title);
        out.writeShort(0);
        out.writeUTF(text);
        Emulator.write(new File(card, path), bytes.toByteArray());
    }

    /** Opens the entry with the select key and dismisses the alert that names the page shown. */
    private static String openPage(String name) {
        Emulator.open(name);
        Emulator.waitFor(() -> Emulator.current() instanceof Alert);
        String shown = ((Alert) Emulator.current()).getString();
        Emulator.command(Alert.DISMISS_COMMAND);
        Emulator.waitFor(PageCacheWorker::isIdle);
        return shown;
    }

    @Test
    public void storesTheSavedPagesOpenedAndEvictsTheOldest() throws Exception {
        startOnNewCard();
        Core.cacheLimitMode = 1;
        // Count limit of 2, so the third opened page evicts the first.
        Core.maxCacheEntries = 2;
        for (String name : new String[] {"one", "two", "three"}) {
            writeSavedPage("c/pages/" + name + ".obml", name, "text of " + name);
        }
        Emulator.open("c/");
        Emulator.open("pages/");
        assertEquals("one", openPage("one.obml"));
        assertEquals("two", openPage("two.obml"));
        assertEquals("three", openPage("three.obml"));
        // Each opened saved page is stored as a cache page; after three, one.obml's entry was
        // evicted.
        assertArrayEquals(new String[] {"dcache4.url", "opm0001.omc", "opm0002.omc"}, files());
        // Opened files are keyed as "open:0:" followed by their path.
        assertNull(cache().find("open:0:c/pages/one.obml", null, false));
        assertEquals("opm0002.omc", cache().find("open:0:c/pages/three.obml", null, false)[2]);
    }

    @Test
    public void opensACacheFileAsItsPageAndKeepsThePageWhenAFileIsDamaged() throws Exception {
        startOnNewCard();
        writeSavedPage("c/one.obml", "One", "first");
        // The length prefix claims 40 bytes but only 2 follow.
        Emulator.write(new File(card, "c/bad.obml"), new byte[] {0, 0, 40, 0, 0});
        Emulator.open("c/");
        openPage("one.obml");
        Emulator.view(6);
        Emulator.open("cache/");
        // Opening the cache file itself shows its page, now keyed by the cache file's own path.
        assertEquals("One", openPage("opm0000.omc"));
        CacheResource page = MainScreen.instance.currentTab.page;
        assertEquals("open:0:c/cache/opm0000.omc", page.url);
        byte[] data = page.data;

        Emulator.open("..");
        // The damaged file gives the message App.text returns for 667, and the tab keeps its page
        // unchanged, down to the same data array.
        assertEquals(App.text(667), openPage("bad.obml"));
        assertEquals("open:0:c/cache/opm0000.omc", page.url);
        assertEquals("One", page.title);
        assertTrue(page.loaded && page.data == data);
    }
}
