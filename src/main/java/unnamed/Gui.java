package unnamed;

/**
 * What the page cache hands its start-up commands to: the current tab of the main screen.
 */
public final class Gui {
	/** Runs command on the current tab. */
	public static void handleCommand(int command) {
		Tab.dispatch(App.action(command));
	}

	/** The cache is ready: the main screen is drawn anew. */
	public static void resume() {
		MainScreen.instance.repaint();
	}
}
