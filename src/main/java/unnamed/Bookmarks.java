package unnamed;

import java.util.Vector;

/**
 * The program's bookmarks and bookmark folders.
 */
public final class Bookmarks {
	public Vector entries = new Vector(0);
	public boolean mergeImport;
	public boolean filtered;
	public boolean modified;
	public int selection;

	public static void sort(Vector list, boolean descending) {
		// TODO(Exchange)
	}

	public static boolean isFolder(Object[] entry) {
		// TODO(Exchange)
		return false;
	}

	public static Vector find(Vector list, Object[] entry, int folder) {
		// TODO(Exchange)
		return new Vector(0);
	}

	public static boolean containsFolder(Vector list, String title, String folder) {
		// TODO(Exchange)
		return false;
	}

	public final void markSaved(boolean saved) {
		// TODO(Exchange)
	}

	public final Vector filteredEntries() {
		// TODO(Exchange)
		return entries;
	}

	public final String folderPath(int folder) {
		// TODO(Exchange)
		return "/";
	}

	public final void add(Object[] entry) {
		// TODO(Exchange)
	}

	public final void openFolder(String folder, boolean reset, int selection) {
		// TODO(Exchange)
	}

	public static void cinitclone() {
	}

	public static void clears() {
	}
}
