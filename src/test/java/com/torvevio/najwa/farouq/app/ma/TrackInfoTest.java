/*
 * Robolectric tests of the Track info action: the dialog for a bundled track, the dialog for a
 * live stream served by a local ShoutcastServer, error toasts for an unreachable server and a
 * missing asset, cancelling the progress dialog, and keeping the dialog and its scroll position
 * across recreate, plus ShoutcastInfo.parse on status lines. trackInfo picks the menu entry by
 * calling onContextItemSelected directly, waits until activity.infoTask is null, then idles the
 * main looper so that the result dialog or toast is shown. Tests change a track's fields through
 * item() before asking for info, and a server that a test starts is stopped in tearDown.
 */
package com.torvevio.najwa.farouq.app.ma;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.torvevio.najwa.farouq.app.ma.shoutcast.ShoutcastServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Kept so a test can recreate the activity; after recreate, activity must be read from it
     * again.
     */
    private ActivityController<Audio225252> controller;
    private Audio225252 activity;
    /**
     * Set only by the live-stream test, so it is null-checked on teardown.
     */
    private ShoutcastServer server;

    @Before
    public void setUp() {
        controller = Host.start();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private AudioItem item(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Returns the playlist's own AudioItem, so changing its fields changes what the info task
        // sees.
        return ((PlaylistAdapter) list.getAdapter()).playlist.getItem(position);
    }

    /** Chooses Track info in the context menu of a row and waits until the task has reported. */
    private void trackInfo(int position) {
        // The item id carries the row position and the group id is 6, the same pair that the
        // cancel test builds by hand.
        RoboMenuItem menuItem = new RoboMenuItem(position);
        menuItem.setGroupId(6);
        activity.onContextItemSelected(menuItem);
        // The wait ends when infoTask is null; if that does not happen within the limit passed to
        // Host.until, the assertion fails.
        assertTrue(Host.until(() -> activity.infoTask == null, 15000));
        // Lets main-looper work such as the result dialog or toast run before the test inspects
        // it.
        shadowMainLooper().idle();
    }

    private String text(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void bundledTrackShowsTitleAndDescription() {
        trackInfo(0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(item(0).title, text(R.id.title_text));
        assertEquals(item(0).description, text(R.id.description_text));
    }

    @Test
    public void liveStreamShowsSongTitleAndServerStatus() throws Exception {
        // Port 0 lets the system choose a free port, and start() returns it; the title contains a
        // comma to test that it survives the status line.
        server = new ShoutcastServer(0, 5, 128, "Night Song, live");
        String url = "http://127.0.0.1:" + server.start() + "/";
        item(1).pathName = url;
        try (InputStream listener = new URL(url).openStream()) {
            // Reading the 44-byte WAV header proves the server has already counted this listener,
            // and the open stream keeps it counted while the info task reads the status.
            assertEquals(44, listener.readNBytes(44).length);
            trackInfo(1);
        }
        String line = System.getProperty("line.separator");
        // The title text is the track title, a blank line, then the song title from the status
        // line.
        assertEquals(item(1).title + line + line + "Night Song, live", text(R.id.title_text));
        // The server's line here is "1,1,1,5,1,128,Night Song, live": one listener from one
        // address, peak 1, maximum 5, 128 kbit/s.
        assertEquals(activity.getString(R.string.metadata_status_online) + line
                + activity.getString(R.string.metadata_current_listeners, 1, 1) + line
                + activity.getString(R.string.metadata_peak_listeners, 1) + line
                + activity.getString(R.string.metadata_max_listeners, 5) + line
                + activity.getString(R.string.metadata_bitrate, 128), text(R.id.shoutcast_text));
    }

    @Test
    public void liveStreamWithServerDownShowsErrorToast() throws Exception {
        int port;
        // The socket is closed before use, so nothing is listening on the port and the connection
        // is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        item(1).pathName = "http://127.0.0.1:" + port + "/";
        trackInfo(1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The failed URL is the stream URL with "7.html" appended; only the prefix is compared
        // because the rest of the message varies, and the message is passed first so a failure
        // shows it.
        assertTrue(ShadowToast.getTextOfLatestToast(),
                ShadowToast.getTextOfLatestToast().startsWith("Could not get the stream status from http://127.0.0.1:" + port + "/7.html"));
    }

    @Test
    public void assetThatCannotBeOpenedShowsCouldNotLoad() {
        item(0).pathName = "music/missing.wav";
        trackInfo(0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.could_not_load_local_file, "music/missing.wav"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingProgressCancelsTheTask() throws Exception {
        InfoTask task;
        // This socket accepts connections but never answers, so the task is still running when the
        // progress dialog is cancelled.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            item(1).pathName = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            RoboMenuItem menuItem = new RoboMenuItem(1);
            menuItem.setGroupId(6);
            activity.onContextItemSelected(menuItem);
            // Captured before cancelling, because cancelling sets activity.infoTask to null, as
            // asserted below.
            task = activity.infoTask;
            ShadowDialog.getLatestDialog().cancel();
            shadowMainLooper().idle();
        }
        assertTrue(task.isCancelled());
        assertNull(activity.infoTask);
        // The result of the wait is not asserted; it lets the background work end so that a late
        // result would show up in the dialog and toast checks that follow.
        Host.until(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED, 15000);
        Host.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void infoDialogAndScrollComeBackAfterRecreateAndOkClosesIt() {
        // 200 NUL characters each become one line, giving 200 lines of text, enough to scroll by
        // 120.
        item(0).description = new String(new char[200]).replace("\0", "A long description line.\n");
        trackInfo(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).scrollTo(0, 120);
        controller.recreate();
        // recreate makes a new activity instance, and the old reference would point to the
        // destroyed one.
        activity = controller.get();
        assertTrue(Host.shown(activity));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(item(0).description, text(R.id.description_text));
        assertEquals(120, dialog.findViewById(R.id.scrollview).getScrollY());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowMainLooper().idle();
        assertFalse(dialog.isShowing());
        // The flag is false once OK has closed the dialog.
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void parsesFullStatusLine() {
        // The fields are read in the order current, status, peak, max, unique, bitrate; the title
        // keeps its own comma and the tags around the body are stripped.
        ShoutcastInfo info = ShoutcastInfo.parse("<HTML><body>3,1,7,100,2,128,Artist - Song, Part 2</body></HTML>");
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(7, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Part 2", info.getStreamTitle());
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsShortStatusLine() {
        // Five fields are fewer than the seven needed.
        ShoutcastInfo.parse("<body>3,1,7,100,2</body>");
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsStatusLineWithoutNumbers() {
        // NumberFormatException is a subclass of IllegalArgumentException, so a failed number
        // parse also satisfies this expectation.
        ShoutcastInfo.parse("<body>three,1,7,100,2,128,Song</body>");
    }
}
