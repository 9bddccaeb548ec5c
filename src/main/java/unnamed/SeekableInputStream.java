package unnamed;

import java.io.IOException;
import java.io.InputStream;

public abstract class SeekableInputStream extends InputStream {
  public final boolean markSupported() {
    return true;
  }

	/**
	 * Returns where the first four bytes of code begin, as an absolute position, or -1. Position
	 * is restored on normal return.
	 */
	public final int search(byte[] code, int startAt, int maxSearchLength, ProgressListener pl) throws IOException {
		int savedPosition = getPosition();
		if (startAt >= 0) {
			seek(startAt);
		}
		int searchIsAt = -1;
		int prog = 0;
		int didWhat = 0;
		// Progress is reported every 1% of the rest. Below 100 bytes this is 0, which is never
		// reached, so advance is never called.
		int doNotify = available() / 100;
		if (pl != null) {
			pl.setInfo(App.text(581),
                   StringUtil.concat("searching ", new String(code, 0, 4), " ..."));
            pl.setIndeterminate(false);
            pl.setValue(getPosition());
            pl.setTotal((long) (getPosition() + available()));
            pl.update();
            if (pl.isCancelled())
                return -1;
		}
		while (available() > 0) {
			// find it
			byte b = (byte) read();
			if (b == code[prog]) {
				if (searchIsAt < 0) {
					searchIsAt = getPosition() - 1;
				}
				prog++;
				if (prog >= 4) {
					break;
				}
			} else if (prog > 1) {
				// a match may begin inside the failed one: go on from the byte after its start
				seek(searchIsAt + 1);
				searchIsAt = -1;
				prog = 0;
			} else {
				if (b == code[0]) {
					// this byte starts a new match
					searchIsAt = getPosition() - 1;
					prog = 1;
				} else {
					searchIsAt = -1;
					prog = 0;
				}
			}
			// stop at the search limit
			if (maxSearchLength >= 0 && getPosition() >= maxSearchLength) {
				// The limit is an absolute end offset: startAt 100 with limit 200 scans 100 bytes.
				break;
			}
			if (pl == null) {
				continue;
			}
			if (++didWhat == doNotify) {
		        pl.advance(didWhat);
		        didWhat = 0;
		        pl.update();
	        }
	        if (pl.isCancelled()) {
	          return -1;
	        }
		}
	    seek(savedPosition);
	    // A match cut short by the limit or the end is no match.
	    return prog >= 4 ? searchIsAt : -1;
	}

	public abstract void seek(int i) throws IOException;

	public abstract int getPosition();

	public abstract int getLength() throws IOException;

}
