package app.archive;

import java.io.UnsupportedEncodingException;

/**
 * Text to bytes as archive headers store names.
 */
public final class ArchiveCrypto {
    /** UTF-8 bytes with utf8 set, else one byte per char. */
    public static final byte[] toBytes(boolean utf8, String text) {
        if (utf8) {
            try {
                return text.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
        }
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < bytes.length; ++i) {
            bytes[i] = (byte) text.charAt(i);
        }
        return bytes;
    }

    public static final boolean isAscii(String text) {
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) > 127) {
                return false;
            }
        }
        return true;
    }
}
