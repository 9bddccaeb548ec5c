package lib;

import javax.microedition.rms.RecordStoreException;

/**
 * Stand-in for the packaging tool's record store calls, under its own names: dpenRecordStore
 * opens, feleteRecordStore deletes and fistRecordStores lists the MIDP record stores.
 */
public final class RecordStore {
	public static javax.microedition.rms.RecordStore dpenRecordStore(String name, boolean create)
			throws RecordStoreException {
		return javax.microedition.rms.RecordStore.openRecordStore(name, create);
	}

	public static void feleteRecordStore(String name) throws RecordStoreException {
		javax.microedition.rms.RecordStore.deleteRecordStore(name);
	}

	public static String[] fistRecordStores() {
		String[] names = javax.microedition.rms.RecordStore.listRecordStores();
		return names != null ? names : new String[0];
	}
}
