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

	public final void load(String url) {
		// TODO(Backup)
	}

	public final boolean isModified() {
		// TODO(Page cache)
		return false;
	}

	public final void prepare() {
		// TODO(Page cache)
	}

	public static void cinitclone() {
	}

	public static void clears() {
	}
}
