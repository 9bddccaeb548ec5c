package unnamed;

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

	public final void load(String url) {
		// TODO(Backup)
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
