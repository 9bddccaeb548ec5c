/*
 * Converts ints and longs to and from big-endian byte arrays, most significant byte first.
 */
package app.archive;

/**
 * Numbers as big-endian bytes.
 */
public final class Codec {
    /** A missing or short array reads as 0. */
    public static final int toInt(byte[] bytes) {
        return (int) toLong(bytes, 4);
    }

    public static final long toLong(byte[] bytes) {
        return toLong(bytes, 8);
    }

    private static long toLong(byte[] bytes, int size) {
        // Only the first size bytes are read, so {1, 2, 3, 4, 5} read as an int gives 0x01020304.
        if (bytes == null || bytes.length < size) {
            return 0;
        }
        long value = 0;
        for (int i = 0; i < size; ++i) {
            value = value << 8 | (bytes[i] & 0xff);
        }
        return value;
    }

    public static final byte[] fromInt(int value) {
        return fromLong(value, 4);
    }

    public static final byte[] fromLong(long value) {
        return fromLong(value, 8);
    }

    private static byte[] fromLong(long value, int size) {
        byte[] bytes = new byte[size];
        for (int i = size - 1; i >= 0; --i) {
            // Filled from the last byte backward, each step taking the low eight bits of value.
            bytes[i] = (byte) value;
            value >>= 8;
        }
        return bytes;
    }
}
