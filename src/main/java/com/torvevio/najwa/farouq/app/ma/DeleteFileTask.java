/*
 * Deletes files on AsyncTask's background thread and passes one combined result to a callback on
 * the main thread.
 */
package com.torvevio.najwa.farouq.app.ma;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and reports on the main thread whether all were
 * deleted.
 */
class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // The non-short-circuit &= still tries every path after a failure; a missing file
            // counts as a failure, and no paths at all gives true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
