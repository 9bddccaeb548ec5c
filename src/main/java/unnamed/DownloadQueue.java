package unnamed;

import java.util.Vector;

/**
 * The download queue: one String[11] of records an item.
 */
public final class DownloadQueue {
	public static Vector items = new Vector(0);
}
