package app.archive;

/**
 * One data section of a GNU sparse TAR entry: where it lies in the extracted file, how many bytes
 * it holds and how many the archive stores for it.
 */
public final class SparseRegion {
    public final long offset;
    public final long length;
    public final long storedLength;

    public SparseRegion(long offset, long length, long storedLength) {
        this.offset = offset;
        this.length = length;
        this.storedLength = storedLength;
    }
}
