package app.archive;

import java.io.InputStream;

/**
 * Hands out the entries of an archive stream one after another.
 */
public class ArchiveInputStream {
    public ArchiveInputStream(ArchiveDecoder decoder, InputStream input) {
        // TODO(app.archive)
    }
}
