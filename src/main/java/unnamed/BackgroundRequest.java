package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;

/**
 * A download that runs on its own thread: a url fetched into a folder the user picks, or a page
 * saved into a folder. While a url is fetched, the request is the tab's (Tab.cancel, bytesLoaded,
 * isDone) and the tab holds its connection.
 */
public final class BackgroundRequest implements Runnable {
	/** The url to fetch; null when a page is saved. */
	private final String url;
	private final CacheResource page;
	/** Where the file goes; null until the user has picked it. */
	private String folder;
	/** The browsing tab whose connection the download uses. */
	private Tab tab;
	private InputStream in;
	/** Bytes written so far. */
	long loaded;
	/** Set by cancel; the download stops after the chunk it reads. */
	boolean cancelled;

	public BackgroundRequest(String url) {
		this.url = url;
		this.page = null;
	}

	/**
	 * Saves page into folder. The query is what the web engine asks its server for a page to keep;
	 * that engine is not part of this program, and the page's own data is saved.
	 */
	public BackgroundRequest(CacheResource page, String folder, String query) {
		this.url = null;
		this.page = page;
		this.folder = folder;
	}

	public final void start() {
		App.startThread(this);
	}

	public final void run() {
		if (url == null) {
			FileBrowser.saveCache(page, folder, true, null);
		} else if (folder == null) {
			connect();
		} else {
			download();
		}
	}

	/**
	 * Learns the url's type from a first request without body, opens the download with
	 * FileBrowser.connectTo (which suggests a folder for the type) and shows the folder picker.
	 */
	private void connect() {
		tab = TabManager.get(TabManager.current);
		tab.cancel(true);
		tab.request = this;
		try {
			ContentConnection probe = (ContentConnection) App.openConnection(UrlUtil.resolve(url, false));
			tab.setConnection(probe);
			if (probe instanceof HttpConnection) {
				((HttpConnection) probe).setRequestMethod(HttpConnection.HEAD);
			}
			// connectTo closes the probe and opens the download
			if (FileBrowser.connectTo(tab, url, probe.getType())) {
				in = tab.getConnection().openInputStream();
				Tab picker = new Tab(tab, 0, Tab.PICK_DOWNLOAD_FOLDER);
				picker.request = this;
				picker.pick(14, null);
				return;
			}
		} catch (Throwable e) {
			FileBrowser.reportError(e);
		}
		end();
	}

	/** Goes on with the download into the folder the user picked. */
	final void saveTo(String folder) {
		this.folder = folder;
		start();
	}

	/** Writes the response into folder under the url's name; a failed or cancelled one leaves no file. */
	private void download() {
		String name = FileBrowser.normalizeName(UrlUtil.titleFromUrl(UrlUtil.resolve(url, false)), 0, false);
		FileHandle file = null;
		OutputStream out = null;
		boolean saved = false;
		try {
			file = (FileHandle) FileConnections.open(folder, name);
			if (file.exists()) {
				file.truncate(0L);
			} else {
				// creates the file
				file.create();
			}
			out = file.openOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1 && !cancelled) {
				out.write(buffer, 0, count);
				loaded += count;
			}
			saved = !cancelled;
		} catch (Throwable e) {
			if (!cancelled) {
				FileBrowser.reportError(e);
			}
		} finally {
			App.closeQuietly(out);
			if (!saved && file != null) {
				try {
					// deletes the file
					file.delete();
				} catch (Throwable e) {
				}
			}
			App.closeQuietly(file);
			end();
		}
		if (saved) {
			MainScreen.alert(1000, App.text(0), name, 3);
		}
	}

	/**
	 * Stops the download: at once while its folder is being picked, else after the chunk being read
	 * (its stream cannot be closed while another thread reads it); its file is deleted.
	 */
	final void cancel() {
		cancelled = true;
		if (folder == null) {
			end();
		}
	}

	/** Closes the connection and lets the tab go, unless a newer request has it. */
	private void end() {
		App.closeQuietly(in);
		if (tab.request == this) {
			FileBrowser.closeConnection(tab);
			tab.request = null;
		}
	}
}
