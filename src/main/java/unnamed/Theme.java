package unnamed;

/**
 * The files a theme folder holds.
 */
public final class Theme {
	// TODO(Backup)
	public static String[] fileNames = new String[0];
}
