package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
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
        waitFor(() -> App.fileBrowser().items != null && FileBrowser.isIdle());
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

    /** Waits until no file operation runs. */
    public static void waitIdle() {
        waitFor(() -> FileBrowser.isIdle() && !FileBrowser.isRunning());
        settle();
    }
}
