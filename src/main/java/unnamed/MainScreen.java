package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The file manager's screen: the entries of the current tab's folder with a cursor, the busy state
 * and the progress of the running operation.
 */
public final class MainScreen extends Canvas implements CommandListener {
    public static MainScreen instance;
    /** Commands: 4 Back, 9 OK, 10 Cancel. */
    public static Command[] commands;
    /** Icons by FileBrowser.getFileType, and 66 the picker's placeholder. */
    public static Image[] icons;
    public static ListScreen pendingList;
    public static int width;
    public static int height;
    public static Image screenshot;

    public Tab currentTab;
    /** Remembered "all" answer of the overwrite question (4 overwrite all, 5 skip all). */
    public int overwriteChoice;
    /** Remembered "all" answer of the delete question (4 yes to all, 5 no to all). */
    public int deleteChoice;
    public ListScreen bookmarkList;
    private boolean busy;
    private int cursor;
    private int top;

    static {
        Static.regClass(0);
        cinitclone();
    }

    public MainScreen() {
        instance = this;
        width = getWidth();
        height = getHeight();
        setCommandListener(this);
    }

    protected final void paint(Graphics g) {
        FileBrowser browser = App.fileBrowser();
        Font font = Font.getDefaultFont();
        int line = App.max(font.getHeight(), icons[1].getHeight() + 2);
        g.setFont(font);
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x000080);
        g.fillRect(0, 0, getWidth(), line);
        g.setColor(0xffffff);
        String path = browser.getCurrentPath();
        g.drawString(path.length() == 0 ? App.text(162) : path, 2, 0, Graphics.TOP | Graphics.LEFT);
        String[] items = browser.items;
        int rows = (getHeight() - 2 * line) / line;
        if (items != null && items.length > 0) {
            cursor = cursorIndex(items);
            if (cursor < top) {
                top = cursor;
            } else if (cursor >= top + rows) {
                top = cursor - rows + 1;
            }
            for (int i = top; i < items.length && i < top + rows; i++) {
                int y = line * (i - top + 1);
                if (i == cursor) {
                    g.setColor(0xc0d8ff);
                    g.fillRect(0, y, getWidth(), line);
                }
                boolean marked = FileBrowser.hasSelection && FileBrowser.selected.contains(items[i]);
                g.drawImage(icons[FileBrowser.getFileType(items[i], FileBrowser.isDirectoryName(items[i]))], 2, y + 1,
                        Graphics.TOP | Graphics.LEFT);
                g.setColor(marked ? 0xc00000 : 0x000000);
                g.drawString(marked ? StringUtil.concat("+", items[i]) : items[i], icons[1].getWidth() + 4, y,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        if (busy) {
            int y = getHeight() - line;
            g.setColor(0x000080);
            g.fillRect(0, y, getWidth(), line);
            int percent = FileBrowser.progress.getPercent();
            if (ProgressIndicator.visible && percent >= 0) {
                g.setColor(0x4060c0);
                g.fillRect(0, y, getWidth() * percent / 100, line);
            }
            g.setColor(0xffffff);
            g.drawString(ProgressIndicator.visible ? FileBrowser.progress.getInfo() : App.text(389), 2, y,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The position of the entry the tab's label names, or 0. */
    private int cursorIndex(String[] items) {
        String label = currentTab.labels[currentTab.index];
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals(label)) {
                return i;
            }
        }
        return 0;
    }

    /** Makes the entry under the cursor the tab's label and the browser's selected entry. */
    private void syncCursor(FileBrowser browser, String[] items) {
        cursor = cursorIndex(items);
        currentTab.labels[currentTab.index] = items[cursor];
        browser.selectedName = items[cursor];
    }

    protected final void keyPressed(int keyCode) {
        FileBrowser browser = App.fileBrowser();
        String[] items = browser.items;
        if (items == null || items.length == 0 || !FileBrowser.isIdle()) {
            return;
        }
        syncCursor(browser, items);
        switch (getGameAction(keyCode)) {
            case UP:
                moveCursor(cursor == 0 ? items.length - 1 : cursor - 1);
                break;
            case DOWN:
                moveCursor(cursor == items.length - 1 ? 0 : cursor + 1);
                break;
            case FIRE:
                browser.openItem(currentTab, items[cursor]);
                break;
            default:
                break;
        }
    }

    protected final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    private void moveCursor(int index) {
        currentTab.labels[currentTab.index] = App.fileBrowser().items[index];
        repaint();
    }

    public final void commandAction(Command command, Displayable displayable) {
        // TODO(Main screen)
    }

    public final void setBusy(boolean busy, Tab tab) {
        this.busy = busy;
        repaint();
    }

    public final void clearBusy(boolean show, Tab tab) {
        busy = false;
        repaint();
    }

    public final void hideProgress() {
        ProgressIndicator.visible = false;
        repaint();
    }

    /**
     * Asks the user text; the answer is 1 yes/overwrite, 0 no/skip, 3 cancel, 4 all, 5 none.
     */
    public final int confirm(String text, boolean info, boolean withAll, boolean async, boolean withCancel,
            Runnable owner, FileBrowser listener) {
        // TODO(Main screen)
        return 0;
    }

    public final boolean handleSelect(Displayable displayable, FileBrowser browser) {
        // TODO(Main screen)
        return false;
    }

    public final void handleCommand(Command command, Displayable displayable, FileBrowser browser) {
        // TODO(Main screen)
    }

    public final void selectList(ListScreen list, int selection) {
        // TODO(Exchange)
    }

    public final void showPlayer() {
        // TODO(Media)
    }

    public final void prepareCapture() {
        // TODO(Media)
    }

    public static void resetCapture() {
        // TODO(Media)
    }

    public static void editText(String text, FileBrowser browser) {
        // TODO(Main screen)
    }

    public static boolean isEditor(Displayable displayable) {
        // TODO(Main screen)
        return false;
    }

    public static boolean isCanvasShown() {
        return App.display.getCurrent() == instance;
    }

    /** Shows text for timeout milliseconds (-1 until dismissed); type 1 is an error. */
    public static void alert(int timeout, String title, String text, int type) {
        Alert alert = new Alert(title, text, null, type == 1 ? AlertType.ERROR : AlertType.INFO);
        alert.setTimeout(timeout < 0 ? Alert.FOREVER : timeout);
        App.show(alert);
    }

    public static void error(String text) {
        alert(-1, App.text(37), text, 1);
    }

    public static void cinitclone() {
        commands = new Command[11];
        commands[4] = new Command(App.text(4), Command.BACK, 1);
        commands[9] = new Command(App.text(9), Command.OK, 1);
        commands[10] = new Command(App.text(10), Command.CANCEL, 1);
        icons = new Image[67];
        Image blank = Image.createImage(12, 12);
        for (int i = 0; i < icons.length; i++) {
            icons[i] = blank;
        }
    }

    public static void clears() {
        instance = null;
        commands = null;
        icons = null;
        pendingList = null;
        screenshot = null;
    }
}
