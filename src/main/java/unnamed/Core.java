package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * Settings and services of the page cache.
 */
public final class Core {
	public static String cacheDir;
	public static boolean cacheDirExists;
	public static boolean cacheEnabled;
	public static boolean strictCacheKeys;
	public static int cacheLimitMode;
	public static long maxCacheKb;
	public static int maxCacheEntries;
	public static int maxHistory;

	public static void start(Runnable task) {
		// TODO(Page cache)
	}

	public static byte[] encode(String text) {
		// TODO(Page cache)
		return new byte[0];
	}

	public static String readEncoded(DataInputStream in) {
		// TODO(Page cache)
		return null;
	}

	public static String normalizeKey(String key) {
		// TODO(Page cache)
		return key;
	}

	public static void compact(Vector list) {
		// TODO(Page cache)
	}

	public static void refreshState() {
		// TODO(Page cache)
	}
}
