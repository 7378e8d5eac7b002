/*
 * Exercises LiveDownloadService under Robolectric by sending its broadcast actions and checking
 * three results: the status row in DatabaseUtil, the file at the stored local path, and the newest
 * list broadcast under notifyWTKlist. By default the downloader's site is a temporary folder
 * holding a random 300,000-byte recording named lesson1; tests that need a download held or broken
 * switch to a loopback HTTP server that sends only half the bytes before blocking or failing.
 * Downloads run on another thread, so the tests poll the database instead of relying on idling the
 * looper. tearDown releases any held response before stopping the server.
 */
package com.solvito.tiku.service;

import static android.os.Looper.getMainLooper;
import static com.gensee.download.VodDownLoadStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {
    /**
     * Every action the service receives or broadcasts is this prefix plus a suffix such as add,
     * stop or notifyWTKlist.
     */
    private static final String ACTION = "com.solvito.WNKzhengquan.tiku.live.vod.";

    @Rule
    public TemporaryFolder site = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The recording's content; with 300,000 bytes the loopback server's half-way cut falls at
     * 150,000.
     */
    private final byte[] lesson = new byte[300_000];
    /**
     * Completing this lets a held loopback response send its second half; tearDown completes it
     * too, so no server thread stays blocked.
     */
    private final CompletableFuture<Void> hold = new CompletableFuture<>();
    private ServiceController<LiveDownloadService> controller;
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // A fixed seed gives the same bytes on every run, so a failure can be repeated.
        new Random(7).nextBytes(lesson);
        Files.write(site.newFile("lesson1").toPath(), lesson);
        // Points the downloader's site property at the folder's file URI, so lesson1 is read
        // straight from disk unless serveOverHttp replaces it.
        System.setProperty(VodDownLoader.SITE, site.getRoot().toURI().toString());
        controller = Robolectric.buildService(LiveDownloadService.class).create();
    }

    @After
    public void tearDown() {
        controller.destroy();
        hold.complete(null);
        if (server != null) {
            server.stop(0);
        }
        // System properties outlive the test instance, so the site is cleared to keep one test's
        // address out of the next.
        System.clearProperty(VodDownLoader.SITE);
    }

    /** A loopback site: "held" stops half-way until hold is completed, any other id breaks off half-way. */
    private void serveOverHttp() throws IOException {
        // Port 0 lets the system choose a free port, which is read back below for the site
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each exchange its own thread, so a response blocked on hold does not
        // keep the server from answering other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            // Announces the full length but sends only half, so the client sees a body cut short
            // at 150,000 of 300,000 bytes.
            exchange.sendResponseHeaders(200, lesson.length);
            OutputStream out = exchange.getResponseBody();
            out.write(lesson, 0, lesson.length / 2);
            // Flushed so the first half reaches the client before the handler blocks or throws.
            out.flush();
            if (!exchange.getRequestURI().getPath().equals("/held")) {
                // Throwing ends the exchange with the body incomplete, which the download test
                // expects to turn into FAILED.
                throw new IOException("the site breaks off");
            }
            hold.join();
            out.write(lesson, lesson.length / 2, lesson.length / 2);
            exchange.close();
        });
        server.start();
        System.setProperty(VodDownLoader.SITE, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void send(String action, String vodId) {
        app.sendBroadcast(new Intent(ACTION + action).putExtra("vodId", vodId));
        // Idling the main looper runs the service's receiver before send returns.
        shadowOf(getMainLooper()).idle();
    }

    private LiveVod awaitStatus(String vodId, VodDownLoadStatus status) throws InterruptedException {
        DatabaseUtil db = new DatabaseUtil(app);
        LiveVod vod;
        // Polls up to 500 times every 20 ms, about ten seconds; the status column holds the enum's
        // getStatus() number as text, hence the string concatenation.
        for (int i = 0; !(vod = db.queryByVodId(vodId)).status.equals("" + status.getStatus()) && i < 500; i++) {
            Thread.sleep(20);
        }
        db.close();
        // After a timeout this fails showing the last status read.
        assertEquals("" + status.getStatus(), vod.status);
        return vod;
    }

    private LiveVod awaitDownloaded(String vodId) throws Exception {
        LiveVod vod = awaitStatus(vodId, FINISH);
        // Compares the stored file byte for byte with the served content, so a file cut at the
        // half-way point fails here.
        assertArrayEquals(lesson, Files.readAllBytes(new File(vod.localPath).toPath()));
        return vod;
    }

    @SuppressWarnings("unchecked")
    private List<VodDownEntity> lastList() {
        // Overwritten on every match, so the result is the newest list broadcast, or null when
        // none was sent.
        List<VodDownEntity> last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((ACTION + "notifyWTKlist").equals(intent.getAction())) {
                last = (List<VodDownEntity>) intent.getSerializableExtra("vodentity");
            }
        }
        return last;
    }

    @Test
    public void addDownloadsTheRecordingAndListsIt() throws Exception {
        send("add", "lesson1");
        LiveVod vod = awaitDownloaded("lesson1");
        // Expected path is the downloader's default folder vod under the app's files, plus the id.
        assertEquals(new File(app.getFilesDir(), "vod/lesson1").getPath(), vod.localPath);
        VodDownEntity entity = lastList().get(0);
        assertEquals("lesson1", entity.getDownloadId);
        assertEquals("lesson1", entity.getVodSubject);
        assertEquals(FINISH.getStatus(), entity.getnStatus);
        assertEquals(100, entity.getnPercent);
        assertEquals(lesson.length, entity.getnLength);

        // Clearing old broadcasts proves that the list read next comes from the notifylist.service
        // request, not from the finished download.
        shadowOf(app).clearBroadcastIntents();
        send("notifylist.service", null);
        assertEquals("lesson1", lastList().get(0).getDownloadId);
    }

    @Test
    public void addTellsItsErrors() throws Exception {
        // Each failing add must show its own toast: an empty id, an id the site lacks, then a
        // repeat of an id already taken.
        send("add", "");
        assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());
        send("add", "lesson2");
        assertEquals("目标不存在", ShadowToast.getTextOfLatestToast());
        send("add", "lesson1");
        send("add", "lesson1");
        assertEquals("录制件已在下载队列中", ShadowToast.getTextOfLatestToast());
        awaitDownloaded("lesson1");
        // The repeated add must not create a second list entry.
        assertEquals(1, lastList().size());
    }

    @Test
    public void stopThenBeginDownloadsToTheEnd() throws Exception {
        serveOverHttp();
        // held blocks after half its bytes, so the download stays in START until stopped.
        send("add", "held");
        awaitStatus("held", START);
        send("stop", "held");
        awaitStatus("held", STOP);
        assertEquals(STOP.getStatus(), lastList().get(0).getnStatus);
        // Released before begin, so the restarted request is served in full and the file can reach
        // FINISH.
        hold.complete(null);
        send("begin", "held");
        awaitDownloaded("held");
    }

    @Test
    public void deleteRemovesTheRecordingAndItsFile() throws Exception {
        send("add", "lesson1");
        LiveVod vod = awaitDownloaded("lesson1");
        // delete takes a string list under vodlist rather than one vodId, so the intent is built
        // here instead of through send.
        app.sendBroadcast(new Intent(ACTION + "delete").putStringArrayListExtra("vodlist", new ArrayList<>(List.of("lesson1"))));
        shadowOf(getMainLooper()).idle();
        assertTrue(lastList().isEmpty());
        assertFalse(new File(vod.localPath).exists());
    }

    @Test
    public void aNewServiceResumesTheDownloadsLeftUnfinished() throws Exception {
        serveOverHttp();
        send("add", "held");
        awaitStatus("held", START);
        // Destroying the service mid-download leaves held unfinished; the new service must take it
        // up again without another add.
        controller.destroy();
        // Released only after the first service is gone, so the finished file must come from the
        // new service's request.
        hold.complete(null);
        controller = Robolectric.buildService(LiveDownloadService.class).create();
        awaitDownloaded("held");
    }

    @Test
    public void aFailedDownloadIsStoredAndListed() throws Exception {
        serveOverHttp();
        send("add", "broken");
        // The server breaks off broken half-way, so its row must end as FAILED and still appear in
        // the list.
        awaitStatus("broken", FAILED);
        assertEquals(FAILED.getStatus(), lastList().get(0).getnStatus);
    }
}
