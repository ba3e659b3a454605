package com.zalrara.jordandev;

import android.support.annotation.Nullable;

/**
 * What a bound client can ask of AudioCacheService about the items of its current cache.
 */
public interface AudioCacheControl {

    /**
     * Told of each status set on an item of the current cache.
     */
    interface StatusListener {
        void onStatusChanged(String fileUriOrContentTag, CacheItem.DownloadStatus downloadStatus);
    }

    void setStatusListener(@Nullable StatusListener statusListener);

    void setStatus(@Nullable String key, CacheItem.DownloadStatus status);

    void setProgress(@Nullable String key, int progressPercentage);

    void setProgressWithStatus(@Nullable String key, int progressPercentage, CacheItem.DownloadStatus status);

    void setPersistent(@Nullable String key, boolean persistent);

    boolean startDownload(@Nullable String fileUriOrContentTag);

    boolean deleteFromCache(@Nullable String filename);

    @Nullable
    CacheItem getCacheItem(@Nullable String fileUriOrContentTag);

    @Nullable
    String getFilePath(@Nullable String fileUriOrContentTag);

    @Nullable
    String getPartialPath(@Nullable String key);

    @Nullable
    String getCacheDirectory();
}
