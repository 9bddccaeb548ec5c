package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

import lib.Connector;
import lib.Display;
import lib.MIDlet;

/**
 * The program's shared state: its settings, lists and texts, and the helpers every part uses.
 */
public final class App {
    public static MIDlet midlet;
    public static Display display;
    /** One FileBrowser a tab, by tab index. */
    public static FileBrowser[] browsers;
    private static Hashtable texts;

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
    /** 0 generic; 2 and 4 are phones with their own path rules (see MeFileAccess, FileBrowser). */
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
    public static String[] iconNames;
    public static String themeDir;

    /** Sets every field to its default. */
    public static void cinitclone() {
        browsers = new FileBrowser[1];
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
        iconNames = new String[0];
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

    public static void show(Displayable displayable) {
        display.setCurrent(displayable);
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
        for (java.util.Enumeration e = texts.keys(); e.hasMoreElements();) {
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

    public static int fontHeight(int font, int style) {
        return Font.getFont(Font.FACE_SYSTEM, style, font == 0 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL).getHeight();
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
        input.addCommand(MainScreen.commands[9]);
        input.addCommand(MainScreen.commands[10]);
        input.setCommandListener(fileBrowser());
        show(input);
    }

    /** Opens a connection to url for reading. */
    public static Connection openConnection(String url) {
        return Connector.open(url, javax.microedition.io.Connector.READ);
    }

    public static void applyRoot() {
        // TODO(Backup)
    }

    public static void saveSettings() {
        // TODO(Backup)
    }

    public static void savePaths() {
        // TODO(Backup)
    }

    public static byte[] sessionBytes() {
        // TODO(Backup)
        return null;
    }

    public static boolean loadSession(byte[] data) {
        // TODO(Backup)
        return false;
    }

    public static Object writeBackup(DataOutputStream out, Object state) {
        // TODO(Backup)
        return null;
    }

    public static Object readBackup(DataInputStream in, Object state) {
        // TODO(Backup)
        return null;
    }

    public static void prepareExport() {
        // TODO(Backup)
    }

    public static int bookmarkType(Object[] entry) {
        // TODO(Exchange)
        return 0;
    }

    public static void rebuildBookmarkIndex() {
        // TODO(Exchange)
    }

    public static void syncFtp(boolean save, boolean all) {
        // TODO(Exchange)
    }

    public static void saveQueue() {
        // TODO(Exchange)
    }
}
