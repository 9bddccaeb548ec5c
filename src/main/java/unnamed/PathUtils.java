package unnamed;

/**
 * Path joining.
 */
public final class PathUtils {
	static {
		Static.regClass(10);
		cinitclone();
	}

	/** Joins a folder and a name with exactly one slash between them. */
	public static String joinPath(String dir, String name) {
		if (StringUtil.isEmpty(dir)) {
			return name;
		}
		if (name != null && name.startsWith("/")) {
			name = name.substring(1);
		}
		return StringUtil.concat(StringUtil.ensureSlash(dir), name);
	}

	public static void cinitclone() {
	}

	public static void clears() {
	}
}
