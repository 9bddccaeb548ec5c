package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The image viewer (a screen of its own) and the media player. The viewer shows one image at a
 * time; Back returns to the list, Next and Previous step through the folder's images. The player
 * plays a file with the host's MMAPI player on a thread of its own; Stop returns to the list,
 * Next and Previous step through the playlist.
 */
public final class MediaViewer extends Form implements CommandListener, PlayerListener, Runnable {
	/** The player's paths ("c/dir/name"): the entries of the folder of the first file played. */
	public static String[] playlist;
	public static int playlistIndex;
	/** The path of the file played. */
	public static String currentPath;
	/** Position in the list of the image shown, and its name. */
	public static int imageIndex;
	public static String currentImage;
	public static boolean inlineMode;
	/** Set when the user stopped the player. */
	public static boolean stopped;

	/** The player is open: cleared to make its thread end. */
	public volatile boolean running;
	/** The player's thread has ended. */
	public volatile boolean finished;

	/** The file the player plays; null in the image viewer. */
	private final String url;
	final Command next = new Command(App.text(1130), Command.SCREEN, 1);
	final Command previous = new Command(App.text(1131), Command.SCREEN, 2);
	/** The host's player reported the end of the media, an error or its closing. */
	private boolean ended;

	/** The image viewer. */
	public MediaViewer() {
		super("");
		url = null;
		addCommand(MainScreen.commands[MainScreen.BACK]);
		addCommand(next);
		addCommand(previous);
		setCommandListener(this);
	}

	/**
	 * The player of url ("file:///c/dir/name", the file of currentPath), playing at once when
	 * start is set. Without a playlist, the entries of the list make one.
	 */
	public MediaViewer(String url, boolean start) {
		super(FileBrowser.getFileName(url));
		this.url = url;
		stopped = false;
		running = true;
		if (playlist == null) {
			String[] items = App.fileBrowser().items;
			String folder = FileBrowser.getParentPath(currentPath);
			playlist = new String[items.length];
			for (int i = 0; i < items.length; i++) {
				playlist[i] = StringUtil.concat(folder, items[i]);
				if (playlist[i].equals(currentPath)) {
					playlistIndex = i;
				}
			}
		}
		append(url.substring(8));
		addCommand(MainScreen.commands[MainScreen.STOP]);
		addCommand(next);
		addCommand(previous);
		setCommandListener(this);
		if (start) {
			App.startThread(this);
		} else {
			finished = true;
		}
	}

	/** Shows the image at path ("c/dir/name"); returns it, or null when it cannot be decoded. */
	public final Object open(String path) {
		deleteAll();
		Image image = ImageUtil.load(path, null);
		if (image == null) {
			return null;
		}
		setTitle(FileBrowser.getFileName(path));
		Image shown = image;
		if (image.getWidth() > getWidth() || image.getHeight() > getHeight()) {
			shown = ImageUtil.scale(image, getWidth(), getHeight(), true, true);
		}
		append(new ImageItem(null, shown, ImageItem.LAYOUT_CENTER, null));
		return image;
	}

	/** The viewer is on the screen. */
	public final boolean isActive() {
		return isShown();
	}

	/** Tells the player's thread to stop the host's player and end. */
	public final synchronized void close() {
		running = false;
		notifyAll();
	}

	/** Opens the host's player on the file and waits until it ends or the player is closed. */
	public final void run() {
		FileHandle file = null;
		InputStream in = null;
		Player player = null;
		try {
			file = (FileHandle) FileConnections.open(null, url.substring(8), Connector.READ);
			in = file.openInputStream();
			player = Manager.createPlayer(in, ImageUtil.mediaType(url));
			player.addPlayerListener(this);
			player.realize();
			player.prefetch();
			player.start();
			synchronized (this) {
				while (running && !ended) {
					wait(250);
				}
			}
		} catch (Throwable e) {
			// the host's error, on the player's screen
			append(e.toString());
		} finally {
			if (player != null) {
				player.close();
			}
			App.closeQuietly(in);
			App.closeQuietly(file);
			finished = true;
		}
	}

	public final synchronized void playerUpdate(Player player, String event, Object data) {
		if (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.ERROR.equals(event)
				|| PlayerListener.CLOSED.equals(event)) {
			ended = true;
			notifyAll();
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		FileBrowser browser = App.fileBrowser();
		if (!FileBrowser.isIdle()) {
			return;
		}
		if (command == next) {
			if (url != null) {
				browser.nextPlayback();
			} else {
				browser.nextItem();
			}
		} else if (command == previous) {
			if (url != null) {
				browser.previousTrack();
			} else {
				browser.previousItem();
			}
		} else if (url != null) {
			FileBrowser.closePlayer(true);
		} else {
			FileBrowser.clearPendingForm();
			MainScreen.instance.currentTab.showScreen(Tab.LIST);
		}
	}
}
