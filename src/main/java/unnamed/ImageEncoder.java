/*
 * Builds PNG or BMP file bytes from an Image. encodePng turns each row into the chosen colour type
 * and applies one filter to every row. It then wraps the filtered bytes in a zlib stream (stored
 * blocks or one fixed-code deflate block) and frames them as IHDR, IDAT and IEND chunks. encodeBmp
 * writes a 54-byte header and bottom-up rows padded to four bytes. The zlib writer keeps its
 * output and pending bits in static fields, which zlib resets at its start. Both encoders can
 * report progress through FileBrowser.progress every 16 rows.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

/**
 * Writes images as PNG or BMP.
 */
public final class ImageEncoder {
	/** Deflate's length codes 257..285: first length and extra bits of each. */
	private static final int[] LENGTH_BASE = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51,
			59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
	private static final int[] LENGTH_EXTRA = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4,
			4, 5, 5, 5, 5, 0};
	/** Deflate's distance codes 0..29: first distance and extra bits of each. */
	private static final int[] DISTANCE_BASE = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385,
			513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
	private static final int[] DISTANCE_EXTRA = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9,
			10, 10, 11, 11, 12, 12, 13, 13};

	/**
	 * bits collects the zlib output; bitBuffer holds bits not yet written, lowest first, and
	 * bitCount says how many.
	 */
	private static ByteArrayOutputStream bits;
	private static int bitBuffer;
	private static int bitCount;

	/**
	 * The image as a PNG file. colorType is PNG's (0 grey, 2 RGB, 4 grey and alpha, 6 RGB and
	 * alpha), filter the filter of every row (0 none, 1 sub, 2 up, 3 average, 4 Paeth);
	 * compression 0 writes stored blocks, any other value deflates. showProgress shows the rows
	 * done in FileBrowser's progress.
	 */
	public static byte[] encodePng(Image image, int colorType, int compression, int filter, boolean showProgress) {
		int width = image.getWidth();
		int height = image.getHeight();
		// Any colorType other than 0, 4 or 6 gets 3 bytes a pixel.
		int bytesPerPixel = colorType == 6 ? 4 : colorType == 4 ? 2 : colorType == 0 ? 1 : 3;
		int stride = width * bytesPerPixel;
		// Each row is preceded by its filter byte, so a 10-pixel RGB image 2 rows high takes (30 +
		// 1) * 2 = 62 bytes.
		byte[] raw = new byte[(stride + 1) * height];
		int[] pixels = new int[width];
		// Starts zeroed, which serves as the row above the first row.
		byte[] previous = new byte[stride];
		byte[] row = new byte[stride];
		startProgress(showProgress, height, "PNG");
		for (int y = 0; y < height; y++) {
			image.getRGB(pixels, 0, width, 0, y, width, 1);
			int at = 0;
			for (int x = 0; x < width; x++) {
				int pixel = pixels[x];
				if (colorType == 0 || colorType == 4) {
					// Luma weights 0.299, 0.587, 0.114; pure red gives 255 * 299 / 1000 = 76.
					row[at++] = (byte) (((pixel >> 16 & 0xff) * 299 + (pixel >> 8 & 0xff) * 587
							+ (pixel & 0xff) * 114) / 1000);
				} else {
					row[at++] = (byte) (pixel >> 16);
					row[at++] = (byte) (pixel >> 8);
					row[at++] = (byte) pixel;
				}
				if (colorType == 4 || colorType == 6) {
					row[at++] = (byte) (pixel >>> 24);
				}
			}
			int offset = y * (stride + 1);
			raw[offset++] = (byte) filter;
			for (int i = 0; i < stride; i++) {
				// Bytes bytesPerPixel back are the same channel of the previous pixel; before the
				// first pixel they count as 0.
				int left = i >= bytesPerPixel ? row[i - bytesPerPixel] & 0xff : 0;
				int up = previous[i] & 0xff;
				int upLeft = i >= bytesPerPixel ? previous[i - bytesPerPixel] & 0xff : 0;
				// A filter outside 1..4 predicts 0, as filter none does, while the row still
				// records that filter byte.
				int predicted = filter == 1 ? left : filter == 2 ? up : filter == 3 ? (left + up) >> 1
						: filter == 4 ? paeth(left, up, upLeft) : 0;
				// The difference wraps modulo 256: byte 10 with left 250 under sub stores 16.
				raw[offset + i] = (byte) (row[i] - predicted);
			}
			// Swapping makes the finished row the next pass's previous row without copying.
			byte[] swap = previous;
			previous = row;
			row = swap;
			stepProgress(showProgress, y + 1);
		}
		byte[] header = new byte[13];
		App.writeInt(width, header, 0);
		App.writeInt(height, header, 4);
		// Bit depth 8; bytes 10 to 12 stay 0: deflate compression, adaptive filtering, no
		// interlace.
		header[8] = 8;
		header[9] = (byte) colorType;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, 0, 8);
		writeChunk(out, "IHDR", header);
		writeChunk(out, "IDAT", zlib(raw, compression != 0));
		writeChunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	/** The image as a 24-bit BMP file, rows from the bottom up. */
	public static byte[] encodeBmp(Image image, boolean showProgress) {
		int width = image.getWidth();
		int height = image.getHeight();
		// Rows are padded to a multiple of 4 bytes: width 5 gives 15, padded to 16.
		int stride = (width * 3 + 3) & ~3;
		byte[] data = new byte[54 + stride * height];
		data[0] = 'B';
		data[1] = 'M';
		writeLittleEndian(data, 2, data.length);
		writeLittleEndian(data, 10, 54);
		writeLittleEndian(data, 14, 40);
		writeLittleEndian(data, 18, width);
		writeLittleEndian(data, 22, height);
		data[26] = 1;
		data[28] = 24;
		writeLittleEndian(data, 34, stride * height);
		// 2835 pixels per metre is about 72 dpi.
		writeLittleEndian(data, 38, 2835);
		writeLittleEndian(data, 42, 2835);
		int[] pixels = new int[width];
		startProgress(showProgress, height, "BMP");
		for (int y = 0; y < height; y++) {
			image.getRGB(pixels, 0, width, 0, y, width, 1);
			// Image row 0 lands last in the file.
			int at = 54 + (height - 1 - y) * stride;
			for (int x = 0; x < width; x++) {
				// Blue, green, red order; alpha is dropped.
				data[at++] = (byte) pixels[x];
				data[at++] = (byte) (pixels[x] >> 8);
				data[at++] = (byte) (pixels[x] >> 16);
			}
			stepProgress(showProgress, y + 1);
		}
		return data;
	}

	/** The image as a PNG file with the PNG settings of App. */
	public static byte[] toPng(Image image) {
		return encodePng(image, App.pngColorType, App.pngCompression, App.pngFilter, false);
	}

	private static int paeth(int left, int up, int upLeft) {
		// Returns the neighbour nearest left + up - upLeft, ties going to left and then to up:
		// left 10, up 20, upLeft 15 give estimate 15, so upLeft.
		int estimate = left + up - upLeft;
		int toLeft = Math.abs(estimate - left);
		int toUp = Math.abs(estimate - up);
		int toUpLeft = Math.abs(estimate - upLeft);
		return toLeft <= toUp && toLeft <= toUpLeft ? left : toUp <= toUpLeft ? up : upLeft;
	}

	private static void writeLittleEndian(byte[] data, int offset, int value) {
		data[offset] = (byte) value;
		data[offset + 1] = (byte) (value >> 8);
		data[offset + 2] = (byte) (value >> 16);
		data[offset + 3] = (byte) (value >> 24);
	}

	/** Length, type, data and the Crc32 of type and data. */
	private static void writeChunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] chunk = new byte[data.length + 12];
		App.writeInt(data.length, chunk, 0);
		for (int i = 0; i < 4; i++) {
			chunk[4 + i] = (byte) type.charAt(i);
		}
		System.arraycopy(data, 0, chunk, 8, data.length);
		Crc32 crc = new Crc32();
		// The CRC covers type and data but not the length.
		crc.update(chunk, 4, data.length + 4);
		App.writeInt((int) crc.getValue(), chunk, data.length + 8);
		out.write(chunk, 0, chunk.length);
	}

	/** A zlib stream of data: stored blocks, or one block of deflate's fixed codes; then its Adler32. */
	private static byte[] zlib(byte[] data, boolean deflate) {
		bits = new ByteArrayOutputStream();
		bitBuffer = 0;
		bitCount = 0;
		// CMF 0x78 and FLG 0x01: a 32 KB window, with 0x7801 a multiple of 31 as zlib requires.
		bits.write(0x78);
		bits.write(0x01);
		if (deflate) {
			deflate(data);
		} else {
			int offset = 0;
			do {
				// Stored blocks hold at most 65535 bytes. The first header byte sets BFINAL on the
				// last block; LEN and its complement NLEN follow, low byte first. The do-while
				// writes one empty final block for empty data.
				int length = App.min(data.length - offset, 65535);
				bits.write(offset + length == data.length ? 1 : 0);
				bits.write(length);
				bits.write(length >> 8);
				bits.write(~length);
				bits.write(~length >> 8);
				bits.write(data, offset, length);
				offset += length;
			} while (offset < data.length);
		}
		Adler32 adler = new Adler32();
		// The Adler32 is taken over the uncompressed data.
		adler.update(data, 0, data.length);
		byte[] check = new byte[4];
		App.writeInt((int) adler.getValue(), check, 0);
		bits.write(check, 0, 4);
		byte[] result = bits.toByteArray();
		bits = null;
		return result;
	}

	/**
	 * One final block with the fixed codes. A match is looked for at the last position whose
	 * three bytes had the same hash, up to 32 KB back.
	 */
	private static void deflate(byte[] data) {
		// Each slot holds the last position + 1 with that 12-bit hash, so 0 means none yet.
		int[] last = new int[4096];
		// BFINAL 1, then BTYPE 01 (fixed codes).
		writeBits(1, 1);
		writeBits(1, 2);
		int i = 0;
		while (i < data.length) {
			int length = 0;
			int distance = 0;
			if (i + 2 < data.length) {
				// Colliding hashes are harmless: the byte comparison below yields a short length,
				// and the byte goes out as a literal.
				int hash = ((data[i] & 0xff) << 4 ^ (data[i + 1] & 0xff) << 2 ^ data[i + 2] & 0xff) & 4095;
				int candidate = last[hash] - 1;
				last[hash] = i + 1;
				if (candidate >= 0 && i - candidate <= 32768) {
					int limit = App.min(258, data.length - i);
					while (length < limit && data[candidate + length] == data[i + length]) {
						length++;
					}
					distance = i - candidate;
				}
			}
			// Runs shorter than 3 bytes cannot be coded as matches.
			if (length < 3) {
				writeLiteral(data[i] & 0xff);
				i++;
				continue;
			}
			// Picks the largest base not above length: 20 gives code 12 (base 19), symbol 269,
			// extra value 1 in 2 bits.
			int code = LENGTH_BASE.length - 1;
			while (LENGTH_BASE[code] > length) {
				code--;
			}
			writeLiteral(257 + code);
			writeBits(length - LENGTH_BASE[code], LENGTH_EXTRA[code]);
			code = DISTANCE_BASE.length - 1;
			// Distance 100 gives code 13 (base 97), extra value 3 in 5 bits.
			while (DISTANCE_BASE[code] > distance) {
				code--;
			}
			// Distance codes are fixed 5-bit codes and are reversed like Huffman codes; extra bits
			// go out low bit first.
			writeCode(code, 5);
			writeBits(distance - DISTANCE_BASE[code], DISTANCE_EXTRA[code]);
			i += length;
		}
		// End-of-block symbol, then the last partial byte padded with zero bits.
		writeLiteral(256);
		if (bitCount > 0) {
			bits.write(bitBuffer);
		}
	}

	/** A literal or length symbol in deflate's fixed code. */
	private static void writeLiteral(int symbol) {
		// Fixed table: 0-143 are 8 bits from 0x30, 144-255 9 bits from 0x190, 256-279 7 bits from
		// 0, 280-287 8 bits from 0xC0.
		if (symbol < 144) {
			writeCode(0x30 + symbol, 8);
		} else if (symbol < 256) {
			writeCode(0x190 + symbol - 144, 9);
		} else if (symbol < 280) {
			writeCode(symbol - 256, 7);
		} else {
			writeCode(0xc0 + symbol - 280, 8);
		}
	}

	/** A Huffman code, which deflate packs from its top bit down. */
	private static void writeCode(int code, int length) {
		int reversed = 0;
		// Reverses the low length bits: 110 of length 3 becomes 011.
		for (int i = 0; i < length; i++) {
			reversed = reversed << 1 | code >> i & 1;
		}
		writeBits(reversed, length);
	}

	private static void writeBits(int value, int count) {
		// value must fit in count bits; it lands above the pending bits, and whole bytes leave
		// from the low end.
		bitBuffer |= value << bitCount;
		bitCount += count;
		while (bitCount >= 8) {
			bits.write(bitBuffer);
			bitBuffer >>>= 8;
			bitCount -= 8;
		}
	}

	private static void startProgress(boolean show, int rows, String name) {
		if (show) {
			FileBrowser.progress.setInfo(null, name);
			FileBrowser.progress.setTotal(rows);
			FileBrowser.progress.setValue(0L);
			FileBrowser.progress.update();
		}
	}

	private static void stepProgress(boolean show, int rows) {
		// Updates only on multiples of 16 rows, so a final partial batch is not shown.
		if (show && (rows & 15) == 0) {
			FileBrowser.progress.setValue(rows);
			FileBrowser.progress.update();
		}
	}
}
