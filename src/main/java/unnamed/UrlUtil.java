package unnamed;

/**
 * URL helpers.
 */
public final class UrlUtil {
	/**
	 * The url to connect to: without the spaces around it, and with "http://" before a url that
	 * names no scheme, unless relative.
	 */
	public static String resolve(String url, boolean relative) {
		url = url.trim();
		if (!relative && url.indexOf("://") == -1) {
			url = StringUtil.concat("http://", url);
		}
		return url;
	}

	/**
	 * The last part of the url's path, without query and fragment; the host when the path is empty.
	 * For example "http://host/dir/a.txt?x=1" gives "a.txt".
	 */
	public static String titleFromUrl(String url) {
		int end = url.length();
		for (int i = 0; i < end; i++) {
			if (url.charAt(i) == '?' || url.charAt(i) == '#') {
				end = i;
			}
		}
		int start = url.indexOf("://");
		String path = StringUtil.stripSlash(url.substring(start == -1 || start > end ? 0 : start + 3, end));
		return FileBrowser.getFileName(path);
	}

	/**
	 * Appends value in URL query form: letters, digits and "-_.*" stay, a space becomes '+' and
	 * every other UTF-8 byte becomes %XX.
	 */
	public static void appendEncoded(StringBuffer buffer, String value) {
		byte[] bytes = App.utf8Bytes(value);
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xff;
			if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || "-_.*".indexOf(b) != -1) {
				buffer.append((char) b);
			} else if (b == ' ') {
				buffer.append('+');
			} else {
				buffer.append('%').append(Character.forDigit(b >> 4, 16)).append(Character.forDigit(b & 15, 16));
			}
		}
	}
}
