package app.archive;

import java.io.IOException;
import java.io.InputStream;

/**
 * Hands out the entries of an archive stream one after another: nextEntry steps to an entry,
 * the getters describe it as its header gives it, and getEntry extracts its data.
 */
public class ArchiveInputStream {
    private final ArchiveDecoder decoder;

    private final InputStream input;

    /** The current entry's data, or null before the first entry and at the end. */
    private EntryStream data;

    /**
     * @throws NullPointerException if the stream is null.
     */
    public ArchiveInputStream(ArchiveDecoder decoder, InputStream input) {
        if (input == null) {
            throw new NullPointerException();
        }
        this.decoder = decoder;
        this.input = input;
    }

    /**
     * Steps to the next entry, past the data of the current one that was not read.
     * @return <code>false</code> at the end of the archive.
     * @throws IOException if the archive is cut short or a header is damaged.
     */
    public final boolean nextEntry() throws IOException {
        if (data != null) {
            long left = data.left;
            data = null;
            decoder.skipData(input, left);
        }
        if (!decoder.readHeader(input)) {
            return false;
        }
        data = new EntryStream(input, decoder.storedSize);
        return true;
    }

    public final String getName() {
        return decoder.name;
    }

    /** The size of the extracted file in bytes. */
    public final long getSize() {
        return decoder.size;
    }

    public final boolean isDirectory() {
        return decoder.directory;
    }

    /** The modification time in milliseconds since 1970. */
    public final long getLastModified() {
        return decoder.modified;
    }

    /**
     * The current entry, to extract once before the next call of nextEntry.
     */
    public final ArchiveEntry getEntry() {
        return new TarEntry(data, decoder.size, decoder.sparseRegions);
    }

    /** Closes the archive stream, ignoring any error. */
    public final void close() {
        try {
            input.close();
        } catch (Exception e) {
        }
    }

    /**
     * The stored data of one entry. Closing it leaves the archive stream open for the next
     * entry.
     */
    private static final class EntryStream extends InputStream {
        private final InputStream input;

        long left;

        EntryStream(InputStream input, long length) {
            this.input = input;
            this.left = length;
        }

        public int read() throws IOException {
            if (left <= 0) {
                return -1;
            }
            int value = input.read();
            if (value >= 0) {
                --left;
            }
            return value;
        }

        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (left <= 0) {
                return -1;
            }
            int count = input.read(buffer, offset, (int) Math.min(length, left));
            if (count > 0) {
                left -= count;
            }
            return count;
        }

        public long skip(long count) throws IOException {
            long skipped = input.skip(Math.min(count, left));
            left -= skipped;
            return skipped;
        }

        public void close() {
        }
    }
}
