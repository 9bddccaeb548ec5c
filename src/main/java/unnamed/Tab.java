package unnamed;

import java.util.Vector;

import javax.microedition.io.ContentConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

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
    /** Screen of the FTP accounts. */
    public static final int ACCOUNTS = 53360;
    /** Screen of the download queue. */
    public static final int QUEUE = 17466;
    /** Task that starts FileBrowser operation arg once the running one has ended. */
    static final int RUN_OPERATION = 1;
    /** Task that lets the user choose an import or export view of the file list. */
    public static final int CHOOSE_VIEW = 2;
    /** Task that lets the user pick the screenshot folder; the screenshot is then exported. */
    public static final int PICK_SCREENSHOT_FOLDER = 14;
    /** Task that takes the url typed for a download and starts it. */
    public static final int ENTER_DOWNLOAD_URL = 75;
    /** Task that lets the user pick the folder of its download, which then goes on. */
    public static final int PICK_DOWNLOAD_FOLDER = 76;

    /** Folder of each tab, by index (App.tabPaths). */
    public String[] paths;
    /** Entry under the cursor of each tab, by index. */
    public String[] labels;
    public byte index;
    /** 0 for a browsing tab; the task number for a task. */
    public int kind;
    /** Flag 4: the tab shows a page. */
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
    /** The download running on this tab's connection; for a PICK_DOWNLOAD_FOLDER task, its download. */
    BackgroundRequest request;
    /** The picker's rows (FileBrowser.loadEntries) and what they let through. */
    private Vector rows;
    private int filter;
    private String[] allowed;

    public Tab(byte index) {
        this.index = index;
        paths = App.tabPaths;
        labels = new String[paths.length];
        screen = LIST;
        pageSize = -1;
        page = new CacheResource();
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
            case PICK_SCREENSHOT_FOLDER:
                pick(14, null);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the picker at the top: the suggested folder, or the device's folders and roots.
     * Folders open with the select key; a folder is taken with the pick command, a file with the
     * select key. The filter and allowed are those of FileBrowser.loadEntries.
     */
    public final void pick(int filter, String[] allowed) {
        this.filter = filter;
        this.allowed = allowed;
        FileBrowser.rootPath = null;
        showRows();
    }

    /** Lists the picker's rows of FileBrowser.rootPath: folders to pick with filter 14, else files. */
    private void showRows() {
        rows = FileBrowser.loadEntries(filter == 14, filter, allowed);
        ListScreen list = new ListScreen(FileBrowser.isRootView() ? App.text(1200) : FileBrowser.rootPath);
        for (int i = 0; i < rows.size(); i++) {
            Object[] row = (Object[]) rows.elementAt(i);
            int rowFlags = ((Integer) row[1]).intValue();
            Image icon = rowFlags == 3 ? FileBrowser.loadIcon(row) : MainScreen.icons[rowFlags == 7 ? 1 : 2];
            list.append(row[3] == null ? (String) row[2] : StringUtil.join((String) row[2], " (", (String) row[3], ")"),
                    icon);
        }
        list.task = this;
        if (FileBrowser.rootPath != null) {
            list.addCommand(MainScreen.commands[MainScreen.PICK_FOLDER]);
        }
        list.addCommand(MainScreen.commands[MainScreen.BACK]);
        list.setCommandListener(MainScreen.instance);
        App.show(list);
    }

    /** Lists the import and export views: those whose label, text 1300 + view, exists. */
    final void chooseView() {
        rows = new Vector();
        ListScreen list = new ListScreen(App.text(1038));
        for (int view = 1; view < 40; view++) {
            String label = App.text(1300 + view);
            if (!label.startsWith("#")) {
                rows.addElement(new Integer(view));
                list.append(label, null);
            }
        }
        list.task = this;
        list.addCommand(MainScreen.commands[MainScreen.BACK]);
        list.setCommandListener(MainScreen.instance);
        App.show(list);
    }

    /** A command of the picker: select on row index, PICK_FOLDER or BACK. */
    final void pickerCommand(int command, int index) {
        if (kind == CHOOSE_VIEW) {
            if (command != MainScreen.BACK && index >= 0) {
                App.browserFor(parent.index).setViewType(((Integer) rows.elementAt(index)).intValue());
                App.browserFor(parent.index).refresh();
            }
            App.show(MainScreen.instance);
        } else if (command == MainScreen.BACK) {
            FileBrowser.rootPath = null;
            if (kind == PICK_DOWNLOAD_FOLDER) {
                request.cancel();
            }
            App.show(MainScreen.instance);
        } else if (command == MainScreen.PICK_FOLDER) {
            picked(FileBrowser.rootPath);
        } else if (index >= 0) {
            Object[] row = (Object[]) rows.elementAt(index);
            String path = (String) row[0];
            if ("..".equals(path)) {
                String up = FileBrowser.getParentPath(StringUtil.stripSlash(FileBrowser.rootPath));
                FileBrowser.rootPath = up.length() == 0 ? null : up;
                showRows();
            } else if ("+".equals(path)) {
                MainScreen.instance.ask(App.text(171), App.suggestFolderName ? App.text(257) : "", this);
            } else if ("/".equals(path)) {
                picked(FileBrowser.currentRoot);
            } else if (((Integer) row[1]).intValue() != 3) {
                FileBrowser.rootPath = StringUtil.ensureSlash(path);
                showRows();
            } else {
                picked(path);
            }
        }
    }

    /** What the task does with the folder or file the user picked. */
    private void picked(String path) {
        FileBrowser.rootPath = null;
        switch (kind) {
            case PICK_SCREENSHOT_FOLDER:
                App.screenshotDir = path;
                App.savePaths();
                App.show(MainScreen.instance);
                App.browserFor(parent.index).beginScreenshot();
                break;
            case PICK_DOWNLOAD_FOLDER:
                App.show(MainScreen.instance);
                request.saveTo(path);
                break;
            default:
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
        if (screen == ACCOUNTS || screen == QUEUE) {
            MainScreen.instance.showItems(screen);
            return;
        }
        App.show(MainScreen.instance);
        MainScreen.instance.updateCommands(App.browserFor(index));
        refresh();
    }

    public final void refresh() {
        MainScreen.instance.repaint();
    }

    /**
     * Runs action on this tab: 53383 and 53384 start the second pass of the backup (36) and the
     * restore (37) once the running operation has ended, 8200 shows the list, 535 repaints with a
     * changed palette, 100 opens App.mediaUrl in the viewer or player.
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
            case 100:
                // opens App.mediaUrl (FileBrowser.openMedia) as the select key opens a file
                App.mediaPending = false;
                MediaViewer.playlist = null;
                MediaViewer.currentPath = App.mediaUrl.substring(8);
                App.browserFor(index).openPlayer(false);
                break;
            case 535:
                // the palette changed: draw with the new colours
                refresh();
                break;
            default:
                break;
        }
    }

    /**
     * Loads the tab's page again from its url, which for the stand-in of the web engine means
     * reading a saved page anew; without force only a page that is not loaded yet. There is no
     * page cache of its own to take it from, so fromCache changes nothing.
     */
    public final void reload(boolean force, boolean fromCache) {
        if (page.url != null && (force || !page.loaded)) {
            page.load(page.url);
        }
    }

    /**
     * Takes text typed for this tab (null when the input was cancelled): for a browsing tab the
     * edited text of its viewer page, for a picking task the name of a folder to make in the
     * picker's folder. The caret position is not kept.
     */
    public final void applyInput(String text, int caretPosition) {
        if (kind == 0) {
            if (text != null) {
                content = text.toCharArray();
                edited = true;
            }
            showScreen(VIEWER);
        } else if (kind == ENTER_DOWNLOAD_URL) {
            App.show(MainScreen.instance);
            if (text != null && text.trim().length() > 0) {
                FileBrowser.startDownload(text);
            }
        } else {
            if (text != null && StringUtil.notEmpty(FileBrowser.cleanName(text))) {
                FileBrowser.createFolders(StringUtil.concat(FileBrowser.rootPath, FileBrowser.cleanName(text), "/"));
            }
            showRows();
        }
    }

    /** Stops the tab's download; a tab runs one at a time, so all changes nothing. */
    public final void cancel(boolean all) {
        if (request != null) {
            request.cancel();
        }
    }

    /** Bytes loaded by the tab's request, or -1 without one. */
    public final long bytesLoaded() {
        return request == null ? -1L : request.loaded;
    }

    /** Whether the tab has no download running, or only a cancelled one. */
    public final boolean isDone() {
        return request == null || request.cancelled;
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
