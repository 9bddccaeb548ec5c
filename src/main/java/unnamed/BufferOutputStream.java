/*
 * An output stream over a BufferedFileConnection that writes into the owner's byte array and grows
 * it as needed. If growing or copying throws a RuntimeException, it spills the buffer into a temp
 * file from FileConnections, drops the buffer, and reopens output at the current position. It then
 * retries the write, which now goes to the delegate.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class BufferOutputStream extends OutputStream {
	private int position;
	private final BufferedFileConnection owner;

	public BufferOutputStream(BufferedFileConnection owner) {
		this(owner, 0);
	}

	public BufferOutputStream(BufferedFileConnection owner, int position) {
		this.owner    = owner;
		// With no buffer left, writes go straight to the delegate from the requested position.
		if(owner.buffer == null && owner.delegateOutput == null)
			owner.delegateOutput = owner.delegate.openOutputStreamAt(position);
		this.position = position;
	}

	final public void close() throws IOException {
		if(owner.delegateOutput != null) {
			owner.delegateOutput.close();
			owner.delegateOutput = null;
		}
		owner.outputStream = null;
	}

	final public void flush() throws IOException {
		if(owner.delegateOutput != null)
			owner.delegateOutput.flush();
	}

	final public void write(byte[] buffer) throws IOException { write(buffer, 0, buffer.length); }

	final public void write(byte[] buffer, int offset, int len) throws IOException {
		// After a spill, continue retries the same write through the delegate branch. The break
		// ends the loop after a delegate write.
		while(true) {
			if(owner.delegateOutput != null) {
				owner.delegateOutput.write(buffer, offset, len);
			} else {
				try {
					ensureCapacity(len);
					System.arraycopy(buffer, offset, owner.buffer, position, len);
					position += len;
					if(position > owner.size)
						owner.size = position;
					return;
				} catch(RuntimeException rte) {
					syncDelegate();
					continue;
				}
			}
			break;
		}
	}

	final public void write(int b) throws IOException {
		while(true) {
			if(owner.delegateOutput != null) {
				owner.delegateOutput.write(b);
			} else {
				try {
					ensureCapacity(1);
					owner.buffer[position++] = (byte)b;
					if(position > owner.size)
						owner.size = position;
					return;
				} catch(RuntimeException rte) {
					syncDelegate();
					continue;
				}
			}
			break;
		}
	}

	private void ensureCapacity(int additionalLength) {
		if(position + additionalLength > owner.buffer.length) {
			// Grows by growth, or doubles when growth is 0 or less, and never grows less than the
			// write needs. Example: with a 32-byte buffer, position 30 and 10 bytes to write,
			// growth 0 gives 64 and growth 16 gives 48. Writing 100 bytes there gives 130.
			int newBufLength = owner.buffer.length + (owner.growth > 0 ? owner.growth : owner.buffer.length);
			if(position + additionalLength > newBufLength)
				newBufLength = position + additionalLength;

			try {
				byte[] newBuffer = new byte[newBufLength];
				System.arraycopy(owner.buffer, 0, newBuffer, 0, position);
				owner.buffer = newBuffer;
			} catch(OutOfMemoryError ex) {
				throw new RuntimeException("Failed to expand buffer from " + owner.buffer.length + " to " + newBufLength);
			}
		}
	}

	private void syncDelegate() throws IOException {
		if(owner.delegate == null) {
			// The temp file is created only on the first spill. All owner.size bytes are copied,
			// not just those up to position.
			owner.delegate = (FileHandle)FileConnections.open(null, FileConnections.createTempPath(owner.name,  false));
			owner.delegate.create();
			{
				OutputStream out = owner.delegate.openOutputStream();
				try {
					out.write(owner.buffer, 0, owner.size);
				} finally {
					out.close();
				}
			}
			owner.buffer = null;
			System.gc();
		}
		// Opened after every call, so output resumes at this stream's position.
		owner.delegateOutput = owner.delegate.openOutputStreamAt(position);
	}

}
