package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * A page: what the web engine loaded for a url, as the page cache and the saved pages keep it.
 * The engine itself is not part of this program; this holds what its callers read.
 */
public final class CacheResource {
	public String url;
	public String title;
	public byte[] data;
	public byte[] thumbnail;
	public boolean loaded;
	public String mime;
	public String location;
	public String visitedUrl;
	public String visitedLocation;
	public int scrollPosition;
	public String formData;
	public boolean posted;
	public boolean fromCache;
	/** The data the page cache last wrote of this page. */
	private byte[] stored;

	/**
	 * Loads url. The stand-in reads only saved pages, "open:0:" and the file's path: a 3-byte
	 * length and the page data, which from its byte 11 on holds the UTF title, a short length and
	 * the thumbnail (FileBrowser.saveCache, loadSavedPages); in a page cache file ("opm*.omc") the mime,
	 * url and location that PageCacheWorker.storePage writes come first. Once the whole page is
	 * read, its fields are set and its title shown; with the cache on, a saved page goes into the
	 * page cache, as the engine stores a page it loaded. A file that is not such a page is reported
	 * as damaged, and the page stays as it was.
	 */
	public final void load(String url) {
		if (url.startsWith("open:")) {
			try {
				String path = url.substring(url.indexOf(':', 5) + 1);
				String name = StringUtil.toLower(FileBrowser.getFileName(path));
				boolean cached = name.startsWith("opm") && name.endsWith(".omc");
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(FileBrowser.readFileBytes(path)));
				if (cached) {
					in.skipBytes(in.readUnsignedShort());
					in.readUTF();
					in.readUTF();
				}
				byte[] page = new byte[in.readUnsignedByte() << 16 | in.readUnsignedShort()];
				in.readFully(page);
				in = new DataInputStream(new ByteArrayInputStream(page, 11, page.length - 11));
				String pageTitle = in.readUTF();
				byte[] image = new byte[in.readShort()];
				in.readFully(image);
				this.url = url;
				data = page;
				title = pageTitle;
				thumbnail = image;
				loaded = true;
				if (!cached && Core.cacheEnabled && PageCacheWorker.instance != null) {
					PageCacheWorker.instance.scheduleStore(this);
				}
				MainScreen.alert(-1, App.text(148), title, 0);
			} catch (Exception e) {
				MainScreen.error(App.text(667));
			}
		}
	}

	/** Whether data is not what the page cache last wrote of this page. */
	public final boolean isModified() {
		return data != stored;
	}

	/** Readies the page to be written to the cache: no data is an empty page. */
	public final void prepare() {
		if (data == null) {
			data = new byte[0];
		}
		stored = data;
	}

	public static void cinitclone() {
	}

	public static void clears() {
	}
}
