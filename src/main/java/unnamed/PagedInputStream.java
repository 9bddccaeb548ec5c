package unnamed;

import java.io.DataInput;
import java.io.IOException;
import java.util.Vector;

// Поток с произвольным доступом, читающий источник постранично
public final class PagedInputStream extends SeekableInputStream implements DataInput {
    // Длина файла
    private int length;
    // Позиция в потоке
    private int position = 0;
    // Позиция в текущей странице
    private int bufferPos;
    // Поток, используемый в конструкторе
    private SeekableInputStream source;
    // Позиция для отметки потока
    private int markPosition = 0;
    // Количество данных в текущей странице
    private int bufferEnd;
    // Данные текущей страницы
    private byte[] buffer;
    // Размер страницы
    private int bufferSize = 4096;
    // Загруженные страницы, упорядоченные по позиции
    private Vector pages;

    // Конструктор
    public PagedInputStream(SeekableInputStream sourcestream, byte dummy) throws IOException {
        // dummy is unused. It only separates this public constructor from the private one.
        this(sourcestream);
    }

    private PagedInputStream(SeekableInputStream sourcestream) throws IOException {
        source = sourcestream;
        int sourcelength = source.getLength();
        length = sourcelength;
        // The read limit covers the whole source plus 256 bytes.
        source.mark(sourcelength + 256);
        pages = new Vector();
        // Loads the page for position 0 at once, so buffer is never null after construction.
        fillBuffer();
    }

    /**  Закрывает поток.
    <br>
    <i>
    <br>Throws:
    <br></i><code>IOException</code> - потенциальная ошибка ввода-вывода входного потока
     */
    public final void close() throws IOException {
        source.close();
    }

    /**  Возвращает количество байт, которые можно считать 
     * без блокирования,
     *  по меньшей мере
     *
     * <br>
     * <i>
     * <br>Returns:
     * <br></i><code>Количество доступных байт</code>
     * @return int 
     */
    public final int available() {
        return length - position;
    }

    /**  Возвращает длину файла.
     * <br>
     * <i>
     * <br>Returns:
     * <br></i><code>Длина файла</code>
     * @return int 
     */
    public final int getLength() {
        return length;
    }

    /**  Переносит указатель текущей позиции в нужное место.
     * <br>
     * <i><br>Параметры:
     * <br></i><code>integer</code> <b>where</b> - позиция, на которую переводится указатель
     * @param where
     */
    public final void seek(int where) {
        // Out-of-range targets are clamped to [0, length], not rejected.
        if (where < 0)
            position = 0;
        else if (where > length)
            position = length;
        else
            position = where;
        // Invalidates the current page, so the next read calls fillBuffer for the new position.
        bufferEnd = bufferPos = -1;
    }

    /**  Возвращает текущую позицию в файле.
     * <br>
     * <i>
     * <br>Returns:
     * <br></i><code>Текущая позиция</code>
     * @return int 
     */
    public final int getPosition() {
        return position;
    }

    /**  Ставит отметку в текущей позиции в потоке.
     * @param readlimit
     */
    public final void mark(int readlimit) {
        // readlimit is ignored. Data is fetched again by position, so any mark can be reset to.
        markPosition = position;
    }

    /**  Возвращается к отметке.
     */
    public final void reset() {
        position = markPosition;
        bufferPos = bufferEnd = -1;
    }

    /**  Пропускает n-байт
     * @param n
     * <i>
     * <br>Returns:
     * <br></i><code>количество пропущенных байт</code>
     * @return long 
     */
    public final long skip(long n) {
        if (n > available())
            n = available();

        bufferPos += n;
        position += n;
        return n;
    }

    /**  Читает байты во входной массив
     * @param buf
     * @param offset
     * @param size
     * <i>
     * <br>Returns:
     * <br></i><code>количество действительно прочитанных байтов или
     *          -1, если файл закончился</code>
     * @return int 
     */
    public final int read(byte[] buf, int offset, int size) throws IOException {
        int available;
        if ((available = available()) <= 0)
            return -1;

        // The request is cut to the bytes left, so a read never passes length.
        if (size > available)
            size = available;

        int total = size;
        // Stops early if fillBuffer yields an empty page. The count copied so far is then
        // returned.
        while (total > 0 && (bufferPos < bufferEnd || fillBuffer())) {
            int howmuch = App.min(total, bufferEnd - bufferPos);
            System.arraycopy(buffer, bufferPos, buf, offset, howmuch);
            bufferPos += howmuch;
            position += howmuch;
            offset += howmuch;
            total -= howmuch;
        }

        // Returns -1 only at the end. Otherwise the result is between 0 and size.
        return size - total;
    }

    /**  Читает байты во входной массив
     * @param buf
     * <i>
     * <br>Returns:
     * <br></i><code>количество действительно прочитанных байтов или
     *          -1, если файл закончился</code>
     * @return int 
     */
    public final int read(byte[] buf) throws IOException {
        return read(buf, 0, buf.length);
    }

    /**  Читает следующий байт во входном файле
     * <i>
     * <br>Returns:
     * <br></i><code>возвращает следующий байт или -1, если файл закончился</code>
     * @return int 
     */
    public final int read() throws IOException {
        if (position >= length)
            return -1;
        if (bufferPos >= bufferEnd)
            fillBuffer();
        position++;
        return buffer[bufferPos++] & 0xff;
    }

    // Делает текущей страницу, содержащую текущую позицию, при необходимости загружая её
    private boolean fillBuffer() throws IOException {
        // pages stays sorted by offset, and each page covers [offset, end] inclusive. The first
        // page that contains position is reused.
        Page matching = null;
        for (int i = 0; i < pages.size(); ++i) {
            Page p = (Page) pages.elementAt(i);
            if (position >= p.offset && position <= p.end) {
                matching = p;
                break;
            }
        }
        if (matching == null) { // Need new page 
            boolean nothingfound = true;
            for (int i = 0; i < pages.size(); ++i) {
                Page p = (Page) pages.elementAt(i);
                if (p.offset > position) {
                    // If the next page starts within one page size after position, the new page is
                    // placed to end right before it. For example, a next page at 10000 with size
                    // 4096 means a load from 5904.
                    if (p.offset - bufferSize <= position) { // Locate behind next page
                        source.seek(p.offset - bufferSize);
                        nothingfound = false;
                    }
                    break;
                }
            }
            if (nothingfound == true) { // We probably want to read data, so locate just there
                // Near the end the page is placed to finish at length, so it loads full. For
                // example, length 10000 and position 9000 mean a load from 5904.
                if (position > length - bufferSize)
                    source.seek(length - bufferSize);
                else
                    source.seek(position);
            }
            try {
                matching = new Page(bufferSize);
                matching.load(source);
            } catch (OutOfMemoryError e) { // Get first or last page and reuse it 
                if (pages.size() <= 0)
                    throw new RuntimeException("Consider this as \"OutOfMemoryError\"");
                int idx = 0;
                if (position < ((Page) pages.elementAt(0)).offset)
                    idx = pages.size() - 1;
                else
                    idx = 0;
                matching = (Page) pages.elementAt(idx);
                matching.load(source);
                // Removed here so it can be reinserted below at its new offset.
                pages.removeElementAt(idx);
            }

            boolean added = false;
            // Sorted insertion keeps the order that the search above relies on, since that search
            // stops at the first page beyond position.
            for (int i = 0; i < pages.size(); ++i)
                if (((Page) pages.elementAt(i)).offset > matching.offset) {
                    pages.insertElementAt(matching, i);
                    added = true;
                    break;
                }
            if (added == false)
                pages.addElement(matching);
        }
        buffer = matching.data;
        bufferEnd = matching.count;
        // bufferPos is the position's offset within the page.
        bufferPos = position - matching.offset;
        // False when the page holds no data, that is, a count of 0 or -1.
        return bufferEnd > 0;
    }

    /**  Читает один байт из входного потока и возвращает
     *  <i>
     * <br>Returns:
     * <br></i><code>истина, если байт не равен нулю, в других случаях - ложь.</code>
     * <if>
     * <br>Throws:
     * <br></i><code>IOException</code> - если этот поток закончился
     * @return boolean 
     */
    public final boolean readBoolean() throws IOException {
        int ch = read();
        if (ch == -1)
            throw new IOException("EOF");
        return (ch != 0);
    }

    /**  Читает один байт входного потока и вовзращает
     * <i>
     * <br>Returns:
     * <br></i><code>считанный байт</code>
     * @return byte 
     */
    public final byte readByte() throws IOException {
        int ch = read();
        if (ch == -1)
            throw new IOException("EOF");
        return (byte) ch;
    }

    /**  Читает символ файла из двух байт
     * <i>
     * <br>Returns:
     * <br></i><code>считанный символ</code>
     * @return char 
     */
    public final char readChar() throws IOException {
        // High byte first. Each byte throws IOException at end of stream.
        return (char) ((readUnsignedByte() << 8) | readUnsignedByte());
    }

    /**  Читает байты и записывает их в массив
     * @param b
     */
    public final void readFully(byte[] b) throws IOException {
        if (read(b) < b.length)
            throw new IOException("EOF");
    }

    /**  Читает часть байтов входного потока и записывает в массив
     * @param b
     * @param offset
     * @param size
     */
    public final void readFully(byte[] b, int offset, int size) throws IOException {
        if (read(b, offset, size) < size)
            throw new IOException("EOF");
    }

    /**  Считывает четыре байта (целое число)
     * <i>
     * <br>Returns:
     * <br></i><code>считанное число</code>
     * @return int 
     */
    public final int readInt() throws IOException {
        // Big-endian, as DataInput defines it. Each byte throws IOException at end of stream.
        return (readUnsignedByte() << 24) | (readUnsignedByte() << 16) | (readUnsignedByte() << 8) | readUnsignedByte();
    }

    /**  Возвращает из входного потока
     * <i>
     * <br>Returns:
     * <br></i><code>Переменная типа long</code>
     * @return long 
     */
    public final long readLong() throws IOException {
        return (((long) readUnsignedByte()) << 56) | (((long) readUnsignedByte()) << 48) | (((long) readUnsignedByte()) << 40) | (((long) readUnsignedByte()) << 32)
                | (((long) readUnsignedByte()) << 24) | (((long) readUnsignedByte()) << 16) | (((long) readUnsignedByte()) << 8) | readUnsignedByte();
    }

    /**  Возвращает двухбайтно переменную типа short
     * <i>
     * <br>Returns:
     * <br></i><code>Переменная типа short</code>
     * @return short 
     */
    public final short readShort() throws IOException {
        return (short) ((readUnsignedByte() << 8) | readUnsignedByte());
    }

    /**  Возвращает один байт.
     * <i>
     * <br>Returns:
     * <br></i><code>считанный байт</code>
     * @return int 
     */
    public final int readUnsignedByte() throws IOException {
        return readByte() & 255;
    }

    /**  Метод, считывающий два байта и возвращающий целое число
     * <i>
     * <br>Returns:
     * <br></i><code>Целое число</code>
     * @return int 
     */
    public final int readUnsignedShort() throws IOException {
        // readShort sign-extends, and the mask brings the result back to 0..65535.
        return readShort() & 0xFFFF;
    }

    /**  Пропускает n байт
     * @param n
     */
    public final int skipBytes(int n) {
        return (int) skip(n);
    }

    /**  Считывает строку в формате UTF-8.
     * <i>
     * <br>Returns:
     * <br></i><code>считанная строка</code>
     * @return String 
     */
    public final String readUTF() throws IOException {
        // The length prefix is an unsigned big-endian byte count. The bytes are decoded with the
        // standard UTF-8 charset.
        byte[] b = new byte[readUnsignedShort()];
        readFully(b);
        return new String(b, 0, b.length, "UTF-8");
    }

    /** Reads four bytes as a float. */
    public final float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    /** Reads eight bytes as a double. */
    public final double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    /** Reads one byte per char up to LF, CR or CR LF; null at the end of the stream. */
    public final String readLine() throws IOException {
        int c = read();
        if (c == -1)
            return null;
        StringBuffer line = new StringBuffer();
        while (c != -1 && c != '\n' && c != '\r') {
            line.append((char) c);
            c = read();
        }
        // A CR is followed by an LF that belongs to the same line end.
        if (c == '\r' && position < length) {
            int next = read();
            if (next != '\n')
                seek(position - 1);
        }
        return line.toString();
    }
}
