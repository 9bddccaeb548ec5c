package unnamed;

import java.io.IOException;

// Страница данных, загруженная из потока; используется PagedInputStream
public final class Page {
    public byte[] data; // Данные
    public int offset; // Позиция начала страницы в потоке
    public int end; // Последняя позиция страницы в потоке
    public int count; // Количество прочитанных байт

    public Page(int size) {
        data = new byte[size];
    }

    // Загружает страницу с текущей позиции потока
    public final void load(SeekableInputStream source) throws IOException {
        // offset is the source position before the read.
        offset = source.getPosition();
        count = source.read(data);
        // end is inclusive: 4096 bytes at offset 0 give end 4095. A count of 0 gives end = offset
        // - 1, so no position matches this page.
        end = offset + count - 1;
    }

    public final String toString() {
        return StringUtil.concat("[", String.valueOf(offset), "..", String.valueOf(end), "]");
    }
}
