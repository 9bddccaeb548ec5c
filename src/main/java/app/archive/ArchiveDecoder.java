package app.archive;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads TAR headers for an ArchiveInputStream: 512-byte ustar and GNU blocks with octal fields, GNU
 * long names (type 'L') and GNU sparse maps (type 'S', in the header and its extension blocks).
 */
public final class ArchiveDecoder {
    private static final int BLOCK = 512;

    /** Name of the entry just read, from its long name entry when one came before it. */
    String name;

    /** Size of the extracted file (for a sparse file, the size with its holes). */
    long size;

    /** Bytes of data the archive stores for the entry after its header. */
    long storedSize;

    boolean directory;

    /** Modification time in milliseconds since 1970. */
    long modified;

    /** The data sections of a sparse file, else null. */
    Vector sparseRegions;

    private final byte[] block = new byte[BLOCK];

    /**
     * Reads the next entry's header with the blocks that belong to it.
     * @return <code>false</code> at the end of the archive (a zero block or the end of the
     * stream).
     * @throws IOException on a short block or a header whose checksum does not match.
     */
    final boolean readHeader(InputStream input) throws IOException {
        String longName = null;
        while (true) {
            if (!readBlock(input, true) || isZeroBlock()) {
                return false;
            }
            if (octal(148, 8) != checksum()) {
                throw new IOException("Bad TAR header checksum.");
            }
            char type = (char) block[156];
            long stored = octal(124, 12);
            if (type == 'L' || type == 'K') {
                // The data of a long name (or long link name) entry is the name of the next entry.
                byte[] data = new byte[(int) stored];
                if (readFully(input, data, data.length) < data.length) {
                    throw new IOException("Unexpected end of the TAR archive.");
                }
                skipFully(input, padding(stored));
                if (type == 'L') {
                    longName = text(data, 0, data.length);
                }
                continue;
            }
            name = longName != null ? longName : headerName();
            storedSize = stored;
            size = stored;
            modified = octal(136, 12) * 1000;
            directory = type == '5' || name.endsWith("/");
            sparseRegions = null;
            if (type == 'S') {
                // The header holds 4 map entries, the extended flag and the real size; each
                // extension block holds 21 entries and its own extended flag.
                size = octal(483, 12);
                sparseRegions = new Vector();
                boolean extended = block[482] != 0;
                readSparseMap(386, 4);
                while (extended) {
                    readBlock(input, false);
                    readSparseMap(0, 21);
                    extended = block[504] != 0;
                }
            }
            return true;
        }
    }

    /** Skips what is left of the current entry's data and the padding of its last block. */
    final void skipData(InputStream input, long left) throws IOException {
        skipFully(input, left + padding(storedSize));
    }

    private static long padding(long length) {
        return (BLOCK - length % BLOCK) % BLOCK;
    }

    /** Adds the map entries (octal offset and length, 12 bytes each) up to an empty one. */
    private void readSparseMap(int offset, int count) {
        for (int i = 0; i < count; ++i, offset += 24) {
            if (block[offset] == 0) {
                return;
            }
            long length = octal(offset + 12, 12);
            sparseRegions.addElement(new SparseRegion(octal(offset, 12), length, length));
        }
    }

    /** The name field, after the prefix field of a POSIX ustar header. */
    private String headerName() throws IOException {
        String name = text(block, 0, 100);
        if (block[257] == 'u' && block[262] == 0 && block[345] != 0) {
            // "ustar\0" is POSIX; GNU's "ustar  \0" keeps other fields at offset 345.
            name = text(block, 345, 155) + "/" + name;
        }
        return name;
    }

    /** UTF-8 text up to the first NUL within length bytes. */
    private static String text(byte[] data, int offset, int length) throws IOException {
        int end = offset;
        while (end < offset + length && data[end] != 0) {
            ++end;
        }
        return new String(data, offset, end - offset, "UTF-8");
    }

    /** An octal number: leading spaces, then digits up to a space or NUL. */
    private long octal(int offset, int length) {
        long value = 0;
        int end = offset + length;
        while (offset < end && block[offset] == ' ') {
            ++offset;
        }
        for (; offset < end && block[offset] >= '0' && block[offset] <= '7'; ++offset) {
            value = value * 8 + block[offset] - '0';
        }
        return value;
    }

    /** The sum of the header's bytes, with the checksum field read as spaces. */
    private long checksum() {
        long sum = 0;
        for (int i = 0; i < BLOCK; ++i) {
            sum += i >= 148 && i < 156 ? ' ' : block[i] & 0xff;
        }
        return sum;
    }

    private boolean isZeroBlock() {
        for (int i = 0; i < BLOCK; ++i) {
            if (block[i] != 0) {
                return false;
            }
        }
        return true;
    }

    /** Reads one block; false when the stream ends before it starts and atEnd allows that. */
    private boolean readBlock(InputStream input, boolean atEnd) throws IOException {
        int count = readFully(input, block, BLOCK);
        if (count == 0 && atEnd) {
            return false;
        }
        if (count < BLOCK) {
            throw new IOException("Unexpected end of the TAR archive.");
        }
        return true;
    }

    /** Reads up to length bytes; returns how many there were before the stream ended. */
    private static int readFully(InputStream input, byte[] data, int length) throws IOException {
        int total = 0;
        while (total < length) {
            int count = input.read(data, total, length - total);
            if (count < 0) {
                break;
            }
            total += count;
        }
        return total;
    }

    static void skipFully(InputStream input, long count) throws IOException {
        while (count > 0) {
            long skipped = input.skip(count);
            if (skipped <= 0) {
                // skip may stop short without the stream having ended; a read tells which.
                if (input.read() < 0) {
                    throw new IOException("Unexpected end of the TAR archive.");
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }
}
