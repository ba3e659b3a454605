/*
 * Robolectric tests of PlaylistManager's load, save, expand and cancel commands and of its
 * stored-status readers. Each test builds the service with a command intent and waits through
 * Broadcasts for the PREFIX-based broadcast the command ends with. It then checks the current
 * playlist, the saved file read back through PlaylistLoader, and the stored PlaylistStatus. The
 * current playlist is static shared state, so setUp clears it before each test.
 */
package com.zalrara.jordandev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every broadcast action awaited here is PREFIX followed by broadcast. and a name.
     */
    private static final String PREFIX = PlaylistManager.getPrefix();

    private final Application app = RuntimeEnvironment.getApplication();
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        broadcasts = new Broadcasts(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.ERROR");
        // This clears the static current playlist so that one test's playlist cannot leak into the
        // next.
        PlaylistManager.setCurrentPlaylist(null);
    }

    private ServiceController<PlaylistManager> start(Intent intent) {
        // This builds a fresh service with the intent, runs onCreate and one onStartCommand with
        // start id 1, and returns the controller so a test can send further commands to the same
        // instance.
        return Robolectric.buildService(PlaylistManager.class, intent).create().startCommand(0, 1);
    }

    /**
     * The four lists each hold entries copies of the string entry.
     */
    private static Playlist playlist(String id, int entries) {
        String[] values = new String[entries];
        Arrays.fill(values, "entry");
        return new Playlist.PlaylistExpander(id, "music").expand(values, values, values, values).build();
    }

    /**
     * This waits for the named broadcast and returns its EXTRA_STATUS string.
     */
    private String status(String broadcast) throws Exception {
        return broadcasts.await(PREFIX + "broadcast." + broadcast)
                .getStringExtra(PlaylistManager.EXTRA_STATUS);
    }

    @Test
    public void loadingASavedPlaylistMakesItCurrent() throws Exception {
        // The file is named list but the playlist's id is saved, and the LOADED broadcast reports
        // the id.
        new Playlist.PlaylistLoader(playlist("saved", 2)).save(app, "list");

        start(PlaylistManager.createLoadIntent(app, "list"));

        assertEquals("saved", broadcasts.await(PREFIX + "broadcast.PLAYLIST_LOADED")
                .getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist current = PlaylistManager.getCurrentPlaylist();
        assertEquals("saved", current.id);
        assertEquals(2, current.source.size());
        // A completed load leaves FRESH as the stored status.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
    }

    @Test
    public void expandingAppendsTheShippedEntriesAndSaves() throws Exception {
        Playlist empty = new Playlist.PlaylistExpander("mine", "music").build();
        // empty is checked at the end to still be empty, so expanding installs a new playlist
        // rather than filling this instance.
        PlaylistManager.setCurrentPlaylist(empty);

        start(PlaylistManager.createExpandIntent(app, "mine",
                R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions,
                R.array.playlist_track_types, true));

        broadcasts.await(PREFIX + "broadcast.PLAYLIST_EXPANDED");
        broadcasts.await(PREFIX + "broadcast.PLAYLIST_SAVED");
        Playlist current = PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles)), current.titles);
        assertEquals(3, current.trackTypes.size());
        // The expanded source is also found on AudioService's static playlist.
        assertEquals(current.source, AudioService.playlist.source);
        assertTrue(empty.source.isEmpty());
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.load(app, "mine");
        // Reading the file back gives the same source, so expanding with the last flag true also
        // saved under the name mine.
        assertEquals(current.source, new Playlist(saved, app).source);
    }

    @Test
    public void savingWritesTheCurrentPlaylist() throws Exception {
        PlaylistManager.setCurrentPlaylist(playlist("current", 3));

        start(PlaylistManager.createSaveIntent(app, "list"));

        assertEquals("list", broadcasts.await(PREFIX + "broadcast.PLAYLIST_SAVED")
                .getStringExtra(PlaylistManager.EXTRA_FILENAME));
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.load(app, "list");
        Playlist read = new Playlist(saved, app);
        assertEquals("current", read.id);
        assertEquals(3, read.descriptions.size());
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelStopsARunningLoad() throws Exception {
        // 200000 entries keep the load running when ACTION_CANCEL_LOAD reaches the same instance
        // with start id 2. The load then ends in ERROR with CANCELLED_LOADING and leaves no
        // current playlist.
        new Playlist.PlaylistLoader(playlist("long", 200000)).save(app, "long");

        start(PlaylistManager.createLoadIntent(app, "long"))
                .withIntent(new Intent(PlaylistManager.ACTION_CANCEL_LOAD))
                .startCommand(0, 2);

        assertEquals("CANCELLED_LOADING", status("ERROR"));
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void statusReadersReportTheStoredStatus() throws Exception {
        PlaylistManager.setCurrentPlaylist(playlist("current", 1));
        start(PlaylistManager.createSaveIntent(app, "list"));
        broadcasts.await(PREFIX + "broadcast.PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(app));
        assertFalse(PlaylistManager.isSavingOrExpanding(app));

        // Worked table: EXPANDING counts for all three readers, LOADING only for
        // loading-or-expanding, and SAVING only for saving-or-expanding.
        List<PlaylistStatus> stored = Arrays.asList(PlaylistStatus.EXPANDING, PlaylistStatus.LOADING, PlaylistStatus.SAVING);
        List<List<Boolean>> expected = Arrays.asList(Arrays.asList(true, true, true),
                Arrays.asList(false, true, false), Arrays.asList(false, false, true));
        for (int i = 0; i < stored.size(); i++) {
            // The STATUS key is written straight into the preferences the readers consult, using
            // commit, which writes synchronously before the readers run.
            app.getSharedPreferences("com.zalrara.jordandev.Audioplayer_1606053666_898cadc6bf.PlaylistManager", 0)
                    .edit().putString("STATUS", stored.get(i).name()).commit();
            assertEquals(expected.get(i), Arrays.asList(
                    PlaylistManager.isExpanding(app),
                    PlaylistManager.isLoadingOrExpanding(app),
                    PlaylistManager.isSavingOrExpanding(app)));
        }
    }

    @Test
    public void loadErrorsAreBroadcast() throws Exception {
        // A missing name gives PLAYLIST_NOT_LOADED with NOT_FOUND.
        start(PlaylistManager.createLoadIntent(app, "missing"));
        assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));

        // An empty name gives ERROR with ERROR_LOADING instead.
        start(PlaylistManager.createLoadIntent(app, ""));
        assertEquals("ERROR_LOADING", status("ERROR"));
    }

    @Test
    public void expandingOrSavingNothingIsAnError() throws Exception {
        // There is no current playlist here, as setUp leaves none, and expanding with the last
        // flag false ends in ERROR_EXPANDING.
        start(PlaylistManager.createExpandIntent(app, "mine",
                R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions,
                R.array.playlist_track_types, false));
        assertEquals("ERROR_EXPANDING", status("ERROR"));
        // Clearing received keeps the first ERROR broadcast from answering the next await.
        broadcasts.received.clear();

        // Saving with no current playlist ends in ERROR with ERROR_SAVING.
        start(PlaylistManager.createSaveIntent(app, "mine"));
        assertEquals("ERROR_SAVING", status("ERROR"));
    }
}
