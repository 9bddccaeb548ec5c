package app.archive;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/** Manages the extraction of a TAR entry. */
public final class TarEntry implements ArchiveEntry {
    /** TAR input stream. */
    private final InputStream input;

    /** Size in bytes of TAR entry. */
    private final long size;

    /** List of TAR 'sparse' entry sections. */
    private final Vector sparseRegions;

    /** Amount of bytes already written. */
    private int bytesCopied;

    /**
     * Set to <code>true</code> if extraction has been canceled.
     */
    private boolean cancelled;

    /** Buffer used for input and output. */
    private byte[] buffer;

    /**
     * Constructor.
     * @param input original archive stream.
     * @param size file size in bytes.
     * @param sparseRegions this list (if not <code>null</code>) contains all
     * sections of data of a TAR file entry of type 'sparse'.
     */
    public TarEntry(InputStream input, long size, Vector sparseRegions) {
        this.input = input;
        this.size = size;
        this.sparseRegions = sparseRegions;
        // All reads, writes and zero filling go through this buffer, so no chunk ever exceeds
        // 32768 bytes.
        this.buffer = new byte[32 * 1024];
    }

    /**
     * Extracts this entry to the given output stream.
     * @param output output stream to write the entry data to.
     * @return <code>true</code> if the entry has been extracted successfully,
     * <code>false</code> if the extraction has been canceled.
     * @throws IOException if an I/O error occurred.
     */
    public final boolean extract(OutputStream output)
            throws IOException {
        try {
            // The long size is narrowed to int. A negative result aborts before anything is
            // written.
            int outputSize = getSize();
            if (outputSize < 0) {
                throw new IOException("Can't determine the size of the TAR "
                                      + "file entry.");
            }
            // This tracks how many output bytes have been produced so far, zero filler included.
            int currentOutputPosition = 0;
            if (sparseRegions != null && !sparseRegions.isEmpty()) {
                // Regions are expected in ascending offset order. A region starting before the
                // current position gives a negative gap, and writeZeros then writes nothing. For
                // example, with size 100 and one region at offset 10 with length 20 and stored
                // length 24, the output is 10 zeros, then 20 copied bytes; 4 bytes are skipped,
                // and 70 zeros end the file.
                for (int i = 0; i < sparseRegions.size(); ++i) {
                    SparseRegion region
                            = (SparseRegion) sparseRegions.elementAt(i);
                    if (region != null) {
                        int filledSpace
                                = (int) region.offset - currentOutputPosition;
                        if (!writeZeros(output, filledSpace)) { return false; }
                        if (!copyBytes(input, output, (int) region.length)) {
                            return false;
                        }
                        // Bytes stored in the archive beyond region.length are consumed here so
                        // the next region starts reading at its own data.
                        // A skip may stop short: it goes on until all are skipped.
                        ArchiveDecoder.skipFully(input, region.storedLength - region.length);
                        currentOutputPosition
                                = (int) (region.offset + region.length);
                    }
                }
                // The file is padded with zeros from the end of the last region up to the full
                // size.
                return writeZeros(output, outputSize - currentOutputPosition);
            }
            else { return copyBytes(input, output, outputSize); }
        }
        // Closes the TAR input stream on completion to avoid unnecessary leaks.
        finally { close(); }
    }

    /**
     * Checks if this entry is available for extraction.
     * @return always <code>true</code>.
     */
    public final boolean isAvailable() {
        return true;
    }

    /**
     * Gets the amount of bytes already written.
     * @return amount of bytes already written.
     */
    public final synchronized int getBytesWritten() { return bytesCopied; }

    /**
     * Gets the size of data stored in this entry.
     * @return size of this entry in bytes.
     */
    public final int getSize() { return (int) size; }

    /**
     * Cancels the extraction of this entry.
     */
    public final synchronized void cancel() { cancelled = true; }

    /**
     * Closes the TAR input stream, ignoring any error.
     */
    public final void close() {
        try {
            input.close();
        }
        catch (Exception e) { }
    }

    /**
     * Writes the given number of zeros to the provided output stream.
     * @param output output stream to write zeros to.
     * @param amount number of zeros to write.
     * @return <code>true</code> if the data have been copied successfully,
     * <code>false</code> if the extraction has been canceled.
     * @throws IOException if an I/O error occurred.
     */
    private final boolean writeZeros(OutputStream output, int amount)
            throws IOException {
        if (amount > 0) {
            // Only the first min(amount, 32768) bytes are cleared. copyBytes with a null input
            // rewrites the same buffer prefix again and again.
            int fillerLength = amount >= buffer.length ? buffer.length : amount;
            for (int i = 0; i < fillerLength; ++i) {
                buffer[i] = 0;
            }
        }
        // A zero or negative amount writes nothing and reports success.
        return copyBytes(null, output, amount);
    }

    /**
     * Copies data from the given source to a target data sink.
     * @param input input stream to read bytes from, if <code>null</code> only
     * writing is performed.
     * @param output output stream to write bytes to.
     * @param amount number of bytes to copy from the input stream.
     * @return <code>true</code> if the data have been copied successfully,
     * <code>false</code> if the extraction has been canceled.
     * @throws IOException if an I/O error occurred.
     */
    private final boolean copyBytes(InputStream input, OutputStream output,
                                    int amount)
            throws IOException {
        while (amount > 0) {
            int read = amount > buffer.length ? buffer.length : amount;
            if (input != null) {
                // A single read may return fewer bytes than requested.
                int total = 0;
                while (total < read) {
                    int count = input.read(buffer, total, read - total);
                    if (count < 0) { break; }
                    total += count;
                }
                // Hitting end of stream before the chunk is full means the archive is shorter than
                // the entry claims.
                if (total != read) {
                    throw new IOException("Not enough bytes available to "
                                          + "extract the TAR file.");
                }
            }
            output.write(buffer, 0, read);
            // The counter and the flag are shared with getBytesWritten and cancel, which may run
            // on another thread. Cancellation takes effect only after a whole chunk is written, so
            // up to 32768 bytes can follow a cancel request.
            synchronized (this) {
                bytesCopied += read;
                if (cancelled) { return false; }
            }
            amount -= read;
        }
        return true;
    }
}
