/*
 * Tests UnicodeExtraField.parse on ZIP extra-field data built in memory. Each Unicode path or
 * comment field carries a version byte, the CRC-32 of the plain name or comment it stands for, and
 * the UTF-8 text. A field with version 1 and a CRC that matches the plain text passed to parse is
 * taken. A version of 2, or a CRC of other text, leaves that value null, and a field of another ID
 * is passed over.
 */
package app.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;

import org.junit.Test;

public class UnicodeExtraFieldTest {
    private final ByteArrayOutputStream extra = new ByteArrayOutputStream();

    private void shortLE(int value) {
        extra.write(value);
        // Two bytes, low first; write(int) keeps only the low 8 bits of each.
        extra.write(value >> 8);
    }

    /** A Unicode path (0x7075) or comment (0x6375) field for the plain text it stands for. */
    private void field(int id, int version, String plain, String unicode) throws IOException {
        byte[] utf8 = unicode.getBytes("UTF-8");
        CRC32 crc = new CRC32();
        crc.update(plain.getBytes("ISO-8859-1"));
        shortLE(id);
        // Data length: 1 version byte plus 4 CRC bytes plus the UTF-8 bytes.
        shortLE(5 + utf8.length);
        extra.write(version);
        // The CRC-32 goes in as its low half and then its high half, giving four little-endian
        // bytes.
        shortLE((int) crc.getValue());
        shortLE((int) (crc.getValue() >> 16));
        extra.write(utf8);
    }

    private UnicodeExtraField parse(String name, String comment) throws IOException {
        byte[] data = extra.toByteArray();
        return UnicodeExtraField.parse(data, data.length, name, comment);
    }

    @Test
    public void readsThePathAndCommentOfTheirPlainTexts() throws IOException {
        shortLE(0x000a); // another field, passed over
        shortLE(4);
        extra.write(new byte[4]);
        field(0x7075, 1, "caf?/men?.txt", "café/menü.txt");
        field(0x6375, 1, "plain comment", "коммент");
        UnicodeExtraField field = parse("caf?/men?.txt", "plain comment");
        assertEquals("café/menü.txt", field.path);
        assertEquals("коммент", field.comment);
    }

    @Test
    public void aFieldOfAnotherNameOrAnUnknownVersionIsLeftOut() throws IOException {
        field(0x7075, 1, "old name.txt", "ünïcode.txt");
        field(0x6375, 2, "comment", "kommentar");
        // The path field's CRC is of "old name.txt", not the name passed in, and the comment field
        // has version 2, so neither is taken.
        UnicodeExtraField field = parse("new name.txt", "comment");
        assertNull(field.path);
        assertNull(field.comment);

        extra.reset();
        // The reverse case: a path of version 2 is left out, while a version-1 comment whose CRC
        // matches is read.
        field(0x7075, 2, "name.txt", "näme.txt");
        field(0x6375, 1, "comment", "kömment");
        field = parse("name.txt", "comment");
        assertNull(field.path);
        assertEquals("kömment", field.comment);
    }
}
