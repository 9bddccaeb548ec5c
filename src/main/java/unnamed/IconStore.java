package unnamed;

/**
 * Class id 6 of Static; it keeps no static state, so there is nothing to set up or reset.
 */
public final class IconStore {
	public static void cinitclone() {
	}

	public static void clears() {
	}
}
