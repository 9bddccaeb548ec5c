package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * String, path, date, size and byte-encoding helpers shared by the whole program.
 */
public final class StringUtil {
    private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * Characters 0x80..0xBF of cp1251; 0xC0..0xFF are U+0410..U+044F in order.
     */
    private static final String CP1251 = "\u0402\u0403\u201a\u0453\u201e\u2026\u2020\u2021\u20ac\u2030\u0409\u2039\u040a\u040c\u040b\u040f"
            + "\u0452\u2018\u2019\u201c\u201d\u2022\u2013\u2014\u0098\u2122\u0459\u203a\u045a\u045c\u045b\u045f"
            + "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407"
            + "\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457";

    /** Joins the parts; null parts count as empty. */
    public static String concat(String... parts) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != null) {
                text.append(parts[i]);
            }
        }
        return text.toString();
    }

    public static String join(String... parts) {
        return concat(parts);
    }

    public static String toLower(String text) {
        return text == null ? null : text.toLowerCase();
    }

    public static String nonNull(String text) {
        return text == null ? "" : text;
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean notEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean endsWithSlash(String path) {
        return path != null && path.endsWith("/");
    }

    public static String ensureSlash(String path) {
        return endsWithSlash(path) ? path : concat(path, "/");
    }

    public static String stripSlash(String path) {
        return endsWithSlash(path) ? path.substring(0, path.length() - 1) : path;
    }

    public static boolean hasChar(String text, char c) {
        return text != null && text.indexOf(c) != -1;
    }

    /**
     * Turns a path or file URL into the form "c/dir/name": the "file://" prefix and leading
     * slashes go, backslashes become slashes and repeated slashes collapse.
     */
    public static String normalizePath(String path) {
        if (path == null) {
            return null;
        }
        if (path.startsWith("file://")) {
            path = path.substring(7);
        }
        StringBuffer text = new StringBuffer(path.length());
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i) == '\\' ? '/' : path.charAt(i);
            if (c != '/' || text.length() > 0 && text.charAt(text.length() - 1) != '/') {
                text.append(c);
            }
        }
        return text.toString();
    }

    /**
     * Escapes the characters a file URL cannot hold as %XX of their UTF-8 bytes; the scheme, the
     * slashes and plain ASCII letters stay.
     */
    public static String convertFileUrl(String url) {
        String prefix = url.startsWith("file:///") ? "file:///" : "";
        byte[] bytes = App.utf8Bytes(url.substring(prefix.length()));
        StringBuffer text = new StringBuffer(prefix);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            if (b > 32 && b < 127 && "%#?\"<>`{}|^[]\\".indexOf(b) == -1) {
                text.append((char) b);
            } else {
                text.append('%').append(Character.forDigit(b >> 4, 16)).append(Character.forDigit(b & 15, 16));
            }
        }
        return text.toString();
    }

    /**
     * Result 1, 0 or -1 as a compares after, equal to or before b. With natural set, runs of
     * digits compare by value, so "file2" comes before "file10".
     */
    public static int compare(String a, String b, boolean natural) {
        int i = 0;
        int k = 0;
        while (i < a.length() && k < b.length()) {
            char ca = a.charAt(i);
            char cb = b.charAt(k);
            if (natural && isDigit(ca) && isDigit(cb)) {
                int endA = i;
                int endB = k;
                while (endA < a.length() && isDigit(a.charAt(endA))) {
                    endA++;
                }
                while (endB < b.length() && isDigit(b.charAt(endB))) {
                    endB++;
                }
                long na = parseLong(a.substring(i, endA), 0L);
                long nb = parseLong(b.substring(k, endB), 0L);
                if (na != nb) {
                    return na > nb ? 1 : -1;
                }
                i = endA;
                k = endB;
                continue;
            }
            if (ca != cb) {
                return ca > cb ? 1 : -1;
            }
            i++;
            k++;
        }
        int rest = (a.length() - i) - (b.length() - k);
        return rest > 0 ? 1 : rest < 0 ? -1 : 0;
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    public static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    public static long parseLong(String text, long fallback) {
        try {
            return Long.parseLong(text.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Splits text at sep. A separator at the very end opens no further part. With count above 0
     * the result has exactly count entries, null where the text has fewer parts.
     */
    public static String[] split(String text, int count, char sep) {
        Vector parts = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf(sep, start);
            if (end == -1) {
                end = text.length();
            }
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
        String[] result = new String[count > 0 ? count : parts.size()];
        for (int i = 0; i < result.length && i < parts.size(); i++) {
            result[i] = (String) parts.elementAt(i);
        }
        return result;
    }

    /**
     * True when the extension of name (from its last dot) is one of the ';'-separated extensions
     * of list, ignoring case.
     */
    public static boolean matchesExtension(String list, String name) {
        String extension = FileBrowser.getExtension(toLower(nonNull(name)));
        if (extension.length() < 2 || list == null) {
            return false;
        }
        return (";" + toLower(list) + ";").indexOf(";" + extension + ";") != -1;
    }

    /**
     * Sizes below 1024 bytes are the plain number; larger ones get one decimal and K, M or G.
     */
    public static String formatSize(long size) {
        if (size < 1024L) {
            return String.valueOf(size);
        }
        String units = "KMG";
        int unit = -1;
        long tenths = size * 10L;
        while (tenths >= 10240L && unit < units.length() - 1) {
            tenths >>= 10;
            unit++;
        }
        return concat(String.valueOf(tenths / 10L), ".", String.valueOf(tenths % 10L),
                String.valueOf(units.charAt(unit)));
    }

    /** Formats local milliseconds as "dd.mm.yyyy hh:mm". */
    public static String formatDate(long time) {
        Calendar calendar = utcCalendar(time);
        return concat(twoDigits(calendar.get(Calendar.DAY_OF_MONTH)), ".",
                twoDigits(calendar.get(Calendar.MONTH) + 1), ".", String.valueOf(calendar.get(Calendar.YEAR)), " ",
                twoDigits(calendar.get(Calendar.HOUR_OF_DAY)), ":", twoDigits(calendar.get(Calendar.MINUTE)));
    }

    /** The current local time as "yyyymmdd_hhmmss", for file names. */
    public static String timestamp() {
        Calendar calendar = utcCalendar(now());
        return concat(String.valueOf(calendar.get(Calendar.YEAR)), twoDigits(calendar.get(Calendar.MONTH) + 1),
                twoDigits(calendar.get(Calendar.DAY_OF_MONTH)), "_", twoDigits(calendar.get(Calendar.HOUR_OF_DAY)),
                twoDigits(calendar.get(Calendar.MINUTE)), twoDigits(calendar.get(Calendar.SECOND)));
    }

    /** Moves UTC milliseconds into the device's time zone. */
    public static long localTime(long time) {
        return time + TimeZone.getDefault().getRawOffset();
    }

    public static long now() {
        return localTime(System.currentTimeMillis());
    }

    private static Calendar utcCalendar(long time) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTime(new Date(time));
        return calendar;
    }

    private static String twoDigits(int value) {
        return value < 10 ? concat("0", String.valueOf(value)) : String.valueOf(value);
    }

    /**
     * For phones that keep names as bytes: each UTF-8 byte of name becomes one char.
     */
    public static String encodeName(String name) {
        if (name == null) {
            return null;
        }
        byte[] bytes = App.utf8Bytes(name);
        char[] chars = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            chars[i] = (char) (bytes[i] & 0xff);
        }
        return new String(chars);
    }

    /** Reverses encodeName; a name that is no valid UTF-8 stays as it is. */
    public static String decodeName(String name) {
        if (name == null) {
            return null;
        }
        byte[] bytes = new byte[name.length()];
        for (int i = 0; i < bytes.length; i++) {
            if (name.charAt(i) > 255) {
                return name;
            }
            bytes[i] = (byte) name.charAt(i);
        }
        try {
            String text = new String(bytes, "UTF-8");
            return App.utf8Bytes(text).length == bytes.length ? text : name;
        } catch (Exception e) {
            return name;
        }
    }

    /** Chars above 255 become '?'. */
    public static byte[] toLatin1(char[] chars) {
        byte[] bytes = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            bytes[i] = (byte) (chars[i] > 255 ? '?' : chars[i]);
        }
        return bytes;
    }

    /** Chars cp1251 cannot show become '?'. */
    public static byte[] toCp1251(char[] chars) {
        byte[] bytes = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            int code;
            if (c < 128) {
                code = c;
            } else if (c >= '\u0410' && c <= '\u044f') {
                code = c - 0x350;
            } else if ((code = CP1251.indexOf(c)) != -1) {
                code += 128;
            } else {
                code = '?';
            }
            bytes[i] = (byte) code;
        }
        return bytes;
    }

    /** Maps a cp1251 byte, held as a char 0..255, to its Unicode char. */
    public static char fromCp1251(char c) {
        if (c < 128 || c > 255) {
            return c;
        }
        return c >= 192 ? (char) (c + 0x350) : CP1251.charAt(c - 128);
    }

    /** Reads pairs of hex digits; anything else between the pairs is skipped. */
    public static byte[] fromHex(char[] chars) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(chars.length / 3 + 1);
        int high = -1;
        for (int i = 0; i < chars.length; i++) {
            int digit = Character.digit(chars[i], 16);
            if (digit == -1) {
                high = -1;
            } else if (high == -1) {
                high = digit;
            } else {
                bytes.write(high << 4 | digit);
                high = -1;
            }
        }
        return bytes.toByteArray();
    }

    public static byte[] encodeBase64(byte[] data, int length) {
        byte[] result = new byte[(length + 2) / 3 * 4];
        int k = 0;
        for (int i = 0; i < length; i += 3) {
            int bits = (data[i] & 0xff) << 16;
            if (i + 1 < length) {
                bits |= (data[i + 1] & 0xff) << 8;
            }
            if (i + 2 < length) {
                bits |= data[i + 2] & 0xff;
            }
            for (int j = 0; j < 4; j++) {
                result[k + j] = (byte) (i + j - 1 < length ? BASE64.charAt(bits >> 18 - 6 * j & 63) : '=');
            }
            k += 4;
        }
        return result;
    }

    /** Decoding stops at the first '='; a character outside the alphabet before it is refused. */
    public static byte[] decodeBase64(byte[] text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(text.length * 3 / 4);
        int bits = 0;
        int count = 0;
        for (int i = 0; i < text.length && text[i] != '='; i++) {
            int value = BASE64.indexOf(text[i]);
            if (value == -1) {
                throw new IllegalArgumentException(App.text(667));
            }
            bits = bits << 6 | value;
            if (++count == 4) {
                bytes.write(bits >> 16);
                bytes.write(bits >> 8);
                bytes.write(bits);
                bits = 0;
                count = 0;
            }
        }
        if (count == 3) {
            bytes.write(bits >> 10);
            bytes.write(bits >> 2);
        } else if (count == 2) {
            bytes.write(bits >> 4);
        }
        return bytes.toByteArray();
    }

    /**
     * The path an entry takes when it is written into an archive (toArchive) or out of one. An
     * archive holds any name a card holds, so a path goes in as it is; on the way out, the
     * characters that card names cannot hold (control characters and "*:<>?\|) become '_' in the
     * file's name.
     */
    public static String archivePath(String path, boolean toArchive) {
        StringBuffer text = new StringBuffer(path);
        for (int i = path.lastIndexOf('/') + 1; !toArchive && i < text.length(); i++) {
            if (text.charAt(i) < ' ' || "\"*:<>?\\|".indexOf(text.charAt(i)) != -1) {
                text.setCharAt(i, '_');
            }
        }
        return text.toString();
    }
}
