package unnamed;

/**
 * Which file API the device offers: 1 com.motorola.io, 2 Siemens, 3 JSR-75, 5
 * com.motorola.io.file.
 */
public final class Config {
	public static int fileApi;
	/** With fileApi 3, variant 2 lists the roots through MeFileAccess. */
	public static int fileApiVariant;
	/** Escape file URLs before they are opened (StringUtil.convertFileUrl). */
	public static boolean convertFileUrls;
}
