package unnamed;

import java.util.Vector;

import javax.microedition.io.ContentConnection;
import javax.microedition.lcdui.Command;

/**
 * A browsing tab: its folder, the entry under its cursor, the file page its viewer shows and the
 * screen it is on. Built with a parent tab, it is instead a task that runs on its own thread for
 * that tab.
 */
public final class Tab implements Runnable {
    /** Screen of the file list. */
    public static final int LIST = 8200;
    /** Screen of the file viewer. */
    public static final int VIEWER = 12323;

    /** Folder of each tab, by index (App.tabPaths). */
    public String[] paths;
    /** Entry under the cursor of each tab, by index. */
    public String[] labels;
    public byte index;
    /** 0 for a browsing tab; the task number for a task. */
    public int kind;
    /** Bit 4: the tab shows a page. */
    public int flags;
    /** The screen the tab shows: LIST, VIEWER, or another screen's id. */
    public int screen;
    public int pendingAction;
    public int bookmarkFolder;
    public boolean rawNames;
    public CacheResource page;

    // The file page shown in the viewer.
    public String filePath;
    public String fileName;
    public int fileLength;
    public int offset;
    public Vector pageOffsets;
    public int pageSize;
    public int viewMode;
    public char[] content;
    public int scroll;
    public boolean edited;

    private Tab parent;
    private int arg;
    private ContentConnection connection;

    public Tab(byte index) {
        this.index = index;
        paths = App.tabPaths;
        labels = new String[paths.length];
        screen = LIST;
        pageSize = -1;
    }

    /** A task of the given kind for parent; arg is the task's own value. */
    public Tab(Tab parent, int arg, int kind) {
        this(parent.index);
        this.parent = parent;
        this.arg = arg;
        this.kind = kind;
    }

    public final void run() {
        switch (kind) {
            default:
                // TODO(Media)
                break;
        }
    }

    public final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    /** Shows screen on this tab, with the item at position item under the cursor (-1 keeps it). */
    public final void select(int item, int screen) {
        showScreen(screen == 0 ? LIST : screen);
    }

    public final void showScreen(int screen) {
        this.screen = screen;
        App.show(MainScreen.instance);
        refresh();
    }

    public final void refresh() {
        MainScreen.instance.repaint();
    }

    /** Runs action on this tab. */
    public final void perform(Command action, String arg1, String arg2) {
        // TODO(Main screen)
    }

    public final void reload(boolean force, boolean fromCache) {
        // TODO(Backup)
    }

    public final void applyInput(String text, int selection) {
        // TODO(Main screen)
    }

    public final void cancel(boolean all) {
        // TODO(Downloads)
    }

    /** Bytes loaded by the tab's request, or -1 without one. */
    public final long bytesLoaded() {
        // TODO(Downloads)
        return -1L;
    }

    public final boolean isDone() {
        // TODO(Downloads)
        return true;
    }

    public final ContentConnection getConnection() {
        return connection;
    }

    public final void setConnection(ContentConnection connection) {
        this.connection = connection;
    }

    /** Hands an event of the file manager to the current tab. */
    public static void post(int event) {
        TabManager.post(event);
    }

    /** Runs action on the current tab. */
    public static void dispatch(Command action) {
        MainScreen.instance.currentTab.perform(action, null, null);
    }

    /** Shows the program's own page url with the given query. */
    public static void openInternal(String url, String query, boolean history) {
        // TODO(Main screen)
    }

    /** Called with each event that TabManager.post hands this tab. */
    final void event(int event) {
        switch (event) {
            case LIST:
            case VIEWER:
                showScreen(event);
                break;
            default:
                // TODO(Main screen)
                break;
        }
    }
}
