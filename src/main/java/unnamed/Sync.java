package unnamed;

/**
 * Keeping of the settings while a backup is written or restored: turned off, App keeps nothing in
 * RMS while that backup (operation 36) or restore (37) runs, so the stores never hold a state
 * that is half gathered or half restored. The backup and the restore turn it on again when they
 * end; one that failed holds nothing back once it has ended.
 */
public final class Sync {
	private static boolean enabled = true;

	public static void setEnabled(boolean enabled) {
		Sync.enabled = enabled;
	}

	/** Whether App may keep its settings in RMS now. */
	static boolean isEnabled() {
		return enabled || FileBrowser.operation != 36 && FileBrowser.operation != 37;
	}
}
