package unnamed;

import java.io.IOException;

/**
 * Seekable stream over a byte array, which stays readable in data.
 */
public final class ByteArrayStream extends SeekableInputStream {
	public byte[] data;
	private int position;
	private int markPosition;

	public ByteArrayStream(byte[] data) {
		this.data = data;
	}

	/** Reads the rest of source into memory, from its current position. */
	public ByteArrayStream(SeekableInputStream source) throws IOException {
		data = new byte[source.available()];
		int offset = 0;
		int read;
		while (offset < data.length && (read = source.read(data, offset, data.length - offset)) > 0) {
			offset += read;
		}
	}

	public final int available() {
		return data.length - position;
	}

	public final int read() {
		return position < data.length ? data[position++] & 0xff : -1;
	}

	public final int read(byte[] buf, int offset, int length) {
		if (position >= data.length) {
			return -1;
		}
		if (length > available()) {
			length = available();
		}
		System.arraycopy(data, position, buf, offset, length);
		position += length;
		return length;
	}

	public final long skip(long n) {
		if (n > available()) {
			n = available();
		}
		position += (int) n;
		return n;
	}

	public final void mark(int readLimit) {
		markPosition = position;
	}

	public final void reset() {
		position = markPosition;
	}

	/** Positions outside the array are clamped to its ends. */
	public final void seek(int where) {
		position = where < 0 ? 0 : where > data.length ? data.length : where;
	}

	public final int getPosition() {
		return position;
	}

	public final int getLength() {
		return data.length;
	}
}
