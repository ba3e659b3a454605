package com.zalrara.jordandev;

/**
 * One entry of an AudioCacheMap: where its file is, whether it is kept in the cache, and how its
 * download stands.
 */
public class CacheItem {

    public enum DownloadStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String filePath = "";
    public boolean cached;
    public DownloadStatus status = DownloadStatus.READY;
    /**
     * Percent of the download done.
     */
    public int progress;

    /**
     * A new item with no file, not cached and READY: what an absent key reads as.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
