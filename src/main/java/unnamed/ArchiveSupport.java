package unnamed;

/**
 * Paths inside mounted archives.
 */
public final class ArchiveSupport {
	public static boolean isInside(String path) {
		// TODO(Zip)
		return false;
	}

	public static void release(String path) {
		// TODO(Zip)
	}
}
