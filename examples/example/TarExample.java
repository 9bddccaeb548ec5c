/*
 * Scans the card's roots for a file ending in .tar, in any case. It lists that archive's entries
 * and extracts them into a folder named after the archive, in the same directory. startApp shows a
 * Screen with a status text and starts run on a new thread. run counts the launch in a
 * RecordCache, calls findTar and then extract, and writes the result into the text. extract
 * records each entry in entries, and show later builds the List from it, either whole or through
 * the NOTES filter. findTar sets tarName and folder, and extract and show both depend on them.
 */
package example;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import app.archive.ArchiveInputStream;
import app.archive.FileFilter;
import app.archive.FileTypes;
import app.archive.RecordCache;
import app.archive.ScaledText;
import app.archive.Screen;
import app.archive.TarReader;

/**
 * Example of the app.archive library: lists the first *.tar file at the card's roots with the
 * types of its entries, extracts it into a folder of the same name beside it, filters the list
 * with a FileFilter (names holding "note"), counts its runs in a RecordCache and shows a summary
 * line in a ScaledText.
 */
public final class TarExample extends MIDlet implements CommandListener, Runnable {
    /** Names holding "note" in any case, of every type (bits 0 to 9 of the type mask). */
    private static final FileFilter NOTES = new FileFilter("note", 0x3ff, 0, 0, 0, 0);

    private final Command exit = new Command("Exit", Command.EXIT, 1);
    private final Command back = new Command("Back", Command.BACK, 1);
    private final Command info = new Command("Info", Command.SCREEN, 2);
    private final Command filter = new Command("Only \"note\"", Command.SCREEN, 3);
    private final Command all = new Command("All", Command.SCREEN, 3);

    private Screen screen;
    private ScaledText line;
    private List list;
    private String tarName;
    private String folder;
    /** name, folder flag, size, modification time of each entry. */
    private final Vector entries = new Vector();

    protected void startApp() {
        // startApp can be called again after pauseApp, and this check keeps it from building a
        // second screen and starting a second extraction.
        if (screen != null) {
            return;
        }
        screen = new Screen();
        line = new ScaledText(screen, "Reading the card...", 80);
        screen.addCommand(exit);
        screen.setCommandListener(this);
        Display.getDisplay(this).setCurrent(screen);
        // The card is read and written on this thread, so startApp returns without waiting for
        // file I/O.
        new Thread(this).start();
    }

    public void run() {
        String text;
        try {
            RecordCache cache = new RecordCache("TarExample");
            int runs = cache.getInt("runs") + 1;
            // The count is stored before the card is searched, so a run that fails later is still
            // counted.
            cache.putInt("runs", runs);
            String tar = findTar();
            if (tar == null) {
                text = "Run " + runs + ": no .tar file at the card's roots.";
            } else {
                int files = extract(tar);
                text = "Run " + runs + ": " + entries.size() + " entries in " + tarName + ", "
                        + files + " files extracted to " + folder.substring(8);
            }
        } catch (Exception e) {
            // An exception partway through extract lands here, but the entries recorded before it
            // stay in entries, so the list below can still appear.
            text = "Error: " + e;
        }
        line.setText(text);
        screen.repaint();
        // The list is built only when an archive was found and at least one entry was read;
        // otherwise the summary screen keeps just Exit.
        if (tarName != null && entries.size() > 0) {
            // Back lets the summary screen return to the list that Info or a selection left.
            screen.addCommand(back);
            list = new List(tarName, Choice.IMPLICIT);
            list.addCommand(info);
            list.addCommand(exit);
            list.setCommandListener(this);
            show(null);
        }
    }

    /** The URL of the first *.tar file at a root of the card, or null. */
    private String findTar() throws Exception {
        Enumeration roots = FileSystemRegistry.listRoots();
        while (roots.hasMoreElements()) {
            String root = "file:///" + roots.nextElement();
            FileConnection dir = (FileConnection) Connector.open(root, Connector.READ);
            try {
                Enumeration names = dir.list();
                while (names.hasMoreElements()) {
                    String name = (String) names.nextElement();
                    if (name.toLowerCase().endsWith(".tar")) {
                        tarName = name;
                        folder = root + name.substring(0, name.length() - 4) + "/";
                        // The first match wins, and the finally still closes the root's connection
                        // on this return.
                        return root + name;
                    }
                }
            } finally {
                dir.close();
            }
        }
        return null;
    }

    /** Lists the archive's entries and writes them under folder; returns the count of files. */
    private int extract(String tar) throws Exception {
        FileConnection file = (FileConnection) Connector.open(tar, Connector.READ);
        InputStream in = file.openInputStream();
        TarReader reader = new TarReader(in);
        int files = 0;
        try {
            // The target folder is made before the first entry, so even an archive with no entries
            // leaves it behind.
            makeFolders(folder);
            while (reader.nextEntry()) {
                String name = reader.getName();
                // The entry is recorded before its data is written, so it still appears in the
                // list if the write fails.
                entries.addElement(new Object[] {name, new Boolean(reader.isDirectory()),
                        new Long(reader.getSize()), new Long(reader.getLastModified())});
                if (reader.isDirectory()) {
                    makeFolders(folder + name);
                } else {
                    // The text up to and including the last slash is the entry's parent path:
                    // "a/b/c.txt" gives "a/b/", and a top-level "c.txt" gives "", which makes only
                    // the folder itself.
                    makeFolders(folder + name.substring(0, name.lastIndexOf('/') + 1));
                    write(reader, folder + name);
                    ++files;
                }
            }
        } finally {
            // reader.close also closes the input stream opened from the file, ignoring errors,
            // before the connection is closed.
            reader.close();
            file.close();
        }
        return files;
    }

    private static void write(ArchiveInputStream reader, String url) throws Exception {
        FileConnection file = (FileConnection) Connector.open(url);
        try {
            if (file.exists()) {
                // An existing file is cut to zero length, so a shorter new content leaves no old
                // bytes after its end.
                file.truncate(0);
            } else {
                file.create();
            }
            OutputStream out = file.openOutputStream();
            try {
                reader.getEntry().extract(out);
            } finally {
                out.close();
            }
        } finally {
            file.close();
        }
    }

    /** Makes each missing folder of a folder URL below its root. */
    private static void makeFolders(String url) throws Exception {
        int slash = url.indexOf('/', 8);
        while ((slash = url.indexOf('/', slash + 1)) != -1) {
            FileConnection dir = (FileConnection) Connector.open(url.substring(0, slash + 1));
            try {
                if (!dir.exists()) {
                    dir.mkdir();
                }
            } finally {
                dir.close();
            }
        }
    }

    /** Fills the list with the entries the filter lets through (all with null). */
    private void show(FileFilter filter) {
        // The list is rebuilt from entries on each toggle, so nothing is read from the card again.
        list.deleteAll();
        for (int i = 0; i < entries.size(); ++i) {
            Object[] entry = (Object[]) entries.elementAt(i);
            String name = (String) entry[0];
            boolean dir = ((Boolean) entry[1]).booleanValue();
            long size = ((Long) entry[2]).longValue();
            // && binds tighter than ||, so with a filter an entry needs both its type and its size
            // and time to match.
            if (filter == null || filter.matchesType(name, dir)
                    && filter.matchesRange(size, ((Long) entry[3]).longValue())) {
                list.append(dir ? name + ": folder" : name + ": " + FileTypes.getFileType(name)
                        + ", " + size + " B", dir ? FileTypes.iconForLocation(folder + name)
                        : FileTypes.iconForFile(name));
            }
        }
        // Only the command for the other view stays on the list: the full list offers the filter,
        // and the filtered one offers All. Removing a command that is absent does nothing.
        list.removeCommand(filter == null ? all : this.filter);
        list.addCommand(filter == null ? this.filter : all);
        list.setTitle(filter == null ? tarName : tarName + ": note");
        Display.getDisplay(this).setCurrent(list);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == exit) {
            notifyDestroyed();
        } else if (c == back) {
            Display.getDisplay(this).setCurrent(list);
        } else if (c == filter || c == all) {
            show(c == filter ? NOTES : null);
        } else {
            // Info, or an entry selected: the summary line.
            Display.getDisplay(this).setCurrent(screen);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
