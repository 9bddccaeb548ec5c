package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static unnamed.Emulator.command;
import static unnamed.Emulator.current;
import static unnamed.Emulator.menu;
import static unnamed.Emulator.open;
import static unnamed.Emulator.type;
import static unnamed.Emulator.waitFor;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Downloads from a loopback server of the test's own, saving the page, and the folder picker. */
public class DownloadTest {
    private File card;
    private File c;
    private HttpServer server;
    private final byte[] body = new byte[20000];
    /** /slow* sends the first half of body, then waits for this. */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void startServer() throws Exception {
        card = Emulator.newCard();
        c = new File(card, "c");
        c.mkdirs();
        new Random(8).nextBytes(body);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    @After
    public void stopServer() {
        release.countDown();
        server.stop(0);
        System.clearProperty("fileconn.dir.photos");
        System.clearProperty("fileconn.dir.videos");
        System.clearProperty("fileconn.dir.music");
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        if (path.startsWith("/missing")) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, head ? -1 : body.length);
            if (!head) {
                OutputStream out = exchange.getResponseBody();
                out.write(body, 0, body.length / 2);
                out.flush();
                try {
                    release.await(path.startsWith("/slow") ? 20 : 0, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return;
                }
                out.write(body, body.length / 2, body.length - body.length / 2);
            }
        }
        exchange.close();
    }

    private String url(String path) {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort()
                + path;
    }

    /** Waits for a picker other than shown and returns its rows, without the details of files. */
    private static List<String> rows(Object shown) {
        waitFor(() -> current() instanceof ListScreen && current() != shown);
        ListScreen picker = (ListScreen) current();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < picker.size(); i++) {
            rows.add(picker.getString(i).replaceAll(" \\(.*\\)$", ""));
        }
        return rows;
    }

    /** Chooses the row of the picker on the screen with the select key. */
    private static void select(String row) {
        ListScreen picker = (ListScreen) current();
        picker.setSelectedIndex(rows(null).indexOf(row), true);
        command(javax.microedition.lcdui.List.SELECT_COMMAND);
    }

    private static Tab tab() {
        return MainScreen.instance.currentTab;
    }

    @Test
    public void downloadsIntoAFolderMadeAndPickedInThePicker() throws Exception {
        new File(c, "other").mkdirs();
        Emulator.startBrowser();
        menu(MainScreen.DOWNLOAD);
        type(url("/slow/song.bin?v=1"));
        // the only root, c/, is listed directly: no ".." above it
        assertEquals(Arrays.asList("<New folder>", "other/"), rows(null));
        select("<New folder>");
        type("got");
        assertEquals(Arrays.asList("<New folder>", "got/", "other/"), rows(null));
        Object top = current();
        select("got/");
        assertEquals(Arrays.asList("..", "<New folder>"), rows(top));
        command(MainScreen.commands[MainScreen.PICK_FOLDER]);

        waitFor(() -> tab().bytesLoaded() == body.length / 2);
        assertEquals(1, FileBrowser.countActive(false));
        release.countDown();
        waitFor(() -> FileBrowser.countActive(false) == 0);
        assertArrayEquals(body, Files.readAllBytes(new File(c, "got/song.bin").toPath()));
    }

    @Test
    public void aFailedOrCancelledDownloadLeavesNoFile() throws Exception {
        Emulator.startBrowser();
        menu(MainScreen.DOWNLOAD);
        type(url("/missing.bin"));
        waitFor(() -> current() instanceof Alert);
        assertEquals(AlertType.ERROR, ((Alert) current()).getType());
        assertEquals(0, FileBrowser.countActive(false));
        command(Alert.DISMISS_COMMAND);

        menu(MainScreen.DOWNLOAD);
        type(url("/slow.bin"));
        rows(null);
        command(MainScreen.commands[MainScreen.PICK_FOLDER]);
        waitFor(() -> tab().bytesLoaded() == body.length / 2);
        menu(MainScreen.STOP);
        assertEquals(0, FileBrowser.countActive(false));
        release.countDown();
        waitFor(() -> c.list().length == 0 && tab().bytesLoaded() == -1);
    }

    @Test
    public void savesTheCurrentPageIntoTheFolderShown() throws Exception {
        new File(c, "pages").mkdirs();
        Emulator.startBrowser();
        open("c/");
        open("pages/");
        CacheResource page = new CacheResource();
        page.url = url("/page");
        page.title = "A page";
        page.data = "page data".getBytes("UTF-8");
        tab().page = page;
        menu(MainScreen.SAVE_PAGE);
        File pages = new File(c, "pages");
        waitFor(() -> pages.list().length == 1 && pages.listFiles()[0].length() == 12);
        assertArrayEquals("\0\0\u0009page data".getBytes("UTF-8"), Files.readAllBytes(pages.listFiles()[0].toPath()));
    }

    @Test
    public void pickerRowsUnderEachFilterAndFoldersSuggestedByType() throws Exception {
        for (String name : new String[] {"pic.png", "shot.jpg", "notes.txt", "tune.mp3", "data.bin"}) {
            Emulator.write(new File(c, name), name);
        }
        new File(c, "a").mkdirs();
        new File(c, "b").mkdirs();
        new File(card, "d").mkdirs();
        System.setProperty("fileconn.dir.photos", "file:///c/b/");
        System.setProperty("fileconn.dir.videos", "file:///c/a/");
        System.setProperty("fileconn.dir.music", "file:///d/");
        Emulator.startBrowser();
        Tab task = new Tab(tab(), 0, Tab.PICK_DOWNLOAD_FOLDER);
        String[][] expected = {
            {"5", "..", "a/", "b/", "tune.mp3"},
            {"6", "..", "a/", "b/", "notes.txt"},
            {"12", "..", "a/", "b/", "pic.png", "shot.jpg"},
            {"13", "..", "a/", "b/", "pic.png", "shot.jpg"},
            {"14", "..", "<New folder>", "a/", "b/"}};
        for (String[] rows : expected) {
            Object shown = current();
            task.pick(Integer.parseInt(rows[0]), null);
            // the device's folders, then the roots
            assertEquals(Arrays.asList("b/", "a/", "d/", "c/", "d/"), rows(shown));
            Object top = current();
            select("c/");
            assertEquals(Arrays.asList(rows).subList(1, rows.length), rows(top));
        }

        String[][] types = {{"image/png", "file:///c/b/"}, {"video/mp4", "file:///c/a/"}, {"audio/mpeg", "file:///d/"}};
        for (String[] type : types) {
            FileBrowser.connectTo(tab(), url("/x"), type[0]);
            assertEquals(type[1], FileBrowser.currentRoot);
        }
        Object shown = current();
        task.pick(14, null);
        assertEquals(Arrays.asList("Suggested folder"), rows(shown));
        FileBrowser.connectTo(tab(), url("/x"), "text/plain");
        assertNull(FileBrowser.currentRoot);
        FileBrowser.closeConnection(tab());
        assertNull(tab().getConnection());
    }
}
