package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * The file manager's screen. It shows the current tab's folder with a cursor and the marked
 * entries, or the page of a file in the viewer, and the busy state and progress of the running
 * operation. Its menu starts the FileBrowser's jobs; it also asks the questions of the jobs.
 */
public final class MainScreen extends Canvas implements CommandListener {
    // Indexes of commands: the file list's menu, the viewer's, and the screens' own.
    public static final int BACK = 4;
    public static final int OK = 9;
    public static final int CANCEL = 10;
    public static final int MARK = 11;
    public static final int INVERT_MARKS = 12;
    public static final int MARK_BY_MASK = 13;
    public static final int COPY = 14;
    public static final int MOVE = 15;
    public static final int PASTE = 16;
    public static final int DELETE = 17;
    public static final int NEW_FOLDER = 18;
    public static final int NEW_FILE = 19;
    public static final int RENAME = 20;
    public static final int VIEW_UTF8 = 21;
    public static final int VIEW_CP1251 = 22;
    public static final int VIEW_LATIN1 = 23;
    public static final int VIEW_HEX = 24;
    public static final int PROPERTIES = 25;
    public static final int INFO = 26;
    public static final int ENCODE_BASE64 = 27;
    public static final int DECODE_BASE64 = 28;
    public static final int SHOW_HIDDEN = 29;
    public static final int SORT = 30;
    public static final int REVERSE_ORDER = 31;
    public static final int ADD_BOOKMARK = 32;
    public static final int BOOKMARKS = 33;
    public static final int REFRESH = 34;
    public static final int STOP = 35;
    public static final int IMPORT_EXPORT = 38;
    public static final int EXIT = 39;
    public static final int NEXT_PAGE = 40;
    public static final int PREVIOUS_PAGE = 41;
    public static final int GO_TO_PAGE = 42;
    public static final int EDIT = 43;
    public static final int SAVE = 44;
    public static final int SAVE_AS = 45;
    public static final int SAVE_UTF8 = 46;
    public static final int SAVE_CP1251 = 47;
    public static final int EXPORT_HERE = 48;
    public static final int NEW_BOOKMARK = 50;
    public static final int EDIT_BOOKMARK = 51;
    public static final int REMOVE_BOOKMARK = 52;
    public static final int REMOVE_ALL_BOOKMARKS = 53;
    public static final int PICK_FOLDER = 54;
    public static final int ZIP = 60;
    public static final int EXTRACT = 61;
    public static final int EXTRACT_HERE = 62;
    public static final int SCREENSHOT = 63;
    public static final int DOWNLOAD = 75;
    public static final int SAVE_PAGE = 76;
    public static final int BOOKMARK_LIST = 66;
    public static final int FTP_ACCOUNTS = 67;
    public static final int DOWNLOAD_QUEUE = 68;
    public static final int MERGE_BOOKMARKS = 69;
    /** First of the menu commands of the file list. */
    private static final int FIRST_LIST_COMMAND = 11;
    /** First of the menu commands of the viewer. */
    private static final int FIRST_VIEWER_COMMAND = 40;
    /** First of the further menu commands of the file list (up to the end of commands). */
    private static final int MORE_LIST_COMMANDS = 60;
    /** Sort columns in the order the sort command steps through them: name, size, date, type, extension. */
    private static final int[] SORT_COLUMNS = {0, 1, 2, 3, 6};
    /** Screen id of the editor of a viewer page, while it is shown. */
    private static final int EDITOR = 12324;
    /** Indexes of ImageUtil.palette, the colours the screen draws with. */
    private static final int BACKGROUND = 0, TEXT = 1, CURSOR = 2, TITLE = 3, TITLE_TEXT = 4, MARKED = 5,
            PROGRESS = 6;

    public static MainScreen instance;
    /**
     * Commands by index: BACK, OK, CANCEL and the menus. The label of command i is text 1000 + i;
     * the file list's menu takes indexes 11..39 and 60 on.
     */
    public static Command[] commands;
    /** Icons by FileBrowser.getFileType, and 66 the picker's placeholder. */
    public static Image[] icons;
    public static ListScreen pendingList;
    public static int width;
    public static int height;
    public static Image screenshot;
    /** The text input of the bookmark editor, while it is open. */
    private static TextInput editor;

    public Tab currentTab;
    /** Remembered "all" answer of the overwrite question (4 overwrite all, 5 skip all). */
    public int overwriteChoice;
    /** Remembered "all" answer of the delete question (4 yes to all, 5 no to all). */
    public int deleteChoice;
    public ListScreen bookmarkList;
    private boolean busy;
    /**
     * The menu on the screen: -1 the viewer's, -2 the viewer's in the UTF-8 view (which pages only
     * forward and back), else the file list's in that view (2 the plain one).
     */
    private int menu = 2;
    private int cursor;
    private int top;
    /** The question on the screen, its answer codes and the answer given (-1 until then). */
    private List question;
    private int[] answers;
    private int answer;
    private FileBrowser answerListener;
    private boolean askingOverwrite;
    /** The page number input, the input of text for a tab (inputTab) and the properties page. */
    private TextInput pageInput;
    private TextInput textInput;
    private Tab inputTab;
    private Form properties;
    private ChoiceGroup attributes;
    private boolean[] shownAttributes;
    /** The list of FTP accounts or of the download queue, while it is shown. */
    private ListScreen itemList;
    /** The input of a new bookmark (title and url) or bookmark folder (title). */
    private Form bookmarkForm;
    private TextField[] bookmarkFields;

    static {
        Static.regClass(0);
        cinitclone();
    }

    public MainScreen() {
        instance = this;
        width = getWidth();
        height = getHeight();
        for (int i = FIRST_LIST_COMMAND; i < commands.length; i++) {
            if (commands[i] != null && (i < FIRST_VIEWER_COMMAND || i >= MORE_LIST_COMMANDS)) {
                addCommand(commands[i]);
            }
        }
        setCommandListener(this);
        bookmarkList = new ListScreen(App.text(211));
        int[] listCommands = {NEW_BOOKMARK, NEW_FOLDER, REMOVE_BOOKMARK, MERGE_BOOKMARKS, BACK};
        for (int i = 0; i < listCommands.length; i++) {
            bookmarkList.addCommand(commands[listCommands[i]]);
        }
        bookmarkList.setCommandListener(this);
    }

    private boolean inViewer() {
        return currentTab.screen == Tab.VIEWER && currentTab.content != null;
    }

    protected final void paint(Graphics g) {
        FileBrowser browser = App.fileBrowser();
        Font font = Font.getDefaultFont();
        int line = App.max(font.getHeight(), icons[1].getHeight() + 2);
        int[] colours = ImageUtil.palette;
        g.setFont(font);
        g.setColor(colours[BACKGROUND]);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(colours[TITLE]);
        g.fillRect(0, 0, getWidth(), line);
        g.setColor(colours[TITLE_TEXT]);
        int rows = (getHeight() - 2 * line) / line;
        if (inViewer()) {
            g.drawString(StringUtil.join(currentTab.fileName, " @", String.valueOf(currentTab.offset)), 2, 0,
                    Graphics.TOP | Graphics.LEFT);
            Vector lines = wrap(currentTab.content, font, getWidth() - 4);
            currentTab.scroll = App.clamp(currentTab.scroll, 0, App.max(0, lines.size() - rows));
            g.setColor(colours[TEXT]);
            for (int i = currentTab.scroll; i < lines.size() && i < currentTab.scroll + rows; i++) {
                g.drawString((String) lines.elementAt(i), 2, line * (i - currentTab.scroll + 1),
                        Graphics.TOP | Graphics.LEFT);
            }
        } else {
            String path = browser.getCurrentPath();
            g.drawString(path.length() == 0 ? App.text(1200) : path, 2, 0, Graphics.TOP | Graphics.LEFT);
            String[] items = browser.items;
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
                        g.setColor(colours[CURSOR]);
                        g.fillRect(0, y, getWidth(), line);
                    }
                    boolean marked = FileBrowser.hasSelection && path.equals(FileBrowser.sourceDir)
                            && FileBrowser.selected.contains(items[i]);
                    g.drawImage(icons[FileBrowser.getFileType(items[i], FileBrowser.isDirectoryName(items[i]))], 2,
                            y + 1, Graphics.TOP | Graphics.LEFT);
                    g.setColor(colours[marked ? MARKED : TEXT]);
                    g.drawString(marked ? StringUtil.concat("+", items[i]) : items[i], icons[1].getWidth() + 4, y,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        int downloads = FileBrowser.countActive(false);
        if (busy || downloads > 0) {
            int y = getHeight() - line;
            g.setColor(colours[TITLE]);
            g.fillRect(0, y, getWidth(), line);
            int percent = FileBrowser.progress.getPercent();
            if (ProgressIndicator.visible && percent >= 0) {
                g.setColor(colours[PROGRESS]);
                g.fillRect(0, y, getWidth() * percent / 100, line);
            }
            g.setColor(colours[TITLE_TEXT]);
            g.drawString(!busy ? App.textWith(556, String.valueOf(downloads))
                    : ProgressIndicator.visible ? FileBrowser.progress.getInfo() : App.text(389), 2, y,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Breaks the page into screen lines at its line ends and where a line gets too wide. */
    private static Vector wrap(char[] content, Font font, int lineWidth) {
        Vector lines = new Vector();
        int start = 0;
        int width = 0;
        for (int i = 0; i <= content.length; i++) {
            char c = i < content.length ? content[i] : '\n';
            if (c == '\n' || c == '\r') {
                lines.addElement(new String(content, start, i - start));
                if (c == '\r' && i + 1 < content.length && content[i + 1] == '\n') {
                    i++;
                }
                start = i + 1;
                width = 0;
            } else if ((width += font.charWidth(c)) > lineWidth && i > start) {
                lines.addElement(new String(content, start, i - start));
                start = i;
                width = font.charWidth(c);
            }
        }
        return lines;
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

    /**
     * Makes the entry under the cursor the tab's label and the browser's selected entry; false
     * when there is no list yet.
     */
    private boolean syncCursor(FileBrowser browser) {
        String[] items = browser.items;
        if (items == null || items.length == 0) {
            return false;
        }
        cursor = cursorIndex(items);
        currentTab.labels[currentTab.index] = items[cursor];
        browser.selectedName = items[cursor];
        return true;
    }

    protected final void keyPressed(int keyCode) {
        FileBrowser browser = App.fileBrowser();
        if (!FileBrowser.isIdle()) {
            return;
        }
        int action = getGameAction(keyCode);
        if (inViewer()) {
            if (action == UP || action == DOWN) {
                currentTab.scroll += action == UP ? -1 : 1;
                repaint();
            } else if (action == LEFT || action == RIGHT) {
                turnPage(browser, action == RIGHT);
            }
            return;
        }
        if (!syncCursor(browser)) {
            return;
        }
        String[] items = browser.items;
        switch (action) {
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

    /** Reads the next or previous page of the viewed file. */
    private void turnPage(FileBrowser browser, boolean next) {
        if (currentTab.viewMode == 2) {
            if (next ? currentTab.offset + ((Integer) currentTab.pageOffsets.lastElement()).intValue()
                    < currentTab.fileLength : currentTab.pageOffsets.size() > 1) {
                browser.applyNavigation(next ? "\0>>" : "\0<<");
            }
        } else {
            int size = currentTab.viewMode == 3 ? App.hexPageSize : App.textPageSize;
            int page = currentTab.offset / size + 1 + (next ? 1 : -1);
            if (page >= 1 && (page - 1) * size < currentTab.fileLength) {
                browser.applyNavigation(StringUtil.concat("\0", String.valueOf(page)));
            }
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        FileBrowser browser = App.fileBrowser();
        int id = indexOf(command);
        if (displayable instanceof Alert) {
            App.alertDone((Alert) displayable);
        } else if (displayable == question) {
            int choice = question.getSelectedIndex();
            answer(command == List.SELECT_COMMAND || id == OK ? answers[choice] : askingOverwrite ? 3 : 0);
        } else if (displayable == pageInput) {
            App.show(this);
            if (id == OK) {
                browser.applyNavigation(StringUtil.concat("\0", pageInput.getString()));
            }
            pageInput = null;
        } else if (displayable == textInput) {
            textInput = null;
            inputTab.applyInput(id == OK ? ((TextInput) displayable).getString() : null,
                    ((TextInput) displayable).getCaretPosition());
        } else if (displayable instanceof ListScreen && ((ListScreen) displayable).task != null) {
            ((ListScreen) displayable).task.pickerCommand(id, ((ListScreen) displayable).getSelectedIndex());
        } else if (displayable == properties) {
            App.show(this);
            boolean[] chosen = new boolean[3];
            attributes.getSelectedFlags(chosen);
            if (id == OK && (chosen[0] != shownAttributes[0] || chosen[1] != shownAttributes[1]
                    || chosen[2] != shownAttributes[2])) {
                browser.setAttributes(chosen[1], chosen[0], chosen[2]);
            }
            properties = null;
        } else if (displayable == bookmarkList || displayable == bookmarkForm) {
            bookmarkListCommand(browser, displayable, id);
        } else if (displayable == itemList) {
            if (id == BACK) {
                itemList = null;
                currentTab.showScreen(Tab.LIST);
            }
        } else if (displayable instanceof ListScreen) {
            bookmarkCommand(browser, (ListScreen) displayable, command, id);
        } else if (!FileBrowser.isIdle()) {
            if (id == STOP) {
                FileBrowser.cancelled = true;
            }
        } else if (inViewer()) {
            viewerCommand(browser, id);
        } else if (syncCursor(browser)) {
            listCommand(browser, id);
        }
    }

    private static int indexOf(Command command) {
        for (int i = 0; i < commands.length; i++) {
            if (commands[i] == command) {
                return i;
            }
        }
        return -1;
    }

    /** The commands of the folder bookmark list; selecting, OK and Back go to the FileBrowser. */
    private void bookmarkCommand(FileBrowser browser, ListScreen list, Command command, int id) {
        int index = list.getSelectedIndex();
        if (id == NEW_BOOKMARK) {
            browser.newBookmark();
        } else if (id == EDIT_BOOKMARK) {
            browser.editBookmark(index);
        } else if (id == REMOVE_BOOKMARK) {
            browser.removeBookmark(false, index);
        } else if (id == REMOVE_ALL_BOOKMARKS) {
            browser.removeBookmark(true, index);
        } else {
            browser.commandAction(command, list);
        }
    }

    private void listCommand(FileBrowser browser, int id) {
        switch (id) {
            case MARK:
                if (browser.selectNext()) {
                    moveCursor(cursor + 1);
                }
                repaint();
                break;
            case INVERT_MARKS:
                browser.invertSelection();
                repaint();
                break;
            case MARK_BY_MASK:
                FileBrowser.beginMaskEdit();
                break;
            case COPY:
            case MOVE:
                browser.beginCopy(id == MOVE);
                break;
            case PASTE:
                if (FileBrowser.getMode() == 4 || FileBrowser.getMode() == 5) {
                    browser.beginPaste();
                }
                break;
            case DELETE:
                browser.beginDelete();
                break;
            case NEW_FOLDER:
            case NEW_FILE:
                browser.beginNewEntry(id == NEW_FOLDER);
                break;
            case RENAME:
                browser.beginRename();
                break;
            case VIEW_LATIN1:
            case VIEW_CP1251:
            case VIEW_UTF8:
            case VIEW_HEX:
                if (FileBrowser.isFileName(browser.selectedName)) {
                    browser.beginView(id == VIEW_UTF8 ? 2 : id == VIEW_HEX ? 3 : id == VIEW_CP1251 ? 1 : 0, null);
                }
                break;
            case PROPERTIES:
                browser.beginProperties();
                break;
            case INFO:
                alert(3000, "", browser.getInfo(browser.selectedName), 0);
                break;
            case ENCODE_BASE64:
            case DECODE_BASE64:
                if (FileBrowser.isFileName(browser.selectedName)) {
                    if (id == ENCODE_BASE64) {
                        browser.beginEncode();
                    } else {
                        browser.beginDecode();
                    }
                }
                break;
            case SHOW_HIDDEN:
                browser.toggleHidden();
                break;
            case SORT:
            case REVERSE_ORDER:
                if (id == SORT) {
                    int next = 0;
                    while (next < SORT_COLUMNS.length && SORT_COLUMNS[next] != App.sortColumn) {
                        next++;
                    }
                    App.sortColumn = SORT_COLUMNS[(next + 1) % SORT_COLUMNS.length];
                } else {
                    App.sortDescending = !App.sortDescending;
                }
                App.saveSettings();
                browser.relist();
                break;
            case ADD_BOOKMARK:
                browser.addBookmark();
                break;
            case BOOKMARKS:
                browser.showBookmarks();
                break;
            case REFRESH:
                browser.refresh();
                break;
            case STOP:
                // no file operation runs: the downloads are stopped
                FileBrowser.countActive(true);
                repaint();
                break;
            case SAVE_UTF8:
                browser.beginImportExport(true);
                break;
            case SAVE_CP1251:
                browser.beginSaveCp1251();
                break;
            case IMPORT_EXPORT:
                App.bookmarks.mergeImport = false;
                new Tab(currentTab, 0, Tab.CHOOSE_VIEW).chooseView();
                break;
            case EXIT:
                BrowserController.exit();
                break;
            case BOOKMARK_LIST:
                // the list may have been read or restored since the index was built
                App.bookmarks.rebuildIndex();
                selectList(bookmarkList, App.bookmarks.selection);
                break;
            case FTP_ACCOUNTS:
                currentTab.showScreen(Tab.ACCOUNTS);
                break;
            case DOWNLOAD_QUEUE:
                currentTab.showScreen(Tab.QUEUE);
                break;
            case MERGE_BOOKMARKS:
                mergeBookmarks(browser);
                break;
            case EXPORT_HERE:
                browser.beginImportExport(false);
                break;
            case ZIP:
                browser.beginZip();
                break;
            case EXTRACT:
            case EXTRACT_HERE:
                // only an archive is extracted
                if (FileBrowser.isArchive(browser.selectedName)) {
                    if (id == EXTRACT) {
                        browser.beginExtract();
                    } else {
                        browser.extractHere();
                    }
                }
                break;
            case SCREENSHOT:
                browser.beginScreenshot();
                break;
            case DOWNLOAD:
                ask(App.text(1000 + DOWNLOAD), "http://", new Tab(currentTab, 0, Tab.ENTER_DOWNLOAD_URL));
                break;
            case SAVE_PAGE:
                browser.beginSavePage();
                break;
            case BACK:
                // leaves the save-as, import or export view
                browser.pendingRequest = null;
                browser.setViewType(2);
                browser.refresh();
                break;
            default:
                break;
        }
    }

    private void viewerCommand(FileBrowser browser, int id) {
        switch (id) {
            case NEXT_PAGE:
            case PREVIOUS_PAGE:
                turnPage(browser, id == NEXT_PAGE);
                break;
            case GO_TO_PAGE:
                pageInput = new TextInput(App.text(1042), "");
                pageInput.addCommand(commands[OK]);
                pageInput.addCommand(commands[CANCEL]);
                pageInput.setCommandListener(this);
                App.show(pageInput);
                break;
            case EDIT:
                currentTab.screen = EDITOR;
                ask(currentTab.fileName, new String(currentTab.content), currentTab);
                break;
            case SAVE:
                browser.beginSave();
                break;
            case SAVE_AS:
                // the next list shows where the page goes; SAVE_UTF8 or SAVE_CP1251 there asks the name
                browser.pendingRequest = currentTab;
                browser.setViewType(9);
                currentTab.showScreen(Tab.LIST);
                break;
            case BACK:
                currentTab.content = null;
                currentTab.showScreen(Tab.LIST);
                break;
            default:
                break;
        }
    }

    /**
     * Puts the menu of what the tab shows on the screen: the viewer's, or the file list's with
     * what its view adds (FileBrowser.getViewType: 2 the plain list, 9 where a page is saved, the
     * import and export views). The change is made on the event thread, and only when the menu
     * changes.
     */
    final void updateCommands(FileBrowser browser) {
        final int shown = inViewer() ? (currentTab.viewMode == 2 ? -2 : -1) : browser.getViewType();
        javax.microedition.lcdui.Display.getDisplay(App.midlet).callSerially(new Runnable() {
            public void run() {
                if (shown != menu) {
                    menu = shown;
                    for (int i = 0; i < commands.length; i++) {
                        boolean viewerCommand = i >= FIRST_VIEWER_COMMAND && i < SAVE_UTF8;
                        boolean listCommand = i >= FIRST_LIST_COMMAND && i < FIRST_VIEWER_COMMAND
                                || i >= MORE_LIST_COMMANDS;
                        boolean wanted = i == BACK ? shown != 2
                                : shown < 0 ? viewerCommand && (i != GO_TO_PAGE || shown == -1)
                                        : listCommand || shown == 9 && (i == SAVE_UTF8 || i == SAVE_CP1251)
                                                || i == EXPORT_HERE && isExportView(shown);
                        if (commands[i] != null && wanted) {
                            addCommand(commands[i]);
                        } else if (commands[i] != null) {
                            removeCommand(commands[i]);
                        }
                    }
                }
            }
        });
    }

    /** The views that write a file into the folder shown (FileBrowser.beginImportExport(false)). */
    private static boolean isExportView(int view) {
        return view == 3 || view == 11 || view == 13 || view == 17 || view == 21 || view == 23 || view == 31;
    }

    /** Asks for text; OK or Cancel hands it (null when cancelled) to tab's applyInput. */
    final void ask(String title, String text, Tab tab) {
        textInput = new TextInput(title, text);
        textInput.addCommand(commands[OK]);
        textInput.addCommand(commands[CANCEL]);
        textInput.setCommandListener(this);
        inputTab = tab;
        App.show(textInput);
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
     * Asks the user text and returns the answer for this entry: 1 yes or overwrite, 0 no or skip,
     * 3 cancel. withAll also offers "to all" answers, which return 1 or 0 and are kept as 4 or 5
     * for the next entries: withCancel with it makes the overwrite question (overwriteChoice),
     * withAll alone the delete question (deleteChoice). With a listener the question does not
     * wait: the listener's handleAction gets the answer, and confirm returns -1. Otherwise the
     * calling worker thread waits for the answer.
     */
    public final int confirm(String text, boolean info, boolean withAll, boolean async, boolean withCancel,
            Runnable owner, FileBrowser listener) {
        synchronized (this) {
            askingOverwrite = withCancel;
            answerListener = listener;
            answer = -1;
            if (withAll) {
                answers = withCancel ? new int[] {1, 0, 4, 5, 3} : new int[] {1, 0, 4, 5};
            } else {
                answers = withCancel ? new int[] {1, 3} : new int[] {1, 0};
            }
            question = new List(text, List.IMPLICIT);
            for (int i = 0; i < answers.length; i++) {
                question.append(App.text(1100 + answers[i] + (withCancel ? 10 : 0)), null);
            }
            question.addCommand(commands[OK]);
            question.addCommand(commands[CANCEL]);
            question.setCommandListener(this);
            App.show(question);
            if (listener != null) {
                return -1;
            }
            while (answer == -1) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    return 3;
                }
            }
            return answer == 4 ? 1 : answer == 5 ? 0 : answer;
        }
    }

    private void answer(int choice) {
        FileBrowser listener;
        synchronized (this) {
            if (choice == 4 || choice == 5) {
                if (askingOverwrite) {
                    overwriteChoice = choice;
                } else {
                    deleteChoice = choice;
                }
            }
            answer = choice;
            question = null;
            listener = answerListener;
            answerListener = null;
            // shown before the worker goes on, so a next question is not covered
            App.show(this);
            notifyAll();
        }
        if (listener != null) {
            listener.handleAction(choice);
        }
    }

    /** OK or select on the folder bookmark list opens the bookmark. */
    public final boolean handleSelect(Displayable displayable, FileBrowser browser) {
        if (displayable instanceof ListScreen && ((ListScreen) displayable).size() > 0) {
            browser.openBookmark(((ListScreen) displayable).getSelectedIndex());
            return true;
        }
        return false;
    }

    /** Other commands of a text input go back to the list. */
    public final void handleCommand(Command command, Displayable displayable, FileBrowser browser) {
        browser.reset();
    }

    /** Shows the properties of the entry from the query of FileBrowser's operation 42. */
    final void showProperties(String query) {
        properties = new Form(App.text(PROPERTIES + 1000));
        String[] fields = StringUtil.split(query, 0, '&');
        shownAttributes = new boolean[3];
        for (int i = 0; i < fields.length; i++) {
            String key = fields[i].substring(0, fields[i].indexOf('='));
            String value = urlDecode(fields[i].substring(fields[i].indexOf('=') + 1));
            int label = "slat".indexOf(key);
            if (label != -1) {
                properties.append(StringUtil.join(App.text(1120 + label), "\n", value, "\n"));
            } else {
                shownAttributes["hwr".indexOf(key)] = true;
            }
        }
        attributes = new ChoiceGroup(null, ChoiceGroup.MULTIPLE,
                new String[] {App.text(1124), App.text(1125), App.text(1126)}, null);
        attributes.setSelectedFlags(shownAttributes);
        properties.append(attributes);
        properties.addCommand(commands[OK]);
        properties.addCommand(commands[CANCEL]);
        properties.setCommandListener(this);
        App.show(properties);
    }

    /** Reverses UrlUtil.appendEncoded. */
    private static String urlDecode(String text) {
        byte[] bytes = new byte[text.length()];
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '%' && i + 2 < text.length()) {
                bytes[count++] = (byte) Integer.parseInt(text.substring(i + 1, i + 3), 16);
                i += 2;
            } else {
                bytes[count++] = (byte) (c == '+' ? ' ' : c);
            }
        }
        return FileBrowser.readText(null, new java.io.ByteArrayInputStream(bytes, 0, count), 0, count, false);
    }

    /** A tab, other than except, whose page is in the editor; null when none is. */
    final Tab editingTab(Tab except) {
        return currentTab != except && currentTab.screen == EDITOR ? currentTab : null;
    }

    /**
     * Fills the bookmark list with the folder open in the current tab (".." first below the top,
     * folders with a slash) and shows it, with the row at selection under the cursor.
     */
    public final void selectList(ListScreen list, int selection) {
        String folder = App.bookmarks.folderPath(currentTab.bookmarkFolder);
        Vector entries = App.bookmarks.folderEntries(folder);
        list.deleteAll();
        list.setTitle(StringUtil.join(App.text(211), " ", folder));
        if (!"/".equals(folder)) {
            list.append("..", null);
        }
        for (int i = 0; i < entries.size(); i++) {
            Object[] entry = (Object[]) entries.elementAt(i);
            list.append(StringUtil.concat((String) entry[1], Bookmarks.isFolder(entry) ? "/" : ""), null);
        }
        if (selection >= 0 && selection < list.size()) {
            list.setSelectedIndex(selection, true);
        }
        App.show(list);
    }

    /**
     * The commands of the bookmark list and of its input of a new entry: select opens a folder or
     * shows a bookmark's url, and the list adds, removes and merges bookmarks in the open folder.
     */
    private void bookmarkListCommand(FileBrowser browser, Displayable displayable, int id) {
        String folder = App.bookmarks.folderPath(currentTab.bookmarkFolder);
        Vector entries = App.bookmarks.folderEntries(folder);
        int row = bookmarkList.getSelectedIndex();
        App.bookmarks.selection = row;
        // below the top, row 0 is ".."
        int first = "/".equals(folder) ? 0 : 1;
        Object[] entry = row >= first && row - first < entries.size() ? (Object[]) entries.elementAt(row - first)
                : null;
        if (displayable == bookmarkForm) {
            String title = bookmarkFields[0].getString();
            if (id == OK && title.length() > 0) {
                Object[] added = new Object[10];
                added[0] = bookmarkFields.length > 1 ? bookmarkFields[1].getString() : App.keyString(903);
                added[1] = title;
                added[3] = new Integer(bookmarkFields.length > 1 ? 8 : 12);
                added[9] = folder;
                App.bookmarks.add(added);
                changedBookmarks();
            }
            bookmarkForm = null;
            selectList(bookmarkList, row);
        } else if (id == NEW_BOOKMARK || id == NEW_FOLDER) {
            bookmarkForm = new Form(App.text(1000 + id));
            bookmarkFields = new TextField[id == NEW_BOOKMARK ? 2 : 1];
            for (int i = 0; i < bookmarkFields.length; i++) {
                bookmarkForm.append(bookmarkFields[i] = new TextField(App.text(212 + i), i == 0 ? "" : "http://",
                        1024, i == 0 ? TextField.ANY : TextField.URL));
            }
            bookmarkForm.addCommand(commands[OK]);
            bookmarkForm.addCommand(commands[CANCEL]);
            bookmarkForm.setCommandListener(this);
            App.show(bookmarkForm);
        } else if (id == REMOVE_BOOKMARK && entry != null) {
            // a folder goes with everything in it
            String inside = StringUtil.concat((String) entry[9], (String) entry[1], "/");
            for (int i = App.bookmarks.entries.size() - 1; i >= 0; i--) {
                Object[] item = (Object[]) App.bookmarks.entries.elementAt(i);
                if (item == entry
                        || Bookmarks.isFolder(entry) && StringUtil.nonNull((String) item[9]).startsWith(inside)) {
                    App.bookmarks.entries.removeElementAt(i);
                }
            }
            App.bookmarks.modified = true;
            changedBookmarks();
            selectList(bookmarkList, row);
        } else if (id == MERGE_BOOKMARKS) {
            mergeBookmarks(browser);
        } else if (id == BACK) {
            App.show(this);
        } else if (id == -1 && row >= 0) {
            if (row < first) {
                App.bookmarks.openFolder(FileBrowser.getParentPath(StringUtil.stripSlash(folder)), false, 0);
                selectList(bookmarkList, 0);
            } else if (entry != null && Bookmarks.isFolder(entry)) {
                App.bookmarks.openFolder(StringUtil.concat(folder, (String) entry[1], "/"), false, 0);
                selectList(bookmarkList, 0);
            } else if (entry != null) {
                alert(-1, (String) entry[1], (String) entry[0], 0);
            }
        }
    }

    private static void changedBookmarks() {
        Bookmarks.sort(App.bookmarks.entries, false);
        App.rebuildBookmarkIndex();
    }

    /** Opens the import view of bookmarks (14), whose import adds to the bookmark folder open now. */
    private void mergeBookmarks(FileBrowser browser) {
        App.bookmarks.mergeImport = true;
        browser.setViewType(14);
        browser.relist();
        App.show(this);
    }

    /** Shows the FTP accounts (Tab.ACCOUNTS) or the download queue (Tab.QUEUE), a row an item's first record. */
    final void showItems(int screen) {
        Vector items = screen == Tab.ACCOUNTS ? App.ftpAccounts : DownloadQueue.items;
        itemList = new ListScreen(App.text(screen == Tab.ACCOUNTS ? 569 : 555));
        for (int i = 0; i < items.size(); i++) {
            itemList.append(StringUtil.nonNull(((String[]) items.elementAt(i))[0]), null);
        }
        itemList.addCommand(commands[BACK]);
        itemList.setCommandListener(this);
        App.show(itemList);
    }

    /** Shows the screen of FileBrowser.player while it is open; else returns to the list. */
    public final void showPlayer() {
        MediaViewer player = FileBrowser.player;
        if (player != null && player.running) {
            App.show(player);
        } else {
            currentTab.showScreen(Tab.LIST);
        }
    }

    /**
     * Draws the screen into screenshot, which operation 47 writes, and advances
     * App.screenshotIndex, which names the file.
     */
    public final void prepareCapture() {
        screenshot = Image.createImage(getWidth(), getHeight());
        paint(screenshot.getGraphics());
        App.screenshotIndex++;
    }

    public static void resetCapture() {
        screenshot = null;
    }

    /** Opens the editor of a folder bookmark; its OK and Cancel go to the FileBrowser. */
    public static void editText(String text, FileBrowser browser) {
        editor = new TextInput(App.text(598), text);
        editor.addCommand(commands[OK]);
        editor.addCommand(commands[CANCEL]);
        editor.setCommandListener(browser);
        App.show(editor);
    }

    public static boolean isEditor(Displayable displayable) {
        return displayable != null && displayable == editor;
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
        commands = new Command[100];
        commands[BACK] = new Command(App.text(4), Command.BACK, 1);
        commands[OK] = new Command(App.text(9), Command.OK, 1);
        commands[CANCEL] = new Command(App.text(10), Command.CANCEL, 1);
        // every index from FIRST_LIST_COMMAND on whose label text exists is a menu command
        for (int i = FIRST_LIST_COMMAND; i < commands.length; i++) {
            String label = App.text(1000 + i);
            if (!label.startsWith("#")) {
                commands[i] = new Command(label, Command.SCREEN, i);
            }
        }
        icons = new Image[67];
        Image blank = Image.createImage(12, 12);
        for (int i = 0; i < icons.length; i++) {
            icons[i] = blank;
        }
        editor = null;
    }

    public static void clears() {
        instance = null;
        commands = null;
        icons = null;
        pendingList = null;
        screenshot = null;
        editor = null;
    }
}
