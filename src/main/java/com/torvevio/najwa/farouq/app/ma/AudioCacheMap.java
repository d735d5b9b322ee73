/*
 * Keeps cache entries keyed by URI in insertion order, guarded by the object's lock; setStatus
 * calls the listener only after leaving that lock. The same entry layout (URI, status name,
 * downloaded flag, path, progress) is used by writeTo/readFrom for files and by
 * writeToParcel/CREATOR for intents, and both readers rebuild entries through entry() in stored
 * order. Setters that take a status or path create missing entries, while setProgress and
 * setDownloaded ignore unknown URIs.
 */
package com.torvevio.najwa.farouq.app.ma;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by URI. It travels in intents as a Parcelable and is written to a file by
 * AudioCacheSaver. The listener is neither parcelled nor saved.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps insertion order, so writes list entries in the order URIs were first
     * added and reads restore that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private Listener listener;

    public AudioCacheMap() {
    }

    @Override
    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheItem.Status getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A known URI returns the stored entry itself, so changes made to it show up in the map;
        // an unknown one gets CacheItem.empty() and nothing is added.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.path : "";
    }

    @Override
    public String getFileName(String path) {
        return new File(path).getName();
    }

    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.torvevio.najwa.farouq.app.ma/cache/audio").getPath();
    }

    @Override
    public synchronized void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * A file in the cache folder named after the URI, with every character other than a letter,
     * digit, dot or dash turned into an underscore.
     */
    @Override
    public String createPath(String uri) {
        return new File(getCacheDirPath(), uri.replaceAll("[^A-Za-z0-9.-]", "_")).getPath();
    }

    @Override
    public synchronized void setProgress(String uri, int progress) {
        CacheItem item = items.get(uri);
        if (item != null) {
            item.progress = progress;
        }
    }

    @Override
    public void setStatusAndProgress(String uri, int progress, CacheItem.Status status) {
        // Progress is set under the lock, then setStatus takes the lock again so that it can call
        // the listener outside it.
        synchronized (this) {
            entry(uri).progress = progress;
        }
        setStatus(uri, status);
    }

    /**
     * Creates the entry if needed. The listener hears of every change of status.
     */
    @Override
    public void setStatus(String uri, CacheItem.Status status) {
        Listener changed;
        synchronized (this) {
            CacheItem item = entry(uri);
            // The listener is read under the lock and only when the status really changes, so
            // setting the same status twice notifies once. Calling it after the lock is released
            // lets it call back into the map without this lock held.
            changed = item.status != status ? listener : null;
            item.status = status;
        }
        if (changed != null) {
            changed.onStatusChanged(uri, status);
        }
    }

    @Override
    public synchronized void setPath(String uri, String path) {
        // A null path is stored as "", which writeTo relies on because writeUTF throws on null.
        entry(uri).path = path != null ? path : "";
    }

    @Override
    public synchronized void setDownloaded(String uri, boolean downloaded) {
        CacheItem item = items.get(uri);
        if (item != null) {
            item.downloaded = downloaded;
        }
    }

    /**
     * Returns the existing entry or adds a new one; every caller holds the lock, except readFrom
     * and CREATOR, which use it on a map no other thread can see yet.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    synchronized void writeTo(DataOutputStream out) throws IOException {
        // writeUTF throws UTFDataFormatException, an IOException, when a key or path encodes to
        // more than 65535 bytes.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.path);
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less yields an empty map; a repeated URI reuses its entry so the
        // later fields win, and an unknown status name makes valueOf throw
        // IllegalArgumentException.
        for (int n = in.readInt(); n > 0; --n) {
            CacheItem item = map.entry(in.readUTF());
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.path = in.readUTF();
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeString(item.status.name());
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.path);
            dest.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            // Fields must be read in exactly the order writeToParcel writes them.
            for (int n = source.readInt(); n > 0; --n) {
                CacheItem item = map.entry(source.readString());
                item.status = CacheItem.Status.valueOf(source.readString());
                item.downloaded = source.readInt() != 0;
                item.path = source.readString();
                item.progress = source.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
