package com.zalrara.jordandev;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Cache items by key (a URI or content tag), least recently used first. One item over the
 * capacity drops the eldest, and deletes its file. Every method is synchronized because the worker
 * services read and write caches off the main thread.
 */
public class AudioCacheMap {

    interface RemovalListener {
        void onRemoved(String key, String filepath, boolean removed);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    @Nullable
    AudioCacheControl.StatusListener statusListener;
    @Nullable
    RemovalListener removalListener;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int capacity, @Nullable RemovalListener removalListener) {
        this.removalListener = removalListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                File file = new File(eldest.getValue().filePath);
                if (eldest.getValue().filePath.length() > 0 && file.exists()) {
                    boolean deleted = file.delete();
                    if (AudioCacheMap.this.removalListener != null) {
                        AudioCacheMap.this.removalListener.onRemoved(eldest.getKey(), file.getPath(), deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * The folder for downloaded files. Android sets java.io.tmpdir to the app's cache directory.
     */
    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    @NonNull
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    synchronized void setStatus(String key, CacheItem.DownloadStatus status) {
        item(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    synchronized void setProgress(String key, int progressPercentage) {
        item(key).progress = progressPercentage;
    }

    synchronized void setProgressAndStatus(String key, int progressPercentage, CacheItem.DownloadStatus status) {
        item(key).progress = progressPercentage;
        setStatus(key, status);
    }

    synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    synchronized void setFilePath(String key, String filePath) {
        item(key).filePath = filePath;
    }

    synchronized String getFilePath(String key) {
        return getItem(key).filePath;
    }

    /**
     * The stored path relative to getDirectory(), or the whole path when it lies elsewhere.
     */
    synchronized String getPartialPath(String key) {
        String path = getFilePath(key);
        String directory = getDirectory() + File.separator;
        return path.startsWith(directory) ? path.substring(directory.length()) : path;
    }

    /**
     * A path in getDirectory() that no other item uses, named after the URI's last segment.
     */
    synchronized String newFilePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        Set<String> used = new HashSet<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key)) {
                used.add(entry.getValue().filePath);
            }
        }
        File file = new File(getDirectory(), name);
        for (int i = 1; used.contains(file.getPath()); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getPath();
    }

    @NonNull
    synchronized CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    /**
     * Adds the other map's items that this one lacks.
     */
    void mergeFrom(@NonNull AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Writes the items, eldest first, as a JSON array.
     */
    synchronized void save(@NonNull OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("path", entry.getValue().filePath)
                        .put("cached", entry.getValue().cached)
                        .put("status", entry.getValue().status.name())
                        .put("progress", entry.getValue().progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write(array.toString().getBytes("UTF-8"));
    }

    /**
     * Reads items that save() wrote into this map.
     */
    synchronized void load(@NonNull InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, count);
        }
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = item(object.getString("key"));
                item.filePath = object.getString("path");
                item.cached = object.getBoolean("cached");
                item.status = CacheItem.DownloadStatus.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
