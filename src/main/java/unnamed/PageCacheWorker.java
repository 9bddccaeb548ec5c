/*
 * Keeps a disk cache of pages: each page is a file in Core.cacheDir named opm plus four hex digits
 * plus .omc, and the index file "dcache4.url" lists one row per page. The schedule methods and the
 * constructor set state (plus action and an argument field), then pass the object to Core.start.
 * run dispatches on state to init, store, delete-marked or remove, turns the cache off on any
 * Throwable, and always ends with state IDLE and action -1. The in-memory vectors entries, history
 * and marked are shared by run and by the public lookup and marking methods. Lookups find a row by
 * canonical URL or location, and stores add rows and evict the oldest while the cache is over its
 * limit.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;

public final class PageCacheWorker implements Runnable {

    /**
     * Static reference read by isIdle and cleared by clears.
     */
    public static PageCacheWorker instance;
    
    /**
     * One of the constants below. It is set before Core.start and read by run to pick the work to
     * do.
     */
    int state;
    // The action the worker was started with, 0 for a delete or a remove, -1 for none: for a
    // store and once a run has ended.
    int action;

    /**
     * Index rows of five slots {file name, canonical url, canonical location, Long last-use time,
     * mime}, in the order saveIndex writes them; the values in marked are positions in this
     * vector.
     */
    Vector entries;
    /**
     * Items built by storePage, oldest first and capped at Core.maxHistory; slot 0 is the page
     * file name that ties an item to its row in entries.
     */
    private Vector history;
    /**
     * File opened by the last openEntry call with streamIfHit; it stays open behind the returned
     * stream, and a null value means no stream was handed out.
     */
    FileHandle currentFile;

    private static final int IDLE = 0;
    private static final int INIT = 1;    
    private static final int DEL_MARKED = 5;
    private static final int REBUILD = 7;    
    private static final int STORE = 8;
    private static final int REMOVE = 9;
    
    /**
     * Set by scheduleStore, used and then cleared by the STORE case of run.
     */
    private CacheResource pendingResource;
    /**
     * Set by scheduleRemove; run reads slot 0 as the URL and slot 4 as the referer.
     */
    private Object[] args;

    /**
     * Kept equal to !marked.isEmpty() by toggleMarked and by the DEL_MARKED case.
     */
    public boolean hasMarked;
    /**
     * Integer positions into entries that are picked for deletion by toggleMarked or markAll.
     */
    public Vector marked;

    static {
        Static.regClass(42);
        cinitclone();
    }
    
    /**
     * State INIT makes the first run load or rebuild the index and then signal the GUI.
     */
    public PageCacheWorker(final int action) {
        this.state = INIT;
        this.action = action;
        Core.start(this);
    }
    
    public final void scheduleDeleteMarked() {
        this.state = DEL_MARKED;
        this.action = 0;
        Core.start(this);
    }
    
    /**
     * Only slots 0 and 4 of params are used, as URL and referer.
     */
    public final void scheduleRemove(final Object[] params) {
        this.state = REMOVE;
        this.action = 0;
        this.args = params;
        Core.start(this);
    }
     
    /**
     * Runs the job chosen by state. The INIT path loads the index, or first rebuilds it by
     * scanning the cache folder when the index is missing or has another header.
     */
    public final void run() {
        boolean justInited = false;
        
        try {            
            switch(this.state) {
            
                // Writes the current rows first, so the INIT code below reads them back from disk.
                case REBUILD: {
                        saveIndex();
                } // Falls through
            
                case INIT: {
                        FileHandle urlFile = null;
                        boolean rebuild = false;
                        boolean upgrade = false;

                        urlFile = openUrlIndex();
                        if (urlFile.exists()) {
                            final String version = readHeader(urlFile);
                            // readHeader returns null when the first string can't be read, and
                            // !"db420.1".equals(null) is true, so an unreadable index is also
                            // deleted and rebuilt.
                            upgrade = !"db420.1".equals(version);
                            rebuild = upgrade;
                        }
                        else {
                            rebuild = true;
                        }

                        if (rebuild) {
                            // Index written in another format
                            if (upgrade) {
                                urlFile.delete();
                            }

                            // The folder is made before the index file is created in it, and the
                            // index is reopened after the folders are made.
                            if (!Core.cacheDirExists) {
                                App.closeQuietly(urlFile);
                                FileBrowser.createFolders(Core.cacheDir);
                                urlFile = openUrlIndex();
                            }
                            urlFile.create(); 
                            App.closeQuietly(urlFile);
                            
                            // Rebuild the index by browsing all entries in the cache
                            if (this.entries == null) {
                                this.entries = new Vector(0);
                            }

                            FileHandle dir = null;
                            FileHandle file = null;
                            DataInputStream dis = null;
                            try {
                                dir = openDirectory();
                                // The listing is taken before the folder handle is closed and is
                                // walked after that.
                                final Enumeration cacheFiles = dir.listFiles();
                                App.closeQuietly(dir);
                                for ( ; cacheFiles.hasMoreElements(); ) {
                                    final String name = (String)cacheFiles.nextElement();
                                    // Only file names that start with "opm" and end with ".omc",
                                    // as storeResource coins them, are taken as cache pages; what
                                    // lies between is not checked.
                                    if (FileBrowser.isFileName(name) && name.endsWith(".omc") && name.startsWith("opm")) {
                                        // Each page file is opened read-only and closed again
                                        // before the next name.
                                        file = openFile(name, Connector.READ);
                                        dis = file.openDataInputStream();

                                        // Fields are read in the order storePage writes them:
                                        // encoded mime, then url, then location. The slots below
                                        // follow the index layout of saveIndex.
                                        final String mime = Core.readEncoded(dis);
                                        final String url = dis.readUTF();
                                        final String location = dis.readUTF();
                                        App.closeQuietly(dis);
                                        App.closeQuietly(file);

                                        final Object[] e = new Object[5];
                                        e[0] = name;
                                        // Keyed as storeResource keys them; "null" is empty.
                                        e[1] = Urls.canonicalize(url);
                                        e[2] = Urls.canonicalize(location);
                                        e[3] = new Long(System.currentTimeMillis());
                                        e[4] = mime;
                                        this.entries.addElement(e);
                                    }
                                } // end-for
                            } catch(final Exception e) {
                            } finally {
                                App.closeQuietly(dis);
                                App.closeQuietly(dir);
                                App.closeQuietly(file);
                            }
                            
                            // The rebuilt rows get the current time as last use, so they are all
                            // equally old to evictOldest.
                            this.saveIndex();
                        }
                        App.closeQuietly(urlFile);

                        // Memory is replaced by what loadIndex reads from disk, so the rows match
                        // the saved index even after a rebuild.
                        this.entries = new Vector(0);
                        this.history = new Vector(0);
                        this.marked = new Vector(0);
                        this.loadIndex();
                        // When the REBUILD case falls through to here, justInited stays false, so
                        // the GUI steps below run only after INIT.
                        justInited = this.state == INIT;
                }
                break;
                
                case STORE: {
                    storeResource(this.pendingResource);
                    // Cleared once stored so the resource is not kept by the worker.
                    this.pendingResource = null;
                }
                break;
                
                case DEL_MARKED: {
                    // Slots of marked and entries are set to null rather than removed, so the
                    // indexes j and entryIdx stay valid during both loops.
                    final int markedSize = this.marked.size();
                    
                    for (int j = 0;  j < markedSize;  ++j) {
                        final int entryIdx = ((Integer)this.marked.elementAt(j)).intValue();
                        Object[] entry = null;
                        // A mark that is out of range is skipped and kept.
                        if (entryIdx >= 0 && entryIdx < this.entries.size()) {
                            entry = (Object[])this.entries.elementAt(entryIdx);
                        }
                        
                        if (entry != null) {
                            final String name = (String)entry[0];
                            // Remove 1st(=oldest) occurence
                            for (int i = 0;  i < this.history.size();  ++i) {
                                if (name.equals(((Object[])this.history.elementAt(i))[0])) {
                                    this.history.removeElementAt(i);
                                    break;
                                }
                            }

                            // Only a successful delete clears the row and the mark. On failure
                            // both stay, though the history item has already been removed.
                            if (this.deleteFile(name)) {
                                this.entries.setElementAt(null, entryIdx);
                                this.marked.setElementAt(null, j);
                            }
                        }
                    }
                    
                    // A mark left over moves down by the pages deleted before it.
                    for (int j = 0;  j < markedSize;  ++j) {
                        final Integer mark = (Integer)this.marked.elementAt(j);
                        if (mark != null) {
                            int deleted = 0;
                            // Example: five rows with marks {1, 3}, where the file of row 1 is
                            // deleted and the file of row 3 is not; one null lies below 3, so the
                            // mark becomes 2, the position row 3 has once the null slots are
                            // dropped.
                            for (int i = App.min(mark.intValue(), this.entries.size());  --i >= 0; ) {
                                if (this.entries.elementAt(i) == null) {
                                    deleted++;
                                }
                            }
                            this.marked.setElementAt(new Integer(mark.intValue() - deleted), j);
                        }
                    }
                    Core.compact(this.entries);
                    Core.compact(this.marked);
                    // Recomputed because marks whose delete failed remain.
                    this.hasMarked = !this.marked.isEmpty();
                    
                    // The index is rewritten even when no file was deleted.
                    this.saveIndex();
                }
                break;

                case REMOVE: {
                    remove((String)this.args[0], (String)this.args[4]);
                    // Cleared after use so the parameters are not kept.
                    this.args = null;
                }
                break;
                
                case IDLE:
                default: {
                }
                break;
            }
        } catch(final Throwable t) {
            // On any failure, disable the cache
            Core.cacheEnabled = false;
            // Runs after the cache flag is turned off, and the code then goes on to the reset
            // below.
            Core.refreshState();        
        } // end-try
        
        // We're done
        this.state = IDLE;
        // Both fields are reset on every outcome, failures included. isIdle needs state IDLE and
        // action -1 together.
        this.action = -1;
        
        if (justInited) {
            // Three GUI commands in this fixed order, then the GUI resumes and the state is
            // refreshed.
            Gui.handleCommand(44 << 10);
            Gui.handleCommand(45057);
            Gui.handleCommand(12358);

            // Init done: start processing regular stuff
            Gui.resume();
            Core.refreshState();
        }
    }
    
    /**
     * True only when an instance exists and run has finished. A worker that has been scheduled but
     * whose run has not yet ended has a state other than IDLE, so it reads as busy.
     */
    public static boolean isIdle() {
        if (PageCacheWorker.instance != null && PageCacheWorker.instance.state == PageCacheWorker.IDLE && PageCacheWorker.instance.action == -1) {
            return true;
        }
        return false;
    }

    private static FileHandle openUrlIndex() {
        // The index file is opened read-write because init both reads it and creates or deletes it
        // through the same handle.
        return FileConnections.openFile(StringUtil.concat("file:///", Core.cacheDir, "dcache4.url"), Connector.READ_WRITE);
    }

    private static FileHandle openDirectory() {
        // Opens the cache folder itself, which is used for listing and for measuring size.
        return FileConnections.openFile(StringUtil.join("file:///", Core.cacheDir), Connector.READ);
    }
    
    private static FileHandle openFile(final String name, final int mode) {
        // Page files are addressed by name inside the cache folder.
        return FileConnections.openFile(StringUtil.concat("file:///", Core.cacheDir, name), mode);
    }

    /**
     * Returns the first UTF string of the file, or null on IOException.
     */
    private static String readHeader(final FileHandle file) {
        DataInputStream dis = null;
        String version = null;
        try {
            dis = file.openDataInputStream();
            version = dis.readUTF();
        } catch(final IOException ioe) {
        } finally {
            App.closeQuietly(dis);
        }
        return version;
    }
    
    /**
     * Writes the page file when the resource is modified or the file is missing, then moves or
     * adds its history item at the end. Returns false on any exception.
     */
    private synchronized boolean storePage(CacheResource resource, final String name) {
        FileHandle file = null;
        DataOutputStream dos = null;
        byte[] encodedMime = null;
        int len = 0;
        boolean exists = false;

        boolean writeFile;
        try {
            file = openFile(name, Connector.READ_WRITE);
            exists = file.exists();
            // An unchanged page that is already on disk is not rewritten, and only its history
            // item is refreshed.
            writeFile = resource.isModified() || !exists;
            if (writeFile) {
                // Called only when the file will be written.
                resource.prepare();
            
                encodedMime = Core.encode(StringUtil.isEmpty(resource.mime) ? "null" : resource.mime);

                // Create or empty
                if (exists) {
                    // An existing file is cut to zero length so a shorter page leaves no old bytes
                    // behind.
                    file.truncate(0);
                }
                else {
                    file.create();
                }
                
                dos = file.openDataOutputStream();
                
                // Layout: short length and the encoded mime bytes, UTF url, UTF location, a 24-bit
                // data length, then the data; openEntry reads the header back in this order.
                dos.writeShort(encodedMime.length);
                dos.write(encodedMime); 
                dos.writeUTF(StringUtil.isEmpty(resource.url) ? "null" : resource.url);
                dos.writeUTF(StringUtil.isEmpty(resource.location) ? "null" : resource.location);
                
                // The length is stored as one high byte and sixteen low bits, e.g. 70000 =
                // 0x011170 gives the byte 0x01 and the short 0x1170.
                dos.writeByte(resource.data.length >> 16);
                dos.writeShort(resource.data.length);
                // Write in chunks of at most 16 KB on this platform
                if (App.platform == 6) {
                    // Example: 40000 bytes go out as 16384, 16384 and 7232.
                    int sent = 0;
                    while (sent < resource.data.length) {
                        len = resource.data.length - sent;
                        len = len < 16384 ? len : 16384;
                        dos.write(resource.data, sent, len);
                        sent += len;
                    }
                } else {
                    dos.write(resource.data);
                }
                
                dos.flush();
            } // endif file written (else only the history item is refreshed)
        
            // Item slots: 0 name, 1 visited url, 2 visited location, 3 Integer scroll position, 4
            // form data, 5 Boolean posted, 6 Boolean fromCache, 7 title.
            final Object[] item = new Object[8];
            item[0] = name;
            item[1] = resource.visitedUrl;
            item[2] = resource.visitedLocation;
            item[3] = new Integer(resource.scrollPosition);
            item[4] = resource.formData;
            item[5] = new Boolean(resource.posted);
            item[6] = new Boolean(resource.fromCache);
            item[7] = resource.title;

            // Update history
            boolean exit = false;
            // Removes the first earlier item for this page so it reappears only once, at the
            // newest end.
            for (int i = 0;  i < this.history.size();  ++i) {
                final Object[] oldie = (Object[])this.history.elementAt(i);
                if (oldie != null) {
                    if (oldie[0].equals(name)) {
                        this.history.removeElementAt(i);
                        exit = true;
                    }
                }
                if (exit) {
                    break;
                }
            }
            // Drops the oldest items until there is room, so after the append the size is at most
            // Core.maxHistory.
            while (this.history.size() >= Core.maxHistory) {
                this.history.removeElement(this.history.firstElement());
            }
            this.history.addElement(item);
            
        } catch(final Exception e) {
            // The finally block still closes the stream and the file.
            return false;
        } finally { 
            App.closeQuietly(dos);
            App.closeQuietly(file);
        }
        
        return true;
    }
    
    // Returns { content stream (null unless streamIfHit), history entry or null, file name }
    private synchronized Object[] openEntry(Object[] entry, final boolean streamIfHit) 
                throws IOException
    {
        // Returns null when there is no row, and this is the only null result.
        if (entry == null) {
            return null;
        }

        // Cleared on every call, so a later call without streamIfHit leaves no file to close.
        this.currentFile = null;
        DataInputStream dis = null;
        final String key = (String)entry[0];

        if (streamIfHit) {
            FileHandle file = openFile(key, Connector.READ);
            this.currentFile = file;
            try {
                dis = file.openDataInputStream();
            
                // Reads the length written by storePage as a short.
                final short encodedMimeLen = dis.readShort();
                // Skip the encoded mime header
                if (Config.fileApi != 2 && App.platform != 2) {
                    dis.skip(encodedMimeLen);
                } else {
                    for (int j = encodedMimeLen;  --j >= 0; ) {
                        dis.read();
                    }
                }
            
                // The url and location are read and dropped, leaving the stream at the 24-bit data
                // length.
                dis.readUTF();
                dis.readUTF();
            } catch (IOException e) {
                // A damaged file is closed here, as no caller gets it.
                App.closeQuietly(dis);
                App.closeQuietly(file);
                this.currentFile = null;
                throw e;
            }
        }

        Object[] item = null;
        int historyIndex = -1;
        int historySize = this.history.size();

        // Look up the history entry of this file
        for (int i = 0;  i < historySize;  ++i) {
            item = (Object[])this.history.elementAt(i);
            if (item[0].equals(key)) {
                historyIndex = i;
                break;
            }
        }
        // item holds the last element tried after a miss, so it is cleared here.
        if (historyIndex == -1) {
            item = null;
        }

        // The stream is null unless streamIfHit; item is null when the page has no history item.
        return new Object[] { dis, item, key };
    }
    
    /**
     * Returns the total size of the cache folder in KB, by shifting right by ten (e.g. 5000 bytes
     * gives 4), or -1 when it can't be read.
     */
    private static long getCacheSizeKb() {
        FileHandle dir = null;
        long size = -1;
        try {
            dir = openDirectory();
            // The size is truncated down to whole KB by the shift.
            size = (dir.getDirectorySize(true) >> 10);
        } catch(final Exception e) {
        }
        App.closeQuietly(dir);
        return size;
    }
  
    /**
     * Removes the row with the smallest last-use time. Returns false when no row is older than now
     * or when remove fails, which ends the eviction loop in storeResource.
     */
    private synchronized boolean evictOldest() {
        final int size = this.entries.size();
        // Starting at now means a row stamped in this same millisecond or later is never chosen.
        long oldest = System.currentTimeMillis();
        Object[] entry = null, victim = null;

        for (int i = 0;  i < size;  ++i) {
            entry = (Object[])this.entries.elementAt(i);
            if (entry == null) {
                continue;
            }
            final long ts = ((Long)entry[3]).longValue();
            if (oldest > ts) {
                oldest = ts;
                victim = entry;
            }
        }

        // The victim is removed through its url and location keys, so remove looks it up again
        // with findEntry.
        if (victim != null && remove((String)victim[1], (String)victim[2])) {
            return true;
        }
        return false;
    }

    /**
     * Deletes the page file of the row found for the URL and referer, then saves the index and
     * drops matching history items. Returns true when the index was saved or a history item was
     * removed.
     */
    public final boolean remove(final String url, final String referer) {
        boolean dirty = false;
        final Object[] entry = findEntry(url, referer, Core.strictCacheKeys);
        if (entry != null) {
            // The file and index are touched only when the row was still in entries.
            if (this.entries.removeElement(entry)) {
                this.deleteFile((String)entry[0]);
                dirty = this.saveIndex();
            }
            for (int i = 0; i < this.history.size(); ++i) {
                if (((Object[])this.history.elementAt(i))[0].equals(entry[0])) {
                    history.removeElementAt(i); 
                    dirty = true;
                }
            }
        }
        return dirty;
    }
    
    /**
     * Returns false when the delete reports failure or throws. The path is joined without the file
     * URL prefix that the open helpers use.
     */
    private synchronized boolean deleteFile(final String name) {
        try {
            final String path = StringUtil.join(Core.cacheDir, name);
            return FileBrowser.deleteEntry(path, false, true, true, null, null);
        } catch(Exception e) {
        }
        return false;
    }

    /**
     * Writes the header, the row count as an int, and then per row four UTF strings with the long
     * time between url-location and mime. Returns true only when every row was written.
     */
    private synchronized boolean saveIndex() {
        FileHandle urlFile = null;
        DataOutputStream dos = null;
        int size;
        Object[] entry = null;
        boolean success = false;
        try {
            urlFile = openUrlIndex();
            dos = urlFile.openDataOutputStream();
            
            dos.writeUTF("db420.1");
            size = entries.size();
            dos.writeInt(size);

            for (int i = 0;  i < size;  ++i) {
                entry = (Object[])this.entries.elementAt(i);
                // A null slot is written as the value StringUtil.nonNull gives, so loadIndex
                // always reads strings back.
                dos.writeUTF(StringUtil.nonNull((String)entry[0]));   // name
                dos.writeUTF(StringUtil.nonNull((String)entry[1]));   // url
                dos.writeUTF(StringUtil.nonNull((String)entry[2]));   // location
                dos.writeLong(((Long)entry[3]).longValue());   // timestamp
                dos.writeUTF(StringUtil.nonNull((String)entry[4]));   // mime
            }
            
            success = true;
        } catch(Throwable t) {
        } finally {
            App.closeQuietly(dos);
            App.closeQuietly(urlFile);
        }
  
        return success;
    }

    /**
     * Appends rows to entries without clearing it, so callers reset the vector first. A read that
     * fails part way keeps the rows read before it.
     */
    private synchronized void loadIndex() {
        DataInputStream dis = null;
        FileHandle file = null;
        int size = 0;
        Object[] entry = null;
        try {
            file = openUrlIndex();
            dis = file.openDataInputStream();

            if (dis != null) {
                //header
                dis.readUTF();
                
                size = dis.readInt();

                for (int i = 0;  i < size;  ++i) {
                    entry = new Object[5];
                    entry[0] = dis.readUTF(); //name
                    entry[1] = dis.readUTF(); //url
                    entry[2] = dis.readUTF(); //location
                    entry[3] = new Long(dis.readLong()); //timestamp
                    entry[4] = dis.readUTF(); //mime

                    this.entries.addElement(entry);
                }
            } // endif index exists
        } catch(final Throwable t) {
        } finally {
            App.closeQuietly(dis);
            App.closeQuietly(file);
        }
    } 

    /**
     * The state is STORE, so isIdle is false until run ends.
     */
    public final void scheduleStore(final CacheResource resource) {
        this.pendingResource = resource;
        this.state = STORE;
        this.action = -1;
        Core.start(this);
    }
    
    /**
     * Reuses the file of an existing row or coins a new name and adds a row, then evicts while
     * over the limit. Returns whether the page and the index were written.
     */
    private boolean storeResource(final CacheResource resource) {
        boolean ret = false;

        try {
            final String url = resource.url;
            final String locn = resource.location;
            final String mime = resource.mime;

            // Look for an entry
            Object[] entry = null;
            // The row is found by the resource URL and location, with the same strictness as the
            // other lookups.
            String name = (entry = findEntry(url, locn, Core.strictCacheKeys)) != null ? (String)entry[0] : null;

            // This page was never saved
            if (name == null) {
                // Coin a unique handle
                int counter = 0;
                final StringBuffer fileName = new StringBuffer();
                final StringBuffer buffer = new StringBuffer();

                // Tries counters upward until findByName finds no row with that name, or the
                // counter reaches 0xFFFF. In the second case the last name tried is kept.
                do {
                    buffer.setLength(0);
                    // Keeps the last four hex digits: counter 0x1a gives "0001a", which is cut to
                    // "001a", so the name is opm001a.omc.
                    buffer.append("000").append(Integer.toHexString(counter).toLowerCase());
                    buffer.delete(0, buffer.length()-4);
                    fileName.setLength(0);
                    fileName.append("opm").append(buffer).append(".omc");
                } while (
                    findByName(fileName.toString()) != null
                    && ++counter < 0xFFFF)
                ;

                name = fileName.toString();

                // The row is added only when the file was written; if storePage fails, nothing is
                // added.
                final boolean stored = storePage(resource, name);
                if (stored) {
                    final Object[] e = new Object[5];
                    e[0] = StringUtil.nonNull(name);
                    e[1] = Urls.canonicalize(url);
                    e[2] = Urls.canonicalize(locn);
                    e[3] = new Long(System.currentTimeMillis());
                    e[4] = StringUtil.nonNull(mime);
                    this.entries.addElement(e);
                    // The result is whether the index was saved.
                    ret = this.saveIndex();
                }
            }
            // Link/page already in cache - revisiting
            else {
                // A revisit writes no new row and does not save the index.
                ret = storePage(resource, name);
            }

            // Keep the cache below its threshold
            do {
                // Mode 0 compares the folder size in KB with Core.maxCacheKb; mode 1 compares the
                // row count with Core.maxCacheEntries. Other modes never evict. An unreadable size
                // of -1 counts as no overflow.
                final boolean overflow = (Core.cacheLimitMode == 0 && getCacheSizeKb() > Core.maxCacheKb)
                    || (Core.cacheLimitMode == 1 && (entries != null?entries.size():-1) > Core.maxCacheEntries);
                if (!overflow) {
                    break;
                }
                // Stops when nothing could be evicted, so the loop can't spin forever.
                if (!this.evictOldest()) {
                    break;
                }
            } while (true);

        } catch(Exception e) {
            ret = false;
        }

        return ret;
    }

    // Returns { content stream (null unless streamIfHit), history entry or null, file name }
    // if an entry exists in cache, otherwise null.
    public final Object[] find(final String url, final String referer, final boolean streamIfHit) {
        // Any exception, including a damaged page file from openEntry, gives null as for a miss.
        try {
            final Object[] cacheEntry = this.findEntry(url, referer, Core.strictCacheKeys);
            return (cacheEntry != null)?this.openEntry(cacheEntry, streamIfHit):null;
        } catch(final Exception ex) {
        }

        return null;
    }

    /**
     * Looks up with slot 0 as the URL and slot 4 as the location. A missing slot 4 passes null,
     * and a null slot 4 becomes "null" through String.valueOf, which findEntry treats as empty.
     */
    public final boolean contains(final Object[] entry, final boolean strict) {
        if (entry != null
            && this.findEntry((String)entry[0],
            (entry.length > 4?String.valueOf(entry[4]):null),
            strict) != null) {
            return true;
        }
        return false;
    }
 
    /**
     * Returns the first row whose url equals the key, or else the first row without a url whose
     * location equals the location key. Found rows get their last-use time set to now.
     */
    private Object[] findEntry(final String url, final String locn, final boolean strict) {
        String urlKey = null, locationKey = null;
        // Null and the text "null" both become empty before canonicalizing, matching how rows
        // store a missing value.
        final String _url = (url != null && !"null".equals(url))?url:"", 
                     _locn = (locn != null && !"null".equals(locn))?locn:"";

        urlKey = Urls.canonicalize(_url);
        locationKey = Urls.canonicalize(_locn);
        // In strict mode both the keys and each row's values go through Core.normalizeKey before
        // comparing.
        if (strict) {
            urlKey = Core.normalizeKey(urlKey);
            locationKey = Core.normalizeKey(locationKey);
        }

        Object[] entry = null;
        Object[] partial = null;
        int size = this.entries.size();
        String entryUrl = null, entryLocation = null;

        // The scan goes on after a partial match, so a later URL hit wins. A partial row is still
        // stamped with the current time even when it is not returned.
        for (int i = 0;  i < size;  ++i) {
            entry = (Object[])this.entries.elementAt(i);
            
            if (strict) {
                entryUrl = Core.normalizeKey(StringUtil.nonNull((String)entry[1]));
                entryLocation = Core.normalizeKey(StringUtil.nonNull((String)entry[2]));
            } else {
                entryUrl = StringUtil.nonNull((String)entry[1]);
                entryLocation = StringUtil.nonNull((String)entry[2]);
            }

            // Hit on the requested URL; an empty one hits nothing here
            if (urlKey.length() > 0 && entryUrl.equals(urlKey)) {
                // Update timestamp
                entry[3] = new Long(System.currentTimeMillis());
                entries.setElementAt(entry, i);
                return entry;
            }
            // First entry without URL whose location matches
            if (partial == null && entryUrl.length() == 0 && entryLocation.equals(locationKey)) {
                // Update timestamp
                entry[3] = new Long(System.currentTimeMillis());
                entries.setElementAt(entry, i);
                partial = entry;
            }
        } // endfor cache entries

        return partial;
    }
 
    /**
     * Returns the row with exactly this file name, or null when there is none or entries is null
     * or empty.
     */
    private Object[] findByName(final String name) {
        if (this.entries == null || this.entries.isEmpty()) {
            return null;
        }

        String entryName;
        Object[] entry;
        
        for (int i = 0, size = this.entries.size();  i < size;  ++i) {
            entry = (Object[])this.entries.elementAt(i);
            entryName = (String)entry[0];

            if ((entryName != null) && entryName.equals(name)) {
                return entry;
            }
        }

        return null;
    }
  
    /**
     * Returns the position within marked of entry index i, searching from the end, or -1.
     */
    public final int indexOfMarked(final int i) {
	    int size = this.marked.size();
	    while (--size >= 0) {
	        if ((((Integer)marked.elementAt(size)).intValue()) == i) {
	            return size;
	        }
	    }
	    return -1;
    }
 
    /**
     * Adds the mark when absent and removes it when present, then updates hasMarked.
     */
    public final void toggleMarked(final int i) {
        final int j;
        if ((j = indexOfMarked(i)) != -1) {
            marked.removeElementAt(j);
        }
        else {
            marked.addElement(new Integer(i));
        }
        hasMarked = (!marked.isEmpty());
    }
    
    /**
     * Toggles every index, so marks already set are cleared. For example, with four rows and marks
     * {2}, the result is {0, 1, 3}.
     */
    public final void markAll() {
	    for (int i = 0;  i < this.entries.size();  ++i) {
	        toggleMarked(i);
	    }
    }

    /**
     * Drops items from the front, the oldest end, until at most newSize remain. A negative newSize
     * empties the list.
     */
    public final void trimHistory(final int newSize) {
        if (history != null)
            while (newSize < history.size()) 
                history.removeElementAt(0);
    }
    
    /**
     * Empty hook called from the static initializer.
     */
    public static void cinitclone() {}
    /**
     * Drops the shared instance, after which isIdle returns false.
     */
    public static void clears() { instance = null; }
    
}
