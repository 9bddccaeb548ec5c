/*
 * Tests the ResetRMS MIDlet on the stores the file browser creates. Both MIDlets are started with
 * the record stores kept between starts. Ticking boxes in ResetRMS's store list by label and
 * firing one of its commands, read by reflection, must delete exactly the stores the test expects.
 * The host's sorted list of store names is compared before and after each reset, and restarting
 * the browser shows the effect on its settings.
 */
package f.unifm;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.TreeSet;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import f.core.rms.RmsStores;
import unnamed.App;
import unnamed.Emulator;
import unnamed.MainScreen;

public class ResetRMSTest {
    private static void startBrowser() {
        Emulator.startKeepingStores("unnamed.Browser");
        Emulator.waitListed();
    }

    /** The record stores the host lists, sorted. */
    private static String stores() {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores gives null when no store exists, which is shown as "[]"; sorting makes
        // the string independent of the host's order.
        return new TreeSet<>(Arrays.asList(names == null ? new String[0] : names)).toString();
    }

    /** Starts ResetRMS, ticks the stores of those labels and gives the command; returns the form. */
    private static Form reset(String command, String... labels) throws Exception {
        Emulator.startKeepingStores("f.unifm.ResetRMS");
        Emulator.waitFor(() -> Emulator.current() instanceof Form);
        Form form = (Form) Emulator.current();
        // The form's second item is the store list. Its labels must equal RmsStores.labels in
        // order, since ticking uses indexes from that array.
        ChoiceGroup stores = (ChoiceGroup) form.get(1);
        assertEquals(Arrays.asList(RmsStores.labels).toString(), Arrays.toString(labels(stores)));
        for (String label : labels) {
            stores.setSelectedIndex(Arrays.asList(RmsStores.labels).indexOf(label), true);
        }
        // The commands are static fields of ResetRMS, taken by reflection under the given field
        // name.
        Field field = ResetRMS.class.getDeclaredField(command);
        field.setAccessible(true);
        Emulator.command((Command) field.get(null));
        return form;
    }

    private static String[] labels(ChoiceGroup stores) {
        String[] labels = new String[stores.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = stores.getString(i);
        }
        return labels;
    }

    @Test
    public void deletesTheTickedStoresThenAllOfThem() throws Exception {
        new java.io.File(Emulator.newCard(), "c").mkdirs();
        startBrowser();
        // Sorting sets App.sortColumn to 1, the value that clearing Settings is then shown to
        // undo.
        Emulator.menu(MainScreen.SORT);
        Emulator.waitIdle();
        assertEquals(1, App.sortColumn);
        assertEquals("[bookmarks, ftp, queue, settings]", stores());

        // Only the settings store goes, and the form still holds two items.
        assertEquals(2, reset("clearCommand", "Settings").size());
        assertEquals("[bookmarks, ftp, queue]", stores());
        startBrowser();
        // With the settings store gone, the restarted browser is back at sort column 0.
        assertEquals(0, App.sortColumn);

        reset("clearCommand", "Settings", "Download queue");
        assertEquals("[bookmarks, ftp]", stores());
        // a store that does not exist is passed over without a message
        assertEquals(2, reset("clearCommand", "Download queue").size());
        assertEquals("[bookmarks, ftp]", stores());

        // The delete-all command removes every store, including bookmarks and ftp, which were
        // never ticked.
        reset("deleteAllCommand");
        assertEquals("[]", stores());
    }
}
