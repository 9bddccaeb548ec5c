package unnamed;

/**
 * Writes the bookmarks as an HTML page, or reads them back from one.
 */
public final class Exporter {
	/** What the page holds. */
	public int kind;

	/** 27 writes FileBrowser's path, 28 imports the selected page. */
	public final void start(int operation) {
		// TODO(Backup)
	}
}
