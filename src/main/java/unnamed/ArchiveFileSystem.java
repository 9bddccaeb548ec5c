package unnamed;

import java.io.IOException;

/**
 * A zip archive mounted as a file system.
 */
public final class ArchiveFileSystem extends FileSystem {
	public FileHandle openConnection(String path, int mode) {
		// TODO(Zip)
		return null;
	}

	public void delete(String path) throws IOException {
		// TODO(Zip)
		throw new IOException("Not an archive");
	}

	public void commit() throws IOException {
		// TODO(Zip)
	}

	public static void cinitclone() {
	}

	public static void clears() {
	}
}
