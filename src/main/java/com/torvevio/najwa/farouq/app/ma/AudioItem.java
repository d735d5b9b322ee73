/*
 * Describes a track and carries it between components as a Parcelable. Two notions of sameness
 * exist: equals and hashCode compare every field exactly, while isSame compares only the paths
 * after normalize, ignoring case. The parcel holds pathName, title, description, source, album,
 * artist and year in that order, and CREATOR reads them back in the same order.
 */
package com.torvevio.najwa.farouq.app.ma;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. pathName is the asset name, file path or URL, and also the key the
 * cache uses.
 */
public class AudioItem implements Parcelable {

    /** The kind of track, named in lower case by the track-type array. */
    enum Source {
        ASSET, FILE, REMOTE, LIVE;

        boolean isLive() { return this == LIVE; }
    }

    String title;
    String album;
    String artist;
    String year;
    String description;
    String pathName;
    Source source;

    AudioItem(String pathName, String title, String description, Source source) {
        this.pathName = pathName;
        this.title = title;
        this.description = description;
        // A null source becomes FILE, so source is never null and writeToParcel can call name() on
        // it.
        this.source = (source != null) ? source : Source.FILE;
    }

    static AudioItem empty() {
        return new AudioItem(null, null, null, Source.FILE);
    }

    boolean isAsset() { return source == Source.ASSET; }

    boolean canDownload() { return source == Source.REMOTE; }

    boolean hasPath() { return pathName != null && pathName.length() > 0; }

    /** The asset to open for this track: folder + "/" + pathName, or pathName when folder is empty. */
    String assetPath(String folder) {
        return (folder != null && folder.length() > 0) ? folder + "/" + pathName : pathName;
    }

    /**
     * One spelling for one file, for comparisons that also ignore case: surrounding blanks and a
     * "file://" scheme are dropped, repeated slashes after the scheme are merged and a trailing
     * slash is removed.
     */
    static String normalize(String path) {
        if (path == null) {
            return null;
        }
        String p = path.trim();
        if (p.regionMatches(true, 0, "file://", 0, 7)) {
            p = p.substring(7);
        }
        int scheme = p.indexOf("://");
        int start = (scheme < 0) ? 0 : scheme + 3;
        p = p.substring(0, start) + p.substring(start).replaceAll("/{2,}", "/");
        // A path of just "/" keeps its slash, since its length does not exceed start + 1.
        if (p.length() > start + 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    /** The same track: both null, or paths that normalize to the same text, ignoring case. */
    static boolean isSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.pathName == null || b.pathName == null) {
            return false;
        }
        // Both paths are non-null here, so normalize returns text and equalsIgnoreCase gets a
        // non-null argument.
        return normalize(a.pathName).equalsIgnoreCase(normalize(b.pathName));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Two items with the same path but a different title are not equal, so AudioService.play
        // loads such a track afresh instead of resuming it.
        return Objects.equals(pathName, other.pathName) && source == other.source
                && Objects.equals(title, other.title) && Objects.equals(album, other.album)
                && Objects.equals(artist, other.artist) && Objects.equals(year, other.year)
                && Objects.equals(description, other.description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pathName, source, title, album, artist, year, description);
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(pathName);
        out.writeString(title);
        out.writeString(description);
        out.writeString(source.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first three strings land in pathName,
            // title and description as written; valueOf throws IllegalArgumentException on an
            // unknown source name.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) { return new AudioItem[size]; }
    };
}
