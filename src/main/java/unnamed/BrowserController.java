package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Starts, resumes, pauses and ends the file manager for the Browser MIDlet.
 */
public final class BrowserController {
	/** The screen shown when the program was paused. */
	private static Displayable shown;

	static {
		Static.regClass(28);
		cinitclone();
	}

	/**
	 * A MIDlet seen before gets back the screen it showed. A new one starts the program: the
	 * registered classes are reset, the settings and lists kept in RMS are read, one tab is opened,
	 * the storage roots are listed and, with the cache enabled, the page cache reads its index.
	 */
	public static void start(MIDlet midlet, Display display) {
		if (midlet == App.midlet) {
			App.paused = false;
			App.show(shown != null ? shown : MainScreen.instance);
			return;
		}
		if (App.midlet != null) {
			new Static().reset();
		}
		App.midlet = midlet;
		App.display = display;
		Config.fileApi = 3;
		App.readSettings();
		MainScreen screen = new MainScreen();
		TabManager.open();
		screen.currentTab = TabManager.get(TabManager.current);
		if (!App.bookmarks.entries.isEmpty()) {
			App.rebuildBookmarkIndex();
		}
		App.browsers[0] = new FileBrowser();
		App.show(screen);
		App.fileBrowser().refresh();
		if (Core.cacheEnabled) {
			Core.refreshState();
			PageCacheWorker.instance = new PageCacheWorker(0);
		}
	}

	public static void pause() {
		App.paused = true;
		shown = App.display.getCurrent();
	}

	/**
	 * Ends the program: keeps the settings, writes back and releases the mounted archives, deletes
	 * the temp files still registered and ends the MIDlet.
	 */
	public static void exit() {
		App.saveSettings();
		try {
			FileOpener.unmountAll();
		} catch (Exception e) {
			MainScreen.error(e.getMessage());
		}
		FileConnections.deleteTempFiles();
		App.midlet.notifyDestroyed();
	}

	public static void cinitclone() {
		App.cinitclone();
		shown = null;
	}

	public static void clears() {
		App.clears();
		shown = null;
	}
}
