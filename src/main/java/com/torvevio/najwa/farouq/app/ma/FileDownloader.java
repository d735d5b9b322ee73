/*
 * Turns queued intents into HTTP downloads on the IntentService worker and reports each one by
 * broadcast: DOWNLOADING when it starts, then exactly one of CANCELLED, ERROR or DOWNLOADED.
 * runningUri and cancelRequested, guarded by lock, are the only state shared between the main
 * thread, which sets the flag, and the worker, which owns the running download.
 */
package com.torvevio.najwa.farouq.app.ma;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on the service's worker thread. The body
 * goes to a ".part" file that is renamed to TO_PATH once complete, so a cancelled or failed
 * download leaves no file behind. CANCEL is handled in onStartCommand, so that it reaches the
 * running download, and is then ignored by the worker. The download sees it before its next
 * block of data.
 */
public class FileDownloader extends IntentService {
    private final Object lock = new Object();
    private String runningUri;
    private boolean cancelRequested;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.torvevio.najwa.farouq.app.ma.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.torvevio.najwa.farouq.app.ma.extra.FROM_URI");
            synchronized (lock) {
                // Only the download now running can be cancelled: a cancel for a queued or
                // finished URI matches nothing and is dropped, and a later start resets the flag
                // anyway.
                if (uri != null && uri.equals(runningUri)) {
                    cancelRequested = true;
                }
            }
        }
        // The cancel intent is still queued like any other; onHandleIntent drops it because it has
        // an action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Download requests carry no action; any intent that has one, such as CANCEL, is skipped
        // here.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String uri = intent.getStringExtra("com.torvevio.najwa.farouq.app.ma.extra.FROM_URI");
        String path = intent.getStringExtra("com.torvevio.najwa.farouq.app.ma.extra.TO_PATH");
        String accept = intent.getStringExtra("com.torvevio.najwa.farouq.app.ma.extra.ACCEPT_HEADER");
        boolean autoplay = intent.getBooleanExtra("com.torvevio.najwa.farouq.app.ma.extra.AUTOPLAY", false);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.torvevio.najwa.farouq.app.ma.extra.UNACCEPTABLE_MIME_TYPES");
        if (uri == null || path == null) {
            return;
        }
        synchronized (lock) {
            runningUri = uri;
            // Reset for each download, so a cancel meant for an earlier download does not stop
            // this one.
            cancelRequested = false;
        }
        Intent downloading = broadcast("com.torvevio.najwa.farouq.app.ma.FileDownloader.broadcast.DOWNLOADING", uri);
        downloading.putExtra("com.torvevio.najwa.farouq.app.ma.extra.TO_PATH", path);
        sendBroadcast(downloading);

        File part = new File(path + ".part");
        String error = null;
        boolean cancelled = false;
        HttpURLConnection conn = null;
        try {
            // A URL whose connection is not an HttpURLConnection fails this cast with a
            // RuntimeException, which is caught below as an error.
            conn = (HttpURLConnection) new URL(uri).openConnection();
            if (accept != null) {
                conn.setRequestProperty("Accept", accept);
            }
            int code = conn.getResponseCode();
            String type = conn.getContentType();
            // Example: "audio/mpeg; charset=UTF-8" gives "audio/mpeg"; a missing Content-Type
            // gives "".
            String mime = type != null ? type.split(";")[0].trim() : "";
            // Any status outside 200 to 299 is an error, e.g. 404 or 304, and the body is never
            // read then.
            if (code / 100 != 2) {
                error = "Download of " + uri + " failed: HTTP " + code + " " + conn.getResponseMessage();
            } else if (unacceptable != null && containsIgnoreCase(unacceptable, mime)) {
                error = "Download of " + uri + " refused: unacceptable type " + mime;
            } else {
                File parent = part.getParentFile();
                if (parent != null) {
                    // Its result is ignored; a directory that could not be made shows up as an
                    // IOException when the output stream opens.
                    parent.mkdirs();
                }
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    // The flag is checked after each read and before that block is written, so a
                    // cancel drops the block just read; reaching end of stream leaves cancelled
                    // false.
                    while ((n = in.read(buffer)) != -1 && !(cancelled = isCancelRequested())) {
                        out.write(buffer, 0, n);
                    }
                }
                // Both streams are already closed here, so the renamed file holds everything
                // written.
                if (!cancelled && !part.renameTo(new File(path))) {
                    error = "Could not write " + path;
                }
            }
        } catch (IOException | RuntimeException e) {
            error = "Download of " + uri + " failed: " + e.getMessage();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        synchronized (lock) {
            // Cleared before the result goes out, so a cancel arriving from now on is ignored.
            runningUri = null;
        }
        // After a successful rename the part file is gone and this does nothing; otherwise it
        // removes the partial data.
        part.delete();

        Intent result;
        // Cancelled takes precedence over an error, and only a successful download carries
        // AUTOPLAY back.
        if (cancelled) {
            result = broadcast("com.torvevio.najwa.farouq.app.ma.FileDownloader.broadcast.CANCELLED", uri);
        } else if (error != null) {
            result = broadcast("com.torvevio.najwa.farouq.app.ma.FileDownloader.broadcast.ERROR", uri);
            result.putExtra("com.torvevio.najwa.farouq.app.ma.extra.ERROR_MESSAGE", error);
        } else {
            result = broadcast("com.torvevio.najwa.farouq.app.ma.FileDownloader.broadcast.DOWNLOADED", uri);
            result.putExtra("com.torvevio.najwa.farouq.app.ma.extra.TO_PATH", path);
            result.putExtra("com.torvevio.najwa.farouq.app.ma.extra.AUTOPLAY", autoplay);
        }
        sendBroadcast(result);
    }

    private boolean isCancelRequested() {
        synchronized (lock) {
            return cancelRequested;
        }
    }

    private static boolean containsIgnoreCase(ArrayList<String> types, String mime) {
        for (String type : types) {
            // Matching ignores case, so "Audio/MPEG" in the list refuses "audio/mpeg".
            if (type.equalsIgnoreCase(mime)) {
                return true;
            }
        }
        return false;
    }

    /** A broadcast of this downloader about uri, with category DEFAULT. */
    private static Intent broadcast(String action, String uri) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.najwa.farouq.app.ma.extra.FROM_URI", uri);
        return intent;
    }
}
