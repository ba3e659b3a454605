/*
 * Robolectric tests of AudioCacheService against a real loopback HTTP server started fresh for
 * each test, so downloads travel over actual sockets. Each test creates the service through a
 * ServiceController and drives it either by start intents or by direct calls. It then waits on
 * Broadcasts, whose await hands any service the code started, such as FileDownloader, to
 * Robolectric and idles the main looper until the expected local broadcast arrives. Assertions
 * then check the cache item status, the cached file on disk and the broadcast extras.
 */
package com.zalrara.jordandev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * This is the body served for every path except /page, so the cached file's contents and the
     * last progress notification's EXTRA_PROGRESS are compared against it and its length.
     */
    static final byte[] AUDIO = "ID3 not really audio, but bytes to cache".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    private Broadcasts broadcasts;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    /**
     * Serves /song.mp3 as audio, /page.mp3 as an HTML page and anything else as 404.
     */
    static HttpServer startServer() throws Exception {
        // Port 0 lets the system pick a free port, which setUp reads back to build base; a backlog
        // of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Worked cases: /song.mp3 gets AUDIO as audio/mpeg with 200, /page.mp3 gets an HTML
            // body as text/html with 200, and /missing.mp3 gets AUDIO with 404.
            byte[] body = path.startsWith("/page") ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().add("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Headers must be sent before the body is written, and passing body.length gives the
            // response a fixed content length.
            exchange.sendResponseHeaders(path.startsWith("/song") || path.startsWith("/page") ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    @Before
    public void setUp() throws Exception {
        server = startServer();
        // base ends with a slash, so names such as song.mp3 are appended directly to form the
        // cache key URI.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The receiver is registered before the service exists, so no broadcast sent during create
        // or a download is missed; received keeps every intent in arrival order until cleared.
        broadcasts = new Broadcasts(AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_ERROR,
                AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_STATUS_CHANGE);
        // create() runs only onCreate, and commands reach the instance later through start() or
        // direct method calls.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // The service is destroyed before its server stops, and stop(0) closes the server without
        // waiting for open exchanges.
        controller.destroy();
        server.stop(0);
    }

    private void start(Intent intent) {
        // This delivers the intent to the already created instance through onStartCommand, with
        // flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
    }

    /**
     * This caches name through the plain startDownload path and waits for DOWNLOADED. It then
     * clears received so that later awaits only see broadcasts caused by the test's own steps, and
     * returns the full URI used as the cache key.
     */
    private String downloaded(String name) throws Exception {
        String uri = base + name;
        assertTrue(service.startDownload(uri));
        broadcasts.await(AudioCacheService.BROADCAST_DOWNLOADED);
        broadcasts.received.clear();
        return uri;
    }

    @Test
    public void downloadIntentCachesTheFileAndSendsAutoplay() throws Exception {
        String uri = base + "song.mp3";
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> progress = new ArrayList<>();
        // This listens for FileDownloader's progress broadcasts and records the download
        // notification on each one, so the last entry shows the notification after the final
        // update.
        IntentFilter filter = new IntentFilter("com.zalrara.jordandev.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, filter);
        start(new Intent(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay));

        // DOWNLOADED is awaited first because await drives the started services until it arrives;
        // DOWNLOADING is then already recorded, so the second await returns at once.
        Intent done = broadcasts.await(AudioCacheService.BROADCAST_DOWNLOADED);
        assertNotNull(broadcasts.await(AudioCacheService.BROADCAST_DOWNLOADING));
        String path = done.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.DownloadStatus.DOWNLOADED, service.getCacheItem(uri).status);
        assertEquals(path, service.getFilePath(uri));
        // The file lands in the cache directory under the URL's last path segment, and
        // getPartialPath returns that same name.
        assertEquals(new File(service.getCacheDirectory(), "song.mp3").getPath(), path);
        assertEquals("song.mp3", service.getPartialPath(uri));
        assertEquals(new String(AUDIO), new String(Files.readAllBytes(new File(path).toPath())));
        Notification last = progress.get(progress.size() - 1);
        assertEquals("song.mp3", last.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(AUDIO.length, last.extras.getInt(Notification.EXTRA_PROGRESS));
        // The autoplay PendingIntent wraps a broadcast, so sending it records a broadcast with
        // action play.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void aCachedFileIsServedFromTheCacheUnlessOverwritten() throws Exception {
        String uri = downloaded("song.mp3");

        // A second startDownload of a cached URI starts no FileDownloader: it answers
        // ALREADY_IN_CACHE, sets the item to READY and stops foreground.
        assertTrue(service.startDownload(uri));
        broadcasts.await(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        assertEquals(CacheItem.DownloadStatus.READY, service.getCacheItem(uri).status);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // With true as its second argument, download starts FileDownloader again even though the
        // file is already cached.
        assertTrue(service.download(uri, true, false, null));
        assertEquals(FileDownloader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void failedDownloadsEndInError() throws Exception {
        // Binding a ServerSocket to port 0 and closing it yields a port with no listener, so the
        // third URI fails to connect.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        List<String> uris = new ArrayList<>();
        uris.add(base + "page.mp3");
        uris.add(base + "missing.mp3");
        uris.add("http://127.0.0.1:" + closedPort + "/song.mp3");
        // The three cases are an HTML body, a 404 and a refused connection; each must end in ERROR
        // with EXTRA_FILE set and leave the URI uncached. Clearing received per case stops an
        // earlier ERROR from answering the next await.
        for (String uri : uris) {
            broadcasts.received.clear();
            assertTrue(service.startDownload(uri));
            assertNotNull(broadcasts.await(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_FILE));
            assertEquals(uri, CacheItem.DownloadStatus.ERROR, service.getCacheItem(uri).status);
            assertFalse(uri, service.isCached(uri));
        }
    }

    @Test
    public void aSecondDownloadOfAPendingKeyStartsNothing() throws Exception {
        String uri = base + "song.mp3";
        // No await runs here, so the started FileDownloader is never run and the key stays
        // pending. getNextStartedService takes that first intent, and the null after the second
        // call shows that call queued nothing even though it returned true.
        assertTrue(service.startDownload(uri));
        assertNotNull(shadowOf(app).getNextStartedService());
        assertTrue(service.startDownload(uri));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void deleteIntentRemovesTheFileFromTheCache() throws Exception {
        String uri = downloaded("song.mp3");
        File file = new File(service.getFilePath(uri));

        // The delete arrives as an ACTION_DELETE intent, and the DELETED broadcast carries the
        // removed file's path in EXTRA_TO_PATH.
        start(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, uri));

        assertEquals(file.getPath(), broadcasts.await(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsDestroyedIsStillReported() throws Exception {
        String uri = downloaded("song.mp3");
        File file = new File(service.getFilePath(uri));

        // deleteFromCache returns before the deletion is reported, and destroying the service
        // right after must neither drop the DELETED broadcast nor leave the file behind.
        assertTrue(service.deleteFromCache(uri));
        controller.destroy();

        assertEquals(file.getPath(), broadcasts.await(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(file.exists());
    }

    @Test
    public void deletingAnItemWhoseFileIsGoneStillUncachesIt() throws Exception {
        String uri = downloaded("song.mp3");
        // With the file removed behind the cache's back, deleteFromCache must still return true
        // and clear the entry.
        assertTrue(new File(service.getFilePath(uri)).delete());

        assertTrue(service.deleteFromCache(uri));
        assertFalse(service.isCached(uri));
    }

    @Test
    public void boundClientsSetItemsAndHearOfStatusChanges() throws Exception {
        @SuppressWarnings("unchecked")
        AudioCacheControl control = ((LocalBinder<AudioCacheControl>) service.onBind(new Intent())).getService();
        List<CacheItem.DownloadStatus> heard = new ArrayList<>();
        // The asserted list shows the listener hears QUEUED and DOWNLOADING but nothing for
        // setProgress or setPersistent.
        control.setStatusListener((key, status) -> heard.add(status));

        control.setStatus("tag", CacheItem.DownloadStatus.QUEUED);
        control.setProgressWithStatus("tag", 40, CacheItem.DownloadStatus.DOWNLOADING);
        control.setProgress("tag", 60);
        control.setPersistent("tag", true);

        CacheItem item = control.getCacheItem("tag");
        assertEquals(60, item.progress);
        assertEquals(CacheItem.DownloadStatus.DOWNLOADING, item.status);
        // setPersistent with true shows up as cached being true on the item.
        assertTrue(item.cached);
        assertEquals(List.of(CacheItem.DownloadStatus.QUEUED, CacheItem.DownloadStatus.DOWNLOADING), heard);
        assertEquals("QUEUED", broadcasts.await(AudioCacheService.BROADCAST_STATUS_CHANGE)
                .getStringExtra(AudioCacheService.EXTRA_STATUS));
        // An unknown key yields an empty path rather than null.
        assertEquals("", control.getFilePath("other"));
    }

    /**
     * This adds defaultCacheSize READY items under fresh keys. Together with the earlier download
     * that is one item more than that size, which the tests expect to evict the eldest item, the
     * downloaded song.
     */
    private void fillCache() {
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setStatus("tag" + i, CacheItem.DownloadStatus.READY);
        }
    }

    @Test
    public void aFullCacheDropsItsEldestItemAndFile() throws Exception {
        String uri = downloaded("song.mp3");
        File file = new File(service.getFilePath(uri));

        fillCache();

        assertEquals(file.getPath(), broadcasts.await(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(file.exists());
        assertFalse(service.hasItem(uri));
    }

    @Test
    public void aFileThatCannotBeDeletedIsReportedByPath() throws Exception {
        String uri = downloaded("song.mp3");
        File file = new File(service.getFilePath(uri));
        try {
            // Replacing the cached file with a non-empty directory of the same name makes
            // File.delete fail. Eviction must then report the path in an ERROR message while still
            // dropping the item.
            assertTrue(file.delete() && file.mkdir() && new File(file, "inside").createNewFile());

            fillCache();

            String message = broadcasts.await(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
            assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()), message);
            assertFalse(service.hasItem(uri));
        } finally {
            // The child is removed before the directory, since a non-empty directory cannot be
            // deleted.
            new File(file, "inside").delete();
            file.delete();
        }
    }
}
