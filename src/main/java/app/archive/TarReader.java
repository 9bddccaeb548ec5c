package app.archive;

import java.io.InputStream;

/** Reads entries from a TAR archive. */
public final class TarReader extends ArchiveInputStream {
    /**
     * Constructor.
     * @param inputStream stream to be read for archive entries.
     * @throws NullPointerException if the provided stream is null.
     */
    public TarReader(InputStream inputStream)
            throws NullPointerException {
        // Each reader gets its own ArchiveDecoder; the stream is passed to the superclass
        // unchanged.
        super(new ArchiveDecoder(), inputStream);
    }
}
