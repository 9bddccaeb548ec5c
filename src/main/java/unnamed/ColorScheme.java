package unnamed;

/**
 * Class id 17 of Static; it keeps no static state, so there is nothing to set up or reset.
 */
public final class ColorScheme {
	public static void cinitclone() {
	}

	public static void clears() {
	}
}
