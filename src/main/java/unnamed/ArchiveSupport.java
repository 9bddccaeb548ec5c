package unnamed;

import java.io.IOException;

/**
 * Paths inside mounted archives.
 */
public final class ArchiveSupport {
	/** True for an archive's own folder ("c/x.zip/") and the paths under it, once it is mounted. */
	public static boolean isInside(String path) {
		return FileOpener.isMounted(path);
	}

	/**
	 * Unmounts the archive whose folder is path, or every archive mounted under the folder path,
	 * writing their changes back.
	 */
	public static void release(String path) throws IOException {
		FileOpener.unmount(path);
	}
}
