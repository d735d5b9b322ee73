/*
 * Serves as the base for background metadata lookups: a subclass's read() turns one source into an
 * Info holding either the fields or an error message, and onPostExecute routes it to exactly one
 * notifier method on the main thread. The static helpers give subclasses a shared way to build an
 * Info from a retriever, release the retriever and phrase an exception.
 */
package com.torvevio.najwa.farouq.app.ma;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the title and artist of one track on a background thread and hands them to its notifier on
 * the main thread: infoReady(...) or error(...), exactly once, and not at all once cancelled.
 */
abstract class InfoTask<P> extends AsyncTask<P, Void, InfoTask.Info> {

    interface InfoTaskNotifier {
        void infoReady(String title, String artist, ShoutcastInfo shoutcastInfo);

        void error(String message);
    }

    /**
     * Either a result or a failure: error is non-null only in the failure form, which also sets
     * shoutcastInfo to none so it is never null.
     */
    static final class Info {
        final String title;
        final String artist;
        final ShoutcastInfo shoutcastInfo;
        final String error;

        Info(String title, String artist, ShoutcastInfo shoutcastInfo) {
            this.title = title;
            this.artist = artist;
            this.shoutcastInfo = shoutcastInfo;
            this.error = null;
        }

        Info(String error) {
            this.title = null;
            this.artist = null;
            this.shoutcastInfo = ShoutcastInfo.none();
            this.error = error;
        }
    }

    private final InfoTaskNotifier notifier;

    InfoTask(InfoTaskNotifier notifier) {
        this.notifier = notifier;
    }

    /** Reads the info of one source; a failure is reported as Info(error message). */
    abstract Info read(P source);

    @SafeVarargs
    @Override
    protected final Info doInBackground(P... sources) {
        // Only the first source is read, so execute() needs at least one argument.
        return read(sources[0]);
    }

    @Override
    protected void onPostExecute(Info info) {
        // A non-null error decides the branch, so a result whose title or artist is null still
        // goes to infoReady.
        if (info.error != null) {
            notifier.error(info.error);
        }
        else {
            notifier.infoReady(info.title, info.artist, info.shoutcastInfo);
        }
    }

    /** The title and artist a retriever with its data source set has read. */
    static Info metadata(MediaMetadataRetriever retriever) {
        return new Info(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                ShoutcastInfo.none());
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Any exception from release is swallowed, so cleanup in a finally block cannot
            // replace the read's own result.
            retriever.release();
        }
        catch (IOException | RuntimeException ignored) {
            // Released or never opened.
        }
    }

    /** The exception's own message, or its kind when it has none. */
    static String reason(Exception x) {
        String message = x.getMessage();
        // Example: an IllegalStateException with a null or empty message gives
        // "IllegalStateException".
        return (message == null || message.isEmpty()) ? x.getClass().getSimpleName() : message;
    }
}
