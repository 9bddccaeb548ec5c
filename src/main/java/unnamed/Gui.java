package unnamed;

/**
 * What the page cache hands its start-up commands to.
 */
public final class Gui {
	public static void handleCommand(int command) {
		// TODO(Page cache)
	}

	public static void resume() {
		// TODO(Page cache)
	}
}
