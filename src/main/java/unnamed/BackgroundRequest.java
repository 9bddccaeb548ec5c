package unnamed;

/**
 * A download that runs on its own thread.
 */
public final class BackgroundRequest {
	public BackgroundRequest(String url) {
		// TODO(Downloads)
	}

	public BackgroundRequest(CacheResource page, String folder, String query) {
		// TODO(Downloads)
	}

	public final void start() {
		// TODO(Downloads)
	}
}
