package unnamed;

import java.util.Vector;

/**
 * Writes the bookmarks as an HTML page, or reads them back from one. Each bookmark is a link whose
 * data-type and data-folder attributes hold its type and folder, so that importing the page gives
 * the same entries; a link without them comes in as a bookmark of the top folder.
 */
public final class Exporter implements Runnable {
	/** What the page holds: 1 what App's export flags choose, any other kind the bookmarks alone. */
	public int kind;
	private int operation;
	/** The entities that escape writes, in the order of the characters "&<>\"". */
	private static final String[] ENTITIES = {"&amp;", "&lt;", "&gt;", "&quot;"};

	/** 27 writes FileBrowser's path, 28 imports the selected page; each on a thread of its own. */
	public final void start(int operation) {
		this.operation = operation;
		App.startThread(this);
	}

	public final void run() {
		FileBrowser browser = App.fileBrowser();
		try {
			if (operation == 27) {
				String path = browser.getPath();
				FileBrowser.writeBytes(path, App.utf8Bytes(page()));
				Tab tab = MainScreen.instance.currentTab;
				tab.labels[tab.index] = FileBrowser.getFileName(path);
				// forgets the target the user agreed to overwrite, which a later job would delete
				browser.reset();
				browser.refresh();
			} else {
				importPage(new String(FileBrowser.readFileBytes(StringUtil.concat(browser.getCurrentPath(),
						browser.selectedName)), "UTF-8"));
			}
		} catch (Exception e) {
			MainScreen.error(e.toString());
		}
	}

	/** The page: the bookmarks and, when the flags choose them, the folder bookmarks. */
	private String page() {
		StringBuffer page = new StringBuffer("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>");
		escape(page, App.text(211)).append("</title></head><body>\n");
		if (kind != 1 || App.exportBookmarks) {
			escape(page.append("<h1>"), App.text(211)).append("</h1>\n<ul>\n");
			Vector entries = App.bookmarks.entries;
			for (int i = 0; i < entries.size(); i++) {
				Object[] entry = (Object[]) entries.elementAt(i);
				escape(page.append("<li><a href=\""), (String) entry[0]).append("\" data-type=\"")
						.append(App.bookmarkType(entry)).append("\" data-folder=\"");
				escape(page, (String) entry[9]).append("\">");
				escape(page, (String) entry[1]).append("</a></li>\n");
			}
			page.append("</ul>\n");
		}
		if (kind == 1 && App.exportExtras) {
			escape(page.append("<h1>"), App.text(598)).append("</h1>\n<ul>\n");
			for (int i = 0; i < App.folderBookmarks.size(); i++) {
				escape(page.append("<li>"), (String) App.folderBookmarks.elementAt(i)).append("</li>\n");
			}
			page.append("</ul>\n");
		}
		return page.append("</body></html>\n").toString();
	}

	/** Adds the links of the page that the bookmarks lack, and tells how many came in. */
	private static void importPage(String page) {
		String lower = StringUtil.toLower(page);
		int added = 0;
		int skipped = 0;
		for (int at = lower.indexOf("<a "); at != -1; at = lower.indexOf("<a ", at + 1)) {
			int close = lower.indexOf('>', at);
			int end = lower.indexOf("</a>", close);
			if (close == -1 || end == -1) {
				break;
			}
			String tag = page.substring(at, close);
			Object[] entry = new Object[10];
			if ((entry[0] = attribute(tag, "href")) == null) {
				continue;
			}
			entry[1] = unescape(page.substring(close + 1, end).trim());
			entry[3] = new Integer(StringUtil.parseInt(attribute(tag, "data-type"), 8));
			entry[9] = attribute(tag, "data-folder") == null ? "/" : attribute(tag, "data-folder");
			if (Bookmarks.isFolder(entry)
					? Bookmarks.containsFolder(App.bookmarks.entries, (String) entry[1], (String) entry[9])
					: !Bookmarks.find(App.bookmarks.entries, entry, -1).isEmpty()) {
				skipped++;
			} else {
				App.bookmarks.add(entry);
				added++;
			}
		}
		Bookmarks.sort(App.bookmarks.entries, false);
		App.rebuildBookmarkIndex();
		MainScreen.alert(3000, App.text(211), StringUtil.join(App.text(932), String.valueOf(added), "\n",
				App.text(933), String.valueOf(skipped)), 0);
	}

	/** The value of the attribute name="..." of tag, or null. */
	private static String attribute(String tag, String name) {
		int at = StringUtil.toLower(tag).indexOf(StringUtil.concat(" ", name, "=\""));
		if (at == -1) {
			return null;
		}
		at += name.length() + 3;
		return unescape(tag.substring(at, tag.indexOf('"', at)));
	}

	private static StringBuffer escape(StringBuffer page, String text) {
		text = StringUtil.nonNull(text);
		for (int i = 0; i < text.length(); i++) {
			int k = "&<>\"".indexOf(text.charAt(i));
			if (k == -1) {
				page.append(text.charAt(i));
			} else {
				page.append(ENTITIES[k]);
			}
		}
		return page;
	}

	private static String unescape(String text) {
		StringBuffer plain = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			int k = 0;
			while (k < ENTITIES.length && !text.startsWith(ENTITIES[k], i)) {
				k++;
			}
			if (k < ENTITIES.length) {
				plain.append("&<>\"".charAt(k));
				i += ENTITIES[k].length() - 1;
			} else {
				plain.append(text.charAt(i));
			}
		}
		return plain.toString();
	}
}
