/*
 * Computes a CRC-32 checksum with the reflected polynomial 0xedb88320, fed in pieces through
 * update and read through getValue. The 256-entry lookup table is shared by all instances and
 * built when the class loads; after clears, update fails until cinitclone rebuilds it.
 */
package unnamed;

public final class Crc32 {
    static {
        Static.regClass(18);
        cinitclone();
    }

    private int crc = 0;

    public final long getValue() {
        return crc & 0xffffffffL;
    }

    public final void reset() {
        this.crc = 0;
    }

    public final void update(byte[] b, int off, int len) {
        // The field holds the finished, inverted form, so a reset value of 0 starts the register
        // at all ones.
        int crc = ~this.crc;
        while (--len >= 0) {
            crc = crcTable[(crc ^ b[off++]) & 0xff] ^ (crc >>> 8);
        }
        this.crc = ~crc;
    }

    public final void update(byte[] b) {
        update(b, 0, b.length);
    }

    private static int[] crcTable;

    public static void cinitclone() {
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) {
            int c = i;
            int k = 8;
            while (--k >= 0) {
                if ((c & 1) != 0) {
                    c = 0xedb88320 ^ (c >>> 1);
                } else {
                    c = c >>> 1;
                }
            }
            table[i] = c;
        }
        crcTable = table;
    }

    public static void clears() {
        crcTable = null;
    }
}
