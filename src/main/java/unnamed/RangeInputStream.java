package unnamed;

import java.io.IOException;

/**
 * Window over source. Positions are kept absolute, while seek, getPosition and getLength are
 * relative. For example, start 10 and length 20 give end 30; seek(5) goes to 15 and getPosition
 * gives 5.
 */
public final class RangeInputStream extends SeekableInputStream {
	private SeekableInputStream source;
	private int position;
	private int markPosition;
	private int start;
	private int end;
	/**
	 * Number of zero bytes to serve after end before returning -1. Each zero served uses up one.
	 */
	public int padding;

	public RangeInputStream(SeekableInputStream source, int start, int length) throws IOException {
		this.source = source;
		// A negative start is clamped to 0, and a negative length makes the window run to the
		// source's end.
		if (start >= 0) {
			this.start = start;
		} else {
			this.start = 0;
		}
		if (length >= 0) {
			this.end = this.start + length;
		} else {
			this.end = source.getLength();
		}
		position = this.start;
		markPosition = position;
		padding = 0;
	}

	public final int available() {
		return end - position;
	}

	public final void close() {
	}

	public final void mark(int readLimit) {
		markPosition = position;
	}

	public final int read() throws IOException {
		if (position >= end) {
			if (this.padding > 0) {
				this.padding--;
				return 0;
			} else {
				return -1;
			}
		}
		// Each read seeks the source to the absolute offset first, so the result does not depend
		// on where the source was left.
		source.seek(position++);
		return source.read();
	}

	public final int read(byte[] buf) throws IOException {
		return read(buf, 0, buf.length);
	}

	public final int read(byte[] buf, int offset, int length) throws IOException {
		int avail;
		// Padding counts as available here, which lets a read succeed at end.
		if ((avail = this.available() + this.padding) <= 0) {
			return -1;
		}
		if (length > avail)
			length = avail;
		source.seek(position);
		// The source gives the window's bytes only; a zero of the padding follows them.
		int got = position < end ? source.read(buf, offset, App.min(length, end - position)) : 0;
		position += got;
		// At most one padding zero is written per call. At end with padding 2, read(buf, 0, 10)
		// writes one zero and returns 1.
		if (got < length && this.padding > 0) {
			this.padding--;
			buf[offset + got++] = 0;
		}
		return got;
	}

	public final void reset() {
		position = markPosition;
	}

	/**
	 * Only position moves, since the next read seeks the source.
	 */
	public final long skip(long n) {
		if (n > this.available()) {
			n = this.available();
		}
		position += (int) n;
		return n;
	}

	public final void seek(int where) {
		where += start;
		// where has already been made absolute. With start 10 and end 30, seek(25) gives 35, which
		// is clamped to 30.
		if (where == position) {
			return;
		}
		if (where < start) {
			where = start;
		} else {
			if (where > end) {
				where = end;
			}
		}
		position = where;
	}

	public final int getPosition() {
		return position - start;
	}

	public final int getLength() {
		return end - start;
	}

}
