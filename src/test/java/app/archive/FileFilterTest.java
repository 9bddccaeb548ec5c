/*
 * Checks FileFilter's two separate tests of an entry: matchesType, against the keywords and the
 * type mask, and matchesRange, against the inclusive size and date bounds.
 */
package app.archive;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FileFilterTest {
    /** Type mask bits of the filter panel: folders, images, audio, ..., text is 4. */
    private static final int FOLDERS = 1, IMAGES = 1 << 1, TEXT = 1 << 4, UNKNOWN = 1 << 9;

    @Test
    public void matchesNamesByTypeAndAllKeywordsIgnoringCase() {
        // Every keyword must appear somewhere in the name, case ignored, and the extra spaces add
        // no empty keyword: "REPORT-2024.TXT" passes, "report 2023.txt" fails for lack of 2024.
        FileFilter filter = new FileFilter("  Report  2024 ", FOLDERS | TEXT | UNKNOWN, 0, 0, 0, 0);
        assertTrue(filter.matchesType("annual REPORT-2024.TXT", false));
        assertTrue(filter.matchesType("report 2024 drafts/", true));
        assertTrue(filter.matchesType("report 2024", false));
        assertFalse(filter.matchesType("report 2023.txt", false));
        assertFalse(filter.matchesType("report 2024.jpg", false));
        assertFalse(filter.matchesType("report 2024.mp3", false));
        // Without the FOLDERS bit a folder is refused; a null keyword string lets any name of an
        // allowed type through.
        assertFalse(new FileFilter(null, IMAGES, 0, 0, 0, 0).matchesType("photos/", true));
        assertTrue(new FileFilter(null, IMAGES, 0, 0, 0, 0).matchesType("Photo.JPG", false));
    }

    @Test
    public void sizeAndDateBoundsAreInclusive() {
        FileFilter filter = new FileFilter("", 0, 100, 200, 5000, 6000);
        assertTrue(filter.hasSizeOrDateLimits());
        assertTrue(filter.matchesRange(100, 5000));
        assertTrue(filter.matchesRange(200, 6000));
        assertFalse(filter.matchesRange(99, 5500));
        assertFalse(filter.matchesRange(201, 5500));
        assertFalse(filter.matchesRange(150, 4999));
        assertFalse(filter.matchesRange(150, 6001));
        // A bound of 0 leaves its side open: with max size 0 a 1 TiB file passes, and with min
        // date 0 the date 1 passes.
        FileFilter open = new FileFilter("", 0, 100, 0, 0, 6000);
        assertTrue(open.matchesRange(1L << 40, 1));
    }
}
