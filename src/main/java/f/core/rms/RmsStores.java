package f.core.rms;

/**
 * The record stores the program keeps its data in, with a label each: the settings and paths
 * (with the index of saved pages), the bookmarks and folder bookmarks, the FTP accounts and the
 * download queue.
 */
public final class RmsStores {
	/** A label for each store, in the order of storeName. */
	public static String[] labels = {"Settings", "Bookmarks", "FTP accounts", "Download queue"};

	private static final String[] NAMES = {"settings", "bookmarks", "ftp", "queue"};

	/** The name of the record store with the label at index. */
	public static String storeName(int index) {
		return NAMES[index];
	}
}
