package com.zalrara.jordandev;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: mvn test -Dtest=Example -Durl=http://host/song.mp3
 * Starts AudioCacheService and downloads the URL into the cache, then has PlaylistManager expand a
 * new, empty playlist with the shipped string arrays, save it and load it back. Robolectric is the
 * Android host: each service that the code starts is handed to it, and each broadcast is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Playlist broadcast actions are the prefix, then "broadcast.", then the name.
        String playlists = PlaylistManager.getPrefix() + "broadcast.";
        Broadcasts broadcasts = new Broadcasts(AudioCacheService.BROADCAST_DOWNLOADING,
                AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
                AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_STATUS_CHANGE,
                playlists + "PLAYLIST_EXPANDED", playlists + "PLAYLIST_SAVED", playlists + "PLAYLIST_LOADED",
                playlists + "PLAYLIST_NOT_LOADED", playlists + "ERROR");
        // Ten minutes, since the download is real network traffic.
        broadcasts.timeoutMillis = 600000;
        try {
            // The component must be explicit so Broadcasts can resolve the service class. Without
            // -Durl the extra is null.
            app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                    .putExtra(AudioCacheService.EXTRA_FROM_URI, System.getProperty("url")));
            // Either outcome ends the wait. An error does not fail the run, and the playlist steps
            // still follow.
            broadcasts.await(AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ERROR);

            // Sets a new, empty playlist as current for the expansion to work from.
            PlaylistManager.setCurrentPlaylist(
                    new Playlist.PlaylistExpander("example", app.getFilesDir().getPath()).build());
            app.startService(PlaylistManager.createExpandIntent(app, "example",
                    R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions,
                    R.array.playlist_track_types, true));
            // With the last argument true, the expansion ends by saving, so PLAYLIST_SAVED marks
            // it done.
            broadcasts.await(playlists + "PLAYLIST_SAVED", playlists + "ERROR");
            app.startService(PlaylistManager.createLoadIntent(app, "example"));
            broadcasts.await(playlists + "PLAYLIST_LOADED", playlists + "PLAYLIST_NOT_LOADED");
        } finally {
            // Printed in finally, so the broadcasts show even when an await times out.
            for (Intent intent : broadcasts.received) {
                System.out.println(intent.getAction() + " " + intent.getExtras());
            }
        }
    }
}
