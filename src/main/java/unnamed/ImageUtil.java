package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Image loading, scaling and the colour palette.
 */
public final class ImageUtil {
	/**
	 * The program's own colours (0xAARRGGBB), by MainScreen's palette indexes: background, text,
	 * cursor, title bar, title text, marked entry, progress bar.
	 */
	public static int[] defaultPalette = {0xffffffff, 0xff000000, 0xffc0d8ff, 0xff000080, 0xffffffff, 0xffc00000,
			0xff4060c0};
	/** The colours the screens draw with; loading a palette file replaces the array. */
	public static int[] palette = defaultPalette;

	/** Extensions and their MIME types, in pairs. */
	private static final String[] TYPES = {".wav", "audio/x-wav", ".wave", "audio/x-wav", ".mp3", "audio/mpeg",
			".mid", "audio/midi", ".midi", "audio/midi", ".kar", "audio/midi", ".amr", "audio/amr",
			".aac", "audio/aac", ".m4a", "audio/mp4", ".mmf", "application/vnd.smaf", ".imy", "audio/imelody",
			".wma", "audio/x-ms-wma", ".3gp", "video/3gpp", ".mp4", "video/mp4", ".mpg", "video/mpeg",
			".mpeg", "video/mpeg", ".wmv", "video/x-ms-wmv", ".jpg", "image/jpeg", ".jpeg", "image/jpeg",
			".png", "image/png", ".gif", "image/gif", ".bmp", "image/bmp"};

	/**
	 * The image scaled to width x height. A size of 0 or less is taken from the other one and the
	 * image's ratio; with both set, keepRatio fits the image inside them. smooth averages the
	 * source pixels under each new pixel; otherwise the nearest one is taken.
	 */
	public static Image scale(Image image, int width, int height, boolean keepRatio, boolean smooth) {
		int sourceWidth = image.getWidth();
		int sourceHeight = image.getHeight();
		if (width <= 0 && height <= 0) {
			return image;
		}
		if (width <= 0) {
			width = sourceWidth * height / sourceHeight;
		} else if (height <= 0) {
			height = sourceHeight * width / sourceWidth;
		} else if (keepRatio) {
			if (sourceWidth * height > sourceHeight * width) {
				height = sourceHeight * width / sourceWidth;
			} else {
				width = sourceWidth * height / sourceHeight;
			}
		}
		width = App.max(width, 1);
		height = App.max(height, 1);
		if (width == sourceWidth && height == sourceHeight) {
			return image;
		}
		int[] source = new int[sourceWidth * sourceHeight];
		image.getRGB(source, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			int top = y * sourceHeight / height;
			int bottom = App.max(top + 1, (y + 1) * sourceHeight / height);
			for (int x = 0; x < width; x++) {
				int left = x * sourceWidth / width;
				if (!smooth) {
					pixels[y * width + x] = source[top * sourceWidth + left];
					continue;
				}
				int right = App.max(left + 1, (x + 1) * sourceWidth / width);
				int a = 0;
				int r = 0;
				int g = 0;
				int b = 0;
				for (int sy = top; sy < bottom; sy++) {
					for (int sx = left; sx < right; sx++) {
						int pixel = source[sy * sourceWidth + sx];
						a += pixel >>> 24;
						r += pixel >> 16 & 0xff;
						g += pixel >> 8 & 0xff;
						b += pixel & 0xff;
					}
				}
				int count = (bottom - top) * (right - left);
				pixels[y * width + x] = a / count << 24 | r / count << 16 | g / count << 8 | b / count;
			}
		}
		return Image.createRGBImage(pixels, width, height, true);
	}

	/** The image of the file at path ("c/dir/name"), or null when the host cannot decode it. */
	public static Image load(String path, Object options) {
		try {
			byte[] data = FileBrowser.readFileBytes(path);
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			return null;
		}
	}

	public static Image fromPixels(int[] pixels, int width, int height, boolean alpha) {
		return Image.createRGBImage(pixels, width, height, alpha);
	}

	/** The MIME type of a media or image file by its extension, or null. */
	public static String mediaType(String name) {
		String extension = StringUtil.toLower(FileBrowser.getExtension(name));
		for (int i = 0; i < TYPES.length; i += 2) {
			if (TYPES[i].equals(extension)) {
				return TYPES[i + 1];
			}
		}
		return null;
	}
}
