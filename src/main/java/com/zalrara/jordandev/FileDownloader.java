package com.zalrara.jordandev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads one URI at a time, off the main thread, into the path the request names. Each step is
 * answered by a local broadcast that carries back the request's extras.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST = "com.zalrara.jordandev.FileDownloader.broadcast.";
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    public FileDownloader() {
        super("FileDownloader");
    }

    private Intent reply(Intent request, String what) {
        return new Intent(BROADCAST + what)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        broadcastManager.sendBroadcast(reply(intent, "DOWNLOADING"));
        try {
            URLConnection connection = new URL(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection httpConnection = (HttpURLConnection) connection;
                if (httpConnection.getResponseCode() >= 400) {
                    throw new IOException("HTTP " + httpConnection.getResponseCode() + " " + httpConnection.getResponseMessage());
                }
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + contentType);
            }
            long total = connection.getContentLength();
            long received = 0;
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toPath)) {
                byte[] buffer = new byte[16384];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    received += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS || received == total) {
                        lastProgressTime = now;
                        broadcastManager.sendBroadcast(reply(intent, "PROGRESS")
                                .putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, received)
                                .putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total));
                    }
                }
            }
            broadcastManager.sendBroadcast(reply(intent, "DOWNLOADED"));
        } catch (IOException e) {
            broadcastManager.sendBroadcast(reply(intent, "ERROR")
                    .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString()));
        }
    }
}
