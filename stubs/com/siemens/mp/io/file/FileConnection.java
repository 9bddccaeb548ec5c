package com.siemens.mp.io.file;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;

/**
 * Stand-in for the Siemens phones' file connection API, which exists only on those phones: the
 * members the program's wrapper calls, without checked exceptions. Nothing on the host implements
 * it; the host uses JSR-75 (Config.fileApi 3).
 */
public interface FileConnection extends Connection {
	void close();

	InputStream openInputStream();

	DataInputStream openDataInputStream();

	OutputStream openOutputStream();

	DataOutputStream openDataOutputStream();

	OutputStream openOutputStream(long offset);

	long totalSize();

	long availableSize();

	long directorySize(boolean includeSubDirs);

	long fileSize();

	boolean canRead();

	boolean canWrite();

	boolean isHidden();

	void setReadable(boolean readable);

	void setWritable(boolean writable);

	void setHidden(boolean hidden);

	Enumeration list();

	Enumeration list(String filter, boolean includeHidden);

	void create();

	void mkdir();

	boolean exists();

	boolean isDirectory();

	void delete();

	void rename(String newName);

	void truncate(long byteOffset);

	String getName();

	String getPath();

	String getURL();

	long lastModified();
}
