package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import lib.List;

/**
 * A list of the program's entries, such as the folder bookmarks.
 */
public final class ListScreen extends List {
	/** The screen Back returns to. */
	public Displayable parent;

	public ListScreen(String title) {
		super(title, IMPLICIT);
	}

	public static void show(int titleId, Vector items, Object icons, Object extra, String kind, boolean multiple,
			int selected, boolean back, boolean keep, int limit) {
		// TODO(Main screen)
	}

	/** Inserts text before the first item that sorts after it, ignoring case. */
	public static void insertSorted(Vector items, String text) {
		int i = 0;
		while (i < items.size() && StringUtil.compare(StringUtil.toLower((String) items.elementAt(i)),
				StringUtil.toLower(text), false) <= 0) {
			i++;
		}
		items.insertElementAt(text, i);
	}

	public static void cinitclone() {
	}

	public static void clears() {
	}
}
