/*
 * Computes an Adler-32 checksum incrementally: update folds bytes into the running value, and
 * getValue returns it unsigned.
 */
package unnamed;

public final class Adler32 {
	int checksum = 1;

	public final void update(byte[] buffer, int offset, int len) {
		int s1 = checksum & 65535;
		int s2 = checksum >>> 16;

		while (len > 0) {
			// Chunks of at most 3800 bytes keep s2 within int range before each modulo.
			int tlen = len > 3800 ? 3800 : len;
			len -= tlen;
			while (--tlen >= 0) {
					s1 += (buffer[offset++] & 0xff);
					s2 += s1;
			}
			s1 %= 65521;
			s2 %= 65521;
		}
		checksum = (s2 << 16) | s1;
	}

	public final long getValue() {
		return checksum & 0xffffffffL;
	}
}
