package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

// General class for fast file operations:
// 1. moving data from streams into files
// 2. fast change of files (modification)
public final class FileTransfer {
    // Allows patching the file in place instead of rewriting it through a temporary file
    private static boolean ready;

    static {
        // Registration runs before cinitclone(), so ready is already set when the class is first
        // used.
        Static.regClass(22);
        cinitclone();
    }

    // Replaces the bytes [start, end) of the file with data, shifting the rest of the file.
    // Returns the change of the file length.
    private static int patchRange(FileHandle file, byte[] data, int start, int end) throws IOException {
        // delta is the length of the replaced range. data.length is never negative, so only end <
        // start returns 0, with the file untouched.
        int delta = end - start;
        int dataSize = data.length;
        if (delta < 0 || dataSize < 0) {
            return 0;
        }
        SeekableInputStream source;
        // size is the file length before any change. The tail [end, size) is the part that gets
        // shifted.
        int size = (source = new ConnectionInputStream(file)).getLength();
        source.seek(end);
        // Shrinking: the tail is copied toward the start of the file, to start + dataSize. A
        // forward copy works here because each destination lies before the bytes still to be read.
        if (dataSize < delta) {
            byte[] load_data = new byte[65536];
            OutputStream fileOut = file.openOutputStreamAt(start + dataSize);
            while (source.available() > 0) {
                fileOut.write(load_data, 0, source.read(load_data));
            }
            fileOut.close();
            source.close();
            // Cuts the leftover bytes. For example, size 100 with [10, 30) replaced by 5 bytes
            // gives 100 + 5 - 20 = 85.
            file.truncate(size + dataSize - delta);
        } else if (dataSize > delta) {
            byte[] load_data = new byte[65536];
            // Growing: the tail is split into 64 KiB chunks, rounded up. For example, a 70000-byte
            // tail gives 2 chunks, with startIndex 1.
            int chunks = (source.available() + 65536 - 1) / 65536;
            int startIndex = chunks - 1;
            if (chunks > 0) {
                // Padding is written from the freshly allocated, all-zero buffer, before any chunk
                // is moved.
                int add_size = start + dataSize + (startIndex << 16) - size + 1;
                if (add_size > 0) { // Extend the file so that the moved tail fits
                    OutputStream fileOut = file.openOutputStreamAt(size);
                    while (add_size > 0) {
                        int length = App.min(add_size, 65536);
                        fileOut.write(load_data, 0, length);
                        add_size = add_size - length;
                    }
                    fileOut.close();
                }
                // Chunks move from last to first. Each chunk's destination lies past its source,
                // so moving the first chunk first would overwrite tail bytes not yet read.
                do { // Move the tail chunk by chunk, starting from the last one
                    source.seek(end + (startIndex << 16));
                    int length = source.read(load_data);
                    // A read can run past the original end into the padding. Bytes beyond size are
                    // dropped.
                    if (source.getPosition() > size) {
                        length -= source.getPosition() - size;
                    }
                    OutputStream fileOut = file.openOutputStreamAt(start + dataSize + (startIndex << 16));
                    fileOut.write(load_data, 0, length);
                    fileOut.close();
                } while (--startIndex >= 0);
            }
            source.close();
        } else {
            source.close();
        }
        // In every branch the new data is written last, after the tail has been placed.
        OutputStream stream = file.openOutputStreamAt(start);
        stream.write(data);
        stream.close();

        // Positive when the file grew, negative when it shrank.
        return dataSize - delta;
    }

    // Writes the spliced stream back into the file
    public static FileHandle transfer(FileHandle file, SplicedInputStream spliced, ProgressListener listener, boolean compact) throws IOException {
        // pieces holds the pieces of spliced. The cleanup loop below uses it whether or not compact
        // is set.
        Vector pieces = new Vector();
        spliced.collect(pieces);
        if (compact) {
            // Patch the file in place when possible
            if (ready && spliced.computeTotalLength() < spliced.getLength()) {
                // The root source is closed before the file is reopened for writing.
                spliced.getRoot().close();
                if (listener != null) {
                    listener.setValue(0);
                    listener.setTotal(pieces.size());
                    listener.update();
                }
                file = reopen(file);
                for (int i = 0; i < pieces.size(); ++i) {
                    SplicedInputStream is = (SplicedInputStream) pieces.elementAt(i);
                    byte[] data;
                    // A ByteArrayStream already holds its bytes. Any other splice is rewound and
                    // read fully into memory.
                    if (is.splice instanceof ByteArrayStream) {
                        data = ((ByteArrayStream) is.splice).data;
                    } else {
                        is.splice.seek(0);
                        data = new ByteArrayStream(is.splice).data;
                    }
                    patchRange(file, data, is.spliceStart, is.replacedEnd);
                    if (listener != null) {
                        listener.advance(1);
                        listener.update();
                    }
                }
            } else { // Else proceed slow method through temporary file
                // Slow path: the whole spliced stream is written to a temp file, which then takes
                // the original's name.
                String folder = file.getPath();
                String tempPath = FileConnections.createTempPath(folder, true);
                FileHandle temp = (FileHandle) FileConnections.open(null, tempPath);
                temp.create();
                OutputStream fileOut = temp.openOutputStream();
                spliced.seek(0);
                if (listener != null) {
                    listener.setValue(0);
                    listener.setTotal(spliced.getLength());
                    listener.update();
                }
                byte[] buffer = new byte[65536];
                while (spliced.available() > 0) {
                    int length = spliced.read(buffer);
                    fileOut.write(buffer, 0, length);
                    if (listener != null) {
                        listener.advance(length);
                        listener.update();
                    }
                }
                fileOut.flush();
                fileOut.close();
                // The root is closed only after the copy, because spliced reads from it.
                spliced.getRoot().close();
                file = reopen(file);
                String name = file.getName();
                // Deleting the file frees its name for the rename.
                file.delete();
                file.close();
                boolean renamed = temp.rename(name);
                temp.close();
                // If the rename fails, the temp file is copied under the original name instead.
                if (!renamed) {
                    FileBrowser.transferPath(tempPath, PathUtils.joinPath(folder, name), 4, null, null);
                }
                FileConnections.unregisterTemp(tempPath);
                // The caller gets a new handle opened on the original path.
                file = (FileHandle) FileConnections.open(folder, name);
            }
        }
        if (listener != null) {
            listener.setValue(0);
            listener.setTotal(pieces.size());
            listener.update();
        }
        // Close the splice sources and delete the files they were read from
        for (int i = 0; i < pieces.size(); ++i) {
            SplicedInputStream sp = (SplicedInputStream) pieces.elementAt(i);
            String path = null;
            SeekableInputStream input = sp.splice;
            // The piece is closed first, then its splice source.
            sp.close();
            if (input instanceof ConnectionInputStream) {
                FileHandle sourceFile = ((ConnectionInputStream) input).file;
                input.close();
                path = PathUtils.joinPath(sourceFile.getPath(), sourceFile.getName());
                if (listener != null) {
                    listener.setInfo(App.text(14), path);
                    listener.advance(1);
                    listener.update();
                }
                // A splice read from a file has that file unregistered as temp, then deleted.
                FileConnections.unregisterTemp(path);
                sourceFile.delete();
                sourceFile.close();
            } else {
                input.close();
            }
        }
        return file;
    }

    /*
     * Truncates the file to its current size; if that fails, closes it and
     * opens it again by its URL.
     */
    public static FileHandle reopen(FileHandle file) {
        try {
            // Truncating to the current size keeps the content. If this throws, the handle is
            // closed and reopened from getURL(), the file URL.
            file.truncate(file.getSize());
        } catch (Exception ex) {
            file.close();
            file = (FileHandle) FileConnections.open(null, file.getURL());
        }
        return file;
    }

    /**
     * Reads low byte first. For example, bytes 0x78 0x56 0x34 0x12 give 0x12345678.
     */
    public static int readLittleInt(InputStream in) throws IOException {
        int r, b1, b2, b3;
        r = in.read() & 255;
        b1 = in.read() & 255;
        b2 = in.read() & 255;
        b3 = in.read() & 255;
        r |= b1 << 8;
        r |= b2 << 16;
        r |= b3 << 24;
        return r;
    }

    /**
     * The result is always in 0..65535.
     */
    public static int readLittleShort(InputStream in) throws IOException {
        int r, b1;
        r = in.read() & 255;
        b1 = in.read() & 255;
        r |= b1 << 8;
        return r;
    }

    /**
     * Writes low byte first. For example, 0x12345678 is written as 78 56 34 12.
     */
    public static void writeLittleInt(OutputStream out, int i) throws IOException {
        out.write(i & 255);
        out.write((i >> 8) & 255);
        out.write((i >> 16) & 255);
        out.write((i >>> 24) & 255);
    }

    public static void writeLittleShort(OutputStream out, int i) throws IOException {
        out.write(i & 255);
        out.write((i >> 8) & 255);
    }

    /**
     * ready enables in-place patching in transfer(). clears() turns it off.
     */
    public static void cinitclone() {
        ready = true;
    }

    public static void clears() {
        ready = false;
    }
}
