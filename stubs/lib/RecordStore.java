package lib;

/**
 * Stand-in for the packaging tool's record store listing: MIDP's listRecordStores, with an empty
 * array where MIDP returns null for no stores.
 */
public final class RecordStore {
	public static String[] listRecordStores() {
		String[] names = javax.microedition.rms.RecordStore.listRecordStores();
		return names != null ? names : new String[0];
	}
}
