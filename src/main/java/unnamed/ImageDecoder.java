package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads image sizes and embedded thumbnails.
 */
public final class ImageDecoder {
	public static int width = -1;
	public static int height = -1;

	public static Image readThumbnail(InputStream in) {
		// TODO(Media)
		return null;
	}
}
