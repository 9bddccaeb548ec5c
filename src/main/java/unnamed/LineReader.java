/*
 * Reads text line by line from a wrapped Reader through a char buffer. readLine hands off to
 * readLineInternal, which calls fill when the buffer runs out, scans for CR or LF and returns the
 * text before it. When a line spans several fills, the pieces are gathered in a StringBuffer. A CR
 * sets skipLf, so an LF at the start of the next call is dropped and CR LF counts as one line end.
 * Buffer size and starting line capacity come from static fields set by cinitclone, and after
 * close readLine throws "Stream closed".
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;

// Читает текст построчно с буферизацией
public final class LineReader extends Reader {
    private Reader source;
    private char[] buffer;
    private int bufferLength;
    private int bufferPos;
    private int markPos = -1;

    /**
     * Set when the last returned line ended in CR, so the next readLine drops one leading LF.
     */
    private boolean skipLf = false;

    /**
     * Set to 8192 and 80 by cinitclone and zeroed by clears; while defaultBufferSize is zero, the
     * public constructor throws IllegalArgumentException.
     */
    private static int defaultBufferSize, expectedLineLength;

    static {
        Static.regClass(13);
        cinitclone();
    }

    private LineReader(Reader in, int sz) {
        super(in);
        if (sz <= 0) {
            throw new IllegalArgumentException("Buffer size <= 0");
        }
        source = in;
        buffer = new char[sz];
        bufferLength = bufferPos = 0;
    }

    /**  Конструктор.
     * @param in <code>Reader</code>
     */
    public LineReader(Reader in) {
        this(in, defaultBufferSize);
    }

    private void fill() throws IOException {
        int dst;
        if (markPos < 0) {
            dst = 0;
        } else {
            int sinceMark = bufferPos - markPos;
            if (sinceMark >= 0) {
                markPos = -2;
                dst = 0;
            } else {
                int markLength = 0;
                if (markLength <= buffer.length) {
                    System.arraycopy(buffer, markPos, buffer, 0, sinceMark);
                    markPos = 0;
                    dst = sinceMark;
                } else {
                    char[] newbuffer = new char[markLength];
                    System.arraycopy(buffer, markPos, newbuffer, 0, sinceMark);
                    buffer = newbuffer;
                    markPos = 0;
                    dst = sinceMark;
                }
                bufferLength = dst;
                bufferPos = bufferLength;
            }
        }
        int n;
        // Retries while the source returns zero chars. On -1 at end of stream, bufferLength and
        // bufferPos stay as they were, so the caller still sees an empty buffer and ends.
        while ((n = source.read(buffer, dst, buffer.length - dst)) == 0) {
        }
        if (n > 0) {
            bufferLength = dst + n;
            bufferPos = dst;
        }
    }

    /**  Не читает символы.
     * @param cbuf
     * @param off
     * @param len
     * <br>Returns:
     * <br></i><code>всегда 0</code>
     * @return int 
     */
    public final int read(char[] cbuf, int off, int len) {
        return 0;
    }

    /**  Читает одну строку.
     * <i>
     * <br>Returns:
     * <br></i><code>строка или null в конце потока</code>
     * @return String 
     */
    private String readLineInternal() {
        try {
            synchronized (lock) {
                if (source == null) {
                    throw new IOException("Stream closed");
                }
                StringBuffer s = null;
                int startChar;
                boolean omitLF = skipLf;
                while (true) {
                    if (bufferPos >= bufferLength) {
                        fill();
                    }
                    if (bufferPos >= bufferLength) {
                        // At end of stream, a last line with no terminator is still returned; with
                        // no pending text the result is null.
                        return (s != null && s.length() > 0) ? s.toString() : null;
                    }
                    boolean eol = false;
                    char c = 0;
                    int i;
                    // Skip a leftover '\n', if necessary
                    if (omitLF && (buffer[bufferPos] == '\n')) {
                        bufferPos++;
                    }
                    skipLf = false;
                    omitLF = false;
                    for (i = bufferPos; i < bufferLength; i++) {
                        c = buffer[i];
                        if ((c == '\n') || (c == '\r')) {
                            eol = true;
                            break;
                        }
                    }
                    // A chunk with no terminator is appended to s and the loop refills, so long
                    // lines grow across fills.
                    startChar = bufferPos;
                    bufferPos = i;
                    if (eol) {
                        String str;
                        if (s == null) {
                            str = new String(buffer, startChar, i - startChar);
                        } else {
                            s.append(buffer, startChar, i - startChar);
                            str = s.toString();
                        }
                        // Steps past the CR or LF so the next call starts on the following line.
                        bufferPos++;
                        if (c == '\r') {
                            skipLf = true;
                        }
                        return str;
                    }
                    if (s == null) {
                        s = new StringBuffer(expectedLineLength);
                    }
                    s.append(buffer, startChar, i - startChar);
                }
            }
        } catch (Throwable t) {
            // Rethrows the IOException or any other Throwable unchanged, although readLine
            // declares none.
            throw sneakyThrow(t);
        }
    }

    /**  Читает строку.
     * <i>
     * <br>Returns:
     * <br></i><code>строка или null в конце потока</code>
     * @return String 
     */
    public final String readLine() {
        return readLineInternal();
    }

    /**  Закрывает поток.
     * <if>
     * <br>Throws:
     * <br></i><code>IOException</code> - IO ошибка.
     */
    public final void close() throws IOException {
        synchronized (lock) {
            if (source == null)
                return;
            source.close();
            source = null;
            buffer = null;
        }
    }

    public static void cinitclone() {
        defaultBufferSize = 8192; // 8k buffer
        expectedLineLength = 80;
    }

    public static void clears() {
        defaultBufferSize = 0;
        expectedLineLength = 0;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
