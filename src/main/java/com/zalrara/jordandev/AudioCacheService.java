/*
 * Keeps one in-memory AudioCacheMap, chosen by a cache filename, and runs downloading, saving and
 * loading by starting FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater with
 * intents. Four inner receivers take their local broadcasts and re-announce the outcomes as this
 * service's own local broadcasts. download() marks a key QUEUED, starts the downloader and adds
 * the key to pendingUris. The receivers update item status, drop the key from pendingUris and
 * lower activeDownloads; at zero, unsaved changes are saved and the foreground notification is
 * removed. State shared by all of them: currentCache, currentFilename, the pending set, the
 * loading and saving names, and the change and save timestamps. onCreate must run first, since it
 * sets broadcastManager and registers the receivers.
 */
package com.zalrara.jordandev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Each download() call raises this count by one. DOWNLOADED, CANCELLED and ERROR replies for a
     * pending key lower it, and so does a download() call that starts no download. At zero it is
     * clamped, unsaved changes are saved and the foreground notification is removed.
     */
    private int activeDownloads;
    /**
     * Name of the cache file behind currentCache, set by selectCache. It is the default name for
     * save and load actions and is put on download intents, so that downloader replies can be
     * matched to this cache. While it is empty, save and load requests that use it do nothing,
     * because startSaving and loadCache need a non-empty name.
     */
    String currentFilename = "";
    @Nullable
    private static Map<String, AudioCacheMap> caches;
    @NonNull
    LocalBroadcastManager broadcastManager;
    @Nullable
    private NotificationManager notificationManager;
    @Nullable
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys with a download in flight. Each removal site resets it to null when it becomes empty,
     * so a null set means nothing is pending, and isPending checks for null first.
     */
    @Nullable
    private Set<String> pendingUris;
    /**
     * Name of the load in progress. loadCache will not start a second load for the same name. Any
     * loader reply for this name clears it, except FILE_NOT_FOUND with the merge flag.
     */
    @Nullable
    private String loadingFilename;
    /**
     * Name of the save in progress. Saver replies for any other name are ignored, and every
     * handled reply clears it so the same name can be saved again.
     */
    @Nullable
    private String savingFilename;
    /**
     * Name of a load that waits for the running save to finish. Each saver reply loads it if it is
     * non-empty, and loadCache clears it when that name is loaded directly.
     */
    private String queuedFilename = "";
    /**
     * Compared with lastChangeTime by hasUnsavedChanges; only a SAVED reply for savingFilename
     * moves it forward.
     */
    private long lastSaveTime;
    /**
     * Set by every status change that statusCallback reports and after each load or merge, so any
     * of these makes the cache count as unsaved.
     */
    private long lastChangeTime;
    /**
     * When the running save started; SAVED makes it lastSaveTime, so later changes stay unsaved.
     */
    private long savingStartTime;
    @Nullable
    private FileDownloaderReceiver downloaderReceiver;
    @Nullable
    private AudioCacheSaverReceiver saverReceiver;
    @Nullable
    private AudioCacheLoaderReceiver loaderReceiver;
    @Nullable
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * The one outside listener. statusCallback calls it after the status broadcast has been sent.
     */
    private AudioCacheControl.StatusListener statusListener;

    /**
     * Given to every map this service creates or adopts. Each entry that the map removes is
     * reported as a DELETED broadcast, or as an error broadcast carrying a message with the file
     * path when the file could not be removed.
     */
    private AudioCacheMap.RemovalListener removalListener = new AudioCacheMap.RemovalListener() {
        @Override
        public final void onRemoved(String key, String filepath, boolean removed) {
            if (removed) {
                broadcastDeleted(key, filepath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filepath));
            }
        }
    };
    /**
     * Built while fields are initialised, before onCreate runs; onCreate attaches statusCallback
     * to it, which this initialiser does not do.
     */
    AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), removalListener);
    /**
     * Status changes from the current map flow through here: the change time is recorded, then
     * STATUS_CHANGE is broadcast with the status enum name and the key, then the outside listener
     * is told.
     */
    private AudioCacheControl.StatusListener statusCallback = new AudioCacheControl.StatusListener() {
        @Override
        public final void onStatusChanged(String fileUriOrContentTag, CacheItem.DownloadStatus downloadStatus) {
            lastChangeTime = System.currentTimeMillis();
            broadcastManager.sendBroadcast(new Intent()
                    .setAction(AudioCacheService.BROADCAST_STATUS_CHANGE)
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(AudioCacheService.EXTRA_STATUS, downloadStatus.name())
                    .putExtra(AudioCacheService.EXTRA_FILE, fileUriOrContentTag));
            if (statusListener !=null) {
                statusListener.onStatusChanged(fileUriOrContentTag, downloadStatus);
            }
        }
    };

    /**
     * Size argument given to each AudioCacheMap that this service creates.
     */
    static int defaultCacheSize() { return 1024; }

    /**
     * Counts one more download, then posts or replaces the foreground notification under a fixed
     * id. PROGRESS updates later call notify with the same id, which changes this notification in
     * place.
     */
    private void showForeground(@NonNull Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty filename is ignored. A null cache removes the entry for that name, and any
     * other cache replaces the one registered under the name.
     */
    public static void registerCache(@Nullable String filename, @Nullable AudioCacheMap cache) {
        if (filename !=null && filename.length()>0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache !=null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Stores the boolean true under the key "notfound_" plus the filename in the private
     * preferences file "AudioCacheService"; for "a.cache" the key is "notfound_a.cache". apply()
     * writes the change in the background.
     */
    private static void markNotFound(@NonNull Context context, @Nullable String filename) {
        if (filename !=null && filename.length()>0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings !=null) {
                SharedPreferences.Editor settingsEdit = settings.edit();
                if (settingsEdit !=null) {
                    settingsEdit.putBoolean("notfound_"+filename, true);
                    settingsEdit.apply();
                }
            }
        }
    }

    /**
     * Starts nothing for an empty name or a null cache, or when that name is already being saved,
     * so a second save of one file cannot start while the first is running. The start time is
     * recorded for the SAVED handler.
     */
    private void startSaving(@Nullable String filename, @Nullable AudioCacheMap cache) {
        if (filename !=null && filename.length()>0 && cache !=null && !filename.equals(savingFilename)) {
            Intent savingIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            AudioCacheService.registerCache(filename, cache);
            savingIntent.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(AudioCacheService.this, savingIntent);
        }
    }

    @Nullable
    public static AudioCacheMap getCache(@Nullable String filename) {
        // Returns null for an empty name, before any registration, or when nothing is registered
        // under the name.
        return (filename !=null && filename.length()>0 && caches !=null)
                ? caches.get(filename) : null;
    }

    /**
     * Saves only currentCache under currentFilename. It is called when the download count reaches
     * zero and on destroy.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, currentCache);
        }
    }

    /**
     * Sent by download() when a cached key's file is already on disk, instead of starting a
     * download.
     */
    private void broadcastAlreadyInCache(@Nullable String indexKey,
                                           @Nullable String cachedItemPath) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction(BROADCAST_ALREADY_IN_CACHE)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FROM_URI, indexKey)
                .putExtra(EXTRA_TO_PATH, cachedItemPath));
    }

    /**
     * Strict comparison: a change at time 1000 after a save that started at 900 gives 1000 > 900,
     * so the cache counts as unsaved. When both times are equal, the cache counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and then reused. Each caller changes its content text or progress on the same
     * builder, so values set earlier stay unless they are set again, which is why download()
     * resets the text to an empty string.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder==null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet ignores duplicates, so adding a key that is already pending has no effect.
     */
    private void addPending(String uri) {
        if (pendingUris ==null) {
            pendingUris = new ArraySet<>();
        }
        pendingUris.add(uri);
    }

    /**
     * Always saves currentCache, even when filename is not currentFilename, so the current entries
     * are written under that other name.
     */
    final void save(@Nullable String filename) {
        startSaving(filename, currentCache);
    }

    @Override
    public final void setStatusListener(@Nullable AudioCacheControl.StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    @Override
    public final void setProgress(@Nullable String key, int progressPercentage) {
        // All of the item setters do nothing once onDestroy has cleared currentCache. Status
        // changes made here reach statusCallback and mark the cache unsaved.
        if (currentCache !=null) {
            currentCache.setProgress(key, progressPercentage);
        }
    }

    @Override
    public final void setProgressWithStatus(@Nullable String key,
                                      int progressPercentage, CacheItem.DownloadStatus status) {
        if (currentCache !=null) {
            currentCache.setProgressAndStatus(key, progressPercentage, status);
        }
    }

    @Override
    public final void setStatus(@Nullable String key, CacheItem.DownloadStatus status) {
        if (currentCache !=null) {
            currentCache.setStatus(key, status);
        }
    }

    final void broadcastDownloaded(@Nullable String indexKey,
                                       @Nullable String cachedItemPath) {
        // Announces a finished download. The FileDownloader and AudioCacheUpdater reply handlers
        // send it with the key and the path of the file.
        broadcastManager.sendBroadcast(new Intent()
                .setAction(BROADCAST_DOWNLOADED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FROM_URI, indexKey)
                .putExtra(EXTRA_TO_PATH, cachedItemPath));
    }

    /**
     * If no cache is registered under filename, it starts from a new empty cache, registers it and
     * loads the file asynchronously. Otherwise it adopts the registered cache and rewires both
     * listeners to this service. With mergeAndDelete, the previous cache's entries are merged
     * into the adopted one first, and the same instance is never merged into itself.
     */
    final void selectCache(@Nullable String filename, boolean mergeAndDelete) {
        AudioCacheMap newCache = getCache(filename);
        // No map is registered under this name: the service switches to a fresh empty map at once,
        // and the entries arrive only when the asynchronous load replies.
        if ((newCache ==null)) {
            currentCache = new AudioCacheMap(defaultCacheSize(), removalListener);
            currentCache.statusListener = statusCallback;
            AudioCacheService.registerCache(filename, currentCache);
            loadCache(filename);
        } else {
            // An adopted map may have been built elsewhere, so its listeners are pointed at this
            // service before it becomes current.
            newCache.removalListener = removalListener;
            newCache.statusListener = statusCallback;
            if (mergeAndDelete && currentCache !=null && newCache !=currentCache) {
                newCache.mergeFrom(currentCache);
            }
            currentCache = newCache;
        }
        // Set last, so currentFilename always names the map chosen above, even for a null or empty
        // filename.
        currentFilename = filename;
    }

    /**
     * Returns true if the key is already pending, already cached with an existing file, or handed
     * to FileDownloader. It returns false for an empty key or when there is no network. The
     * notification is shown, and activeDownloads raised, before these checks; a call that starts no
     * download lowers the count again.
     */
    public final boolean download(@Nullable String fileUriOrContentTag,
                                boolean overwrite, boolean autoplay, @Nullable PendingIntent autoplayIntent) {
        boolean acceptable = false;
        // A repeated request for a pending key returns before the count is raised, so it neither
        // raises nor lowers activeDownloads.
        if (isPending(fileUriOrContentTag)) {
            return true;
        }
        // The count is raised and the notification shown before any checks, so every path below
        // must give the count back unless the key ends up pending.
        showForeground(getNotificationBuilder()
                .setContentText("")
                .build());
        if (currentCache !=null  && fileUriOrContentTag !=null && fileUriOrContentTag.length()>0) {
            // Only a key that is cached, with overwrite off, is checked on disk here. Every other
            // case keeps acceptable false and goes on to the network branch.
            if ((overwrite || !currentCache.isCached(fileUriOrContentTag))) {
            } else {
                String existingPath = currentCache.getFilePath(fileUriOrContentTag);
                // If the cached entry's file is missing, acceptable stays false and the key is
                // downloaded again below.
                if (new File (existingPath).exists()) {
                    currentCache.setStatus(fileUriOrContentTag, CacheItem.DownloadStatus.READY);
                    broadcastAlreadyInCache(fileUriOrContentTag, existingPath);
                    acceptable = true;
                }
            }
            if (!acceptable) {
                // Without a network, acceptable stays false and the key is not made pending, so
                // the check after this block undoes the count.
                if (NetworkChecker.isAvailable()) {
                    acceptable = true;
                    currentCache.setStatus(fileUriOrContentTag, CacheItem.DownloadStatus.QUEUED);
                    // Makes sure the cache directory exists before a new path inside it is handed
                    // to the downloader.
                    new File(currentCache.getDirectory()).mkdirs();
                    // The new path is stored in the map first, so the TO_PATH sent below is the
                    // same path that the map now holds for this key.
                    String partialPath = currentCache.newFilePath(fileUriOrContentTag);
                    currentCache.setFilePath(fileUriOrContentTag, partialPath);
                    Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                    downloadIntent.putExtra(EXTRA_FROM_URI, fileUriOrContentTag);
                    downloadIntent.putExtra(EXTRA_TO_PATH, currentCache.getFilePath(fileUriOrContentTag));
                    downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                    downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    // Tags the request with the current cache filename. FileDownloaderReceiver
                    // compares this tag with currentFilename to decide whether the reply belongs
                    // to this cache.
                    downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                    downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    if (autoplayIntent !=null) {
                        downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                    }
                    // The downloader is always told not to overwrite. The overwrite argument only
                    // decides whether a cached copy is skipped above.
                    downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    // Passes text/html as the one unacceptable MIME type to FileDownloader.
                    unacceptableMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                    startService(downloadIntent);
                    // Added only after the intent has been sent; from here the reply handlers give
                    // the count back when this key finishes, is cancelled or fails.
                    addPending(fileUriOrContentTag);
                }
            }
        }
        // Example: the count is 0, and a call finds the file already cached. The count becomes 1
        // at the notification and goes back to 0 here. Setting READY changed the change time, so
        // the cache is saved and the notification removed.
        if (!isPending(fileUriOrContentTag)) {
            --activeDownloads;
            if (activeDownloads<=0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
            }
        }
        return acceptable;
    }

    @Override
    @Nullable
    public final String getCacheDirectory() {
        // Returns an empty string when there is no current map.
        return (currentCache !=null) ? currentCache.getDirectory() : "";
    }

    final void loadCache(String filename) {
        // Ignores an empty name and a name whose load is already running. Only one load name is
        // tracked, so starting a different name replaces the tracked one.
        if (filename!=null && filename.length()>0 && !filename.equals(loadingFilename)) {
            Intent loadingIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loadingIntent.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(loadingIntent);
            // A queued load for this name is now running, so the saver replies will not start it a
            // second time.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    final void broadcastDeleted(@Nullable String indexKey, @Nullable String cachedItemPath) {
        // Sent both for entries that the map removes through removalListener and for files removed
        // by deleteFromCache.
        broadcastManager.sendBroadcast(new Intent()
                .setAction(BROADCAST_DELETED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FROM_URI, indexKey)
                .putExtra(EXTRA_TO_PATH, cachedItemPath));
    }

    @Override
    public final void setPersistent(@Nullable String key, boolean persistent) {
        if (currentCache !=null) {
            currentCache.setCached(key, persistent);
        }
    }

    final void broadcastError() {
        // Error broadcast with an empty EXTRA_FILE and no message extra. It is used for saver and
        // loader failures and for download errors that carry no message.
        broadcastManager.sendBroadcast(new Intent()
                .setAction(BROADCAST_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILE, ""));
    }

    final void broadcastErrorMessage(@Nullable String file, @Nullable String errorMessage) {
        // Error broadcast that carries the key or file it concerns together with a readable
        // message.
        broadcastManager.sendBroadcast(new Intent()
                .setAction(BROADCAST_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_ERROR_MESSAGE, errorMessage)
                .putExtra(EXTRA_FILE, file));
    }

    final boolean isPending(@Nullable String fileUriOrContentTag) {
        // False for a null key or when nothing is pending.
        return (pendingUris != null && fileUriOrContentTag != null
                && pendingUris.contains(fileUriOrContentTag));
    }

    @Override
    public final boolean startDownload(@Nullable String fileUriOrContentTag) {
        // Plain download: no overwrite and no autoplay, with the same return value as download().
        return download(fileUriOrContentTag, false, false, null);
    }

    @Override
    public final boolean deleteFromCache(final @Nullable String filename) {
        // Returns true for any key that the current map holds as cached, even with an empty path,
        // and before the asynchronous delete has finished. The result says that the request was
        // taken, not that a file was removed.
        boolean fileDeleted = false;
        if (currentCache !=null && filename !=null && filename.length()>0) {
            if (currentCache.isCached(filename)) {
                final String cachedItemPath = currentCache.getFilePath(filename);
                if (cachedItemPath !=null && cachedItemPath.length()>0) {
                    if (new File(cachedItemPath).exists()) {
                        // Deletion runs asynchronously. The callback updates currentCache as it is
                        // when the callback fires, which may differ if another cache was selected
                        // meanwhile, and is null once the service is destroyed.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleted(boolean deleted) {
                                if (deleted) {
                                    if (currentCache !=null) {
                                        currentCache.setCached(filename, false);
                                        currentCache.setStatus(filename, CacheItem.DownloadStatus.READY);
                                    }
                                    broadcastDeleted(filename, cachedItemPath);
                                } else {
                                    broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, cachedItemPath));
                                }
                            }}).execute(cachedItemPath);
                    } else {
                        // The file is already gone, so the entry is only marked uncached and
                        // READY, and no DELETED broadcast is sent.
                        currentCache.setCached(filename, false);
                        currentCache.setStatus(filename, CacheItem.DownloadStatus.READY);
                    }
                    fileDeleted = true;
                }
                fileDeleted = true;
            }
        }
        return fileDeleted;
    }

    @Nullable
    @Override
    public final CacheItem getCacheItem(@Nullable String fileUriOrContentTag) {
        // Gives CacheItem.empty() instead of null when there is no current map.
        return (currentCache !=null) ? currentCache.getItem(fileUriOrContentTag) : CacheItem.empty();
    }

    public final boolean hasItem(@Nullable String fileUriOrContentTag) {
        // Both lookups return false rather than failing when there is no current map.
        return (currentCache !=null) ? currentCache.hasItem(fileUriOrContentTag) : false;
    }

    public final boolean isCached(@Nullable String fileUriOrContentTag) {
        return (currentCache !=null) ? currentCache.isCached(fileUriOrContentTag) : false;
    }

    @Nullable
    @Override
    public final String getFilePath(@Nullable String fileUriOrContentTag) {
        // Both path lookups return an empty string when there is no current map.
        return (currentCache !=null) ? currentCache.getFilePath(fileUriOrContentTag) : "";
    }

    @Nullable
    @Override
    public final String getPartialPath(@Nullable String key) {
        return (currentCache !=null) ? currentCache.getPartialPath(key) : "";
    }

    final void broadcastLoaded(@Nullable String filename) {
        // Sent when a load has been taken into the current cache, and after a merge with the
        // merged file's name.
        broadcastManager.sendBroadcast(new Intent()
                .setAction(BROADCAST_LOADED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, filename));
    }

    final void broadcastCancelled(@Nullable String filename) {
        // Sent when a running save or load was cancelled, carrying that cache file's name.
        broadcastManager.sendBroadcast(new Intent()
                .setAction(BROADCAST_CANCELLED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, filename));
    }

    /**
     * Handles FileDownloader replies. A reply is applied to currentCache when its cache filename
     * is currentFilename or when the current map already holds the key. DOWNLOADED replies tagged
     * with another filename are also passed to AudioCacheUpdater, and both paths can run for one
     * reply.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // True only when the reply is tagged with the current cache's filename. A missing tag
            // counts as another file.
            final boolean audioCacheFilename = (filename !=null)
                    && (filename.equals(currentFilename));
            if ("com.zalrara.jordandev.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri !=null && uri.length()>0) {
                    if (audioCacheFilename || currentCache.hasItem(uri)) {
                        final String filepath = intent.getStringExtra(EXTRA_TO_PATH);
                        currentCache.setStatus(uri, CacheItem.DownloadStatus.DOWNLOADING);
                        // Marks the key pending even if it was not started through download();
                        // adding a key that is already pending changes nothing.
                        addPending(uri);
                        broadcastManager.sendBroadcast(new Intent()
                                .setAction(AudioCacheService.BROADCAST_DOWNLOADING)
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra(EXTRA_FROM_URI, uri)
                                .putExtra(EXTRA_TO_PATH, filepath));
                    }
                }
            }
            if ("com.zalrara.jordandev.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri !=null && uri.length()>0) {
                    if (audioCacheFilename || currentCache.hasItem(uri)) {
                        final String filepath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The cached flag is set before the status, so that anything reacting to
                        // the DOWNLOADED status change sees an item that is already cached.
                        currentCache.setCached(uri, true);
                        currentCache.setStatus(uri, CacheItem.DownloadStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            // Autoplay uses the PendingIntent passed through the download intent.
                            // If it was cancelled, the send fails and the error is ignored.
                            PendingIntent intentPendingAutoplay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (intentPendingAutoplay !=null) {
                                try {
                                    intentPendingAutoplay.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the key is removed. A reply tagged with the current filename
                        // counts as pending even when its key is not in the set, so it still
                        // lowers the count.
                        boolean pending = audioCacheFilename || isPending(uri);
                        if (pendingUris !=null) {
                            pendingUris.remove(uri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        broadcastDownloaded(uri, filepath);
                        if (pending) {
                            // Example: two downloads are running, so the count is 2. The first
                            // DOWNLOADED reply makes it 1 and the notification stays. The second
                            // makes it 0, saves changes and removes the notification.
                            --activeDownloads;
                            if (activeDownloads<=0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to another cache file: let the updater record it there
                    if (!audioCacheFilename) {
                        final String filepath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Hands the result to AudioCacheUpdater only when the cache filename, key
                        // and path are all non-empty.
                        if (filename !=null && filename.length()>0
                                && uri !=null && uri.length()>0
                                && filepath !=null && filepath.length()>0) {
                            Intent updatingIntent = new Intent("com.zalrara.jordandev.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if(intent !=null) {
                                // Copies every extra of the downloader reply, autoplay ones
                                // included, before the filename, key and path extras are set
                                // explicitly.
                                updatingIntent.putExtras(intent.getExtras());
                            }
                            updatingIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            updatingIntent.putExtra(EXTRA_KEY, uri);
                            updatingIntent.putExtra(EXTRA_PATH, filepath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updatingIntent);
                        }
                    }
                }
            }
            if ("com.zalrara.jordandev.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri !=null && uri.length()>0) {
                    if (audioCacheFilename || currentCache.hasItem(uri)) {
                        // Received and total byte counts; a missing extra reads as 0.
                        long recv = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0L);
                        long full = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0L);
                        String displayName = "";
                        String filepath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filepath !=null) {
                            displayName = filepath;
                            // Shows only the last path segment, split at '/' or else at '\';
                            // "/x/y/song.mp3" becomes "song.mp3", and a path with neither
                            // separator is shown whole.
                            int separatorPos = filepath.lastIndexOf('/');
                            if (separatorPos<0) {
                                separatorPos = filepath.lastIndexOf('\\');
                            }
                            if (separatorPos>=0) {
                                displayName = filepath.substring(separatorPos+1);
                            }
                        }
                        // setProgress takes the maximum first and then the current value, so the
                        // total comes before the received count. false asks for a bar that shows
                        // the actual progress.
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int)full, (int)recv, false)
                                .build();
                        // Uses the foreground notification's id, so the running notification is
                        // updated in place rather than a second one appearing.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.zalrara.jordandev.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri !=null && uri.length()>0) {
                    if (audioCacheFilename || currentCache.hasItem(uri)) {
                        // Cancelling sends no broadcast of its own; listeners learn of it through
                        // the STATUS_CHANGE that this status update causes.
                        currentCache.setStatus(uri, CacheItem.DownloadStatus.CANCELLED);
                        boolean pending = audioCacheFilename || isPending(uri);
                        if (pending) {
                            if (pendingUris !=null) {
                                pendingUris.remove(uri);
                                if (pendingUris.isEmpty()) {
                                    pendingUris = null;
                                }
                            }
                            // Gives back the count raised by download(), with the same zero
                            // handling as a finished download.
                            --activeDownloads;
                            if (activeDownloads<=0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.zalrara.jordandev.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri !=null && uri.length()>0) {
                    if (audioCacheFilename || currentCache.hasItem(uri)) {
                        // The status is set before the error broadcast, so receivers of the error
                        // can already read ERROR for the key.
                        currentCache.setStatus(uri, CacheItem.DownloadStatus.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(uri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        boolean pending = audioCacheFilename || isPending(uri);
                        if (pending) {
                            if (pendingUris != null) {
                                pendingUris.remove(uri);
                                if (pendingUris.isEmpty()) {
                                    pendingUris = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheSaver replies, but only for the name in savingFilename. Each handled
     * outcome frees that name for a new save and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zalrara.jordandev.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename !=null && filename.equals(savingFilename)) {
                    // A change made while the save was running is later than its start, so it
                    // stays unsaved in case the saver missed it.
                    lastSaveTime = savingStartTime;
                    broadcastManager.sendBroadcast(new Intent()
                            .setAction(AudioCacheService.BROADCAST_SAVED)
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra(EXTRA_FILENAME, filename));
                    // Cleared before the queued load starts, so a new save of the same name can
                    // begin.
                    savingFilename = "";
                    if (queuedFilename !=null && queuedFilename.length()>0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            // A cancelled save leaves lastSaveTime unchanged, so the changes still count as
            // unsaved and the next saveIfChanged tries again.
            if ("com.zalrara.jordandev.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename !=null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename !=null && queuedFilename.length()>0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            // A failed save also leaves lastSaveTime unchanged, so the cache stays unsaved.
            if ("com.zalrara.jordandev.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename !=null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename !=null && queuedFilename.length()>0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheLoader replies. A normal LOADED reply for the current filename is taken
     * into the current cache. A LOADED reply with the merge flag moves the current entries into
     * the loaded map, which then replaces the current one, and the loaded map's own file is
     * deleted and its name dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zalrara.jordandev.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The loader reports in its reply whether the load was meant for merging, so this
                // handler picks the path from the reply alone.
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (filename !=null && filename.length()>0) {
                    if (mergeAndDelete) {
                        // Merge the loaded cache into the current one, then delete its file
                        boolean deletedFile = false;
                        if (filename !=null && filename.length()>0) {
                            // Merging the current file into itself is skipped.
                            if (!filename.equals(currentFilename)) {
                                AudioCacheMap newCache = getCache(filename);
                                if (newCache !=null) {
                                    if (!(newCache ==null)) {
                                        newCache.removalListener = removalListener;
                                        newCache.statusListener = statusCallback;
                                        // The current entries are merged into the loaded map, and
                                        // the loaded map then becomes the current one.
                                        if (newCache !=currentCache && currentCache !=null) {
                                            newCache.mergeFrom(currentCache);
                                        }
                                        currentCache = newCache;
                                        // Registers the merged map under the current name, so that
                                        // getCache and later saves use it for currentFilename.
                                        AudioCacheService.registerCache(currentFilename, currentCache);
                                    }
                                    // The merged file is in the app's private files directory. It
                                    // is deleted in the background, and the result of that delete
                                    // is not used.
                                    File oldFile = getFileStreamPath(filename);
                                    final String oldFilepath = oldFile.getAbsolutePath();
                                    if (oldFile.exists()) {
                                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public final void onDeleted(boolean deleted) {
                                            }
                                        }).execute(oldFilepath);
                                    }
                                    // Records the merged name as not found and removes it from the
                                    // registry, so that lookups by that name no longer find the
                                    // merged map.
                                    markNotFound(AudioCacheService.this, filename);
                                    if (filename !=null && filename.length()>0 && caches !=null) {
                                        caches.remove(filename);
                                    }
                                    deletedFile = true;
                                }
                            }
                        }
                        if (deletedFile) {
                            // The merge counts as a change, so the merged map is written under the
                            // current name at the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load that finishes after the user switched caches is dropped, but it
                        // still clears loadingFilename so that the name can be loaded again.
                        if (filename.equals(currentFilename)) {
                            // Because filename equals currentFilename, this adopts the map
                            // registered under that name. Entries from the in-memory map are
                            // merged in only when that is a different instance.
                            selectCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            // Marks the cache changed, so the loaded state counts as unsaved until
                            // the next save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            }
            if ("com.zalrara.jordandev.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load in progress can be cancelled; replies for other names are ignored.
                if (filename !=null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            if ("com.zalrara.jordandev.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A missing merge file is only recorded in the preferences. No error is broadcast,
                // and loadingFilename is left unchanged.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename !=null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            if ("com.zalrara.jordandev.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors in merge loads are ignored. For normal loads, only the load in progress
                // sends an error and is cleared.
                if (!mergeAndDelete) {
                    if (filename !=null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheUpdater replies for downloads that were recorded in another cache file. A
     * pending key has its count given back; SAVED also runs autoplay and sends DOWNLOADED whether
     * or not the key was pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zalrara.jordandev.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri !=null && uri.length()>0) {
                    String filepath = intent.getStringExtra(EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent intentPendingAutoplay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (intentPendingAutoplay !=null) {
                            try {
                                intentPendingAutoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // The pending check decides only the count bookkeeping; the DOWNLOADED
                    // broadcast goes out in both branches.
                    boolean pending = isPending(uri);
                    if (pending) {
                        if (pendingUris !=null) {
                            pendingUris.remove(uri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        broadcastDownloaded(uri, filepath);
                        --activeDownloads;
                        if (activeDownloads<=0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, filepath);
                    }
                }
            }
            if ("com.zalrara.jordandev.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri !=null && uri.length()>0) {
                    // A cancelled update sends no broadcast; it only frees a pending key and gives
                    // back its count.
                    boolean pending = isPending(uri);
                    if (pending) {
                        if (pendingUris !=null) {
                            pendingUris.remove(uri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads<=0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.zalrara.jordandev.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri !=null && uri.length()>0) {
                    // A failed update is handled like a cancelled one: no broadcast, only the
                    // count is given back.
                    boolean pending = isPending(uri);
                    if (pending) {
                        if (pendingUris !=null) {
                            pendingUris.remove(uri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads<=0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Used both for the notification channel created in onCreate and for the notification builder.
     */
    static final String CHANNEL_ID = "audio_cache";
    /**
     * Actions handled by onStartCommand. START and SET_ITEM only start the service and do nothing
     * more.
     */
    public static final String ACTION_START = "com.zalrara.jordandev.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD = "com.zalrara.jordandev.AudioCache.action.DOWNLOAD";
    public static final String ACTION_SAVE_CACHE = "com.zalrara.jordandev.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.zalrara.jordandev.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_DELETE = "com.zalrara.jordandev.AudioCache.action.DELETE";
    public static final String ACTION_SET_ITEM = "com.zalrara.jordandev.AudioCache.action.SET_ITEM";
    /**
     * Extra keys shared by this service's intents and broadcasts and by the worker services'
     * replies.
     */
    public static final String EXTRA_AUTOPLAY = "com.zalrara.jordandev.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.zalrara.jordandev.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_FILENAME = "com.zalrara.jordandev.extra.FILENAME";
    public static final String EXTRA_FILE = "com.zalrara.jordandev.extra.FILE";
    public static final String EXTRA_FROM_URI = "com.zalrara.jordandev.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.zalrara.jordandev.extra.TO_PATH";
    public static final String EXTRA_KEY = "com.zalrara.jordandev.extra.KEY";
    public static final String EXTRA_PATH = "com.zalrara.jordandev.extra.PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.zalrara.jordandev.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.zalrara.jordandev.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.zalrara.jordandev.extra.OVERWRITE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.zalrara.jordandev.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.zalrara.jordandev.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_PROGRESS_BYTES = "com.zalrara.jordandev.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.zalrara.jordandev.extra.TOTAL_BYTES";
    public static final String EXTRA_MERGE_AND_DELETE = "com.zalrara.jordandev.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ERROR_MESSAGE = "com.zalrara.jordandev.extra.ERROR_MESSAGE";
    public static final String EXTRA_TIMESTAMP = "com.zalrara.jordandev.extra.TIMESTAMP";
    public static final String EXTRA_STATUS = "com.zalrara.jordandev.extra.STATUS";
    /**
     * Actions of the local broadcasts that this service sends, each tagged with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_DELETED = "com.zalrara.jordandev.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_DOWNLOADED = "com.zalrara.jordandev.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.zalrara.jordandev.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADING = "com.zalrara.jordandev.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "com.zalrara.jordandev.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_SAVED = "com.zalrara.jordandev.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.zalrara.jordandev.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.zalrara.jordandev.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_STATUS_CHANGE = "com.zalrara.jordandev.AudioCache.broadcast.STATUS_CHANGE";

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder that wraps this service.
        return new LocalBinder<>(this);
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any receiver is registered and before any broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on. The builder's channel id must name an
        // existing channel there, so the channel is created first: low importance, hidden on the
        // lock screen, and with no badge, lights or vibration.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY map with a fresh one before a listener is
        // attached to it.
        if (currentCache ==null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), removalListener);
        }
        // The map built during field setup has no status listener yet; without this, status
        // changes would not be broadcast or mark the cache unsaved.
        currentCache.statusListener = statusCallback;
        // Each receiver is registered once. An intent matches a filter only if every category it
        // carries is in that filter, so DEFAULT is added to let intents carrying it match.
        if (downloaderReceiver ==null) {
            IntentFilter filter = new IntentFilter("com.zalrara.jordandev.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zalrara.jordandev.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.zalrara.jordandev.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.zalrara.jordandev.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zalrara.jordandev.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver !=null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver ==null) {
            IntentFilter filter = new IntentFilter("com.zalrara.jordandev.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.zalrara.jordandev.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.zalrara.jordandev.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver !=null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A new receiver means no save reply is expected yet, so no earlier save name may
                // block new saves.
                savingFilename = "";
            }
        }
        if (loaderReceiver ==null) {
            IntentFilter filter = new IntentFilter("com.zalrara.jordandev.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.zalrara.jordandev.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.zalrara.jordandev.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.zalrara.jordandev.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver !=null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, a new receiver starts with no load in progress.
                loadingFilename = "";
            }
        }
        if (updaterReceiver ==null ) {
            IntentFilter filter = new IntentFilter("com.zalrara.jordandev.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.zalrara.jordandev.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.zalrara.jordandev.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver !=null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Each receiver is unregistered and its field cleared, and the saving and loading names
        // are reset along with their receivers.
        if (downloaderReceiver !=null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver !=null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver !=null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver !=null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a save of any unsaved changes before the map is released.
        saveIfChanged();
        // The map may stay in the static registry after this service is gone, so its listeners are
        // detached to stop it calling back into the destroyed service.
        if (currentCache !=null) {
            currentCache.statusListener = null;
            currentCache.removalListener = null;
        }
        // With no current map, the setters do nothing and the lookups return their empty defaults.
        currentCache = null ;
        super.onDestroy();
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // Dispatches on the intent action; actions that are not listed do nothing.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Save and load requests without a filename use currentFilename. If that is empty too,
            // startSaving and loadCache do nothing.
            if (filename == null || filename.length() <= 0) {
                if (currentFilename !=null && currentFilename.length()>0) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED, a save starts only when hasUnsavedChanges is true; without it,
            // a save always starts, subject to startSaving's own checks.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                save(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() <= 0) {
                if (currentFilename !=null && currentFilename.length()>0) {
                    filename = currentFilename;
                }
            }
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // The autoplay PendingIntent is passed on to FileDownloader unchanged and sent when
            // the download finishes.
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            final String filename = intent.getStringExtra(EXTRA_FROM_URI);
            deleteFromCache(filename);
        }
        // START_NOT_STICKY: if the system kills the service, it is not restarted until another
        // start request arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;
    }

}
