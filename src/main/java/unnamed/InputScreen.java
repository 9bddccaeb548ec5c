package unnamed;

/**
 * Class id 25 of Static; it keeps no static state, so there is nothing to set up or reset.
 */
public final class InputScreen {
	public static void cinitclone() {
	}

	public static void clears() {
	}
}
