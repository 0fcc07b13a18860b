/*
 * Robolectric tests of AudioCacheService, driven through the CacheApi its binder hands out and
 * through started action intents. AndroidHost stands in for Android's starting and stopping of
 * services. A local HttpServer serves one fixed body, and the request path selects an HTML type, a
 * 404, or an answer held midway until a latch opens. Every AudioCache broadcast is recorded in
 * order, and helpers pick them out by action and uri. Each test waits with runUntil for the
 * broadcasts it expects, then checks files, notifications and the saved cache maps.
 */
package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * One prefix serves actions, extras and broadcasts alike.
     */
    private static final String PACKAGE = "com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.";
    private static final String FROM_URI = PACKAGE + "extra.FROM_URI", TO_PATH = PACKAGE + "extra.TO_PATH", FILENAME = PACKAGE + "extra.FILENAME";
    /**
     * Static, but refilled the same way in every setUp.
     */
    private static final byte[] BODY = new byte[100_000];
    /** Bytes a /hold/ answer sends before it waits for release: past FileDownloader's 64 KiB progress step. */
    private static final int HELD_AT = 70_000;
    /**
     * Filled as broadcasts are delivered during host.step and runUntil.
     */
    private final List<Intent> events = new ArrayList<>();
    private final List<String> uris = new ArrayList<>();
    /**
     * JUnit builds a new instance per test, so each test starts with the latch closed; tearDown
     * opens it so a held answer can end.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;
    private AndroidHost host;
    private HttpServer server;
    private ExecutorService pool;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < BODY.length; i++) {
            // A varying pattern, so a file with missing, repeated or reordered chunks fails the
            // byte comparison.
            BODY[i] = (byte) (i * 31);
        }
        // Statics outlive a test: no cache map of an earlier test may take part (AndroidHost clears its receivers).
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        app = RuntimeEnvironment.getApplication();
        host = new AndroidHost();
        IntentFilter filter = new IntentFilter();
        // One filter covers all eight broadcasts.
        for (String name : "STATUS_CHANGE DOWNLOADING DOWNLOADED SAVED LOADED ALREADY_IN_CACHE DELETED ERROR".split(" ")) {
            filter.addAction(PACKAGE + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, filter);
        // *.html answers text/html, /missing/ answers 404, /hold/ stops after HELD_AT bytes until release.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 lets the system pick a free port, which uri() reads back. The cached pool gives
        // each request its own thread, so a held answer blocks no other download.
        server.setExecutor(pool = Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/missing/")) {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                // The full length is announced even for a held answer, which is why the progress
                // maximum equals BODY.length.
                exchange.sendResponseHeaders(200, BODY.length);
                int first = path.startsWith("/hold/") ? HELD_AT : BODY.length;
                out.write(BODY, 0, first);
                out.flush();
                // When the latch stays closed for 30 seconds, the answer ends short of its
                // announced length.
                if (first < BODY.length && release.await(30, TimeUnit.SECONDS)) {
                    out.write(BODY, first, BODY.length - first);
                }
            }
            catch (Exception e) {
                // the client went away, e.g. after a cancel
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Opening the latch first lets held handlers finish before the server stops.
        release.countDown();
        server.stop(0);
        pool.shutdownNow();
        for (String uri : uris) {
            // Each recorded uri's file and its .part file are removed at the path
            // AudioCacheMap.EMPTY gives for it.
            String path = AudioCacheMap.EMPTY.getPath(uri);
            new File(path).delete();
            new File(path + ".part").delete();
        }
    }

    /**
     * A held download is watched midway: progress must reach 64 KiB while the service stays in the
     * foreground. After release, the file matches BODY, the notification is gone, the map is saved
     * to the selected file and the autoplay intent is broadcast. A second DOWNLOAD answers
     * ALREADY_IN_CACHE, and an overwriting download fetches the file again.
     */
    @Test
    public void downloadFetchesShowsProgressSavesAndAutoplays() throws Exception {
        CacheApi api = bind();
        api.selectFile("downloads");
        String uri = uri("/hold/song.mp3");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(action("DOWNLOAD", FROM_URI, uri).putExtra(PACKAGE + "extra.AUTOPLAY", true).putExtra(PACKAGE + "extra.AUTOPLAY_INTENT", play));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        host.runUntil("progress shown", () -> notification(notifications) != null
                && notification(notifications).extras.getInt(Notification.EXTRA_PROGRESS) >= 64 * 1024);
        Notification progress = notification(notifications);
        ShadowService service = shadowOf(host.service(AudioCacheService.class));
        // Still in the foreground while the answer is held.
        assertFalse(service.isForegroundStopped());

        release.countDown();
        host.runUntil("map saved", () -> !events("SAVED").isEmpty());
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        String path = event("DOWNLOADED", uri).getStringExtra(TO_PATH);
        assertEquals(path, event("DOWNLOADING", uri).getStringExtra(TO_PATH));
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertEquals(BODY.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(new File(path).getName(), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(service.isForegroundStopped());
        assertNull(notification(notifications));
        assertTrue(AudioCacheLoader.read(app, "downloads").isCached(uri));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction())));

        app.startService(action("DOWNLOAD", FROM_URI, uri));
        host.runUntil("already in cache", () -> event("ALREADY_IN_CACHE", uri) != null);
        assertEquals(path, event("ALREADY_IN_CACHE", uri).getStringExtra(TO_PATH));
        assertNull(notification(notifications));

        assertTrue(api.download(uri, true, false, null));
        // Peeked before a host step consumes the queued intent.
        assertTrue(shadowOf(app).peekNextStartedService().getBooleanExtra(PACKAGE + "extra.OVERWRITE", false));
        host.runUntil("fetched again", () -> events("DOWNLOADED").size() == 2);
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        CacheApi api = bind();
        String uri = uri("/ok/delete-me.mp3");
        assertTrue(api.download(uri));
        host.runUntil("downloaded", () -> event("DOWNLOADED", uri) != null);
        File file = new File(api.getPath(uri));
        assertTrue(file.exists());

        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null); // deleting needs no network
        app.startService(action("DELETE", FROM_URI, uri));
        host.runUntil("deleted", () -> event("DELETED", uri) != null);
        assertEquals(file.getPath(), event("DELETED", uri).getStringExtra(TO_PATH));
        assertFalse(file.exists());
        assertFalse(api.isCached(uri));
    }

    /**
     * Loading a file that was never written reports one ERROR. An entry that is set and saved goes
     * into a. Selecting b shows b's own map without a's entry, and leaving a selected file saves
     * it. After the statics are cleared, a is read back holding only its own entry. Merging b
     * loads b's entry into the current map and deletes b's file.
     */
    @Test
    public void cacheFilesKeepTheirEntriesApartAndMerge() {
        CacheApi api = bind();
        String one = uri("/ok/one.mp3"), two = uri("/ok/two.mp3");
        app.startService(action("LOAD_CACHE", FILENAME, "a"));
        host.runUntil("missing file reported", () -> events("ERROR").size() == 1);

        api.setComplete(one, true);
        app.startService(action("SAVE_CACHE", FILENAME, "a"));
        host.runUntil("a saved", () -> saved("a") == 1);
        api.selectFile("a");
        api.selectFile("b");
        assertFalse(api.hasEntry(one));
        api.setComplete(two, true);
        host.runUntil("a saved on leaving it", () -> saved("a") == 2);

        // Clearing the static maps makes the next LOAD_CACHE read a from its file.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        app.startService(action("LOAD_CACHE", FILENAME, "a"));
        host.runUntil("a read back", () -> AudioCacheService.getCacheMap("a") != null);
        assertTrue(AudioCacheService.getCacheMap("a").isCached(one));
        api.selectFile("a");
        assertTrue(api.isCached(one));
        assertFalse(api.hasEntry(two));

        host.runUntil("b saved on leaving it", () -> saved("b") == 1);
        api.mergeCache("b");
        host.runUntil("b merged", () -> events("LOADED").stream().anyMatch(i -> "b".equals(i.getStringExtra(FILENAME))));
        assertTrue(api.isCached(one) && api.isCached(two));
        host.runUntil("b deleted", () -> !app.getFileStreamPath("b").exists());
    }

    /**
     * A download started while first was selected and finished after second was selected is
     * recorded in first's saved file, not in the current map.
     */
    @Test
    public void downloadEndingAfterItsFileWasLeftIsRecordedInThatFile() throws Exception {
        CacheApi api = bind();
        api.selectFile("first");
        String uri = uri("/hold/late.mp3");
        assertTrue(api.download(uri));
        host.runUntil("downloading", () -> statuses(uri).contains("DOWNLOADING"));
        api.selectFile("second");
        host.runUntil("first saved", () -> saved("first") == 1);

        release.countDown();
        host.runUntil("downloaded", () -> event("DOWNLOADED", uri) != null);
        assertFalse(api.hasEntry(uri));
        assertTrue(AudioCacheLoader.read(app, "first").isCached(uri));
    }

    /**
     * The saver's worker is paused, so SAVE_CACHE is delivered but not run. The change then comes
     * after the save began, and the only-if-changed save that follows is expected to write again.
     */
    @Test
    public void changeMadeWhileSavingIsSavedAgain() throws Exception {
        CacheApi api = bind();
        api.setComplete(uri("/ok/before.mp3"), true);
        Looper saver = AndroidHost.workerOf(host.service(AudioCacheSaver.class));
        shadowOf(saver).pause();
        app.startService(action("SAVE_CACHE", FILENAME, "c"));
        // Delivers the intent to the saver without running it.
        host.step();
        Thread.sleep(2); // the change comes a millisecond after the save began
        api.setStatus(uri("/ok/during.mp3"), CacheItem.Status.DOWNLOADED);
        shadowOf(saver).unPause();
        host.runUntil("saved", () -> saved("c") == 1);
        app.startService(action("SAVE_CACHE", FILENAME, "c").putExtra(PACKAGE + "extra.ONLY_IF_CHANGED", true));
        host.runUntil("saved again", () -> saved("c") == 2);
    }

    /**
     * A real file is written for the eldest entry, then as many entries as the capacity are added,
     * one past the limit. The eldest entry and its file are removed with a DELETED broadcast, and
     * the next entry stays.
     */
    @Test
    public void mapPastCapacityDeletesTheEldestEntry() throws Exception {
        CacheApi api = bind();
        String eldest = uri("/ok/eldest.mp3");
        File file = new File(api.getPath(eldest));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), BODY);
        api.setComplete(eldest, true);
        for (int i = 1; i <= AudioCacheService.getCapacity(); i++) {
            api.setComplete(uri("/ok/" + i + ".mp3"), true);
        }
        host.runUntil("eldest deleted", () -> event("DELETED", eldest) != null);
        assertFalse(file.exists());
        assertFalse(api.hasEntry(eldest));
        assertTrue(api.hasEntry(uri("/ok/1.mp3")));
    }

    /**
     * An unknown uri gives an item with status READY rather than null. Paths lie in the audio
     * directory under java.io.tmpdir and end with the uri's file name, yet differ for different
     * uris.
     */
    @Test
    public void queriesAnswerFromTheCurrentMap() {
        CacheApi api = bind();
        String done = uri("/ok/done.mp3"), queued = uri("/ok/queued.mp3"), unknown = uri("/ok/unknown.mp3");
        api.setComplete(done, true);
        api.setStatus(queued, CacheItem.Status.QUEUED);
        assertTrue(api.hasEntry(done) && api.isCached(done) && api.getItem(done).complete);
        assertTrue(api.hasEntry(queued));
        assertFalse(api.isCached(queued));
        assertEquals(CacheItem.Status.QUEUED, api.getItem(queued).status);
        assertFalse(api.hasEntry(unknown) || api.isCached(unknown));
        assertEquals(CacheItem.Status.READY, api.getItem(unknown).status);

        String directory = new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
        assertEquals(directory, api.getCacheDirectory());
        assertEquals(directory, new File(api.getPath(done)).getParent());
        assertEquals(new File(api.getPath(done)).getName(), api.getFileName(done));
        assertTrue(api.getFileName(done).endsWith("done.mp3"));
        assertNotEquals(api.getPath(done), api.getPath(uri("/other/done.mp3")));
    }

    /**
     * An HTML answer and a 404 each go from QUEUED to ERROR. A download cancelled while its answer
     * is held ends CANCELLED with no file left. Without a network, download returns false.
     */
    @Test
    public void failedCancelledAndOfflineDownloads() {
        CacheApi api = bind();
        String page = uri("/ok/page.html"), missing = uri("/missing/song.mp3"), held = uri("/hold/cancel.mp3");
        assertTrue(api.download(page));
        assertTrue(api.download(missing));
        host.runUntil("two errors", () -> events("ERROR").size() == 2);
        assertEquals(List.of("QUEUED", "ERROR"), statuses(page));
        assertEquals(List.of("QUEUED", "ERROR"), statuses(missing));
        assertFalse(api.isCached(page) || api.isCached(missing));

        assertTrue(api.download(held));
        host.runUntil("downloading", () -> statuses(held).contains("DOWNLOADING"));
        api.cancelDownload(held);
        host.step(); // FileDownloader takes the CANCEL while the answer is held
        release.countDown();
        host.runUntil("cancelled", () -> statuses(held).contains("CANCELLED"));
        assertFalse(api.isCached(held) || new File(api.getPath(held)).exists());

        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(api.download(uri("/ok/offline.mp3")));
    }

    @SuppressWarnings("unchecked")
    private CacheApi bind() {
        // The binder is the ServiceBinder of the service instance that AndroidHost created.
        return ((ServiceBinder<CacheApi>) host.bind(AudioCacheService.class)).getService();
    }

    private Intent action(String name, String extra, String value) {
        // The explicit class lets AndroidHost find the service to start.
        return new Intent(PACKAGE + "AudioCache.action." + name).setClass(app, AudioCacheService.class).putExtra(extra, value);
    }

    private String uri(String path) {
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        // Recorded for the file cleanup in tearDown.
        uris.add(uri);
        return uri;
    }

    private List<Intent> events(String name) {
        return events.stream().filter(i -> (PACKAGE + "AudioCache.broadcast." + name).equals(i.getAction())).collect(Collectors.toList());
    }

    private Intent event(String name, String uri) {
        return events(name).stream().filter(i -> uri.equals(i.getStringExtra(FROM_URI))).findFirst().orElse(null);
    }

    private List<String> statuses(String uri) {
        // Status broadcasts carry the uri under extra.FILE, not FROM_URI; the list keeps delivery
        // order.
        return events("STATUS_CHANGE").stream().filter(i -> uri.equals(i.getStringExtra(PACKAGE + "extra.FILE")))
                .map(i -> i.getStringExtra(PACKAGE + "extra.STATUS")).collect(Collectors.toList());
    }

    private long saved(String filename) {
        return events("SAVED").stream().filter(i -> filename.equals(i.getStringExtra(FILENAME))).count();
    }

    private static Notification notification(NotificationManager manager) {
        // Null once the notification with this id is cancelled.
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }
}
