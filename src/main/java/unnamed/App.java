package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

import app.archive.RecordCache;
import f.core.rms.RmsStores;
import lib.Connector;

/**
 * The program's shared state: its settings, lists and texts, and the helpers every part uses.
 */
public final class App {
    public static MIDlet midlet;
    public static Display display;
    /** One FileBrowser a tab, by tab index. */
    public static FileBrowser[] browsers;
    private static Hashtable texts;
    /** The alert on the screen until it is dismissed or its time runs out, and the screen asked for last. */
    private static Alert alert;
    private static Displayable requested;

    // State flags, reset after a restore.
    public static boolean busy;
    public static boolean paused;
    public static boolean dialogOpen;
    public static boolean fullscreen;
    public static boolean searching;
    public static boolean dirty;
    public static boolean editing;
    public static boolean restored;
    public static boolean paletteChanged;

    // Device.
    /**
     * 0 generic; 2 and 4 are phones with their own path rules (see MeFileAccess, FileBrowser), 6
     * one that gets the page cache's files written in 16 KB steps (PageCacheWorker).
     */
    public static int platform;
    /** 3 has an archive attribute, 6 writes files in 16 KB steps. */
    public static int deviceType;

    // File manager settings.
    public static String[] tabPaths;
    public static String downloadPath;
    public static boolean showHidden;
    public static int sortColumn;
    public static boolean sortDescending;
    public static boolean browseArchives;
    /** ';'-separated extensions handled as zip archives, beside .zip and .jar. */
    public static String archiveExtensions;
    /** ';'-separated extensions opened in the text viewer, beside .txt. */
    public static String textExtensions;
    public static boolean caseSensitiveMask;
    public static boolean convertNames;
    public static boolean fullPathNames;
    public static boolean suggestFolderName;
    public static boolean noFolderCreation;
    public static boolean hideCreateEntry;
    public static int defaultViewType;
    public static int textPageSize;
    public static int hexPageSize;
    public static int hexBytesPerLine;
    public static int inputStyle;
    public static int predictiveInput;
    public static Vector folderBookmarks;

    // Screenshots.
    public static String screenshotDir;
    public static int screenshotIndex;
    public static boolean savePng;
    public static int pngColorType;
    public static int pngCompression;
    public static int pngFilter;
    public static boolean resizeScreenshot;
    public static int screenshotWidth;
    public static int screenshotHeight;
    public static boolean showSaveNotice;
    public static boolean headless;
    public static boolean autoCapture;

    // Media.
    public static String mediaUrl;
    public static String mediaTitle;
    public static String mediaType;
    public static boolean mediaPending;

    // Lists and exports.
    public static Bookmarks bookmarks;
    public static Vector ftpAccounts;
    public static boolean exportBookmarks;
    public static boolean exportExtras;
    public static boolean exportSearches;
    public static boolean exportPalettePng;
    public static Exporter exporter;
    public static Object backupState;

    // Saved pages and files of the look.
    public static Vector savedPages;
    public static String savedPagesDir;
    public static String savedPagesDirDefault;
    public static boolean namePagesByTitle;
    public static boolean skipPageIndex;
    public static String settingsPath;
    public static String skinFile;
    public static String fontFile;
    public static String iconDir;
    /** The files of an icon folder (iconDir): one for each icon of the program's own (/media). */
    public static String[] iconNames;
    public static String themeDir;

    /** Sets every field to its default. */
    public static void cinitclone() {
        browsers = new FileBrowser[1];
        alert = null;
        requested = null;
        busy = paused = dialogOpen = fullscreen = searching = dirty = editing = restored = paletteChanged = false;
        platform = 0;
        deviceType = 0;
        tabPaths = new String[] {""};
        downloadPath = "";
        showHidden = false;
        sortColumn = 0;
        sortDescending = false;
        browseArchives = true;
        archiveExtensions = "";
        textExtensions = ".txt;.log;.ini;.cfg;.csv;.xml;.htm;.html;.jad;.mf;.java;.properties";
        caseSensitiveMask = false;
        convertNames = false;
        fullPathNames = false;
        suggestFolderName = true;
        noFolderCreation = false;
        hideCreateEntry = false;
        defaultViewType = 2;
        textPageSize = 4096;
        hexPageSize = 1024;
        hexBytesPerLine = 8;
        inputStyle = 0;
        predictiveInput = 0;
        folderBookmarks = new Vector(0);
        screenshotDir = "";
        screenshotIndex = 0;
        savePng = true;
        pngColorType = 2;
        pngCompression = 1;
        pngFilter = 0;
        resizeScreenshot = false;
        screenshotWidth = 0;
        screenshotHeight = 0;
        showSaveNotice = true;
        headless = false;
        autoCapture = false;
        mediaUrl = mediaTitle = mediaType = null;
        mediaPending = false;
        bookmarks = new Bookmarks();
        ftpAccounts = new Vector(0);
        exportBookmarks = true;
        exportExtras = false;
        exportSearches = false;
        exportPalettePng = false;
        exporter = null;
        backupState = null;
        savedPages = new Vector(0);
        savedPagesDir = savedPagesDirDefault = "";
        namePagesByTitle = false;
        skipPageIndex = false;
        settingsPath = skinFile = fontFile = iconDir = themeDir = "";
        iconNames = new String[] {"drive.png", "path.png", "file.png", "text.png", "image.png", "music.png",
                "movie.png", "zip.png", "exec.png", "net.png", "thm.png"};
    }

    public static void clears() {
        midlet = null;
        display = null;
        browsers = null;
        texts = null;
        bookmarks = null;
        exporter = null;
        backupState = null;
    }

    /** The FileBrowser of the current tab. */
    public static FileBrowser fileBrowser() {
        return browserFor(MainScreen.instance.currentTab.index);
    }

    public static FileBrowser browserFor(int index) {
        return browsers[index];
    }

    /**
     * Shows displayable. An alert stays until it is dismissed or its time runs out (MainScreen
     * hands that on to alertDone); a screen asked for meanwhile comes after it.
     */
    public static synchronized void show(Displayable displayable) {
        if (displayable instanceof Alert) {
            alert = (Alert) displayable;
            alert.setCommandListener(MainScreen.instance);
        } else {
            requested = displayable;
            if (alert != null) {
                return;
            }
        }
        display.setCurrent(displayable);
    }

    /** An alert went from the screen: if it is the one shown last, the screen asked for last comes back. */
    static synchronized void alertDone(Alert gone) {
        if (gone == alert) {
            alert = null;
            display.setCurrent(requested);
        }
    }

    public static Thread startThread(Runnable task) {
        Thread thread = new Thread(task);
        thread.start();
        return thread;
    }

    /** A command whose priority carries the action id, for Tab.perform and Tab.dispatch. */
    public static Command action(int id) {
        return new Command("", Command.SCREEN, id);
    }

    /** Text id from the text table; an unknown id gives "#id". */
    public static String text(int id) {
        if (texts == null) {
            texts = loadTexts();
        }
        String text = (String) texts.get(new Integer(id));
        return text != null ? text : StringUtil.concat("#", String.valueOf(id));
    }

    /** The text with "%s" replaced by arg. */
    public static String textWith(int id, String arg) {
        String text = text(id);
        int at = text.indexOf("%s");
        return at == -1 ? StringUtil.join(text, " ", arg)
                : StringUtil.concat(text.substring(0, at), arg, text.substring(at + 2));
    }

    /** The internal key string of an id (a marker or an internal address). */
    public static String keyString(int id) {
        return text(id);
    }

    /** The id whose key string is key, or -1. */
    public static int keyId(String key) {
        text(0);
        for (Enumeration e = texts.keys(); e.hasMoreElements();) {
            Integer id = (Integer) e.nextElement();
            if (texts.get(id).equals(key)) {
                return id.intValue();
            }
        }
        return -1;
    }

    /** Reads "/text.txt": one "id text" pair a line. */
    private static Hashtable loadTexts() {
        Hashtable table = new Hashtable();
        InputStream stream = App.class.getResourceAsStream("/text.txt");
        LineReader reader = null;
        try {
            reader = new LineReader(new InputStreamReader(stream, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                int space = line.indexOf(' ');
                if (space > 0) {
                    table.put(new Integer(StringUtil.parseInt(line.substring(0, space), -1)),
                            line.substring(space + 1));
                }
            }
        } catch (Exception e) {
        } finally {
            closeQuietly(reader);
            closeQuietly(stream);
        }
        return table;
    }

    public static int fontHeight(int size, int style) {
        return Font.getFont(Font.FACE_SYSTEM, style, size == 0 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL).getHeight();
    }

    public static void freeMemory() {
        System.gc();
    }

    /** Closes a stream, reader, connection or file, ignoring null and errors. */
    public static void closeQuietly(Object closeable) {
        try {
            if (closeable instanceof InputStream) {
                ((InputStream) closeable).close();
            } else if (closeable instanceof OutputStream) {
                ((OutputStream) closeable).close();
            } else if (closeable instanceof Reader) {
                ((Reader) closeable).close();
            } else if (closeable instanceof Connection) {
                ((Connection) closeable).close();
            }
        } catch (Throwable e) {
        }
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    public static long minLong(long a, long b) {
        return a < b ? a : b;
    }

    public static int clamp(int value, int low, int high) {
        return value < low ? low : value > high ? high : value;
    }

    public static void swap(Vector list, int i, int k) {
        Object item = list.elementAt(i);
        list.setElementAt(list.elementAt(k), i);
        list.setElementAt(item, k);
    }

    /**
     * Encodes length chars as UTF-8 into bytes and returns the byte count; with measureOnly set,
     * bytes is not touched and only the count is returned.
     */
    public static int encodeUtf8(char[] chars, int length, byte[] bytes, boolean measureOnly) {
        int count = 0;
        for (int i = 0; i < length; i++) {
            char c = chars[i];
            if (c < 0x80) {
                if (!measureOnly) {
                    bytes[count] = (byte) c;
                }
                count++;
            } else if (c < 0x800) {
                if (!measureOnly) {
                    bytes[count] = (byte) (0xc0 | c >> 6);
                    bytes[count + 1] = (byte) (0x80 | c & 0x3f);
                }
                count += 2;
            } else {
                if (!measureOnly) {
                    bytes[count] = (byte) (0xe0 | c >> 12);
                    bytes[count + 1] = (byte) (0x80 | c >> 6 & 0x3f);
                    bytes[count + 2] = (byte) (0x80 | c & 0x3f);
                }
                count += 3;
            }
        }
        return count;
    }

    public static byte[] utf8Bytes(String text) {
        char[] chars = text.toCharArray();
        byte[] bytes = new byte[encodeUtf8(chars, chars.length, null, true)];
        encodeUtf8(chars, chars.length, bytes, false);
        return bytes;
    }

    /** Writes value big-endian at offset. */
    public static void writeInt(int value, byte[] data, int offset) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    /** The big-endian ints of data[offset..offset + length). */
    public static int[] readInts(byte[] data, int offset, int length) {
        int[] values = new int[length >> 2];
        for (int i = 0; i < values.length; i++) {
            int at = offset + (i << 2);
            values[i] = (data[at] & 0xff) << 24 | (data[at + 1] & 0xff) << 16 | (data[at + 2] & 0xff) << 8
                    | data[at + 3] & 0xff;
        }
        return values;
    }

    /** Fills palette from the four-byte colours of data; colours the data lacks stay as they are. */
    public static void readPalette(int[] palette, byte[] data) {
        int[] colours = readInts(data, 0, data.length);
        System.arraycopy(colours, 0, palette, 0, min(colours.length, palette.length));
    }

    /**
     * Shows a text input whose OK and Cancel go to the current FileBrowser.
     */
    public static void showTextInput(String title, String text, int lines, int mode, boolean ok, boolean plain,
            Object owner, boolean cancel, int predictive) {
        TextInput input = new TextInput(title, text);
        input.addCommand(MainScreen.commands[MainScreen.OK]);
        input.addCommand(MainScreen.commands[MainScreen.CANCEL]);
        input.setCommandListener(fileBrowser());
        show(input);
    }

    /** Opens a connection to url for reading. */
    public static Connection openConnection(String url) {
        return Connector.open(url, javax.microedition.io.Connector.READ);
    }

    /** Keeps the default folder that FileBrowser.initRoot accepted with the paths. */
    public static void applyRoot() {
        savePaths();
    }

    /** Keeps the settings, the paths and the lists in RMS: every store but the download queue's. */
    public static void saveSettings() {
        keep(0);
        keep(1);
        keep(2);
    }

    /** Keeps the settings and paths, with the index of saved pages, in RMS. */
    public static void savePaths() {
        keep(0);
    }

    /** Keeps DownloadQueue.items in RMS. */
    public static void saveQueue() {
        keep(3);
    }

    /**
     * Reads the settings, paths and lists kept in RMS (at start); what a store does not hold keeps
     * its present value.
     */
    public static void readSettings() {
        for (int store = 0; store < RmsStores.labels.length; store++) {
            try {
                byte[] data = new RecordCache(RmsStores.storeName(store)).getBytes(RECORD);
                if (data != null) {
                    exchange(store, (Hashtable) readValue(new DataInputStream(new ByteArrayInputStream(data))), false);
                }
            } catch (Exception e) {
            }
        }
    }

    /** Writes the values of a store into its record store, unless Sync holds keeping back. */
    private static synchronized void keep(int store) {
        if (Sync.isEnabled()) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                writeValue(new DataOutputStream(bytes), exchange(store, new Hashtable(), true));
                new RecordCache(RmsStores.storeName(store)).putBytes(RECORD, bytes.toByteArray());
            } catch (Exception e) {
            }
        }
    }

    /** The session: the folder and the entry under the cursor of each tab. */
    public static byte[] sessionBytes() {
        String[] labels = new String[tabPaths.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = TabManager.get(i).labels[i];
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(SESSION);
            writeValue(out, new Object[] {tabPaths, labels});
            return bytes.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Opens the folders of a session (sessionBytes) in the tabs, with their entries under the
     * cursor, and lists the current tab's folder in the plain view; false for no or damaged data.
     */
    public static boolean loadSession(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            if (in.readInt() != SESSION) {
                return false;
            }
            Object[] session = (Object[]) readValue(in);
            String[] paths = (String[]) session[0];
            String[] labels = (String[]) session[1];
            for (int i = 0; i < paths.length && i < tabPaths.length; i++) {
                tabPaths[i] = paths[i];
                TabManager.get(i).labels[i] = labels[i];
            }
        } catch (Exception e) {
            return false;
        }
        fileBrowser().setViewType(2);
        startThread(new Tab(MainScreen.instance.currentTab, 20, Tab.RUN_OPERATION));
        return true;
    }

    /**
     * Without out, gathers the settings and lists of every store for a backup and returns them;
     * with out, writes the gathered state there.
     */
    public static Object writeBackup(DataOutputStream out, Object state) {
        if (out == null) {
            Hashtable stores = new Hashtable();
            for (int store = 0; store < RmsStores.labels.length; store++) {
                stores.put(RmsStores.storeName(store), exchange(store, new Hashtable(), true));
            }
            return stores;
        }
        try {
            out.writeInt(BACKUP);
            writeValue(out, state);
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        } finally {
            Sync.setEnabled(true);
        }
        return state;
    }

    /**
     * Without state, reads a backup and returns what it holds, or null when it is damaged or of
     * another kind; nothing is changed then. With state, puts what it holds in place of the
     * settings and lists and keeps them in RMS.
     */
    public static Object readBackup(DataInputStream in, Object state) {
        if (state == null) {
            try {
                if (in.readInt() == BACKUP) {
                    Hashtable stores = (Hashtable) readValue(in);
                    for (int store = 0; store < RmsStores.labels.length; store++) {
                        ((Hashtable) stores.get(RmsStores.storeName(store))).size();
                    }
                    return stores;
                }
            } catch (Throwable e) {
            }
            return null;
        }
        closeQuietly(in);
        for (int store = 0; store < RmsStores.labels.length; store++) {
            exchange(store, (Hashtable) ((Hashtable) state).get(RmsStores.storeName(store)), false);
        }
        Sync.setEnabled(true);
        rebuildBookmarkIndex();
        saveSettings();
        saveQueue();
        return state;
    }

    /** Readies App.exporter for the bookmarks page. */
    public static void prepareExport() {
        if (exporter == null) {
            exporter = new Exporter();
        }
    }

    // The keeping of settings and lists: each store holds one record with a table of values.

    /** The key of the record of a store's values. */
    private static final String RECORD = "values";
    /** The first int of a backup file and of a session file. */
    private static final int BACKUP = 0x6b657031;
    private static final int SESSION = 0x73657331;
    /** The table exchange fills or reads, and which of the two it does. */
    private static Hashtable values;
    private static boolean keeping;

    /**
     * Moves the values of a store between the program and table: with keep into table, else out
     * of it, where a value that is missing or of another kind leaves its field as it is.
     */
    private static synchronized Hashtable exchange(int store, Hashtable table, boolean keep) {
        values = table;
        keeping = keep;
        switch (store) {
            case 0:
                showHidden = flag("showHidden", showHidden);
                sortColumn = number("sortColumn", sortColumn);
                sortDescending = flag("sortDescending", sortDescending);
                browseArchives = flag("browseArchives", browseArchives);
                archiveExtensions = string("archiveExtensions", archiveExtensions);
                textExtensions = string("textExtensions", textExtensions);
                caseSensitiveMask = flag("caseSensitiveMask", caseSensitiveMask);
                convertNames = flag("convertNames", convertNames);
                fullPathNames = flag("fullPathNames", fullPathNames);
                suggestFolderName = flag("suggestFolderName", suggestFolderName);
                noFolderCreation = flag("noFolderCreation", noFolderCreation);
                hideCreateEntry = flag("hideCreateEntry", hideCreateEntry);
                defaultViewType = number("defaultViewType", defaultViewType);
                textPageSize = number("textPageSize", textPageSize);
                hexPageSize = number("hexPageSize", hexPageSize);
                hexBytesPerLine = number("hexBytesPerLine", hexBytesPerLine);
                inputStyle = number("inputStyle", inputStyle);
                predictiveInput = number("predictiveInput", predictiveInput);
                screenshotIndex = number("screenshotIndex", screenshotIndex);
                savePng = flag("savePng", savePng);
                pngColorType = number("pngColorType", pngColorType);
                pngCompression = number("pngCompression", pngCompression);
                pngFilter = number("pngFilter", pngFilter);
                resizeScreenshot = flag("resizeScreenshot", resizeScreenshot);
                screenshotWidth = number("screenshotWidth", screenshotWidth);
                screenshotHeight = number("screenshotHeight", screenshotHeight);
                showSaveNotice = flag("showSaveNotice", showSaveNotice);
                headless = flag("headless", headless);
                autoCapture = flag("autoCapture", autoCapture);
                exportBookmarks = flag("exportBookmarks", exportBookmarks);
                exportExtras = flag("exportExtras", exportExtras);
                exportSearches = flag("exportSearches", exportSearches);
                exportPalettePng = flag("exportPalettePng", exportPalettePng);
                namePagesByTitle = flag("namePagesByTitle", namePagesByTitle);
                skipPageIndex = flag("skipPageIndex", skipPageIndex);
                ImageUtil.palette = (int[]) object("palette", ImageUtil.palette, new int[0]);
                Config.fileApiVariant = number("fileApiVariant", Config.fileApiVariant);
                Config.convertFileUrls = flag("convertFileUrls", Config.convertFileUrls);
                CacheManager.nameEncoding = flag("nameEncoding", CacheManager.nameEncoding);
                CacheManager.showAllRoots = flag("showAllRoots", CacheManager.showAllRoots);
                Core.cacheEnabled = flag("cacheEnabled", Core.cacheEnabled);
                Core.strictCacheKeys = flag("strictCacheKeys", Core.strictCacheKeys);
                Core.cacheLimitMode = number("cacheLimitMode", Core.cacheLimitMode);
                Core.maxCacheKb = ((Long) object("maxCacheKb", new Long(Core.maxCacheKb), new Long(0))).longValue();
                Core.maxCacheEntries = number("maxCacheEntries", Core.maxCacheEntries);
                Core.maxHistory = number("maxHistory", Core.maxHistory);
                // paths
                downloadPath = string("downloadPath", downloadPath);
                screenshotDir = string("screenshotDir", screenshotDir);
                savedPagesDir = string("savedPagesDir", savedPagesDir);
                savedPagesDirDefault = string("savedPagesDirDefault", savedPagesDirDefault);
                settingsPath = string("settingsPath", settingsPath);
                skinFile = string("skinFile", skinFile);
                fontFile = string("fontFile", fontFile);
                iconDir = string("iconDir", iconDir);
                iconNames = (String[]) object("iconNames", iconNames, new String[0]);
                themeDir = string("themeDir", themeDir);
                Core.cacheDir = string("cacheDir", Core.cacheDir);
                FileBrowser.defaultRoot = string("defaultRoot", FileBrowser.getRootPath());
                savedPages = (Vector) object("savedPages", savedPages, new Vector(0));
                break;
            case 1:
                bookmarks.entries = (Vector) object("bookmarks", bookmarks.entries, new Vector(0));
                folderBookmarks = (Vector) object("folderBookmarks", folderBookmarks, new Vector(0));
                break;
            case 2:
                ftpAccounts = (Vector) object("ftpAccounts", ftpAccounts, new Vector(0));
                break;
            default:
                DownloadQueue.items = (Vector) object("queue", DownloadQueue.items, new Vector(0));
                break;
        }
        return table;
    }

    private static boolean flag(String key, boolean value) {
        return ((Boolean) object(key, value ? Boolean.TRUE : Boolean.FALSE, Boolean.TRUE)).booleanValue();
    }

    private static int number(String key, int value) {
        Integer boxed = new Integer(value);
        return ((Integer) object(key, boxed, boxed)).intValue();
    }

    private static String string(String key, String value) {
        return (String) object(key, value, "");
    }

    /**
     * Puts value in the table under key and returns it; or returns the table's value under key
     * when it is of the class of sample, else value.
     */
    private static Object object(String key, Object value, Object sample) {
        if (keeping) {
            if (value != null) {
                values.put(key, value);
            }
            return value;
        }
        Object kept = values.get(key);
        return kept != null && kept.getClass() == sample.getClass() ? kept : value;
    }

    /**
     * Writes value behind a tag of its kind: null, String, Integer, Long, Boolean, byte[], int[],
     * String[], Object[], Vector or Hashtable with String keys, whose elements are values again.
     */
    private static void writeValue(DataOutputStream out, Object value) throws IOException {
        if (value == null) {
            out.writeByte(0);
        } else if (value instanceof String) {
            out.writeByte(1);
            out.writeUTF((String) value);
        } else if (value instanceof Integer) {
            out.writeByte(2);
            out.writeInt(((Integer) value).intValue());
        } else if (value instanceof Long) {
            out.writeByte(3);
            out.writeLong(((Long) value).longValue());
        } else if (value instanceof Boolean) {
            out.writeByte(4);
            out.writeBoolean(((Boolean) value).booleanValue());
        } else if (value instanceof byte[]) {
            out.writeByte(5);
            out.writeInt(((byte[]) value).length);
            out.write((byte[]) value);
        } else if (value instanceof int[]) {
            int[] numbers = (int[]) value;
            out.writeByte(6);
            out.writeInt(numbers.length);
            for (int i = 0; i < numbers.length; i++) {
                out.writeInt(numbers[i]);
            }
        } else if (value instanceof Object[]) {
            Object[] items = (Object[]) value;
            out.writeByte(value instanceof String[] ? 7 : 8);
            out.writeInt(items.length);
            for (int i = 0; i < items.length; i++) {
                writeValue(out, items[i]);
            }
        } else if (value instanceof Vector) {
            Vector items = (Vector) value;
            out.writeByte(9);
            out.writeInt(items.size());
            for (int i = 0; i < items.size(); i++) {
                writeValue(out, items.elementAt(i));
            }
        } else {
            Hashtable table = (Hashtable) value;
            out.writeByte(10);
            out.writeInt(table.size());
            for (Enumeration keys = table.keys(); keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                out.writeUTF(key);
                writeValue(out, table.get(key));
            }
        }
    }

    /** Reads a value that writeValue wrote. */
    private static Object readValue(DataInputStream in) throws IOException {
        int tag = in.readByte();
        switch (tag) {
            case 0:
                return null;
            case 1:
                return in.readUTF();
            case 2:
                return new Integer(in.readInt());
            case 3:
                return new Long(in.readLong());
            case 4:
                return in.readBoolean() ? Boolean.TRUE : Boolean.FALSE;
            case 5: {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                return bytes;
            }
            case 6: {
                int[] numbers = new int[in.readInt()];
                for (int i = 0; i < numbers.length; i++) {
                    numbers[i] = in.readInt();
                }
                return numbers;
            }
            case 7:
            case 8: {
                Object[] items = tag == 7 ? new String[in.readInt()] : new Object[in.readInt()];
                for (int i = 0; i < items.length; i++) {
                    items[i] = readValue(in);
                }
                return items;
            }
            case 9: {
                int count = in.readInt();
                Vector items = new Vector(0);
                for (int i = 0; i < count; i++) {
                    items.addElement(readValue(in));
                }
                return items;
            }
            case 10: {
                int count = in.readInt();
                Hashtable table = new Hashtable();
                for (int i = 0; i < count; i++) {
                    table.put(in.readUTF(), readValue(in));
                }
                return table;
            }
            default:
                throw new IOException();
        }
    }

    /** The type of a bookmark entry (Bookmarks): 12 a folder. */
    public static int bookmarkType(Object[] entry) {
        return ((Integer) entry[3]).intValue();
    }

    /** Rebuilds the bookmark folder index after the list changed and keeps the list with the settings. */
    public static void rebuildBookmarkIndex() {
        bookmarks.rebuildIndex();
        saveSettings();
    }

    /**
     * Brings App.ftpAccounts up to date before it is exported or imported; with save, keeps it
     * with the settings. The accounts screen only shows the accounts, so there are no edits of one
     * or all accounts to take over.
     */
    public static void syncFtp(boolean save, boolean all) {
        if (ftpAccounts == null) {
            ftpAccounts = new Vector(0);
        }
        if (save) {
            saveSettings();
        }
    }
}
