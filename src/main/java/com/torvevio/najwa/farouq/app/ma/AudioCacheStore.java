/*
 * Declares the cache operations that AudioCacheMap implements: lookups by URI that also answer for
 * unknown URIs, setters that record status, progress, path and download state, and path helpers
 * for the cache folder.
 */
package com.torvevio.najwa.farouq.app.ma;

/**
 * Cache entries keyed by track URI: status, download flag, local path and progress.
 */
interface AudioCacheStore extends CacheStore {
    boolean contains(String uri);

    boolean isDownloaded(String uri);

    CacheItem.Status getStatus(String uri);

    CacheItem getItem(String uri);

    String getPath(String uri);

    String getFileName(String path);

    /**
     * The folder that holds the cached files. Named apart from Context.getCacheDir(), which
     * returns a File.
     */
    String getCacheDirPath();

    void setListener(Listener listener);

    String createPath(String uri);

    void setProgress(String uri, int progress);

    void setStatusAndProgress(String uri, int progress, CacheItem.Status status);

    void setStatus(String uri, CacheItem.Status status);

    void setPath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);

    /**
     * AudioCacheMap calls it from setStatus only when a URI's status actually changes.
     */
    interface Listener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }
}
