/*
 * A bound and started Android service that keeps an in-memory audio cache keyed by URI and answers
 * store queries by delegating them to that cache, returning defaults once the cache has been
 * released. Downloads, cache saves and cache loads each run in a separate service started by
 * intent. Three receivers registered in onCreate take those services' result broadcasts, update
 * item status and re-broadcast them as AudioCache events. The cache, the in-flight save and load
 * file names, the last loaded file name and a deferred load name form the shared state. A
 * finishing save runs any deferred load, and onDestroy unregisters the receivers before saving
 * back to the last loaded file and releasing the cache.
 */
package com.torvevio.najwa.farouq.app.ma;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
    private final Handler handler = new Handler();
    /**
     * Outside observer; the listener that onCreate and the loader receiver install on the cache
     * forwards each status change here after broadcasting it.
     */
    private Listener listener;
    /**
     * File the current cache came from, set by the loader receiver; onDestroy saves back to this
     * name, and while it is empty saveCache does nothing.
     */
    String loadedName = "";
    /**
     * Name of a load deferred until the current save ends; the saver receiver starts it on SAVED,
     * CANCELLED or ERROR, and loadCache clears it when it starts that same file.
     */
    String pendingLoadName = "";
    /**
     * Backing store for every delegating method; replaced wholesale when a load completes and set
     * to null in onDestroy, which is why each delegate checks it first.
     */
    AudioCacheStore cache = new AudioCacheMap();
    private AudioCacheSaverReceiver saverReceiver;
    private boolean saving;
    /**
     * File name of the save in flight, or empty when idle; saveCache uses it to skip a second
     * request for the same file, and the saver receiver uses it to drop results for other files.
     */
    private String savingName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    /**
     * File name of the load in flight, or empty when idle; it plays the same guard role for
     * loadCache and the loader receiver.
     */
    private String loadingName;
    private FileDownloaderReceiver downloaderReceiver;

    @Override
    public final boolean contains(String uri) {
        // With no cache, as after onDestroy, the delegates answer false, NONE, an empty item or an
        // empty string, and the setters do nothing, so late callers get no exception.
        return cache != null && cache.contains(uri);
    }

    @Override
    public final boolean isDownloaded(String uri) {
        return cache != null && cache.isDownloaded(uri);
    }

    @Override
    public final CacheItem.Status getStatus(String uri) {
        return cache != null ? cache.getStatus(uri) : CacheItem.Status.NONE;
    }

    @Override
    public final CacheItem getItem(String uri) {
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final String getPath(String uri) {
        return cache != null ? cache.getPath(uri) : "";
    }

    @Override
    public final String getFileName(String path) {
        return cache != null ? cache.getFileName(path) : "";
    }

    @Override
    public final String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }

    @Override
    public final void setListener(Listener listener) {
        // Only the outside listener is stored here; the cache keeps its own forwarding listener,
        // so replacing this one does not change how status broadcasts are sent.
        this.listener = listener;
    }

    @Override
    public final String createPath(String uri) {
        return cache != null ? cache.createPath(uri) : "";
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public final void setStatusAndProgress(String uri, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatusAndProgress(uri, progress, status);
        }
    }

    @Override
    public final void setStatus(String uri, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    @Override
    public final void setPath(String uri, String path) {
        if (cache != null) {
            cache.setPath(uri, path);
        }
    }

    @Override
    public final void setDownloaded(String uri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(uri, downloaded);
        }
    }

    /**
     * Returns true when the file was already cached or a download was started, and false for a
     * missing cache, an empty URI or unavailable storage.
     */
    public final boolean download(final String uri, boolean overwrite, boolean autoplay) {
        if (cache == null || uri == null || uri.length() <= 0) {
            return false;
        }
        // With overwrite false and the item marked downloaded, an existing file short-circuits:
        // status goes to READY and ALREADY_IN_CACHE is broadcast. If the file is gone, control
        // falls through and the URI is fetched again.
        if (!overwrite && cache.isDownloaded(uri)) {
            String path = cache.getPath(uri);
            File file = new File(path);
            if (file.exists()) {
                cache.setStatus(uri, CacheItem.Status.READY);
                Intent intent = new Intent();
                intent.setAction("com.torvevio.najwa.farouq.app.ma.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.torvevio.najwa.farouq.app.ma.extra.FROM_URI", uri);
                intent.putExtra("com.torvevio.najwa.farouq.app.ma.extra.TO_PATH", path);
                intent.putExtra("com.torvevio.najwa.farouq.app.ma.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
                return true;
            }
        }
        // The storage check follows the cache-hit path, so a file already on disk is still
        // reported when storage reports unavailable; on failure here the status is left unchanged.
        if (!StorageUtil.isAvailable()) {
            return false;
        }
        // QUEUED is set before the downloader starts, and the cache directory is created so the
        // new target path has a parent to write into.
        cache.setStatus(uri, CacheItem.Status.QUEUED);
        (new File(cache.getCacheDirPath())).mkdirs();

        // A fresh path is created and stored before the intent is built, so the TO_PATH extra read
        // back from the cache matches the path the DOWNLOADED broadcast later reports.
        String path = cache.createPath(uri);
        cache.setPath(uri, path);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.torvevio.najwa.farouq.app.ma.extra.FROM_URI", uri);
        intent.putExtra("com.torvevio.najwa.farouq.app.ma.extra.TO_PATH", cache.getPath(uri));
        // The downloader is asked for audio via the Accept header and given text/html as a type to
        // refuse, for example a server answering with an HTML page instead of the file.
        intent.putExtra("com.torvevio.najwa.farouq.app.ma.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.torvevio.najwa.farouq.app.ma.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.torvevio.najwa.farouq.app.ma.extra.OVERWRITE", overwrite);
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.torvevio.najwa.farouq.app.ma.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        startService(intent);

        return true;
    }

    /**
     * Sends a generic AudioCache ERROR with no message of its own; used when a downloader error or
     * a save or load failure carries no text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.najwa.farouq.app.ma.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.najwa.farouq.app.ma.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Publishes a store status change; the enum name travels as a string in STATUS and the URI in
     * FILE.
     */
    final void broadcastStatusChange(final String uri, final CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.najwa.farouq.app.ma.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.najwa.farouq.app.ma.extra.STATUS", status.name());
        intent.putExtra("com.torvevio.najwa.farouq.app.ma.extra.FILE", uri);
        sendBroadcast(intent);
    }

    /**
     * Starts the saver service with the whole cache map as an extra, which requires the cache to
     * be an AudioCacheMap. A repeat call for the file already being saved returns early, so one
     * file has at most one save in flight.
     */
    final void saveCache(String filename) {
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        intent.putExtra("com.torvevio.najwa.farouq.app.ma.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        intent.putExtra("com.torvevio.najwa.farouq.app.ma.extra.FILENAME", filename);
        saving = true;
        savingName = filename;
        startService(intent);
    }

    /**
     * Starts the loader service; the result arrives in AudioCacheLoaderReceiver, which swaps in
     * the loaded map only if the file name still matches loadingName.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(loadingName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.torvevio.najwa.farouq.app.ma.extra.FILENAME", filename);
        loading = true;
        loadingName = filename;
        startService(intent);

        // Starting the deferred file here clears pendingLoadName so the saver receiver does not
        // start the same load a second time.
        if (filename.equals(pendingLoadName)) {
            pendingLoadName = "";
        }
    }

    /**
     * Returns false if the item is not downloaded or storage is unavailable. A true result means
     * the deletion was started or the file was already absent, not that the delete has finished.
     */
    public final boolean delete(final String uri) {
        if (cache == null || uri == null || uri.length() <= 0 || !StorageUtil.isAvailable()) {
            return false;
        }
        if (!cache.isDownloaded(uri)) {
            return false;
        }

        final String path = cache.getPath(uri);

        // An item without a stored path counts as handled
        if (path == null || path.length() <= 0) {
            return true;
        }

        // When the file exists it is removed on a DeleteFileTask and the cache is updated in the
        // callback. When the file is already gone, the entry is marked not downloaded and READY at
        // once, with no DELETED broadcast.
        File file = new File(path);
        if (file.exists()) {
            DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                @Override
                public void onComplete(boolean success) {
                    if (success) {
                        // After success the item keeps its entry and path but is no longer marked
                        // downloaded, so a later download with overwrite false fetches it again.
                        cache.setDownloaded(uri, false);
                        cache.setStatus(uri, CacheItem.Status.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.torvevio.najwa.farouq.app.ma.AudioCache.broadcast.DELETED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.torvevio.najwa.farouq.app.ma.extra.FROM_URI", uri);
                        intent.putExtra("com.torvevio.najwa.farouq.app.ma.extra.TO_PATH", path);
                        sendBroadcast(intent);
                    } else {
                        // On failure the cache entry is left marked downloaded, and the ERROR
                        // broadcast carries a message naming the path plus the URI under FILE.
                        final String errorMessage = getString(R.string.unable_to_delete_file, path);
                        Intent intent = new Intent();
                        intent.setAction("com.torvevio.najwa.farouq.app.ma.AudioCache.broadcast.ERROR");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.torvevio.najwa.farouq.app.ma.extra.ERROR_MESSAGE", errorMessage);
                        intent.putExtra("com.torvevio.najwa.farouq.app.ma.extra.FILE", uri);
                        sendBroadcast(intent);
                    }
                }
            });
            deleteTask.execute(path);
        } else {
            cache.setDownloaded(uri, false);
            cache.setStatus(uri, CacheItem.Status.READY);
        }

        return true;
    }

    /**
     * Reports a cancelled save or load by file name; both receivers call it only after matching
     * the name against the operation in flight.
     */
    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.torvevio.najwa.farouq.app.ma.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.najwa.farouq.app.ma.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding hands out a ServiceBinder holding this service, so bound clients call the store
        // and the download and delete methods directly instead of sending intents.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the framework to call onRebind, not onBind, when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // A missing cache or the shared EMPTY instance is replaced with a fresh map before a
        // listener is attached to it.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Status changes the cache reports are broadcast and then passed to the outside listener;
        // the loader receiver installs the same forwarding on each map it loads.
        cache.setListener(new Listener() {
            @Override
            public void onStatusChanged(final String uri, final CacheItem.Status status) {
                broadcastStatusChange(uri, status);
                if (listener != null) {
                    listener.onStatusChanged(uri, status);
                }
            }
        });

        // Each receiver is registered only if it is not already set, and onDestroy nulls the
        // fields, so every create and destroy cycle registers and unregisters exactly once.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.torvevio.najwa.farouq.app.ma.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.torvevio.najwa.farouq.app.ma.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.torvevio.najwa.farouq.app.ma.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.torvevio.najwa.farouq.app.ma.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.torvevio.najwa.farouq.app.ma.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.torvevio.najwa.farouq.app.ma.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.torvevio.najwa.farouq.app.ma.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverFilter);
                // Save and load tracking start idle once their receivers are registered, so no
                // name left from an earlier lifetime blocks a new request.
                saving = false;
                savingName = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.torvevio.najwa.farouq.app.ma.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.torvevio.najwa.farouq.app.ma.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.torvevio.najwa.farouq.app.ma.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderFilter);
                loading = false;
                loadingName = "";
            }
        }
    }

    /**
     * From API 33 the receivers are registered with RECEIVER_NOT_EXPORTED, so broadcasts from
     * other apps are not delivered to them; older releases use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are removed before the final save, so its SAVED broadcast is not handled
        // here.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingName before saveCache keeps the duplicate-name guard from skipping
            // the final save of loadedName.
            saving = false;
            savingName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingName = "";
        }
        saveCache(loadedName);
        if (cache != null) {
            cache.setListener(null);
        }
        // The cache is released after the save intent has been sent; from here on every delegate
        // returns its default.
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action maps to one method; START and SET_ITEM do nothing beyond starting the
        // service, and unknown actions are ignored.
        String action = intent.getAction();
        if (action.equals("com.torvevio.najwa.farouq.app.ma.AudioCache.action.START")) {
        } else if (action.equals("com.torvevio.najwa.farouq.app.ma.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.torvevio.najwa.farouq.app.ma.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // Without a FILENAME extra, save and load both fall back to the same default cache
                // file name.
                filename = "com.torvevio.najwa.farouq.app.ma_cache.dat";
            }
            saveCache(filename);
        } else if (action.equals("com.torvevio.najwa.farouq.app.ma.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.torvevio.najwa.farouq.app.ma.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.torvevio.najwa.farouq.app.ma_cache.dat";
            }
            loadCache(filename);
        } else if (action.equals("com.torvevio.najwa.farouq.app.ma.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.torvevio.najwa.farouq.app.ma.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.torvevio.najwa.farouq.app.ma.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.torvevio.najwa.farouq.app.ma.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.torvevio.najwa.farouq.app.ma.extra.AUTOPLAY", false);
            download(uri, overwrite, autoplay);
        } else if (action.equals("com.torvevio.najwa.farouq.app.ma.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.torvevio.najwa.farouq.app.ma.extra.FROM_URI");
            delete(uri);
        }
        // START_NOT_STICKY means the system does not restart the service after it is killed, so a
        // lost command is not redelivered.
        return Service.START_NOT_STICKY;
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This is a separate if, not part of the chain below, so a DOWNLOADING intent is
            // handled here and then matches none of the later branches.
            if ("com.torvevio.najwa.farouq.app.ma.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.torvevio.najwa.farouq.app.ma.extra.FROM_URI");
                // Broadcasts for URIs the cache does not hold are dropped; each branch checks
                // this, which also ignores downloads started before a different cache was loaded.
                if (uri == null || uri.length() <= 0 || !cache.contains(uri)) {
                    return;
                }
                final String path = intent.getStringExtra("com.torvevio.najwa.farouq.app.ma.extra.TO_PATH");

                // DOWNLOADING is set on the store and re-broadcast under the AudioCache action
                // with the URI and target path for observers of this service.
                cache.setStatus(uri, CacheItem.Status.DOWNLOADING);

                Intent statusChangedIntent = new Intent();
                statusChangedIntent.setAction("com.torvevio.najwa.farouq.app.ma.AudioCache.broadcast.DOWNLOADING");
                statusChangedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                statusChangedIntent.putExtra("com.torvevio.najwa.farouq.app.ma.extra.FROM_URI", uri);
                statusChangedIntent.putExtra("com.torvevio.najwa.farouq.app.ma.extra.TO_PATH", path);
                sendBroadcast(statusChangedIntent);
            }

            if ("com.torvevio.najwa.farouq.app.ma.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.torvevio.najwa.farouq.app.ma.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || !cache.contains(uri)) {
                    return;
                }
                final String path = intent.getStringExtra("com.torvevio.najwa.farouq.app.ma.extra.TO_PATH");

                // The item is marked downloaded before its status becomes DOWNLOADED, so a
                // listener reacting to the status already sees isDownloaded as true.
                cache.setDownloaded(uri, true);
                cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
                // The autoplay flag given to download is passed through the downloader and handed
                // on here, so a listener can start playback of the finished file.
                boolean autoplay = intent.getBooleanExtra("com.torvevio.najwa.farouq.app.ma.extra.AUTOPLAY", false);

                Intent statusChangedIntent = new Intent();
                statusChangedIntent.setAction("com.torvevio.najwa.farouq.app.ma.AudioCache.broadcast.DOWNLOADED");
                statusChangedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                statusChangedIntent.putExtra("com.torvevio.najwa.farouq.app.ma.extra.FROM_URI", uri);
                statusChangedIntent.putExtra("com.torvevio.najwa.farouq.app.ma.extra.TO_PATH", path);
                statusChangedIntent.putExtra("com.torvevio.najwa.farouq.app.ma.extra.AUTOPLAY", autoplay);
                sendBroadcast(statusChangedIntent);
            } else if ("com.torvevio.najwa.farouq.app.ma.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.torvevio.najwa.farouq.app.ma.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || !cache.contains(uri)) {
                    return;
                }

                // A cancelled download only changes the item status; any broadcast for it comes
                // from the status listener.
                cache.setStatus(uri, CacheItem.Status.CANCELLED);
            } else if ("com.torvevio.najwa.farouq.app.ma.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.torvevio.najwa.farouq.app.ma.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || !cache.contains(uri)) {
                    return;
                }
                // The item is set to ERROR first. A non-empty downloader message is then
                // re-broadcast under the FILE extra, while delete failures carry their message
                // under ERROR_MESSAGE.
                cache.setStatus(uri, CacheItem.Status.ERROR);

                final String message = intent.getStringExtra("com.torvevio.najwa.farouq.app.ma.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.torvevio.najwa.farouq.app.ma.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.torvevio.najwa.farouq.app.ma.extra.FILE", message);
                    sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }
            }
        }

    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torvevio.najwa.farouq.app.ma.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.torvevio.najwa.farouq.app.ma.extra.FILENAME");

                // Results are matched to savingName, so a late result for an older save, or any
                // result after onDestroy cleared the name, is ignored.
                if (filename == null || !filename.equals(savingName)) {
                    return;
                }

                Intent save = new Intent();
                save.setAction("com.torvevio.najwa.farouq.app.ma.AudioCache.broadcast.SAVED");
                save.addCategory(Intent.CATEGORY_DEFAULT);
                save.putExtra("com.torvevio.najwa.farouq.app.ma.extra.FILENAME", filename);
                sendBroadcast(save);

                // The save is marked finished before the deferred load starts. For example, with
                // pendingLoadName set to b.dat, a SAVED result for a.dat broadcasts SAVED, clears
                // savingName and then starts loading b.dat.
                saving = false;
                savingName = "";

                if (pendingLoadName != null && pendingLoadName.length() > 0) {
                    loadCache(pendingLoadName);
                    pendingLoadName = "";
                }
            } else if ("com.torvevio.najwa.farouq.app.ma.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.torvevio.najwa.farouq.app.ma.extra.FILENAME");

                if (filename == null || !filename.equals(savingName)) {
                    return;
                }

                // A cancelled save clears the same state as a finished one and still runs the
                // deferred load.
                broadcastCancelled(filename);

                saving = false;
                savingName = "";

                if (pendingLoadName != null && pendingLoadName.length() > 0) {
                    loadCache(pendingLoadName);
                    pendingLoadName = "";
                }
            } else if ("com.torvevio.najwa.farouq.app.ma.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.torvevio.najwa.farouq.app.ma.extra.FILENAME");
                if (filename == null || !filename.equals(savingName)) {
                    return;
                }
                // A failed save also releases the pending load, so the load happens even though
                // the current cache was not written.
                broadcastError();
                saving = false;
                savingName = "";

                if (pendingLoadName != null && pendingLoadName.length() > 0) {
                    loadCache(pendingLoadName);
                    pendingLoadName = "";
                }
            }
        }

    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torvevio.najwa.farouq.app.ma.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.torvevio.najwa.farouq.app.ma.extra.FILENAME");
                // Only the result for the load in flight is applied, so a result for another file
                // cannot replace the cache.
                if (filename == null || !filename.equals(loadingName)) {
                    return;
                }
                // Recording the name lets onDestroy write this cache back to the file it came
                // from.
                loadedName = filename;
                // The loaded map replaces the whole cache. The earlier map's listener goes with
                // it, so the forwarding listener is installed again on the new map below.
                cache = (AudioCacheMap) intent.getParcelableExtra("com.torvevio.najwa.farouq.app.ma.extra.AUDIO_CACHE");

                if (filename.equals(pendingLoadName)) {
                    pendingLoadName = "";
                }

                cache.setListener(new Listener() {
                    @Override
                    public void onStatusChanged(final String uri, final CacheItem.Status status) {
                        broadcastStatusChange(uri, status);
                        if (listener != null) {
                            listener.onStatusChanged(uri, status);
                        }
                    }
                });

                Intent statusChangedIntent = new Intent();
                statusChangedIntent.setAction("com.torvevio.najwa.farouq.app.ma.AudioCache.broadcast.LOADED");
                statusChangedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                statusChangedIntent.putExtra("com.torvevio.najwa.farouq.app.ma.extra.FILENAME", filename);
                sendBroadcast(statusChangedIntent);

                // Load tracking is cleared only after the new map is in place and LOADED has been
                // broadcast, so a load request for the same file arriving before this point is
                // skipped.
                loading = false;
                loadingName = "";
            } else if ("com.torvevio.najwa.farouq.app.ma.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.torvevio.najwa.farouq.app.ma.extra.FILENAME");
                if (filename == null || !filename.equals(loadingName)) {
                    return;
                }
                // A cancelled or failed load keeps the current cache and loadedName and only
                // clears the load tracking.
                broadcastCancelled(filename);
                loading = false;
                loadingName = "";
            } else if ("com.torvevio.najwa.farouq.app.ma.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.torvevio.najwa.farouq.app.ma.extra.FILENAME");
                if (filename == null || !filename.equals(loadingName)) {
                    return;
                }
                broadcastError();
                loading = false;
                loadingName = "";
            }
        }

    }
}
