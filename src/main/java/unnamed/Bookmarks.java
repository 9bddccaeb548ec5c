package unnamed;

import java.util.Vector;

/**
 * The program's bookmarks and bookmark folders. An entry is an Object[10]: 0 url (App.keyString(903)
 * for a folder), 1 title, 3 Integer type (12 a folder), 9 the path of the folder it is in ("/" the
 * top, "/a/b/" folder b in folder a). The folder index lists the folder paths, "/" first; a tab's
 * bookmarkFolder is a position in it.
 */
public final class Bookmarks {
	public Vector entries = new Vector(0);
	public boolean mergeImport;
	public boolean filtered;
	/** The list changed since it was last exported or imported. */
	public boolean modified;
	/** The row of the bookmark list under the cursor. */
	public int selection;
	/** The folder index (App.rebuildBookmarkIndex). */
	public Vector folders = new Vector(1);

	public Bookmarks() {
		folders.addElement("/");
	}

	/** Sorts by folder path, then folders before bookmarks, then by title ignoring case. */
	public static void sort(Vector list, boolean descending) {
		for (int i = 1; i < list.size(); i++) {
			for (int k = i; k > 0 && compare((Object[]) list.elementAt(k - 1), (Object[]) list.elementAt(k))
					* (descending ? -1 : 1) > 0; k--) {
				App.swap(list, k - 1, k);
			}
		}
	}

	private static int compare(Object[] a, Object[] b) {
		int order = StringUtil.nonNull((String) a[9]).compareTo(StringUtil.nonNull((String) b[9]));
		if (order == 0 && isFolder(a) != isFolder(b)) {
			order = isFolder(a) ? -1 : 1;
		}
		return order != 0 ? order : StringUtil.toLower(StringUtil.nonNull((String) a[1]))
				.compareTo(StringUtil.toLower(StringUtil.nonNull((String) b[1])));
	}

	public static boolean isFolder(Object[] entry) {
		return App.keyString(903).equals(entry[0]);
	}

	/** The bookmarks of list with the url of entry, in the folder at that index (-1 any folder). */
	public static Vector find(Vector list, Object[] entry, int folder) {
		Vector found = new Vector(0);
		for (int i = 0; i < list.size(); i++) {
			Object[] item = (Object[]) list.elementAt(i);
			if (!isFolder(item) && StringUtil.nonNull((String) item[0]).equals(entry[0])
					&& (folder < 0 || App.bookmarks.folderPath(folder).equals(item[9]))) {
				found.addElement(item);
			}
		}
		return found;
	}

	/** True when list holds a folder of that title in the folder of that path. */
	public static boolean containsFolder(Vector list, String title, String folder) {
		for (int i = 0; i < list.size(); i++) {
			Object[] item = (Object[]) list.elementAt(i);
			if (isFolder(item) && StringUtil.nonNull((String) item[1]).equals(title)
					&& StringUtil.nonNull((String) item[9]).equals(folder)) {
				return true;
			}
		}
		return false;
	}

	public final void markSaved(boolean saved) {
		modified = !saved;
	}

	/** The entries in the folder open in the current tab and in the folders below it. */
	public final Vector filteredEntries() {
		String folder = folderPath(MainScreen.instance.currentTab.bookmarkFolder);
		Vector list = new Vector(0);
		for (int i = 0; i < entries.size(); i++) {
			if (StringUtil.nonNull((String) ((Object[]) entries.elementAt(i))[9]).startsWith(folder)) {
				list.addElement(entries.elementAt(i));
			}
		}
		return list;
	}

	/** The path of the folder at that index; "/" for an index outside it. */
	public final String folderPath(int folder) {
		return (String) folders.elementAt(folder >= 0 && folder < folders.size() ? folder : 0);
	}

	/** The entries directly in the folder of that path, in list order. */
	public final Vector folderEntries(String folder) {
		Vector list = new Vector(0);
		for (int i = 0; i < entries.size(); i++) {
			if (folder.equals(((Object[]) entries.elementAt(i))[9])) {
				list.addElement(entries.elementAt(i));
			}
		}
		return list;
	}

	public final void add(Object[] entry) {
		entries.addElement(entry);
		modified = true;
	}

	/**
	 * Opens the folder of that path (the top when it is not in the index) in the current tab, with
	 * the row at selection under the cursor; reset drops the filter.
	 */
	public final void openFolder(String folder, boolean reset, int selection) {
		MainScreen.instance.currentTab.bookmarkFolder = App.max(0, folders.indexOf(folder));
		if (reset) {
			filtered = false;
		}
		this.selection = selection;
	}

	/** Lists the folders of the entries in the index; the current tab keeps the folder it had open. */
	public final void rebuildIndex() {
		String open = folderPath(MainScreen.instance.currentTab.bookmarkFolder);
		folders.removeAllElements();
		folders.addElement("/");
		for (int i = 0; i < entries.size(); i++) {
			Object[] entry = (Object[]) entries.elementAt(i);
			if (isFolder(entry)) {
				folders.addElement(StringUtil.concat((String) entry[9], (String) entry[1], "/"));
			}
		}
		openFolder(open, false, selection);
	}

	public static void cinitclone() {
	}

	public static void clears() {
	}
}
