package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * A file or folder inside a mounted zip archive. Changes go to the archive, which writes them
 * back when it is released.
 */
public final class ZipEntryHandle implements FileHandle {
	/** A folder: the root ("") or a name ending in '/'. */
	public boolean isDirectory;
	/** The record of the entry; null for a file not created yet and a folder without one. */
	public ArchiveEntry entry;
	private final ArchiveFileSystem archive;
	private String name;

	public ZipEntryHandle(ArchiveFileSystem archive, String name) {
		this.archive = archive;
		// a folder may be asked for without its slash
		if (name.length() > 0 && !name.endsWith("/") && archive.find(name) == null
				&& archive.isFolder(StringUtil.concat(name, "/"))) {
			name = StringUtil.concat(name, "/");
		}
		this.name = name;
		isDirectory = name.length() == 0 || name.endsWith("/");
		entry = archive.find(name);
	}

	/** The mount stays until ArchiveSupport.release. */
	public final void close() {
	}

	private ArchiveEntry file() throws IOException {
		if (isDirectory || entry == null) {
			throw new IOException(App.textWith(163, name));
		}
		return entry;
	}

	public final InputStream openInputStream() {
		try {
			return archive.openInput(file());
		} catch (IOException e) {
			throw ZipEntryHandle.<RuntimeException>sneakyThrow(e);
		}
	}

	public final DataInputStream openDataInputStream() {
		return new DataInputStream(openInputStream());
	}

	/** The file gets new content, written from its start. */
	public final OutputStream openOutputStream() {
		try {
			return archive.rewrite(file(), 0).openOutputStream();
		} catch (IOException e) {
			throw ZipEntryHandle.<RuntimeException>sneakyThrow(e);
		}
	}

	public final DataOutputStream openDataOutputStream() {
		return new DataOutputStream(openOutputStream());
	}

	public final OutputStream openOutputStreamAt(long offset) {
		try {
			return archive.rewrite(file(), entry.getSize()).openOutputStreamAt(offset);
		} catch (IOException e) {
			throw ZipEntryHandle.<RuntimeException>sneakyThrow(e);
		}
	}

	public final void truncate(long size) {
		try {
			if (size < file().getSize()) {
				archive.rewrite(entry, size);
			}
		} catch (IOException e) {
			throw ZipEntryHandle.<RuntimeException>sneakyThrow(e);
		}
	}

	/** Of the card that holds the archive. */
	public final long getTotalSize() {
		return archive.file.getTotalSize();
	}

	/** The free space of the card that holds the archive, as MeFileAccess gives it. */
	public final long getAvailableSize() {
		return archive.file.getAvailableSize();
	}

	public final long getDirectorySize(boolean includeSubDirs) {
		return archive.sizeOf(name, includeSubDirs);
	}

	/** The uncompressed size. */
	public final long getSize() {
		return isDirectory || entry == null ? 0 : entry.getSize();
	}

	public final boolean canRead() {
		return exists();
	}

	public final boolean canWrite() {
		return true;
	}

	public final boolean isHidden() {
		return false;
	}

	public final void setReadable(boolean readable) {
	}

	public final void setWritable(boolean writable) {
	}

	public final void setHidden(boolean hidden) {
	}

	public final Enumeration listFiles() {
		return list("*", true);
	}

	public final Enumeration list(String filter, boolean includeHidden) {
		if (!isDirectory()) {
			throw ZipEntryHandle.<RuntimeException>sneakyThrow(new IOException(App.textWith(163, name)));
		}
		return archive.list(name, filter);
	}

	/** Creates an empty file. */
	public final void create() {
		if (isDirectory || exists()) {
			throw ZipEntryHandle.<RuntimeException>sneakyThrow(new IOException(name));
		}
		entry = archive.add(name);
	}

	/** Creates a folder. */
	public final void mkdir() {
		name = StringUtil.ensureSlash(name);
		isDirectory = true;
		if (exists()) {
			throw ZipEntryHandle.<RuntimeException>sneakyThrow(new IOException(name));
		}
		entry = archive.add(name);
	}

	public final boolean exists() {
		return isDirectory ? archive.isFolder(name) : archive.find(name) != null;
	}

	public final boolean isDirectory() {
		return isDirectory && exists();
	}

	/** Deletes the file, or the folder's own record. */
	public final void delete() {
		if (!exists()) {
			throw ZipEntryHandle.<RuntimeException>sneakyThrow(new IOException(App.textWith(163, name)));
		}
		if ((entry = archive.find(name)) != null) {
			archive.remove(entry);
		}
		entry = null;
	}

	/** Renames within the folder; a folder takes what it holds along. */
	public final boolean rename(String newName) {
		String target = StringUtil.concat(name.substring(0, name.lastIndexOf('/', name.length() - 2) + 1),
				StringUtil.stripSlash(newName), isDirectory ? "/" : "");
		if (name.length() == 0 || !exists() || archive.exists(target)) {
			return false;
		}
		archive.rename(name, target);
		name = target;
		entry = archive.find(name);
		return true;
	}

	private String fullPath() {
		return StringUtil.concat(archive.path, "/", name);
	}

	/** The name, with a trailing slash for a folder. */
	public final String getName() {
		String path = fullPath();
		return path.substring(path.lastIndexOf('/', path.length() - 2) + 1);
	}

	/** The folder that holds the entry, as "/c/x.zip/dir/". */
	public final String getPath() {
		String path = fullPath();
		return StringUtil.concat("/", path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1));
	}

	public final String getURL() {
		return StringUtil.concat("file:///", fullPath());
	}

	public final long getLastModified() {
		return entry != null ? entry.getTime() : 0;
	}

	public final boolean isSystem() {
		return false;
	}

	public final void setSystem(boolean system) {
	}

	// rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
