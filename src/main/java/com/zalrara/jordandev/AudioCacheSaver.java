package com.zalrara.jordandev;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache registered under EXTRA_FILENAME to that file in the app's private files, and
 * answers SAVED or ERROR by local broadcast.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must call startForeground while it works.
     */
    static void startForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, AudioCacheService.CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .build());
    }

    /**
     * Writes the cache to the file, which from then on exists for AudioCacheLoader.
     */
    static void write(Context context, String filename, AudioCacheMap cache) throws IOException {
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            cache.save(out);
        }
        context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).edit()
                .remove("notfound_" + filename).apply();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(this, NOTIFICATION_ID);
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (cache != null) {
            try {
                write(this, filename, cache);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.zalrara.jordandev.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(AudioCacheService.EXTRA_FILENAME, filename));
        stopForeground(true);
    }
}
