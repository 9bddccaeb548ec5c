package unnamed;

/**
 * A file or folder inside a mounted zip archive.
 */
public abstract class ZipEntryHandle implements FileHandle {
	// TODO(Zip)
	public boolean isDirectory;
	public ArchiveEntry entry;
}
