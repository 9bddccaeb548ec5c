/*
 * Wraps a FileHandle's input stream as a seekable stream by counting the bytes consumed, since the
 * underlying stream only reads forward. Forward seeks and skips consume bytes through
 * FileBrowser.skipBytes. Backward seeks either reset the stream to the mark set when it was
 * opened, or reopen the file, and then skip from the file's start. After close clears file, every
 * method that checks the stream throws IOException.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Streams file object
 */
public final class ConnectionInputStream extends SeekableInputStream {

	public FileHandle file;
	private InputStream stream;
	/**
	 * Count of bytes consumed from stream. Every read, skip and seek keeps it in step, and
	 * available() computes the remaining bytes from it and the file size.
	 */
	private int position;
	private int markPosition;
	/**
	 * Whether the underlying stream supports mark/reset. This decides whether a backward seek
	 * resets the stream or reopens the file.
	 */
	private boolean markable;

	/**
	 * Opens input stream for file object.
	 */
	public ConnectionInputStream(FileHandle file) throws IOException {
		this.close();

		this.file = file;
		this.ensureNotClosed();
		int savedPosition = position;
		this.position = 0;

		this.stream = this.file.openInputStream();
		this.markable = this.stream.markSupported();
		if (this.markable) {
			// The mark is placed at offset 0 with a read limit beyond the rest of the file, so a
			// later reset in seek returns to the file's start.
			this.stream.mark(this.available() + 256);
		}
		this.seek(savedPosition);
		position = markPosition = 0;
	}

	private void ensureNotClosed() throws IOException {
		if (this.file == null)
			throw new IOException("Stream is closed");
	}

	private void ensureOpen() throws IOException {
		this.ensureNotClosed();
		if (this.stream == null)
			throw new IOException("Stream is paused");
	}

	public final int available() throws IOException {
		this.ensureOpen();
		// Remaining bytes come from the file size, not from the underlying stream: size 1000 at
		// position 400 gives 600. The long is narrowed to int.
		return (int) (file.getSize() - position);
	}

	/**
	 * Closes this input stream
	 */
	public final void close() throws IOException {
		if (this.stream != null) {
			this.stream.close();
			this.stream = null;
		}
		this.file = null;
	}

	/**
	 * Only the position is recorded and readLimit is ignored, because reset goes back through seek
	 * rather than through the underlying stream.
	 */
	public final void mark(int readLimit) {
		markPosition = position;
	}

	public final int read() throws IOException {
		this.ensureOpen();
		if (this.available() <= 0) {
			return -1;
		}
		position++;
		return this.stream.read();
	}

	public final int read(byte[] buf) throws IOException {
		return read(buf, 0, buf.length);
	}

	/**
	 * Reads bytes at the current position. If the length is too great,
	 * reads the remainder.
	 */
	public final int read(byte[] buf, int offset, int length) throws IOException {
		this.ensureOpen();
		int avail;
		if ((avail = this.available()) <= 0) {
			return -1;
		}
		if (length > avail)
			length = avail;
		// The stream may give fewer bytes a read, so reads go on until all are in.
		int got = 0;
		for (int n; got < length && (n = this.stream.read(buf, offset + got, length - got)) > 0; got += n) {
		}
		position += got;
		return got;
	}

	public final void reset() throws IOException {
		this.ensureOpen();
		this.seek(markPosition);
	}

	public final long skip(long n) throws IOException {
		this.ensureOpen();
		// n is clamped to the remaining bytes, and position then advances by the clamped n.
		if (n > this.available()) {
			n = this.available();
		}
		FileBrowser.skipBytes(this.stream, n);
		position += (int) n;
		return n;
	}

	public final void seek(int where) throws IOException {
		this.ensureOpen();
		if (where == position) {
			return;
		}
		if (where < 0) {
			where = 0;
		} else {
			if (where > this.getLength()) {
				where = this.getLength();
			}
		}
		// Going backwards, reset (to offset 0) or a fresh stream both start at byte 0, so skipping
		// where bytes lands on the target. For example, position 500 and seek(100) resets and then
		// skips 100.
		if (where < position) {
			// seek backwards
			if (this.markable) {
				this.stream.reset();
			} else {
				this.stream.close();
				this.stream = this.file.openInputStream();
			}
			FileBrowser.skipBytes(this.stream, where);
		} else {
			// Going forwards, only the difference is skipped: position 100 and seek(300) skips 200
			// bytes.
			FileBrowser.skipBytes(this.stream, where - position);
		}
		position = where;
	}

	public final int getPosition() {
		return position;
	}

	/**
	 * @return total file size
	 */
	public final int getLength() throws IOException {
		this.ensureOpen();
		return (int) this.file.getSize();
	}
}
