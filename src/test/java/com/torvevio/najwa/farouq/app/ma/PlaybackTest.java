/*
 * Drives the audio screen and AudioService from the user's side. The tests click buttons, menu
 * items and list rows, move the seek bar, and send service intents. They then check the service
 * state against what the views show. setUp starts a fresh screen for each test and takes the
 * service from Host. Every helper that acts ends with Host.deliver(), so all actions go through
 * the same step before any assertion reads state. Some tests replace ShadowMediaPlayer behaviour,
 * either by adding a 500 ms preparation delay or by making a data source throw, so that Preparing
 * and error paths can be reached.
 */
package com.torvevio.najwa.farouq.app.ma;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Both fields are reassigned in setUp before every test, so no state carries over from one
     * test method to the next.
     */
    private Audio225252 screen;
    private AudioService service;

    @Before
    public void setUp() {
        screen = Host.start().get();
        service = Host.service(AudioService.class);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        Host.deliver();
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so position
     * must be a row currently on screen or this throws a NullPointerException.
     */
    private void tapRow(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Host.deliver();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Advances the main looper's virtual clock by ms and runs everything that falls due. For
     * example, later(100) called twenty times covers two seconds of playback or blinking.
     */
    private void later(long ms) {
        shadowMainLooper().idleFor(Duration.ofMillis(ms));
        Host.deliver();
    }

    /**
     * Builds an explicit intent for AudioService. The action strings come from the service's own
     * getters, so the tests never hard-code them.
     */
    private void send(String action) {
        screen.startService(new Intent(action, null, screen, AudioService.class));
        Host.deliver();
    }

    @Test
    public void playPauseResumeStop() {
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals(service.getCurrentItem().title, text(R.id.track_title));
        // The seek bar's maximum is the track duration in milliseconds, so its progress can be
        // read directly as a position.
        assertEquals(Host.DURATION_MS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(TimeFormat.format(Host.DURATION_MS), text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused() && shown(R.id.play) && !shown(R.id.pause));
        // The paused time label is expected to blink. The loop samples it every 100 ms for two
        // seconds and passes if it was hidden at least once, so the test does not depend on the
        // exact blink phase.
        boolean blinked = false;
        for (int i = 0; i < 20; i++) {
            later(100);
            blinked |= !shown(R.id.time_current);
        }
        assertTrue(blinked);
        click(R.id.play);
        assertTrue(service.isPlaying() && shown(R.id.time_current));

        // Stop comes from the options menu, not a button, so click() is not used and
        // Host.deliver() must be called here directly.
        shadowOf(screen).clickMenuItem(R.id.stop);
        Host.deliver();
        assertTrue(service.isIdle());
        assertEquals("", text(R.id.track_title));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        tapRow(2);
        assertTrue(service.isPlaying());
        assertEquals(service.getPlaylist().getItem(2), service.getCurrentItem());
        assertEquals(service.getCurrentItem().title, text(R.id.track_title));
        // Index 3 is past the end of the three-row playlist. The assertion shows that the call is
        // ignored: playback stays on index 2.
        screen.onItemClick(3);
        assertTrue(service.isPlaying() && service.getPlaylist().getCurrentIndex() == 2);
    }

    @Test
    public void nextWhileStoppedMovesTheHighlight() {
        click(R.id.next);
        // Idling the looper lets the list rebind, so the activated flag reflects the new current
        // index before it is read.
        shadowMainLooper().idle();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertTrue(!list.getChildAt(0).isActivated() && list.getChildAt(1).isActivated());
    }

    @Test
    public void nextAndPreviousMoveThroughTheServiceOrTheList() {
        tapRow(0);
        click(R.id.next);
        assertTrue(service.isStreaming());
        assertEquals(service.getPlaylist().getItem(1), service.getCurrentItem());
        click(R.id.prev);
        assertEquals(service.getPlaylist().getItem(0), service.getCurrentItem());

        // With the service's playlist set to null, next and previous must move the index on the
        // Playlist object held here. Keeping the reference lets the test see the change from 0 to
        // 1 and back to 0.
        Playlist list = service.getPlaylist();
        service.setPlaylist(null);
        click(R.id.next);
        assertEquals(1, list.getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        click(R.id.play);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, standing in for a drag to 3000 ms. The
        // service position and the current-time label must both follow.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        Host.deliver();
        assertEquals(3000, service.getPosition());
        assertEquals(TimeFormat.format(3000), text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreSetKeptAndFollowed() {
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        // The colour filter and the playOrder reference are captured before the click.
        // assertNotSame checks identity, so shuffling must install a new order list object, not
        // reorder the old one.
        ColorFilter dim = shuffle.getColorFilter();
        Object order = service.getPlaylist().playOrder;
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertNotEquals(dim, shuffle.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertNotSame(order, service.getPlaylist().playOrder);

        // These parallel arrays give the repeat cycle that starts from OFF. Each press moves one
        // step, OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and shows the matching toast.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
        }
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // Clearing the service playlist makes the second screen rebuild its state. The repeat icon
        // resource and the service modes must still show SHUFFLE and ONE_TRACK, which were set
        // through the menu just above.
        service.setPlaylist(null);
        Audio225252 again = Host.start().get();
        ImageView repeat = again.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void liveStreamsStreamAndUnplayableTracksShowTheirError() {
        tapRow(1);
        assertTrue(service.isPlaying() && service.isStreaming());

        String path = service.getPlaylist().getItem(2).pathName;
        // Makes setDataSource throw for row 2's path only. The service must go idle, and the
        // exception's message must appear in place of the track title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("No such track"));
        tapRow(2);
        assertTrue(service.isIdle());
        assertEquals("No such track", text(R.id.track_title));
    }

    @Test
    public void eachRepeatModeAtTheLastTrack() {
        int[] modes = {R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all};
        // Each expected value is state, a space, then index, read after one full track plus 100 ms
        // at the last row (index 2). With repeat off, playback stops on 2. ONE_TRACK replays 2,
        // and ALL_TRACKS wraps to 0. The stop action at the end of each pass resets the service
        // for the next mode.
        String[] expected = {"Stopped 2", "Playing 2", "Playing 0"};
        for (int i = 0; i < 3; i++) {
            shadowOf(screen).clickMenuItem(modes[i]);
            tapRow(2);
            later(Host.DURATION_MS + 100);
            assertEquals(expected[i], service.getState() + " " + service.getPlaylist().getCurrentIndex());
            send(service.getStopAction());
        }
    }

    @Test
    public void statesEachActionLeadsTo() {
        // Each source gets DURATION_MS as its length and a 500 ms preparation delay. The player
        // therefore stays in Preparing until later(500) passes, which is what makes that row of
        // the table reachable.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Host.DURATION_MS, 500));
        String[] actions = {service.getPlayAction(), service.getPauseAction(), service.getStopAction(),
                service.getNextAction(), service.getPreviousAction()};
        // Each row is a starting state followed by the state reached after each action, in the
        // order of the actions array: play, pause, stop, next, previous. The split pattern ":? +"
        // removes the colon and any run of spaces. For example, "Paused:    Playing Paused
        // Stopped Stopped Stopped" becomes six cells, "Paused" followed by the five results.
        String[] expected = {
                "Stopped:   Playing Stopped Stopped Stopped Stopped",
                "Preparing: Playing Paused  Stopped Playing Playing",
                "Paused:    Playing Paused  Stopped Stopped Stopped",
                "Playing:   Playing Paused  Stopped Playing Playing"};
        for (String row : expected) {
            String[] cells = row.split(":? +");
            for (int a = 0; a < actions.length; a++) {
                // Every cell starts over from a stop at index 1, so earlier cells cannot leave the
                // playlist position or the player state behind.
                send(service.getStopAction());
                service.getPlaylist().setCurrentIndex(1);
                if (!cells[0].equals("Stopped")) {
                    send(service.getPlayAction());
                    // Preparing is reached by not waiting out the 500 ms preparation delay. Every
                    // other non-stopped start first lets preparation finish.
                    if (!cells[0].equals("Preparing")) {
                        later(500);
                    }
                    if (cells[0].equals("Paused")) {
                        send(service.getPauseAction());
                    }
                }
                // Checks the setup before acting, so a failure here points at the arrangement
                // rather than at the action under test.
                assertEquals(cells[0], service.getState().name());
                send(actions[a]);
                later(500);
                // The message joins the row and the action index, for example "Paused: ... / 3",
                // to identify the failing cell.
                assertEquals(row + " / " + a, cells[a + 1], service.getState().name());
            }
        }
    }

    @Test
    public void anErrorWhilePreparingStops() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Host.DURATION_MS, 500));
        tapRow(1);
        assertEquals(AudioService.State.Preparing, service.getState());
        // Fires the error callback while the track is still preparing. The service must end idle
        // with nothing loaded, and the title must begin with "Cannot play".
        shadowOf(service.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        Host.deliver();
        assertTrue(service.isIdle() && !service.isLoaded());
        assertTrue(text(R.id.track_title).startsWith("Cannot play"));
    }
}
