/*
 * Tests TarReader and TarEntry on archives built in memory. header() lays out a GNU-style 512-byte
 * header with octal fields, and add() fills in its checksum and appends the data padded to whole
 * blocks. The tests read the entries back, extracting some and passing over others. They cover
 * folders, plain files, a long name carried by a preceding 'L' entry, a sparse file whose map
 * continues in an extension block, a truncated entry and a cancel during extraction. The static
 * header and add are also used by TarExampleTest to build its archive.
 */
package app.archive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class TarReaderTest {
    private final ByteArrayOutputStream tar = new ByteArrayOutputStream();

    /** A GNU header with octal fields; add() sets its checksum. */
    static byte[] header(String name, char type, long size, long seconds) {
        byte[] h = new byte[512];
        System.arraycopy(name.getBytes(), 0, h, 0, Math.min(name.length(), 100));
        // Mode 0644, the size at offset 124 and the modification time in seconds at offset 136,
        // each as zero-padded octal.
        octal(h, 100, 8, 0644);
        octal(h, 124, 12, size);
        octal(h, 136, 12, seconds);
        h[156] = (byte) type;
        // "ustar" followed by two spaces, at offset 257, marks the GNU format.
        System.arraycopy("ustar  ".getBytes(), 0, h, 257, 7);
        return h;
    }

    private static void octal(byte[] h, int offset, int length, long value) {
        String text = Long.toOctalString(value);
        for (int i = 0; i < length - 1; i++) {
            // Writes length - 1 digits, right-aligned and padded with '0', and leaves the field's
            // last byte untouched. Example: 9 in a 12-byte field is "11", the offset is 11 - 2 =
            // 9, so i from 0 to 8 gives '0' and i = 9 and 10 give "11". A value with more digits
            // loses its leading ones.
            int digit = i - (length - 1 - text.length());
            h[offset + i] = (byte) (digit < 0 ? '0' : text.charAt(digit));
        }
    }

    private void add(byte[] header, byte[] data) {
        add(tar, header, data);
    }

    /** Writes the header with its checksum, then the data padded to whole blocks. */
    static void add(ByteArrayOutputStream tar, byte[] header, byte[] data) {
        // TAR rule: the eight checksum bytes count as spaces (8 * 32), and every other header byte
        // counts as unsigned.
        int sum = 8 * ' ';
        for (int i = 0; i < 512; i++) {
            sum += i < 148 || i >= 156 ? header[i] & 0xff : 0;
        }
        // Six octal digits at offset 148, followed by the zero byte left at offset 154.
        octal(header, 148, 7, sum);
        tar.write(header, 0, 512);
        tar.write(data, 0, data.length);
        // Pads to a multiple of 512. Nine data bytes need 503 zeros. Zero or 512 bytes need none,
        // because the outer % 512 turns a full 512 into 0.
        tar.write(new byte[(512 - data.length % 512) % 512], 0, (512 - data.length % 512) % 512);
    }

    private byte[] extract(TarReader reader, long expectedSize) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ArchiveEntry entry = reader.getEntry();
        assertTrue(entry.extract(out));
        assertEquals(expectedSize, entry.getBytesWritten());
        return out.toByteArray();
    }

    @Test
    public void readsFoldersFilesLongNamesAndSparseFiles() throws IOException {
        add(header("docs/", '5', 0, 1600000000L), new byte[0]);
        add(header("docs/a.txt", '0', 9, 1700000000L), "hello tar".getBytes());
        char[] chars = new char[150];
        Arrays.fill(chars, 'n');
        String longName = "docs/" + new String(chars) + ".txt";
        // GNU long name: an 'L' entry named ././@LongLink carries the full name plus a terminating
        // NUL, and the real entry after it holds only the first 100 characters in its own name
        // field.
        add(header("././@LongLink", 'L', longName.length() + 1, 0), (longName + "\0").getBytes());
        add(header(longName, '0', 4, 1700000000L), "long".getBytes());
        // Five data sections: four in the header, one in an extension block; a hole at the end.
        byte[] sparse = header("disk.img", 'S', 12, 1700000001L);
        // Offsets and lengths in the expanded file. The stored lengths add up to 3 + 2 + 2 + 2 + 3
        // = 12, which is the header's size field.
        long[][] map = {{0, 3}, {1000, 2}, {2000, 2}, {3000, 2}, {4000, 3}};
        for (int i = 0; i < 4; i++) {
            octal(sparse, 386 + 24 * i, 12, map[i][0]);
            octal(sparse, 398 + 24 * i, 12, map[i][1]);
        }
        // The extended flag says the sparse map goes on in the next block; the real size, 10000,
        // follows it.
        sparse[482] = 1;
        octal(sparse, 483, 12, 10000);
        add(sparse, new byte[0]);
        byte[] extension = new byte[512];
        octal(extension, 0, 12, map[4][0]);
        octal(extension, 12, 12, map[4][1]);
        tar.write(extension, 0, 512);
        // The 12 stored bytes follow the extension block; then 500 zeros finish their block and
        // 1024 zeros end the archive.
        tar.write("abcdefghijkl".getBytes(), 0, 12);
        tar.write(new byte[500 + 1024], 0, 500 + 1024);

        TarReader reader = new TarReader(new ByteArrayInputStream(tar.toByteArray()));
        assertTrue(reader.nextEntry());
        assertEquals("docs/", reader.getName());
        assertTrue(reader.isDirectory());
        assertEquals(0, reader.getSize());
        // Seconds in the header come back as milliseconds.
        assertEquals(1600000000000L, reader.getLastModified());

        assertTrue(reader.nextEntry());
        assertEquals("docs/a.txt", reader.getName());
        assertFalse(reader.isDirectory());
        assertEquals(1700000000000L, reader.getLastModified());
        assertEquals("hello tar", new String(extract(reader, 9)));

        // Not extracted: the next step passes over its data.
        assertTrue(reader.nextEntry());
        assertEquals(longName, reader.getName());
        assertEquals(4, reader.getSize());

        assertTrue(reader.nextEntry());
        assertEquals("disk.img", reader.getName());
        assertEquals(10000, reader.getSize());
        // Places the stored letters a to l at their sections' offsets, so d and e land at 1000 and
        // 1001, and the rest of the 10000 bytes stays zero.
        byte[] expected = new byte[10000];
        int stored = 0;
        for (long[] section : map) {
            for (int i = 0; i < section[1]; i++) {
                expected[(int) section[0] + i] = (byte) ('a' + stored++);
            }
        }
        assertArrayEquals(expected, extract(reader, 10000));
        assertFalse(reader.nextEntry());
    }

    /** Stored bytes beyond a section's length are skipped, also by a stream that skips few at a time. */
    @Test
    public void aSparseSectionsUnusedBytesAreSkippedWholeByAStreamThatSkipsLittle() throws IOException {
        Vector sections = new Vector();
        // The third value is the stored length: the first section has 7 stored bytes, of which
        // only the 3 abc bytes are written, so the four X bytes must be passed over before de.
        sections.addElement(new SparseRegion(2, 3, 7));
        sections.addElement(new SparseRegion(8, 2, 2));
        ByteArrayInputStream data = new ByteArrayInputStream("abcXXXXde".getBytes()) {
            // Skips at most one byte per call, so the reader has to keep skipping until all four
            // unused bytes are gone.
            public synchronized long skip(long n) {
                return super.skip(Math.min(n, 1));
            }
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(new TarEntry(data, 11, sections).extract(out));
        assertArrayEquals("\0\0abc\0\0\0de\0".getBytes(), out.toByteArray());
    }

    @Test
    public void aTruncatedEntryFailsToExtract() throws IOException {
        // The header claims 1000 bytes, but the stream ends after 600 data bytes, with the padding
        // cut off as well.
        add(header("cut.bin", '0', 1000, 0), new byte[600]);
        byte[] bytes = Arrays.copyOf(tar.toByteArray(), 512 + 600);
        TarReader reader = new TarReader(new ByteArrayInputStream(bytes));
        assertTrue(reader.nextEntry());
        try {
            reader.getEntry().extract(new ByteArrayOutputStream());
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void cancelStopsAfterTheChunkInHand() throws IOException {
        add(header("big.bin", '0', 100000, 0), new byte[100000]);
        TarReader reader = new TarReader(new ByteArrayInputStream(tar.toByteArray()));
        assertTrue(reader.nextEntry());
        ArchiveEntry entry = reader.getEntry();
        OutputStream out = new OutputStream() {
            public void write(int b) {
            }

            public void write(byte[] b, int off, int len) {
                // Cancels from inside the first chunk's write; extract then returns false instead
                // of going on to the rest of the 100000 bytes.
                entry.cancel();
            }
        };
        assertFalse(entry.extract(out));
        // The chunk already in hand still counts, giving a chunk size of 32768 bytes.
        assertEquals(32768, entry.getBytesWritten());
    }
}
