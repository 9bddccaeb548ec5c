package unnamed;

/**
 * File-name settings of the device: nameEncoding stores names as UTF-8 bytes (StringUtil.encodeName),
 * showAllRoots lists roots with long names too.
 */
public final class CacheManager {
	public static boolean nameEncoding;
	public static boolean showAllRoots;

	static {
		Static.regClass(23);
		cinitclone();
	}

	public static void cinitclone() {
		nameEncoding = false;
		showAllRoots = false;
	}

	public static void clears() {
		nameEncoding = false;
		showAllRoots = false;
	}
}
