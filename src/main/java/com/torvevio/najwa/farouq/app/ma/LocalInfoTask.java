/*
 * Reads tag metadata for one path with MediaMetadataRetriever, choosing how to open it by the
 * path's scheme and turning any failure into an error Info.
 */
package com.torvevio.najwa.farouq.app.ma;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the title and artist of a track given by file path or by http(s) URL. */
class LocalInfoTask extends InfoTask<String> {

    LocalInfoTask(InfoTaskNotifier notifier) {
        super(notifier);
    }

    @Override
    Info read(String pathName) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (pathName.startsWith("http://") || pathName.startsWith("https://")) {
                // http and https sources go through the overload that takes headers, here none;
                // anything else is opened as a local path.
                retriever.setDataSource(pathName, new HashMap<String, String>());
            }
            else {
                retriever.setDataSource(pathName);
            }
            return metadata(retriever);
        }
        catch (RuntimeException x) {
            return new Info("Could not read " + pathName + ": " + reason(x));
        }
        finally {
            // Runs after the Info is built, so the retriever is released on success and failure
            // alike.
            release(retriever);
        }
    }
}
