/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * each started by an Intent from createLoadIntent, createExpandIntent or createSaveIntent. Results
 * go out as local broadcasts, and a loaded or expanded Playlist is kept in a static field that
 * getCurrentPlaylist returns and that expand and save start from, so an expand needs an earlier
 * load or expand to have set it. Each step writes a PlaylistStatus both to a volatile field and to
 * private shared preferences, so the static status helpers can read it through any context. A
 * cancel intent is acted on in onStartCommand on the main thread, which flags the running loader
 * or expander while the worker is still busy.
 */
package com.zalrara.jordandev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This is a service for loading, saving and expanding playlists.
 */
public class PlaylistManager extends IntentService {

    // Static member variables
    private static Playlist currentPlaylist = null;

    // Constants
    private static final String PREFIX = "com.zalrara.jordandev.Audioplayer_1606053666_898cadc6bf.PlaylistManager.";

    /**
     * Name of the private preferences file that holds only the status under PREF_STATUS;
     * readStatus and writeStatus both open it with MODE_PRIVATE.
     */
    private static final String PREFS_NAME = "com.zalrara.jordandev.Audioplayer_1606053666_898cadc6bf.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Public so other components can send it; onStartCommand acts on it as soon as it arrives,
     * before it reaches the worker queue.
     */
    public static final String
            ACTION_CANCEL_LOAD = PREFIX + "action.CANCEL";

    private static final String
            ACTION_LOAD = PREFIX + "action.LOAD",
            ACTION_EXPAND = PREFIX + "action.EXPAND",
            ACTION_SAVE = PREFIX + "action.SAVE";

    /**
     * FILENAME travels both in requests and in broadcasts, while PLAYLIST_ID and STATUS are only
     * put into outgoing broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.zalrara.jordandev.PlaylistManager.extra.FILENAME",
            EXTRA_PLAYLIST_ID = "com.zalrara.jordandev.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_STATUS = "com.zalrara.jordandev.PlaylistManager.extra.STATUS";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered within this app's process
     * get them; each carries CATEGORY_DEFAULT.
     */
    public static final String
            BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED",
            BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED",
            BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String
            EXTRA_FILES_RES_ID = "com.zalrara.jordandev.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.zalrara.jordandev.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.zalrara.jordandev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.zalrara.jordandev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = "com.zalrara.jordandev.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_MAX_AGE_MILLISECS = "com.zalrara.jordandev.PlaylistManager.extra.MAX_AGE_MILLISECS";


    // Member variables

    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * Loader and expander are written on the worker thread and read by onStartCommand and
     * onDestroy on the main thread, which is why both are volatile.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    private LocalBroadcastManager broadcaster;
    /**
     * Set only by a cancel intent and never cleared, so every later load or expand handled by this
     * service instance reports cancellation.
     */
    private volatile boolean cancelled = false;
    /**
     * Mirror of the stored status, read by broadcastError and onDestroy without touching
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // ======================= Static Methods =================================

    public static String getPrefix() {
        return PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads preferences on each call rather than the instance field, so callers need only a
     * ContextWrapper and get the last status written by any instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    // Sets the currently loaded playlist
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the playlist that later expand and save requests start from.
        PlaylistManager.currentPlaylist = playlist;

    }

    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                // Only names written by writeStatus, which stores status.name(), reach valueOf; a
                // missing key or null preferences give UNKNOWN.
                String statusName = prefs.getString(PREF_STATUS, defaultStatus.name());
                return PlaylistStatus.valueOf(statusName);
            }

        }

        return defaultStatus;

    }


    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Max age 0 turns off the staleness test in loadPlaylist, so a load from this intent
        // accepts a file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Appends the entries of four parallel string-array resources to the current playlist; with
     * saveAfterExpanding the result is then saved under filename.
     */
    static Intent createExpandIntent(Context context, String filename, int filesResId, int titlesResId,
                                     int descriptionsResId, int trackTypesResId, boolean saveAfterExpanding) {
        Intent intent = new Intent(ACTION_EXPAND, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);

        return intent;
    }

    /**
     * The save uses whatever the static current playlist holds when the worker reaches this
     * intent, not the playlist at the time the intent is built.
     */
    static Intent createSaveIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_SAVE, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        return intent;
    }


    /**
     * A null playlist, a null or empty filename or an IOException all end in ERROR_SAVING and an
     * error broadcast with the filename; success sets SAVED and broadcasts it.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean ok = false;

        if (playlist != null && (filename != null) && !"".equals(filename)) {

            // SAVING keeps onDestroy from marking this loader cancelled in the middle of a write.
            setStatus(PlaylistStatus.SAVING);

            // The loader field now holds this saving loader, so a cancel intent arriving now sets
            // its state to CANCELLED too.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    ok = true;
                } catch (IOException e) {

                    e.printStackTrace();

                }

            }

        }

        if (!ok) {

            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }


    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or unfinished; the
     * status tells which, except that a cancelled or unfinished load leaves the LOADING status set
     * by onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        PlaylistStatus error = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {
                // Time is taken before loading, so the age is measured against the start of the
                // request.
                long timeNowMillis = System.currentTimeMillis();
                loader.load(this, filename);


                // A playlist is built only when the loader was not cancelled and its state is
                // DONE; any other outcome leaves the result null.
                if (!loader.isCancelled() && (loader.state == Playlist.PlaylistLoader.LoaderState.DONE)) {

                    long age = (timeNowMillis - loader.savedTimeMillis);

                    // Example: maxAgeMillis 86,400,000 and a file saved 25 hours earlier give an
                    // age of 90,000,000, so the status is STALE and the result null; a negative
                    // age, a saved time later than now, is stale too, and maxAgeMillis of 0 or
                    // less skips the test.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {

                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent makes it
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);

                    }

                }

            } catch (FileNotFoundException e) {
                // A missing file is told apart from other read errors, though both return null.
                error = PlaylistStatus.NOT_FOUND;

            } catch (IOException e) {
                e.printStackTrace();
                error = PlaylistStatus.ERROR_LOADING;

            }

            if (error != null) {
                setStatus(error);
            }

        }

        return playlist;

    }

    /**
     * Stores the status in this service and in the shared preferences.
     */

    private void setStatus(PlaylistStatus status) {

        // The field is set first so that broadcastError, usually called right after, reports this
        // status.
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus right after sees the new value.
                editor.commit();
            }

        }
    }


    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }


    /**
     * Broadcasts an error with the current status and, if given, the filename and playlist id.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell which step failed, for example ERROR_SAVING or
        // CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }


    public PlaylistManager() {
        // Name given to the IntentService worker thread.
        super("PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here because onCreate runs before any intent reaches onHandleIntent, and every
        // branch there may broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread when the intent arrives, while onHandleIntent may still be busy
        // on the worker; the flags set here are what the load and expand paths check afterwards.
        if ((intent != null) && ACTION_CANCEL_LOAD.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // The cancel intent is still passed on and queued, so it also reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);

    }

    /**
     * Cancels a running loader (unless saving) and a running expander.
     */
    @Override
    public void onDestroy() {

        // A loader in ACTIVE or BUSY state is marked cancelled unless a save is running, so
        // destroying the service does not interrupt a write.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.state == Playlist.PlaylistLoader.LoaderState.ACTIVE
                || loader.state == Playlist.PlaylistLoader.LoaderState.BUSY)) {

            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpanderState.ACTIVE ||
                expander.state == Playlist.PlaylistExpander.ExpanderState.BUSY)) {
            expander.cancel();

        }

        super.onDestroy();
    }

    /**
     * Loads, expands or saves a playlist depending on the intent's action.
     */

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A load intent lacking the extra falls back to 86,400,000 ms, one day;
                // createLoadIntent always sets 0, which disables the age test.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if (filename != null && !"".equals(filename)) {

                    // loadPlaylist runs synchronously; the check after it sees any cancel flag set
                    // meanwhile, including an expander left cancelled by an earlier request, and a
                    // cancel then wins over a loaded playlist, which is dropped without becoming
                    // current.
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancelled while loading?
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {

                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set this before sending broadcast
                                PlaylistManager.currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcaster.sendBroadcast(broadcast);

                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, or LOADING when the loader stopped without reaching
                            // DONE.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);

                            broadcaster.sendBroadcast(broadcast);
                        }
                    }

                } else {
                    // A null or empty filename fails before any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }


            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Local copy of the static field, so the whole expand works on one playlist even
                // if the static changes meanwhile.
                Playlist currentPlaylist = PlaylistManager.currentPlaylist;
                String playlistId = null;
                Playlist playlist = null;

                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this test, so a save is attempted and then ends in
                    // ERROR_SAVING inside savePlaylist.
                    boolean saveAfterExpanding = (!"".equals(filename) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                    // The flag from an earlier cancel intent skips the expand, leaving playlist
                    // null for the checks below.
                    if (cancelled) {


                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);

                    } else {

                        if (currentPlaylist != null) {

                            Resources resources = getResources();

                            if (resources != null) {
                                // The expander is seeded with the current playlist's id,
                                // directory, source, descriptions, titles and track types before
                                // expand receives the four resource arrays.
                                expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.directory);

                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);


                                    expander.source = currentPlaylist.source;
                                    expander.descriptions = currentPlaylist.descriptions;
                                    expander.titles = currentPlaylist.titles;
                                    expander.trackTypes = currentPlaylist.trackTypes;


                                    // Runs on the worker; a cancel intent meanwhile calls
                                    // expander.cancel, which the isCancelled check below then
                                    // sees.
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                        // Leave before saving
                        return;
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService, the broadcast and the stored current playlist all get
                            // the expanded playlist.
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set this before sending broadcast
                                PlaylistManager.currentPlaylist = playlist;

                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcaster.sendBroadcast(broadcast);

                            }

                            // The save runs after the expanded playlist is already current and
                            // broadcast, and reports through its own SAVED or error broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }


                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // No current playlist means nothing to expand, so the error carries neither
                    // filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }


            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and treats a null current playlist as a save
                // error.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL_LOAD.equals(action)) {
                // Cancelling is handled in onStartCommand

            }
        }


    }

}
