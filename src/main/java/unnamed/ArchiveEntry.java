package unnamed;

/**
 * Class id 34 of Static; it keeps no static state, so there is nothing to set up or reset.
 */
public final class ArchiveEntry {
	public final long getCompressedSize() {
		// TODO(Zip)
		return 0;
	}

	public static void cinitclone() {
	}

	public static void clears() {
	}
}
