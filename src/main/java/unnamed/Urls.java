package unnamed;

/**
 * URL keys of the page cache.
 */
public final class Urls {
	public static String canonicalize(String url) {
		// TODO(Page cache)
		return url;
	}
}
