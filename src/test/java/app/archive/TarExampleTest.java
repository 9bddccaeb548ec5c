/*
 * Tests the example MIDlet end to end. A TAR built with TarReaderTest's helpers is written to
 * folder c of a new card, and the MIDlet is started. The test then checks the List it shows, the
 * files extracted beside the archive, the run counter in its record store, and what its commands
 * do to the list and the display.
 */
package app.archive;

import static app.archive.TarReaderTest.add;
import static app.archive.TarReaderTest.header;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Test;

import unnamed.Emulator;

/** The library's example MIDlet, started on a card that holds a TAR file. */
public class TarExampleTest {
    private static String[] items(List list) {
        String[] items = new String[list.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = list.getString(i);
        }
        return items;
    }

    /** Gives the current screen its command of that label. */
    private static void command(String label) throws Exception {
        // Reads the current screen's commands through the declared getCommands method by
        // reflection; setAccessible lets the call go through even if that method is not public.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector<?>) commands.invoke(Emulator.current())) {
            if (((Command) command).getLabel().equals(label)) {
                Emulator.command((Command) command);
                return;
            }
        }
        // No command of that label on the screen: the test stops with the label as the message.
        throw new AssertionError(label);
    }

    @Test
    public void listsExtractsFiltersAndCountsTheFirstTarOfTheCard() throws Exception {
        ByteArrayOutputStream tar = new ByteArrayOutputStream();
        add(tar, header("docs/", '5', 0, 0), new byte[0]);
        add(tar, header("docs/notes.txt", '0', 5, 0), "hello".getBytes());
        add(tar, header("pic.png", '0', 3, 0), new byte[] {1, 2, 3});
        // Two zero blocks of 512 bytes close the archive.
        tar.write(new byte[1024]);
        File card = Emulator.newCard();
        // Extraction lands in c/sample, the archive's name without .tar, as the checks below read
        // it there.
        Emulator.write(new File(card, "c/sample.tar"), tar.toByteArray());

        Emulator.start("example.TarExample");
        Emulator.waitFor(() -> Emulator.current() instanceof List);
        List list = (List) Emulator.current();
        assertEquals("sample.tar", list.getTitle());
        assertArrayEquals(new String[] {"docs/: folder", "docs/notes.txt: text, 5 B",
                "pic.png: image, 3 B"}, items(list));
        Path sample = card.toPath().resolve("c/sample");
        assertEquals("hello", new String(Files.readAllBytes(sample.resolve("docs/notes.txt"))));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(sample.resolve("pic.png")));
        // On a new card, the TarExample store's runs counter is 1 after this single start.
        assertEquals(1, new RecordCache("TarExample").getInt("runs"));

        // Filtering by note keeps only docs/notes.txt and appends the filter to the list's title;
        // All then brings back the three entries.
        command("Only \"note\"");
        assertEquals("sample.tar: note", list.getTitle());
        assertArrayEquals(new String[] {"docs/notes.txt: text, 5 B"}, items(list));
        command("All");
        assertEquals(3, list.size());
        command("Info");
        assertTrue(Emulator.current() instanceof Screen);
    }
}
