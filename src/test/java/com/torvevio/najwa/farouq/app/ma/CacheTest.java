/*
 * Robolectric tests of AudioCacheService and AudioCacheMap against a local HTTP server that is
 * started for each test on a free port. Each test starts actions with startService and then drives
 * Host.until, which delivers the intents to the one service instance, until a cache state or a
 * broadcast appears. Counts of broadcasts and of server hits check that the work happens only
 * once. The screen tests start Audio225252 through Host.start, point one of its downloadable
 * tracks at the local server and act through its context menu, so that the bound service does the
 * work.
 */
package com.torvevio.najwa.farouq.app.ma;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private HttpServer server;
    /**
     * Counted down in tearDown so that a /slow response still being sent leaves its loop and the
     * server can stop.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counts every request, so a test can prove that a cached track is not fetched again.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private Application app;
    private AudioCacheService acs;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and url() reads it back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String p = x.getRequestURI().getPath();
            boolean slow = p.equals("/slow");
            hits.incrementAndGet();
            // /page answers as HTML and /gone answers 404 to drive the error paths. Every other
            // path is served as audio.
            x.getResponseHeaders().set("Content-Type", p.equals("/page") ? "text/html" : "audio/wav");
            x.sendResponseHeaders(p.equals("/gone") ? 404 : 200, slow ? 100000 : 2000);
            try (OutputStream out = x.getResponseBody()) {
                // /slow sends 1000 chunks of 100 bytes with 20 ms waits, about 20 seconds in all,
                // long enough to be cancelled while it downloads. Other paths send one 2000-byte
                // body, or an empty one for /gone.
                for (int n = 0; n < (slow ? 1000 : 1); n++) {
                    out.write(new byte[p.equals("/gone") ? 0 : slow ? 100 : 2000]);
                    out.flush();
                    // For normal paths the wait is zero and the loop runs once. For /slow the
                    // latch ends the sending early once tearDown releases it.
                    if (release.await(slow ? 20 : 0, TimeUnit.MILLISECONDS)) {
                        break;
                    }
                }
            } catch (Exception clientLeft) {
            }
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        // Host.setUp mounts storage and registers the bound services before the shared service
        // instance is fetched.
        Host.setUp();
        acs = Host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent command(String action) {
        return new Intent(action, null, app, AudioCacheService.class);
    }

    private void send(String action, String uri) {
        app.startService(command(action).putExtra("com.torvevio.najwa.farouq.app.ma.extra.FROM_URI", uri));
    }

    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent i : Host.broadcasts()) {
            if (action.equals(i.getAction())) {
                found.add(i);
            }
        }
        return found;
    }

    private String download() {
        String u = url("/tune.wav");
        send("com.torvevio.najwa.farouq.app.ma.AudioCache.action.DOWNLOAD", u);
        // The download runs on a background thread, so the helper polls the service until the file
        // is marked downloaded.
        assertTrue(Host.until(() -> acs.isDownloaded(u), 5000));
        return u;
    }

    private boolean waitFor(String uri, CacheItem.Status status) {
        return Host.until(() -> acs.getStatus(uri) == status, 5000);
    }

    private static Playlist list(Audio225252 a) {
        return ((PlaylistAdapter) a.recyclerView.getAdapter()).playlist;
    }

    /**
     * Returns the index of the first track that can be downloaded. The screen tests need the
     * playlist to hold one.
     */
    private static int remote(Playlist list) {
        int i = 0;
        while (!list.getItem(i).canDownload()) {
            i++;
        }
        return i;
    }

    /**
     * The item id carries the track position and the group id picks the action that
     * onContextItemSelected runs.
     */
    private static void menu(Audio225252 a, int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        a.onContextItemSelected(item);
    }

    @Test
    public void downloadLandsInCacheOnce() {
        String u = download();
        File file = new File(acs.getPath(u));
        assertEquals(new File(acs.getCacheDirPath()), file.getParentFile());
        assertEquals(2000, file.length());
        assertEquals(CacheItem.Status.DOWNLOADED, acs.getStatus(u));
        assertEquals(1, sent("com.torvevio.najwa.farouq.app.ma.AudioCache.broadcast.DOWNLOADING").size());
        assertEquals(1, sent("com.torvevio.najwa.farouq.app.ma.AudioCache.broadcast.DOWNLOADED").size());
        assertFalse(sent("com.torvevio.najwa.farouq.app.ma.AudioCache.broadcast.STATUS_CHANGE").isEmpty());
        send("com.torvevio.najwa.farouq.app.ma.AudioCache.action.DOWNLOAD", u);
        Host.settle();
        assertEquals(1, sent("com.torvevio.najwa.farouq.app.ma.AudioCache.broadcast.ALREADY_IN_CACHE").size());
        // One server hit proves that the second DOWNLOAD was answered from the cache without
        // fetching again.
        assertEquals(1, hits.get());
        // download still returns true for a cached track here, and queues a service intent that
        // carries OVERWRITE true.
        assertTrue(acs.download(u, true, false));
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("com.torvevio.najwa.farouq.app.ma.extra.OVERWRITE", false));
    }

    @Test
    public void htmlOrFailedAnswerIsAnError() {
        String errors = "";
        for (String path : new String[] {"/page", "/gone"}) {
            send("com.torvevio.najwa.farouq.app.ma.AudioCache.action.DOWNLOAD", url(path));
            // Each path is awaited before the next one is sent, so both errors are in the
            // broadcast list when it is read.
            assertTrue(waitFor(url(path), CacheItem.Status.ERROR));
        }
        for (Intent i : sent("com.torvevio.najwa.farouq.app.ma.AudioCache.broadcast.ERROR")) {
            errors += i.getExtras();
        }
        // The joined extras must name the HTML content type and the 404 code, one from each
        // failure.
        assertTrue(errors, errors.contains("text/html") && errors.contains("404"));
    }

    @Test
    public void deleteRemovesDownloadedFile() {
        String u = download();
        send("com.torvevio.najwa.farouq.app.ma.AudioCache.action.DELETE", u);
        assertTrue(Host.until(() -> !acs.isDownloaded(u), 5000));
        assertFalse(new File(acs.getPath(u)).exists());
        assertEquals(CacheItem.Status.READY, acs.getStatus(u));
        assertEquals(1, sent("com.torvevio.najwa.farouq.app.ma.AudioCache.broadcast.DELETED").size());
    }

    @Test
    public void saveThenLoadBringsItemsBackOnceEach() {
        // Progress 42 with status PAUSED is the state that must come back after the save and the
        // load.
        acs.setStatusAndProgress("u", 42, CacheItem.Status.PAUSED);
        Intent save = command("com.torvevio.najwa.farouq.app.ma.AudioCache.action.SAVE_CACHE");
        // Each action is sent twice, and the final counts prove that the duplicates give only one
        // save broadcast and one load broadcast.
        app.startService(save);
        app.startService(save);
        assertTrue(Host.until(() -> !sent("com.torvevio.najwa.farouq.app.ma.AudioCache.broadcast.SAVED").isEmpty(), 5000));
        // Replacing the map empties the cache, so the item can come back only from the saved file.
        acs.cache = new AudioCacheMap();
        Intent load = command("com.torvevio.najwa.farouq.app.ma.AudioCache.action.LOAD_CACHE");
        app.startService(load);
        app.startService(load);
        assertTrue(Host.until(() -> acs.getStatus("u") == CacheItem.Status.PAUSED, 5000));
        // settle gives any second load time to run and broadcast before the counts are checked.
        Host.settle();
        assertEquals(42, acs.getItem("u").progress);
        assertEquals(1, sent("com.torvevio.najwa.farouq.app.ma.AudioCacheSaver.broadcast.SAVED").size());
        assertEquals(1, sent("com.torvevio.najwa.farouq.app.ma.AudioCacheLoader.broadcast.LOADED").size());
    }

    @Test
    public void screensBindLoadsItsCache() {
        String u = download();
        // Saves under the file name the screen loads when it binds, so starting the screen must
        // bring the downloaded item back.
        app.startService(command("com.torvevio.najwa.farouq.app.ma.AudioCache.action.SAVE_CACHE")
                .putExtra("com.torvevio.najwa.farouq.app.ma.extra.FILENAME", "Audio225252_cache.dat"));
        assertTrue(Host.until(() -> !sent("com.torvevio.najwa.farouq.app.ma.AudioCache.broadcast.SAVED").isEmpty(), 5000));
        acs.cache = new AudioCacheMap();
        Host.start();
        assertTrue(Host.until(() -> acs.isDownloaded(u), 5000));
    }

    @Test
    public void screensFirstBindLoadsAnEmptyCacheToSaveBackTo() {
        Host.start();
        // With no saved file, the first bind still records the loaded name, so later saves go back
        // to that file.
        assertTrue(Host.until(() -> "Audio225252_cache.dat".equals(acs.loadedName), 5000));
    }

    @Test
    public void screenMenuActsThroughBoundService() {
        Audio225252 a = Host.start().get();
        int pos = remote(list(a));
        AudioItem track = list(a).getItem(pos);
        String u = url("/tune.wav");
        // Pointing the track at the local server makes the menu's download fetch tune.wav.
        track.pathName = u;
        menu(a, 12, pos);
        assertTrue(Host.until(() -> acs.isDownloaded(u), 5000));
        menu(a, 11, pos);
        Host.settle();
        // After group 11 on a cached track, the service answers ALREADY_IN_CACHE with AUTOPLAY
        // set.
        assertTrue(sent("com.torvevio.najwa.farouq.app.ma.AudioCache.broadcast.ALREADY_IN_CACHE").get(0)
                .getBooleanExtra("com.torvevio.najwa.farouq.app.ma.extra.AUTOPLAY", false));
        acs.setProgress(u, 7);
        // After setProgress sets 7, group 18 must bring the stored progress back to 0, and group
        // 19 must then delete the file.
        menu(a, 18, pos);
        assertEquals(0, acs.getItem(u).progress);
        menu(a, 19, pos);
        assertTrue(Host.until(() -> !acs.isDownloaded(u), 5000));
        assertFalse(new File(acs.getPath(u)).exists());
        // /slow keeps the download running long enough for the test to see DOWNLOADING, cancel
        // with group 13 and find no .part file left.
        track.pathName = url("/slow");
        menu(a, 12, pos);
        assertTrue(waitFor(track.pathName, CacheItem.Status.DOWNLOADING));
        menu(a, 13, pos);
        assertTrue(waitFor(track.pathName, CacheItem.Status.CANCELLED));
        assertFalse(new File(acs.getPath(track.pathName) + ".part").exists());
    }

    @Test
    public void cacheUpdateMarksMissingFileAndPlayingTrack() {
        ActivityController<Audio225252> c = Host.start();
        String u = download();
        Playlist list = list(c.get());
        list.getItem(remote(list)).pathName = u;
        // Deleting the file behind the service's back leaves the item marked downloaded until the
        // screen's cache update runs.
        assertTrue(new File(acs.getPath(u)).delete());
        c.get().onItemClick(0);
        Host.settle();
        // Stopping and restarting the screen must clear the downloaded mark and show the clicked
        // first track as PLAYING.
        c.stop().start();
        assertTrue(Host.until(() -> !acs.isDownloaded(u), 5000));
        assertTrue(waitFor(list.getItem(0).pathName, CacheItem.Status.PLAYING));
    }

    @Test
    public void downloadedTrackPlaysFromTheCache() {
        Audio225252 a = Host.start().get();
        int pos = remote(list(a));
        String u = download();
        list(a).getItem(pos).pathName = u;
        // With the server stopped, playback can succeed only from the cached file.
        server.stop(0);
        a.onItemClick(pos);
        // deliver hands the play intent to AudioService, whose player must then have the cache
        // path as its data source.
        Host.deliver();
        AudioService service = Host.service(AudioService.class);
        assertTrue(service.isPlaying() && !service.isStreaming());
        assertEquals(DataSource.toDataSource(acs.getPath(u)), shadowOf(service.player).getDataSource());
    }

    @Test
    public void mapParcelsItsItems() {
        AudioCacheMap map = new AudioCacheMap();
        map.setStatusAndProgress("u", 42, CacheItem.Status.PAUSED);
        map.setPath("u", "/p");
        map.setDownloaded("u", true);
        Parcel parcel = Parcel.obtain();
        // Writing to the parcel and reading back from position 0 checks that every CacheItem field
        // survives the round trip.
        map.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        CacheItem item = AudioCacheMap.CREATOR.createFromParcel(parcel).getItem("u");
        assertEquals(CacheItem.Status.PAUSED, item.status);
        assertEquals("/p", item.path);
        assertTrue(item.downloaded);
        assertEquals(42, item.progress);
    }

    @Test
    public void listenerHearsEachStatusChange() {
        AudioCacheMap map = new AudioCacheMap();
        List<String> heard = new ArrayList<>();
        map.setListener((uri, status) -> heard.add(uri + status));
        map.setStatus("u", CacheItem.Status.QUEUED);
        // Setting the same status twice is heard once, so the listener reports only changes.
        map.setStatus("u", CacheItem.Status.QUEUED);
        map.setStatus("u", CacheItem.Status.ERROR);
        assertEquals(List.of("uQUEUED", "uERROR"), heard);
    }
}
