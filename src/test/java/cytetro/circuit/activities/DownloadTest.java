/*
 * Runs the app's downloads against a local HTTP server that is rebuilt before each test and
 * answers by path. A .txt path returns its own path as the body, two paths return zip archives
 * built in memory, one path breaks off mid-body, one path trickles data slowly, and any other path
 * gets a 404. Each test calls bridge.download with a URL, an id, a file name and the names of a
 * progress callback and an end callback. It then waits with await until the end call appears among
 * what the main web view has loaded. The requests counter shows whether a download reached the
 * server at all.
 */
package cytetro.circuit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import cytetro.circuit.activities.telechargement.DownloadManager;
import cytetro.circuit.activities.telechargement.FileDownload;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DownloadTest extends AppTest {

    private HttpServer server;
    private String base;
    /**
     * Counts every request of the whole test on any path, so a test can tell a fresh fetch from a
     * file that was answered from disk.
     */
    private final AtomicInteger requests = new AtomicInteger();

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port, and the real port is read back into base once
        // the server runs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // A .txt path echoes itself, so a saved file shows which path fetched it. getPath
            // drops the query, so /a.txt?v=2 saves the text /a.txt.
            byte[] body = path.endsWith(".txt") ? path.getBytes(StandardCharsets.UTF_8)
                    : path.equals("/module.zip") ? zip("index.html", "sub/page.html")
                    : path.equals("/evil.zip") ? zip("ok.txt", "../evil.txt") : null;
            if (path.equals("/cut.bin")) {
                // no length given, and the connection is lost midway
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(new byte[8192]);
                exchange.getResponseBody().flush();
                throw new IllegalStateException("connection lost");
            }
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/slow.bin")) {
                    // The response announces 100 MB but sends only 100 writes of 8192 bytes, about
                    // 819 kB, so it can never complete. The 20 ms pauses keep it running about two
                    // seconds, long enough to cancel it.
                    exchange.sendResponseHeaders(200, 100_000_000);
                    for (int i = 0; i < 100; i++) {
                        out.write(new byte[8192]);
                        out.flush();
                        Thread.sleep(20);
                    }
                } else if (body == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    out.write(body);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away: a cancelled download
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        start();
    }

    @After
    public void stop() {
        // A delay of 0 stops the server without waiting for exchanges still in progress, such as a
        // slow body.
        server.stop(0);
    }

    /**
     * Each entry holds its own name as content. The archive is only complete once the stream
     * closes, which the try block does before toByteArray. A repeated name makes putNextEntry
     * throw and fails the test.
     */
    private static byte[] zip(String... names) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return bytes.toByteArray();
    }

    @Test
    public void filesAreQueuedWithProgressThenEndAndAnExistingFileAnswersAtOnce() throws Exception {
        // The app's own listener is kept and wrapped, so each callback records its thread and is
        // then passed on unchanged to the pages.
        DownloadManager.DownloadManagerListener app = DownloadManager.getInstance().getListener();
        List<Thread> threads = new CopyOnWriteArrayList<>();
        DownloadManager.getInstance().setListener(new DownloadManager.DownloadManagerListener() {
            public void onDownloadProgressChange(FileDownload file, int progress) {
                threads.add(Thread.currentThread());
                app.onDownloadProgressChange(file, progress);
            }

            public void onFileDownloaded(boolean success, FileDownload file) {
                threads.add(Thread.currentThread());
                app.onFileDownloaded(success, file);
            }
        });
        bridge.download(base + "/a.txt?v=2", "", "a.txt", "progress", "end");
        bridge.download(base + "/b.txt", "", "b.txt", "progress", "end");
        // Only b.txt is awaited, because the two files run in queue order. The next lines check
        // that a.txt ended first and that its progress reached 100 before that end.
        await(webMain, "end(true, \"" + files() + "b.txt\")");
        int end = loaded(webMain).indexOf("end(true, \"" + files() + "a.txt\")");
        assertTrue(end >= 0 && end < loaded(webMain).indexOf("end(true, \"" + files() + "b.txt\")"));
        assertTrue(loaded(webMain).subList(0, end).contains("progress( \"\", \"100\")"));
        assertEquals("/a.txt", new String(Files.readAllBytes(new File(files() + "a.txt").toPath())));

        // a.txt already exists, so the answer must be there at once with no await, and the server
        // count stays at the two requests made so far.
        bridge.download(base + "/a.txt", "", "a.txt", "progress", "again");
        assertTrue(loaded(webMain).contains("again(true, \"" + files() + "a.txt\")"));
        assertEquals(2, requests.get());

        bridge.download(base + "/missing.bin", "", "missing.bin", "progress", "missing");
        await(webMain, "missing(false, \"" + files() + "missing.bin\")");

        bridge.download(base + "/cut.bin", "", "cut.bin", "progress", "cut");
        // The broken transfer must report failure and leave no file, since an existing file would
        // otherwise be answered at once as if it had been downloaded.
        await(webMain, "cut(false, \"" + files() + "cut.bin\")");
        assertFalse(new File(files() + "cut.bin").exists());
        // Every progress and end callback of every download must have run on the main looper's
        // thread.
        assertEquals(Collections.nCopies(threads.size(), Looper.getMainLooper().getThread()), threads);
    }

    @Test
    public void aZipIsRenamedToItsIdAndUnzippedButNotOutsideItsFolder() throws Exception {
        // The id visite renames module.zip to visite.zip, which is unpacked into a visite folder
        // and then deleted.
        bridge.download(base + "/module.zip", "visite", "module.zip", "progress", "end");
        await(webMain, "end(true, \"" + files() + "visite.zip\")");
        assertTrue(new File(files() + "visite/sub/page.html").isFile());
        assertFalse(new File(files() + "visite.zip").exists());

        // evil.zip holds an entry named ../evil.txt that would land beside the folder. The
        // download must fail and leave neither the piege folder nor that file, and the failure
        // names the folder rather than the zip.
        bridge.download(base + "/evil.zip", "piege", "evil.zip", "progress", "evil");
        await(webMain, "evil(false, \"" + files() + "piege\")");
        assertFalse(new File(files() + "piege").exists());
        assertFalse(new File(files() + "evil.txt").exists());
    }

    @Test
    public void cancelDownloadStopsTheDownloadInProgressAndTheQueueMovesOn() throws Exception {
        bridge.download(base + "/slow.bin", "", "slow.bin", "progress", "slow");
        bridge.download(base + "/next.txt", "", "next.txt", "progress", "next");
        // Polls every 20 ms, up to 500 times or ten seconds, until slow.bin has bytes on disk, so
        // the cancel hits a download that is running rather than one still queued.
        for (int i = 0; i < 500 && new File(files() + "slow.bin").length() == 0; i++) {
            Thread.sleep(20);
        }
        // Only the running download is cancelled. slow reports failure and loses its partial file,
        // while next.txt, queued behind it, still completes.
        bridge.cancelDownload();
        await(webMain, "slow(false, \"" + files() + "slow.bin\")");
        await(webMain, "next(true, \"" + files() + "next.txt\")");
        assertFalse(new File(files() + "slow.bin").exists());
    }
}
