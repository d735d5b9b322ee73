/*
 * Runs playlist work on a single background worker thread: it loads a playlist file, expands the
 * current playlist from string-array resources, and saves it. It reports results by broadcast and
 * keeps the latest PlaylistStatus name in shared preferences. LOAD reads through Playlist.Storage
 * and accepts the file only if it is recent enough. EXPAND builds a new playlist with
 * Playlist.Expander from the static current playlist. SAVE writes that playlist out. CANCEL is
 * acted on in onStartCommand on the main thread, so it can flag the running storage or expander
 * while onHandleIntent is still busy with earlier work.
 */
package com.torvevio.najwa.farouq.app.ma;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio225252_PlaylistManager extends IntentService {

    /**
     * Shared by every caller in the process through the static accessors. A successful load or
     * expand replaces it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Reads the name last written by setStatus and returns UNKNOWN when there is no stored value.
     * A stored string that is not a PlaylistStatus constant name would make valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                "com.torvevio.najwa.farouq.app.ma.Audio225252.PlaylistManager",
                MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.Storage storage;
    private volatile Playlist.Expander expander;
    /**
     * Set by CANCEL and not cleared anywhere here, so it stays true for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;

    /**
     * The name is used for the IntentService worker thread.
     */
    public Audio225252_PlaylistManager() { super("Audio225252_PlaylistManager"); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.torvevio.najwa.farouq.app.ma.Audio225252.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (storage != null) storage.state = Playlist.Storage.State.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // These flags defer the cancel and error reports to the end of the method, so each one
            // is sent once after the action branch has finished.
            boolean loadCancelled = false;
            boolean errorLoading = false;
            String action = intent.getAction();
            if ("com.torvevio.najwa.farouq.app.ma.Audio225252.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.torvevio.najwa.farouq.app.ma.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, which is 24 × 60 × 60 × 1000, or 24
                // hours.
                long maxAgeMillisecs = intent.getLongExtra("com.torvevio.najwa.farouq.app.ma.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loadPlaylist returns, so a playlist that was
                    // read successfully is still thrown away if CANCEL arrived during the read.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        loadCancelled = true;
                    }
                    else {
                        // A null result means stale, not found, a failed read or an IO error. The
                        // status that loadPlaylist recorded, such as STALE, is sent as the reason.
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.torvevio.najwa.farouq.app.ma.Audio225252.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is published before the broadcast so receivers can
                                // read it at once through getCurrentPlaylist.
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.torvevio.najwa.farouq.app.ma.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcast);
                            }
                        }
                        else {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.torvevio.najwa.farouq.app.ma.Audio225252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.torvevio.najwa.farouq.app.ma.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.torvevio.najwa.farouq.app.ma.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    }
                }
                else { errorLoading = true; }
            }
            else if ("com.torvevio.najwa.farouq.app.ma.Audio225252.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                // Expansion works from a snapshot of the shared playlist taken here, so a
                // concurrent setCurrentPlaylist does not affect this run.
                Playlist expandee = currentPlaylist;
                Playlist result = null;
                if (expandee != null) {
                    String playlistId = expandee.id;
                    // Each resource ID defaults to 0, which is not a valid resource ID, so callers
                    // must supply all four for getStringArray to succeed.
                    int filesResId = intent.getIntExtra("com.torvevio.najwa.farouq.app.ma.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.torvevio.najwa.farouq.app.ma.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.torvevio.najwa.farouq.app.ma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.torvevio.najwa.farouq.app.ma.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.torvevio.najwa.farouq.app.ma.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.torvevio.najwa.farouq.app.ma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandee.id);
                    }
                    else if (expandee != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field so that CANCEL and onDestroy can
                            // stop it while expand is running.
                            expander = new Playlist.Expander(expandee.id, expandee.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.Expander currentExpander = expander;
                                // The new playlist inherits these shared properties from the
                                // playlist it expands.
                                currentExpander.prefix = expandee.prefix;  // prefix
                                currentExpander.suffix = expandee.suffix; // suffix
                                currentExpander.albumName = expandee.albumName; // albumName
                                currentExpander.authorName = expandee.authorName; // authorName
                                result = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation takes priority over a result, so a finished expansion is
                    // dropped if the expander was cancelled.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (result != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.torvevio.najwa.farouq.app.ma.Audio225252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            broadcast.putExtra("com.torvevio.najwa.farouq.app.ma.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            sendBroadcast(broadcast);
                        }
                        // Saving happens only after the EXPANDED broadcast, and it sends its own
                        // SAVED or ERROR broadcast.
                        if (saveAfterExpanding) { savePlaylist(result, filename); }
                    }
                    else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is no ID to report, so the error carries
                    // neither a filename nor an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.torvevio.najwa.farouq.app.ma.Audio225252.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.torvevio.najwa.farouq.app.ma.PlaylistManager.extra.FILENAME");
                // A null current playlist or an empty filename ends as ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.torvevio.najwa.farouq.app.ma.Audio225252.PlaylistManager.action.CANCEL".equals(action)) {}

            if (loadCancelled) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(intent.getStringExtra("com.torvevio.najwa.farouq.app.ma.PlaylistManager.extra.FILENAME"), null);
            }
            if (errorLoading) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(intent.getStringExtra("com.torvevio.najwa.farouq.app.ma.PlaylistManager.extra.FILENAME"), null);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    @Override
    public void onDestroy() {
        // Pending storage work is marked cancelled unless a save is in progress, so a write that
        // has started is not flagged when the service stops.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.state == Playlist.Storage.State.LOADING || storage.state == Playlist.Storage.State.SAVING)) {
            storage.state = Playlist.Storage.State.CANCELLED;
        }
        if (expander != null && (expander.mode == Playlist.Expander.Mode.PENDING || expander.mode == Playlist.Expander.Mode.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }
    /**
     * A new Storage is created for each load and kept in the field so CANCEL can mark it. For
     * example, with maxAge 86400000 and a file edited one hour ago, the age is 3600000, which is
     * within range, so the status is FRESH. At 25 hours the status is STALE and the result is
     * null. A maxAge of 0 or less skips the age check. A negative age, meaning lastEdited is in
     * the future, counts as STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        storage = new Playlist.Storage();
        if (storage != null) {
            try {
                // The time is taken before the read, so time spent reading does not add to the
                // file's age.
                long now = System.currentTimeMillis();
                storage.read(this, filename);
                // A cancelled or failed read returns null and leaves the status as LOADING.
                if (!storage.isCancelled() && storage.state != Playlist.Storage.State.FAILED) {
                    long durationSinceLastEdited = now - storage.lastEdited;
                    if (maxAgeMillisecs <= 0 || (durationSinceLastEdited >= 0 && durationSinceLastEdited <= maxAgeMillisecs)) {
                        result = new Playlist(storage, this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else { setStatus(PlaylistStatus.STALE); }
                }
            }
            catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    /**
     * Setting SAVING here also covers the save-after-expand path, so onDestroy leaves this write
     * alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean errorSaving = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.Storage(playlist);
            try {
                if (storage != null) {
                    Playlist.Storage currentStorage = storage;
                    currentStorage.state = Playlist.Storage.State.SAVING;
                    DataOutputStream out = null;
                    try {
                        out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                        currentStorage.write(out);
                        currentStorage.state = Playlist.Storage.State.DONE;
                    }
                    catch (IOException e) {
                        currentStorage.state = Playlist.Storage.State.FAILED;
                        throw e;
                    } finally {
                        // Flush and close run even after a failed write, and the nested finally
                        // closes the stream even if flush throws. An IOException from either one
                        // also reaches the outer catch.
                        if (out != null) {
                            try {
                                out.flush();
                            } finally {
                                out.close();
                            }
                        }
                    }
                    // This point is reached only when the write, flush and close have all
                    // succeeded.
                    setStatus(PlaylistStatus.SAVED);
                    // broadcast
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.torvevio.najwa.farouq.app.ma.Audio225252.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.torvevio.najwa.farouq.app.ma.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                errorSaving = true;
            }
        }
        else {
            errorSaving = true;
        }

        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    /**
     * The current status name is sent as the error reason. The filename and playlist ID are added
     * only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.torvevio.najwa.farouq.app.ma.Audio225252.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.torvevio.najwa.farouq.app.ma.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.torvevio.najwa.farouq.app.ma.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.torvevio.najwa.farouq.app.ma.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }
    /**
     * The status is kept in memory for this instance and persisted with a synchronous commit, so
     * readStatus in other components sees it as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences("com.torvevio.najwa.farouq.app.ma.Audio225252.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    /**
     * EXPANDING also counts as saving here, because an expansion may be followed by a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
