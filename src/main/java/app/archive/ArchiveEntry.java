package app.archive;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An archive entry that can be extracted.
 */
public interface ArchiveEntry {
    boolean extract(OutputStream output) throws IOException;

    boolean isAvailable();

    int getBytesWritten();

    int getSize();

    void cancel();

    void close();
}
