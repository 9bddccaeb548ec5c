/*
 * Adapts a com.motorola.io FileConnection to the FileHandle interface, forwarding most calls
 * unchanged to the wrapped connection. Directory listings are built here instead: the connection's
 * entries are cut to base names, then merged with those rootPaths entries whose parent matches the
 * listed directory, and returned as an Enumeration. Listing needs cinitclone to have run since the
 * last clears, because it reads rootPaths.
 */
package unnamed;

import com.motorola.io.FileConnection;
import com.motorola.io.FileSystemRegistry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;

public final class FileConnectionWrapper implements FileHandle {
    static {
        Static.regClass(48);
        cinitclone();
    }

    private FileConnection conn;

    public FileConnectionWrapper(Connection conn) {
        // The cast throws ClassCastException if the connection is not this package's
        // FileConnection.
        this.conn = (FileConnection)conn;
    }

    public final void close() {
        conn.close();
    }

    public final InputStream openInputStream() {
        return conn.openInputStream();
    }

    public final DataInputStream openDataInputStream() {
        return conn.openDataInputStream();
    }

    public final OutputStream openOutputStream() {
        return conn.openOutputStream();
    }

    public final DataOutputStream openDataOutputStream() {
        return conn.openDataOutputStream();
    }

    public final OutputStream openOutputStreamAt(long offset) {
        return conn.openOutputStream(offset);
    }

    public final long getTotalSize() {
        return conn.totalSize();
    }

    public final long getAvailableSize() {
        return conn.availableSize();
    }

    public final long getDirectorySize(boolean includeSubDirs) {
        return conn.directorySize(includeSubDirs);
    }

    public final long getSize() {
        return conn.fileSize();
    }

    public final boolean canRead() {
        return conn.canRead();
    }

    public final boolean canWrite() {
        return conn.canWrite();
    }

    public final boolean isHidden() {
        return conn.isHidden();
    }

    public final void setReadable(boolean readable) {
        conn.setReadable(readable);
    }

    public final void setWritable(boolean writable) {
        conn.setWriteable(writable);
    }

    public final void setHidden(boolean hidden) {
        conn.setHidden(hidden);
    }

    public final Enumeration listFiles() {
        return listDirectory(conn);
    }

    /**
     * Both arguments are ignored, so the result is the same full listing as listFiles.
     */
    public final Enumeration list(String filter, boolean includeHidden) {
        return listDirectory(conn);
    }

    public final void create() {
        conn.create();
    }

    public final void mkdir() {
        conn.mkdir();
    }

    public final boolean exists() {
        return conn.exists();
    }

    public final boolean isDirectory() {
        return conn.isDirectory();
    }

    public final void delete() {
        conn.delete();
    }

    public final boolean rename(String newName) {
        return conn.rename(StringUtil.join("file:///", newName));
    }

    public final void truncate(long byteOffset) { }

    public final String getName() {
        return null;
    }

    public final String getPath() {
        return conn.getPath();
    }

    public final String getURL() {
        return conn.getURL();
    }

    public final long getLastModified() {
        return conn.lastModified();
    }

    // The file API has no archive attribute: it reads as unset, and setting it changes nothing.
    public final boolean isSystem() {
        return false;
    }

    public final void setSystem(boolean system) {
    }

    /**
     * Known paths merged into listings by listDirectory; null after clears.
     */
    private static String[] rootPaths;

    public static String[] getRoots() {
        return FileSystemRegistry.listRoots();
    }

    private static Enumeration listDirectory(Connection conn) {
        String[] paths = null;

        // A null connection skips the listing, and toEnumeration turns the null array into an
        // empty enumeration.
        if (conn != null) {
            // toBaseNames rewrites the returned array in place.
            String[] names = toBaseNames(((FileConnection)conn).list());
            Vector v = new Vector(names.length);
            for (int i = 0; i < names.length; i++) {
                v.addElement(names[i]);
            }

            // add the known paths whose parent is the listed directory, if not already present
            for (int i = 0; i < rootPaths.length; i++) {
                int j;
                // Searching from length - 2 skips a trailing slash, so j marks the slash before
                // the entry's last segment; an entry with no such slash is never merged.
                if ((j = rootPaths[i].lastIndexOf('/', rootPaths[i].length() - 2)) != -1) {
                    // The entry's prefix up to and including that slash, joined after "a/mobile",
                    // must equal the connection's path. For an entry "x/y/", j is 1 and the prefix
                    // is "x/".
                    if (((FileConnection)conn).getPath().equals(StringUtil.join("a/mobile", rootPaths[i].substring(0, j + 1)))) {
                        boolean found = false;
                        for (j = 0; j < v.size(); j++) {
                            if (rootPaths[i].equals(v.elementAt(j))) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            v.addElement(rootPaths[i]);
                        }
                    }
                }
            }

            String[] merged = new String[v.size()];
            v.copyInto(merged);
            // The second pass leaves names already cut to base names unchanged: "c/" keeps its
            // only slash and "f.txt" has none, so only merged full paths are shortened.
            paths = toBaseNames(merged);
        }

        return toEnumeration(paths);
    }

    private static String[] toBaseNames(String[] paths) {
        String[] fileNames = null;

        if (paths != null && paths.length > 0) {
            fileNames = paths;
            for (int i = 0; i < fileNames.length; i++) {
                String path = fileNames[i];
                int j;

                // a trailing slash marks a directory: keep its last segment with the slash
                if ((j = path.lastIndexOf('/')) == path.length() - 1) {
                    // For "a/b/c/", j is 5, the previous slash is at 3, and the result is "c/". An
                    // empty string also lands here, since j and length - 1 are both -1, and stays
                    // empty.
                    fileNames[i] = path.substring((j == -1 ? -1 : path.lastIndexOf('/', j - 1)) + 1);
                } else {
                    // For "a/b/f.txt" j is 3, giving "f.txt"; with no slash j is -1 and the whole
                    // string is kept.
                    fileNames[i] = path.substring(j + 1);
                }
            }
        } else {
            // A null or empty input gives a new empty array, never null.
            fileNames = new String[0];
        }

        return fileNames;
    }

    private static Enumeration toEnumeration(String[] paths) {
        int len = (paths != null) ? paths.length: 0;
        Vector v = new Vector(len);

        for (int i = 0; i < len; i++) {
            v.addElement(paths[i]);
        }

        return v.elements();
    }

    public static Enumeration enumerateRoots() {
        return toEnumeration(FileSystemRegistry.listRoots());
    }

    public static void cinitclone() {
        rootPaths = StringUtil.split("", 0, '\0');
    }

    public static void clears() {
        rootPaths = null;
    }
}
