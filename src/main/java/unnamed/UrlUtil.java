package unnamed;

/**
 * URL helpers.
 */
public final class UrlUtil {
	public static String resolve(String url, boolean relative) {
		// TODO(Downloads)
		return url;
	}

	public static String titleFromUrl(String url) {
		// TODO(Downloads)
		return url;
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
