package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

import app.archive.ArchiveCrypto;

/**
 * One record of a zip archive: a file or a folder (a name ending in '/'). An entry read from the
 * archive has its local header at offset; a new or rewritten one holds its bytes in content.
 * Class id 34 of Static; it keeps no static state, so there is nothing to set up or reset.
 */
public final class ArchiveEntry {
	/** The path inside the archive, such as "dir/a.txt" or "dir/". */
	public String name;
	public int flags;
	/** 0 stored, 8 deflated. */
	public int method;
	/** MS-DOS date in the high half, time in the low half. */
	public int time;
	public int crc;
	public int compressedSize;
	public int size;
	/** Offset of the local header in the archive file; -1 for an entry not yet written. */
	public int offset = -1;
	/** Version made by (the high byte tells the system) and external attributes of the record. */
	public int madeBy = 0x0314;
	public int attributes;
	/**
	 * The name's bytes and the extra field as the archive holds them, written back as they are
	 * while the entry keeps its name; null for a new or renamed entry.
	 */
	public byte[] nameBytes;
	public byte[] extra;
	/** The bytes written since the archive was mounted; null while they are those of the file. */
	public BufferedFileConnection content;

	public ArchiveEntry(String name) {
		this.name = name;
		time = toDosTime(System.currentTimeMillis());
		// made on Unix, so that tools take the UTF-8 flag as it is and these modes: a folder 0755
		// with the DOS folder bit 16, a file 0644
		attributes = isFolder() ? 040755 << 16 | 16 : 0100644 << 16;
	}

	public final boolean isFolder() {
		return name.endsWith("/");
	}

	public final long getCompressedSize() {
		return content != null ? content.getSize() : compressedSize;
	}

	public final long getSize() {
		return content != null ? content.getSize() : size;
	}

	public final long getTime() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, (time >>> 25) + 1980);
		c.set(Calendar.MONTH, ((time >> 21) & 15) - 1);
		c.set(Calendar.DAY_OF_MONTH, (time >> 16) & 31);
		c.set(Calendar.HOUR_OF_DAY, (time >> 11) & 31);
		c.set(Calendar.MINUTE, (time >> 5) & 63);
		c.set(Calendar.SECOND, (time & 31) << 1);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime().getTime();
	}

	private static int toDosTime(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(millis));
		return (c.get(Calendar.YEAR) - 1980) << 25 | (c.get(Calendar.MONTH) + 1) << 21
				| c.get(Calendar.DAY_OF_MONTH) << 16 | c.get(Calendar.HOUR_OF_DAY) << 11
				| c.get(Calendar.MINUTE) << 5 | c.get(Calendar.SECOND) >> 1;
	}

	/**
	 * Writes the local header (central false) or the central directory record of the entry. A new
	 * or renamed entry has no extra field and a name of UTF-8 bytes (flag bit 11) when it is not
	 * plain ASCII. Returns the count of bytes written.
	 */
	public final int writeHeader(OutputStream out, boolean central, int newOffset) throws IOException {
		boolean utf8 = !ArchiveCrypto.isAscii(name);
		byte[] bytes = nameBytes != null ? nameBytes : ArchiveCrypto.toBytes(utf8, name);
		byte[] field = nameBytes != null ? extra : new byte[0];
		int flag = nameBytes != null ? flags : flags & ~2048 | (utf8 ? 2048 : 0);
		FileTransfer.writeLittleInt(out, central ? 0x02014b50 : 0x04034b50);
		if (central) {
			FileTransfer.writeLittleShort(out, madeBy);
		}
		FileTransfer.writeLittleShort(out, isFolder() || method == 8 ? 20 : 10);
		FileTransfer.writeLittleShort(out, flag);
		FileTransfer.writeLittleShort(out, method);
		FileTransfer.writeLittleInt(out, time);
		FileTransfer.writeLittleInt(out, crc);
		FileTransfer.writeLittleInt(out, compressedSize);
		FileTransfer.writeLittleInt(out, size);
		FileTransfer.writeLittleShort(out, bytes.length);
		FileTransfer.writeLittleShort(out, field.length);
		if (central) {
			// comment length, disk and internal attributes
			FileTransfer.writeLittleShort(out, 0);
			FileTransfer.writeLittleShort(out, 0);
			FileTransfer.writeLittleShort(out, 0);
			FileTransfer.writeLittleInt(out, attributes);
			FileTransfer.writeLittleInt(out, newOffset);
		}
		out.write(bytes);
		out.write(field);
		return (central ? 46 : 30) + bytes.length + field.length;
	}

	public static void cinitclone() {
	}

	public static void clears() {
	}
}
