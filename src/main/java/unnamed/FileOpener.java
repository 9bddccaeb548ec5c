package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;

public final class FileOpener {

	private static int prefixLength;
	private static Hashtable mounts;
	private static Hashtable mountRefs;

	static {
		Static.regClass(4);
		cinitclone();
	}

	public static Connection open(String link, int mode) {
		if (link.startsWith("file:///")) {
			String localLink = link.substring(prefixLength);
			// For a file URL, only the folder part before the last '/' is scanned, so a file named
			// like an archive is opened as a file. For example, "a/x.zip/b.txt" finds the dot at 3
			// and the slash at 7, mounts "a/x.zip" under "a/x.zip/", and opens "b.txt" inside it.
			if (!StringUtil.endsWithSlash(localLink)) {
				// look for an archive among the parent path parts
				String folderPath = localLink.substring(0, localLink.lastIndexOf('/')), mountPath, extension;
				FileSystem fs=null;
				int from = folderPath.length() - 1, lastPos, slashPos;
				while ((lastPos = folderPath.lastIndexOf('.', from)) >= 0) {
					slashPos = localLink.indexOf('/', lastPos);
					mountPath = localLink.substring(0, slashPos + 1);
					if ((fs = (FileSystem) mounts.get(mountPath)) == null) {// not mounted yet
						extension = localLink.substring(lastPos, slashPos);
						if (FileBrowser.isArchive(extension)) {
							fs = new ArchiveFileSystem();
							try {
								fs.mount(localLink.substring(0, slashPos));
							} catch (IOException ex) {
								// On a failed mount, the scan resumes just before the previous
								// '/', which skips the rest of this path part. With no earlier
								// '/', from becomes -2 and the loop ends.
								from = folderPath.lastIndexOf('/', lastPos - 1) - 1;
								continue;
							}
							mounts.put(mountPath, fs);
						} else {
							from = folderPath.lastIndexOf('/', lastPos - 1) - 1;
							continue;
						}
					}
					// count references to the mount
					Integer count;
					// Each successful open adds one to the count. unmount drops the count together
					// with the mount.
					if ((count = (Integer) mountRefs.get(mountPath)) == null) {
						mountRefs.put(mountPath, new Integer(1));
					} else {
						mountRefs.put(mountPath, new Integer(count.intValue() + 1));
					}
					return fs.openConnection(localLink.substring(slashPos + 1), mode);
				}
				return FileConnections.openFile(localLink, mode);
			} else {
				// look for an archive anywhere in the path
				String folderPath = localLink, mountPath, extension;
				FileSystem fs;
				int from = folderPath.length() - 1, lastPos, slashPos;
				while ((lastPos = folderPath.lastIndexOf('.', from)) >= 0) {
					slashPos = localLink.indexOf('/', lastPos);
					mountPath = localLink.substring(0, slashPos + 1);
					if ((fs = (FileSystem) mounts.get(mountPath)) == null) {
						extension = localLink.substring(lastPos, slashPos);
						if (FileBrowser.isArchive(extension)) {
							fs = new ArchiveFileSystem();
							try {
								fs.mount(localLink.substring(0, slashPos));
							} catch (IOException ex) {
								from = folderPath.lastIndexOf('/', lastPos - 1) - 1;
								continue;
							}
							mounts.put(mountPath, fs);
						} else {
							from = folderPath.lastIndexOf('/', lastPos - 1) - 1;
							continue;
						}
					}
					Integer count;
					if ((count = (Integer) mountRefs.get(mountPath)) == null) {
						mountRefs.put(mountPath, new Integer(1));
					} else {
						mountRefs.put(mountPath, new Integer(count.intValue() + 1));
					}
					return fs.openConnection(localLink.substring(slashPos + 1), mode);
				}
				return FileConnections.openFile(localLink, mode);
			}
		} else {
			throw new IllegalArgumentException("File URL expected");
		}
	}

	/**
	 * Matches either an exact key or any mount key that is a prefix of name, so a path inside an
	 * archive counts as mounted.
	 */
	public static boolean isMounted(String name) {
		if (mounts.containsKey(name)) {
			return true;
		}
		Enumeration e = mounts.keys();
		while (e.hasMoreElements()) {
			if (name.startsWith((String) e.nextElement())) {
				return true;
			}
		}
		return false;
	}

	public static void unmount(String name) throws IOException {
		if (StringUtil.isEmpty(name)) {
			return;
		}
		String mountPath;
		Vector nested = new Vector();
		for (Enumeration e = mounts.keys(); e.hasMoreElements();) {
			// Collects every mount below name, meaning keys that start with name but differ from
			// it.
			if (((mountPath = (String) e.nextElement()).startsWith(name)) && !(mountPath.equals(name))) {
				nested.addElement(mountPath);
			}
		}
		// recurse into the nested mounts, so that the deepest level is unmounted
		// first, and the outermost level is unmounted last
		for (Enumeration en = nested.elements(); en.hasMoreElements();) {
			unmount((String) en.nextElement());
		}
		FileSystem fs;
		if ((fs = (FileSystem) mounts.get(name)) != null) {
			// The commit runs before removal, so if it throws, the mount stays registered.
			fs.commit();
			mounts.remove(name);
			mountRefs.remove(name);
		}
	}

	public static void unmountAll() throws IOException {
    StringBuffer msg = new StringBuffer();
    for (Enumeration e = mounts.keys(); e.hasMoreElements();) {
      String mountPath = (String) e.nextElement();
      // Each failure is recorded as "path: error" and the loop goes on. A single IOException
      // joining all the messages is thrown after the loop.
      try {
        unmount(mountPath);
      } catch (Exception ex) {
        if (msg.length() > 0) {
          msg.append("; ");
        }
        msg.append(mountPath).append(": ").append(ex.toString());
      }
    }
    if (msg.length() > 0) {
      throw new IOException(msg.toString());
    }
  }

	/**
	 * Resets all mount state to empty.
	 */
	public static void cinitclone() {
		prefixLength = "file:///".length();
		mounts = new Hashtable();
		mountRefs = new Hashtable();
	}

	public static void clears() {
		prefixLength = 0;
		mounts = null;
		mountRefs = null;
	}
}
