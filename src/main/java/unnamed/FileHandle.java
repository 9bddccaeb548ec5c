package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;

/**
 * Common face of the per-API file objects that FileConnections.openFile returns, one class per
 * Config.fileApi value. Extends Connection so it can be returned as one.
 */
public interface FileHandle extends Connection {

  public void close();

  public InputStream openInputStream();

  public DataInputStream openDataInputStream();

  public OutputStream openOutputStream();

  public DataOutputStream openDataOutputStream();

  public OutputStream openOutputStreamAt(long offset);

  public long getTotalSize();

  public long getUsedSize();

  public long getDirectorySize(boolean includeSubDirs);

  /**
   * ConnectionInputStream takes this as the stream length, cast to int.
   */
  public long getSize();

  public boolean isHidden();

  public boolean isDirectory();

  public boolean canWrite();

  public void setHidden(boolean hidden);

  public void setWritable(boolean writable);

  public void setReadable(boolean readable);

  public Enumeration listFiles();

  public Enumeration list2(String filter, boolean size);

  public void mkdir();

  public void delete();

  public boolean exists();

  public boolean canRead();

  public void flush();

  public boolean rename2(String name);

  public void truncate(long byteOffset);

  public String getPath2();

  public String getName();

  public String getParent();

  public long getLastModified();

  /**
   * The archive (system) attribute, which the file APIs of these devices do not offer.
   */
  public boolean isFolder();

  public void setSystem(boolean system);

}
