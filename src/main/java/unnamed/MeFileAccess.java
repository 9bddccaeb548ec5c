package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class MeFileAccess implements FileHandle {
    private FileConnection connection;

    public static String[] listRoots() {
        String[] result;
        // This platform gets a fixed list of four roots, and the registry is not queried.
        if (App.platform == 2) {
            result = new String[4];
            result[0] = "0:/";
            result[1] = "1:/";
            result[2] = "2:/";
            result[3] = "4:/";
        } else {
            Vector roots = new Vector();
            for (Enumeration e = FileSystemRegistry.listRoots(); e.hasMoreElements(); roots.addElement(e.nextElement()))
                ;
            result = new String[roots.size()];
            // Unless showAllRoots is set, only roots of 5 characters or fewer are kept. Null
            // entries are dropped.
            if (App.platform == 0 && !CacheManager.showAllRoots) {
                int n = 0;
                for (int i = 0; i < roots.size(); i++) { // Keep only short root names
                    String root;
                    if ((root = (String) roots.elementAt(i)) == null || root.length() >= 6) {
                        continue;
                    }
                    result[n++] = root;
                }
                // The array is trimmed only if some root was dropped.
                if (n < roots.size()) {
                    String[] trimmed = new String[n];
                    System.arraycopy(result, 0, trimmed, 0, n);
                    result = trimmed;
                }
            } else {
                roots.copyInto(result);
            }
        }
        return result;
    }

    /**  Конструктор интерфейса для работы с файлом.
     * @param connection <code>Connection</code> - соединение с файлом (FileConnection).
     */
    public MeFileAccess(Connection connection) {
        // The cast throws ClassCastException for any connection that is not a FileConnection.
        this.connection = (FileConnection) connection;
    }

    /**  Закрывает соединение с файлом.
     * <if>
     * <br>Throws:
     * <br></i><code>IOException</code> - IO ошибка в связи с закрытием.
     */
    public final void close() {
        try {
            connection.close();
        } catch (IOException e) {
            throw MeFileAccess.<RuntimeException>sneakyThrow(e);
        }
    }

    /**  Возвращает поток для чтения.
     * <i>
     * <br>Returns:
     * <br></i><code>Поток для чтения файла.</code>
     * @return InputStream 
     */
    public final InputStream openInputStream() {
        try {
            return connection.openInputStream();
        } catch (IOException e) {
            throw MeFileAccess.<RuntimeException>sneakyThrow(e);
        }
    }

    /**  Возвращает "Дата-поток" для чтения.
     * <i>
     * <br>Returns:
     * <br></i><code>"Дата-поток" для чтения файла.</code>
     * @return DataInputStream 
     */
    public final DataInputStream openDataInputStream() {
        try {
            return connection.openDataInputStream();
        } catch (IOException e) {
            throw MeFileAccess.<RuntimeException>sneakyThrow(e);
        }
    }

    /**  Возвращает поток для записи в файл.
     * <i>
     * <br>Returns:
     * <br></i><code>Поток для записи в файл.</code>
     * @return OutputStream 
     */
    public final OutputStream openOutputStream() {
        try {
            return connection.openOutputStream();
        } catch (IOException e) {
            throw MeFileAccess.<RuntimeException>sneakyThrow(e);
        }
    }

    /**  Возвращает "Дата-поток" для записи.
     * <i>
     * <br>Returns:
     * <br></i><code>"Дата-поток" для записи.</code>
     * @return DataOutputStream 
     */
    public final DataOutputStream openDataOutputStream() {
        try {
            return connection.openDataOutputStream();
        } catch (IOException e) {
            throw MeFileAccess.<RuntimeException>sneakyThrow(e);
        }
    }

    /**  Возвращает поток для записи в файл начиная с позиции.
     * <i>
     * <br>Returns:
     * <br></i><code>Поток для записи в файл.</code>
     * @return OutputStream 
     */
    public final OutputStream openOutputStreamAt(long offset) {
        try {
            // Writing starts at offset and overwrites existing bytes from there.
            return connection.openOutputStream(offset);
        } catch (IOException e) {
            throw MeFileAccess.<RuntimeException>sneakyThrow(e);
        }
    }

    /**  Возвращает общий размер файловой системы.
     * <i>
     * <br>Returns:
     * <br></i><code>Общий размер файловой системы.</code>
     * @return long 
     */
    public final long getTotalSize() {
        return connection.totalSize();
    }

    /**  Вернуть размер всего свободного места на диске.
     * <i>
     * <br>Returns:
     * <br></i><code>Размер свободного места на диске.</code>
     * @return long 
     */
    public final long getAvailableSize() {
        // Returns availableSize(), the free space.
        return connection.availableSize();
    }

    /**  Вернуть размер всех файлов в папке и подпапках.
     * @param includeSubDirs <code>boolean</code> - если subDirs = true, \ файлы в
     * подпапках будут проверены.
     * <i>
     * <br>Returns:
     * <br></i><code>Размер всех файлов в папке и подпапках.</code>
     * @return long 
     */
    public final long getDirectorySize(boolean includeSubDirs) {
        try {
            return connection.directorySize(includeSubDirs);
        } catch (IOException e) {
            throw MeFileAccess.<RuntimeException>sneakyThrow(e);
        }
    }

    /**  Возвращает размер файла.
     * <i>
     * <br>Returns:
     * <br></i><code>Размер файла</code>
     * @return long 
     */
    public final long getSize() {
        try {
            return connection.fileSize();
        } catch (IOException e) {
            throw MeFileAccess.<RuntimeException>sneakyThrow(e);
        }
    }

    /**  Доступен ли файл для чтения.
     * <i>
     * <br>Returns:
     * <br></i><code>true, если файл доступен для чтения.</code>
     * @return boolean 
     */
    public final boolean canRead() {
        // Returns FileConnection.canRead().
        return connection.canRead();
    }

    // Доступен ли файл для записи
    public final boolean canWrite() {
        // Returns FileConnection.canWrite().
        return connection.canWrite();
    }

    // Скрыт ли файл
    public final boolean isHidden() {
        // Returns FileConnection.isHidden().
        return connection.isHidden();
    }

    /**  Устанавливает право на чтение файла.
     * <if>
     * <br>Throws:
     * <br></i><code>IOException</code> - ошибка (устройство отсутствует или не поддерживается)
     * @param readable <code>boolean</code> - если true, файл доступен для чтения.
     */
    public final void setReadable(boolean readable) {
        try {
            // Calls FileConnection.setReadable().
            connection.setReadable(readable);
        } catch (IOException e) {
            throw MeFileAccess.<RuntimeException>sneakyThrow(e);
        }
    }

    /**  Устанавливает право на запись в файл.
     * <if>
     * <br>Throws:
     * <br></i><code>IOException</code> - в связи с ошибкой при работе с
     *                   устройством.
     * @param flag <code>boolean</code>  - если true, файл доступен для записи.
     */
    public final void setWritable(boolean flag) {
        try {
            connection.setWritable(flag);
        } catch (IOException e) {
            throw MeFileAccess.<RuntimeException>sneakyThrow(e);
        }
    }

    /**  Устанавливает признак скрытого файла.
     * <if>
     * <br>Throws:
     * <br></i><code>IOException</code> - в связи с ошибкой при работе с
     *                   устройством.
     * @param flag <code>boolean</code>  - если true, файл будет скрыт.
     */
    public final void setHidden(boolean flag) {
        try {
            // Calls FileConnection.setHidden().
            connection.setHidden(flag);
        } catch (IOException e) {
            throw MeFileAccess.<RuntimeException>sneakyThrow(e);
        }
    }

    /**  Выводит список файлов.
     * <i>
     * <br>Returns:
     * <br></i><code>Enumeration</code> - список файлов.
     * @return Enumeration 
     */
    public final Enumeration listFiles() {
        try {
            return connection.list();
        } catch (IOException e) {
            throw MeFileAccess.<RuntimeException>sneakyThrow(e);
        }
    }

    // Выводит список файлов по фильтру
    public final Enumeration list(String filter, boolean includeHidden) {
        try {
            return connection.list(filter, includeHidden);
        } catch (IOException e) {
            throw MeFileAccess.<RuntimeException>sneakyThrow(e);
        }
    }

    /**  Создает файл.
     * <if>
     * <br>Throws:
     * <br></i><code>IOException</code> - IO ошибка в ходе создания.
     *           	   <p>SecurityException - отсутствует право на файл.
     */
    public final void create() {
        try {
            // Calls FileConnection.create(). FileTransfer uses this to create its temp file.
            connection.create();
        } catch (IOException e) {
            throw MeFileAccess.<RuntimeException>sneakyThrow(e);
        }
    }

    /**  Создает каталог.
     * <if>
     * <br>Throws:
     * <br></i><code>IOException</code> - IO ошибка в ходе создания каталога.
     *           	   <p>SecurityException - отсутствует право на файл.
     */
    public final void mkdir() {
        try {
            // Calls FileConnection.mkdir().
            connection.mkdir();
        } catch (IOException e) {
            throw MeFileAccess.<RuntimeException>sneakyThrow(e);
        }
    }

    /**  Проверяет наличие файла.
     * <i>
     * <br>Returns:
     * <br></i><code>true, если файл существует.</code>
     * @return boolean 
     */
    public final boolean exists() {
        return connection.exists();
    }

    /**  Является ли путь каталогом.
     * <i>
     * <br>Returns:
     * <br></i><code>true, если это каталог.</code>
     * @return boolean 
     */
    public final boolean isDirectory() {
        // Returns FileConnection.isDirectory().
        return connection.isDirectory();
    }

    /**  Удаляет файл.
     * <if>
     * <br>Throws:
     * <br></i><code>IOException</code> - IO ошибка в ходе удаления файла.
     */
    public final void delete() {
        try {
            // Calls FileConnection.delete(). FileTransfer relies on this to remove the original file
            // and the splice source files.
            connection.delete();
        } catch (IOException e) {
            throw MeFileAccess.<RuntimeException>sneakyThrow(e);
        }
    }

    /**  Переименовывает файл.
     * @param newName <code>String</code> - новое имя файла.
     * <i>
     * <br>Returns:
     * <br></i><code>true, если переименование удалось.</code>
     * @return boolean 
     */
    public final boolean rename(String newName) {
        // With nameEncoding set, the name is encoded before the rename, matching the decoding in
        // getName, getPath and getURL.
        if (CacheManager.nameEncoding)
            newName = StringUtil.encodeName(newName);
        try {
            connection.rename(newName);
            // Any Throwable, including IOException and SecurityException, turns into false.
            return true;
        } catch (Throwable e) {
        }
        return false;
    }

    /**  Обрезает файл.
     * @param size <code>long</code> - до какого размера обрезать.
     */
    public final void truncate(long size) {
        try {
            connection.truncate(size);
        } catch (IOException e) {
            throw MeFileAccess.<RuntimeException>sneakyThrow(e);
        }
    }

    /**  Возвращает имя файла.
     * <i>
     * <br>Returns:
     * <br></i><code>Имя файла.</code>
     * @return String 
     */
    public final String getName() {
        // The file name without its directory, from FileConnection.getName().
        if (CacheManager.nameEncoding)
            return StringUtil.decodeName(connection.getName());
        return connection.getName();
    }

    /**  Возвращает путь файла.
     * <i>
     * <br>Returns:
     * <br></i><code>Путь файла.</code>
     * @return String 
     */
    public final String getPath() {
        // The directory path, from FileConnection.getPath(). FileTransfer joins it with getName()
        // to build a full path.
        if (CacheManager.nameEncoding)
            return StringUtil.decodeName(connection.getPath());
        return connection.getPath();
    }

    /**  Возвращает URL файла.
     * <i>
     * <br>Returns:
     * <br></i><code>URL файла.</code>
     * @return String 
     */
    public final String getURL() {
        // The full file URL. FileTransfer.reopen opens a new connection from it.
        if (CacheManager.nameEncoding)
            return StringUtil.decodeName(connection.getURL());
        return connection.getURL();
    }

    /**  Возвращает время последнего изменения файла.
     * <i>
     * <br>Returns:
     * <br></i><code>Время последнего изменения файла.</code>
     * @return long 
     */
    public final long getLastModified() {
        return connection.lastModified();
    }

    // The file API has no archive attribute: it reads as unset, and setting it changes nothing.
    public final boolean isSystem() {
        return false;
    }

    public final void setSystem(boolean system) {
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
