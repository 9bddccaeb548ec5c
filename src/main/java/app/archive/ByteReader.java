package app.archive;

import java.io.IOException;

/**
 * Reads little-endian values, as ZIP extra fields hold them, from a byte array.
 */
public final class ByteReader {
    private final byte[] data;
    private int position;

    public ByteReader(byte[] data) {
        this.data = data;
    }

    public final int readByte() throws IOException {
        if (position >= data.length) {
            throw new IOException("EOF");
        }
        return data[position++] & 0xff;
    }

    public final int readShort() throws IOException {
        return readByte() | readByte() << 8;
    }

    public final int readInt() throws IOException {
        return readShort() | readShort() << 16;
    }

    /** Returns null when fewer than length bytes are left. */
    public final byte[] readBytes(int length) {
        if (length < 0 || position + length > data.length) {
            return null;
        }
        byte[] bytes = new byte[length];
        System.arraycopy(data, position, bytes, 0, length);
        position += length;
        return bytes;
    }

    public final void skip(int length) {
        position += length;
    }
}
