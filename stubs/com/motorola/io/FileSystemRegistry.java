package com.motorola.io;

/**
 * Stand-in for the older Motorola phones' file system registry, which exists only on those
 * phones: it knows no roots.
 */
public final class FileSystemRegistry {
	public static String[] listRoots() {
		return new String[0];
	}
}
