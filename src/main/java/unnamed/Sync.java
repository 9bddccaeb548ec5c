package unnamed;

/**
 * Keeping of the settings while a backup is written or restored.
 */
public final class Sync {
	public static void setEnabled(boolean enabled) {
		// TODO(Backup)
	}
}
