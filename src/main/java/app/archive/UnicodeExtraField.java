package app.archive;

import java.io.IOException;

import unnamed.Crc32;

/** Extra field containing Unicode strings. */
public final class UnicodeExtraField {
    /** File Unicode path (decoded from UTF-8). */
    public final String path;

    /** File Unicode comment (decoded from UTF-8). */
    public final String comment;

    /**
     * Parses the extra fields and reads the Unicode path and comment (decoded
     * from UTF-8). If a field is missing, of an unknown version or does not
     * match the original value, the corresponding string is <code>null</code>.
     * @param data data containing the Unicode strings to be read.
     * @param length length in bytes of the data to be read.
     * @param name original name of the entry (used for validation).
     * @param comment original comment of the entry (used for validation).
     * @return Unicode archive entry attribute parsed from ZIP stream.
     * @throws IOException if an I/O error occurred.
     */
    public static final UnicodeExtraField parse(byte[] data, int length,
                                                String name, String comment)
            throws IOException {
        String path = null;
        String nameComment = null;
        int fieldSize;
        int remainingLength = length;
        // Each record is a 2-byte ID, a 2-byte size and then size bytes of data. remainingLength
        // counts down across all of them.
        ByteReader reader = new ByteReader(data);
        do {
            // When fewer than 2 bytes remain, the ID or size becomes 0, so a truncated tail is not
            // read as a field.
            int id = remainingLength >= 2 ? reader.readShort() : 0;
            remainingLength -= 2;
            fieldSize = remainingLength >= 2 ? reader.readShort() : 0;
            remainingLength -= 2;
            // A size of 0 reads no payload; the loop moves on to the next header, or stops once
            // remainingLength is no longer positive.
            if (fieldSize > 0) {
                remainingLength -= fieldSize;
                switch (id) {
                    // Unicode path extra field
                    case 0x7075:
                        path = readUnicodeField(reader, fieldSize, name);
                        break;
                    // Unicode comment extra field
                    case 0x6375:
                        nameComment = readUnicodeField(reader, fieldSize,
                                                             comment);
                        break;
                    default:
                        reader.skip(fieldSize);
                }
            }
        } while (remainingLength > 0);
        return new UnicodeExtraField(path, nameComment);
    }

    /** Constructor. */
    private UnicodeExtraField(String path, String comment) {
        this.path = path;
        this.comment = comment;
    }

    /**
     * Reads a Unicode extra field. Only version 1 is read: the CRC-32 stored
     * in the field is checked against the one of the original value, then the
     * UTF-8 data are decoded. Fields of other versions are skipped.
     * @param reader input stream to read data from.
     * @param byteLength length in bytes of data to be read.
     * @param originalValue original string (which can be <code>null</code>).
     * @return new Unicode decoded string or <code>null</code>.
     * @throws IOException if an I/O error occurred.
     */
    private static final String readUnicodeField(ByteReader reader,
                                                 int byteLength,
                                                 String originalValue)
            throws IOException {
        // The first payload byte is the version. For example, a 10-byte field holds 1 version
        // byte, 4 CRC bytes and 5 bytes of UTF-8 text.
        --byteLength;
        // When the version is 1 but fewer than 4 bytes are left, the field falls through to the
        // skip below.
        if (reader.readByte() == 1 && byteLength >= 4) {
            int crc32 = reader.readInt();
            byteLength -= 4;
            byte[] data = reader.readBytes(byteLength);
            if (data == null) { return null; }
            Crc32 crc = new Crc32();
            // A null original value leaves the CRC at its initial state, as for empty data.
            if (originalValue != null) {
                crc.update(ArchiveCrypto.toBytes(
                        !ArchiveCrypto.isAscii(originalValue), originalValue));
            }
            // The stored CRC is masked to an unsigned value before it is compared with the long
            // checksum. A mismatch means the field describes a different name, so it is ignored.
            if (crc.getValue() != (crc32 & 0xffffffffL)) { return null; }
            return new String(data, "UTF-8");
        }
        // Unknown Unicode extra field version.
        reader.skip(byteLength);
        return null;
    }
}
