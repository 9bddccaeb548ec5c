package unnamed;

/**
 * URL keys of the page cache.
 */
public final class Urls {
	/**
	 * The cache key of url: no fragment, scheme and host in lower case, "/" as the path of a bare
	 * host. null and "null", the cache files' empty field, give "".
	 */
	public static String canonicalize(String url) {
		if (url == null || url.equals("null")) {
			return "";
		}
		url = url.trim();
		int hash = url.indexOf('#');
		if (hash != -1) {
			url = url.substring(0, hash);
		}
		int scheme = url.indexOf("://");
		if (scheme == -1) {
			return url;
		}
		int end = scheme + 3;
		while (end < url.length() && url.charAt(end) != '/' && url.charAt(end) != '?') {
			end++;
		}
		String rest = url.substring(end);
		return StringUtil.concat(url.substring(0, end).toLowerCase(), rest.startsWith("/") ? "" : "/", rest);
	}
}
