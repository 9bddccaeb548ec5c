package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.microedition.io.Connector;

import app.archive.UnicodeExtraField;

/**
 * A zip archive mounted as a file system. Mounting reads the central directory; entries are read
 * through a paged view of the archive file. Changes stay in memory (new bytes in
 * BufferedFileConnections) until commit writes them back: the archive is kept up to the first
 * record that changed, and a temp file with the rest of it written anew is spliced in from there.
 */
public final class ArchiveFileSystem extends FileSystem {
	private static final byte[] END_SIGNATURE = {0x50, 0x4b, 5, 6};

	/** The archive file's path on the card, such as "c/x.zip". */
	String path;
	/** The archive file, open for reading while it is mounted. */
	FileHandle file;
	private PagedInputStream in;
	/** The entries in the order of the central directory; new ones are added at the end. */
	private Vector entries;
	private int length;
	/**
	 * The file is kept as it is up to here (at first the central directory); from here on commit
	 * writes it anew.
	 */
	private int firstChange;
	private boolean changed;

	/**
	 * Mounts the archive file at path. A file of 0 bytes is an empty archive; a file without a
	 * readable central directory throws IOException.
	 */
	public void mount(String path) throws IOException {
		this.path = path;
		entries = new Vector();
		file = (FileHandle) FileConnections.open(null, path, Connector.READ);
		try {
			if (!file.exists() || file.isDirectory()) {
				throw new IOException("Not an archive");
			}
			length = (int) file.getSize();
			if (length > 0) {
				readDirectory();
			}
		} catch (IOException e) {
			close();
			throw e;
		}
	}

	private void readDirectory() throws IOException {
		in = new PagedInputStream(new ConnectionInputStream(file), (byte) 0);
		// The end record is the last 22 bytes, before a comment of up to 65535 bytes; the last
		// signature found there is taken.
		int end = -1;
		int at = App.max(0, length - 22 - 65535) - 1;
		while ((at = in.search(END_SIGNATURE, at + 1, -1, null)) >= 0 && at <= length - 22) {
			end = at;
		}
		if (end < 0) {
			throw new IOException("Not an archive");
		}
		in.seek(end + 10);
		int count = FileTransfer.readLittleShort(in);
		in.skip(4);
		int directory = FileTransfer.readLittleInt(in);
		firstChange = directory;
		in.seek(directory);
		for (int i = 0; i < count; i++) {
			if (FileTransfer.readLittleInt(in) != 0x02014b50) {
				throw new IOException("Not an archive");
			}
			int madeBy = FileTransfer.readLittleShort(in);
			in.skip(2);
			int flags = FileTransfer.readLittleShort(in);
			int method = FileTransfer.readLittleShort(in);
			int time = FileTransfer.readLittleInt(in);
			int crc = FileTransfer.readLittleInt(in);
			int compressedSize = FileTransfer.readLittleInt(in);
			int size = FileTransfer.readLittleInt(in);
			byte[] name = new byte[FileTransfer.readLittleShort(in)];
			byte[] extra = new byte[FileTransfer.readLittleShort(in)];
			int commentLength = FileTransfer.readLittleShort(in);
			in.skip(4);
			int attributes = FileTransfer.readLittleInt(in);
			int offset = FileTransfer.readLittleInt(in);
			in.readFully(name);
			in.readFully(extra);
			in.skip(commentLength);
			ArchiveEntry entry = new ArchiveEntry(readName(name, extra));
			entry.nameBytes = name;
			entry.extra = extra;
			entry.madeBy = madeBy;
			entry.attributes = attributes;
			entry.flags = flags;
			entry.method = method;
			entry.time = time;
			entry.crc = crc;
			entry.compressedSize = compressedSize;
			entry.size = size;
			entry.offset = offset;
			entries.addElement(entry);
		}
	}

	/**
	 * Names are UTF-8 (flag bit 11, or bytes that are valid UTF-8) or else one byte a char; a
	 * Unicode path extra field (0x7075) that belongs to the name takes its place.
	 */
	private static String readName(byte[] bytes, byte[] extra) throws IOException {
		char[] chars = new char[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			chars[i] = (char) (bytes[i] & 0xff);
		}
		String name = StringUtil.decodeName(new String(chars));
		if (extra.length > 0) {
			UnicodeExtraField field = UnicodeExtraField.parse(extra, extra.length, name, null);
			if (field.path != null) {
				return field.path;
			}
		}
		return name;
	}

	public FileHandle openConnection(String name, int mode) {
		return new ZipEntryHandle(this, name);
	}

	final ArchiveEntry find(String name) {
		for (int i = 0; i < entries.size(); i++) {
			ArchiveEntry entry = (ArchiveEntry) entries.elementAt(i);
			if (entry.name.equals(name)) {
				return entry;
			}
		}
		return null;
	}

	/** A folder exists when it is the root, has a record or holds an entry. */
	final boolean isFolder(String folder) {
		if (folder.length() == 0) {
			return true;
		}
		for (int i = 0; i < entries.size(); i++) {
			if (((ArchiveEntry) entries.elementAt(i)).name.startsWith(folder)) {
				return true;
			}
		}
		return false;
	}

	/** True when name is taken by a file or a folder. */
	final boolean exists(String name) {
		return find(StringUtil.stripSlash(name)) != null || isFolder(StringUtil.ensureSlash(name));
	}

	/** The names in folder, folders with a trailing slash, that match filter. */
	final Enumeration list(String folder, String filter) {
		Vector names = new Vector();
		Hashtable seen = new Hashtable();
		for (int i = 0; i < entries.size(); i++) {
			String name = ((ArchiveEntry) entries.elementAt(i)).name;
			if (name.length() > folder.length() && name.startsWith(folder)) {
				int slash = name.indexOf('/', folder.length());
				String child = name.substring(folder.length(), slash < 0 ? name.length() : slash + 1);
				if (seen.put(child, child) == null
						&& ("*".equals(filter) || FileBrowser.matchesPattern(child, filter, 0, 0))) {
					names.addElement(child);
				}
			}
		}
		return names.elements();
	}

	/** The sum of the sizes of the files in folder, or of those in its folders too. */
	final long sizeOf(String folder, boolean includeSubDirs) {
		long size = 0;
		for (int i = 0; i < entries.size(); i++) {
			ArchiveEntry entry = (ArchiveEntry) entries.elementAt(i);
			if (entry.name.startsWith(folder) && (includeSubDirs || entry.name.indexOf('/', folder.length()) < 0)) {
				size += entry.getSize();
			}
		}
		return size;
	}

	final InputStream openInput(ArchiveEntry entry) throws IOException {
		if (entry.content != null) {
			return entry.content.openInputStream();
		}
		RangeInputStream data = storedData(entry);
		if (entry.method == 8) {
			// the inflater wants a byte past the deflated data
			data.padding = 1;
			return new InflaterInputStream(data, new Inflater(true));
		}
		if (entry.method != 0) {
			throw new IOException(StringUtil.concat("Method ", String.valueOf(entry.method)));
		}
		return data;
	}

	/** The bytes of an entry as the archive file holds them, after its local header. */
	private RangeInputStream storedData(ArchiveEntry entry) throws IOException {
		in.seek(entry.offset + 26);
		int header = 30 + FileTransfer.readLittleShort(in) + FileTransfer.readLittleShort(in);
		return new RangeInputStream(in, entry.offset + header, entry.compressedSize);
	}

	/** A new file (with empty content) or folder (a name ending in '/'). */
	final ArchiveEntry add(String name) {
		ArchiveEntry entry = new ArchiveEntry(name);
		if (!entry.isFolder()) {
			entry.content = newContent(name);
		}
		entries.addElement(entry);
		changed = true;
		return entry;
	}

	final void remove(ArchiveEntry entry) {
		entries.removeElement(entry);
		App.closeQuietly(entry.content);
		changed(entry);
	}

	/** Renames a file, or a folder with all it holds. */
	final void rename(String name, String target) {
		for (int i = 0; i < entries.size(); i++) {
			ArchiveEntry entry = (ArchiveEntry) entries.elementAt(i);
			if (entry.name.equals(name) || name.endsWith("/") && entry.name.startsWith(name)) {
				entry.name = StringUtil.concat(target, entry.name.substring(name.length()));
				entry.nameBytes = null;
				changed(entry);
			}
		}
	}

	/** Gives the entry new content that starts with the first keep bytes of the old. */
	final BufferedFileConnection rewrite(ArchiveEntry entry, long keep) throws IOException {
		BufferedFileConnection content = newContent(entry.name);
		if (keep > 0) {
			InputStream old = openInput(entry);
			OutputStream out = content.openOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while (keep > 0 && (count = old.read(buffer, 0, (int) App.minLong(keep, buffer.length))) > 0) {
				out.write(buffer, 0, count);
				keep -= count;
			}
			old.close();
			out.close();
		}
		App.closeQuietly(entry.content);
		entry.content = content;
		entry.method = 0;
		changed(entry);
		return content;
	}

	private BufferedFileConnection newContent(String name) {
		return new BufferedFileConnection(StringUtil.concat(path, "/", name), 1024, 0);
	}

	private void changed(ArchiveEntry entry) {
		changed = true;
		if (entry.offset >= 0 && entry.offset < firstChange) {
			firstChange = entry.offset;
		}
	}

	/** Writes the changes back into the archive file, once, and closes the archive. */
	public void commit() throws IOException {
		if (changed) {
			writeBack();
			changed = false;
		}
		close();
	}

	private void writeBack() throws IOException {
		// The records from firstChange on, the central directory and the end record go into a
		// temp file beside the archive; records before firstChange stay where they are.
		String tempPath = FileConnections.createTempPath(path, true);
		FileHandle temp = (FileHandle) FileConnections.open(null, tempPath);
		temp.create();
		OutputStream out = temp.openOutputStream();
		int[] offsets = new int[entries.size()];
		int at = firstChange;
		byte[] buffer = new byte[4096];
		Crc32 crc = new Crc32();
		for (int i = 0; i < entries.size(); i++) {
			ArchiveEntry entry = (ArchiveEntry) entries.elementAt(i);
			if (entry.offset >= 0 && entry.offset < firstChange) {
				offsets[i] = entry.offset;
				continue;
			}
			offsets[i] = at;
			InputStream data = null;
			int count;
			if (entry.content != null) {
				// written stored, with the CRC counted before the header
				entry.flags = 0;
				entry.size = entry.compressedSize = (int) entry.content.getSize();
				crc.reset();
				data = entry.content.openInputStream();
				while ((count = data.read(buffer)) > 0) {
					crc.update(buffer, 0, count);
				}
				data.close();
				entry.crc = (int) crc.getValue();
				data = entry.content.openInputStream();
			} else if (entry.offset >= 0) {
				// the stored bytes move as they are; the header now holds their sizes
				entry.flags &= ~8;
				data = storedData(entry);
			}
			at += entry.writeHeader(out, false, 0);
			if (data != null) {
				while ((count = data.read(buffer)) > 0) {
					out.write(buffer, 0, count);
				}
				data.close();
				at += entry.compressedSize;
			}
		}
		int directory = at;
		for (int i = 0; i < entries.size(); i++) {
			at += ((ArchiveEntry) entries.elementAt(i)).writeHeader(out, true, offsets[i]);
		}
		FileTransfer.writeLittleInt(out, 0x06054b50);
		FileTransfer.writeLittleInt(out, 0);
		FileTransfer.writeLittleShort(out, entries.size());
		FileTransfer.writeLittleShort(out, entries.size());
		FileTransfer.writeLittleInt(out, at - directory);
		FileTransfer.writeLittleInt(out, directory);
		FileTransfer.writeLittleShort(out, 0);
		out.close();
		App.closeQuietly(in);
		App.closeQuietly(file);
		in = null;
		file = null;
		// The temp file replaces the archive from firstChange to its end; transfer patches the
		// archive in place or writes it anew through a temp file of its own, whose name must not
		// be this one, made in the same millisecond.
		FileHandle archive = (FileHandle) FileConnections.open(null, path, Connector.READ_WRITE);
		SplicedInputStream spliced = new SplicedInputStream(new ConnectionInputStream(archive));
		spliced.setSplice(new ConnectionInputStream(temp), firstChange, length);
		while (tempPath.endsWith(FileConnections.newTempName())) {
			Thread.yield();
		}
		FileTransfer.transfer(archive, spliced, null, true).close();
	}

	/** Closes the archive file and drops the bytes of changed entries. */
	private void close() {
		App.closeQuietly(in);
		App.closeQuietly(file);
		in = null;
		file = null;
		for (int i = 0; i < entries.size(); i++) {
			App.closeQuietly(((ArchiveEntry) entries.elementAt(i)).content);
		}
	}

	public static void cinitclone() {
	}

	public static void clears() {
	}
}
