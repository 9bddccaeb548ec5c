package com.siemens.mp.io.file;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Stand-in for the Siemens phones' file system registry, which exists only on those phones: it
 * knows no roots.
 */
public final class FileSystemRegistry {
	public static Enumeration listRoots() {
		return new Vector(0).elements();
	}
}
