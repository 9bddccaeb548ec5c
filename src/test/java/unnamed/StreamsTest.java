/*
 * Tests the stream classes and file helpers the jobs use, on a fresh card with an empty folder c/.
 * A Random with a fixed seed makes each run's data repeatable; handle opens a path through
 * FileConnections, and helpers build spliced byte arrays, list leftover .tmp files and write
 * random files. Tests cover splicing written back by FileTransfer, either in place or through a
 * temp file, seeks and reads on plain, paged, ranged and spliced streams, signature search,
 * spilling to a temp file, line endings, checksums, nested archives, exit clean-up and rename
 * fallback.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.open;
import static unnamed.Emulator.waitFor;
import static unnamed.Emulator.waitIdle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The streams and file helpers on a card of the test's own, as the jobs use them. */
public class StreamsTest {
    /**
     * A fixed seed gives the same bytes on every run.
     */
    private final Random random = new Random(7);
    private File c;

    @Before
    public void startOnANewCard() throws Exception {
        c = new File(Emulator.newCard(), "c");
        c.mkdirs();
        Emulator.startBrowser();
    }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static FileHandle handle(String path) {
        return (FileHandle) FileConnections.open(null, path);
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[5000];
        // Stops on 0 as well as on -1.
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Keeps base[0, start), inserts data, then base[end, length): base of 10, start 2, end 5 and 1
     * byte of data give 8 bytes.
     */
    private static byte[] splice(byte[] base, int start, int end, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(base, 0, start);
        out.write(data, 0, data.length);
        out.write(base, end, base.length - end);
        return out.toByteArray();
    }

    private String[] temps() {
        return c.list((dir, name) -> name.endsWith(".tmp"));
    }

    /** Random bytes written into c/name. */
    private byte[] file(String name, int n) throws Exception {
        byte[] data = bytes(n);
        Emulator.write(new File(c, name), data);
        return data;
    }

    /** Replaces [start, end) of c/p.bin with data; true when the file was patched in place. */
    private boolean patch(int length, int start, int end, byte[] data) throws Exception {
        // The expected content is computed from the fresh random file before it is patched.
        byte[] expected = splice(file("p.bin", length), start, end, data);
        Path file = new File(c, "p.bin").toPath();
        // The inode before and after tells whether the file was written in place or replaced by
        // another file; this needs a Unix file system.
        Object node = Files.getAttribute(file, "unix:ino");
        FileHandle handle = handle("c/p.bin");
        SplicedInputStream spliced = new SplicedInputStream(new ConnectionInputStream(handle));
        spliced.setSplice(data, start, end);
        // Writes the spliced stream back into the same file; the returned handle is closed.
        FileTransfer.transfer(handle, spliced, null, true).close();
        assertArrayEquals(expected, Files.readAllBytes(file));
        assertEquals(0, temps().length);
        return node.equals(Files.getAttribute(file, "unix:ino"));
    }

    /** In place as the archives patch, from a point to the end; amid the file through a temp file. */
    @Test
    public void patchesAFileInPlaceGrowingShrinkingOrSameLengthElseThroughATempFile() throws Exception {
        // A splice running to the end of the file is done in place whether it grows the file to
        // 21000, shrinks it to 15100 or keeps 20000.
        assertTrue(patch(20000, 15000, 20000, bytes(6000)));
        assertTrue(patch(20000, 15000, 20000, bytes(100)));
        assertTrue(patch(20000, 15000, 20000, bytes(5000)));
        // A splice amid the file goes through a temp file, which must be gone afterwards.
        assertFalse(patch(300000, 10, 20, bytes(30000)));
    }

    @Test
    public void readsAtRandomPositionsThroughPagesAndWindows() throws Exception {
        byte[] data = file("r.bin", 50000);
        ConnectionInputStream plain = new ConnectionInputStream(handle("c/r.bin"));
        PagedInputStream paged = new PagedInputStream(new ConnectionInputStream(handle("c/r.bin")), (byte) 0);
        byte[] buffer = new byte[9000];
        // 200 random reads alternate between the two streams; n stays within the data's end, so
        // each read must return exactly n bytes, possibly 0.
        for (int i = 0; i < 200; i++) {
            int at = random.nextInt(data.length);
            int n = Math.min(random.nextInt(buffer.length), data.length - at);
            SeekableInputStream in = i % 2 == 0 ? plain : paged;
            in.seek(at);
            assertEquals(n, in.read(buffer, 0, n));
            assertArrayEquals(Arrays.copyOfRange(data, at, at + n), Arrays.copyOf(buffer, n));
            assertEquals(at + n, in.getPosition());
        }
        // A 20000-byte window from offset 12345; its positions start at 0, so seek(15000) reads
        // data[27345].
        RangeInputStream window = new RangeInputStream(paged, 12345, 20000);
        assertArrayEquals(Arrays.copyOfRange(data, 12345, 32345), read(window));
        window.seek(15000);
        assertEquals(data[12345 + 15000] & 0xff, window.read());
    }

    @Test
    public void findsASignatureFromAStartUpToALimitAndKeepsThePosition() throws Exception {
        // Everything is 0x50 except one 0x4b at 100, which makes a partial match at 99 that the
        // search must step past.
        byte[] sig = {0x50, 0x4b, 5, 6};
        byte[] data = new byte[30000];
        Arrays.fill(data, (byte) 0x50);
        data[100] = 0x4b;
        System.arraycopy(sig, 0, data, 9000, 4);
        System.arraycopy(sig, 0, data, 20000, 4);
        Emulator.write(new File(c, "s.bin"), data);
        PagedInputStream in = new PagedInputStream(new ConnectionInputStream(handle("c/s.bin")), (byte) 0);
        in.seek(777);
        // A limit of -1 searches to the end; starting at 9001 skips the first match.
        assertEquals(9000, in.search(sig, 0, -1, null));
        assertEquals(20000, in.search(sig, 9001, -1, null));
        // The match at 20000 runs to byte 20003, which is not before the limit 20003, so it is not
        // found.
        assertEquals(-1, in.search(sig, 9001, 20003, null));
        // The search leaves the stream's position where seek put it.
        assertEquals(777, in.getPosition());
    }

    @Test
    public void writesPastItsMemoryIntoATempFileAndReadsItBack() throws Exception {
        // growing by this step asks for more memory than an array may hold
        BufferedFileConnection file = new BufferedFileConnection("c/t.zip/e.txt", 32, Integer.MAX_VALUE - 32);
        byte[] data = bytes(5020);
        OutputStream out = file.openOutputStream();
        // The first 20 bytes stay in memory, so no temp file yet.
        out.write(data, 0, 20);
        assertEquals(0, temps().length);
        out.write(data, 20, 5000);
        out.close();
        // The next 5000 move the data into one temp file, which closing the connection deletes.
        assertEquals(1, temps().length);
        assertEquals(5020, file.getSize());
        assertArrayEquals(data, read(file.openInputStream()));
        file.close();
        assertEquals(0, temps().length);
    }

    @Test
    public void readsLinesEndingInCrLfOrCrlf() throws Exception {
        // the CR of the long line is the last char of the reader's first 8192, its LF the next
        char[] longLine = new char[8179];
        Arrays.fill(longLine, 'x');
        // "d\r\r\n" gives "d" and then an empty line, since the lone CR ends one line and the CRLF
        // the next.
        LineReader in = new LineReader(new StringReader("a\rb\nc\r\nd\r\r\n" + new String(longLine) + "\r\nend"));
        for (String line : new String[] {"a", "b", "c", "d", "", new String(longLine), "end", null}) {
            assertEquals(line, in.readLine());
        }
    }

    @Test
    public void checksumsMatchKnownValues() throws Exception {
        Crc32 crc = new Crc32();
        crc.update("123456789".getBytes());
        // The usual check values: CRC-32 of "123456789" and Adler-32 of "Wikipedia".
        assertEquals(0xCBF43926L, crc.getValue());
        Adler32 adler = new Adler32();
        adler.update("Wikipedia".getBytes(), 0, 9);
        assertEquals(0x11E60398L, adler.getValue());
        // the sums are reduced every 3800 bytes: the most that keeps them in an int
        byte[] data = new byte[100000];
        // Bytes of 0xff grow the sums fastest, which exercises the periodic reduction.
        Arrays.fill(data, (byte) 0xff);
        adler = new Adler32();
        adler.update(data, 0, data.length);
        assertEquals(0x149A302CL, adler.getValue());
    }

    /** An archive of the names and their texts or bytes. */
    private static byte[] zip(Object... namesAndData) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // Arguments come in pairs of name and data, the data being a String or a byte array.
            for (int i = 0; i < namesAndData.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) namesAndData[i]));
                Object data = namesAndData[i + 1];
                out.write(data instanceof String ? ((String) data).getBytes() : (byte[]) data);
            }
        }
        return bytes.toByteArray();
    }

    /** Names and texts of the entries, those of in.zip in brackets. */
    private static String entries(InputStream file) throws Exception {
        StringBuilder text = new StringBuilder();
        try (ZipInputStream in = new ZipInputStream(file)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                byte[] data = read(in);
                // The entry in.zip is read as an archive and its entries listed in brackets.
                text.append(entry.getName()).append('=').append(entry.getName().equals("in.zip")
                        ? "[" + entries(new ByteArrayInputStream(data)) + "]" : new String(data)).append(' ');
            }
        }
        return text.toString();
    }

    @Test
    public void mountsAnArchiveInAnArchiveAndWritesBothBackOnLeaving() throws Exception {
        Emulator.write(new File(c, "o.zip"), zip("x.txt", "x", "in.zip", zip("a.txt", "alpha", "b.txt", "beta")));
        open("c/");
        open("o.zip");
        open("in.zip");
        // Both the outer and the inner archive are mounted.
        assertTrue(FileOpener.isMounted("c/o.zip/") && FileOpener.isMounted("c/o.zip/in.zip/"));
        Emulator.cursorTo("b.txt");
        // Deletes b.txt inside the inner archive.
        Emulator.menu(MainScreen.DELETE);
        waitIdle();
        open("..");
        // Leaving the inner archive keeps it mounted while the outer one is open.
        assertTrue(FileOpener.isMounted("c/o.zip/in.zip/"));
        open("..");
        // Leaving the outer archive unmounts both and writes them back, so b.txt is gone from the
        // file.
        assertFalse(FileOpener.isMounted("c/o.zip/") || FileOpener.isMounted("c/o.zip/in.zip/"));
        assertEquals("x.txt=x in.zip=[a.txt=alpha ] ", entries(new FileInputStream(new File(c, "o.zip"))));
        assertEquals(0, temps().length);
    }

    private static void startKeepingStores() {
        Emulator.startKeepingStores("unnamed.Browser");
        Emulator.waitListed();
    }

    @Test
    public void exitKeepsTheSettingsWritesBackTheArchivesAndDeletesTheRegisteredTempFiles() throws Exception {
        Emulator.write(new File(c, "t.zip"), zip("a.txt", "alpha"));
        startKeepingStores();
        open("c/");
        open("t.zip");
        // A new entry written into the mounted t.zip, which exit must write back.
        FileHandle added = handle("c/t.zip/n.txt");
        added.create();
        OutputStream out = added.openOutputStream();
        out.write("new".getBytes());
        out.close();
        String gone = FileConnections.createTempPath("c/", true);
        String kept;
        // Loops until a second temp name differs from the first.
        while ((kept = FileConnections.createTempPath("c/", true)).equals(gone)) {
            Thread.yield();
        }
        // the archive's temp file at exit must not take the name
        while (kept.endsWith(FileConnections.newTempName())) {
            Thread.yield();
        }
        // Only kept is unregistered, so exit deletes gone and leaves kept.
        FileConnections.unregisterTemp(kept);
        // Temp paths are relative to the card root, the parent of c.
        Emulator.write(new File(c.getParentFile(), gone), "g");
        Emulator.write(new File(c.getParentFile(), kept), "k");
        // Flips a setting to check that it survives exit and start.
        boolean descending = App.sortDescending = !App.sortDescending;

        Emulator.menu(MainScreen.EXIT);
        waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Browser));
        assertEquals("a.txt=alpha n.txt=new ", entries(new FileInputStream(new File(c, "t.zip"))));
        assertFalse(FileOpener.isMounted("c/t.zip/"));
        // kept.substring(2) drops "c/", giving the bare file name listed in c.
        assertArrayEquals(new String[] {kept.substring(2)}, temps());
        startKeepingStores();
        assertEquals(descending, App.sortDescending);
    }

    @Test
    public void seeksAreClampedAtBothEnds() throws Exception {
        byte[] data = file("k.bin", 10000);
        SplicedInputStream spliced = new SplicedInputStream(new ConnectionInputStream(handle("c/k.bin")));
        // Replacing 9000 to 10000 with 2 bytes gives a spliced stream of 9002 bytes.
        spliced.setSplice(new byte[] {1, 2}, 9000, 10000);
        SeekableInputStream[] streams = {new ConnectionInputStream(handle("c/k.bin")),
                new PagedInputStream(new ConnectionInputStream(handle("c/k.bin")), (byte) 0),
                new RangeInputStream(new ByteArrayStream(data), 100, 9000), spliced};
        // The window over data starts at 100 and runs 9000 bytes, so its first byte is data[100].
        int[] lengths = {10000, 10000, 9000, 9002};
        int[] firsts = {data[0], data[0], data[100], data[0]};
        for (int i = 0; i < streams.length; i++) {
            // Seeking past the end clamps to the length, where read gives -1; a negative seek
            // clamps to 0.
            streams[i].seek(lengths[i] + 7);
            assertEquals(lengths[i], streams[i].getPosition());
            assertEquals(-1, streams[i].read());
            streams[i].seek(-7);
            assertEquals(0, streams[i].getPosition());
            assertEquals(firsts[i] & 0xff, streams[i].read());
        }
    }

    @Test
    public void aWindowIsPaddedWithZerosNotWithTheSourcesNextBytes() throws Exception {
        // Bytes 3, 4, 5 from offset 2, then 2 zero bytes of padding in place of the source's 6 and
        // 7.
        RangeInputStream window = new RangeInputStream(new ByteArrayStream(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}), 2, 3);
        window.padding = 2;
        byte[] buffer = new byte[8];
        // The first read gives 4 of the 5 bytes; the last zero comes from read(), then the end.
        assertEquals(4, window.read(buffer, 0, 8));
        assertArrayEquals(new byte[] {3, 4, 5, 0}, Arrays.copyOf(buffer, 4));
        assertEquals(0, window.read());
        assertEquals(-1, window.read(buffer, 0, 8));
    }

    /** c/name, whose stream gives at most 1000 bytes a read, as streams may. */
    private static FileHandle shortReads(String name) {
        FileHandle real = handle(name);
        // Forwards every call to the real handle except openInputStream, whose stream caps each
        // read at 1000 bytes.
        return (FileHandle) Proxy.newProxyInstance(FileHandle.class.getClassLoader(), new Class<?>[] {FileHandle.class},
                (proxy, method, args) -> !method.getName().equals("openInputStream") ? method.invoke(real, args)
                        : new FilterInputStream(real.openInputStream()) {
                            public int read(byte[] b, int off, int len) throws IOException {
                                return super.read(b, off, Math.min(len, 1000));
                            }
                        });
    }

    @Test
    public void readsAStreamThatGivesFewerBytesThanAskedFor() throws Exception {
        byte[] data = file("short.bin", 20000);
        // The paged stream must still give all 20000 bytes from capped reads.
        assertArrayEquals(data, read(new PagedInputStream(new ConnectionInputStream(shortReads("c/short.bin")), (byte) 0)));
        // the end of a stream with no splice leaves its position at the end
        SplicedInputStream spliced = new SplicedInputStream(new ConnectionInputStream(shortReads("c/short.bin")));
        assertArrayEquals(data, read(spliced));
        // After the end, further reads give -1 and nothing is available.
        assertEquals(-1, spliced.read(new byte[10], 0, 10));
        assertEquals(0, spliced.available());
    }

    /** A splice over a splice, the outer one read from a file, which is deleted once written. */
    @Test
    public void aSpliceChainIsWrittenWholeAndItsFilePieceDeleted() throws Exception {
        byte[] base = file("p.bin", 20000);
        byte[] piece = file("piece.bin", 3000);
        byte[] first = bytes(500);
        FileHandle handle = handle("c/p.bin");
        SplicedInputStream inner = new SplicedInputStream(new ConnectionInputStream(handle));
        // The inner splice replaces 1000 to 2000 of p.bin with 500 bytes.
        inner.setSplice(first, 1000, 2000);
        SplicedInputStream outer = new SplicedInputStream(inner);
        // The outer splice replaces 5000 to 5100 of the inner stream's output with the piece
        // file's stream.
        outer.setSplice(new ConnectionInputStream(handle("c/piece.bin")), 5000, 5100);
        // Positions of the outer splice count in the inner splice's output, so the splices are
        // applied in that order.
        byte[] expected = splice(splice(base, 1000, 2000, first), 5000, 5100, piece);
        assertArrayEquals(expected, read(outer));
        FileTransfer.transfer(handle, outer, null, true).close();
        assertArrayEquals(expected, Files.readAllBytes(new File(c, "p.bin").toPath()));
        // Writing the chain back deletes the piece file it read from.
        assertFalse(new File(c, "piece.bin").exists());
        assertEquals(0, temps().length);
    }

    /** JSR-75 refuses a rename to a name with a slash, as this handle gives its own. */
    @Test
    public void aFailedRenameFallsBackToACopy() throws Exception {
        byte[] base = file("p.bin", 20000);
        FileHandle real = handle("c/p.bin");
        FileHandle file = (FileHandle) Proxy.newProxyInstance(FileHandle.class.getClassLoader(),
                new Class<?>[] {FileHandle.class},
                (proxy, method, args) -> method.getName().equals("getName") ? "/p.bin" : method.invoke(real, args));
        SplicedInputStream spliced = new SplicedInputStream(new ConnectionInputStream(file));
        spliced.setSplice(new byte[] {9}, 0, 100);
        // After the failed rename the data reaches p.bin by copying, and no temp file is left.
        FileHandle result = FileTransfer.transfer(file, spliced, null, true);
        byte[] expected = splice(base, 0, 100, new byte[] {9});
        assertEquals(expected.length, result.getSize());
        assertArrayEquals(expected, Files.readAllBytes(new File(c, "p.bin").toPath()));
        assertEquals(0, temps().length);
    }
}
