/*
 * Runs as an IntentService, so load requests are handled on a worker thread one at a time, and
 * every request that has an intent ends in exactly one broadcast. A file that does not exist
 * yields an empty map. A missing FILENAME extra, an unreadable or truncated file, or an unknown
 * status name yields ERROR with a message instead of the map.
 */
package com.torvevio.najwa.farouq.app.ma;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads an AudioCacheMap from the app's private file FILENAME (empty when there is no such file)
 * on the worker thread, then broadcasts LOADED with FILENAME and the map in AUDIO_CACHE, or ERROR
 * with FILENAME.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.torvevio.najwa.farouq.app.ma.extra.FILENAME");
        Intent result = new Intent("com.torvevio.najwa.farouq.app.ma.AudioCacheLoader.broadcast.LOADED");
        try {
            if (filename == null) {
                throw new IOException("No file name");
            }
            // A cache that was never saved is empty; loading it lets later saves go to this file.
            AudioCacheMap map = new AudioCacheMap();
            if (getFileStreamPath(filename).exists()) {
                try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
                    map = AudioCacheMap.readFrom(in);
                }
            }
            result.putExtra("com.torvevio.najwa.farouq.app.ma.extra.AUDIO_CACHE", map);
        } catch (IOException | RuntimeException e) {
            result.setAction("com.torvevio.najwa.farouq.app.ma.AudioCacheLoader.broadcast.ERROR");
            // filename may be null here, giving "Could not load null: No file name".
            result.putExtra("com.torvevio.najwa.farouq.app.ma.extra.ERROR_MESSAGE", "Could not load " + filename + ": " + e.getMessage());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME is sent with both outcomes so a receiver can tell which file the reply is for.
        result.putExtra("com.torvevio.najwa.farouq.app.ma.extra.FILENAME", filename);
        sendBroadcast(result);
    }
}
