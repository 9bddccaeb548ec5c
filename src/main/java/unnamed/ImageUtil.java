package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Image loading, scaling and the colour palette.
 */
public final class ImageUtil {
	public static int[] palette;
	public static int[] defaultPalette = new int[0];

	public static Image scale(Image image, int width, int height, boolean keepRatio, boolean smooth) {
		// TODO(Media)
		return image;
	}

	public static Image load(String path, Object options) {
		// TODO(Media)
		return null;
	}

	public static Image fromPixels(int[] pixels, int width, int height, boolean alpha) {
		// TODO(Media)
		return null;
	}

	public static String mediaType(String name) {
		// TODO(Media)
		return null;
	}
}
