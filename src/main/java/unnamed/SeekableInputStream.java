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
	public final int search(byte[] code, int startAt, int endAt, ProgressListener pl) throws IOException {
		int savedPosition = getPosition();
		if (startAt >= 0) {
			seek(startAt);
		}
		int matchStart = -1;
		int matched = 0;
		int sinceReport = 0;
		// Progress is reported every 1% of the rest. Below 100 bytes this is 0, which is never
		// reached, so advance is never called.
		int reportEvery = available() / 100;
		if (pl != null) {
			pl.setInfo(App.text(581),
                   StringUtil.concat("searching ", new String(code, 0, 4), " ..."));
            pl.setIndeterminate(false);
            pl.setValue(getPosition());
            pl.setTotal(getPosition() + available());
            pl.update();
            if (pl.isCancelled())
                return -1;
		}
		while (available() > 0) {
			// find it
			byte b = (byte) read();
			if (b == code[matched]) {
				if (matchStart < 0) {
					matchStart = getPosition() - 1;
				}
				matched++;
				if (matched >= 4) {
					break;
				}
			} else if (matched > 1) {
				// a match may begin inside the failed one: go on from the byte after its start
				seek(matchStart + 1);
				matchStart = -1;
				matched = 0;
			} else {
				if (b == code[0]) {
					// this byte starts a new match
					matchStart = getPosition() - 1;
					matched = 1;
				} else {
					matchStart = -1;
					matched = 0;
				}
			}
			// stop at the search limit
			if (endAt >= 0 && getPosition() >= endAt) {
				// endAt is an absolute end offset: startAt 100 with endAt 200 scans 100 bytes.
				break;
			}
			if (pl == null) {
				continue;
			}
			if (++sinceReport == reportEvery) {
		        pl.advance(sinceReport);
		        sinceReport = 0;
		        pl.update();
	        }
	        if (pl.isCancelled()) {
	          return -1;
	        }
		}
	    seek(savedPosition);
	    // A match cut short by the limit or the end is no match.
	    return matched >= 4 ? matchStart : -1;
	}

	public abstract void seek(int where) throws IOException;

	public abstract int getPosition();

	public abstract int getLength() throws IOException;

}
