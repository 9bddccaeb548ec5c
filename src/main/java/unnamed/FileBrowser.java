package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import app.archive.FileTypes;

/**
 * File manager: browsing, copying, renaming, deleting and the import/export of the
 * application's data files.
 */
public final class FileBrowser implements Runnable, CommandListener {
    /**
     * Player that openPlayer starts for audio and video. openPlayer stops the previous one and
     * waits for it before replacing it, and closePlayer releases it and sets it back to null.
     */
    public static MediaViewer player;
    /**
     * Shared progress display, created by the first constructed instance. The copy, zip and
     * extract loops set its total and current counts per entry.
     */
    public static ProgressIndicator progress;
    /**
     * Cancel flag polled by the batch loops in run, by copyStream, deleteTree, deleteEntry and
     * transferImpl, and by the playlist stepping methods. run clears it at the start of each
     * operation.
     */
    public static boolean cancelled;
    /**
     * Mirrors whether selected is non-empty. Operations that act on the entry under the cursor add
     * selectedName first and set this flag, so their loops treat it as a one-entry selection.
     */
    public static boolean hasSelection;
    /**
     * Names relative to sourceDir, with folders keeping their trailing slash. Batch operations
     * remove each entry they finish, so whatever stays afterwards was skipped or failed.
     */
    public static Vector selected;
    /**
     * Folder that the selected names and copyPath belong to. beginCopy and toggleSelection set it
     * to the current path at the time of the call.
     */
    public static String sourceDir;
    /**
     * Operation code of the running worker; 0 means idle. isIdle and refresh test it.
     */
    public static int operation;
    /**
     * Folder that loadEntries lists. While it is null, loadEntries builds the list of roots
     * instead, and reportError sets it to null after any failure.
     */
    public static String rootPath;
    /**
     * Folder that connectTo resolves for the open content connection. While it is non-null,
     * loadEntries offers only a single "/" entry and isRootView is false.
     */
    public static String currentRoot;
    /**
     * Set by loadEntries when at least one file, not a folder, got through its picking check.
     */
    public static boolean fileFound;
    public static boolean hasError;
    /**
     * True when the paste name typed by the user differs from copyPath. The copy loop then sends
     * every entry to that one name instead of keeping each entry's own name.
     */
    private static boolean renameOnPaste;
    /**
     * Bytes waiting to be written by operations 26 and 40. setData fills it, and the writers set
     * it back to null with dataLength back to -1.
     */
    private static byte[] pendingData;
    /**
     * Entry under the cursor when copy or move was chosen. The paste adds it to selected when
     * nothing else is selected.
     */
    private static String copyPath;
    /**
     * Thread running the current operation. refresh waits for it, and isIdle tests it together
     * with operation.
     */
    private static Thread worker;
    /**
     * Count of valid bytes in pendingData, -1 when nothing is pending. Operation 9 also stores the
     * opened file's length here.
     */
    private static int dataLength;
    /**
     * Pending user action, set by the begin methods before a name prompt. onInput reads it to
     * decide what the typed name is for, and returnToMode runs it as an operation code; 4 and 5
     * mean a move or copy is waiting for its paste.
     */
    private static int mode;
    /**
     * Mode that was active when a new-folder prompt (mode 7) opened. When it was 4 or 5, reset and
     * the end of run restore it, so the waiting paste survives creating a folder.
     */
    private static int previousMode;
    /**
     * True from startOperation until run finishes. startOperation refuses new requests while it is
     * set.
     */
    private static boolean running;
    /**
     * Mask last typed for mask selection, offered again as the default next time; it starts as
     * "*".
     */
    private static String filterMask;
    /**
     * Tab index on which the first name of the current selection was picked. checkSelection
     * empties the selection when another tab is current.
     */
    private static int selectionBase;
    /**
     * Result list of loadEntries; each element is an Object[] of path, Integer flags, label and
     * details text. saveCache sets it to null.
     */
    private static Vector entries;
    /**
     * Root that loadEntries picked by itself because it was the only one. No ".." entry is offered
     * while that root is listed.
     */
    private static String lastRoot;
    /**
     * MIME type given to connectTo. resolveRoot picks a fileconn.dir property by its prefix.
     */
    private static String mimeType;
    /**
     * Placeholder icon cached by getPlaceholderIcon. Its height is also the height loadIcon scales
     * thumbnails to.
     */
    private static Image icon;
    public static String defaultRoot;
    private static boolean rootInitialized;
    /**
     * Scratch space for skipBytes; whatever is read into it is discarded.
     */
    private static byte[] skipBuffer;
    /**
     * Entries shown for the current folder, with ".." first as filterByType builds them, or the
     * root names after operation 21. It is replaced inside blocks synchronized on this instance.
     */
    public String[] items;
    public String selectedName;
    /**
     * Name typed for a paste, save, rename or zip. It is relative to the current folder, except
     * where App.fullPathNames makes the rename and page-save code store a full path.
     */
    public String targetName;
    /**
     * Bytes consumed by the last readText call with this instance as owner, counting every byte of
     * multi-byte characters. writePage uses it as the on-disk length of the edited text page.
     */
    public int bytesRead;
    /**
     * Tab whose content beginSaveText writes out; beginSaveText clears it once used.
     */
    public Tab pendingRequest;
    /**
     * Viewer opened by operation 29 and reused by operation 51 when stepping through images. It is
     * set back to null when opening fails.
     */
    private MediaViewer form;
    /**
     * Scratch buffer shared by the methods of this instance. Each use sets its length to 0 first,
     * so nested use would overwrite the text.
     */
    private final StringBuffer buffer;
    /**
     * Name or '*' pattern typed for a rename, read by operation 8.
     */
    private String renamePattern;
    /**
     * Full path of an existing file the user agreed to replace. removePendingTarget deletes it
     * just before the new content is written, then empties this field.
     */
    private String pendingPath;
    /**
     * Full path of the file that a pending save or paste will create, built by requestOpen. run
     * checks it for an existing file before the real operation starts.
     */
    private String nextPath;
    /**
     * Name typed for a new folder (operation 7) or a new file (operation 10).
     */
    private String newName;
    /**
     * Whether the single entry being renamed is a folder. onInput passes it to normalizeName,
     * which may then add a trailing slash.
     */
    private boolean isFolder;
    /**
     * Attribute values that operation 35 applies: read-only, hidden and system.
     */
    private boolean readOnly;
    private boolean hidden;
    private boolean system;
    /**
     * Tells the end of run to show the list again; refreshItems sets it. Operation 48 also uses it
     * as a flag telling loadFtpAccounts to keep the existing accounts.
     */
    private boolean needsRefresh;
    /**
     * Set by requestOpen so that the next run only checks the target path for an existing file and
     * then hands over to returnToMode.
     */
    private boolean pendingOpen;
    /**
     * Index of the folder bookmark being edited, -1 when a new one is being written. showBookmarks
     * also uses it as the row to select and then sets it back to -1.
     */
    private int bookmarkIndex;
    private boolean editingBookmark;
    /**
     * Decides which files the listing keeps, which default extension and name prefix saves use,
     * and which import or export a tap on a file starts. Value 1 makes the current path
     * App.downloadPath instead of the tab's own path.
     */
    private int viewType;
    /**
     * Tab set by openItem that getTab prefers over the current tab; run clears it when it ends.
     */
    public Tab activeTab;
    /**
     * Last text built by getInfo, reused while the same path is asked for again.
     */
    private String infoText;
    private String infoPath;
    /**
     * Message text an operation leaves for the end of run. With titleId set, it is shown for three
     * times timeout.
     */
    private String extraText;
    /**
     * Text ids and display time of the message shown when run ends; an id of -1 means no message.
     */
    private int messageId;
    private int titleId;
    private int timeout;
    /**
     * Streams and connection opened by the backup operations. run closes them after the switch, so
     * they are closed even when an operation throws.
     */
    private OutputStream out;
    private InputStream in;
    private FileHandle fileConn;
    /**
     * Target file of the save and export operations. requestOpen sets it from the current folder
     * and targetName.
     */
    private String path;
    /**
     * Archive path left through "..". The next run releases it before doing its own operation.
     */
    private String archiveToRelease;
    /** Target folder of the copy started by copyTo. */
    private static String targetPath;

    static {
        Static.regClass(1);
        cinitclone();
    }

    /**
     * The first instance, or the first one after clears has set progress to null, sets up the
     * shared selection, clipboard state and progress display; later instances reuse them. Each
     * instance starts with viewType 2, which filterByType treats like any unlisted type, keeping
     * every file.
     */
    public FileBrowser() {
        if (progress == null) {
            selected = new Vector(0);
            sourceDir = "";
            mode = 0;
            worker = null;
            progress = new ProgressIndicator(MainScreen.instance.currentTab);
        }
        pendingPath = "";
        nextPath = "";
        buffer = new StringBuffer(0);
        selectedName = "";
        viewType = 2;
    }

    public final void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public final String getPath() {
        return path;
    }

    public final void setPath(String path) {
        this.path = path;
    }

    /**
     * Only one operation runs at a time. A request made while one runs is not queued: an alert
     * names both codes and the request is dropped. The worker runs at the lowest thread priority.
     */
    public final void startOperation(int op) {
        if (!running) {
            // Set here too, so a second request before the worker starts is turned away.
            running = true;
            operation = op;
            (worker = App.startThread(this)).setPriority(Thread.MIN_PRIORITY);
            return;
        }
        MainScreen.alert(1500, App.text(389),
                StringUtil.join(App.text(593), String.valueOf(operation), ":", String.valueOf(op)), 1);
    }

    /**
     * Drops the viewer kept by the browser of the tab that TabManager.tabAt(1, TabManager.current)
     * returns. That browser's next operation 51 then opens nothing.
     */
    public static void clearPendingForm() {
        App.browserFor(TabManager.tabAt(1, TabManager.current).index).form = null;
    }

    /**
     * Action 1 carries out the stored mode through returnToMode; any other action cancels it
     * through reset.
     */
    public final void handleAction(int action) {
        if (action == 1) {
            returnToMode();
            return;
        }
        reset();
    }

    public final void run() {
        // Set again here because requestOpen starts this Runnable directly, without going through
        // startOperation.
        running = true;
        // The tab is captured once because later code may clear activeTab.
        Tab tab = getTab();
        // Per-run state: message ids of -1 mean no message. overwriteChoice and deleteChoice start
        // at 0, so a remembered answer for all entries (4 to act, 5 to skip) lasts only one
        // operation.
        cancelled = false;
        boolean showResult = true;
        extraText = null;
        messageId = -1;
        titleId = -1;
        timeout = 500;
        fileConn = null;
        out = null;
        in = null;
        MainScreen.instance.overwriteChoice = 0;
        MainScreen.instance.deleteChoice = 0;
        // Run started by requestOpen, which only checks whether the target exists. running and
        // worker are cleared first so that returnToMode, now or after the user answers, can start
        // the real operation. An existing target is remembered in pendingPath for
        // removePendingTarget.
        if (pendingOpen) {
            pendingOpen = false;
            worker = null;
            running = false;
            if (exists(nextPath)) {
                pendingPath = nextPath;
                MainScreen.instance.confirm(StringUtil.join(App.text(334), "\n", targetName, "\n", App.text(865)),
                        false, false, true, true, null, this);
                return;
            }
            returnToMode();
            return;
        }
        // The screenshot operation 47 does not show the busy state for the whole run; exportImage
        // shows it only around scaling.
        if (operation != 47) {
            MainScreen.instance.setBusy(true, tab);
        }
        // archiveToRelease names an archive that was left through "..". It is released before the
        // next operation.
        if (StringUtil.notEmpty(archiveToRelease)) {
            try {
                ArchiveSupport.release(archiveToRelease);
            } catch (Throwable e) {}
            archiveToRelease = null;
        }
        // The error of a failed operation, shown once the list is back so that it does not cover it.
        String failure = null;
        try {
            switch (operation) {
                // Move (4) or copy (5) of the selection from sourceDir into the current folder.
                case 4:
                case 5: {
                    String renamed = null;
                    int result = 0;
                    if (!hasSelection) {
                        selected.addElement(copyPath);
                        hasSelection = true;
                    }
                    // With a new name typed at paste, every entry goes to that one name. A folder
                    // being pasted gets a trailing slash on that name.
                    if (renameOnPaste) {
                        if (!isFileName(copyPath)) {
                            targetName = StringUtil.ensureSlash(targetName);
                        }
                        renamed = targetName;
                    }
                    // progress counts entries, not bytes; current is set before each entry is
                    // processed.
                    progress.total = selected.size();
                    int done = 0;
                    for (int i = 0; i < selected.size() && !cancelled; i++) {
                        progress.current = done++;
                        // An entry is transferred only when the target folder differs from
                        // sourceDir or a new name was typed, so nothing is copied onto itself. A
                        // result of 1 removes the entry and steps i back so the next entry is not
                        // skipped; 3 means cancelled and ends the batch. When no transfer ran at
                        // all, result stays 0 and text 375 or 374 is shown as an error.
                        if ((!sourceDir.equals(getCurrentPath()) || sourceDir.equals(getCurrentPath()) && renameOnPaste)
                                && 1 == (result = transferPath(StringUtil.concat(sourceDir,
                                        (String) selected.elementAt(i)),
                                        renamed == null
                                                ? StringUtil.concat(getCurrentPath(), (String) selected.elementAt(i))
                                                : StringUtil.concat(getCurrentPath(), renamed),
                                        operation, this, progress))) {
                            selected.removeElementAt(i);
                            i--;
                        }
                        if (result == 3) {
                            break;
                        }
                    }
                    renameOnPaste = false;
                    // A cancelled batch drops the entries it did not reach.
                    if (cancelled) {
                        selected.removeAllElements();
                    }
                    MainScreen.instance.hideProgress();
                    if (result == 0) {
                        MainScreen.error(App.text(operation == 4 ? 375 : 374));
                    }
                    refreshItems();
                    break;
                }
                // Deletes the selection, or the entry under the cursor. The first loop finds the
                // highest list position among the names, -1 for names not listed. nextIndex starts
                // one past it and drops by one per deleted entry, so after relisting the label
                // lands on the entry that followed the deleted block. Example: in items .., a, b,
                // c, d with b and c deleted, the values go 3, then 4, then 2, and in the new list
                // .., a, d position 2 is d.
                case 6: {
                    if (!hasSelection) {
                        selected.addElement(selectedName);
                        hasSelection = true;
                    }
                    int lastIndex = 0;
                    int count = selected.size();
                    while (--count >= 0) {
                        String name = (String) selected.elementAt(count);
                        int index = -1;
                        if (items != null) {
                            for (int k = items.length - 1; k >= 0; k--) {
                                if (items[k].equals(name)) {
                                    index = k;
                                    break;
                                }
                            }
                        }
                        lastIndex = App.max(lastIndex, index);
                    }
                    int nextIndex = lastIndex;
                    nextIndex++;
                    for (int i = 0; i < selected.size() && !cancelled; i++) {
                        buffer.setLength(0);
                        // deletePath removes names ending in a slash recursively and others as
                        // single entries. Entries it reports as deleted are removed from selected,
                        // and i is stepped back so none is skipped.
                        if (deletePath(buffer.append(getCurrentPath()).append(selected.elementAt(i)).toString(), this,
                                progress)) {
                            selected.removeElementAt(i);
                            i--;
                            nextIndex--;
                        }
                    }
                    // The whole selection is dropped afterwards, including entries that could not
                    // be deleted.
                    selected.removeAllElements();
                    MainScreen.instance.hideProgress();
                    refreshItems();
                    int labelIndex = App.clamp(nextIndex, 0, items.length - 1);
                    setLabel(items[labelIndex]);
                    break;
                }
                // Creates the typed folder with any missing parents and moves into it. mode is
                // cleared here, and the end of run may restore a waiting paste mode.
                case 7:
                    mode = 0;
                    createFolders(StringUtil.concat(getCurrentPath(), newName));
                    setCurrentPath(StringUtil.concat(getCurrentPath(), newName));
                    refreshItems();
                    App.dirty = true;
                    break;
                // Rename, where '*' in the pattern stands for the old base name or extension.
                // A star counts only at the start or end of the base or extension part; a star
                // elsewhere makes that part contribute nothing.
                case 8: {
                    String namePrefix = "";
                    String nameSuffix = "";
                    String extPrefix = "";
                    String extSuffix = "";
                    boolean single = false;
                    boolean wildcard = false;
                    if (!hasSelection) {
                        selected.addElement(selectedName);
                        hasSelection = true;
                    }
                    setLabel((String) selected.lastElement());
                    // Without a '*', the pattern is a plain new name that can only apply to one
                    // entry, so single makes the loop stop after the first entry. Example of the
                    // star form: pattern *.txt gives namePrefix "*" and extPrefix "txt", so
                    // note.doc becomes note.txt.
                    if (renamePattern.indexOf('*') == -1) {
                        single = true;
                    } else {
                        wildcard = true;
                        String patternBase = getBaseName(renamePattern);
                        String patternExt = getExtensionNoDot(renamePattern);
                        int star;
                        if (patternBase.length() > 0 && (star = patternBase.indexOf('*')) >= 0) {
                            if (star == 0) {
                                namePrefix = "*";
                                nameSuffix = patternBase.substring(star + 1);
                            } else if (star == patternBase.length() - 1) {
                                namePrefix = patternBase.substring(0, star);
                                nameSuffix = "*";
                            }
                        } else {
                            namePrefix = patternBase;
                        }
                        int extStar;
                        if (patternExt.length() > 0 && (extStar = patternExt.indexOf('*')) >= 0) {
                            if (extStar == 0) {
                                extPrefix = "*";
                                extSuffix = patternExt.substring(extStar + 1);
                            } else if (extStar == patternExt.length() - 1) {
                                extPrefix = patternExt.substring(0, extStar);
                                extSuffix = "*";
                            }
                        } else {
                            extPrefix = patternExt;
                        }
                    }
                    // A one-entry selection is also handled as a single rename, so the loop ends
                    // after that entry.
                    if (selected.size() == 1) {
                        single = true;
                    }
                    String dir = getCurrentPath();
                    for (int i = 0; i < selected.size() && !cancelled; i++) {
                        String oldName = (String) selected.elementAt(i);
                        String name = renamePattern;
                        if (wildcard) {
                            String plain;
                            // Folders are matched without their trailing slash, so base and
                            // extension come from the plain name.
                            String base = getBaseName(plain = StringUtil.stripSlash(oldName));
                            String ext = getExtensionNoDot(plain);
                            buffer.setLength(0);
                            if (namePrefix.equals("*")) {
                                buffer.append(base);
                            } else if (namePrefix.length() > 0) {
                                buffer.append(namePrefix);
                            }
                            if (nameSuffix.equals("*")) {
                                buffer.append(base);
                            } else if (nameSuffix.length() > 0) {
                                buffer.append(nameSuffix);
                            }
                            buffer.append('.');
                            if (extPrefix.equals("*")) {
                                buffer.append(ext);
                            } else if (extPrefix.length() > 0) {
                                buffer.append(extPrefix);
                            }
                            if (extSuffix.equals("*")) {
                                buffer.append(ext);
                            } else if (extSuffix.length() > 0) {
                                buffer.append(extSuffix);
                            }
                            name = buffer.toString();
                        }
                        boolean isDir;
                        // A folder's new name keeps a trailing slash on platform 4 and loses it
                        // elsewhere.
                        if (isDir = StringUtil.endsWithSlash(oldName)) {
                            if (App.platform == 4) {
                                name = StringUtil.ensureSlash(name);
                            } else {
                                name = StringUtil.stripSlash(name);
                            }
                        }
                        // Names that are equal apart from a trailing slash need no rename.
                        if (StringUtil.stripSlash(oldName).equals(StringUtil.stripSlash(name))) {
                            if (single) {
                                selected.removeAllElements();
                                hasSelection = false;
                                break;
                            }
                        } else {
                            // With App.fullPathNames, targetName is the full path, and renameEntry
                            // receives it as the new name. newPath is always the full path.
                            if (App.fullPathNames) {
                                targetName = StringUtil.concat(dir, name);
                            } else {
                                targetName = name;
                            }
                            String newPath;
                            boolean targetExists = exists(newPath = StringUtil.concat(dir, name));
                            boolean proceed = false;
                            // The target exists. overwriteChoice 4 renames without asking and 5
                            // skips without asking; otherwise confirmOverwrite shows both sizes.
                            // Answer 1 goes ahead, 0 or 5 skips this entry (or ends a single
                            // rename), and 3 sets single, which ends the batch at this entry.
                            if (targetExists) {
                                long newSize = getSize(newPath, true);
                                long oldSize = getSize(StringUtil.concat(dir, oldName), true);
                                int choice;
                                if ((choice = MainScreen.instance.overwriteChoice) != 5 && (choice == 4
                                        || (choice = confirmOverwrite(oldName, oldSize, name, newSize, this)) == 1)) {
                                    proceed = true;
                                } else {
                                    if (choice == 5 || choice == 0) {
                                        if (single) {
                                            selected.removeAllElements();
                                            hasSelection = false;
                                            break;
                                        }
                                        continue;
                                    }
                                    if (choice == 3) {
                                        single = true;
                                    }
                                }
                            } else {
                                proceed = true;
                            }
                            if (proceed) {
                                String existing;
                                // A target that differs from the old name by more than letter case
                                // is deleted first. A case-only change is not deleted here,
                                // because renameEntry detours over a temporary name for that case.
                                if (!StringUtil.stripSlash(StringUtil.toLower(oldName))
                                        .equals(StringUtil.stripSlash(StringUtil.toLower(name)))
                                        && exists(existing = StringUtil.concat(dir, name))) {
                                    deleteEntry(existing, false, false, false, this, null);
                                }
                                // When the platform rename fails, a file falls back to
                                // copy-and-delete through transferPath with kind 4; a folder is
                                // left as it was.
                                if (!renameEntry(dir, oldName, targetName, progress) && !isDir) {
                                    transferPath(StringUtil.concat(dir, oldName), newPath, 4, this, progress);
                                }
                                // The label follows the new name, with a trailing slash for
                                // folders, so after relisting it names the renamed entry.
                                String label = getFileName(targetName);
                                if (isDir) {
                                    label = StringUtil.ensureSlash(label);
                                }
                                setLabel(label);
                                selected.removeElementAt(i);
                                i--;
                            }
                            if (single) {
                                selected.removeAllElements();
                                hasSelection = false;
                                break;
                            }
                        }
                    }
                    refreshItems();
                    break;
                }
                // Loads one page of tab.filePath into tab.content, starting at tab.offset. The
                // text view (mode 2) decodes UTF-8 and appends the number of bytes it consumed to
                // pageOffsets, which applyNavigation uses to step back and forth. The other views
                // get raw characters or hex from readChars.
                case 9: {
                    pendingData = null;
                    FileHandle file = null;
                    BufferedInput input = null;
                    try {
                        file = (FileHandle) FileConnections.open(null, tab.filePath, Connector.READ);
                        tab.fileLength = dataLength = (int) file.getSize();
                        input = new BufferedInput(file.openInputStream());
                        // Hex pages use their own page size. Both sizes are halved after an
                        // out-of-memory error so the next load asks for less, for example 4096
                        // bytes becoming 2048.
                        int pageSize = tab.viewMode == 3 ? App.hexPageSize : App.textPageSize;
                        if (tab.viewMode == 2) {
                            tab.content = readText(this, input, tab.offset, pageSize).toCharArray();
                            tab.pageOffsets.addElement(new Integer(bytesRead));
                        } else {
                            tab.content = readChars(input, tab.offset, pageSize, tab.viewMode);
                        }
                        tab.pageSize = pageSize;
                    } catch (Exception e) {
                        buffer.setLength(0);
                        MainScreen.error(buffer.append(App.text(376)).append('\n').append(e).toString());
                    } catch (OutOfMemoryError e) {
                        tab.content = null;
                        App.textPageSize >>= 1;
                        App.hexPageSize >>= 1;
                        App.freeMemory();
                        buffer.setLength(0);
                        MainScreen.error(buffer.append(App.text(376)).append('\n').append(e).toString());
                    } finally {
                        App.closeQuietly(input);
                        App.closeQuietly(file);
                    }
                    // Posted after success and failure alike.
                    Tab.post(12323);
                    break;
                }
                // Creates or empties the typed file and puts its name on the label.
                case 10:
                    mode = 0;
                    touchFile(StringUtil.concat(getCurrentPath(), newName));
                    setLabel(newName);
                    refreshItems();
                    App.dirty = true;
                    break;
                case 20:
                    refreshItems();
                    break;
                // Root list, used when the current path is empty. The list is redisplayed only
                // when listRootNames returned a list.
                case 21:
                    synchronized (this) {
                        if ((items = FileConnections.listRootNames()) != null) {
                            needsRefresh = true;
                        }
                        break;
                    }
                // Writes the text that setData encoded to path, after removing a file the user
                // agreed to replace. The pending bytes are discarded whether or not the write
                // worked.
                case 26:
                    if (pendingData != null && pendingData.length > 0) {
                        removePendingTarget();
                        try {
                            writeData(path, pendingData, dataLength);
                            setLabel(getFileName(path));
                        } catch (Exception e) {
                            MainScreen.error(e.toString());
                        }
                        pendingData = null;
                        dataLength = -1;
                    }
                    refreshItems();
                    break;
                // Opens the tapped image in a viewer form. When the viewer opens, false is passed
                // to clearBusy at the end of run; when it does not, the main screen returns with
                // an alert showing text 549.
                case 29: {
                    boolean show = true;
                    form = new MediaViewer();
                    App.show(form);
                    if (form.open(StringUtil.concat(getCurrentPath(), selectedName)) != null) {
                        show = false;
                    } else {
                        form = null;
                        App.show(MainScreen.instance);
                        MainScreen.alert(1000, App.text(37), App.text(549), 1);
                    }
                    showResult = show;
                    break;
                }
                // Palette import: the file is read into a new palette array sized like the default
                // palette, and the change is announced even when readPalette threw. Empty files
                // change nothing.
                case 30: {
                    byte[] data;
                    if ((data = readFileBytes(StringUtil.concat(getCurrentPath(), selectedName))) != null
                            && data.length != 0) {
                        try {
                            App.readPalette(ImageUtil.palette = new int[ImageUtil.defaultPalette.length], data);
                        } catch (Exception e) {
                            MainScreen.error(StringUtil.join(App.text(667), "\n", e.toString()));
                        }
                        viewType = 2;
                        tab.select(-1, 0);
                        App.paletteChanged = true;
                        Tab.dispatch(App.action(535));
                    }
                    break;
                }
                case 31:
                    savePalette();
                    break;
                case 32:
                    refreshItems();
                    break;
                case 33:
                    saveBookmarks();
                    break;
                case 34:
                    loadBookmarks(tab);
                    break;
                // Applies the three attribute flags to each selected entry; an entry that cannot
                // be opened or changed is passed over silently. The count runs down, so the last
                // entry handled, whose name becomes the label, is the first one selected.
                case 35: {
                    if (!hasSelection) {
                        selected.addElement(selectedName);
                        hasSelection = true;
                    }
                    String filePath = (String) selected.elementAt(0);
                    int count = selected.size();
                    while (--count >= 0) {
                        filePath = StringUtil.concat(getCurrentPath(), (String) selected.elementAt(count));
                        boolean[] flags;
                        (flags = new boolean[3])[0] = readOnly;
                        flags[1] = hidden;
                        flags[2] = system;
                        FileHandle file = null;
                        try {
                            FileHandle handle = (FileHandle) FileConnections.open(null, filePath);
                            file = handle;
                            handle.setWritable(!flags[0]);
                            handle.setHidden(flags[1]);
                            handle.setSystem(flags[2]);
                        } catch (Exception e) {} finally {
                            App.closeQuietly(file);
                        }
                    }
                    selected.removeAllElements();
                    hasSelection = false;
                    setLabel(filePath);
                    refreshItems();
                    break;
                }
                // Backup in two passes. With no backupState yet, writeBackup runs with out still
                // null and the tab is asked to perform action 53383. A run with backupState
                // already set opens path, empties or creates it, and writes the backup into it.
                case 36: {
                    Sync.setEnabled(false);
                    if (App.backupState == null) {
                        App.backupState = App.writeBackup((DataOutputStream) out, null);
                        tab.perform(App.action(53383), null, null);
                        break;
                    }
                    removePendingTarget();
                    String file = path;
                    fileConn = (FileHandle) FileConnections.open(null, file);
                    if (fileConn.exists()) {
                        fileConn.truncate(0L);
                    } else {
                        fileConn.create();
                    }
                    out = fileConn.openDataOutputStream();
                    App.writeBackup((DataOutputStream) out, App.backupState);
                    refreshItems();
                    setLabel(getFileName(file));
                    break;
                }
                // Restore in two passes, like the backup. The first pass reads the file into
                // backupState and asks the tab to perform 53384. With backupState set, a
                // successful read resets the App flags, repaints and shows message 999 with
                // timeout -1. A failed read in either pass shows text 667.
                case 37: {
                    Sync.setEnabled(false);
                    fileConn = (FileHandle) FileConnections.open(null,
                            StringUtil.concat(getCurrentPath(), selectedName), Connector.READ);
                    if (App.backupState == null) {
                        App.backupState = App.readBackup((DataInputStream) (in = fileConn.openDataInputStream()), null);
                        App.closeQuietly(in);
                        App.closeQuietly(fileConn);
                        if (App.backupState != null) {
                            tab.perform(App.action(53384), null, null);
                            break;
                        }
                    } else if (App.readBackup((DataInputStream) (in = fileConn.openDataInputStream()),
                            App.backupState) != null) {
                        App.busy = false;
                        App.paused = false;
                        App.dialogOpen = false;
                        App.fullscreen = false;
                        App.searching = false;
                        App.dirty = false;
                        App.editing = false;
                        App.restored = true;
                        MainScreen.instance.currentTab.select(-1, 0);
                        MainScreen.instance.repaint();
                        titleId = 0;
                        messageId = 999;
                        timeout = -1;
                        break;
                    }
                    MainScreen.error(App.text(667));
                    break;
                }
                // Saves the session bytes to path. The list is reread only when there were bytes
                // and the write returned a non-negative result.
                case 38: {
                    removePendingTarget();
                    String file = path;
                    byte[] data;
                    if ((data = App.sessionBytes()) != null && writeData(file, data, data.length) >= 0) {
                        refreshItems();
                    }
                    setLabel(getFileName(file));
                    break;
                }
                // Loads a session from the selected file; text 667 is shown when loadSession
                // refuses it.
                case 39:
                    if (App.loadSession(readFileBytes(StringUtil.concat(getCurrentPath(), selectedName)))) {
                        MainScreen.instance.repaint();
                        break;
                    }
                    MainScreen.error(App.text(667));
                    break;
                case 40:
                    writePage(tab);
                    break;
                // Properties page. Query keys: s for size; h, w and r for the hidden, read-only
                // and archive flags; l for the date; a for free space; t for total space.
                case 42: {
                    // Properties are shown on an internal page, so the list is not redisplayed
                    // afterwards.
                    needsRefresh = false;
                    // ".." with no selection describes the current folder itself: no size is
                    // summed and the attribute flags are skipped.
                    boolean isParent = selectedName.equals("..") && !hasSelection;
                    long size = -1L;
                    long compressedSize = -1L;
                    String filePath = getCurrentPath();
                    // With a selection, the sizes are added up. filePath ends on the first
                    // selected entry because the count runs down, and the date and the free and
                    // total space are taken for it. A compressed size is only known for a single
                    // entry.
                    if (hasSelection) {
                        size = 0L;
                        int count = selected.size();
                        while (--count >= 0) {
                            filePath = StringUtil.concat(getCurrentPath(), (String) selected.elementAt(count));
                            size += getSize(filePath, true);
                        }
                    } else if (!isParent) {
                        size = getSize(filePath = StringUtil.concat(getCurrentPath(), selectedName), true);
                        compressedSize = getCompressedSize(filePath);
                    }
                    String sizeText = StringUtil.join(StringUtil.formatSize(size), " (", String.valueOf(size),
                            App.text(366), ")");
                    if (compressedSize >= 0L) {
                        sizeText = StringUtil.join(sizeText, "\n", App.text(857), "\n",
                                StringUtil.formatSize(compressedSize), " (", String.valueOf(compressedSize),
                                App.text(366), ")", "");
                    }
                    boolean attrHidden = false;
                    boolean attrReadOnly = false;
                    boolean attrArchive = false;
                    if (App.platform != 4 && (!isParent || hasSelection)) {
                        boolean[] attributes;
                        attrHidden = (attributes = getAttributes(filePath))[0];
                        attrReadOnly = attributes[1];
                        if (App.deviceType == 3) {
                            attrArchive = attributes[2];
                        }
                    }
                    String modified = StringUtil.formatDate(getTimestamp(filePath));
                    long free;
                    // Free and total space appear both formatted and in units of 1024 bytes: the
                    // shift by 10 turns 5242880 into 5120.
                    String freeText = StringUtil.join(StringUtil.formatSize(free = getFreeSpace(filePath)), " (",
                            String.valueOf(free >> 10), App.text(367), ")");
                    long total;
                    String totalText = StringUtil.join(StringUtil.formatSize(total = getTotalSpace(filePath)), " (",
                            String.valueOf(total >> 10), App.text(367), ")");
                    buffer.setLength(0);
                    UrlUtil.appendEncoded(buffer.append("s="), sizeText);
                    if (attrHidden) {
                        buffer.append("&h=1");
                    }
                    if (attrReadOnly) {
                        buffer.append("&w=1");
                    }
                    if (attrArchive) {
                        buffer.append("&r=1");
                    }
                    // The date is left empty for a selection, since it would describe only one of
                    // its entries.
                    UrlUtil.appendEncoded(buffer.append("&l="), hasSelection ? "" : modified);
                    UrlUtil.appendEncoded(buffer.append("&a="), freeText);
                    UrlUtil.appendEncoded(buffer.append("&t="), totalText);
                    Tab.openInternal(App.keyString(53262), buffer.toString(), false);
                    break;
                }
                // Operation 43 writes the selected file as base64 next to it; operation 44 decodes
                // it.
                case 43:
                case 44:
                    convertBase64();
                    break;
                case 45:
                    saveDownloadQueue();
                    break;
                case 46:
                    loadDownloadQueue(tab);
                    break;
                // The screenshot export returns the tab that was current when it started, and the
                // end of run then uses that tab.
                case 47:
                    tab = exportImage(tab);
                    break;
                case 48:
                    // 48 appends to App.ftpAccounts, because loadFtpAccounts keeps the list when
                    // needsRefresh is set. 49 replaces the list.
                    needsRefresh = true;
                    loadFtpAccounts(tab);
                    break;
                case 49:
                    loadFtpAccounts(tab);
                    break;
                case 50:
                    saveFtpAccounts();
                    break;
                // Next or previous image in an already open viewer. Without a viewer nothing
                // opens, and true goes to clearBusy.
                case 51: {
                    boolean show = true;
                    boolean result;
                    if (form == null) {
                        result = true;
                    } else {
                        App.show(form);
                        if (form.open(StringUtil.concat(getCurrentPath(), selectedName)) != null) {
                            show = false;
                        } else {
                            form = null;
                            App.show(MainScreen.instance);
                            MainScreen.alert(1000, App.text(37), App.text(549), 1);
                        }
                        result = show;
                    }
                    showResult = result;
                    break;
                }
                case 52:
                    zipFiles();
                    break;
                case 53:
                    copyToTarget();
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
            if (operation != 47 && operation != 20 && operation != 21) {
                refreshItems();
            }
            if (operation != 47) {
                selected.removeAllElements();
            }
            MainScreen.instance.hideProgress();
            // An out-of-memory error while saving a PNG gets text 764 instead of the exception
            // text.
            if (operation == 47 && App.savePng && e instanceof OutOfMemoryError) {
                failure = App.text(764);
            } else {
                failure = e.toString();
            }
        }
        // From here on, everything runs whether the operation succeeded, failed or was cancelled.
        if (progress != null) {
            ProgressIndicator.visible = false;
        }
        App.closeQuietly(out);
        App.closeQuietly(in);
        App.closeQuietly(null);
        App.closeQuietly(fileConn);
        App.closeQuietly(null);
        buffer.setLength(0);
        MainScreen.instance.hideProgress();
        if (operation == 47) {
            MainScreen.resetCapture();
        }
        // From this point, isIdle and startOperation accept new work.
        running = false;
        worker = null;
        int lastMode = mode;
        int lastOperation = operation;
        // A folder created while a move or copy waited for its paste puts that paste mode back.
        if (operation == 7 && (previousMode == 4 || previousMode == 5)) {
            mode = previousMode;
            previousMode = 0;
        }
        operation = 0;
        // Entries left in selected after a batch, the skipped or failed ones, stay selected.
        hasSelection = !selected.isEmpty();
        MainScreen.instance.clearBusy(showResult, tab);
        // Redisplay after an operation that changed the listing. A loaded page carrying flag 4 is
        // reloaded, viewType 9 dispatches action 8200, and otherwise the tab shows screen 8200.
        if (needsRefresh) {
            needsRefresh = false;
            App.show(MainScreen.instance);
            if (tab.page != null && tab.page.loaded && tab.hasFlag(4)) {
                tab.reload(true, false);
            } else if (viewType == 9) {
                Tab.dispatch(App.action(8200));
            } else {
                tab.showScreen(8200);
            }
        }
        // At most one message is shown: an error first, then cancellation, then a text id, then
        // extraText, which stays three times as long.
        if (failure != null) {
            MainScreen.error(failure);
        } else if (cancelled) {
            MainScreen.error(StringUtil.join(App.text(639), "\n", String.valueOf(lastMode), "/",
                    String.valueOf(lastOperation)));
        } else if (messageId != -1 && titleId != -1) {
            MainScreen.alert(timeout, App.text(titleId), App.text(messageId), 0);
        } else if (extraText != null && titleId != -1) {
            MainScreen.alert(timeout * 3, App.text(titleId), extraText, 0);
        }
        // Later calls fall back to the current tab.
        activeTab = null;
    }

    /**
     * Builds the info text for an entry: name, size, a '*' line with the compressed size for zip
     * entries, and the date. The text is cached by full path, so the file is only read again when
     * another entry is asked about. An error becomes the text, and an empty name gives "".
     */
    public final String getInfo(String name) {
        if (StringUtil.notEmpty(name)) {
            try {
                String filePath;
                if (!(filePath = StringUtil.concat(getCurrentPath(), name)).equals(infoPath)) {
                    infoPath = filePath;
                    long size = getSize(filePath, true);
                    long compressedSize;
                    String compressedText = (compressedSize = getCompressedSize(filePath)) >= 0L
                            ? StringUtil.join("*", StringUtil.formatSize(compressedSize), "\n")
                            : "";
                    infoText = StringUtil.join(name, "\n", StringUtil.formatSize(size), "\n", compressedText,
                            StringUtil.formatDate(getTimestamp(filePath)));
                }
            } catch (Exception e) {
                infoText = e.toString();
            } finally {
                App.closeQuietly(null);
            }
        } else {
            infoText = "";
        }
        return infoText;
    }

    /**
     * Saves MainScreen.screenshot as PNG or BMP into App.screenshotDir. It first scales the image
     * when a resize is set and the wanted width or height differs from the screen. Busy state and
     * encoder progress are shown only when neither headless nor autoCapture is set. With no
     * screenshot it returns the tab it was given; otherwise it returns the tab that was current at
     * the start.
     */
    private Tab exportImage(Tab tab) throws IOException {
        if (MainScreen.screenshot == null) {
            return tab;
        }
        Tab current = MainScreen.instance.currentTab;
        App.freeMemory();
        if (App.resizeScreenshot && (App.screenshotWidth > 0 && App.screenshotWidth != MainScreen.width
                || App.screenshotHeight > 0 && App.screenshotHeight != MainScreen.height)) {
            if (!App.headless && !App.autoCapture) {
                MainScreen.instance.setBusy(true, current);
            }
            MainScreen.screenshot = ImageUtil.scale(MainScreen.screenshot, App.screenshotWidth, App.screenshotHeight,
                    true, false);
            if (!App.headless && !App.autoCapture) {
                MainScreen.instance.clearBusy(true, current);
            }
        }
        byte[] data;
        if (App.savePng) {
            data = ImageEncoder.encodePng(MainScreen.screenshot, App.pngColorType, App.pngCompression, App.pngFilter,
                    !App.headless && !App.autoCapture);
        } else {
            data = ImageEncoder.encodeBmp(MainScreen.screenshot, !App.headless && !App.autoCapture);
        }
        if (data != null && data.length > 0) {
            // The file name is App.screenshotIndex formatted by StringUtil.formatSize, with .png
            // or .bmp added, inside screenshotDir with a trailing slash ensured.
            String file = StringUtil.join(StringUtil.ensureSlash(App.screenshotDir),
                    StringUtil.formatSize(App.screenshotIndex), App.savePng ? ".png" : ".bmp");
            if (!App.noFolderCreation) {
                try {
                    // A folder that cannot be created is reported, and the write is still
                    // attempted.
                    if (!createFolders(StringUtil.ensureSlash(App.screenshotDir))) {
                        throw new IOException();
                    }
                } catch (Exception e) {
                    MainScreen.error(e.toString());
                }
            }
            // writeData returns 1 when it replaced an existing file; in that case text 318 is
            // added to the notice.
            boolean overwritten = writeData(file, data, data.length) == 1;
            // The notice is left for the end of run, and only when TabManager.find(8) finds no
            // tab.
            if (App.showSaveNotice && TabManager.find(8) == null) {
                extraText = getFileName(file);
                if (overwritten) {
                    extraText = StringUtil.join(extraText, "\n", App.text(318));
                }
                titleId = 759;
            }
        }
        return current;
    }

    /**
     * Imports bookmarks in the layout saveBookmarks writes: each <p_item> holds four <p_record>
     * values.
     */
    private void loadBookmarks(Tab tab) {
        App.bookmarks.markSaved(true);
        ByteArrayInputStream stream = new ByteArrayInputStream(
                readFileBytes(StringUtil.concat(getCurrentPath(), selectedName)));
        String text = "";
        try {
            // A failed read leaves text empty, so the parsing below finds no item.
            text = readText(this, stream, 0, stream.available());
        } catch (Exception e) {
            MainScreen.error(App.text(376));
        } catch (OutOfMemoryError e) {
            App.freeMemory();
            MainScreen.error(App.text(62));
        }
        Vector loaded = new Vector(0);
        // record order inside an item: folder, title, url, type
        int[] columns = {9, 1, 0, 3};
        int itemTagLength = "<p_item>".length();
        int recordTagLength = "<p_record>".length();
        int itemEnd;
        // Each pass takes the first <p_item> block and then cuts the text behind its closing tag.
        // Parsing ends when no opening tag is left.
        do {
            int itemStart = text.indexOf("<p_item>");
            itemEnd = text.indexOf("</p_item>");
            if (itemStart < 0 || itemEnd >= text.length()) {
                break;
            }
            String item = text.substring(itemStart + itemTagLength, itemEnd);
            int column = 0;
            Object[] fields = new Object[10];
            do {
                int recordStart = item.indexOf("<p_record>");
                int recordEnd = item.indexOf("</p_record>");
                if (recordStart < 0 || recordEnd >= item.length()) {
                    break;
                }
                String value = item.substring(recordStart + recordTagLength, recordEnd);
                // The type record is parsed as a byte; the other records stay text.
                fields[columns[column]] = columns[column] != 3 ? value : new Integer(Byte.parseByte(value));
                // A url record of "op:bkmfolder", or one matching key 26210, marks a folder and is
                // replaced by key string 903.
                if (columns[column] == 0 && ("op:bkmfolder".equals(value) || App.keyId(value) == 26210)) {
                    fields[0] = App.keyString(903);
                } else if (columns[column] == 3 && ((Integer) fields[3]).intValue() < 8) {
                    fields[3] = new Integer(((Integer) fields[3]).intValue() | 8);
                }
                // Cutting at recordEnd plus the opening tag's length plus one skips the closing
                // tag, which is one character longer because of its '/'. The same holds for the
                // item tags below.
                item = item.substring(recordEnd + recordTagLength + 1);
                // The column wraps after four records, so a fifth record starts a new folder,
                // title, url and type round within the same item.
                if (++column > 3) {
                    column = 0;
                }
            } while (item.length() > 0);
            loaded.addElement(fields);
        } while ((text = text.substring(itemEnd + itemTagLength + 1)).length() > 0);
        App.closeQuietly(stream);
        int added = 0;
        int skipped = 0;
        // Merging adds only entries not yet present: plain bookmarks are matched by
        // Bookmarks.find, folders (type 12) by title and folder path. An added entry moves under
        // the current tab's bookmark folder: its folder path loses its first character and gets
        // that folder's folderPath in front. Without merging, the file's list replaces all
        // bookmarks.
        if (App.bookmarks.mergeImport) {
            for (int i = 0; i < loaded.size(); i++) {
                Object[] fields;
                boolean folderEntry;
                if (!(folderEntry = App.bookmarkType(fields = (Object[]) loaded.elementAt(i)) == 12)
                        && Bookmarks.find(App.bookmarks.entries, fields, -1).isEmpty()
                        || folderEntry && !Bookmarks.containsFolder(App.bookmarks.entries, (String) fields[1],
                                (String) fields[9])) {
                    buffer.setLength(0);
                    fields[9] = buffer.append(App.bookmarks.folderPath(MainScreen.instance.currentTab.bookmarkFolder))
                            .append(fields[9] != null && ((String) fields[9]).length() > 1
                                    ? ((String) fields[9]).substring(1)
                                    : "")
                            .toString();
                    App.bookmarks.add(fields);
                    added++;
                } else {
                    skipped++;
                }
            }
        } else {
            App.bookmarks.entries = loaded;
            added = loaded.size();
            skipped = 0;
        }
        // Sorting and the index rebuild happen in both cases; only a full replace reopens the top
        // folder.
        Bookmarks.sort(App.bookmarks.entries, false);
        App.rebuildBookmarkIndex();
        if (!App.bookmarks.mergeImport) {
            App.bookmarks.openFolder("/", true, -1);
        }
        tab.select(-1, 0);
        MainScreen.instance.selectList(MainScreen.instance.bookmarkList, App.bookmarks.selection);
        // Merging must be asked for again before each import.
        App.bookmarks.mergeImport = false;
        // The summary with the added and skipped counts is shown when run ends.
        titleId = 211;
        extraText = StringUtil.join(App.text(932), String.valueOf(added), "\n", App.text(933),
                String.valueOf(skipped));
    }

    /**
     * Writes the edited page back by building a temporary file next to the original: the head, the
     * new bytes, then the tail. With no pending bytes nothing is written, but the tab is still
     * refreshed and the main screen shown.
     */
    private void writePage(Tab tab) throws IOException {
        // The main screen is shown at the end of this method, so run does not redisplay the list.
        needsRefresh = false;
        FileHandle tempFile = null;
        FileHandle source = null;
        if (pendingData != null) {
            try {
                String dir = getParentPath(tab.filePath);
                String tempName;
                // Temporary names are drawn until one is free in that folder.
                do {
                    tempName = FileConnections.newTempName();
                } while (exists(StringUtil.concat(dir, tempName)));
                (tempFile = (FileHandle) FileConnections.open(dir, tempName)).create();
                out = tempFile.openDataOutputStream();
                source = (FileHandle) FileConnections.open(null, tab.filePath);
                in = source.openInputStream();
                // unchanged head, then the edited page, then the unchanged tail; a copy cut short by
                // an error (copyStream shows it) or a cancel leaves the file as it was
                if (copyStream(in, out, tab.offset, null) < tab.offset) {
                    return;
                }
                if (pendingData.length > 0) {
                    out.write(pendingData, 0, pendingData.length);
                }
                // On-disk length of the replaced page. In the text view it is the bytes readText
                // consumed, since decoded characters and UTF-8 bytes differ in count; otherwise it
                // is pageSize. Example: fileLength 10000, offset 4096 and pageSize 4096 leave a
                // tail of 1808 bytes.
                int replaced = tab.viewMode == 2 ? bytesRead : tab.pageSize;
                skipBytes(in, replaced);
                int tail = tab.fileLength - tab.offset - replaced;
                if (copyStream(in, out, tail, null) < tail) {
                    return;
                }
                // The streams are closed before the original is deleted and the temporary file
                // takes its name.
                App.closeQuietly(out);
                App.closeQuietly(in);
                source.delete();
                App.closeQuietly(source);
                if (App.fullPathNames) {
                    targetName = tab.filePath;
                } else {
                    targetName = getFileName(tab.filePath);
                }
                // When the temporary file cannot be renamed, it is moved onto the original path by
                // copy-and-delete.
                if (!tempFile.rename(targetName)) {
                    App.closeQuietly(tempFile);
                    transferPath(StringUtil.concat(dir, tempName), tab.filePath, 4, this, progress);
                }
            } finally {
                App.closeQuietly(out);
                App.closeQuietly(in);
                App.closeQuietly(tempFile);
                App.closeQuietly(source);
            }
            setLabel(getFileName(targetName));
            pendingData = null;
            dataLength = -1;
        }
        tab.edited = false;
        tab.refresh();
        App.show(MainScreen.instance);
    }

    /**
     * Writes App.ftpAccounts as <p_item> blocks, with text 569 above the first one and each string
     * field in a <p_record> on its own tab-indented line.
     */
    private void saveFtpAccounts() throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        buffer.setLength(0);
        for (int i = 0; i < App.ftpAccounts.size(); i++) {
            buffer.setLength(0);
            String[] fields = (String[]) App.ftpAccounts.elementAt(i);
            buffer.append(i == 0 ? App.text(569) : "").append('\n').append("<p_item>");
            for (int k = 0; k < fields.length; k++) {
                buffer.append('\n').append('\t').append("<p_record>");
                // Field 15 holds three parts separated by '\0' in memory. The file stores them as
                // "a;b;c;", and loadFtpAccounts reverses this.
                if (k == 15) {
                    String[] parts = StringUtil.split(StringUtil.nonNull(fields[15]), 3, '\0');
                    buffer.append(StringUtil.nonNull(parts[0])).append(';').append(StringUtil.nonNull(parts[1]))
                            .append(';').append(StringUtil.nonNull(parts[2])).append(';');
                } else {
                    buffer.append(StringUtil.nonNull(fields[k]));
                }
                buffer.append("</p_record>");
            }
            buffer.append('\n').append("</p_item>");
            char[] chars = buffer.toString().toCharArray();
            // encodeUtf8 is called twice: the first call, with no array, returns the byte count;
            // the second fills an array of exactly that size.
            byte[] bytes = new byte[App.encodeUtf8(chars, chars.length, null, true)];
            App.encodeUtf8(chars, chars.length, bytes, false);
            stream.write(bytes);
        }
        // A file the user agreed to replace is deleted before the new one is written.
        removePendingTarget();
        String file;
        writeData(file = path, stream.toByteArray(), stream.size());
        App.closeQuietly(stream);
        refreshItems();
        setLabel(getFileName(file));
    }

    /**
     * Reads accounts written by saveFtpAccounts: up to 16 trimmed records per item, in order.
     * Unless needsRefresh asks to append, the current list is replaced. needsRefresh is cleared
     * afterwards, so the end of run does not redisplay the list.
     */
    private void loadFtpAccounts(Tab tab) {
        String file = StringUtil.concat(getCurrentPath(), selectedName);
        ByteArrayInputStream stream = new ByteArrayInputStream(readFileBytes(file));
        String text = "";
        try {
            text = readText(this, stream, 0, stream.available());
        } catch (Exception e) {
            MainScreen.error(App.text(376));
        } catch (OutOfMemoryError e) {
            App.freeMemory();
            MainScreen.error(App.text(62));
        }
        if (!needsRefresh || App.ftpAccounts == null) {
            App.ftpAccounts = new Vector(0);
        }
        needsRefresh = false;
        int itemTagLength = "<p_item>".length();
        int recordTagLength = "<p_record>".length();
        int itemEnd;
        do {
            int itemStart = text.indexOf("<p_item>");
            itemEnd = text.indexOf("</p_item>");
            if (itemStart < 0 || itemEnd >= text.length()) {
                break;
            }
            String item = text.substring(itemStart + itemTagLength, itemEnd);
            int column = 0;
            String[] fields = new String[16];
            int recordEnd;
            do {
                int recordStart = item.indexOf("<p_record>");
                recordEnd = item.indexOf("</p_record>");
                if (recordStart < 0 || recordEnd >= item.length()) {
                    break;
                }
                fields[column++] = item.substring(recordStart + recordTagLength, recordEnd).trim();
                // The conversion runs once the 16th record is read and only when field 15 has more
                // than one character, so an empty or one-character value stays as read.
                if (column == 16 && fields[15].length() > 1) {
                    String[] parts = StringUtil.split(StringUtil.nonNull(fields[15]), 3, ';');
                    buffer.setLength(0);
                    buffer.append(StringUtil.nonNull(parts[0])).append('\0').append(StringUtil.nonNull(parts[1]))
                            .append('\0').append(StringUtil.nonNull(parts[2])).append('\0');
                    fields[15] = buffer.toString();
                }
            } while ((item = item.substring(recordEnd + recordTagLength + 1)).length() > 0);
            App.ftpAccounts.addElement(fields);
        } while ((text = text.substring(itemEnd + itemTagLength + 1)).length() > 0);
        // The loaded accounts are stored with the settings, and screen 53360 is shown.
        App.closeQuietly(stream);
        App.saveSettings();
        tab.showScreen(53360);
    }

    /**
     * Encodes the selected file to base64 (operation 43) or decodes it (operation 44), and writes
     * the result into the current folder.
     */
    private void convertBase64() throws IOException {
        String file = StringUtil.concat(getCurrentPath(), selectedName);
        byte[] source = readFileBytes(file);
        byte[] result;
        if (operation == 43) {
            result = StringUtil.encodeBase64(source, source.length);
        } else {
            // Before decoding, bytes 32 and below are dropped, which removes spaces, line breaks
            // and other control bytes; bytes above 127 are kept.
            StringBuffer text = new StringBuffer(source.length);
            for (int i = 0; i < source.length; i++) {
                if ((source[i] & 0xff) > 32) {
                    text.append((char) source[i]);
                }
            }
            result = StringUtil.decodeBase64(text.toString().getBytes());
        }
        // Encoding appends .base64 and decoding strips it again, so photo.jpg.base64 becomes
        // photo.jpg. A name without that ending is kept, and the decoded bytes then replace the
        // source file.
        if (operation == 43) {
            targetName = StringUtil.concat(selectedName, ".base64");
        } else {
            int dot;
            if ((dot = selectedName.lastIndexOf('.')) != -1 && selectedName.endsWith(".base64")) {
                targetName = selectedName.substring(0, dot);
            } else {
                targetName = selectedName;
            }
        }
        App.closeQuietly(null);
        String outFile;
        writeData(outFile = StringUtil.concat(getCurrentPath(), targetName), result, result.length);
        // messageId 0 and titleId 627 make run show a message when it ends.
        messageId = 0;
        titleId = 627;
        refreshItems();
        setLabel(getFileName(outFile));
    }

    /**
     * Reads queue entries saved by saveDownloadQueue. Up to 11 trimmed records per item are kept
     * and further records are ignored; an item with fewer records gets "2" in field 10. The loaded
     * list replaces DownloadQueue.items and is saved.
     */
    private void loadDownloadQueue(Tab tab) {
        needsRefresh = false;
        String file = StringUtil.concat(getCurrentPath(), selectedName);
        ByteArrayInputStream stream = new ByteArrayInputStream(readFileBytes(file));
        String text = "";
        try {
            text = readText(this, stream, 0, stream.available());
        } catch (Exception e) {
            MainScreen.error(App.text(376));
        } catch (OutOfMemoryError e) {
            App.freeMemory();
            MainScreen.error(App.text(62));
        }
        DownloadQueue.items = new Vector(0);
        int itemTagLength = "<p_item>".length();
        int recordTagLength = "<p_record>".length();
        int itemEnd;
        do {
            int itemStart = text.indexOf("<p_item>");
            itemEnd = text.indexOf("</p_item>");
            if (itemStart < 0 || itemEnd >= text.length()) {
                break;
            }
            String item = text.substring(itemStart + itemTagLength, itemEnd);
            int column = 0;
            String[] fields = new String[11];
            int recordEnd;
            do {
                int recordStart = item.indexOf("<p_record>");
                recordEnd = item.indexOf("</p_record>");
                if (recordStart < 0 || recordEnd >= item.length() || column >= fields.length) {
                    break;
                }
                fields[column++] = item.substring(recordStart + recordTagLength, recordEnd).trim();
            } while ((item = item.substring(recordEnd + recordTagLength + 1)).length() > 0);
            if (column < 11) {
                fields[10] = String.valueOf(2);
            }
            DownloadQueue.items.addElement(fields);
        } while ((text = text.substring(itemEnd + itemTagLength + 1)).length() > 0);
        App.closeQuietly(stream);
        App.saveQueue();
        tab.select(-1, 17466);
        tab.refresh();
    }

    /**
     * Writes DownloadQueue.items in the item/record layout that loadDownloadQueue reads.
     */
    private void saveDownloadQueue() throws IOException {
        long count = DownloadQueue.items.size();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) {
            String[] fields = (String[]) DownloadQueue.items.elementAt(i);
            buffer.setLength(0);
            // Text 555 heads the file, above the first item only.
            buffer.append(i == 0 ? App.text(555) : "").append('\n').append("<p_item>").append('\n');
            for (int k = 0; k < fields.length; k++) {
                buffer.append(' ').append("<p_record>").append(StringUtil.nonNull(fields[k])).append("</p_record>")
                        .append('\n');
            }
            buffer.append("</p_item>");
            stream.write(App.utf8Bytes(buffer.toString()));
        }
        removePendingTarget();
        String file;
        writeData(file = path, stream.toByteArray(), stream.size());
        App.closeQuietly(stream);
        refreshItems();
        setLabel(getFileName(file));
    }

    /**
     * Exports the filtered or full bookmark list, sorted, in the four-record layout loadBookmarks
     * reads: folder, title, url (or key 26210 for folders), type.
     */
    private void saveBookmarks() throws IOException {
        Vector list;
        if (App.bookmarks.filtered) {
            list = App.bookmarks.filteredEntries();
        } else {
            list = App.bookmarks.entries;
        }
        // Sorting works on the list itself, so an unfiltered export also reorders
        // App.bookmarks.entries.
        Bookmarks.sort(list, false);
        long count = list.size();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        buffer.setLength(0);
        for (int i = 0; i < count; i++) {
            buffer.setLength(0);
            stream.write(App.utf8Bytes(buffer.append(i == 0 ? App.text(211) : "").append('\n').append("<p_item>")
                    .append("\n\t").append("<p_record>")
                    .append(StringUtil.nonNull((String) ((Object[]) list.elementAt(i))[9])).append("</p_record>")
                    .append("\n\t").append("<p_record>")
                    .append(StringUtil.nonNull((String) ((Object[]) list.elementAt(i))[1])).append("</p_record>")
                    .append("\n\t").append("<p_record>")
                    .append(Bookmarks.isFolder((Object[]) list.elementAt(i)) ? App.keyString(26210)
                            : StringUtil.nonNull((String) ((Object[]) list.elementAt(i))[0]))
                    .append("</p_record>").append("\n\t").append("<p_record>")
                    .append(String.valueOf(App.bookmarkType((Object[]) list.elementAt(i)))).append("</p_record>")
                    .append('\n').append("</p_item>").toString()));
        }
        removePendingTarget();
        String file;
        writeData(file = path, stream.toByteArray(), stream.size());
        App.closeQuietly(stream);
        App.bookmarks.markSaved(true);
        App.bookmarks.modified = false;
        refreshItems();
        setLabel(getFileName(file));
    }

    /**
     * Exports the palette as 4 bytes per color written by App.writeInt, so 16 colors make 64
     * bytes. It can also write a PNG strip one pixel high with the same colors, named after the
     * file with .png added.
     */
    private void savePalette() {
        int length;
        byte[] data = new byte[(length = ImageUtil.palette.length) << 2];
        for (int i = 0; i < length; i++) {
            App.writeInt(ImageUtil.palette[i], data, i << 2);
        }
        removePendingTarget();
        String file;
        writeData(file = path, data, data.length);
        if (App.exportPalettePng) {
            byte[] png = ImageEncoder.toPng(ImageUtil.fromPixels(App.readInts(data, 0, data.length), length, 1, true));
            writeData(StringUtil.concat(file, ".png"), png, png.length);
        }
        refreshItems();
        setLabel(getFileName(path));
    }

    /**
     * An existing file is emptied and a missing one is created. Errors propagate;
     * otherwise the result is always true.
     */
    private static boolean touchFile(String filePath) {
        FileHandle file = null;
        try {
            if ((file = (FileHandle) FileConnections.open(null, filePath)).exists()) {
                file.truncate(0L);
            } else {
                file.create();
            }
        } finally {
            App.closeQuietly(file);
        }
        return true;
    }

    /**
     * Stores the entry's last path segment as the label for the current tab. getEntryName keeps a
     * folder's trailing slash, so a/b/ gives b/ and x.txt stays x.txt.
     */
    private static void setLabel(String name) {
        MainScreen.instance.currentTab.labels[MainScreen.instance.currentTab.index] = getEntryName(name);
    }

    /**
     * Makes sure folder exists as a directory, creating it when it is missing or not a directory.
     * Any failure returns false and is reported only when report is set.
     */
    public static boolean ensureFolder(String folder, boolean report) {
        FileHandle file = null;
        try {
            if (!(file = (FileHandle) FileConnections.open(null, folder, Connector.READ_WRITE)).exists()
                    || !file.isDirectory()) {
                file.mkdir();
            }
        } catch (Exception e) {
            if (report) {
                reportError(e);
            }
            return false;
        } finally {
            App.closeQuietly(file);
        }
        return true;
    }

    /**
     * Missing parents are created first, recursing up to the nearest existing folder. A path left
     * with no '/' makes substring throw, which ends the recursion with false.
     */
    public static boolean createFolders(String folder) {
        try {
            if (ensureFolder(folder, false)) {
                return true;
            }
            // The trailing slash is removed before the parent is cut off, so a/b/ recurses on a
            // and then ensures a/b/.
            if (folder.charAt(folder.length() - 1) == '/') {
                folder = folder.substring(0, folder.length() - 1);
            }
            if (!createFolders(folder.substring(0, folder.lastIndexOf('/')))) {
                return false;
            }
            return ensureFolder(StringUtil.concat(folder, "/"), false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Names ending in a slash or holding a backslash, and empty names, are deleted with everything
     * below them; file names are deleted singly.
     */
    private static boolean deletePath(String target, Runnable owner, ProgressListener listener) {
        try {
            if (!isFileName(target)) {
                return deleteEntry(target, true, false, false, owner, listener);
            }
            return deleteEntry(target, false, false, false, owner, listener);
        } finally {
            App.closeQuietly(null);
        }
    }

    /**
     * Deletes the file recorded in pendingPath, forcing so that a read-only file goes without a
     * question. pendingPath is emptied even when deletion fails, and path is put back afterwards.
     * Nothing happens while a selection exists.
     */
    private void removePendingTarget() {
        if (pendingPath != null && pendingPath.length() > 0 && !hasSelection) {
            String savedPath = this.path;
            FileHandle file = null;
            try {
                file = (FileHandle) FileConnections.open(null, pendingPath);
                deleteNode(pendingPath, true, false, this, file);
            } finally {
                App.closeQuietly(file);
                pendingPath = "";
            }
            if (savedPath != null && savedPath.length() != 0) {
                this.path = savedPath;
            }
        }
    }

    /**
     * Waits, yielding, until the running operation has finished. It then relists the current
     * folder (operation 20), or the roots (operation 21) when no folder is open.
     */
    public final void refresh() {
        while (worker != null && operation != 0) {
            Thread.yield();
        }
        MainScreen.instance.currentTab.pendingAction = 0;
        if (getCurrentPath().length() != 0) {
            startOperation(20);
            return;
        }
        setCurrentPath("");
        startOperation(21);
    }

    /**
     * Handles a tap on an entry. With a selection it posts 45092; otherwise it enters roots and
     * folders, goes up with "..", and opens files by type. It does nothing while an operation
     * runs.
     */
    public final void openItem(Tab tab, String name) {
        if (isIdle()) {
            this.activeTab = tab;
            // While names are selected outside copy and move modes, a tap on a real entry posts
            // 45092 instead of opening it.
            if (selected != null && !selected.isEmpty() && hasSelection && isValidPath(name) && mode != 4
                    && mode != 5) {
                this.selectedName = name;
                Tab.post(45092);
                return;
            }
            // Opening something drops the selection, except during copy and move, where the
            // selection is what waits to be pasted.
            if (mode != 4 && mode != 5) {
                clearSelection();
            }
            // At the root level, the name is a root and becomes the current path.
            if (getCurrentPath().length() == 0) {
                setCurrentPath(name);
                App.dirty = true;
                startOperation(20);
                return;
            }
            if (name.equals("..")) {
                String current = getCurrentPath();
                // The search starts before the trailing slash. So e:/docs/img/ finds the slash
                // before img, moves to e:/docs/ and sets the label img/; with no slash left, the
                // roots are listed.
                int slash = getCurrentPath().lastIndexOf('/', getCurrentPath().length() - 2);
                tab.labels[tab.index] = getCurrentPath().substring(slash + 1);
                int nextOperation;
                if (slash != -1) {
                    setCurrentPath(getCurrentPath().substring(0, slash + 1));
                    nextOperation = 20;
                } else {
                    setCurrentPath("");
                    nextOperation = 21;
                }
                // Leaving an archive strips the slash from a label that names the archive. When
                // the new path is outside any archive, the archive is released at the start of the
                // next run.
                if (ArchiveSupport.isInside(current)) {
                    if (isArchive(StringUtil.stripSlash(tab.labels[tab.index]))) {
                        tab.labels[tab.index] = StringUtil.stripSlash(tab.labels[tab.index]);
                    }
                    if (!ArchiveSupport.isInside(getCurrentPath())) {
                        this.archiveToRelease = current;
                    }
                }
                startOperation(nextOperation);
                return;
            }
            // Files, and archives while archive browsing is off, are opened by type: matching
            // import or export files first, then text, .obml pages, media and images.
            if (isFileName(name) && (!isArchive(name) || !App.browseArchives)) {
                this.selectedName = name;
                setLabel(this.selectedName);
                String lower = StringUtil.toLower(name);
                // Files of the current view's own kind, and any file in views 9, 16, 1 and 8,
                // start the view's import or export.
                if (viewType == 4 && lower.endsWith(getDefaultExtension())
                        || viewType == 6 && (lower.endsWith(".obml") || lower.endsWith(".omc") && lower.startsWith("opm"))
                        || viewType == 5 && lower.endsWith(".obml")
                        || (viewType == 11 || viewType == 10) && lower.endsWith(getDefaultExtension())
                        || (viewType == 14 || viewType == 13) && lower.endsWith(getDefaultExtension())
                        || viewType == 9 || viewType == 16
                        || (viewType == 21 || viewType == 22) && lower.endsWith(getDefaultExtension())
                        || (viewType == 23 || viewType == 24) && lower.endsWith(getDefaultExtension())
                        || viewType == 18 && lower.endsWith(getDefaultExtension()) || viewType == 1
                        || viewType == 8
                        || (viewType == 29 || viewType == 30 || viewType == 31)
                                && lower.endsWith(getDefaultExtension())) {
                    beginImportExport(true);
                    return;
                }
                String current = this.selectedName;
                String lowerName = StringUtil.toLower(name);
                String lowerSelected = StringUtil.toLower(current);
                if (isTextFile(lowerName)) {
                    beginView(App.defaultViewType, null);
                    return;
                }
                if (lowerName.endsWith(".obml") || lowerName.endsWith(".omc") && lowerName.startsWith("opm")) {
                    openUrl();
                    return;
                }
                if (isAudio(lowerSelected) || isVideo(lowerSelected)) {
                    MediaViewer.playlist = null;
                    MediaViewer.currentPath = StringUtil.concat(getCurrentPath(), current);
                    openPlayer(false);
                    return;
                }
                if (isImage(lowerSelected)) {
                    MediaViewer.currentPath = StringUtil.concat(getCurrentPath(), current);
                    openPlayer(false);
                }
            } else if (isIdle()) {
                if (mode != 4 && mode != 5) {
                    clearSelection();
                }
                String folder = name;
                if (isArchive(folder) && App.browseArchives) {
                    folder = StringUtil.ensureSlash(folder);
                }
                setCurrentPath(StringUtil.concat(getCurrentPath(), folder));
                startOperation(20);
                App.dirty = true;
                return;
            }
        }
    }

    /**
     * Busy only while a worker exists and an operation code is set; run clears both at its end.
     */
    public static boolean isIdle() {
        if (worker != null && operation != 0) {
            return false;
        }
        return true;
    }

    /**
     * Callers pass lower-case names. Besides App.textExtensions, only .txt counts.
     */
    private static boolean isTextFile(String name) {
        if (!StringUtil.matchesExtension(App.textExtensions, name) && !name.endsWith(".txt")) {
            return false;
        }
        return true;
    }

    /**
     * Every file below dir, with full paths and without the folders themselves. Each subfolder's
     * files appear where that subfolder stands in the listing.
     */
    public static String[] listFiles(String dir) {
        Vector files;
        String[] result = new String[(files = collectFiles(dir, null)).size()];
        files.copyInto(result);
        return result;
    }

    /**
     * Adds the files under dir to files, creating the vector on the first call. A folder that
     * fails to list adds nothing.
     */
    private static Vector collectFiles(String dir, Vector files) {
        try {
            String[] names = listEntries(dir);
            StringBuffer text = new StringBuffer(0);
            int i = names.length;
            while (--i >= 0) {
                text.setLength(0);
                names[i] = text.append(dir).append(names[i]).toString();
            }
            if (files == null) {
                files = new Vector(names.length);
            }
            for (int k = 0; k < names.length; k++) {
                if (isDirectoryName(names[k])) {
                    collectFiles(names[k], files);
                } else {
                    files.addElement(names[k]);
                }
            }
        } catch (Exception e) {}
        return files;
    }

    /**
     * Lists dir and returns the names in the order App.sortColumn and App.sortDescending ask for,
     * or null on any error. Each name gets a six-field row; size (column 1) and date (column 2)
     * are read from the files only when sorting needs them.
     */
    private static String[] listEntries(String dir) {
        FileHandle folder = null;
        try {
            String[] names = toArray((folder = (FileHandle) FileConnections.open(null, dir, Connector.READ)).list("*",
                    App.showHidden));
            int sortColumn = App.sortColumn;
            boolean descending = App.sortDescending;
            Vector rows = new Vector(names.length);
            for (int i = 0; i < names.length; i++) {
                String[] row;
                (row = new String[6])[0] = App.convertNames && App.platform != 4 ? StringUtil.decodeName(names[i])
                        : names[i];
                rows.addElement(row);
            }
            // Sorting is skipped for an empty folder and for a column outside 0 to 6.
            if (sortColumn >= 0 && sortColumn <= 6 && !rows.isEmpty()) {
                if (sortColumn != 6 && ((Object[]) rows.elementAt(0))[sortColumn] == null) {
                    StringBuffer text = new StringBuffer();
                    for (int i = 0; i < rows.size(); i++) {
                        Object[] row = (Object[]) rows.elementAt(i);
                        text.setLength(0);
                        switch (sortColumn) {
                            case 1:
                                row[1] = String.valueOf(getSize(text.append(dir).append(row[0]).toString(), true));
                                rows.setElementAt(row, i);
                                break;
                            case 2:
                                row[2] = String.valueOf(getTimestamp(text.append("file:///").append(dir)
                                        .append(row[0]).toString()));
                                rows.setElementAt(row, i);
                                break;
                            default:
                                break;
                        }
                    }
                }
                // For size and extension order, the rows are first put in ascending name order.
                if (sortColumn == 1 || sortColumn == 6) {
                    sortVector(rows, rows.size(), 0, false);
                }
                sortVector(rows, rows.size(), sortColumn, descending);
            }
            String[] result = new String[rows.size()];
            int count = rows.size();
            while (count-- > 0) {
                result[count] = ((String[]) rows.elementAt(count))[0];
            }
            return result;
        } catch (Exception e) {
            return null;
        } finally {
            App.closeQuietly(folder);
        }
    }

    /**
     * Names in dir matching pattern, or null on any error.
     */
    private static Enumeration listMatching(String dir, String pattern, boolean includeHidden) {
        FileHandle folder = null;
        try {
            return (folder = (FileHandle) FileConnections.open(null, dir, Connector.READ)).list(pattern, includeHidden);
        } catch (Exception e) {
            return null;
        } finally {
            App.closeQuietly(folder);
        }
    }

    /**
     * Rereads the current folder through listEntries and filterByType, and marks the list for
     * redisplay at the end of run.
     */
    private void refreshItems() {
        synchronized (this) {
            items = filterByType(listEntries(getCurrentPath()), viewType);
        }
        needsRefresh = true;
    }

    /**
     * Builds the shown list: ".." first, then folders in listing order, then the files the view
     * type keeps, judged by lower-case extension; other types keep every file. Example: a/, b.col
     * and c.txt with type 10 give .., a/ and b.col. Null or empty input gives just "..".
     */
    public static String[] filterByType(String[] names, int type) {
        String[] result;
        (result = new String[1])[0] = "..";
        if (names != null && names.length > 0) {
            int length = names.length;
            int fileCount = 0;
            String[] files = new String[length];
            String[] list;
            (list = new String[length + 1])[0] = "..";
            int count = 1;
            for (int i = 0; i < length; i++) {
                if (!isFileName(names[i])) {
                    list[count++] = names[i];
                } else {
                    files[fileCount++] = names[i];
                }
            }
            for (int i = 0; i < fileCount; i++) {
                String extension = getExtension(files[i].toLowerCase());
                String name = files[i];
                switch (type) {
                    case 3:
                    case 4:
                        if (!extension.equals(".png") && !extension.equals(".htm")) {
                            break;
                        }
                        list[count++] = name;
                        break;
                    case 5:
                    case 6:
                        if (!extension.equals(".obml") && !extension.equals(".omc")) {
                            break;
                        }
                        list[count++] = name;
                        break;
                    case 10:
                    case 11:
                        if (extension.equals(".col")) {
                            list[count++] = name;
                        }
                        break;
                    case 13:
                    case 14:
                        if (extension.equals(".omt")) {
                            list[count++] = name;
                        }
                        break;
                    case 17:
                    case 18:
                        if (extension.equals(".omb")) {
                            list[count++] = name;
                        }
                        break;
                    case 21:
                    case 22:
                        if (extension.equals(".omw")) {
                            list[count++] = name;
                        }
                        break;
                    case 23:
                    case 24:
                        if (extension.equals(".oml")) {
                            list[count++] = name;
                        }
                        break;
                    case 29:
                    case 30:
                    case 31:
                        if (extension.equals(".omf")) {
                            list[count++] = name;
                        }
                        break;
                    default:
                        list[count++] = name;
                        break;
                }
            }
            String[] trimmed = new String[count];
            System.arraycopy(list, 0, trimmed, 0, count);
            result = trimmed;
        }
        return result;
    }

    /**
     * Proposes a file name and opens the name prompt. A given name is used only in views 5, 12 and
     * 9; otherwise the timestamp is the base. Some views add a prefix and the default extension,
     * so view 13 gives Templates_ plus the timestamp plus .omt. The result is sanitized unless the
     * tab allows raw names.
     */
    private void promptSave(String name) {
        String fileName;
        if (viewType != 5 && viewType != 12 && viewType != 9 || name == null) {
            fileName = StringUtil.timestamp();
        } else {
            fileName = name;
        }
        if (viewType == 11) {
            fileName = StringUtil.join("Colors_", fileName, getDefaultExtension());
        } else if (viewType == 3) {
            fileName = StringUtil.join(App.exportBookmarks ? "Bkm_" : "", App.exportExtras ? "Exp_" : "",
                    App.exportSearches ? "Srch_" : "", fileName, getDefaultExtension());
        } else if (viewType == 13) {
            fileName = StringUtil.join("Templates_", fileName, getDefaultExtension());
        } else if (viewType == 23) {
            fileName = StringUtil.join("Queue_", fileName, getDefaultExtension());
        } else if (viewType == 31) {
            fileName = StringUtil.join("FTP_", fileName, getDefaultExtension());
        } else if (viewType == 21) {
            fileName = StringUtil.join("Session_", fileName, getDefaultExtension());
        } else if (viewType == 17) {
            fileName = StringUtil.join("Backup_", fileName, getDefaultExtension());
        }
        if (!MainScreen.instance.currentTab.rawNames) {
            fileName = sanitizeFileName(fileName, false);
        }
        showInput(App.text(379), fileName);
    }

    private static void showInput(String title, String text) {
        App.showTextInput(title, text, 1, 11, true, App.inputStyle == 0, null, true,
                App.predictiveInput != 0 ? 1 : 0);
    }

    private static String readText(FileBrowser owner, InputStream stream, int skip, int limit) {
        return readText(owner, stream, skip, limit, false);
    }

    /** Decodes UTF-8 text, counting the consumed bytes in owner.bytesRead. */
    public static String readText(FileBrowser owner, InputStream stream, int skip, int limit,
            boolean stopAtLineEnd) {
        try {
            int count = 0;
            if (owner != null) {
                owner.bytesRead = 0;
            }
            if (skip > 0 && skipBytes(stream, skip) != skip) {
                return "";
            }
            StringBuffer text = new StringBuffer(App.min(limit, 8192));
            int read;
            // limit counts characters, not bytes: only lead bytes raise count, while bytesRead
            // also counts continuation bytes. Example: limit 2 over C3 A9 61 gives é and a, with
            // bytesRead 3.
            while ((read = stream.read()) >= 0 && count++ < limit) {
                if (owner != null) {
                    owner.bytesRead++;
                }
                int c;
                // CR and LF skip decoding and are appended below. A NUL byte is dropped, and every
                // other byte is decoded by its high four bits.
                if ((c = read & 0xff) != '\n' && c != '\r') {
                    if (c != 0) {
                        // High nibbles 0 to 7 are single bytes. 12 and 13 start two-byte
                        // sequences, so C3 A9 gives 0xE9; 14 starts three-byte ones, so E2 82 AC
                        // gives 0x20AC. Stray continuation bytes and four-byte leads (8 to 11, and
                        // 15) are dropped. A sequence with a bad continuation byte is also
                        // dropped, but its bytes stay consumed.
                        switch (c >> 4) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                text.append((char) c);
                                break;
                            case 12:
                            case 13: {
                                int next = stream.read();
                                if (owner != null) {
                                    owner.bytesRead++;
                                }
                                if ((next & 0xc0) == 128) {
                                    text.append((char) ((c & 0x1f) << 6 | next & 0x3f));
                                }
                                break;
                            }
                            case 14: {
                                int next = stream.read();
                                int last = stream.read();
                                if (owner != null) {
                                    owner.bytesRead += 2;
                                }
                                if ((next & 0xc0) == 128 && (last & 0xc0) == 128) {
                                    text.append((char) ((c & 0xf) << 12 | (next & 0x3f) << 6 | last & 0x3f));
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    continue;
                }
                text.append((char) c);
                // With stopAtLineEnd, the text ends with the first CR or LF, which is kept.
                if (stopAtLineEnd) {
                    break;
                }
            }
            return text.toString();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Reads up to length bytes after skipping offset, returning characters for the text views or
     * hex for view 3. Only one read call is made, so fewer bytes can come back; an end of stream
     * gives an empty result.
     */
    private static char[] readChars(InputStream stream, int offset, int length, int viewMode) throws IOException {
        if (offset != 0 && skipBytes(stream, offset) != offset) {
            return new char[0];
        }
        byte[] data = new byte[length];
        int read;
        if ((read = stream.read(data, 0, length)) == -1) {
            read = 0;
        }
        char[] chars;
        if (viewMode != 3) {
            chars = new char[read];
        } else {
            chars = new char[read * 3];
        }
        // Hex lines are aligned to file positions: with 16 bytes per line and offset 8, the first
        // line break comes after 8 bytes. Each byte takes three characters, two lower-case digits
        // and then a space or the line break, so 0x0A becomes 0a.
        int column = offset % App.hexBytesPerLine;
        for (int i = 0; i < read; i++) {
            if (viewMode != 3) {
                char c = (char) (data[i] & 0xff);
                if (viewMode == 1) {
                    c = StringUtil.fromCp1251(c);
                }
                // Control characters other than CR and LF are shown as spaces. View 1 first maps
                // the byte through StringUtil.fromCp1251.
                chars[i] = c <= '\u001f' && c != '\n' && c != '\r' ? ' ' : c;
            } else {
                String hex;
                if ((hex = Integer.toHexString(data[i] & 0xff)).length() == 1) {
                    chars[i * 3] = '0';
                    chars[i * 3 + 1] = hex.charAt(0);
                } else {
                    chars[i * 3] = hex.charAt(0);
                    chars[i * 3 + 1] = hex.charAt(1);
                }
                column++;
                if (column == App.hexBytesPerLine) {
                    chars[i * 3 + 2] = '\n';
                    column = 0;
                } else {
                    chars[i * 3 + 2] = ' ';
                }
            }
        }
        return chars;
    }

    /**
     * Cleans a name typed in input mode inputMode; mask input (41) is returned unchanged. Rename
     * input (8) keeps '*'. Names over 255 characters are cut, keeping an extension of up to four
     * characters including its dot. Empty, "/" and ".." results return null, which callers treat
     * as no input. Folder input (7), and folders on platform 4, get a trailing slash.
     */
    public static String normalizeName(String name, int inputMode, boolean folder) {
        if (inputMode != 41) {
            int dot = (name = sanitizeFileName(name, inputMode == 8)).lastIndexOf('.');
            if (name.length() > 255) {
                if (dot > 0 && name.length() - dot < 5) {
                    name = StringUtil.concat(name.substring(0, App.min(255, dot)), name.substring(dot));
                } else {
                    name = name.substring(0, 255);
                }
            }
            if (name.length() == 0 || name.equals("/") || name.equals("..")) {
                return null;
            }
            if (inputMode == 7 || folder && App.platform == 4) {
                name = StringUtil.ensureSlash(name);
            }
        }
        return name;
    }

    /**
     * Routes commands from the prompts and lists. OK and SELECT go to MainScreen.handleSelect
     * first, and handling stops there when it takes them.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command != MainScreen.commands[MainScreen.OK] && command != List.SELECT_COMMAND
                || !MainScreen.instance.handleSelect(displayable, this)) {
            boolean editor = MainScreen.isEditor(displayable);
            // OK on a plain prompt passes the prompt's text to onInput, or "" for other screens.
            if (command == MainScreen.commands[MainScreen.OK] && !editor && !(displayable instanceof List)) {
                onInput(displayable instanceof TextInput ? ((TextInput) displayable).getString() : "", displayable);
                return;
            }
            // Cancel on a prompt ends the pending action. In the bookmark editor it closes the
            // editor and shows the folder bookmarks again.
            if (command == MainScreen.commands[MainScreen.CANCEL] && !editor) {
                reset();
                return;
            }
            if (command == MainScreen.commands[MainScreen.CANCEL] && editor) {
                ((TextInput) displayable).dispose();
                showBookmarks();
                return;
            }
            // OK in the editor while editing a folder bookmark. bookmarkIndex -1 inserts the text
            // in sorted order; otherwise it replaces that entry.
            if (command == MainScreen.commands[MainScreen.OK] && editor && editingBookmark) {
                TextInput input = (TextInput) displayable;
                Vector bookmarks = App.folderBookmarks;
                if (bookmarkIndex != -1 && bookmarkIndex < bookmarks.size()) {
                    bookmarks.setElementAt(input.getString(), bookmarkIndex);
                } else {
                    ListScreen.insertSorted(bookmarks, input.getString());
                }
                editingBookmark = false;
                bookmarkIndex = -1;
                showBookmarks();
                App.dirty = true;
                App.saveSettings();
                TabManager.post(53394);
                return;
            }
            // Back on a nested list returns to its parent list.
            if (command == MainScreen.commands[MainScreen.BACK] && displayable instanceof ListScreen
                    && ((ListScreen) displayable).parent != null) {
                App.show(((ListScreen) displayable).parent);
                return;
            }
            if (displayable instanceof TextInput) {
                MainScreen.instance.handleCommand(command, displayable, this);
            }
            return;
        }
    }

    /**
     * Cancels the pending action. Cancelling the folder prompt opened during a move or copy only
     * returns to that paste mode; otherwise copyPath, the pending paths and the typed name are
     * cleared.
     */
    public final void reset() {
        if (mode == 7 && (previousMode == 4 || previousMode == 5)) {
            mode = previousMode;
            previousMode = 0;
        } else {
            nextPath = "";
            pendingPath = "";
            copyPath = "";
            targetName = "";
            renameOnPaste = false;
            mode = 0;
        }
        MainScreen.instance.currentTab.pendingAction = 0;
        App.show(MainScreen.instance);
    }

    /**
     * Carries out the stored mode. nextPath becomes path except for copy and move, and the mode
     * runs as an operation code, except 27, which App.exporter handles.
     */
    private void returnToMode() {
        App.show(MainScreen.instance);
        if (nextPath.length() != 0 && mode != 4 && mode != 5) {
            path = nextPath;
            nextPath = "";
        }
        if (mode == 27) {
            App.exporter.start(27);
        } else {
            startOperation(mode);
        }
        mode = 0;
    }

    /**
     * Receives the name typed in a prompt and acts on mode. A name that normalizeName rejects ends
     * here with nothing done.
     */
    public final void onInput(String text, Displayable displayable) {
        String name;
        if ((name = normalizeName(text, mode, isFolder)) == null) {
            return;
        }
        switch (mode) {
            case 4:
            case 5:
                targetName = sanitizeFileName(name, false);
                // A name other than copyPath makes the paste rename. requestOpen then checks the
                // target for an existing file before the paste runs.
                renameOnPaste = !targetName.equals(copyPath);
                requestOpen();
                return;
            case 7:
                mode = 0;
                newName = name;
                App.show(MainScreen.instance);
                startOperation(7);
                return;
            // Rename input: when an editor tab is open and the text came from a TextInput, the
            // name is inserted into the editor at the caret instead.
            case 8: {
                Tab editor;
                if ((editor = TabManager.editorTab(null)) != null && displayable != null
                        && displayable instanceof TextInput) {
                    App.show(MainScreen.instance);
                    editor.applyInput(name, ((TextInput) displayable).getCaretPosition());
                    return;
                }
                if (StringUtil.notEmpty(name)) {
                    renamePattern = name;
                    App.show(MainScreen.instance);
                    startOperation(8);
                }
                return;
            }
            case 10:
                mode = 0;
                newName = name;
                App.show(MainScreen.instance);
                startOperation(10);
                return;
            case 26:
                // Only when setData left bytes to write; the tab's raw-names setting keeps the
                // typed name as it is.
                if (pendingData != null && dataLength != -1) {
                    targetName = name;
                    if (!MainScreen.instance.currentTab.rawNames) {
                        targetName = sanitizeFileName(name, false);
                    }
                    requestOpen();
                }
                return;
            case 27:
                targetName = sanitizeFileName(name, false);
                requestOpen();
                return;
            case 31:
                targetName = sanitizeFileName(name, false);
                requestOpen();
                return;
            case 33:
                targetName = sanitizeFileName(name, false);
                requestOpen();
                return;
            case 36:
                targetName = sanitizeFileName(name, false);
                requestOpen();
                return;
            case 38:
                targetName = sanitizeFileName(name, false);
                requestOpen();
                return;
            // Mask selection clears the selection, then selects every real entry whose name
            // matches the mask, ignoring case unless App.caseSensitiveMask is set. Afterwards the
            // mode is cleared and the folder relisted.
            case 41: {
                String mask = name;
                if (mask != null && mask.length() > 0 && items != null && items.length > 0) {
                    clearPending(false);
                    filterMask = mask;
                    clearSelection();
                    if (!App.caseSensitiveMask) {
                        mask = StringUtil.toLower(mask);
                    }
                    for (int i = 0; i < items.length; i++) {
                        String item;
                        if (!App.caseSensitiveMask) {
                            item = StringUtil.toLower(items[i]);
                        } else {
                            item = items[i];
                        }
                        if (isValidPath(item) && matchesPattern(item, mask, 0, 0)) {
                            toggleSelection(items[i], false);
                        }
                    }
                }
                Tab.post(8200);
                break;
            }
            case 45:
                targetName = sanitizeFileName(name, false);
                requestOpen();
                return;
            case 50:
                targetName = sanitizeFileName(name, false);
                requestOpen();
                return;
            case 52:
                targetName = sanitizeFileName(name, false);
                requestOpen();
                return;
            case 53:
                targetName = sanitizeFileName(name, false);
                requestOpen();
                return;
            default:
                break;
        }
        mode = 0;
        refresh();
    }

    /**
     * Removes one folder bookmark or all of them, then keeps the list selection in range. Removing
     * row 2 of 3 leaves 2 rows and selects row 1; an empty list gives -1.
     */
    public final void removeBookmark(boolean all, int index) {
        if (!all && index >= 0 && index < App.folderBookmarks.size()) {
            App.folderBookmarks.removeElementAt(index);
        } else if (all) {
            App.folderBookmarks.removeAllElements();
        }
        bookmarkIndex = App.min(index, App.folderBookmarks.size() - 1);
        showBookmarks();
        App.dirty = true;
        App.saveSettings();
    }

    public final void editBookmark(int index) {
        if (index != -1 && index < App.folderBookmarks.size()) {
            editingBookmark = true;
            this.bookmarkIndex = index;
            MainScreen.editText((String) App.folderBookmarks.elementAt(index), this);
        }
    }

    public final void newBookmark() {
        editingBookmark = true;
        bookmarkIndex = -1;
        MainScreen.editText("", this);
    }

    /**
     * Outside copy and move, opening a bookmarked folder drops the selection.
     */
    public final void openBookmark(int index) {
        if (mode != 4 && mode != 5) {
            clearSelection();
        }
        setCurrentPath((String) App.folderBookmarks.elementAt(index));
        refresh();
    }

    /**
     * Starts run with pendingOpen set instead of going through startOperation. That run checks
     * nextPath for an existing file and then carries out the mode.
     */
    private void requestOpen() {
        nextPath = StringUtil.concat(getCurrentPath(), targetName);
        path = nextPath;
        pendingOpen = true;
        App.startThread(this);
    }

    /**
     * Without a screenshot folder, a Tab task is started with arguments 0 and 14. Otherwise the
     * capture is prepared and operation 47 saves it.
     */
    public final void beginScreenshot() {
        if (StringUtil.isEmpty(App.screenshotDir)) {
            App.startThread(new Tab(MainScreen.instance.currentTab, 0, 14));
            return;
        }
        MainScreen.resetCapture();
        MainScreen.instance.prepareCapture();
        startOperation(47);
    }

    public final void beginCreate() {
        clearPending(false);
        App.prepareExport();
        App.exporter.kind = 2;
        mode = 27;
        promptSave(null);
    }

    /**
     * View 9 saves its text encoded by setData code 1; other views go through App.exporter with
     * kind 0.
     */
    public final void beginSaveCp1251() {
        clearPending(false);
        if (viewType == 9) {
            beginSaveText(1, null);
            return;
        }
        App.prepareExport();
        App.exporter.kind = 0;
        mode = 27;
        promptSave(null);
    }

    /**
     * Starts the import or export that fits viewType for the selected file. With useExtension, the
     * proposed name gets the view's default extension instead of its own, so list.txt in view 13
     * becomes list.omt. Export views ask for a name and set mode; import views start their
     * operation at once when the extension matches.
     */
    public final void beginImportExport(boolean useExtension) {
        clearPending(false);
        setLabel(selectedName);
        String lower = StringUtil.toLower(selectedName);
        String fileName = null;
        if (useExtension && !getExtension(fileName = selectedName).equals(getDefaultExtension())) {
            int dot = selectedName.lastIndexOf('.');
            fileName = StringUtil.concat(selectedName.substring(0, dot != -1 ? dot : selectedName.length()),
                    getDefaultExtension());
        }
        if (viewType == 3) {
            App.prepareExport();
            App.exporter.kind = 1;
            mode = 27;
            promptSave(fileName);
        } else if (viewType == 4) {
            App.prepareExport();
            App.exporter.start(28);
        } else if (viewType == 6) {
            if (lower.endsWith(".obml") || lower.endsWith(".omc") && lower.startsWith("opm")) {
                openUrl();
            }
        } else if (viewType == 9) {
            beginSaveText(2, fileName);
        } else if (viewType == 11) {
            mode = 31;
            promptSave(fileName);
        } else if (viewType == 10) {
            if (lower.endsWith(getDefaultExtension())) {
                startOperation(30);
            }
        } else if (viewType == 13) {
            mode = 33;
            promptSave(fileName);
        } else if (viewType == 14) {
            if (lower.endsWith(getDefaultExtension())) {
                startOperation(34);
            }
        } else if (viewType == 21) {
            mode = 38;
            promptSave(fileName);
        } else if (viewType == 22) {
            if (lower.endsWith(".omw")) {
                startOperation(39);
            }
        } else if (viewType == 23) {
            mode = 45;
            promptSave(fileName);
        } else if (viewType == 24) {
            if (lower.endsWith(getDefaultExtension())) {
                startOperation(46);
            }
        } else if (viewType == 17) {
            // Both backup directions start with backupState cleared, so operations 36 and 37 begin
            // with their first pass.
            mode = 36;
            App.backupState = null;
            promptSave(fileName);
        } else if (viewType == 18) {
            if (lower.endsWith(getDefaultExtension())) {
                App.backupState = null;
                startOperation(37);
            }
        } else if (viewType == 29) {
            // FTP account import and export first call App.syncFtp; export only runs when accounts
            // exist.
            App.syncFtp(false, false);
            startOperation(48);
        } else if (viewType == 30) {
            App.syncFtp(false, false);
            startOperation(49);
        } else if (viewType == 31) {
            App.syncFtp(false, false);
            if (App.ftpAccounts != null && !App.ftpAccounts.isEmpty()) {
                mode = 50;
                promptSave(fileName);
            }
        }
    }

    /**
     * Loads the selected saved page in the current tab through an open:0: address built from the
     * current folder.
     */
    private void openUrl() {
        activeTab = null;
        if (MainScreen.instance.currentTab != null && MainScreen.instance.currentTab.page != null) {
            MainScreen.instance.currentTab.page.load(StringUtil.join("open:0:", getCurrentPath(), selectedName));
        }
    }

    /**
     * Opens the prompt for a new folder or file. For a folder, the current mode is saved so a
     * waiting paste survives. The prompt title is text 377 for a folder and 378 for a file, that
     * is 206 plus 171 or 172.
     */
    public final void beginNewEntry(boolean createFolder) {
        String suggestion;
        if (createFolder) {
            previousMode = mode;
            mode = 7;
            suggestion = StringUtil.endsWithSlash(selectedName) ? StringUtil.stripSlash(selectedName)
                    : App.suggestFolderName ? App.text(257) : "";
        } else {
            clearPending(false);
            mode = 10;
            suggestion = !StringUtil.endsWithSlash(selectedName) && !"..".equals(selectedName) ? selectedName : "";
        }
        showInput(App.text(206 + (createFolder ? 171 : 172)), suggestion);
    }

    /**
     * Rename prompt: a single entry is offered its own name without the slash; with a selection
     * the prompt starts empty, for a pattern.
     */
    public final void beginRename() {
        clearPending(false);
        mode = 8;
        if (!hasSelection && selected.isEmpty()) {
            isFolder = StringUtil.endsWithSlash(selectedName);
            App.showTextInput(App.text(380), StringUtil.stripSlash(selectedName), 1, 7, true, App.inputStyle == 0,
                    null, true, App.predictiveInput != 0 ? 1 : 0);
            return;
        }
        showInput(App.text(380), "");
    }

    public final void beginDelete() {
        startOperation(6);
        mode = 0;
    }

    /**
     * Puts the entry under the cursor on the clipboard from the current folder; mode 4 moves and
     * mode 5 copies.
     */
    public final void beginCopy(boolean move) {
        clearPending(false);
        mode = move ? 4 : 5;
        copyPath = selectedName;
        sourceDir = getCurrentPath();
        renameOnPaste = false;
        MainScreen.alert(800, "", App.text(381), 0);
    }

    /**
     * With several entries selected, the paste starts at once under their own names. Otherwise the
     * user may type a new name, prefilled with copyPath.
     */
    public final void beginPaste() {
        if (hasSelection && selected.size() != 1) {
            startOperation(mode);
            mode = 0;
            return;
        }
        showInput(App.text(379), StringUtil.stripSlash(copyPath));
    }

    /**
     * While a copy or move waits for its paste, drops it. With keepInSource, it is kept as long as
     * the current folder is still the source folder.
     */
    public final void clearPending(boolean keepInSource) {
        if ((mode == 5 || mode == 4) && (!keepInSource || !getCurrentPath().equals(sourceDir))) {
            resetClipboard();
        }
    }

    public static void resetClipboard() {
        copyPath = "";
        sourceDir = "";
        renameOnPaste = false;
        selected.removeAllElements();
        hasSelection = false;
        mode = 0;
    }

    /**
     * Queues the entry for the media page and dispatches action 100. .obml files keep their name
     * as title and other names are bracketed. Returns false for an empty name or "..".
     */
    public final boolean openMedia(String name) {
        if (name != null) {
            this.selectedName = name;
        }
        if (!isValidPath(this.selectedName)) {
            return false;
        }
        if (StringUtil.toLower(this.selectedName).endsWith(".obml")) {
            App.mediaTitle = this.selectedName;
        } else {
            App.mediaTitle = StringUtil.join("[", this.selectedName, "]");
        }
        App.mediaUrl = StringUtil.join("file:///", getCurrentPath(), this.selectedName);
        App.mediaType = ImageUtil.mediaType(this.selectedName);
        App.mediaPending = true;
        Tab.dispatch(App.action(100));
        return true;
    }

    public final void toggleHidden() {
        App.showHidden = !App.showHidden;
        startOperation(20);
        mode = 0;
    }

    public final void setAttributes(boolean readOnly, boolean hidden, boolean system) {
        this.readOnly = readOnly;
        this.hidden = hidden;
        this.system = system;
        startOperation(35);
        mode = 0;
    }

    /**
     * Encodes the content of pendingRequest and asks for a file name. Without a given name, the
     * request's file name is used, with the default extension added unless it already ends in
     * .txt, so notes becomes notes.txt in view 9. pendingRequest is cleared in every case.
     */
    private void beginSaveText(int encoding, String name) {
        if (pendingRequest != null && pendingRequest.content != null && setData(encoding, pendingRequest.content)) {
            mode = 26;
            if (name == null && !".txt".equals(getExtension(name = pendingRequest.fileName))) {
                name = StringUtil.concat(name, getDefaultExtension());
            }
            promptSave(name);
        }
        pendingRequest = null;
    }

    /**
     * Opens the selected file in viewMode from its start with an empty page history, and loads the
     * first page or the page that command names.
     */
    public final void beginView(int viewMode, String command) {
        clearPending(false);
        setLabel(selectedName);
        MainScreen.instance.currentTab.offset = 0;
        if (MainScreen.instance.currentTab.pageOffsets == null) {
            MainScreen.instance.currentTab.pageOffsets = new Vector(0);
        } else {
            MainScreen.instance.currentTab.pageOffsets.removeAllElements();
        }
        MainScreen.instance.currentTab.viewMode = viewMode;
        MainScreen.instance.currentTab.filePath = StringUtil.concat(getCurrentPath(), selectedName);
        MainScreen.instance.currentTab.fileName = selectedName;
        MainScreen.instance.currentTab.rawNames = true;
        applyNavigation(command);
    }

    /**
     * command carries an argument after its first NUL character. In the text view, ">>" adds the
     * length of the page on screen and "<<" subtracts the one before it, dropping the last two
     * history entries because the reload adds one back; offsets past the file end go to its last
     * byte. Example: with history 4000, 3900 at offset 4000, "<<" goes to offset 0 and leaves an
     * empty history. Other views jump to page n: page 3 with 1024-byte pages starts at 2048.
     */
    public final void applyNavigation(String command) {
        String argument;
        if (command != null) {
            int separator;
            argument = (separator = command.indexOf('\0')) < command.length() - 1 ? command.substring(separator + 1)
                    : "";
        } else {
            argument = "";
        }
        int page = StringUtil.parseInt(argument, 1);
        if (MainScreen.instance.currentTab.viewMode == 2) {
            if (argument.equals("<<")) {
                MainScreen.instance.currentTab.offset -= ((Integer) MainScreen.instance.currentTab.pageOffsets
                        .elementAt(MainScreen.instance.currentTab.pageOffsets.size() - 2)).intValue();
                MainScreen.instance.currentTab.pageOffsets
                        .removeElementAt(MainScreen.instance.currentTab.pageOffsets.size() - 1);
                MainScreen.instance.currentTab.pageOffsets
                        .removeElementAt(MainScreen.instance.currentTab.pageOffsets.size() - 1);
            } else if (argument.equals(">>")) {
                MainScreen.instance.currentTab.offset += ((Integer) MainScreen.instance.currentTab.pageOffsets
                        .lastElement()).intValue();
            }
            if (MainScreen.instance.currentTab.offset < 0) {
                MainScreen.instance.currentTab.offset = 0;
            }
            if (MainScreen.instance.currentTab.offset > MainScreen.instance.currentTab.fileLength) {
                MainScreen.instance.currentTab.offset = MainScreen.instance.currentTab.fileLength - 1;
            }
        } else {
            MainScreen.instance.currentTab.offset = (page - 1)
                    * (MainScreen.instance.currentTab.viewMode == 3 ? App.hexPageSize : App.textPageSize);
        }
        MainScreen.instance.currentTab.scroll = 0;
        startOperation(9);
    }

    /**
     * Saves the viewed page only when a file is open, a page size is known and the content
     * encodes. The view's mode code doubles as the setData encoding.
     */
    public final void beginSave() {
        if (MainScreen.instance.currentTab.filePath != null && MainScreen.instance.currentTab.filePath.length() > 0
                && MainScreen.instance.currentTab.pageSize != -1
                && setData(MainScreen.instance.currentTab.viewMode, MainScreen.instance.currentTab.content)) {
            viewType = 40;
            startOperation(40);
        }
    }

    public final void relist() {
        startOperation(20);
    }

    public final void beginProperties() {
        clearPending(false);
        startOperation(42);
    }

    public final void beginEncode() {
        clearPending(false);
        startOperation(43);
    }

    public final void beginDecode() {
        clearPending(false);
        startOperation(44);
    }

    /**
     * Proposes the archive name from the entry under the cursor, or from the current folder when a
     * selection exists, so folder e:/docs/ gives docs.zip.
     */
    public final void beginZip() {
        clearPending(false);
        String name = this.selectedName;
        String folderName = getEntryName(getCurrentPath());
        String base;
        if (!hasSelection && selected.isEmpty()) {
            base = name;
        } else {
            base = folderName;
        }
        String zipName = StringUtil.concat(StringUtil.stripSlash(base), ".zip");
        mode = 52;
        showInput(App.text(380), zipName);
    }

    public final void beginSavePage() {
        Tab tab = getTab();
        new BackgroundRequest(tab.page, StringUtil.ensureSlash(getCurrentPath()), "s=1&r=16").start();
    }

    /**
     * Copies the content of the selected entry, opened as a folder, into the current folder,
     * keeping the entry's name as the label.
     */
    public final void extractHere() {
        Tab tab;
        (tab = getTab()).labels[tab.index] = selectedName;
        copyTo(getCurrentPath());
    }

    /**
     * The same copy into a new folder named after the entry without its extension, so pics.zip
     * goes to pics/.
     */
    public final void beginExtract() {
        copyTo(StringUtil.concat(getCurrentPath(), StringUtil.ensureSlash(getBaseName(selectedName))));
    }

    /**
     * Creates the archive file empty, then transfers each selected entry into it as if it were a
     * folder; kind 52 makes transferImpl turn those paths into archive paths. Finished entries
     * leave the selection, and a cancel stops the loop. When the archive path counts as inside an
     * archive, the current folder is released and the label is set to the archive name.
     */
    private void zipFiles() throws IOException {
        removePendingTarget();
        if (!hasSelection) {
            selected.addElement(selectedName);
            hasSelection = true;
        }
        String dir;
        String archive;
        touchFile(archive = StringUtil.concat(dir = getCurrentPath(), targetName));
        String archiveDir = StringUtil.ensureSlash(archive);
        progress.total = selected.size();
        int done = 0;
        for (int i = 0; i < selected.size() && !cancelled; i++) {
            progress.current = done++;
            int result;
            if (1 == (result = transferPath(StringUtil.concat(dir, (String) selected.elementAt(i)),
                    StringUtil.concat(archiveDir, (String) selected.elementAt(i)), 52, this, progress))) {
                selected.removeElementAt(i);
                i--;
            }
            if (result == 3) {
                break;
            }
        }
        if (ArchiveSupport.isInside(archiveDir)) {
            ArchiveSupport.release(dir);
            Tab tab;
            (tab = getTab()).labels[tab.index] = targetName;
        }
        refreshItems();
    }

    public final void copyTo(String folder) {
        clearPending(false);
        targetPath = folder;
        startOperation(53);
    }

    /**
     * Copies every file listed in the selected entry, treated as a folder, into targetPath,
     * creating that path first; kind 53 lets transferImpl build the destination. The source is
     * released even on failure, and afterwards the browser moves into targetPath.
     */
    private void copyToTarget() throws IOException {
        createFolders(targetPath);
        String sourceFolder = StringUtil.join(getCurrentPath(), selectedName, "/");
        String destination = StringUtil.ensureSlash(targetPath);
        FileHandle folder = null;
        try {
            String[] names = toArray(
                    (folder = (FileHandle) FileConnections.open(null, sourceFolder, Connector.READ)).listFiles());
            progress.total = names.length;
            for (int i = 0; i < names.length; i++) {
                progress.current = i;
                String name = names[i];
                if (transferPath(StringUtil.concat(sourceFolder, name), StringUtil.concat(destination, name), 53, this,
                        progress) == 3) {
                    break;
                }
            }
        } finally {
            App.closeQuietly(folder);
            ArchiveSupport.release(sourceFolder);
        }
        setCurrentPath(targetPath);
        refreshItems();
    }

    public static void startDownload(String url) {
        new BackgroundRequest(url).start();
    }

    /**
     * Accepts folder as the default root only when it opens as a writable directory; otherwise the
     * root stays "".
     */
    public static void initRoot(String folder) {
        defaultRoot = "";
        rootInitialized = true;
        if (StringUtil.notEmpty(folder)) {
            FileHandle file = null;
            try {
                if ((file = FileConnections.openFile(folder, Connector.READ)).isDirectory() && file.canWrite()) {
                    defaultRoot = folder;
                }
            } catch (Throwable e) {}
            App.closeQuietly(file);
        }
        // applyRoot runs in every case, also when the folder was refused.
        App.applyRoot();
    }

    public static String getRootPath() {
        return defaultRoot;
    }

    /**
     * Runs initRoot with the stored root only until it has run once.
     */
    public static void initRootOnce() {
        if (!rootInitialized) {
            initRoot(defaultRoot);
        }
    }

    /**
     * Walks up parent folders until the path is no longer inside an archive.
     */
    public static String getFolderOutsideArchive(String folder) {
        for (; ArchiveSupport.isInside(folder); folder = getParentPath(StringUtil.stripSlash(folder))) {}
        return folder;
    }

    /**
     * activeTab, set by openItem, takes precedence over the current tab.
     */
    private Tab getTab() {
        if (activeTab == null) {
            return TabManager.get(TabManager.current);
        }
        return activeTab;
    }

    /**
     * Encodes chars into pendingData through StringUtil.toLatin1 (0), toCp1251 (1), App.encodeUtf8
     * (2, one call for the size and one to fill) or StringUtil.fromHex (3). Any failure clears the
     * pending bytes and returns false. An unknown code changes nothing and returns true.
     */
    private static boolean setData(int encoding, char[] chars) {
        try {
            switch (encoding) {
                case 0:
                    dataLength = (pendingData = StringUtil.toLatin1(chars)).length;
                    break;
                case 1:
                    dataLength = (pendingData = StringUtil.toCp1251(chars)).length;
                    break;
                case 2:
                    pendingData = new byte[App.encodeUtf8(chars, chars.length, null, true)];
                    dataLength = App.encodeUtf8(chars, chars.length, pendingData, false);
                    break;
                case 3:
                    dataLength = (pendingData = StringUtil.fromHex(chars)).length;
                    break;
                default:
                    break;
            }
            return true;
        } catch (Throwable e) {
            pendingData = null;
            dataLength = -1;
            return false;
        }
    }

    public static int getMode() {
        return mode;
    }

    /**
     * Steps forward through MediaViewer.playlist to the next audio or video entry and plays it in
     * the same inline or full-screen mode. Other entries are passed over unless playback was
     * stopped. After a cancel, the playlist is dropped instead.
     */
    public final void nextPlayback() {
        if (cancelled) {
            MediaViewer.playlist = null;
            return;
        }
        while (MediaViewer.playlist != null && MediaViewer.playlistIndex + 1 < MediaViewer.playlist.length) {
            MediaViewer.playlistIndex++;
            String lower;
            if (isAudio(lower = StringUtil.toLower(
                    MediaViewer.currentPath = MediaViewer.playlist[MediaViewer.playlistIndex])) || isVideo(lower)) {
                openPlayer(MediaViewer.inlineMode);
                return;
            }
            if (MediaViewer.stopped) {
                break;
            }
        }
    }

    /**
     * Moves to the next image in the listing and shows it through operation 51. With none left,
     * the index goes back to the selected entry.
     */
    public final void nextItem() {
        while (++MediaViewer.imageIndex < items.length) {
            if (isImage(StringUtil.toLower(MediaViewer.currentImage = items[MediaViewer.imageIndex]))) {
                selectCurrent();
                return;
            }
        }
        syncSelection();
    }

    public final void previousItem() {
        // Stops above index 0, the ".." entry.
        while (--MediaViewer.imageIndex > 0) {
            if (isImage(StringUtil.toLower(MediaViewer.currentImage = items[MediaViewer.imageIndex]))) {
                selectCurrent();
                return;
            }
        }
        syncSelection();
    }

    private void selectCurrent() {
        selectedName = MediaViewer.currentImage;
        setLabel(selectedName);
        MainScreen.instance.currentTab.showScreen(8200);
        startOperation(51);
    }

    public final void previousTrack() {
        if (cancelled) {
            MediaViewer.playlist = null;
            return;
        }
        while (MediaViewer.playlist != null && MediaViewer.playlistIndex - 1 >= 0) {
            MediaViewer.playlistIndex--;
            String lower;
            if (isAudio(lower = StringUtil.toLower(
                    MediaViewer.currentPath = MediaViewer.playlist[MediaViewer.playlistIndex])) || isVideo(lower)) {
                openPlayer(MediaViewer.inlineMode);
                return;
            }
            if (MediaViewer.stopped) {
                break;
            }
        }
    }

    /**
     * Images go to the viewer through operation 29. For audio and video, the running player is
     * stopped, waited for until it reports finished, and closed; a new player then starts on the
     * file URL, full screen unless inline is set.
     */
    public final void openPlayer(boolean inline) {
        clearPending(false);
        String lower;
        if (!isAudio(lower = StringUtil.toLower(MediaViewer.currentPath)) && !isVideo(lower)) {
            if (isImage(lower)) {
                syncSelection();
                startOperation(29);
            }
        } else {
            activeTab = null;
            if (player != null) {
                player.running = false;
                while (player != null && !player.finished) {
                    Thread.yield();
                }
            }
            closePlayer(false);
            MediaViewer.inlineMode = inline;
            player = new MediaViewer(StringUtil.concat("file:///", MediaViewer.currentPath), true);
            if (!inline) {
                MainScreen.instance.showPlayer();
                return;
            }
            if (MainScreen.isCanvasShown()) {
                App.show(MainScreen.instance);
                MainScreen.instance.repaint();
                return;
            }
        }
    }

    /**
     * Points MediaViewer's image position at selectedName, searching from the end of the list. A
     * name not in the list leaves the position unchanged.
     */
    private void syncSelection() {
        if (items != null) {
            int i = items.length;
            do {
                if (--i < 0) {
                    return;
                }
            } while (!selectedName.equals(items[i]));
            MediaViewer.currentImage = selectedName;
            MediaViewer.imageIndex = i;
        }
    }

    /**
     * Closes the player. With stop, MediaViewer.stopped also ends playlist stepping.
     */
    public static void closePlayer(boolean stop) {
        if (player != null) {
            if (stop) {
                MediaViewer.stopped = true;
            }
            player.close();
            if (!MediaViewer.inlineMode) {
                MainScreen.instance.showPlayer();
            }
            App.freeMemory();
            if (MainScreen.isCanvasShown()) {
                App.show(MainScreen.instance);
                MainScreen.instance.repaint();
            }
            player = null;
        }
    }

    public static String[] toArray(Enumeration enumeration) {
        Vector list = new Vector();
        while (enumeration.hasMoreElements()) {
            list.addElement(enumeration.nextElement());
        }
        String[] result = new String[list.size()];
        list.copyInto(result);
        return result;
    }

    /**
     * A selection belongs to the tab on which it was started; on another tab it is emptied.
     */
    public static void checkSelection() {
        if (selectionBase != MainScreen.instance.currentTab.index) {
            selected.removeAllElements();
        }
        hasSelection = !selected.isEmpty();
    }

    /**
     * Adds name to the selection or, with toggle, removes it when present; ".." is never selected.
     * The first pick records the tab, and every call sets sourceDir to the current folder.
     */
    public final void toggleSelection(String name, boolean toggle) {
        if (selected.isEmpty()) {
            selectionBase = MainScreen.instance.currentTab.index;
        } else {
            checkSelection();
        }
        if (!"..".equals(name)) {
            if (selected.contains(name)) {
                if (toggle) {
                    selected.removeElement(name);
                }
            } else {
                selected.addElement(name);
            }
        }
        hasSelection = !selected.isEmpty();
        sourceDir = getCurrentPath();
    }

    public static void clearSelection() {
        selected.removeAllElements();
        hasSelection = false;
    }

    /**
     * The extension from the last dot, dot included: a.tar.gz gives .gz, and a name without a dot
     * gives "".
     */
    public static String getExtension(String name) {
        int dot;
        if ((dot = name.lastIndexOf('.')) != -1) {
            return name.substring(dot);
        }
        return "";
    }

    public static String getExtensionNoDot(String name) {
        String extension;
        if ((extension = getExtension(name)).length() > 0) {
            extension = extension.substring(1);
        }
        return extension;
    }

    /**
     * Everything before the last dot: a.tar.gz gives a.tar.
     */
    public static String getBaseName(String name) {
        int dot;
        if ((dot = name.lastIndexOf('.')) != -1) {
            return name.substring(0, dot);
        }
        return name;
    }

    /**
     * Extensions are compared in lower case, and a null name counts as "".
     */
    public static boolean isAudio(String name) {
        String extension;
        if (!(extension = StringUtil.toLower(getExtension(StringUtil.nonNull(name)))).equals(".mid")
                && !extension.equals(".midi") && !extension.equals(".kar") && !extension.equals(".amr")
                && !extension.equals(".wav") && !extension.equals(".wave") && !extension.equals(".mp3")
                && !extension.equals(".mmf") && !extension.equals(".imy") && !extension.equals(".bas")
                && !extension.equals(".m4a") && !extension.equals(".aac") && !extension.equals(".jts")
                && !extension.equals(".wma")) {
            return false;
        }
        return true;
    }

    public static boolean isVideo(String name) {
        String extension;
        if (!(extension = StringUtil.toLower(getExtension(StringUtil.nonNull(name)))).equals(".3gp")
                && !extension.equals(".mpg") && !extension.equals(".mpeg") && !extension.equals(".mp4")
                && !extension.equals(".wmv")) {
            return false;
        }
        return true;
    }

    public static boolean isImage(String name) {
        String extension;
        if (!(extension = StringUtil.toLower(getExtension(StringUtil.nonNull(name)))).equals(".jpg")
                && !extension.equals(".jpeg") && !extension.equals(".png") && !extension.equals(".gif")
                && !extension.equals(".bmp")) {
            return false;
        }
        return true;
    }

    /**
     * Icon type of an entry, decided in this order: .obml and .omc give 6, .col 10, audio 8, video
     * 9, image 7, the folder flag 1, ".." 3, archives 11, a trailing slash 2, the other data-file
     * extensions 30, text 5, and anything else 4.
     */
    public static int getFileType(String name, boolean folder) {
        String lower;
        String extension;
        if (!(extension = getExtension(lower = name.toLowerCase())).equals(".obml") && !extension.equals(".omc")) {
            if (extension.equals(".col")) {
                return 10;
            }
            if (isAudio(lower)) {
                return 8;
            }
            if (isVideo(lower)) {
                return 9;
            }
            if (isImage(lower)) {
                return 7;
            }
            if (folder) {
                return 1;
            }
            if (lower.equals("..")) {
                return 3;
            }
            if (isArchive(extension)) {
                return 11;
            }
            if (StringUtil.endsWithSlash(lower)) {
                return 2;
            }
            if (!extension.equals(".omt") && !extension.equals(".omb") && !extension.equals(".omw")
                    && !extension.equals(".oml") && !extension.equals(".omf")) {
                if (isTextFile(extension)) {
                    return 5;
                }
                return 4;
            }
            return 30;
        }
        return 6;
    }

    /**
     * Default extension of the view. Each import and export pair of view types shares one, so
     * views 13 and 14 use .omt and view 9 uses .txt; views with no file kind get "".
     */
    private String getDefaultExtension() {
        if (viewType == 9) {
            return ".txt";
        }
        if (viewType != 11 && viewType != 10) {
            if (viewType != 3 && viewType != 4) {
                if (viewType != 14 && viewType != 13) {
                    if (viewType != 23 && viewType != 24) {
                        if (viewType != 29 && viewType != 30 && viewType != 31) {
                            if (viewType != 21 && viewType != 22) {
                                if (viewType != 17 && viewType != 18) {
                                    return "";
                                }
                                return ".omb";
                            }
                            return ".omw";
                        }
                        return ".omf";
                    }
                    return ".oml";
                }
                return ".omt";
            }
            return ".htm";
        }
        return ".col";
    }

    /**
     * A real entry (not empty and not "..") whose name neither ends in a slash nor holds a
     * backslash.
     */
    public static boolean isFileName(String name) {
        if (isValidPath(name) && !isDirectoryName(name)) {
            return true;
        }
        return false;
    }

    public static boolean isDirectoryName(String name) {
        if (!StringUtil.endsWithSlash(name) && !StringUtil.hasChar(name, '\\')) {
            return false;
        }
        return true;
    }

    public static boolean isArchive(String name) {
        String extension;
        if (!StringUtil.matchesExtension(App.archiveExtensions, name)
                && (!(extension = getExtension(StringUtil.toLower(name))).equals(".zip")
                        && !extension.equals(".jar") ? 0 : 1) == 0) {
            return false;
        }
        return true;
    }

    public static boolean isValidPath(String name) {
        if (StringUtil.notEmpty(name) && !name.equals("..")) {
            return true;
        }
        return false;
    }

    /**
     * Last-modified time through StringUtil.localTime. When the file cannot be read, the current
     * time is returned.
     */
    private static long getTimestamp(String filePath) {
        FileHandle file = null;
        try {
            return StringUtil.localTime((file = (FileHandle) FileConnections.open(null, filePath, Connector.READ))
                    .getLastModified());
        } catch (Exception e) {
            return StringUtil.now();
        } finally {
            App.closeQuietly(file);
        }
    }

    /**
     * Text after the last slash: a/b/c.txt gives c.txt, and a folder path ending in a slash gives
     * "".
     */
    public static String getFileName(String filePath) {
        return filePath.substring(filePath.lastIndexOf('/') + 1);
    }

    /**
     * Text up to and including the last slash: a/b/c.txt gives a/b/, and a path with no slash
     * gives "".
     */
    public static String getParentPath(String filePath) {
        return filePath.substring(0, filePath.lastIndexOf('/') + 1);
    }

    /**
     * Last segment, keeping a folder's trailing slash: a/b/ gives b/.
     */
    public static String getEntryName(String filePath) {
        return filePath.substring(filePath.lastIndexOf('/', filePath.length() - 2) + 1);
    }

    public static String cleanName(String name) {
        return sanitizeFileName(name, false);
    }

    /** Drops characters not allowed in file names and collapses repeated spaces. */
    private static String sanitizeFileName(String name, boolean keepStar) {
        if (name == null) {
            return "";
        }
        int length = name.length();
        StringBuffer text = new StringBuffer(length);
        char previous = '\0';
        for (int i = 0; i < length; i++) {
            char c = name.charAt(i);
            // A space or dot in the first or last place becomes '_', so " a." becomes "_a_".
            if ((i == 0 || i == length - 1) && (c == ' ' || c == '.')) {
                c = '_';
            }
            // Characters in this list, and those below a space, are dropped; with keepStar a '*'
            // is kept.
            if ("\"'*/:<>?[\\]`|\u007f\u0402\u201a\u201e\u2020\u2021\u20ac\u2030\u2039\u2018\u2019\u201c\u2022?\u2122\u0459\u203a\u045a\u045c\u045b\u045f\u00a0\u00a4\u00a6\u00a7\u00a9\u00ab\u00ac\u00ae\u00b0\u00b1\u2116\u00bb\u00a5"
                    .indexOf(c) == -1 && c >= ' ') {
                if (c == ' ') {
                    if (previous != ' ') {
                        text.append(' ');
                    }
                } else {
                    text.append(c);
                }
                previous = c;
            } else if (keepStar && "*".indexOf(c) != -1) {
                text.append(c);
                previous = c;
            }
        }
        return text.toString();
    }

    /**
     * Adds the current folder to the folder bookmarks in sorted place unless it is already there;
     * settings are saved only when it was added.
     */
    public final void addBookmark() {
        if (App.folderBookmarks == null) {
            App.folderBookmarks = new Vector(1);
        }
        if (!App.folderBookmarks.contains(getCurrentPath())) {
            ListScreen.insertSorted(App.folderBookmarks, getCurrentPath());
            App.saveSettings();
        }
        showBookmarks();
    }

    /**
     * Shows the folder bookmarks with bookmarkIndex selected, then resets it to -1.
     */
    public final void showBookmarks() {
        MainScreen.pendingList = null;
        if (App.folderBookmarks == null) {
            App.folderBookmarks = new Vector(0);
        }
        ListScreen.show(598, App.folderBookmarks, null, null, "m", false, bookmarkIndex, true, false, -1);
        bookmarkIndex = -1;
    }

    /**
     * Toggles the entry under the cursor. Returns false only when that entry is the last item of
     * the list; a name not in items also returns true.
     */
    public final boolean selectNext() {
        if (!isValidPath(selectedName)) {
            return false;
        }
        clearPending(false);
        mode = 0;
        toggleSelection(selectedName, true);
        setLabel(selectedName);
        boolean hasNext = true;
        int i = 0;
        while (i < items.length) {
            if (!items[i].equals(selectedName)) {
                i++;
                continue;
            }
            if (i == items.length - 1) {
                hasNext = false;
            }
            break;
        }
        return hasNext;
    }

    public static void beginMaskEdit() {
        mode = 41;
        showInput("mask", filterMask);
    }

    /**
     * Matches name against pattern, where '*' stands for any run of characters. Parts between
     * stars are taken in turn: after a star a part is searched for, without a star it must follow
     * directly, and the last part must end the name. Example: a*c against abc matches a at the
     * start, then c at the end. When the name runs out first, a single '*' left at the end still
     * matches, so ab* matches ab.
     */
    public static boolean matchesPattern(String name, String pattern, int patternIndex, int nameIndex) {
        while (true) {
            int start = patternIndex;
            if (patternIndex >= pattern.length() || nameIndex >= name.length()) {
                break;
            }
            boolean wildcard = false;
            boolean last = false;
            if (pattern.charAt(patternIndex) == '*') {
                wildcard = true;
                start++;
            }
            if (start >= pattern.length()) {
                return true;
            }
            int nextStar = pattern.indexOf('*', start);
            String part;
            if ((part = pattern.substring(start, nextStar != -1 ? nextStar : pattern.length())).length()
                    + start >= pattern.length()) {
                last = true;
            }
            if (!last && wildcard) {
                int found;
                if ((found = name.indexOf(part, nameIndex)) == -1) {
                    return false;
                }
                int next = patternIndex + part.length() + 1;
                nameIndex = found + part.length();
                patternIndex = next;
                continue;
            }
            if (last) {
                return name.endsWith(part);
            }
            if (!name.startsWith(part, nameIndex)) {
                return false;
            }
            int next = patternIndex + part.length();
            nameIndex += part.length();
            patternIndex = next;
        }
        if (patternIndex == pattern.length() - 1
                && (patternIndex != pattern.length() - 1 || pattern.charAt(patternIndex) == '*')
                || nameIndex < name.length()) {
            return true;
        }
        return false;
    }

    /**
     * Flips every real entry in the current list.
     */
    public final void invertSelection() {
        if (items == null) {
            return;
        }
        clearPending(false);
        mode = 0;
        for (int i = 0; i < items.length; i++) {
            if (isValidPath(items[i])) {
                toggleSelection(items[i], true);
            }
        }
    }

    /**
     * Asks about replacing newName with oldName, showing each with formatted and exact sizes, and
     * returns the answer code.
     */
    private static int confirmOverwrite(String oldName, long oldSize, String newName, long newSize,
            Runnable owner) {
        String message = new StringBuffer(App.text(334)).append('\n').append(oldName).append(' ')
                .append(StringUtil.formatSize(oldSize)).append(" (").append(oldSize).append(App.text(366)).append(')')
                .append("\n>>\n").append(newName).append(' ').append(StringUtil.formatSize(newSize)).append(" (")
                .append(newSize).append(App.text(366)).append(")\n").append(App.text(865)).toString();
        return MainScreen.instance.confirm(message, false, true, false, true, owner, null);
    }

    /**
     * Stores folder as this tab's path, both in the tab and in App.tabPaths at the current tab's
     * index. View 1 keeps its own folder in App.downloadPath instead.
     */
    public final void setCurrentPath(String folder) {
        Tab tab = getTab();
        if (viewType != 1) {
            String[] paths = tab.paths;
            byte index = tab.index;
            App.tabPaths[MainScreen.instance.currentTab.index] = folder;
            paths[index] = folder;
        } else {
            App.downloadPath = folder;
        }
        App.dirty = true;
    }

    public final String getCurrentPath() {
        Tab tab = getTab();
        if (viewType != 1) {
            return tab.paths[tab.index];
        }
        return App.downloadPath;
    }

    public final int getViewType() {
        return viewType;
    }

    /**
     * Copies length bytes in chunks of at most 10240, so 25000 bytes go as 10240, 10240 and 4520.
     * A cancel stops between chunks, and an error is shown and ends the copy. Callers compare the
     * returned count with length to see whether everything arrived.
     */
    private static int copyStream(InputStream input, OutputStream output, long length, ProgressListener listener) {
        int total = 0;
        if (length > 0L) {
            if (listener != null) {
                listener.setValue(0L);
                listener.setTotal(length);
            }
            int chunk = (int) App.minLong(length, 10240L);
            try {
                byte[] data = new byte[chunk];
                int read;
                for (long remaining = length; remaining > 0L && !cancelled; remaining -= read) {
                    int count;
                    if (remaining >= data.length) {
                        count = data.length;
                    } else {
                        count = (int) remaining;
                    }
                    total += read = input.read(data, 0, count);
                    output.write(data, 0, read);
                    if (listener != null) {
                        listener.advance(read);
                        listener.update();
                    }
                }
            } catch (Throwable e) {
                if (e instanceof OutOfMemoryError) {
                    MainScreen.error(App.text(62));
                } else {
                    MainScreen.error(e.toString());
                }
            }
        }
        return total;
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * Null when the file is missing or cannot be read.
     */
    public static byte[] readBytes(String filePath) {
        byte[] data = null;
        try {
            data = readFileBytes(filePath);
        } catch (Exception e) {}
        return data;
    }

    /**
     * Fills App.savedPages from the .obml files in folder; after 14 header bytes, each file holds
     * its UTF title and a thumbnail preceded by its short length. Files that fail to read are left
     * out, and a failing folder leaves the list empty.
     */
    public static void loadSavedPages(String folder) {
        FileHandle file = null;
        DataInputStream stream = null;
        try {
            App.savedPages.removeAllElements();
            Enumeration names = listMatching(StringUtil.ensureSlash(folder), "*.obml", App.showHidden);
            while (names.hasMoreElements()) {
                String name;
                if ((name = (String) names.nextElement()).endsWith(".obml")) {
                    String filePath = StringUtil.join(folder, "/", name);
                    try {
                        skipBytes(stream = (file = (FileHandle) FileConnections.open(null, filePath, Connector.READ))
                                .openDataInputStream(), 14L);
                        String title = stream.readUTF();
                        short length;
                        byte[] thumbnail = new byte[length = stream.readShort()];
                        stream.readFully(thumbnail, 0, length);
                        App.savedPages.addElement(new Object[]{StringUtil.join(folder, "/", name),
                                title == null ? "" : title, thumbnail});
                    } catch (IOException e) {} finally {
                        App.closeQuietly(stream);
                        App.closeQuietly(file);
                    }
                }
            }
        } catch (Exception e) {
            return;
        } finally {
            App.closeQuietly(stream);
            App.closeQuietly(file);
        }
    }

    /**
     * Writes a page to an .obml file in folder and records it in App.savedPages, first or last.
     * Returns 0 after writing, or when page, data or folder is missing; 1 after any other error;
     * and 2 after a SecurityException.
     */
    public static int saveCache(CacheResource page, String folder, boolean first, String title) {
        FileHandle file = null;
        DataOutputStream stream = null;
        try {
            if (page != null && page.data != null && folder != null) {
                int attempt = 0;
                boolean exists = false;
                String fileName;
                boolean retry;
                // Up to five names are tried, looking for one that does not exist. Names come from
                // the title, with a timestamp from the second try on, or from a hex mix of the URL
                // hash and the time. When all five exist, the fifth is emptied and reused.
                do {
                    attempt++;
                    String hashName = Integer.toHexString(page.url.hashCode()
                            ^ new Long(System.currentTimeMillis()).hashCode());
                    if (App.namePagesByTitle) {
                        if (StringUtil.isEmpty(title)) {
                            title = page.title;
                        }
                        if (StringUtil.isEmpty(title)) {
                            title = UrlUtil.titleFromUrl(page.url);
                        }
                        String base = normalizeName(title, 22, false);
                        String candidate;
                        if (attempt > 1) {
                            candidate = StringUtil.join(base, "_", StringUtil.timestamp(), ".obml");
                        } else {
                            candidate = StringUtil.concat(base, ".obml");
                        }
                        fileName = normalizeName(candidate, 22, false);
                    } else {
                        fileName = StringUtil.concat(hashName, ".obml");
                    }
                    try {
                        App.closeQuietly(file);
                        if (!App.noFolderCreation
                                && !(file = (FileHandle) FileConnections.open(folder, "/", Connector.READ)).exists()) {
                            App.closeQuietly(file);
                            createFolders(StringUtil.ensureSlash(folder));
                        }
                        App.closeQuietly(file);
                        file = (FileHandle) FileConnections.open(folder, fileName);
                        exists = false;
                        if (file.exists()) {
                            retry = true;
                            exists = true;
                        } else {
                            retry = false;
                        }
                    } catch (Exception e) {
                        App.closeQuietly(file);
                        retry = true;
                    }
                } while (retry && attempt < 5);
                if (exists) {
                    file.truncate(0L);
                } else {
                    file.create();
                }
                (stream = file.openDataOutputStream()).writeByte(page.data.length >> 16);
                stream.writeShort(page.data.length);
                // Device type 6 gets the data in pieces of at most 16384 bytes.
                if (App.deviceType == 6) {
                    int chunk;
                    for (int offset = 0; offset < page.data.length; offset += chunk) {
                        if ((chunk = page.data.length - offset) >= 16384) {
                            chunk = 16384;
                        }
                        stream.write(page.data, offset, chunk);
                    }
                } else {
                    stream.write(page.data);
                }
                stream.flush();
                if (!App.skipPageIndex) {
                    Object[] entry = {StringUtil.join(folder, "/", fileName),
                            title == null ? page.title == null ? "" : page.title : title,
                            page.thumbnail == null ? new byte[0] : page.thumbnail};
                    if (first) {
                        App.savedPages.insertElementAt(entry, 0);
                    } else {
                        App.savedPages.addElement(entry);
                    }
                }
                MainScreen.alert(1000, App.text(147), fileName, 3);
            }
            entries = null;
            return 0;
        } catch (SecurityException e) {} catch (Exception e) {
            App.savedPagesDir = "";
            App.savedPagesDirDefault = "";
            return 1;
        } finally {
            App.closeQuietly(stream);
            App.closeQuietly(file);
            App.savePaths();
        }
        return 2;
    }

    /**
     * Deletes target depth first, children before their folder, listing hidden entries too. A
     * cancel before or after the children stops it.
     */
    private static void deleteTree(String target, boolean force, Runnable owner, ProgressListener listener) {
        FileHandle file = null;
        try {
            if (cancelled) {
                return;
            }
            if ((file = (FileHandle) FileConnections.open(null, target)).isDirectory()) {
                if (target.charAt(target.length() - 1) == '/') {
                    target = target.substring(0, target.length() - 1);
                }
                Enumeration children = file.list("*", true);
                while (children.hasMoreElements()) {
                    deleteTree(StringUtil.join(target, "/", (String) children.nextElement()), force, owner, listener);
                }
            }
            if (cancelled) {
                return;
            }
            if (listener != null) {
                listener.setInfo(App.text(14), target);
                listener.update();
            }
            deleteNode(target, force, false, owner, file);
        } finally {
            App.closeQuietly(file);
        }
    }

    /**
     * Deletes one entry, or a whole tree when recursive. Returns false only when a cancel stopped
     * a single delete, which ignoreCancel overrides.
     */
    public static boolean deleteEntry(String target, boolean recursive, boolean force, boolean ignoreCancel,
            Runnable owner, ProgressListener listener) {
        FileHandle file = null;
        try {
            if (recursive) {
                deleteTree(target, force, owner, listener);
                return true;
            }
            if (ignoreCancel || !cancelled) {
                if (listener != null) {
                    listener.setInfo(App.text(14), target);
                    listener.update();
                }
                file = (FileHandle) FileConnections.open(null, target);
                deleteNode(target, force, false, owner, file);
                return true;
            }
        } finally {
            App.closeQuietly(file);
        }
        return false;
    }

    /** Deletes the entry, asking first about a read-only one unless forced; optionally recreates it empty. */
    private static boolean deleteNode(String target, boolean force, boolean recreate, Runnable owner,
            FileHandle file) {
        int choice = MainScreen.instance.deleteChoice;
        // Answer 4, force and writable entries act without asking. A read-only one is asked about,
        // and answer 5 skips it without asking.
        // recreate leaves an empty entry in place, as used when overwriting.
        if (file.exists() && (choice == 4 || force || file.canWrite() || choice != 5
                && MainScreen.instance.confirm(StringUtil.join(App.textWith(859, target), "\n", App.text(865)), false,
                        true, false, false, owner, null) == 1)) {
            // The result is true once the entry is deleted; missing and declined entries return
            // false.
            file.delete();
            if (recreate) {
                file.create();
            }
            return true;
        }
        return false;
    }

    /**
     * Renames oldName in dir, returning false instead of throwing so that callers can fall back to
     * copying. An unchanged name returns true at once.
     */
    private static boolean renameEntry(String dir, String oldName, String newFileName, ProgressListener listener) {
        if (listener != null) {
            listener.setInfo("", StringUtil.concat(dir, oldName));
            listener.update();
        }
        if (newFileName.equals(oldName)) {
            return true;
        }
        FileHandle file = null;
        try {
            file = (FileHandle) FileConnections.open(dir, oldName);
            // a change of letter case only needs a detour over a temporary name
            if (StringUtil.toLower(newFileName).equals(StringUtil.toLower(oldName))) {
                String tempName = FileConnections.newTempName();
                if (StringUtil.endsWithSlash(oldName)) {
                    tempName = StringUtil.ensureSlash(tempName);
                }
                file.rename(tempName);
            }
            return file.rename(newFileName);
        } catch (Exception e) {
            return false;
        } finally {
            App.closeQuietly(file);
        }
    }

    /**
     * Builds the picker entries, each an Object[] of path, flags, label and details; flags are 3
     * for files and 7 for folders. With currentRoot set there is only "/". With rootPath null, the
     * well-known fileconn.dir folders and the file system roots are offered, and a single entry
     * becomes rootPath directly. Then rootPath is listed, folders before files, each group sorted
     * by label.
     */
    public static Vector loadEntries(boolean picking, int filter, String[] allowed) {
        entries = new Vector();
        fileFound = false;
        FileHandle folder = null;
        try {
            if (currentRoot != null) {
                Object[] entry;
                (entry = new Object[4])[0] = "/";
                entry[1] = new Integer(5);
                entry[2] = App.text(162);
                entry[3] = null;
                entries.addElement(entry);
            } else if (rootPath == null) {
                String[] folders = {"photos", "graphics", "videos", "music", "tones"};
                for (int i = 0; i < folders.length; i++) {
                    String url;
                    if ((url = System.getProperty(StringUtil.concat("fileconn.dir.", folders[i]))) != null
                            && url.startsWith("file:///")) {
                        String label;
                        if ((label = System.getProperty(StringUtil.join("fileconn.dir.", folders[i], ".name"))) == null
                                || label.length() == 1) {
                            label = url.substring(8);
                        }
                        int slash;
                        if ((slash = label.lastIndexOf('/', label.length() - 2)) >= 0) {
                            label = label.substring(slash + 1);
                        }
                        entries.addElement(new Object[]{url.substring(8), new Integer(5), label, null});
                    }
                }
                String rootNames = System.getProperty("fileconn.dir.roots.names");
                Enumeration roots;
                if (!(roots = FileConnections.listRoots()).hasMoreElements()) {
                    throw new IOException(App.textWith(163, "roots"));
                }
                while (roots.hasMoreElements()) {
                    String root;
                    String label = root = (String) roots.nextElement();
                    // Root labels come in order from the ';'-separated names property. Once no ';'
                    // is left, that last name is used for every further root.
                    if (rootNames != null && rootNames.length() > 0) {
                        int separator;
                        if ((separator = rootNames.indexOf(';')) != -1) {
                            label = rootNames.substring(0, separator);
                            rootNames = rootNames.substring(separator + 1);
                        } else {
                            label = rootNames;
                        }
                    }
                    entries.addElement(new Object[]{root, new Integer(5), label, null});
                }
                if (entries.size() == 1) {
                    // The one entry becomes both rootPath and lastRoot, and the list is emptied so
                    // that the listing below runs.
                    rootPath = lastRoot = (String) ((Object[]) entries.firstElement())[0];
                    entries = new Vector();
                }
            }
            if (entries.isEmpty()) {
                folder = (FileHandle) FileConnections.open(null, rootPath, Connector.READ);
                // A missing rootPath is created unless folder creation is off.
                if (!App.noFolderCreation && !folder.exists()) {
                    createFolders(rootPath);
                }
                Enumeration children = folder.list("*", App.showHidden);
                App.closeQuietly(folder);
                icon = getPlaceholderIcon();
                Vector folders = new Vector();
                while (children.hasMoreElements()) {
                    String name = (String) children.nextElement();
                    int flags;
                    // While picking, a file is listed only when allowed names it, so no files show
                    // without an allowed list. Otherwise every file counts toward fileFound.
                    if (((flags = 3 | (StringUtil.endsWithSlash(name) ? 1 : 0) << 2) & 4) == 0) {
                        allowedCheck: {
                            if (picking) {
                                if (allowed != null) {
                                    for (int k = 0; k < allowed.length; k++) {
                                        if (name.equals(allowed[k])) {
                                            break allowedCheck;
                                        }
                                    }
                                }
                                continue;
                            }
                        }
                        fileFound = true;
                    }
                    Object[] entry = {StringUtil.concat(rootPath, name), new Integer(flags), name, null};
                    Vector target = (flags & 4) != 0 ? folders : entries;
                    String lower = StringUtil.toLower((String) entry[2]);
                    // Filters 5, 6, 12 and 13 keep audio, text or image files; 14 keeps only files
                    // named "k"; folders always stay.
                    if (filter == 5 && !isAudio(lower) && (flags & 4) == 0
                            || filter == 6 && !isTextFile(lower) && (flags & 4) == 0
                            || (filter == 12 || filter == 13) && !isImage(lower) && (flags & 4) == 0
                            || filter == 14 && (flags & 4) == 0 && !"k".equals(name)) {
                        continue;
                    }
                    // Insertion by lower-case label: a label that sorts before the group's last
                    // one walks back to its place.
                    int position;
                    if ((position = target.size() - 1) >= 0 && lower.compareTo(
                            StringUtil.toLower((String) ((Object[]) target.lastElement())[2])) < 0) {
                        for (; position > 0 && lower.compareTo(
                                StringUtil.toLower((String) ((Object[]) target.elementAt(position - 1))[2])) < 0;
                                position--) {}
                        target.insertElementAt(entry, position);
                        continue;
                    }
                    target.addElement(entry);
                }
                // Files are appended after the folders, and the combined list becomes entries.
                for (int i = 0; i < entries.size(); i++) {
                    folders.addElement(entries.elementAt(i));
                }
                entries = folders;
                // Below the roots, pickers without an allowed list get a "+" entry unless
                // App.hideCreateEntry is set. ".." is added except at a root that was chosen
                // automatically.
                if (!isRootView() && currentRoot == null) {
                    if (picking && !App.hideCreateEntry && allowed == null) {
                        entries.insertElementAt(new Object[]{"+", new Integer(5),
                                StringUtil.join("<", App.text(171), ">"), null}, 0);
                    }
                    if (lastRoot == null || !lastRoot.equals(rootPath)) {
                        entries.insertElementAt(new Object[]{"..", new Integer(5), "..", null}, 0);
                    }
                }
            }
        } catch (Exception e) {
            reportError(e);
        } finally {
            App.closeQuietly(folder);
        }
        return entries;
    }

    public static void closeConnection(Tab tab) {
        currentRoot = null;
        App.closeQuietly(tab.getConnection());
        tab.setConnection(null);
        mimeType = null;
    }

    /**
     * Opens a content connection for url on tab and derives currentRoot from type. Failures are
     * reported and return false.
     */
    public static boolean connectTo(Tab tab, String url, String type) {
        try {
            closeConnection(tab);
            FileBrowser.mimeType = type;
            tab.setConnection((ContentConnection) App.openConnection(UrlUtil.resolve(url, false)));
            currentRoot = resolveRoot(tab, false);
            return true;
        } catch (Throwable e) {
            reportError(e);
            return false;
        }
    }

    /**
     * Shows the message and sends loadEntries back to the root list.
     */
    public static void reportError(Throwable e) {
        MainScreen.error(e.getMessage());
        rootPath = null;
        hasError = true;
    }

    public static FileHandle openConnection(String filePath) {
        try {
            return (FileHandle) FileConnections.open(null, filePath, Connector.READ);
        } catch (Exception e) {
            reportError(e);
            return null;
        }
    }

    /**
     * Folder, or with label the folder name, from the fileconn.dir property matching the MIME type
     * prefix: photos for image, videos for video, music for audio. For a label without a property,
     * the last segment of currentRoot is used, so e:/Images/ gives /Images.
     */
    public static String resolveRoot(Tab tab, boolean label) {
        if (tab.getConnection() != null && mimeType != null) {
            String key = label ? ".name" : "";
            if (mimeType.startsWith("image")) {
                key = StringUtil.concat("fileconn.dir.photos", key);
            } else if (mimeType.startsWith("video")) {
                key = StringUtil.concat("fileconn.dir.videos", key);
            } else if (mimeType.startsWith("audio")) {
                key = StringUtil.concat("fileconn.dir.music", key);
            }
            if (key.length() == 0) {
                return null;
            }
            String property = System.getProperty(key);
            if (label && (property == null || property.equals("null")) && currentRoot != null
                    && StringUtil.endsWithSlash(property = currentRoot.substring(
                            currentRoot.lastIndexOf('/', currentRoot.length() - 2)))) {
                property = property.substring(0, property.length() - 1);
            }
            return property;
        }
        return null;
    }

    /**
     * Thumbnail and details for a picker entry. getPlaceholderIcon runs first, which also fills
     * icon, and the thumbnail is scaled to icon's height. The thumbnail comes from the file's
     * embedded one, else from a full decode for images, else from the type icon. details reads
     * width x height plus the size when the dimensions are known.
     */
    public static Image loadIcon(Object[] entry) {
        String filePath = (String) entry[0];
        Image image = getPlaceholderIcon();
        FileHandle file = null;
        String details = null;
        int width = -1;
        int height = -1;
        try {
            long size;
            if ((size = (file = (FileHandle) FileConnections.open(null, filePath, Connector.READ)).getSize()) > 0L) {
                Image thumbnail = ImageDecoder.readThumbnail(file.openDataInputStream());
                if (ImageDecoder.width != -1) {
                    width = ImageDecoder.width;
                    height = ImageDecoder.height;
                }
                if (thumbnail == null && isImage(filePath)) {
                    width = (thumbnail = ImageUtil.load(filePath, null)).getWidth();
                    height = thumbnail.getHeight();
                }
                if (thumbnail == null) {
                    thumbnail = MainScreen.icons[getFileType(filePath, false)];
                }
                if (thumbnail != null) {
                    image = ImageUtil.scale(thumbnail, -1, icon.getHeight(), true, true);
                }
                if (width != -1 && height != -1) {
                    details = StringUtil.join(String.valueOf(width), "x", String.valueOf(height), ", ",
                            StringUtil.formatSize(size));
                }
            }
        } catch (Throwable e) {
            image = getPlaceholderIcon();
        } finally {
            App.closeQuietly(file);
        }
        entry[3] = details;
        return image;
    }

    /**
     * Placeholder sized to two font lines, rescaled whenever that height changes.
     */
    public static Image getPlaceholderIcon() {
        int height = App.fontHeight(0, 0) + App.fontHeight(1, 0);
        if (icon == null || icon.getHeight() != height) {
            icon = ImageUtil.scale(MainScreen.icons[66], -1, height, false, true);
        }
        return icon;
    }

    /**
     * True while the image viewer form exists and reports itself active.
     */
    public final boolean hasPendingPlayer() {
        if (form != null && form.isActive()) {
            return true;
        }
        return false;
    }

    public static boolean hasRoot(boolean useRoot) {
        String folder = null;
        if (!useRoot && StringUtil.notEmpty(App.savedPagesDir)) {
            return true;
        }
        if (useRoot && StringUtil.notEmpty(rootPath)) {
            folder = rootPath;
        }
        if (folder != null) {
            App.savedPagesDirDefault = App.savedPagesDir = StringUtil.stripSlash(
                    folder.startsWith("file:///") ? folder.substring(8) : folder);
            App.savePaths();
        }
        if (App.savedPagesDir.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * True when neither a root folder nor a connection root is set, that is while the roots are
     * listed.
     */
    public static boolean isRootView() {
        if (rootPath == null && currentRoot == null) {
            return true;
        }
        return false;
    }

    /**
     * Counts groups whose first Tab is still loading. With cancel, it cancels each group's first
     * Tab instead and returns 0.
     */
    public static int countActive(boolean cancel) {
        int count = 0;
        int i = TabManager.tabs.length;
        while (--i >= 0) {
            Tab tab;
            if (TabManager.tabs[i] != null && (tab = (Tab) TabManager.tabs[i].firstElement()) != null) {
                if (cancel) {
                    tab.cancel(true);
                    continue;
                }
                if (tab.bytesLoaded() >= 0L && !tab.isDone()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Reads and discards through skipBuffer in 8192-byte steps. Returns the bytes actually
     * skipped, which are fewer at the end of the stream.
     */
    public static long skipBytes(InputStream stream, long length) {
        try {
            long skipped = 0L;
            while (length > 0L) {
                int count = (int) App.minLong(8192L, length);
                int read;
                // At most 8192 bytes per call, so 20000 bytes are skipped as 8192, 8192 and 3616.
                if ((read = stream.read(skipBuffer, 0, count)) == -1) {
                    break;
                }
                length -= read;
                skipped += read;
            }
            return skipped;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public static byte[] readSettingsBytes() {
        return readBytes(App.settingsPath);
    }

    public static byte[] readSkinBytes() {
        byte[] data = null;
        if (StringUtil.notEmpty(App.skinFile)) {
            data = readResource(getParentPath(App.skinFile), getFileName(App.skinFile), false);
        }
        return data;
    }

    /**
     * One entry per App.iconNames name; an entry is null where its file is missing, or all are
     * null when no icon folder is set.
     */
    public static Object[] readIconBytes() {
        Object[] result = new Object[App.iconNames.length];
        if (StringUtil.notEmpty(App.iconDir)) {
            for (int i = 0; i < result.length; i++) {
                result[i] = readResource(App.iconDir, App.iconNames[i], false);
            }
        }
        return result;
    }

    public static byte[] readFontBytes() {
        byte[] data = null;
        if (StringUtil.notEmpty(App.fontFile)) {
            data = readResource(getParentPath(App.fontFile), getFileName(App.fontFile), false);
        }
        return data;
    }

    /**
     * One entry per theme file name; file 5 is read as text.
     */
    public static Object[] readThemeBytes() {
        Object[] result = new Object[Theme.fileNames.length];
        if (StringUtil.notEmpty(App.themeDir)) {
            for (int i = 0; i < result.length; i++) {
                result[i] = readResource(App.themeDir, Theme.fileNames[i], i == 5);
            }
        }
        return result;
    }

    /** Reads a file; as text its first line is returned as big-endian UTF-16 bytes. */
    private static byte[] readResource(String folder, String name, boolean asText) {
        FileHandle file = null;
        InputStream stream = null;
        try {
            if (!(file = (FileHandle) FileConnections.open(null, StringUtil.concat(StringUtil.ensureSlash(folder), name),
                    Connector.READ)).exists()) {
                return null;
            }
            if (!asText) {
                long size = file.getSize();
                return readFully(stream = file.openInputStream(), size);
            }
            stream = new BufferedInput(file.openInputStream());
            byte[] data = null;
            StringBuffer text;
            if ((text = new StringBuffer(readText(null, stream, 0, Integer.MAX_VALUE, true))).length() > 0) {
                // Trailing characters up to CR are cut, so abc followed by CR becomes abc, stored
                // as 00 61 00 62 00 63.
                for (; text.length() > 0 && (text.charAt(text.length() - 1) <= '\r'
                        || text.charAt(text.length() - 1) < '\n'); text = text.deleteCharAt(text.length() - 1)) {}
                if (text.length() > 0) {
                    data = new byte[text.length() << 1];
                    for (int i = 0; i < text.length(); i++) {
                        char c = text.charAt(i);
                        data[i << 1] = (byte) (c >> 8);
                        data[(i << 1) + 1] = (byte) c;
                    }
                }
            }
            return data;
        } catch (Exception e) {
            return null;
        } finally {
            App.closeQuietly(stream);
            App.closeQuietly(file);
        }
    }

    /**
     * Text describing the current folder and either the selection with its count or the entry
     * under the cursor. The clipboard is kept while the current folder is still its source folder.
     */
    public static String describeCurrent() {
        App.fileBrowser().clearPending(true);
        String text;
        if (hasSelection) {
            text = StringUtil.join(App.fileBrowser().getCurrentPath(), "\n", String.valueOf(selected), "\n",
                    String.valueOf(selected.size()), App.text(524));
        } else {
            text = StringUtil.join(App.fileBrowser().getCurrentPath(), "\n", App.fileBrowser().selectedName);
        }
        return text;
    }

    /** Bubble sort of listing rows by column: 0 name, 1 size, 2 date, 3 type, 6 extension. */
    public static void sortVector(Vector rows, int count, int column, boolean descending) {
        // Columns 3 and 6 compare the name field, 3 through FileTypes.sortKey and 6 by extension.
        // Sizes are compared only when neither row is a folder. Dates are compared as plain
        // numbers or, when the third character is '.', through parseDate.
        int field = column == 6 || column == 3 ? 0 : column;
        for (int pass = 0; pass < count; pass++) {
            for (int i = 0; i < count - pass - 1; i++) {
                String left = (String) ((Object[]) rows.elementAt(i))[field];
                String right = (String) ((Object[]) rows.elementAt(i + 1))[field];
                if (column == 0 && compareOrder(StringUtil.compare(StringUtil.toLower(left),
                        StringUtil.toLower(right), true), descending)
                        || column == 6 && compareOrder(StringUtil.compare(getExtension(StringUtil.toLower(left)),
                                getExtension(StringUtil.toLower(right)), true), descending)
                        || column == 1 && !StringUtil.endsWithSlash((String) ((Object[]) rows.elementAt(i))[0])
                                && !StringUtil.hasChar((String) ((Object[]) rows.elementAt(i + 1))[0], '/')
                                && compareOrder(StringUtil.parseInt(left, 0) > StringUtil.parseInt(right, 0) ? 1 : -1,
                                        descending)
                        || column == 2 && left.length() > 2 && left.charAt(2) != '.' && compareOrder(
                                StringUtil.parseLong(left, 0L) > StringUtil.parseLong(right, 0L) ? 1 : -1, descending)
                        || column == 2 && left.length() > 2 && left.charAt(2) == '.'
                                && compareOrder(parseDate(left) > parseDate(right) ? 1 : -1, descending)
                        || column == 3 && compareOrder(StringUtil.parseInt(FileTypes.sortKey(left), 0)
                                > StringUtil.parseInt(FileTypes.sortKey(right), 0) ? 1 : -1, descending)) {
                    App.swap(rows, i, i + 1);
                }
            }
        }
    }

    /**
     * True when the pair should be swapped. Ascending swaps when the left is larger (order 1), and
     * descending swaps in every other case, so ascending "b","a" swaps.
     */
    private static boolean compareOrder(int order, boolean descending) {
        if (!descending) {
            if (order == 1) {
                return true;
            }
            return false;
        }
        if (order != 1) {
            return true;
        }
        return false;
    }

    /** Turns a "dd.mm.yyyy hh:mm" date into a sortable number of minutes. */
    private static long parseDate(String date) {
        // A day weighs 1440 minutes and a month 43200, that is thirty days.
        return StringUtil.parseInt(date.substring(14), 0) + StringUtil.parseInt(date.substring(11, 13), 0) * 60
                + StringUtil.parseInt(date.substring(0, 2), 0) * 1440
                + StringUtil.parseInt(date.substring(3, 5), 0) * 43200
                + StringUtil.parseInt(date.substring(6, 10), 0) * 15768000;
    }

    /**
     * With App.convertNames, both paths are encoded before the transfer.
     */
    public static int transferPath(String source, String destination, int kind, Runnable owner,
            ProgressListener listener) {
        if (App.convertNames) {
            source = StringUtil.encodeName(source);
            destination = StringUtil.encodeName(destination);
        }
        return transferImpl(source, destination, kind, owner, listener);
    }

    /** Copies (kind 4: moves) a file or folder; returns 1 done, 2 skipped, 3 cancelled, -1 failed. */
    private static int transferImpl(String source, String destination, int kind, Runnable owner,
            ProgressListener listener) {
        try {
            FileHandle sourceFile = null;
            FileHandle destinationFile = null;
            InputStream input = null;
            OutputStream output = null;
            boolean copied = false;
            try {
                if (listener != null) {
                    listener.setInfo(App.text(kind == 4 ? 258 : 247), source);
                    listener.update();
                }
                if (cancelled) {
                    return 3;
                }
                if (!(sourceFile = (FileHandle) FileConnections.open(null, source, Connector.READ)).exists()) {
                    throw new IOException(App.textWith(163, source));
                }
                // Folders: an existing target that looks like a file is asked about and removed,
                // the folder is created if needed, and every child is transferred in turn. The
                // loop goes on after skipped children (2) and stops at a cancel or a failure. A
                // move deletes each child after it succeeds, and the folder itself last.
                if (sourceFile.isDirectory()) {
                    if ((destinationFile = (FileHandle) FileConnections.open(null, destination)).exists()
                            && isFileName(destination)) {
                        int choice;
                        if ((choice = MainScreen.instance.overwriteChoice) == 5 || choice != 4
                                && (choice = confirmOverwrite(source, sourceFile.getSize(), destination,
                                        destinationFile.getSize(), owner)) != 1) {
                            return mapResult(choice);
                        }
                        if (listener != null) {
                            listener.setInfo(App.text(kind == 4 ? 258 : 247), source);
                            listener.update();
                        }
                        deleteNode(destination, false, false, owner, destinationFile);
                    }
                    if (!destinationFile.exists()) {
                        destinationFile.mkdir();
                    }
                    App.closeQuietly(destinationFile);
                    App.closeQuietly(sourceFile);
                    String[] names = toArray(
                            (sourceFile = (FileHandle) FileConnections.open(null, source, Connector.READ)).list("*",
                                    true));
                    App.closeQuietly(sourceFile);
                    int result = 1;
                    for (int i = 0; i < names.length && (result == 1 || result == 2) && !cancelled; i++) {
                        result = transferImpl(StringUtil.concat(source, names[i]),
                                StringUtil.concat(destination, names[i]), kind, owner, listener);
                        if (kind == 4 && result == 1) {
                            deleteEntry(StringUtil.concat(source, names[i]), false, false, false, owner, listener);
                        }
                    }
                    if (kind == 4 && result == 1) {
                        deleteEntry(source, false, false, false, owner, listener);
                    }
                    return result;
                }
                // Kinds 52 and 53 rewrite the destination through StringUtil.archivePath, for
                // packing and for unpacking.
                if (kind == 52) {
                    destination = StringUtil.archivePath(destination, true);
                } else if (kind == 53) {
                    destination = StringUtil.archivePath(destination, false);
                }
                // An existing file target: overwriteChoice 5 and refused questions end through
                // mapResult, while 4 and a yes empty the target through deleteNode with recreate.
                if ((destinationFile = (FileHandle) FileConnections.open(null, destination)).exists()
                        && isFileName(destination)) {
                    int choice;
                    if ((choice = MainScreen.instance.overwriteChoice) == 5 || choice != 4
                            && (choice = confirmOverwrite(source, sourceFile.getSize(), destination,
                                    destinationFile.getSize(), owner)) != 1) {
                        return mapResult(choice);
                    }
                    if (listener != null) {
                        listener.setInfo(App.text(kind == 4 ? 258 : 247), source);
                        listener.update();
                    }
                    deleteNode(destination, false, true, owner, destinationFile);
                } else {
                    destinationFile.create();
                }
                input = sourceFile.openInputStream();
                output = destinationFile.openOutputStream();
                copied = copyStream(input, output, sourceFile.getSize(), progress) == sourceFile.getSize();
            } finally {
                App.closeQuietly(output);
                App.closeQuietly(input);
                App.closeQuietly(destinationFile);
                App.closeQuietly(sourceFile);
                // A move deletes the source only after copyStream has copied all of it.
                if (kind == 4 && copied) {
                    deleteEntry(source, false, false, false, owner, listener);
                }
            }
            // A copy cut short by an error (copyStream shows it) or a cancel is no success.
            return copied ? 1 : -1;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Turns an answer into a transfer result: 0 skips (2), 1 and 4 go ahead (1), 3 cancels (3),
     * and anything else, 5 included, fails (-1).
     */
    private static int mapResult(int choice) {
        switch (choice) {
            case 0:
                return 2;
            case 1:
                return 1;
            case 3:
                return 3;
            case 4:
                return 1;
            default:
                return -1;
        }
    }

    /**
     * Size in bytes, or a folder's content size; -2 when a folder size is unavailable, and -1 when
     * the entry cannot be opened.
     */
    public static long getSize(String filePath, boolean recursive) {
        FileHandle file = null;
        long size;
        try {
            if ((file = (FileHandle) FileConnections.open(null, filePath, Connector.READ)).isDirectory()) {
                if ((size = file.getDirectorySize(recursive)) < 0L) {
                    size = -2L;
                }
            } else {
                size = file.getSize();
            }
        } catch (Exception e) {
            size = -1L;
            return size;
        } finally {
            App.closeQuietly(file);
        }
        return size;
    }

    /**
     * Compressed size of a zip entry. -1 for other files and on errors, -2 for a folder.
     */
    private static long getCompressedSize(String filePath) {
        long size = -1L;
        FileHandle file = null;
        try {
            if ((file = (FileHandle) FileConnections.open(null, filePath, Connector.READ)).isDirectory()) {
                size = -2L;
            } else if (file instanceof ZipEntryHandle) {
                ZipEntryHandle zipEntry;
                if ((zipEntry = (ZipEntryHandle) file).isDirectory) {
                    throw new IOException("Entry is a directory");
                }
                size = zipEntry.entry.getCompressedSize();
            }
        } catch (Exception e) {
            size = -1L;
            return size;
        } finally {
            App.closeQuietly(file);
        }
        return size;
    }

    /**
     * Hidden, read-only and system flags, all false when the entry cannot be opened.
     */
    private static boolean[] getAttributes(String filePath) {
        FileHandle file = null;
        try {
            FileHandle handle = file = (FileHandle) FileConnections.open(null, filePath, Connector.READ);
            boolean[] flags;
            (flags = new boolean[3])[0] = handle.isHidden();
            flags[1] = !handle.canWrite();
            flags[2] = handle.isSystem();
            return flags;
        } catch (Exception e) {
            return new boolean[3];
        } finally {
            App.closeQuietly(file);
        }
    }

    /**
     * Also false when the path cannot be opened.
     */
    private static boolean exists(String filePath) {
        FileHandle file = null;
        try {
            return (file = (FileHandle) FileConnections.open(null, filePath, Connector.READ)).exists();
        } catch (Exception e) {
            return false;
        } finally {
            App.closeQuietly(file);
        }
    }

    /**
     * -1 when the space cannot be read; the same holds for getTotalSpace.
     */
    private static long getFreeSpace(String filePath) {
        FileHandle file = null;
        try {
            return (file = (FileHandle) FileConnections.open(null, filePath, Connector.READ)).getAvailableSize();
        } catch (Exception e) {
            return -1L;
        } finally {
            App.closeQuietly(file);
        }
    }

    private static long getTotalSpace(String filePath) {
        FileHandle file = null;
        try {
            return (file = (FileHandle) FileConnections.open(null, filePath, Connector.READ)).getTotalSize();
        } catch (Exception e) {
            return -1L;
        } finally {
            App.closeQuietly(file);
        }
    }

    public static int writeBytes(String filePath, byte[] data) {
        return writeData(filePath, data, data.length);
    }

    /** Returns 1 when an existing file was overwritten, 0 when a new one was created. */
    private static int writeData(String filePath, byte[] data, int length) {
        try {
            FileHandle file = null;
            OutputStream stream = null;
            int result = -1;
            try {
                if ((file = (FileHandle) FileConnections.open(null, filePath)).exists()) {
                    file.truncate(0L);
                    result = 0;
                } else {
                    file.create();
                }
                (stream = file.openOutputStream()).write(data, 0, length);
                stream.flush();
                // result starts at -1 and becomes 0 for an existing file, so adding one gives 0 or
                // 1. Failures are rethrown unchanged.
                return result + 1;
            } finally {
                App.closeQuietly(stream);
                App.closeQuietly(file);
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Whole file content, or null when the file does not exist; read errors are rethrown.
     */
    public static byte[] readFileBytes(String filePath) {
        FileHandle file = null;
        InputStream stream = null;
        try {
            if (!(file = (FileHandle) FileConnections.open(null, filePath, Connector.READ)).exists()) {
                return null;
            }
            long size = file.getSize();
            return readFully(stream = file.openInputStream(), size);
        } finally {
            App.closeQuietly(stream);
            App.closeQuietly(file);
        }
    }

    /**
     * Reads until length bytes have arrived or read returns 0 or less; an early end leaves the
     * rest of the array zero.
     */
    private static byte[] readFully(InputStream stream, long length) {
        try {
            byte[] data = new byte[(int) length];
            long offset = 0L;
            long read;
            do {
                read = stream.read(data, (int) offset, (int) (length - offset));
                offset += read;
            } while (read > 0L && offset < length);
            return data;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Start values: no operation, no pending bytes, mask "*", an empty root and the 8192-byte skip
     * buffer.
     */
    public static void cinitclone() {
        operation = 0;
        dataLength = -1;
        filterMask = "*";
        defaultRoot = "";
        skipBuffer = new byte[8192];
    }

    /**
     * Resets every static. The next constructor recreates the selection and progress display, but
     * skipBuffer, filterMask and defaultRoot get their start values only when cinitclone runs
     * again.
     */
    public static void clears() {
        player = null;
        progress = null;
        cancelled = false;
        hasSelection = false;
        selected = null;
        sourceDir = null;
        operation = 0;
        rootPath = null;
        currentRoot = null;
        fileFound = false;
        hasError = false;
        renameOnPaste = false;
        pendingData = null;
        copyPath = null;
        worker = null;
        dataLength = 0;
        mode = 0;
        previousMode = 0;
        running = false;
        filterMask = null;
        selectionBase = 0;
        entries = null;
        lastRoot = null;
        mimeType = null;
        icon = null;
        defaultRoot = null;
        rootInitialized = false;
        skipBuffer = null;
        targetPath = null;
    }

    /** Throws a checked exception without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable, checked or not, is thrown
        // unchanged. The RuntimeException return type only lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
