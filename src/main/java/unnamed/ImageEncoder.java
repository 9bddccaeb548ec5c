package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Writes images as PNG or BMP.
 */
public final class ImageEncoder {
	public static byte[] encodePng(Image image, int colorType, int compression, int filter, boolean showProgress) {
		// TODO(Media)
		return null;
	}

	public static byte[] encodeBmp(Image image, boolean showProgress) {
		// TODO(Media)
		return null;
	}

	public static byte[] toPng(Image image) {
		// TODO(Media)
		return null;
	}
}
