/*
 * Wraps a com.siemens.mp.io.file FileConnection so it can serve as a FileHandle; every method
 * delegates to that single connection and keeps no state of its own. Filtered listing, truncate
 * and getName are all forwarded, as in MotorolaFileConnection.
 */
package unnamed;

import com.siemens.mp.io.file.FileConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;

public final class SiemensFileConnection implements FileHandle {
    private FileConnection conn;

    public SiemensFileConnection(Connection conn) {
        // A connection of any other type makes this cast throw ClassCastException.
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
        // The offset is handed to the connection, so output begins at that byte rather than at the
        // start.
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
        // Here the connection's setter is spelled setWritable, unlike in the two other adapters.
        conn.setWritable(writable);
    }

    public final void setHidden(boolean hidden) {
        conn.setHidden(hidden);
    }

    public final Enumeration listFiles() {
        // No trimming to base names and no merged known paths: the connection's enumeration is
        // returned as it is.
        return conn.list();
    }

    public final Enumeration list(String filter, boolean includeHidden) {
        return conn.list(filter, includeHidden);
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
        // The name goes through unprefixed; whatever the connection reports is dropped, and true
        // is returned unless the call throws.
        conn.rename(newName);
        return true;
    }

    public final void truncate(long byteOffset) {
        conn.truncate(byteOffset);
    }

    public final String getName() {
        return conn.getName();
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
}
