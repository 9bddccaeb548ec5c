package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs MIDlets of the suite in MicroEmulator, in this JVM, on a memory card of the test's own.
 */
public final class Emulator {
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;

    /** A new empty card: the returned folder holds the roots (folder c is root c/). */
    public static File newCard() throws IOException {
        File home = Files.createTempDirectory("card").toFile();
        System.setProperty("user.home", home.getPath());
        File roots = new File(home, ".microemulator/filesystem");
        roots.mkdirs();
        return roots;
    }

    public static File write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    public static File write(File file, String text) throws IOException {
        return write(file, text.getBytes("UTF-8"));
    }

    /** Starts the MIDlet and returns once its startApp ran. */
    public static void start(String midlet) {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--impl",
                "org.microemu.cldc.file.FileSystem", midlet});
    }

    /** Starts the file manager and waits until it lists the roots. */
    public static void startBrowser() {
        start("unnamed.Browser");
        waitListed();
    }

    /** Waits until the file manager has listed its first folder and that operation has ended. */
    public static void waitListed() {
        waitFor(() -> App.fileBrowser().items != null);
        waitIdle();
    }

    /**
     * Starts the MIDlet with its record stores in files, where a later start in this JVM finds
     * them again (the stores of start last for that start only). The files are in the
     * .microemulator folder of the JVM's first card.
     */
    public static void startKeepingStores(String midlet) {
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "--impl",
                "org.microemu.cldc.file.FileSystem", midlet});
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Presses a key on the current screen and waits until the event has been handled. */
    public static void press(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        settle();
    }

    /** Gives the current screen a command and waits until it has been handled. */
    public static void command(Command command) {
        display().commandAction(command, current());
        settle();
    }

    /** Waits until the events queued so far have been handled. */
    public static void settle() {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(MIDletBridge.getMIDletAccess().midlet).callSerially(done::countDown);
        try {
            done.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Polls condition for up to ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The entry under the file list's cursor. */
    public static String cursor() {
        Tab tab = MainScreen.instance.currentTab;
        return tab.labels[tab.index];
    }

    /** Moves the cursor down to the entry name. */
    public static void cursorTo(String name) {
        waitFor(() -> current() == MainScreen.instance);
        for (int i = 0; i < 200 && !name.equals(cursor()); i++) {
            press(DOWN);
        }
        if (!name.equals(cursor())) {
            throw new AssertionError("no entry " + name);
        }
    }

    /** Opens the entry name of the list with the select key and waits for the result. */
    public static void open(String name) {
        cursorTo(name);
        press(FIRE);
        waitIdle();
    }

    /** Chooses a menu command of MainScreen (an index of MainScreen.commands). */
    public static void menu(int index) {
        waitFor(() -> current() == MainScreen.instance);
        command(MainScreen.commands[index]);
    }

    /** Types text into the text input on the screen and confirms it with OK. */
    public static void type(String text) {
        waitFor(() -> current() instanceof TextInput);
        ((TextInput) current()).setString(text);
        command(MainScreen.commands[MainScreen.OK]);
    }

    private static Displayable answered;

    /** Gives the answer labelled with text id answer to the next question on the screen. */
    public static void answer(int answer) {
        waitFor(() -> current() instanceof javax.microedition.lcdui.List && !(current() instanceof ListScreen)
                && current() != answered);
        javax.microedition.lcdui.List question = (javax.microedition.lcdui.List) current();
        answered = question;
        for (int i = 0; i < question.size(); i++) {
            if (question.getString(i).equals(App.text(answer))) {
                question.setSelectedIndex(i, true);
                command(javax.microedition.lcdui.List.SELECT_COMMAND);
                return;
            }
        }
        throw new AssertionError("no answer " + App.text(answer));
    }

    /** Chooses an import or export view (FileBrowser view type) from the menu. */
    public static void view(int view) {
        menu(MainScreen.IMPORT_EXPORT);
        waitFor(() -> current() instanceof ListScreen);
        ListScreen views = (ListScreen) current();
        for (int i = 0; i < views.size(); i++) {
            if (views.getString(i).equals(App.text(1300 + view))) {
                views.setSelectedIndex(i, true);
            }
        }
        command(javax.microedition.lcdui.List.SELECT_COMMAND);
        waitIdle();
    }

    /**
     * Waits until no file operation runs, up to the end of its worker's run, which shows the screen
     * after the operation once it no longer counts as running, and until those screens are shown.
     */
    public static void waitIdle() {
        waitFor(() -> FileBrowser.isIdle() && !FileBrowser.isRunning() && Thread.getAllStackTraces().values().stream()
                .noneMatch(stack -> Arrays.stream(stack).anyMatch(frame -> frame.getMethodName().equals("run")
                        && frame.getClassName().equals(FileBrowser.class.getName()))));
        settle();
    }
}
