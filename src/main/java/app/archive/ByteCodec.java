package app.archive;

import java.util.Vector;

/**
 * Small bit, name and text helpers of the library.
 */
public final class ByteCodec {
    public static final boolean isBitSet(int flags, int bit) {
        return (flags & (1 << bit)) != 0;
    }

    /** The text after the last dot of the name, or null when it has none. */
    public static final String getExtension(String name) {
        int slash = name.lastIndexOf('/');
        int dot = name.lastIndexOf('.');
        if (dot <= slash + 1 || dot == name.length() - 1) {
            return null;
        }
        return name.substring(dot + 1);
    }

    /** Splits at every separator; empty parts are kept. */
    public static final String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) != -1) {
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** True for a root such as "c/", "/c/" or "file:///c/": a single name and a slash. */
    public static final boolean isDriveRoot(String path) {
        if (path == null) {
            return false;
        }
        if (path.startsWith("file:///")) {
            path = path.substring(8);
        }
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path.length() > 1 && path.indexOf('/') == path.length() - 1;
    }

    public static final boolean contains(String text, String part, boolean ignoreCase) {
        if (ignoreCase) {
            return text.toLowerCase().indexOf(part.toLowerCase()) != -1;
        }
        return text.indexOf(part) != -1;
    }
}
