package app.archive;

/**
 * Reads TAR headers for an ArchiveInputStream.
 */
public final class ArchiveDecoder {
    // TODO(app.archive)
}
