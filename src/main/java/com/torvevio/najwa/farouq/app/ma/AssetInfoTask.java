/*
 * Turns a bundled asset into an Info for InfoTask: the retriever reads the asset's slice of the
 * package file and metadata() builds the result, while any runtime failure becomes an Info
 * carrying a message.
 */
package com.torvevio.najwa.farouq.app.ma;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the title and artist of a bundled asset through its AssetFileDescriptor (closed afterwards). */
class AssetInfoTask extends InfoTask<AssetFileDescriptor> {

    AssetInfoTask(InfoTaskNotifier notifier) {
        super(notifier);
    }

    @Override
    Info read(AssetFileDescriptor fd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Assets share one file, so the start offset and length mark where this track lies
            // inside it.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return metadata(retriever);
        }
        catch (RuntimeException x) {
            return new Info("Could not read the track's data: " + reason(x));
        }
        finally {
            release(retriever);
            try {
                fd.close();
            }
            catch (IOException ignored) {
                // Nothing more to read from it.
            }
        }
    }
}
