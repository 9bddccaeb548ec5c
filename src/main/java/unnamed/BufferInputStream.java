/*
 * An input stream over a BufferedFileConnection that reads the owner's byte array while it exists.
 * Once the owner's buffer is null, it opens the owner's delegate file on first use, skips to the
 * current position, and forwards every call there. Position and mark are kept here only for buffer
 * mode. The open delegate stream lives in owner.delegateInput, which is shared with the owner.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class BufferInputStream extends InputStream {
	private int position;
	private int markPosition;
	private final BufferedFileConnection owner;

	public BufferInputStream(BufferedFileConnection owner) {
		this.owner   = owner;
		position     = 0;
		markPosition = 0;
		syncDelegate();
	}

	/**
	 * Runs before every operation, so a spill that happens after this stream was created is picked
	 * up on the next call. Skipping position lets reading go on where buffer reading stopped.
	 */
	private void syncDelegate() {
		try {
			if(owner.buffer == null && owner.delegateInput == null) {
				owner.delegateInput = owner.delegate.openInputStream();
				owner.delegateInput.skip(position);
			}
		} catch(Throwable tr) {
			// Checked exceptions from opening or skipping leave this method unchecked.
			throw BufferInputStream.<RuntimeException>sneakyThrow(tr);
		}
	}

	final public int available() throws IOException {
		syncDelegate();
		if(owner.delegateInput != null) {
			return owner.delegateInput.available();
		} else {
			return owner.size - position;
		}
	}

	final public void close() throws IOException {
		if(owner.delegateInput != null) {
			owner.delegateInput.close();
			owner.delegateInput = null;
		}
		// Clearing the owner's reference makes the next openInputStream build a fresh stream.
		owner.inputStream = null;
	}

	public final void mark(int readLimit) { 
		try {
			// syncDelegate may rethrow an IOException undeclared
			if(false) throw (IOException)null;
			syncDelegate();
			if(owner.delegateInput != null) {
				owner.delegateInput.mark(readLimit);
			} else {
				// markPosition starts at 0, so a reset without a mark returns to the start of the
				// buffer.
				markPosition = position;
			}
		} catch(IOException ex) {
		}
	}

	final public boolean markSupported() {
		try {
			// syncDelegate may rethrow an IOException undeclared
			if(false) throw (IOException)null;
			syncDelegate();
			if(owner.delegateInput == null) {
				return true;
			} else {
				return owner.delegateInput.markSupported();
			}
		} catch(IOException ex) {
			return false;
		}
	}

	final public int read() throws IOException {
		syncDelegate();
		if(owner.delegateInput != null) {
			return owner.delegateInput.read();
		} else {
			if(position >= owner.size)
				return -1;
			else
				return owner.buffer[position++] & 255;
		}
	}

	final public int read(byte[] bytes) throws IOException { return read(bytes, 0, bytes.length); }

	final public int read(byte[] bytes, int offset, int length) throws IOException {
		syncDelegate();
		if(owner.delegateInput != null) {
			return owner.delegateInput.read(bytes, offset, length);
		} else {
			int available;
			// End of data gives -1, and a request is clamped to what remains. Example: with size
			// 10, position 8 and length 5, this copies 2 bytes and returns 2.
			if((available = available()) <= 0)
				return -1;
			if(length > available)
				length = available;
			System.arraycopy(owner.buffer, position, bytes, offset, length);
			position += length;
			return length;
		}
	}

	final public void reset() throws IOException {
		syncDelegate();
		if(owner.delegateInput != null) {
			owner.delegateInput.reset();
		} else {
			position = markPosition;
		}
	}

	final public long skip(long n) throws IOException {
		syncDelegate();
		if(owner.delegateInput != null) {
			return owner.delegateInput.skip(n);
		} else {
			// Clamped, so position never passes owner.size.
			if(n > available())
				n = available();
			position += n;
			return n;
		}
	}

	// rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
