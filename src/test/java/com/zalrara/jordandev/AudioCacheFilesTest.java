package com.zalrara.jordandev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Broadcasts broadcasts;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() {
        // The saver's error action is heard too, so a failing AudioCacheSaver shows up in await.
        broadcasts = new Broadcasts(AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED,
                AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_DOWNLOADED,
                "com.zalrara.jordandev.AudioCacheSaver.broadcast.ERROR");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        // Registering null under every name the tests use clears the static registry, so caches
        // from one test never reach the next.
        for (String name : new String[]{"one", "other", "main"}) {
            AudioCacheService.registerCache(name, null);
        }
    }

    /**
     * A new service in a new process: nothing is registered any more.
     */
    private AudioCacheService restarted() {
        // Clearing both the registry and the heard broadcasts makes the next await see only what
        // the new service sends.
        tearDown();
        broadcasts.received.clear();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        return controller.get();
    }

    @Test
    public void aSavedCacheIsFoundAgainWhenSelected() throws Exception {
        service.setStatus("tag", CacheItem.DownloadStatus.DOWNLOADED);
        service.setPersistent("tag", true);
        // The item is persistent and changed, so an only-if-changed save still writes the file.
        controller.withIntent(new Intent(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "one")
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true)).startCommand(0, 1);
        assertEquals("one", broadcasts.await(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));

        AudioCacheService fresh = restarted();
        // Nothing survives in memory, so isCached turning true below can only come from reading
        // file "one".
        assertFalse(fresh.isCached("tag"));
        fresh.selectCache("one", false);

        assertEquals("one", broadcasts.await(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(fresh.isCached("tag"));
    }

    @Test
    public void aChangeMadeWhileSavingIsSavedAgain() throws Exception {
        service.setStatus("tag", CacheItem.DownloadStatus.READY);
        service.save("one");
        // The short pause makes the status change fall after the save has begun, so that save does
        // not cover it.
        Thread.sleep(2);
        service.setStatus("tag", CacheItem.DownloadStatus.DOWNLOADED);
        broadcasts.await(AudioCacheService.BROADCAST_SAVED);

        // The change came after the last save started, so an only-if-changed save must start
        // AudioCacheSaver again.
        controller.withIntent(new Intent(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "one")
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true)).startCommand(0, 2);
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void loadingAMissingFileIsAnError() throws Exception {
        controller.withIntent(new Intent(AudioCacheService.ACTION_LOAD_CACHE)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "missing")).startCommand(0, 1);
        broadcasts.await(AudioCacheService.BROADCAST_ERROR);
    }

    @Test
    public void savingANameWithNoCacheIsAnError() throws Exception {
        app.startService(new Intent(app, AudioCacheSaver.class).putExtra(AudioCacheService.EXTRA_FILENAME, "none"));
        assertEquals("none", broadcasts.await("com.zalrara.jordandev.AudioCacheSaver.broadcast.ERROR")
                .getStringExtra(AudioCacheService.EXTRA_FILENAME));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileIntoTheCurrentCache() throws Exception {
        service.setPersistent("other tag", true);
        service.save("other");
        broadcasts.await(AudioCacheService.BROADCAST_SAVED);
        service = restarted();
        service.selectCache("main", false);
        // "main" has no file yet, so selecting it reports an error but still makes it the current
        // cache, as the later getCache("main") check relies on.
        broadcasts.await(AudioCacheService.BROADCAST_ERROR);
        service.setPersistent("main tag", true);

        // Merge-and-delete adds the items of "other" to the current cache instead of replacing it,
        // then unregisters "other" and removes its file.
        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "other")
                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true));

        assertEquals("other", broadcasts.await(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(service.isCached("main tag"));
        assertTrue(service.isCached("other tag"));
        assertTrue(AudioCacheService.getCache("main").isCached("other tag"));
        assertNull(AudioCacheService.getCache("other"));
        // The file is removed after the loaded broadcast, so poll for up to 1000 × 10 ms = 10 s
        // before failing.
        for (int wait = 0; wait < 1000 && app.getFileStreamPath("other").exists(); wait++) {
            Thread.sleep(10);
        }
        assertFalse(app.getFileStreamPath("other").exists());
    }

    @Test
    public void aDownloadForAnotherCacheIsRecordedInItsFile() throws Exception {
        HttpServer server = AudioCacheServiceTest.startServer();
        try {
            service.selectCache("one", false);
            // "one" has no file, so this errors, yet "one" stays current while the download below
            // starts.
            broadcasts.await(AudioCacheService.BROADCAST_ERROR);
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
            service.startDownload(uri);
            // Switching caches before the download ends: its result must go into file "one", not
            // into "main".
            service.selectCache("main", false);

            assertEquals(uri, broadcasts.await(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
            assertFalse(service.hasItem(uri));
            CacheItem recorded = AudioCacheLoader.read(app, "one").getItem(uri);
            assertTrue(recorded.cached);
            assertEquals(CacheItem.DownloadStatus.DOWNLOADED, recorded.status);
        } finally {
            server.stop(0);
        }
    }
}
