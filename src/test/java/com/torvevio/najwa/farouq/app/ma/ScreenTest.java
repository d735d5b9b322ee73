/*
 * Robolectric tests of the main screen of Audio225252: the action bar title, the control bar, the
 * three starting playlist rows, sharing, each row's context menu, jumping to the current track,
 * the shared text format and TimeFormat. Each test gets a fresh activity from open(), so changes a
 * test makes to the playlist or track fields do not carry over. The helpers run in a fixed order:
 * openRowMenu long-presses a row and reads the titles from the latest AlertDialog, choose clicks
 * one of them, and sentText takes the ACTION_SEND intent that the click started.
 */
package com.torvevio.najwa.farouq.app.ma;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Adapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Replaced before every test; Host.start() returns an ActivityController, as TrackInfoTest's
     * field type shows, and get() gives the activity.
     */
    private Audio225252 activity;
    /**
     * Rows are read with getChildAt, so only row views that are laid out count, not adapter items.
     */
    private RecyclerView list;

    @Before
    public void open() {
        activity = Host.start().get();
        list = activity.findViewById(R.id.recycler);
    }

    @Test
    public void opensWithTracksControlsAndTitle() {
        assertEquals("Audio", activity.getSupportActionBar().getTitle());
        assertTrue(activity.findViewById(R.id.music_controls) instanceof LinearLayout);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // getChildCount counts attached row views, so this checks that three tracks exist and that
        // all three are laid out.
        assertEquals(3, list.getChildCount());
        assertEquals("Bell", ((TextView)list.getChildAt(0).findViewById(R.id.item_title)).getText());
        assertEquals("Local Radio", ((TextView)list.getChildAt(1).findViewById(R.id.item_title)).getText());
        assertEquals("Web Bell", ((TextView)list.getChildAt(2).findViewById(R.id.item_title)).getText());
        // Row 0 is activated as the current track, and that is the track the share test below
        // expects to be sent.
        assertTrue(list.getChildAt(0).isActivated());
    }

    @Test
    public void shareSendsTheCurrentTrack() {
        // The shadow delivers the options-item selection directly, without opening a menu.
        shadowOf(activity).clickMenuItem(R.id.share);
        // The text is "Listening to ", the title, a space, then the track's path as stored (an
        // asset-relative path here).
        assertEquals("Listening to Bell music/bell.wav", sentText());
    }

    @Test
    public void rowMenuOffersTheTrackActionsAndSharesItsTrack() {
        // The list is compared in order, so reordering the menu entries fails this test even if
        // the set is unchanged.
        assertEquals(
                List.of("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"),
                openRowMenu(2));
        choose("Share");
        // No server runs on localhost:8001; sharing only sends text, so the URL is never opened.
        assertEquals("Listening to Web Bell http://localhost:8001/bell.wav", sentText());
    }

    @Test
    public void rowMenuLeavesOutRingtoneWithoutAPhone() {
        // With no phone type, only "Set as ringtone" drops out, and the other four keep their
        // order.
        shadowOf((TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(List.of("Track info", "Set as notification sound", "Set as alarm sound", "Share"),
                openRowMenu(0));
    }

    @Test
    public void gotoCurrentTrackScrollsToItOrShowsItsToast() {
        // The adapter's playlist is changed directly, so the adapter must be notified (done below)
        // before the list lays out the new rows.
        Playlist playlist = ((PlaylistAdapter)list.getAdapter()).playlist;
        // Adds 27 rows, numbered 3 to 29, for a 30-row list; the visibility check only proves a
        // scroll if row 3 is out of view after scrolling to 29.
        for (int j = 3; j < 30; ++j) {
            playlist.items.add(new AudioItem("music/bell.wav", "Bell " + j, "", AudioItem.Source.ASSET));
        }
        list.getAdapter().notifyDataSetChanged();
        list.scrollToPosition(29);
        playlist.setCurrentIndex(3);
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // Runs all work queued on the main looper, so a queued scroll has finished before the
        // visible range is read.
        shadowMainLooper().idle();
        // Only checks that row 3 lies inside the visible range, not where on screen it lands.
        assertTrue(activity.layoutManager.findFirstVisibleItemPosition() <= 3
                && activity.layoutManager.findLastVisibleItemPosition() >= 3);
        // Null means no toast has been shown in this test yet.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // Cleared without notifying the adapter, so the toast below depends only on the playlist
        // contents and not on the rows on screen.
        playlist.items.clear();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharedTextNamesAlbumArtistAndYearThatAreKnown() {
        AudioItem track = ((PlaylistAdapter)list.getAdapter()).playlist.getItem(0);
        track.album = "Sounds";
        track.artist = "Ann";
        track.year = "1999";
        // Known fields go inside the parentheses in the order album, artist, year, joined by ", ";
        // null fields are left out, as the next two checks show.
        assertEquals("Listening to Bell (Sounds, Ann, 1999) music/bell.wav", shareRow(0));
        track.album = null;
        assertEquals("Listening to Bell (Ann, 1999) music/bell.wav", shareRow(0));
        track.artist = null;
        assertEquals("Listening to Bell (1999) music/bell.wav", shareRow(0));
        track.title = "";
        // An empty title drops the parentheses too, even though the year is still set.
        assertEquals("Listening to music/bell.wav", shareRow(0));
    }

    @Test
    public void timeIsMinutesAndSeconds() {
        assertEquals("0:00", TimeFormat.format(0));
        // 65999 ms truncates to 65 s, which is 1 minute and 5 seconds; the seconds are padded to
        // two digits and the 999 ms are not rounded up.
        assertEquals("1:05", TimeFormat.format(65999));
    }

    /** Long-presses a row and returns the titles its context menu offers. */
    private List<String> openRowMenu(int position) {
        list.getChildAt(position).performLongClick();
        // The menu is read from the most recent AlertDialog, so a long press that shows no dialog
        // reads the wrong dialog or null.
        Adapter items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int j = 0; j < items.getCount(); ++j) {
            titles.add(items.getItem(j).toString());
        }
        return titles;
    }

    private void choose(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Adapter items = shadowOf(dialog).getAdapter();
        for (int j = 0; j < items.getCount(); ++j) {
            // There is no break: every matching title is clicked, and if none matches nothing
            // happens, so a later sentText fails.
            if (items.getItem(j).toString().equals(title)) {
                shadowOf(dialog).clickOnItem(j);
            }
        }
    }

    private String shareRow(int position) {
        openRowMenu(position);
        choose("Share");
        return sentText();
    }

    private String sentText() {
        // Each call removes one intent from the queue, so repeated shareRow calls see successive
        // shares; if no activity was started the result is null and getAction throws.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
