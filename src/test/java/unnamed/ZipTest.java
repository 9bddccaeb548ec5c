/*
 * Builds a small zip in folder c with java.util.zip, then drives the browser through the Emulator
 * to check how MainScreen treats archives. Opening one lists its entries under a path ending in
 * the archive name and a slash; entries open, copy out and extract, marked files pack into a new
 * archive, and pastes, renames and deletes inside an archive reach the file only when the browser
 * leaves it. Results are checked against the host's ZipFile and ZipInputStream through entries,
 * which also compares the central directory with the local headers, while FileOpener.isMounted
 * shows whether an archive is still held.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.cursorTo;
import static unnamed.Emulator.menu;
import static unnamed.Emulator.open;
import static unnamed.Emulator.type;
import static unnamed.Emulator.waitIdle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.Alert;

import org.junit.Before;
import org.junit.Test;

/** Zip archives on MainScreen: listed like folders, read, extracted, packed and changed. */
public class ZipTest {
    /**
     * Non-ASCII entry name; ZipOutputStream stores it in UTF-8.
     */
    private static final String UNI = "\u00dcn\u00efc\u00f6d\u00e9.txt";
    private File c;
    private File zip;
    /**
     * Text of dir/b.txt, long enough for deflating to change its size.
     */
    private String big;

    /** c/t.zip: a.txt stored, dir/, dir/b.txt deflated and a deflated file of a non-ASCII name. */
    @Before
    public void startInFolderC() throws Exception {
        c = new File(Emulator.newCard(), "c");
        c.mkdirs();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            // Multiplying by 7919 modulo 1000 scatters the numbers, so the 300 lines are not one
            // line repeated.
            text.append("line ").append(i * 7919 % 1000).append('\n');
        }
        big = text.toString();
        zip = new File(c, "t.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            ZipEntry stored = new ZipEntry("a.txt");
            // A STORED entry must carry its CRC and size before putNextEntry, since
            // ZipOutputStream writes them in the local header and checks the data against them.
            stored.setMethod(ZipEntry.STORED);
            CRC32 crc = new CRC32();
            crc.update("alpha".getBytes());
            stored.setCrc(crc.getValue());
            stored.setSize(5);
            out.putNextEntry(stored);
            out.write("alpha".getBytes());
            // A directory entry: its name ends in a slash and it gets no data.
            out.putNextEntry(new ZipEntry("dir/"));
            out.putNextEntry(new ZipEntry("dir/b.txt"));
            out.write(big.getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry(UNI));
            out.write("\u00fcber".getBytes("UTF-8"));
        }
        // Files outside the archive for the zip, extract and paste tests.
        Emulator.write(new File(c, "plain.txt"), "plain");
        Emulator.write(new File(c, "folder/inner.txt"), "inner");
        Emulator.startBrowser();
        open("c/");
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until read reports no bytes; the stream is closed here, so each caller passes a
        // fresh one.
        for (int n; (n = in.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return new String(bytes.toByteArray(), "UTF-8");
    }

    private String read(String path) throws Exception {
        return read(new FileInputStream(new File(c, path)));
    }

    /** Names and texts of an archive as ZipFile reads them; ZipInputStream reads the same entries, checking CRCs. */
    private static Map<String, String> entries(File file) throws Exception {
        Map<String, String> result = new TreeMap<>();
        try (ZipFile archive = new ZipFile(file)) {
            for (ZipEntry entry : Collections.list(archive.entries())) {
                String text = read(archive.getInputStream(entry));
                // The size in the central directory must equal the UTF-8 length of the text read,
                // which holds because every text here round-trips through UTF-8.
                assertEquals(entry.getName(), entry.getSize(), text.getBytes("UTF-8").length);
                result.put(entry.getName(), text);
            }
        }
        Set<String> local = new TreeSet<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(file))) {
            // Walks the local headers in file order and drains each entry, which makes
            // ZipInputStream check its CRC and size.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                local.add(entry.getName());
                while (in.read(new byte[4096]) > 0) {
                }
            }
        }
        // Central directory and local headers must name the same entries.
        assertEquals(result.keySet(), local);
        return result;
    }

    private static Map<String, String> map(String... namesAndTexts) {
        Map<String, String> result = new TreeMap<>();
        // Arguments alternate name and text; a directory entry is paired with the empty string.
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            result.put(namesAndTexts[i], namesAndTexts[i + 1]);
        }
        return result;
    }

    private static String[] items() {
        // Cloned before sorting so the browser's own array keeps its order; .. sorts first.
        String[] items = App.fileBrowser().items.clone();
        Arrays.sort(items);
        return items;
    }

    private void assertExtracted(String folder) throws Exception {
        // Paths are relative to c: folder ends in a slash, or is empty for c itself.
        assertEquals("alpha", read(folder + "a.txt"));
        assertEquals(big, read(folder + "dir/b.txt"));
        assertEquals("\u00fcber", read(folder + UNI));
    }

    @Test
    public void listsAnArchiveLikeAFolderAndShowsItsFiles() throws Exception {
        open("t.zip");
        // The archive is entered like a folder: the path gains t.zip and a slash.
        assertEquals("c/t.zip/", App.fileBrowser().getCurrentPath());
        assertArrayEquals(new String[] {"..", "a.txt", "dir/", UNI}, items());
        open(UNI);
        assertEquals("\u00fcber", new String(MainScreen.instance.currentTab.content));
        menu(MainScreen.BACK);
        waitIdle();
        open("dir/");
        cursorTo("b.txt");
        menu(MainScreen.INFO);
        Emulator.waitFor(() -> Emulator.current() instanceof Alert);
        long compressed = new ZipFile(zip).getEntry("dir/b.txt").getCompressedSize();
        String info = ((Alert) Emulator.current()).getString();
        // The info text must carry the entry's compressed size as StringUtil.formatSize writes it,
        // after a star at the start of its own line, so the size shown comes from the archive
        // rather than from the unpacked text.
        assertTrue(info, info.contains("\n*" + StringUtil.formatSize(compressed) + "\n"));
    }

    @Test
    public void copiesAFileOutOfAnArchive() throws Exception {
        open("t.zip");
        open("dir/");
        cursorTo("b.txt");
        menu(MainScreen.COPY);
        // Two steps up leave dir/ and then the archive, back in c.
        open("..");
        open("..");
        open("folder/");
        menu(MainScreen.PASTE);
        // PASTE asks for a name for the copy.
        type("b.txt");
        Emulator.waitFor(() -> new File(c, "folder/b.txt").exists());
        waitIdle();
        assertEquals(big, read("folder/b.txt"));
    }

    @Test
    public void extractsAnArchiveIntoANewFolderAndIntoTheCurrentOneAndNothingElse() throws Exception {
        cursorTo("folder/");
        menu(MainScreen.EXTRACT);
        menu(MainScreen.EXTRACT_HERE);
        waitIdle();
        // Neither command changes a plain folder: it still holds only inner.txt.
        assertArrayEquals(new String[] {"inner.txt"}, new File(c, "folder").list());
        cursorTo("t.zip");
        menu(MainScreen.EXTRACT);
        waitIdle();
        // EXTRACT makes a folder named after the archive without .zip and moves the browser into
        // it.
        assertEquals("c/t/", App.fileBrowser().getCurrentPath());
        assertExtracted("t/");
        open("..");
        cursorTo("t.zip");
        menu(MainScreen.EXTRACT_HERE);
        waitIdle();
        // EXTRACT_HERE writes the same entries straight into c.
        assertExtracted("");
        assertFalse(FileOpener.isMounted("c/t.zip/"));
    }

    @Test
    public void zipsMarkedFilesAndAFolderWithItsContent() throws Exception {
        cursorTo("folder/");
        menu(MainScreen.MARK);
        cursorTo("plain.txt");
        menu(MainScreen.MARK);
        menu(MainScreen.ZIP);
        type("packed.zip");
        Emulator.waitFor(() -> new File(c, "packed.zip").exists());
        waitIdle();
        // The folder is stored as an entry of its own with empty text, and its content under its
        // name.
        assertEquals(map("folder/", "", "folder/inner.txt", "inner", "plain.txt", "plain"),
                entries(new File(c, "packed.zip")));
        assertFalse(FileOpener.isMounted("c/packed.zip/"));
    }

    private void pasteIntoArchive() {
        cursorTo("plain.txt");
        menu(MainScreen.COPY);
        open("t.zip");
        menu(MainScreen.PASTE);
        type("plain.txt");
        // Waits until the pasted entry shows in the archive's listing.
        Emulator.waitFor(() -> Arrays.asList(App.fileBrowser().items).contains("plain.txt"));
        waitIdle();
    }

    @Test
    public void pastesRenamesAndDeletesInsideAnArchiveWhichHoldsThemOnceLeft() throws Exception {
        byte[] original = Files.readAllBytes(zip.toPath());
        pasteIntoArchive();
        // nothing is written while the archive is open
        assertArrayEquals(original, Files.readAllBytes(zip.toPath()));
        // Leaving the archive writes the change back and releases it.
        open("..");
        assertFalse(FileOpener.isMounted("c/t.zip/"));
        assertEquals(map("a.txt", "alpha", "dir/", "", "dir/b.txt", big, UNI, "\u00fcber", "plain.txt", "plain"),
                entries(zip));

        open("t.zip");
        cursorTo(UNI);
        menu(MainScreen.RENAME);
        type("renamed.txt");
        waitIdle();
        cursorTo("a.txt");
        menu(MainScreen.DELETE);
        waitIdle();
        // After the rename and the delete the listing already shows the new state, though nothing
        // has been written yet.
        assertArrayEquals(new String[] {"..", "dir/", "plain.txt", "renamed.txt"}, items());
        open("..");
        assertEquals(map("dir/", "", "dir/b.txt", big, "renamed.txt", "\u00fcber", "plain.txt", "plain"),
                entries(zip));
        // Writing back leaves no temporary file in c.
        assertEquals(0, c.list((dir, name) -> name.endsWith(".tmp")).length);

        // a change is written back once: leaving again without one leaves the file alone
        assertTrue(zip.setLastModified(1000000000000L));
        open("t.zip");
        open("..");
        ArchiveSupport.release("c/");
        // An unchanged modification time means the archive was not rewritten.
        assertEquals(1000000000000L, zip.lastModified());
    }

    @Test
    public void takesANameFromItsUnicodePathField() throws Exception {
        byte[] utf8 = "caf\u00e9.txt".getBytes("UTF-8");
        CRC32 crc = new CRC32();
        // The CRC is taken of the header name caf?.txt, which ties the field to that name.
        crc.update("caf?.txt".getBytes());
        // Builds the Unicode Path extra field: header id and data length, then a version byte, the
        // CRC-32 and the UTF-8 name; the 5 covers the version byte and the CRC.
        ByteBuffer field = ByteBuffer.allocate(9 + utf8.length).order(ByteOrder.LITTLE_ENDIAN);
        field.putShort((short) 0x7075).putShort((short) (5 + utf8.length)).put((byte) 1);
        field.putInt((int) crc.getValue()).put(utf8);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(c, "u.zip")))) {
            ZipEntry entry = new ZipEntry("caf?.txt");
            entry.setExtra(field.array());
            out.putNextEntry(entry);
        }
        menu(MainScreen.REFRESH);
        waitIdle();
        open("u.zip");
        // The listing shows the name from the field instead of the header's caf?.txt.
        assertArrayEquals(new String[] {"..", "caf\u00e9.txt"}, App.fileBrowser().items);
    }

    @Test
    public void aDamagedArchiveIsNotMountedAndOpensAsAPlainFile() throws Exception {
        byte[] bytes = Files.readAllBytes(zip.toPath());
        // Cutting the last 30 bytes takes off the whole end-of-central-directory record, which is
        // 22 bytes without a comment, so the archive's index can no longer be found.
        Emulator.write(new File(c, "bad.zip"), Arrays.copyOf(bytes, bytes.length - 30));
        menu(MainScreen.REFRESH);
        waitIdle();
        open("bad.zip");
        assertArrayEquals(new String[] {".."}, App.fileBrowser().items);
        assertFalse(FileOpener.isMounted("c/bad.zip/"));
        // A path inside the damaged archive is served by MeFileAccess rather than by an archive
        // entry.
        assertTrue(FileConnections.open(null, "c/bad.zip/a.txt", 1) instanceof MeFileAccess);
    }
}
