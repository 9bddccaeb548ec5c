package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * A list of the program's entries, such as the folder bookmarks.
 */
public final class ListScreen extends List {
	/** The screen Back returns to. */
	public Displayable parent;
	/** The picking task whose rows the list shows, or null. */
	public Tab task;

	public ListScreen(String title) {
		super(title, IMPLICIT);
	}

	/**
	 * Shows items under title titleId, with the entry at selected under the cursor. Back returns
	 * to MainScreen. The list of kind "m" (the folder bookmarks) has their commands.
	 */
	public static void show(int titleId, Vector items, Object icons, Object extra, String kind, boolean multiple,
			int selected, boolean back, boolean keep, int limit) {
		ListScreen list = new ListScreen(App.text(titleId));
		for (int i = 0; i < items.size(); i++) {
			list.append((String) items.elementAt(i), null);
		}
		if (selected >= 0 && selected < items.size()) {
			list.setSelectedIndex(selected, true);
		}
		if ("m".equals(kind)) {
			for (int i = MainScreen.NEW_BOOKMARK; i <= MainScreen.REMOVE_ALL_BOOKMARKS; i++) {
				list.addCommand(MainScreen.commands[i]);
			}
		}
		if (back) {
			list.addCommand(MainScreen.commands[MainScreen.BACK]);
		}
		list.parent = MainScreen.instance;
		list.setCommandListener(MainScreen.instance);
		App.show(list);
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
