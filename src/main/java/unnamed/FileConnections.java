package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connection;

import lib.Connector;

public final class FileConnections {

	/**
	 * Temp paths, each stored as both key and value, so that unregisterTemp can remove an entry by
	 * its normalized path.
	 */
	private static Hashtable tempFiles;

	static {
		Static.regClass(35);
		cinitclone();
	}

	public static Connection open(String path, String name) {
		return open(path, name, javax.microedition.io.Connector.READ_WRITE);
	}

	public static Connection open(String path, String name, int mode) {
		// The folder is normalized and passed through ensureSlash, because the name is appended
		// straight after it with no separator added.
		if (StringUtil.notEmpty(path)) {
			path = StringUtil.ensureSlash(StringUtil.normalizePath(path));
		}
		if (StringUtil.notEmpty(name)) {
			name = StringUtil.normalizePath(name);
		}
		return FileOpener.open(StringUtil.concat("file:///", path, name), mode);
	}

	public static Connection open(String link) {
		if (link.startsWith("file://")) {
			return FileOpener.open(link, javax.microedition.io.Connector.READ_WRITE);
		} else {
			return Connector.open(link, javax.microedition.io.Connector.READ_WRITE);
		}
	}

	/**
	 * Returns the roots for the active file API. When fileApi is 3 and the variant is 2,
	 * MeFileAccess's array is wrapped in an enumeration. Any fileApi value without a case returns
	 * null.
	 */
	public static Enumeration listRoots() {
		Enumeration en = null;
		switch (Config.fileApi) {
			case 1:
				return FileConnectionWrapper.enumerateRoots();
			case 2:
				en = com.siemens.mp.io.file.FileSystemRegistry.listRoots();
				break;
			case 3:
				if (Config.fileApiVariant == 2) {
					return new ArrayEnumeration(MeFileAccess.listRoots());
				}
				en = javax.microedition.io.file.FileSystemRegistry.listRoots();
				break;
			case 5:
				en = com.motorola.io.file.FileSystemRegistry.listRoots();
				break;
		}
		return en;
	}

	/**
	 * Case 5 drops the first character of each root name. Any fileApi value without a case returns
	 * null.
	 */
	public static String[] listRootNames() {
		String[] roots = null;
		switch (Config.fileApi) {
			case 1:
				roots = FileConnectionWrapper.getRoots();
				break;
			case 2:
				roots = FileBrowser.toArray(com.siemens.mp.io.file.FileSystemRegistry.listRoots());
				break;
			case 3:
				roots = MeFileAccess.listRoots();
				break;
			case 5:
				roots = FileBrowser.toArray(com.motorola.io.file.FileSystemRegistry.listRoots());
				for (int i = 0; i < roots.length; i++) {
					roots[i] = roots[i].substring(1);
				}
				break;
		} // switch
		return roots;
	}

	public static FileHandle openFile(String path, int mode) {
		if (!path.startsWith("file:///"))
			path = StringUtil.join("file:///", path);
		if (Config.fileApi == 3) {
			if (Config.convertFileUrls) {
				path = StringUtil.convertFileUrl(path);
			}
		}
		Connection connection = Connector.open(path, mode);
		switch (Config.fileApi) {
					case 1:
						return new FileConnectionWrapper(connection);
					case 2:
						return new SiemensFileConnection(connection);
					case 3:
						return new MeFileAccess(connection);
					case 5:
						return new MotorolaFileConnection(connection);
				}
				return null;
	}

	/**
	 * The name is the current time in milliseconds, in uppercase hexadecimal: 255 would give
	 * "~FF.tmp".
	 */
	public static String newTempName() {
		return StringUtil.concat("~", Long.toString(System.currentTimeMillis(), 16).toUpperCase(),
				".tmp");
	}

	/**
	 * Возвращает путь к новому временному файлу и запоминает его для
	 * последующего удаления. Сам файл не создаётся.
	 */
	public static String createTempPath(String directoryPath, boolean inSameFolder) {
		String dir = StringUtil.normalizePath(directoryPath);
		String path;
		if (!inSameFolder) {
			// A non-empty defaultRoot overrides dir. Otherwise dir is cut after the last '/'
			// before its first dot, or before its end.
			if ((FileBrowser.defaultRoot.length() > 0)) {
				FileBrowser.initRootOnce();
				path = FileBrowser.defaultRoot;
			} else {
				int pos = dir.indexOf(".");
				if (pos >= 0) {
					// For example, dir "/a/b.zip/c" has its first dot at index 4. The last '/'
					// before that dot is at index 2, so path becomes "/a/".
					path = dir.substring(0, dir.lastIndexOf('/', pos) + 1);
				} else {
					path = dir.substring(0, dir.lastIndexOf('/') + 1);
				}
			}
		} else {
			// The cut is made after the last '/': "/a/b/f.txt" gives "/a/b/".
			path = dir.substring(0, dir.lastIndexOf('/') + 1);
		}
		path = StringUtil.join(path, newTempName());
		// The path is registered before any file exists at it.
		tempFiles.put(path, path);
		return path;
	}

	public static void unregisterTemp(String path) {
		tempFiles.remove(StringUtil.normalizePath(path));
	}

	public static void deleteTempFiles() {
		for (Enumeration e = tempFiles.elements(); e.hasMoreElements();) {
			String path;
			if ((path = (String) e.nextElement()) != null) {
				try {
					// A failed deletion is swallowed, so the remaining paths are still tried.
					// Entries stay in tempFiles either way.
					FileBrowser.deleteEntry(path, false, true, true, null, null);
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Replaces the table with an empty one, forgetting any registered paths.
	 */
	public static void cinitclone() {
		tempFiles = new Hashtable();
	}

	public static void clears() {
		tempFiles = null;
	}
}
