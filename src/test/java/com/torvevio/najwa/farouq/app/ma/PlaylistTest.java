/*
 * Tests the playlist layer from three sides. First the manager service's jobs: save, load, expand
 * and cancel are started by intent, and each waits for its result broadcast. The status comes from
 * the broadcast's extra, and readStatus gives the persisted status. Second, the screen's use of
 * those jobs on first start, refresh, stale files and return. Third, the plain Playlist, Storage
 * and AudioItem types. The current playlist is shared through the statically imported
 * setCurrentPlaylist and getCurrentPlaylist, so tests set it before starting a job that reads it.
 */
package com.torvevio.najwa.farouq.app.ma;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.*;
import java.nio.file.*;
import java.util.*;

import static com.torvevio.najwa.farouq.app.ma.Audio225252_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The file is created in the app's private files directory through openFileOutput. Its age is
     * forged by save().
     */
    private static final String FILE = "Audio225252_playlist.json";
    /**
     * Used as the playlist name wherever a test wants the screen's own playlist, unlike the
     * throwaway names "p" and "other".
     */
    private static final String ID = "Audio225252/playlist_704623_408968_225252";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a playlist named id from bare file names, with title "T" and no titles, descriptions
     * or track types.
     */
    private static Playlist list(String id, String... files) {
        return new Playlist.Expander(id, "T").expand(files, null, null, null).build();
    }

    /**
     * Writes p through Storage. If ageMs is positive, it then rewrites the first
     * "lastEdited":digits in the JSON to the current time minus ageMs. For example, 10 * 3600000
     * makes the file ten hours old. This relies on the written text containing that field in
     * exactly that form.
     */
    private void save(Playlist p, long ageMs) throws IOException {
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, 0))) {
            new Playlist.Storage(p).write(out);
        }
        Path f = app.getFileStreamPath(FILE).toPath();
        if (ageMs > 0) {
            Files.write(f, new String(Files.readAllBytes(f), "UTF-8").replaceFirst("\"lastEdited\":\\d+",
                    "\"lastEdited\":" + (System.currentTimeMillis() - ageMs)).getBytes("UTF-8"));
        }
    }

    private Intent job(Intent intent, String... ends) {
        // Old broadcasts are cleared first so that a result from an earlier job is never taken as
        // this job's answer.
        shadowOf(app).clearBroadcastIntents();
        app.startService(intent.setClass(app, Audio225252_PlaylistManager.class));
        // Waits up to five seconds for any of the given endings and fails if none comes. The
        // returned intent is the first broadcast that matches.
        assertTrue(Host.until(() -> sent(ends) != null, 5000));
        return sent(ends);
    }

    private Intent sent(String... actions) {
        // Matches by suffix "broadcast." + name, so callers pass only the short name, such as
        // "ERROR".
        return Host.broadcasts().stream()
                .filter(i -> Arrays.stream(actions).anyMatch(a -> i.getAction().endsWith("broadcast." + a))).findFirst().orElse(null);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra("com.torvevio.najwa.farouq.app.ma.PlaylistManager.extra.STATUS");
    }

    private PlaylistStatus status() { return readStatus(app); }

    /**
     * maxAge is in milliseconds. The tests use 86400000, one day, as the cutoff.
     */
    private static Intent load(long maxAge) {
        return new Intent("com.torvevio.najwa.farouq.app.ma.Audio225252.PlaylistManager.action.LOAD")
                .putExtra("com.torvevio.najwa.farouq.app.ma.PlaylistManager.extra.FILENAME", FILE)
                .putExtra("com.torvevio.najwa.farouq.app.ma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    }

    private static Intent expand() {
        return new Intent("com.torvevio.najwa.farouq.app.ma.Audio225252.PlaylistManager.action.EXPAND")
                .putExtra("com.torvevio.najwa.farouq.app.ma.PlaylistManager.extra.FILES_RES_ID", R.array.Audio225252_track_files)
                .putExtra("com.torvevio.najwa.farouq.app.ma.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio225252_track_titles)
                .putExtra("com.torvevio.najwa.farouq.app.ma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio225252_track_descriptions)
                .putExtra("com.torvevio.najwa.farouq.app.ma.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio225252_track_types)
                .putExtra("com.torvevio.najwa.farouq.app.ma.PlaylistManager.extra.FILENAME", FILE)
                .putExtra("com.torvevio.najwa.farouq.app.ma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void saveJob() {
        setCurrentPlaylist(list("p", "a.wav"));
        Intent save = new Intent("com.torvevio.najwa.farouq.app.ma.Audio225252.PlaylistManager.action.SAVE");
        // new Intent(save) copies the intent, so the FILENAME extra goes only to this first job.
        // The second job below runs without a file name and must report ERROR_SAVING.
        job(new Intent(save).putExtra("com.torvevio.najwa.farouq.app.ma.PlaylistManager.extra.FILENAME", FILE), "PLAYLIST_SAVED");
        assertTrue(status() == PlaylistStatus.SAVED && app.getFileStreamPath(FILE).length() > 0);
        assertEquals("ERROR_SAVING", status(job(save, "ERROR")));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void loadJobAndAgeCheck() throws IOException {
        // With no file yet, a load reports NOT_FOUND. A file ten hours old is then FRESH under the
        // one-day limit, and one 25 hours old is STALE. With a max age of 0, the same 25-hour-old
        // file still yields PLAYLIST_LOADED.
        assertEquals("NOT_FOUND", status(job(load(86400000L), "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED")));
        save(list("p", "a.wav", "b.wav"), 10 * 3600000L);
        job(load(86400000L), "PLAYLIST_LOADED");
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("b.wav", getCurrentPlaylist().getFileName(1));
        save(list("p", "a.wav"), 25 * 3600000L);
        assertEquals("STALE", status(job(load(86400000L), "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED")));
        job(load(0), "PLAYLIST_LOADED");
    }

    @Test
    public void expandJob() {
        Playlist.Expander e = new Playlist.Expander(app);
        e.name = ID;
        // The definition comes from an Expander that has only a name. The expand job must fill it
        // with the three resource tracks (an asset, a live stream and a downloadable item) while
        // it stays isSameAs the definition.
        Playlist definition = e.build();
        setCurrentPlaylist(definition);
        job(expand(), "PLAYLIST_SAVED");
        Playlist p = getCurrentPlaylist();
        assertTrue(sent("PLAYLIST_EXPANDED") != null && p.isSameAs(definition) && p.size() == 3);
        assertTrue(p.getItem(0).isAsset() && p.getItem(1).source.isLive() && p.getItem(2).canDownload());
        assertTrue(status() == PlaylistStatus.SAVED && app.getFileStreamPath(FILE).exists());
        assertFalse(p.isSameAs(list("other")) || p.isSameAs(null));
    }

    @Test
    public void cancelJob() {
        // The cancel is sent before any job. Both the load and the expand that follow report a
        // cancelled status, and the persisted status follows them.
        app.startService(new Intent("com.torvevio.najwa.farouq.app.ma.Audio225252.PlaylistManager.action.CANCEL")
                .setClass(app, Audio225252_PlaylistManager.class));
        assertEquals("CANCELLED_LOADING", status(job(load(0), "ERROR")));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        setCurrentPlaylist(list("p"));
        assertEquals("CANCELLED_EXPANDING", status(job(expand(), "ERROR")));
        // The expand's ERROR broadcast is checked first. Settling before reading the stored status
        // lets it become CANCELLED_EXPANDING.
        Host.settle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    private static android.view.MenuItem item(Audio225252 a, int id) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private static int rows(Audio225252 a) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
        // Returns -1 while no adapter is set, so "not shown yet" is kept apart from an empty
        // playlist.
        return (adapter == null) ? -1 : adapter.getItemCount();
    }

    @Test
    public void firstStartExpandsSavesAndOffersRefreshThenLoads() {
        var c = Host.start();
        assertEquals("NOT_FOUND", status(sent("PLAYLIST_NOT_LOADED")));
        assertTrue(Host.until(() -> status() == PlaylistStatus.SAVED, 5000));
        assertTrue(rows(c.get()) == 3 && app.getFileStreamPath(FILE).exists() && item(c.get(), R.id.refresh) != null);
        c.get().onItemClick(2);
        c.get().findViewById(R.id.indicator_shuffle).performClick();
        c.get().findViewById(R.id.indicator_repeat).performClick();
        c.pause().stop().destroy();
        Host.service(AudioService.class).setPlaylist(null);
        RecyclerView list = Host.start().get().findViewById(R.id.recycler);
        Playlist p = ((PlaylistAdapter) list.getAdapter()).playlist;
        assertTrue(sent("PLAYLIST_LOADED") != null && list.getChildAt(2).isActivated());
        assertTrue(p.shuffleMode == Playlist.ShuffleMode.SHUFFLE && p.repeatMode == Playlist.RepeatMode.ONE_TRACK);
    }

    @Test
    public void screenLoadsAndRefreshes() throws IOException {
        save(list(ID, "music/bell.wav"), 0);
        Audio225252 a = Host.start().get();
        assertTrue(Host.until(() -> rows(a) == 1 && status() == PlaylistStatus.SAVED, 5000));
        var item = item(a, R.id.refresh);
        // Refresh replaces the menu item's action view with a ProgressBar until the expand
        // broadcast arrives, and then removes it. Here the one-row saved list becomes three rows.
        a.onOptionsItemSelected(item);
        assertTrue(item.getActionView() instanceof ProgressBar);
        assertTrue(Host.until(() -> sent("PLAYLIST_EXPANDED") != null && item.getActionView() == null, 5000));
        assertEquals(3, rows(a));
    }

    @Test
    public void screenExpandsStaleSavesOnLeavingRepeatsOnReturn() throws IOException {
        save(list(ID, "music/bell.wav"), 2 * 86400000L);
        var c = Host.start();
        assertTrue(Host.until(() -> rows(c.get()) == 3 && status() == PlaylistStatus.SAVED, 5000));
        shadowOf(app).clearBroadcastIntents();
        c.pause().stop();
        assertTrue(Host.until(() -> sent("PLAYLIST_SAVED") != null, 5000));
        c.restart();
        assertTrue(shadowOf(app).getNextStartedService().getAction().endsWith("action.LOAD"));
        c.stop();
        shadowOf(app).clearStartedServices();
        app.getSharedPreferences("com.torvevio.najwa.farouq.app.ma.Audio225252.PlaylistManager", 0).edit()
                .putString("STATUS", "EXPANDED").commit();
        c.restart();
        assertTrue(shadowOf(app).getNextStartedService().getAction().endsWith("action.EXPAND"));
    }

    @Test
    public void storageRoundTrip() throws IOException {
        Playlist p = list("p", "a.wav", "b.wav", "c.wav");
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        save(p, 0);
        Playlist.Storage storage = new Playlist.Storage();
        storage.read(app, FILE);
        Playlist q = new Playlist(storage, app);
        long age = System.currentTimeMillis() - storage.lastEdited;
        assertTrue(age >= 0 && age < 5000 && q.isSameAs(p));
        assertTrue(p.items.equals(q.items) && p.playOrder.equals(q.playOrder));
        assertThrows(FileNotFoundException.class, () -> storage.read(app, "missing.json"));
        Files.write(app.getFileStreamPath(FILE).toPath(), "{".getBytes());
        assertThrows(IOException.class, () -> storage.read(app, FILE));
        assertEquals(Playlist.Storage.State.FAILED, storage.state);
    }

    @Test
    public void audioItemParcel() {
        AudioItem item = new AudioItem("http://localhost:8000/", "Radio", "Live", AudioItem.Source.LIVE);
        item.artist = "Someone";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The parcel must be rewound to position 0 after writing, or createFromParcel would read
        // from the end.
        parcel.setDataPosition(0);
        assertEquals(item, AudioItem.CREATOR.createFromParcel(parcel));
    }

    @Test
    public void playOrder() {
        Playlist p = list("p", "a", "b", "c");
        // With three items and repeat off, previous from index 0 wraps to 2. An automatic advance
        // at the last item returns false, while a manual one wraps to 0. ALL_TRACKS lets an
        // automatic advance wrap, and ONE_TRACK keeps index 0.
        assertTrue(p.getCurrentIndex() == 0 && p.previous() && p.getCurrentIndex() == 2);
        assertFalse(p.advance(Playlist.Advance.AUTOMATIC));
        assertTrue(p.advance(Playlist.Advance.MANUAL) && p.getCurrentIndex() == 0);
        p.previous();
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(Playlist.Advance.AUTOMATIC) && p.getCurrentIndex() == 0);
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.advance(Playlist.Advance.AUTOMATIC) && p.getCurrentIndex() == 0);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(1);
        p.shuffle();
        // Shuffling from index 1 puts 1 first in playOrder, and the order is still a permutation
        // of 0, 1 and 2. A manual advance then goes to playOrder's second entry.
        assertTrue(p.playOrder.get(0) == 1 && new TreeSet<>(p.playOrder).equals(new TreeSet<>(Arrays.asList(0, 1, 2))));
        assertTrue(p.advance(Playlist.Advance.MANUAL) && p.getCurrentIndex() == p.playOrder.get(1));
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // After switching back to SEQUENTIAL, the static prepare() call is what restores p's order
        // to 0, 1, 2.
        Playlist.prepare();
        assertEquals(Arrays.asList(0, 1, 2), p.playOrder);
    }
}
