/*
 * Tests the file browser's start and navigation by key presses on a fresh card. The root list
 * shows the card's top folders. Within a folder, .. comes first, then the subfolders, then the
 * files, in the tested case each in name order. Going up puts the cursor on the folder just left.
 * A second test enters an import view and goes back, checking that the roots stay listed.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;

import org.junit.Test;

public class BrowserStartTest {
    private static String[] items() {
        return App.fileBrowser().items;
    }

    /** The entry under the cursor. */
    private static String cursor() {
        Tab tab = MainScreen.instance.currentTab;
        // The current tab's labels, indexed by its cursor, give the highlighted entry.
        return tab.labels[tab.index];
    }

    @Test
    public void listsRootsOpensFoldersAndGoesBackUp() throws Exception {
        File card = Emulator.newCard();
        Emulator.write(new File(card, "c/b.txt"), "b");
        Emulator.write(new File(card, "c/a.txt"), "a");
        Emulator.write(new File(card, "c/docs/n.txt"), "n");
        new File(card, "c/docs/sub").mkdirs();
        new File(card, "c/zoo").mkdirs();
        new File(card, "d").mkdirs();

        Emulator.startBrowser();
        assertSame(MainScreen.instance, Emulator.current());
        assertArrayEquals(new String[] {"c/", "d/"}, items());

        // The cursor starts on the first root, so fire opens c/.
        Emulator.press(Emulator.FIRE);
        Emulator.waitIdle();
        assertEquals("c/", App.fileBrowser().getCurrentPath());
        assertArrayEquals(new String[] {"..", "docs/", "zoo/", "a.txt", "b.txt"}, items());

        // Down moves from .. to docs/, the first folder.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitIdle();
        assertArrayEquals(new String[] {"..", "sub/", "n.txt"}, items());

        // The cursor is on .. after opening docs/, so fire goes back up to c/, with docs/
        // highlighted.
        Emulator.press(Emulator.FIRE);
        Emulator.waitIdle();
        assertEquals("c/", App.fileBrowser().getCurrentPath());
        assertEquals("docs/", cursor());

        // Up from docs/ reaches .., and fire leaves c/ for the roots, with c/ highlighted.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitIdle();
        assertArrayEquals(new String[] {"c/", "d/"}, items());
        assertEquals("c/", cursor());
    }

    @Test
    public void anImportOrExportViewAndBackFromItListTheRootsAtTheTop() throws Exception {
        File card = Emulator.newCard();
        new File(card, "c").mkdirs();
        new File(card, "d").mkdirs();
        Emulator.startBrowser();
        Emulator.view(18);
        assertArrayEquals(new String[] {"c/", "d/"}, items());
        Emulator.menu(MainScreen.BACK);
        Emulator.waitIdle();
        assertArrayEquals(new String[] {"c/", "d/"}, items());
        // Back from import view 18, the roots are still listed and the view type is 2.
        assertEquals(2, App.fileBrowser().getViewType());
    }
}
