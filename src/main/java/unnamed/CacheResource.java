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
	 * the thumbnail (FileBrowser.saveCache, loadImages); it then shows the title. A file that is
	 * not such a page is reported as damaged.
	 */
	public final void load(String url) {
		this.url = url;
		loaded = false;
		if (url.startsWith("open:")) {
			try {
				DataInputStream in = new DataInputStream(
						new ByteArrayInputStream(FileBrowser.readFileBytes(url.substring(url.indexOf(':', 5) + 1))));
				in.readFully(data = new byte[in.readUnsignedByte() << 16 | in.readUnsignedShort()]);
				in = new DataInputStream(new ByteArrayInputStream(data, 11, data.length - 11));
				title = in.readUTF();
				in.readFully(thumbnail = new byte[in.readShort()]);
				loaded = true;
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
