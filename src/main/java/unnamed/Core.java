package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;

/**
 * Settings and services of the page cache. Core is no class of the Static registry, so its
 * settings are kept when a new MIDlet instance resets the program.
 */
public final class Core {
	/** Folder of the cache, as "c/cache/" (with the closing slash). */
	public static String cacheDir = "";
	/** Whether cacheDir was found on the card when the state was last refreshed. */
	public static boolean cacheDirExists;
	/** Off by default: the program then creates no cache worker and no cache folder. */
	public static boolean cacheEnabled;
	/** Keys are also compared through normalizeKey. */
	public static boolean strictCacheKeys;
	/** 0 limits the cache by maxCacheKb, 1 by maxCacheEntries; other values never evict. */
	public static int cacheLimitMode;
	public static long maxCacheKb = 512;
	public static int maxCacheEntries = 100;
	/** History items kept by the cache; at least 1. */
	public static int maxHistory = 20;

	/** Runs task on a thread of its own. */
	public static void start(Runnable task) {
		App.startThread(task);
	}

	/** The mime field as a cache file holds it: UTF-8, after the two-byte count storePage writes. */
	public static byte[] encode(String text) {
		return App.utf8Bytes(text);
	}

	/** Reads what encode gave, with the two-byte length before it. */
	public static String readEncoded(DataInputStream in) throws IOException {
		byte[] bytes = new byte[in.readUnsignedShort()];
		in.readFully(bytes);
		return new String(bytes, "UTF-8");
	}

	/**
	 * The key of a url that strict keys compare: without its scheme and a leading "www." of the
	 * host, so "http://www.a.org/x" and "https://a.org/x" are one page.
	 */
	public static String normalizeKey(String key) {
		int start = key.indexOf("://");
		start = start == -1 ? 0 : start + 3;
		if (key.startsWith("www.", start)) {
			start += 4;
		}
		return key.substring(start);
	}

	/** Drops the null elements of list, keeping the order of the others. */
	public static void compact(Vector list) {
		for (int i = list.size(); --i >= 0;) {
			if (list.elementAt(i) == null) {
				list.removeElementAt(i);
			}
		}
	}

	/** Notes whether the folder of an enabled cache is on the card. */
	public static void refreshState() {
		FileHandle folder = null;
		try {
			cacheDirExists = cacheEnabled
					&& (folder = FileConnections.openFile(StringUtil.join("file:///", cacheDir), Connector.READ)).exists();
		} catch (Exception e) {
			cacheDirExists = false;
		} finally {
			App.closeQuietly(folder);
		}
	}
}
