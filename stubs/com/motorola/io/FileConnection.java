package com.motorola.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;

/**
 * Stand-in for the older Motorola phones' file connection API, which exists only on those phones:
 * the members the program's wrapper calls, without checked exceptions. Nothing on the host
 * implements it; the host uses JSR-75 (Config.fileApi 3).
 */
public interface FileConnection extends Connection {
	void close();

	InputStream openInputStream();

	DataInputStream openDataInputStream();

	OutputStream openOutputStream();

	OutputStream openOutputStream(long offset);

	DataOutputStream openDataOutputStream();

	long totalSize();

	long availableSize();

	long directorySize(boolean includeSubDirs);

	long fileSize();

	boolean canRead();

	boolean canWrite();

	boolean isHidden();

	void setReadable(boolean readable);

	void setWriteable(boolean writable);

	void setHidden(boolean hidden);

	String[] list();

	void create();

	void mkdir();

	boolean exists();

	boolean isDirectory();

	void delete();

	boolean rename(String newName);

	String getPath();

	String getURL();

	long lastModified();
}
