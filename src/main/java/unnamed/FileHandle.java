/*
 * Common file operations that FileConnections.openFile returns for each supported device file API.
 * ConnectionInputStream reads through openInputStream and uses getSize, and FileItem can hold one
 * as its connection. It extends Connection, so FileOpener.open can return it as a plain
 * Connection.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;

public interface FileHandle extends Connection {

  public void close();

  public InputStream openInputStream();

  public DataInputStream openDataInputStream();

  public OutputStream openOutputStream();

  public DataOutputStream openDataOutputStream();

  public OutputStream openOutputStreamAt(long offset);

  public long getTotalSize();

  public long getAvailableSize();

  public long getDirectorySize(boolean includeSubDirs);

  /**
   * ConnectionInputStream takes its length and its available bytes from this value.
   */
  public long getSize();

  public boolean canRead();

  public boolean canWrite();

  public boolean isHidden();

  public void setReadable(boolean readable);

  public void setWritable(boolean writable);

  public void setHidden(boolean hidden);

  public Enumeration listFiles();

  public Enumeration list(String filter, boolean includeHidden);

  public void create();

  public void mkdir();

  public boolean exists();

  public boolean isDirectory();

  public void delete();

  public boolean rename(String name);

  public void truncate(long byteOffset);

  public String getName();

  public String getPath();

  public String getURL();

  public long getLastModified();

  /**
   * The archive (system) attribute, which the file APIs of these devices do not offer.
   */
  public boolean isSystem();

  public void setSystem(boolean system);

}
