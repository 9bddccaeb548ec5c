package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads image sizes and embedded thumbnails.
 */
public final class ImageDecoder {
	/** Size of the image last read by readThumbnail; -1 when it could not be read. */
	public static int width = -1;
	public static int height = -1;

	/**
	 * The thumbnail that a JPEG file carries in its EXIF segment, or null. Reads up to the frame
	 * header, which gives width and height, and closes in.
	 */
	public static Image readThumbnail(InputStream in) {
		width = height = -1;
		Image thumbnail = null;
		DataInputStream data = new DataInputStream(in);
		try {
			if (data.readUnsignedShort() != 0xffd8) {
				return null;
			}
			while (true) {
				int marker = data.readUnsignedShort();
				// markers without a length end the headers: start of scan, end of image
				if (marker < 0xff00 || marker == 0xffda || marker == 0xffd9) {
					break;
				}
				int length = data.readUnsignedShort() - 2;
				if (marker == 0xffe1 && thumbnail == null) {
					byte[] segment = new byte[length];
					data.readFully(segment);
					thumbnail = exifThumbnail(segment);
				} else if (marker >= 0xffc0 && marker <= 0xffcf && marker != 0xffc4 && marker != 0xffc8
						&& marker != 0xffcc) {
					// a frame header: precision, height, width
					data.readUnsignedByte();
					height = data.readUnsignedShort();
					width = data.readUnsignedShort();
					break;
				} else {
					FileBrowser.skipBytes(data, length);
				}
			}
		} catch (Exception e) {
		} finally {
			App.closeQuietly(in);
		}
		return thumbnail;
	}

	/**
	 * The image that IFD1 of an APP1 "Exif" segment points at (tags 0x201 offset and 0x202
	 * length, from the TIFF header), or null.
	 */
	private static Image exifThumbnail(byte[] segment) {
		try {
			if (segment[0] != 'E' || segment[1] != 'x' || segment[2] != 'i' || segment[3] != 'f') {
				return null;
			}
			int tiff = 6;
			boolean little = segment[tiff] == 'I';
			int ifd = tiff + read(segment, tiff + 4, 4, little);
			ifd = read(segment, ifd + 2 + 12 * read(segment, ifd, 2, little), 4, little);
			if (ifd == 0) {
				return null;
			}
			ifd += tiff;
			int offset = -1;
			int length = -1;
			for (int count = read(segment, ifd, 2, little), i = 0; i < count; i++) {
				int entry = ifd + 2 + 12 * i;
				int tag = read(segment, entry, 2, little);
				int value = read(segment, entry + 8, 4, little);
				if (tag == 0x201) {
					offset = value;
				} else if (tag == 0x202) {
					length = value;
				}
			}
			return offset < 0 || length <= 0 ? null : Image.createImage(segment, tiff + offset, length);
		} catch (Exception e) {
			return null;
		}
	}

	/** An unsigned number of size bytes at offset, in the TIFF header's byte order. */
	private static int read(byte[] data, int offset, int size, boolean little) {
		int value = 0;
		for (int i = 0; i < size; i++) {
			value = value << 8 | data[little ? offset + size - 1 - i : offset + i] & 0xff;
		}
		return value;
	}
}
