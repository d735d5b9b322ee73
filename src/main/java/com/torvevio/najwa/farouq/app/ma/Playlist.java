/*
 * Models a playlist as items, a play order of item indexes and a current index, and moves the
 * current track through that order under the shuffle and repeat modes. Playlists come either from
 * Expander.build(), which turns parallel track arrays into items, or from a Storage read of saved
 * JSON; both register the finished playlist in a process-wide weak set so prepare() can settle
 * every live play order. settle() also runs before every move, repairing any order that callers
 * have left out of step with the items.
 */
package com.torvevio.najwa.farouq.app.ma;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A list of tracks with a play order and a current track. currentIndex is an index into items;
 * playOrder holds every index of items once, in the order tracks are played.
 */
public class Playlist {

    /**
     * Marks no current track; getCurrentIndex() returns it for any invalid index.
     */
    static final int NONE = -1;

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** What starts an expansion. */
    enum Trigger { AUTOMATIC }

    /** MANUAL: the user asked for the next track. AUTOMATIC: a track ended. */
    enum Advance { MANUAL, AUTOMATIC }

    /** Every playlist alive in this process, so prepare() can settle them all. */
    private static final Set<Playlist> LIVE = Collections.newSetFromMap(new WeakHashMap<Playlist, Boolean>());

    String id;
    String title;
    String name;
    String className;
    String folder;
    String prefix;
    String suffix;
    String albumName;
    String authorName;
    /** Where the items were read from: "resources" for the track arrays, else the file name. */
    String source;
    Trigger trigger;
    Expander.Mode mode;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * settle() keeps playOrder a permutation of 0 to size()-1 for these items, whatever callers do
     * to this list directly.
     */
    List<AudioItem> items = new ArrayList<>();
    List<Integer> playOrder = new ArrayList<>();
    AudioService.State playerState = AudioService.State.Stopped;
    /**
     * Can go stale when items change; the accessors treat an out-of-range value as NONE.
     */
    private int currentIndex = NONE;

    Playlist() {}

    /** The playlist that storage.read() parsed. */
    Playlist(Storage storage, Context ctx) throws IOException {
        // The fields are taken over by reference, so this playlist shares its items and playOrder
        // lists with the one Storage parsed.
        Playlist p = storage.playlist;
        if (p == null) {
            // storage.playlist stays null until a read completes without a cancel, so a cancelled
            // read ends up here.
            throw new IOException("nothing was read");
        }
        id = p.id;
        title = p.title;
        name = p.name;
        className = p.className;
        folder = p.folder;
        prefix = p.prefix;
        suffix = p.suffix;
        albumName = p.albumName;
        authorName = p.authorName;
        source = p.source;
        trigger = p.trigger;
        mode = p.mode;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        items = p.items;
        playOrder = p.playOrder;
        playerState = p.playerState;
        currentIndex = p.currentIndex;
        live();
    }

    /** Called once the playlist is complete, so prepare() never settles one still being built. */
    private void live() {
        synchronized (LIVE) {
            // The weak set drops a playlist once nothing else refers to it, so registration never
            // keeps one alive.
            LIVE.add(this);
        }
    }

    /**
     * Whether the screen keeps its playlist saved through its playlist manager: the app declares
     * the service named after the screen's class + "_PlaylistManager". The file need not exist yet.
     */
    static boolean hasSaved(Context context) {
        try {
            // getServiceInfo throws NameNotFoundException when the manifest declares no such
            // service, which gives the false case.
            context.getPackageManager().getServiceInfo(
                    new ComponentName(context, context.getClass().getName() + "_PlaylistManager"), 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Brings the play order of every live playlist in line with its items and shuffle mode, which
     * callers set directly. After this, two playlists compared field by field differ in playOrder
     * only when their orders really differ.
     */
    static void prepare() {
        List<Playlist> all;
        synchronized (LIVE) {
            // Copied under the lock and settled outside it, so registering a new playlist never
            // waits on the settling.
            all = new ArrayList<>(LIVE);
        }
        for (Playlist p : all) {
            p.settle();
        }
    }

    /**
     * A play order that is not a permutation of the items is rebuilt; SEQUENTIAL gets the items'
     * order, SHUFFLE a shuffled one unless it has one already.
     */
    private void settle() {
        int n = size();
        boolean complete = playOrder != null && playOrder.size() == n;
        boolean identity = true;
        boolean[] seen = new boolean[n];
        // Checks that playOrder is a permutation (right size, every entry in range, none repeated)
        // and notes whether it is the identity.
        for (int j = 0; complete && j < n; ++j) {
            Integer k = playOrder.get(j);
            // The range test comes before seen[k], so a bad index never reaches the array.
            complete = k != null && k >= 0 && k < n && !seen[k];
            if (complete) {
                seen[k] = true;
                identity &= (k == j);
            }
        }
        // Examples with three items: [0,2,2] or [0,1] is rebuilt as [0,1,2]; [2,0,1] survives only
        // under SHUFFLE, and under SEQUENTIAL it too becomes [0,1,2].
        if (!complete || (!identity && shuffleMode != ShuffleMode.SHUFFLE)) {
            playOrder = new ArrayList<>(n);
            for (int j = 0; j < n; ++j) {
                playOrder.add(j);
            }
            identity = true;
        }
        // Under SHUFFLE an identity order, including one just rebuilt, is shuffled; with 0 or 1
        // items there is nothing to shuffle.
        if (identity && shuffleMode == ShuffleMode.SHUFFLE && n > 1) {
            shuffle();
        }
    }

    int size() { return (items == null) ? 0 : items.size(); }

    boolean isValidIndex(int index) { return index >= 0 && index < size(); }

    AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }

    /**
     * An index left out of range by a change of items reads as NONE without being reset.
     */
    int getCurrentIndex() { return isValidIndex(currentIndex) ? currentIndex : NONE; }

    /** An index that names no track keeps the current track. */
    void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    AudioItem getCurrentItem() { return getItem(currentIndex); }

    boolean canPlay(int index) {
        AudioItem item = getItem(index);
        // A track is playable only when it exists and AudioItem.hasPath() says so.
        return item != null && item.hasPath();
    }

    /** The cache key of the track: its pathName. */
    String getFileName(int index) {
        AudioItem item = getItem(index);
        return (item == null) ? null : item.pathName;
    }

    /** The same playlist definition (by id); an expansion of a playlist is the same as it. */
    boolean isSameAs(Playlist other) {
        // A null id matches nothing, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Moves to the next entry of playOrder. MANUAL always moves, wrapping after the last. AUTOMATIC
     * follows repeatMode: ONE_TRACK stays, ALL_TRACKS wraps, OFF returns false at the last entry.
     */
    boolean advance(Advance how) {
        // Settling first means indexOf below searches a full permutation.
        settle();
        int n = playOrder.size();
        if (n == 0) {
            return false;
        }
        // This is -1 when the current index is not in the order, e.g. NONE; then (at + 1) % n
        // picks the first entry and the repeat rules are skipped.
        int at = playOrder.indexOf(currentIndex);
        if (how == Advance.AUTOMATIC && at >= 0) {
            if (repeatMode == RepeatMode.ONE_TRACK) {
                return true;
            }
            // Example: order [2,0,1] with current 1 gives at 2; OFF returns false and keeps the
            // track, ALL_TRACKS wraps to 2, and MANUAL also wraps.
            if (at == n - 1 && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
        }
        currentIndex = playOrder.get((at + 1) % n);
        return true;
    }

    /** Moves back along playOrder, wrapping before the first entry. */
    boolean previous() {
        settle();
        int n = playOrder.size();
        if (n == 0) {
            return false;
        }
        int at = playOrder.indexOf(currentIndex);
        // A current track that is first, or not in the order, moves to the last entry; e.g.
        // [2,0,1] from 2 goes to 1.
        currentIndex = playOrder.get((at <= 0) ? n - 1 : at - 1);
        return true;
    }

    /** A new random play order that starts with the current track. */
    void shuffle() {
        int n = size();
        List<Integer> order = new ArrayList<>(n);
        for (int j = 0; j < n; ++j) {
            if (j != currentIndex) {
                order.add(j);
            }
        }
        Collections.shuffle(order);
        // With no valid current track every index is shuffled and none is pinned first; settle()
        // in build() hits this case.
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        playOrder = order;
    }

    /** Reads and writes a playlist as JSON text, with the time it was written. */
    static class Storage {

        enum State { LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so a CANCELLED set from another thread is seen by a read() already in
         * progress.
         */
        volatile State state;
        long lastEdited;
        /**
         * Set by the Storage(Playlist) constructor for write(), or by a read() that completes
         * without a cancel.
         */
        private Playlist playlist;

        Storage() {}

        Storage(Playlist toSave) { playlist = toSave; }

        boolean isCancelled() { return state == State.CANCELLED; }

        void write(DataOutputStream out) throws IOException {
            // The stamp is taken at write time and stored in the JSON, so read() restores it.
            lastEdited = System.currentTimeMillis();
            try {
                JSONObject root = new JSONObject();
                root.put("lastEdited", lastEdited);
                root.put("playlist", toJson(playlist));
                // Written as UTF-8, the charset read() decodes with.
                out.write(root.toString().getBytes(StandardCharsets.UTF_8));
            }
            catch (JSONException e) {
                // JSON errors surface as IOException, the only checked exception write() declares.
                throw new IOException(e);
            }
        }

        /**
         * Reads the file from the app's files. A missing file throws FileNotFoundException, an
         * unreadable one IOException. A cancel (state CANCELLED) ends the read with nothing parsed.
         */
        void read(Context ctx, String filename) throws IOException {
            state = State.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = ctx.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    if (isCancelled()) {
                        // Returns with state left CANCELLED, playlist unchanged and no exception.
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                JSONObject root = new JSONObject(bytes.toString("UTF-8"));
                Playlist p = fromJson(root.getJSONObject("playlist"));
                // toJson does not write source, so it is set here from the file name.
                p.source = filename;
                // A cancel during parsing still discards the result.
                if (!isCancelled()) {
                    playlist = p;
                    lastEdited = root.getLong("lastEdited");
                    state = State.DONE;
                }
            }
            catch (IOException | JSONException | RuntimeException e) {
                // A cancel keeps state CANCELLED even when the read failed; the exception is
                // rethrown either way.
                if (!isCancelled()) {
                    state = State.FAILED;
                }
                // FileNotFoundException passes through unchanged; JSON and runtime errors, e.g. an
                // unknown enum name, are wrapped.
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject o = new JSONObject();
            // org.json drops a key whose value is null, and text() reads a missing key back as
            // null, so null fields round-trip.
            o.put("id", p.id).put("title", p.title).put("name", p.name).put("className", p.className)
                    .put("folder", p.folder).put("prefix", p.prefix).put("suffix", p.suffix)
                    .put("albumName", p.albumName).put("authorName", p.authorName)
                    .put("trigger", name(p.trigger)).put("mode", name(p.mode))
                    .put("shuffleMode", name(p.shuffleMode)).put("repeatMode", name(p.repeatMode))
                    .put("playerState", name(p.playerState)).put("currentIndex", p.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("pathName", item.pathName).put("title", item.title)
                        .put("description", item.description).put("source", item.source.name())
                        .put("album", item.album).put("artist", item.artist).put("year", item.year));
            }
            // playOrder and currentIndex are saved as they stand, unsettled, so a loaded playlist
            // relies on prepare() or a move to repair them.
            o.put("items", items).put("playOrder", new JSONArray(p.playOrder));
            return o;
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            Playlist p = new Playlist();
            p.id = text(o, "id");
            p.title = text(o, "title");
            p.name = text(o, "name");
            p.className = text(o, "className");
            p.folder = text(o, "folder");
            p.prefix = text(o, "prefix");
            p.suffix = text(o, "suffix");
            p.albumName = text(o, "albumName");
            p.authorName = text(o, "authorName");
            String s = text(o, "trigger");
            // Optional enums may be absent; the three below are required, and a missing one throws
            // JSONException.
            p.trigger = (s == null) ? null : Trigger.valueOf(s);
            s = text(o, "mode");
            p.mode = (s == null) ? null : Expander.Mode.valueOf(s);
            p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            p.playerState = AudioService.State.valueOf(o.getString("playerState"));
            JSONArray items = o.getJSONArray("items");
            for (int j = 0; j < items.length(); ++j) {
                JSONObject i = items.getJSONObject(j);
                // An item's source is required, while its album, artist and year may be missing.
                AudioItem item = new AudioItem(text(i, "pathName"), text(i, "title"), text(i, "description"),
                        AudioItem.Source.valueOf(i.getString("source")));
                item.album = text(i, "album");
                item.artist = text(i, "artist");
                item.year = text(i, "year");
                p.items.add(item);
            }
            JSONArray order = o.getJSONArray("playOrder");
            for (int j = 0; j < order.length(); ++j) {
                p.playOrder.add(order.getInt(j));
            }
            p.currentIndex = o.getInt("currentIndex");
            return p;
        }

        private static String name(Enum<?> e) { return (e == null) ? null : e.name(); }

        private static String text(JSONObject o, String key) throws JSONException {
            // isNull is true for a missing key and for JSON null, so both read as null.
            return o.isNull(key) ? null : o.getString(key);
        }
    }

    /**
     * Builds a playlist from the four parallel track arrays (files, titles, descriptions, types).
     * The id is the name when there is one.
     */
    static class Expander {

        enum Mode { RESOURCES, PENDING, RUNNING, DONE }

        String name;
        /**
         * Only expand() changes it here: RUNNING while it works, then DONE, even on failure.
         */
        volatile Mode mode = Mode.PENDING;
        Trigger trigger;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        String className;
        String prefix;
        String suffix;
        String albumName;
        String authorName;
        private String id;
        private String title;
        private List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile, so a cancel() from another thread stops makeItems at its next track.
         */
        private volatile boolean cancelled;

        /** For an activity: its class and title. */
        Expander(Context ctx) {
            // With no name set, build() falls back to this class name for the id.
            className = ctx.getClass().getName();
            if (ctx instanceof Activity && ((Activity) ctx).getTitle() != null) {
                title = ((Activity) ctx).getTitle().toString();
            }
        }

        /** For the manager: the definition's id (its name) and title. */
        Expander(String id, String title) {
            this.id = id;
            // The id doubles as the name, so build() uses it as the playlist id when it is
            // non-empty.
            this.name = id;
            this.title = title;
        }

        Expander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            items = makeItems(files, titles, descriptions, trackTypes);
            return this;
        }

        /** Runs on a worker thread; a cancel stops it at the next track. */
        Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            mode = Mode.RUNNING;
            try {
                items = makeItems(files, titles, descriptions, trackTypes);
            }
            finally {
                // DONE is set even when makeItems throws, e.g. on an unknown track type.
                mode = Mode.DONE;
            }
            return this;
        }

        private List<AudioItem> makeItems(String[] files, String[] titles, String[] descriptions, String[] types) {
            List<AudioItem> list = new ArrayList<>();
            // Stops at the end of files or at a cancel, returning the tracks made so far; null
            // files gives an empty list.
            for (int j = 0; files != null && j < files.length && !cancelled; ++j) {
                String type = at(types, j);
                // Example: prefix "audio/", file "a.mp3" and suffix null give "audio/a.mp3"; a
                // type is upper-cased with Locale.ROOT before valueOf, so an unknown one throws
                // IllegalArgumentException.
                AudioItem item = new AudioItem(orEmpty(prefix) + files[j] + orEmpty(suffix), at(titles, j), at(descriptions, j),
                        (type == null) ? null : AudioItem.Source.valueOf(type.toUpperCase(Locale.ROOT)));
                item.album = albumName;
                item.artist = authorName;
                list.add(item);
            }
            return list;
        }

        private static String at(String[] values, int j) {
            // Shorter arrays read as null past their end instead of throwing.
            return (values != null && j < values.length) ? values[j] : null;
        }

        private static String orEmpty(String text) { return (text == null) ? "" : text; }

        void cancel() { cancelled = true; }

        boolean isCancelled() { return cancelled; }

        /** Never null; with no tracks the playlist is empty but carries the definition. */
        Playlist build() {
            Playlist p = new Playlist();
            p.name = name;
            // Example: name "" and id null give the class name; a non-empty name always wins.
            p.id = (name != null && name.length() > 0) ? name : (id != null) ? id : className;
            p.title = title;
            p.className = className;
            p.trigger = trigger;
            p.mode = mode;
            p.shuffleMode = (shuffleMode != null) ? shuffleMode : ShuffleMode.SEQUENTIAL;
            p.repeatMode = (repeatMode != null) ? repeatMode : RepeatMode.OFF;
            p.prefix = prefix;
            p.suffix = suffix;
            p.albumName = albumName;
            p.authorName = authorName;
            p.source = "resources";
            // Copied, so later changes to the expander's list do not reach the playlist.
            p.items = new ArrayList<>(items);
            p.settle();
            // Settled while no track is current, so no track is pinned; the current track then
            // becomes the order's first entry, or NONE when empty.
            p.currentIndex = p.playOrder.isEmpty() ? NONE : p.playOrder.get(0);
            p.live();
            return p;
        }
    }
}
