/*
 * A FileHandle kept in memory: content lives in a byte array of at least 32 bytes that the stream
 * classes grow and read through the shared fields. After a spill, buffer is null and delegate is a
 * temp file, and size, space and truncate calls go to it. Directory listing, mkdir, rename and
 * getDirectorySize throw IOException unchecked, metadata setters do nothing, and name, path and
 * URL are null. At most one input and one output stream exist at a time and are reused until
 * closed.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

public final class BufferedFileConnection implements FileHandle {
	/**
	 * Null after a spill to delegate or after close.
	 */
	protected byte[] buffer;
	/**
	 * Logical length in buffer mode; buffer.length is capacity.
	 */
	protected int size;
	/**
	 * Step for growing the buffer; 0 or less means double it.
	 */
	protected int growth;
	protected InputStream inputStream;
	protected OutputStream outputStream;
	protected String name;
	protected FileHandle delegate;
	protected InputStream delegateInput;
	protected OutputStream delegateOutput;

	public BufferedFileConnection(String name, int initialSize, int growth) {
		this.name = name;
		if(initialSize < 32) initialSize = 32;
		buffer = new byte[initialSize];
		this.growth = growth;
		size = 0;
	}

	public final void close() {
		try {
			if(inputStream != null) inputStream.close();
			if(outputStream != null) outputStream.close();
			if(delegate != null) {
				// The temp file is unregistered before it is deleted and closed.
				FileConnections.unregisterTemp(delegate.getPath() + delegate.getName());
				delegate.delete();
				delegate.close();
				delegate   = null;
			}
			// With buffer and delegate both null, ensureOpen rejects any further stream request.
			buffer     = null;
			System.gc();
		} catch(Throwable tr) {
			throw BufferedFileConnection.<RuntimeException>sneakyThrow(tr);
		}
	}

	private void ensureOpen() {
		try {
			// Closed means neither the buffer nor a delegate is left.
			if(buffer == null && delegate == null)
				throw new IOException("Connection is closed");
		} catch(Throwable tr) {
			throw BufferedFileConnection.<RuntimeException>sneakyThrow(tr);
		}
	}

	final public long getAvailableSize() {
		if(delegate != null) {
			return delegate.getAvailableSize();
		} else {
			// In buffer mode, free heap stands in for free space.
			return Runtime.getRuntime().freeMemory();
		}
	}

	final public boolean canRead() { return true; }
	final public boolean canWrite() { return true; }
	final public void create() {}
	final public void delete() {}

	final public long getDirectorySize(boolean includeSubDirs) {
		try {
			throw new IOException();
		} catch(Throwable tr) {
			throw BufferedFileConnection.<RuntimeException>sneakyThrow(tr);
		}
	}

	final public boolean exists() { return true; }

	final public long getSize() {
		if(delegate != null) {
			return delegate.getSize();
		} else {
			return size;
		}
	}

	final public String getName() { return null; }
	final public String getPath() { return null; }
	final public String getURL() { return null; }
	final public boolean isDirectory() { return false; }
	final public boolean isHidden() { return false; }
	final public long getLastModified() { return System.currentTimeMillis(); }

	final public Enumeration listFiles() {
		try {
			throw new IOException();
		} catch(Throwable tr) {
			throw BufferedFileConnection.<RuntimeException>sneakyThrow(tr);
		}
	}

	final public Enumeration list(String pattern, boolean includeHidden) {
		try {
			throw new IOException();
		} catch(Throwable tr) {
			throw BufferedFileConnection.<RuntimeException>sneakyThrow(tr);
		}
	}

	final public void mkdir() {
		try {
			throw new IOException();
		} catch(Throwable tr) {
			throw BufferedFileConnection.<RuntimeException>sneakyThrow(tr);
		}
	}

	final public DataInputStream openDataInputStream() {
		return new DataInputStream(openInputStream());
	}

	final public DataOutputStream openDataOutputStream() {
		return new DataOutputStream(openOutputStream());
	}

	final public InputStream openInputStream() {
		ensureOpen();
		// Returns the same stream until it is closed, which clears this field.
		if(inputStream == null) inputStream = new BufferInputStream(this);
		return inputStream;
	}

	final public OutputStream openOutputStream() {
		ensureOpen();
		if(outputStream == null) outputStream = new BufferOutputStream(this);
		return outputStream;
	}

	final public OutputStream openOutputStreamAt(long pos) {
		ensureOpen();
		// If an output stream is already open, pos is ignored and that stream is returned.
		if(outputStream == null) outputStream = new BufferOutputStream(this, (int)pos);
		return outputStream;
	}

	final public boolean rename(String newName) {
		try {
			throw new IOException();
		} catch(Throwable tr) {
			throw BufferedFileConnection.<RuntimeException>sneakyThrow(tr);
		}
	}

	final public void setHidden(boolean hidden) {}
	final public void setReadable(boolean readable) {}
	final public void setWritable(boolean writable) {}
	final public void setSystem(boolean system) {}
	final public boolean isSystem() { return false; }

	final public long getTotalSize() {
		if(delegate != null) {
			return delegate.getTotalSize();
		} else {
			return Runtime.getRuntime().totalMemory();
		}
	}

	final public void truncate(long newSize) {
		if(delegate != null) {
			delegate.truncate(newSize);
		} else {
			size = (int)newSize;
			// Shrinks when size falls below buffer.length minus twice growth, or below a quarter
			// of the capacity when growth is 0 or less. Example: with capacity 128 and growth 0,
			// truncating to 20 gives 20 < 32, so the new capacity is 40, meaning 20 doubled. With
			// growth 16, truncating to 50 is below 96, so it becomes 66.
			if(size < (growth > 0 ? (buffer.length - (growth << 1)) : (buffer.length / 4))) {
				int newLen = size + (growth > 0 ? growth : size);
				if(newLen < 32) newLen = 32;
				try {
					byte[] newBuffer = new byte[newLen];
					System.arraycopy(buffer, 0, newBuffer, 0, size);
					buffer           = newBuffer;
				} catch(OutOfMemoryError er) {}
			}
		}
	}

	// rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
