package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads its source in blocks, so single-byte reads do not each reach the file.
 */
public final class BufferedInput extends InputStream {
	private InputStream source;
	private final byte[] buffer = new byte[4096];
	private int count;
	private int position;

	public BufferedInput(InputStream source) {
		this.source = source;
	}

	private boolean fill() throws IOException {
		if (position < count) {
			return true;
		}
		position = 0;
		count = Math.max(source.read(buffer, 0, buffer.length), 0);
		return count > 0;
	}

	public final int read() throws IOException {
		return fill() ? buffer[position++] & 0xff : -1;
	}

	/** Reads length bytes, fewer only at the end of the source. */
	public final int read(byte[] b, int offset, int length) throws IOException {
		int done = 0;
		while (done < length && fill()) {
			int part = Math.min(length - done, count - position);
			System.arraycopy(buffer, position, b, offset + done, part);
			position += part;
			done += part;
		}
		return done == 0 && length > 0 ? -1 : done;
	}

	public final int available() throws IOException {
		return count - position + source.available();
	}

	public final void close() throws IOException {
		source.close();
	}
}
