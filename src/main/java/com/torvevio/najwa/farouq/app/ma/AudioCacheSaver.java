/*
 * Runs as an IntentService, writing one map per request on a worker thread through
 * AudioCacheMap.writeTo, and answers every request that has an intent with exactly one broadcast
 * carrying FILENAME.
 */
package com.torvevio.najwa.farouq.app.ma;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app's private file FILENAME on the worker thread, then
 * broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.torvevio.najwa.farouq.app.ma.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.torvevio.najwa.farouq.app.ma.extra.AUDIO_CACHE");
        Intent result = new Intent("com.torvevio.najwa.farouq.app.ma.AudioCacheSaver.broadcast.SAVED");
        try {
            if (filename == null || map == null) {
                // A missing file name or map counts as a failure and reaches the ERROR broadcast
                // like an I/O error.
                throw new IOException("Nothing to save");
            }
            // MODE_PRIVATE replaces any earlier content of the file; closing the stream flushes
            // the buffer, and an error while closing is caught as well.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
                map.writeTo(out);
            }
        } catch (IOException | RuntimeException e) {
            result.setAction("com.torvevio.najwa.farouq.app.ma.AudioCacheSaver.broadcast.ERROR");
            result.putExtra("com.torvevio.najwa.farouq.app.ma.extra.ERROR_MESSAGE", "Could not save " + filename + ": " + e.getMessage());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.torvevio.najwa.farouq.app.ma.extra.FILENAME", filename);
        sendBroadcast(result);
    }
}
