/*
 * Tests RecordCache against the emulator's record stores. Values are written through one instance
 * and read back through a second instance that has the same store name, so the checks see what
 * reached the store and not what one object holds in memory. The emulator is started once for the
 * class, on a fresh card.
 */
package app.archive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Emulator;

/** RecordCache on MicroEmulator's RMS, with the example MIDlet running on an empty card. */
public class RecordCacheTest {
    @BeforeClass
    public static void startEmulator() throws Exception {
        Emulator.newCard();
        Emulator.start("example.TarExample");
    }

    @Test
    public void keepsBytesTextAndNumbersInTheStoreWhenReopened() throws Exception {
        RecordCache cache = new RecordCache("settings");
        cache.putBytes("raw", new byte[] {1, 2, 3});
        cache.putString("title", "Zürich notes");
        cache.putInt("count", -7);
        cache.putLong("stamp", 1L << 40);
        cache.putString("gone", "soon");
        assertTrue(cache.remove("gone"));
        // Rewriting count after a removal must replace the old value and not add a second key: the
        // reopened store holds four keys, raw, title, count and stamp, and count reads 8.
        cache.putInt("count", 8);

        RecordCache reopened = new RecordCache("settings");
        assertEquals(4, reopened.size());
        assertArrayEquals(new byte[] {1, 2, 3}, reopened.getBytes("raw"));
        assertEquals("Zürich notes", reopened.getString("title"));
        assertEquals(8, reopened.getInt("count"));
        assertEquals(1L << 40, reopened.getLong("stamp"));
        assertFalse(reopened.contains("gone"));
        // After removal, a string key reads as null, and a key that never existed reads as 0
        // through getInt.
        assertNull(reopened.getString("gone"));
        assertEquals(0, reopened.getInt("missing"));
    }

    @Test
    public void findsAKeyIgnoringCase() throws Exception {
        RecordCache cache = new RecordCache("case");
        cache.putInt("Volume", 3);
        cache.putInt("VOLUME", 5);
        assertEquals(1, cache.size());
        assertTrue(cache.contains("vOlUmE"));
        // A new instance read with a third spelling gives 5, so the second put replaced the first
        // under one key.
        assertEquals(5, new RecordCache("case").getInt("volume"));
    }
}
