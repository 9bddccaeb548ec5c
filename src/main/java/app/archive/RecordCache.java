/*
 * Persists a case-insensitive, string-keyed cache in one RMS record store, with each key mapped to
 * its own record that holds the payload. Two parallel vectors keep the keys and record IDs in
 * memory. The constructor loads them once from index record 1, and they are written back whenever
 * a key is added or removed. Each method that touches records opens the store, does its work and
 * closes it in a finally block, so no store handle is held between calls. The typed getters and
 * setters convert through Codec or UTF-8 and pass through getBytes and putBytes.
 */
package app.archive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import unnamed.App;

/**
 * 基于 RMS 的字符串键缓存。
 * <p>索引记录索引 1 保存键与记录号映射，载荷数据存放在索引 2 开始的记录中。</p>
 */
public final class RecordCache {
    private String storeName;     // RMS 记录库名
    /**
     * Parallel to keys: the element at position i is the RMS record ID that holds the payload for
     * the key at position i.
     */
    private Vector recordIds;     // 记录号集合
    /**
     * Keys in insertion order; putBytes adds a key only when no key equal to it, ignoring case, is
     * already present.
     */
    private Vector keys;          // 键集合

    /**
     * 创建缓存对象并加载现有索引。
     */
    public RecordCache(String storeName) throws Exception {
        this.storeName = storeName;
        this.keys = new Vector();
        this.recordIds = new Vector();
        // Fills both vectors from the index record, so the constructor throws if the store cannot
        // be opened or the index cannot be parsed.
        loadIndex();
    }

    /**
     * 返回当前键数量。
     */
    public final int size() {
        return keys.size();
    }

    /**
     * 判断指定键是否存在。
     */
    public final boolean contains(String key) {
        return indexOf(key) != -1;
    }

    /**
     * 读取字节载荷。
     */
    public final byte[] getBytes(String key) throws Exception {
        int index = indexOf(key);
        if (index == -1) return null;
        // Opens without creating the store and relies on the constructor having created it.
        RecordStore rs = RecordStore.openRecordStore(storeName, false);
        try {
            // Maps the vector position to the stored record ID, because record 1 is the index and
            // RMS does not reuse IDs after deleteRecord.
            return rs.getRecord(recordId(index));
        } finally {
            rs.closeRecordStore();
        }
    }

    /**
     * 读取 UTF 字符串载荷。
     */
    public final String getString(String key) throws Exception {
        byte[] bytes = getBytes(key);
        if (bytes == null) return null;
        // Decodes with the same UTF-8 charset that putString encodes with.
        return new String(bytes, "UTF-8");
    }

    /**
     * 读取 int 载荷。
     */
    public final int getInt(String key) throws Exception {
        return Codec.toInt(getBytes(key));
    }

    /**
     * 读取 long 载荷。
     */
    public final long getLong(String key) throws Exception {
        return Codec.toLong(getBytes(key));
    }

    /**
     * 写入字节载荷。
     */
    public final void putBytes(String key, byte[] value) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(storeName, false);
        try {
            // Null values are stored
            // as zero-length records.  
            int size = 0;
            if (value != null) size = value.length;
            // A new key gets a fresh record, and the index is saved in the same open session so
            // that record 1 lists the new ID before the store closes.
            int index = indexOf(key);
            if (index == -1) {
                int id = rs.addRecord(value, 0, size);
                keys.addElement(key);
                recordIds.addElement(new Integer(id));
                // Without this save, the key would be missing after the next load while its
                // payload record stayed in the store.
                saveIndex(rs);
            } else {
                // For an existing key the payload is overwritten in place, and the index is left
                // unchanged because the ID stays the same.
                rs.setRecord(recordId(index), value, 0, size);
            }
        } finally {
            rs.closeRecordStore();
        }
    }

    /**
     * 写入 UTF 字符串载荷。
     */
    public final void putString(String key, String value) throws Exception {
        // A null string stays null, so putBytes writes a zero-length record.
        byte[] bytes = null;
        if (value != null)
            bytes = value.getBytes("UTF-8");
        putBytes(key, bytes);
    }

    /**
     * 写入 int 载荷。
     */
    public final void putInt(String key, int value) throws Exception {
        putBytes(key, Codec.fromInt(value));
    }

    /**
     * 写入 long 载荷。
     */
    public final void putLong(String key, long value)
            throws Exception {
        putBytes(key, Codec.fromLong(value));
    }

    /**
     * 删除键对应的缓存项。
     */
    public final boolean remove(String key) throws Exception {
        // Returns false without opening the store when the key is absent.
        int index = indexOf(key);
        if (index == -1) {
            return false;
        }
        RecordStore rs = RecordStore.openRecordStore(storeName, false);
        try {
            // The record is deleted first, then both vectors drop the same position so they stay
            // aligned before the index is rewritten.
            rs.deleteRecord(recordId(index));
            keys.removeElementAt(index);
            recordIds.removeElementAt(index);
            saveIndex(rs);
        } finally {
            rs.closeRecordStore();
        }
        return true;
    }

    /**
     * 返回指定索引对应的记录号。
     */
    private final int recordId(int index) {
        return ((Integer) recordIds.elementAt(index)).intValue();
    }

    /**
     * 查找指定键的索引位置。
     */
    private final int indexOf(String key) {
        if (key != null) {
            for (int i = 0; i < keys.size(); i++) {
                // equalsIgnoreCase makes lookups case-insensitive, so "Name" finds a key stored as
                // "name"; a null key always misses.
                if (key.equalsIgnoreCase((String) keys.elementAt(i)))
                    return i;
            }
        }
        return -1;
    }

    /**
     * 将索引数据回写到 RMS。
     */
    private final void saveIndex(RecordStore rs)
            throws Exception {
        if (rs == null) return;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            for (int i = 0; i < keys.size(); i++) {
                String key =
                        (String) keys.elementAt(i);
                // Each entry is a 4-byte ID followed by writeUTF's 2-byte length and encoded
                // bytes, so ID 2 with key "a" takes 7 bytes; loadIndex reads the fields in the
                // same order.
                dos.writeInt(((Integer) recordIds.elementAt(i)).intValue());
                dos.writeUTF(key);
            }
        } finally {
            App.closeQuietly(baos);
        }
        byte[] raw = baos.toByteArray();
        // The constructor guarantees that record 1 exists, so setRecord overwrites the index;
        // addRecord covers an empty store, where the new record becomes ID 1.
        if (rs.getNumRecords() > 0) rs.setRecord(1, raw, 0, raw.length);
        else rs.addRecord(raw, 0, raw.length);
    }

    /**
     * 读取索引记录并恢复 keys/recordIds。
     */
    private final void loadIndex() throws Exception {
        RecordStore rs = RecordStore.openRecordStore(storeName, true);
        try {
            if (rs.getNumRecords() > 0) {
                byte[] raw = rs.getRecord(1);
                // An empty index record, as written for a new store, means no keys; the do-while
                // reads one entry before it checks available(), so it needs at least one entry.
                if (raw != null && raw.length > 0) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(raw);
                    DataInputStream dis = new DataInputStream(bais);
                    try {
                        do {
                            int id = dis.readInt();
                            String key = dis.readUTF();
                            keys.addElement(key);
                            recordIds.addElement(new Integer(id));
                        } while (dis.available() > 0);
                    } finally {
                        App.closeQuietly(bais);
                    }
                }
            } else {
                // Write empty index record 
                // for new database.  
                rs.addRecord(null, 0, 0);
            }
        } finally {
            rs.closeRecordStore();
        }
    }
}
