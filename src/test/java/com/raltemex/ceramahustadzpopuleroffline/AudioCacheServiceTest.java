/*
 * Drives the audio cache service under Robolectric against a local HTTP server that answers each
 * path with the file name repeated 5000 times, sent in two halves. setUp starts the server and the
 * service. Each test then sends action intents, runs the started services, and checks cache items,
 * files on disk and the local broadcasts the log captured. The file name picks the server's
 * behaviour: names starting with "slow" hold back the second half until the release latch opens,
 * and names starting with "missing" get a 404. tearDown stops the services, then the server, then
 * unregisters the log.
 */
package com.raltemex.ceramahustadzpopuleroffline;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static com.raltemex.ceramahustadzpopuleroffline.CacheItem.DownloadStatus.CANCELLED;
import static com.raltemex.ceramahustadzpopuleroffline.CacheItem.DownloadStatus.DOWNLOADED;
import static com.raltemex.ceramahustadzpopuleroffline.CacheItem.DownloadStatus.DOWNLOADING;
import static com.raltemex.ceramahustadzpopuleroffline.CacheItem.DownloadStatus.ERROR;
import static com.raltemex.ceramahustadzpopuleroffline.CacheItem.DownloadStatus.QUEUED;
import static com.raltemex.ceramahustadzpopuleroffline.CacheItem.DownloadStatus.READY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.example.ceramahustadzpopuleroffline.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String BROADCAST = PREFIX + "AudioCache.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    /**
     * The log registers itself when it is constructed, so it listens from the moment the test
     * instance exists. JUnit makes a new instance for each test, which is why tearDown unregisters
     * it every time.
     */
    private final BroadcastLog log = new BroadcastLog(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADING",
            BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "ERROR",
            BROADCAST + "SAVED", BROADCAST + "LOADED");
    /**
     * Counts every request the server receives, so a test can show that a cached file caused no
     * new fetch.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Opened only by stoppedDownloadIsCancelled; until then a slow response stalls after its first
     * half, so the download can be stopped mid-file.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; url() reads the chosen port back from the
        // server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // Drops the leading slash so the name matches what url() appended: /talk.mp3 becomes
            // talk.mp3.
            String name = exchange.getRequestURI().getPath().substring(1);
            byte[] body = body(name);
            // Names ending in .html get text/html, which refusedAnswersAreErrors expects to find
            // in the error broadcast.
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html" : "audio/mpeg");
            // The declared length is the whole body even for a 404, so a refused answer still
            // carries content.
            exchange.sendResponseHeaders(name.startsWith("missing") ? 404 : 200, body.length);
            // Writes and flushes only the first half before the optional wait, so a slow download
            // already has data on disk while it is stalled.
            exchange.getResponseBody().write(body, 0, body.length / 2);
            exchange.getResponseBody().flush();
            if (name.startsWith("slow")) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    // An HttpHandler may only throw IOException, so the interruption is wrapped in
                    // one.
                    throw new IOException(e);
                }
            }
            // Writes the remaining n - n/2 bytes, which keeps odd lengths whole; talk.mp3 gives
            // 40000 bytes, sent as 20000 + 20000.
            exchange.getResponseBody().write(body, body.length / 2, body.length - body.length / 2);
            exchange.close();
        });
        server.start();
        // Keeps the started instance so tests can query its cache directly.
        service = (AudioCacheService) host.startService(command("START"));
    }

    @After
    public void tearDown() {
        host.stopServices();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(log);
    }

    private static byte[] body(String name) {
        // Each body shows where it came from and its length follows from the name: talk.mp3 has 8
        // characters, so it yields 40000 bytes of "talk.mp3talk.mp3...".
        return String.join("", Collections.nCopies(5000, name)).getBytes();
    }

    private String url(String name) {
        // The same string serves both as the download source and as the cache key.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent command(String action) {
        // The explicit class sends the intent to the service, and the action suffix selects the
        // command.
        return new Intent(PREFIX + "AudioCache.action." + action).setClass(app, AudioCacheService.class);
    }

    private void send(Intent intent) throws Exception {
        // Starting the service only queues the command; running the started services handles it,
        // so callers can assert right after send returns.
        host.startService(intent);
        host.runStartedServices();
    }

    private String download(String name) throws Exception {
        send(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url(name)));
        // Returns the path the service assigns to the URI; whether a file exists there depends on
        // the server's answer.
        return service.getFilePath(url(name));
    }

    /**
     * Saves a DOWNLOADED item to the file, then starts anew as after the app's process ended: the
     * service and the maps it kept in memory are gone.
     */
    private void saveThenRestart(String key, String filename) throws Exception {
        service.setStatus(key, DOWNLOADED);
        send(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", filename));
        host.stopServices();
        // The cache map for this filename is held statically, so it is cleared here. Otherwise the
        // new instance would see the item without loading it, and loadMakesSavedItemsLive would
        // fail its first check.
        AudioCacheService.putCacheMap(filename, null);
        service = (AudioCacheService) host.startService(command("START"));
    }

    @Test
    public void boundClientSetsAndReadsItems() {
        @SuppressWarnings("unchecked")
        AudioCacheService bound = ((LocalBinder<AudioCacheService>) service.onBind(command("START"))).getService();
        List<String> heard = new ArrayList<>();
        bound.setStatusListener((key, status) -> heard.add(key + "=" + status));

        bound.setProgressAndStatus("k", 40, DOWNLOADING);
        bound.setPinned("k", true);
        // Idling the main looper delivers anything the service posted there, such as the listener
        // call and the broadcast checked below.
        shadowOf(app.getMainLooper()).idle();

        assertEquals(40, bound.getCacheItem("k").progress);
        assertEquals(DOWNLOADING, bound.getCacheItem("k").status);
        assertTrue(bound.containsItem("k") && bound.hasItem("k"));
        assertFalse(bound.containsItem("other") || bound.hasItem("other"));
        // Only one entry arrives, because setPinned did not count as a status change.
        assertEquals(Arrays.asList("k=DOWNLOADING"), heard);
        Intent change = log.last(BROADCAST + "STATUS_CHANGE");
        assertEquals("DOWNLOADING", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("k", change.getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void downloadStoresFileAndCallsBack() throws Exception {
        String uri = url("talk.mp3");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        List<String> shown = new ArrayList<>();
        // This anonymous subclass reads the download notification each time a progress broadcast
        // arrives and records its text and its progress value.
        new BroadcastLog(PREFIX + "FileDownloader.broadcast.PROGRESS") {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                shown.add(notification.extras.getString(Notification.EXTRA_TEXT) + " "
                        + notification.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        };
        // The autoplay intent is a plain broadcast, so when it fires it shows up among the app's
        // sent broadcasts.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE);

        send(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));

        String path = service.getFilePath(uri);
        assertEquals(new File(service.getCacheDirectory(), "talk.mp3").getPath(), path);
        // While the download runs, data goes to the final path plus PARTIAL_SUFFIX.
        assertEquals(path + AudioCacheMap.PARTIAL_SUFFIX, service.getPartialPath(uri));
        assertArrayEquals(body("talk.mp3"), Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.hasItem(uri));
        assertEquals(DOWNLOADED, service.getCacheItem(uri).status);
        assertEquals(uri, log.last(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, log.last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // Exactly one progress broadcast arrived, showing the file name and the full 40000 bytes
        // of talk.mp3.
        assertEquals(Arrays.asList("talk.mp3 " + body("talk.mp3").length), shown);
        // Once the download finished, the notification had been removed.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void cachedFileIsNotFetchedAgain() throws Exception {
        download("talk.mp3");
        int fetched = requests.get();

        send(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url("talk.mp3")));

        // The request count did not change, so the cached copy was used.
        assertEquals(fetched, requests.get());
        assertEquals(url("talk.mp3"), log.last(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void refusedAnswersAreErrors() throws Exception {
        // Each case pairs a file name with text the error broadcast must contain: the refused
        // content type, or the HTTP status.
        String[][] cases = {{"page.html", "text/html"}, {"missing.mp3", "404"}};
        for (String[] refused : cases) {
            download(refused[0]);

            assertEquals(ERROR, service.getCacheItem(url(refused[0])).status);
            assertTrue(log.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE").contains(refused[1]));
        }
    }

    @Test
    public void stoppedDownloadIsCancelled() throws Exception {
        String uri = url("slow.mp3");
        // Calling download directly only starts the downloader service. That service is built and
        // started by hand below, so the test holds it and can destroy it mid-transfer.
        service.download(uri);
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        File partial = new File(service.getPartialPath(uri));
        // The partial file appears after the server's first half has arrived, and the server then
        // waits on the release latch.
        while (!partial.exists()) {
            Thread.sleep(10);
        }

        // Destroys the downloader while its transfer is stalled, then releases the server so the
        // download thread can finish the request.
        downloader.destroy();
        release.countDown();
        // Polls up to 500 times at 10 ms each, about five seconds. The main looper idles on each
        // pass so results posted from the download thread are delivered.
        for (int i = 0; i < 500 && service.getCacheItem(uri).status != CANCELLED; i++) {
            Thread.sleep(10);
            shadowOf(app.getMainLooper()).idle();
        }

        assertEquals(CANCELLED, service.getCacheItem(uri).status);
        // After the cancel, neither the partial file nor the final file remains.
        assertFalse(partial.exists() || new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesOnlyKnownFiles() throws Exception {
        String path = download("talk.mp3");

        // Deleting a URI the cache never held sends no DELETED broadcast and adds no item.
        send(command("DELETE").putExtra(EXTRA + "FROM_URI", url("unknown.mp3")));
        assertNull(log.last(BROADCAST + "DELETED"));
        assertFalse(service.containsItem(url("unknown.mp3")));

        send(command("DELETE").putExtra(EXTRA + "FROM_URI", url("talk.mp3")));
        assertFalse(new File(path).exists());
        assertFalse(service.hasItem(url("talk.mp3")));
        assertEquals(url("talk.mp3"), log.last(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void oneItemOverCapacityDeletesOldestFile() throws Exception {
        String path = download("talk.mp3");

        // Adding defaultCacheSize new items puts the cache one over its size, so the oldest item,
        // the downloaded talk, is evicted.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setStatus("key" + i, READY);
        }
        // Runs the services started by the status changes; the file's removal can only be checked
        // after this.
        host.runStartedServices();

        assertFalse(service.containsItem(url("talk.mp3")));
        assertFalse(new File(path).exists());
        assertEquals(url("talk.mp3"), log.last(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void saveWritesOnlyIfChangedWhenAsked() throws Exception {
        File file = app.getFileStreamPath("saved");
        service.setStatus("k", QUEUED);

        // The first save writes the file and broadcasts SAVED. The file is deleted right after, so
        // the test can show that the second save does not write.
        send(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved"));
        assertTrue(file.delete());
        assertEquals("saved", log.last(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Clears the log so the SAVED check below can only see the second save.
        log.intents.clear();
        // Nothing changed since the last save, so ONLY_IF_CHANGED skips both the write and the
        // broadcast.
        send(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertFalse(file.exists());
        assertNull(log.last(BROADCAST + "SAVED"));
    }

    @Test
    public void loadMakesSavedItemsLive() throws Exception {
        saveThenRestart("k", "talks");
        // After the restart the item exists only in the saved file.
        assertFalse(service.containsItem("k"));

        send(command("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "talks"));
        assertEquals(DOWNLOADED, service.getCacheItem("k").status);
        assertEquals("talks", log.last(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));

        // Loading a file that does not exist is reported through an ERROR broadcast.
        send(command("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "absent"));
        assertNotNull(log.last(BROADCAST + "ERROR"));
    }

    @Test
    public void mergeLoadJoinsOtherFileAndDeletesIt() throws Exception {
        saveThenRestart("old", "old");
        // The item "new" exists only in memory; the merge must keep it next to "old", which comes
        // from the file.
        service.setStatus("new", QUEUED);

        // This intent targets the loader class and has no action. MERGE_AND_DELETE joins the
        // file's items into the live cache and then removes the file.
        send(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));

        assertEquals(DOWNLOADED, service.getCacheItem("old").status);
        assertEquals(QUEUED, service.getCacheItem("new").status);
        assertFalse(app.getFileStreamPath("old").exists());
        // After the file is deleted, a flag named notfound_ plus the file name is set in the
        // AudioCacheService preferences.
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old", false));
        assertEquals("old", log.last(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        // A downloader DOWNLOADED broadcast that names another cache file; the service must record
        // the item in that file, not in its own map.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PREFIX + "FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other")
                .putExtra(EXTRA + "FROM_URI", "uri").putExtra(EXTRA + "TO_PATH", "/path"));
        host.runStartedServices();

        // A fresh map reads the written file back to show the item landed there.
        AudioCacheMap other = new AudioCacheMap(1, null);
        try (InputStream in = app.openFileInput("other")) {
            other.read(in);
        }
        assertTrue(other.hasItem("uri"));
        assertEquals("/path", other.getFilePath("uri"));
        // The live cache stays untouched, yet the service still broadcasts DOWNLOADED for the URI.
        assertFalse(service.containsItem("uri"));
        assertEquals("uri", log.last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
    }
}
