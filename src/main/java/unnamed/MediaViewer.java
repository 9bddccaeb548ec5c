package unnamed;

import javax.microedition.lcdui.Form;

/**
 * The image viewer (a screen of its own) and the media player.
 */
public final class MediaViewer extends Form {
	public static String[] playlist;
	public static int playlistIndex;
	public static String currentPath;
	public static int imageIndex;
	public static String currentImage;
	public static boolean inlineMode;
	public static boolean stopped;

	public boolean running;
	public boolean finished;

	public MediaViewer() {
		super("");
		// TODO(Media)
	}

	public MediaViewer(String url, boolean start) {
		super("");
		// TODO(Media)
	}

	public final Object open(String path) {
		// TODO(Media)
		return null;
	}

	public final boolean isActive() {
		// TODO(Media)
		return false;
	}

	public final void close() {
		// TODO(Media)
	}
}
