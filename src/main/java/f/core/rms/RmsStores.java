package f.core.rms;

/**
 * The record stores the program keeps its data in, with a label each.
 */
public final class RmsStores {
	// TODO(ResetRMS)
	public static String[] labels = new String[0];

	public static String storeName(int index) {
		return null;
	}
}
