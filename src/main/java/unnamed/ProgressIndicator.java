package unnamed;

/**
 * Progress of the running file operation, drawn by MainScreen while visible: entries done of
 * total, and the bytes of the current entry.
 */
public final class ProgressIndicator implements ProgressListener {
	public static boolean visible;
	public int total;
	public int current;
	private final Tab tab;
	private long value;
	private long max;
	private String name = "";
	private String info = "";
	private boolean indeterminate;

	public ProgressIndicator(Tab tab) {
		this.tab = tab;
	}

	public final void setTotal(long total) {
		max = total;
	}

	public final void setValue(long value) {
		this.value = value;
	}

	public final void advance(int amount) {
		this.value += amount;
	}

	public final void setInfo(String name, String info) {
		this.name = StringUtil.nonNull(name);
		this.info = StringUtil.nonNull(info);
	}

	/** Shows the change when the operation's tab is on the screen. */
	public final void update() {
		visible = true;
		if (tab == MainScreen.instance.currentTab) {
			MainScreen.instance.repaint();
		}
	}

	public final long getTotal() {
		return max;
	}

	public final String getName() {
		return name;
	}

	public final String getInfo() {
		return info;
	}

	/** The part done of the current entry, 0..100, or -1 when unknown. */
	public final int getPercent() {
		return indeterminate || max <= 0 ? -1 : (int) (value * 100 / max);
	}

	public final boolean isCancelled() {
		return FileBrowser.cancelled;
	}

	public final void setIndeterminate(boolean indeterminate) {
		this.indeterminate = indeterminate;
	}
}
