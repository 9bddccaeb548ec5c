/*
 * Presents base with one region replaced: bytes spliceStart up to replacedEnd of base are replaced
 * by the whole splice stream, and later bytes are read from base offset by shift. Streams can
 * stack, with base itself a SplicedInputStream; collect and getRoot walk that chain. Position is
 * kept here, and every read seeks base or splice to the mapped offset.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class SplicedInputStream extends SeekableInputStream {
	private SeekableInputStream base;
	private int position;
	private int markPosition;
	public int spliceStart;
	private int spliceLength;// splice.length
	public int replacedEnd;
	private int spliceEnd;// start + splice.length
	/**
	 * shift = spliceLength - (replacedEnd - spliceStart). Replacing bytes 10..20 with 4 bytes
	 * gives -6, and offsets past the splice then read base at position - shift.
	 */
	private int shift;
	public SeekableInputStream splice;

	public SplicedInputStream(SeekableInputStream base) {
		this.base = base;
		position = 0;
		markPosition = position;
		clearSplice();
	}

	/**
	 * Adds the innermost stream of the chain first and this one last.
	 */
	public final void collect(Vector v) {
		if (this.base instanceof SplicedInputStream) {
			((SplicedInputStream) this.base).collect(v);
		}
		v.addElement(this);
	}

	/**
	 * Follows base links down to the first stream that is not a SplicedInputStream.
	 */
	public final SeekableInputStream getRoot() {
		SeekableInputStream base = this;
		while (base instanceof SplicedInputStream) {
			base = ((SplicedInputStream) base).base;
		}
		return base;
	}

	public final int setSplice(SeekableInputStream splice, int start, int end)
			throws IOException {
		this.splice = splice;
		this.spliceStart = start;
		this.replacedEnd = end;
		this.spliceLength = splice.getLength();
    this.spliceEnd = this.spliceStart + this.spliceLength;
		this.shift = this.spliceLength - this.replacedEnd + this.spliceStart;
		return this.shift;
	}

	public final int setSplice(byte[] bytes, int start, int end) throws IOException {
		return setSplice(new ByteArrayStream(bytes), start, end);
	}

	/**
	 * -1 in spliceLength marks "no splice"; the read methods test for it.
	 */
	private void clearSplice() {
		this.splice = null;
		System.gc();
		this.replacedEnd = -1;
		this.spliceLength = -1;
		this.spliceStart = -1;
		this.spliceEnd = -1;
		this.shift = 0;
	}

	/**
	 * Adds this level's term to the nested base's total. The term depends on the sign of shift,
	 * and with zero shift it is spliceLength alone.
	 */
	public final int computeTotalLength() throws IOException {
		int additional = 0;
		if (this.base instanceof SplicedInputStream) {
			additional = ((SplicedInputStream) this.base).computeTotalLength();
		}
		int newLength;
		if (this.shift > 0) {
			newLength = additional + (this.base.getLength() - this.replacedEnd + this.spliceLength + this.shift);
		} else {
			if (this.shift < 0) {
				newLength = additional + (this.base.getLength() - this.replacedEnd + this.spliceLength);
			} else {
				newLength = additional + this.spliceLength;
			}
		}
		return newLength;
	}

	public final int available() throws IOException {
		return getLength() - position;
	}

	public final void close() {
		clearSplice();
	}

	public final void mark(int readLimit) {
		markPosition = position;
	}

	public final int read() throws IOException {
    // There are three zones. With spliceStart 10, spliceEnd 14 and shift -6, position 5 reads base
    // 5, 12 reads splice 2, and 14 reads base 20.
    if (this.spliceLength >= 0 && position >= this.spliceStart) {
      if (position >= this.spliceEnd) {
        this.base.seek(position - this.shift);
        position++;
        return this.base.read();
      }
      this.splice.seek(position++ - this.spliceStart);
      return this.splice.read();
    }
    this.base.seek(position);
    position++;
		return this.base.read();
	}

	public final int read(byte[] buf) throws IOException {
		return read(buf, 0, buf.length);
	}

	public final int read(byte[] buf, int offset, int length) throws IOException {
	    int result=0;
		// With no splice, reads pass straight to base at the same offset, and a -1 from base is
		// returned unchanged.
		if (this.spliceLength < 0) {
      //there's no spliced inputstream
			base.seek(position);
			int n=this.base.read(buf, offset, length);
			if (n > 0)
				position+=n;
			return n;
		}
		int avail;
		if ((avail = this.available()) <= 0) {
			return -1;
		}
		if (length > avail) {
			length = avail;
		}
		int part;
		int got;
		// Each pass reads from one zone, up to its boundary. At position 8 with length 10, it
		// reads 2 bytes from base, then 4 from splice, then 4 from base starting at 20.
		while (length > 0) {
			if (position < this.spliceStart) {
				if ((part = this.spliceStart - position) <= length) {
				} else {
					part = length;
				}

				base.seek(position);
				got = this.base.read(buf, offset, part);
			} else {
			    if (position < this.spliceEnd) {
					if ((part = this.spliceEnd - position) <= length) {
					} else {
						part = length;
					}
					this.splice.seek(position - this.spliceStart);
					got = this.splice.read(buf, offset, part);
				} else {
					this.base.seek(position - this.shift);
					got = this.base.read(buf, offset, length);
				}
			}
			position += got;
			result += got;
			offset += got;
			length -= got;
		}
		return result;
	}

	public final void reset() {
		position = markPosition;
	}

	/**
	 * skip and seek only move position; the mapping to base or splice happens on the next read.
	 */
	public final long skip(long n) throws IOException {
		if (n > this.available()) {
			n = this.available();
		}
		position += (int) n;
		return n;
	}

	public final void seek(int where) throws IOException {
		if (where == position) {
			return;
		}
		// The target is clamped to between 0 and getLength().
		if (where < 0) {
			where = 0;
		} else {
			if (where > this.getLength()) {
				where = this.getLength();
			}
		}
		this.position = where;
	}

	public final int getPosition() {
		return position;
	}

	public final int getLength() throws IOException {
		// For example, a base of 100 bytes with shift -6 gives 94.
		return this.base.getLength() + this.shift;
	}
}
