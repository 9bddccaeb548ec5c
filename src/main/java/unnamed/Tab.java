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
    /** Task that starts FileBrowser operation arg once the running one has ended. */
    private static final int RUN_OPERATION = 1;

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
            case RUN_OPERATION:
                while (!FileBrowser.isIdle() || FileBrowser.isRunning()) {
                    Thread.yield();
                }
                App.browserFor(index).startOperation(arg);
                break;
            default:
                // TODO(Media)
                break;
        }
    }

    public final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    /** Shows screen (0 the list) on this tab, with the entry at item under the cursor (-1 keeps it). */
    public final void select(int item, int screen) {
        String[] items = App.browserFor(index).items;
        if (item >= 0 && items != null && item < items.length) {
            labels[index] = items[item];
        }
        showScreen(screen == 0 ? LIST : screen);
    }

    public final void showScreen(int screen) {
        this.screen = screen;
        App.show(MainScreen.instance);
        MainScreen.instance.updateCommands(App.browserFor(index));
        refresh();
    }

    public final void refresh() {
        MainScreen.instance.repaint();
    }

    /**
     * Runs action on this tab: 53383 and 53384 start the second pass of the backup (36) and the
     * restore (37) once the running operation has ended, 8200 shows the list.
     */
    public final void perform(Command action, String arg1, String arg2) {
        switch (action.getPriority()) {
            case 53383:
                App.startThread(new Tab(this, 36, RUN_OPERATION));
                break;
            case 53384:
                App.startThread(new Tab(this, 37, RUN_OPERATION));
                break;
            case LIST:
                showScreen(LIST);
                break;
            default:
                break;
        }
    }

    public final void reload(boolean force, boolean fromCache) {
        // TODO(Backup)
    }

    /** Takes the edited text of the viewer's page; the caret position is not kept. */
    public final void applyInput(String text, int selection) {
        content = text.toCharArray();
        edited = true;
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

    /** Shows the program's own page url (the properties page) with the given query. */
    public static void openInternal(String url, String query, boolean history) {
        if (url.equals(App.keyString(53262))) {
            MainScreen.instance.showProperties(query);
        }
    }

    /**
     * Called with each event that TabManager.post hands this tab: the list changed (8200), a
     * viewer page was read (12323), an entry was opened while entries are marked (45092), the
     * folder bookmarks changed (53394).
     */
    final void event(int event) {
        switch (event) {
            case LIST:
            case VIEWER:
                showScreen(event);
                break;
            case 45092:
                MainScreen.alert(3000, "", FileBrowser.describeCurrent(), 0);
                break;
            default:
                refresh();
                break;
        }
    }
}
