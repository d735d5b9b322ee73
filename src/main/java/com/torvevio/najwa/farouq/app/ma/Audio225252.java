/*
 * Shows one audio playlist in a RecyclerView with a control bar, plays it through a bound
 * AudioService, and uses a bound AudioCacheService to track download and play status for each
 * track. The playlist is either built at once from string-array resources or, when a saved copy
 * exists, obtained from Audio225252_PlaylistManager, which loads, expands and saves a JSON file
 * and reports back through broadcasts handled by PlaylistManagerReceiver. User commands reach the
 * audio service as started-service intents that use action strings the service supplies, and
 * playback state comes back as broadcasts to AudioServiceReceiver, which drives the seek bar, the
 * play/pause buttons and the title line. Shuffle and repeat modes live in shared preferences and
 * are copied onto both the local playlist and the service's playlist. Services are bound and
 * receivers registered in onStart and released in onStop, so most paths check for a null service
 * first.
 */
package com.torvevio.najwa.farouq.app.ma;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio225252
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {

  /**
   * Sentinel -1 meaning "none": no index, no pending request, no toolbar swatch color; it is also
   * compared against the service's position and duration to detect a missing value.
   */
  private static final int NONE = -1;

  /**
   * Request codes 1 to 3 double as the pending action type: ensureStoragePermission passes them to
   * requestPermissions, so onRequestPermissionsResult can map the code straight back to a
   * ringtone, notification or alarm assignment.
   */
  private static final int REQUEST_SET_RINGTONE = 1;
  private static final int REQUEST_SET_NOTIFICATION = 2;
  private static final int REQUEST_SET_ALARM = 3;
  /**
   * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
   * onActivityResult matches on it before going on to the storage permission step.
   */
  private static final int REQUEST_SETTINGS_PERMISSION = 50;

  /**
   * Ids for the managed dialogs of showDialog, onCreateDialog and onPrepareDialog: the track info
   * dialog and the indeterminate progress dialog shown while that info is fetched.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Context menu group ids pick the action, and each menu item's id carries the playlist position
   * (see onContextItemSelected). onCreateContextMenu in this class adds groups 1, 2, 3, 4 and 6;
   * onContextItemSelected also handles the other groups whenever a menu item carries them.
   */
  private static final int MENU_GROUP_RINGTONE_SOUND = 1;
  private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
  private static final int MENU_GROUP_ALARM_SOUND = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_TRACK_INFO = 6;
  private static final int MENU_GROUP_CACHE_DOWNLOAD_AUTOPLAY = 11;
  private static final int MENU_GROUP_CACHE_DOWNLOAD_NOPLAY = 12;
  private static final int MENU_GROUP_CACHE_CANCEL = 13;
  private static final int MENU_GROUP_PLAY = 14;
  private static final int MENU_GROUP_JUST_PLAY = 15;
  private static final int MENU_GROUP_PAUSE = 16;
  private static final int MENU_GROUP_STOP = 17;
  private static final int MENU_GROUP_RESET = 18;
  private static final int MENU_GROUP_CACHE_DELETE = 19;

  /**
   * Name of the shared preferences file that holds the shuffle and repeat modes under the two keys
   * below; the value is used only as a file name.
   */
  private static final String ACTIVITY_SETTINGS = "com.torvevio.najwa.farouq.app.ma.AudioActivity";
  private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

  /**
   * Keys in the activity's own getPreferences file, written by saveScrollState; refreshAdapter
   * reads STATE_LIST_INDEX back to restore the list's scroll position.
   */
  private static final String STATE_LIST_INDEX = "listIndex";
  private static final String STATE_STATE = "playerState";
  private static final String STATE_TRACK_INDEX = "currentTrack";

  private static boolean firstRun = true;

  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
   * across recreation, and AudioServiceReceiver compares it with the no_track placeholder before
   * blanking the title.
   */
  private String statusText;

  private boolean retainingInstance;

  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;

  /**
   * Refresh action item, set by onCreateOptionsMenu only when needRefresh holds and null
   * otherwise, in which case spinner requests fall back to the spinRefresh flag.
   */
  private MenuItem refreshItem;
  /**
   * Set when a spinner was asked for before the refresh item existed; onCreateOptionsMenu then
   * starts the spinner, and startRefreshAnimation clears the flag.
   */
  private boolean spinRefresh;
  /**
   * Whether the refresh item stays in the options menu; it becomes true when a saved playlist
   * exists, since refreshing means expanding that playlist again through the manager service.
   */
  private boolean needRefresh;

  /**
   * True when Playlist.hasSaved finds a saved copy; it gates saving in onStop and the reload or
   * re-expansion in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next refreshAdapter call or audio service connection starts track 0; onCreate
   * resets it to false.
   */
  private boolean pendingRefresh;

  /**
   * Position of this class in the activity_000_classes array, found in onCreate;
   * ActivityTitles.getTitle uses it for the fallback share text. It stays NONE when no entry
   * matches.
   */
  int classIndex = NONE;

  private int toolbarColor;

  /**
   * Tints for the control bar. accentColor goes to play, pause, prev, next, the time labels and an
   * active shuffle or repeat indicator; dimColor goes to inactive indicators. applyColors replaces
   * both starting values.
   */
  private int accentColor = 0xDfffffff;
  private int dimColor = 0xDfffffff;

  /**
   * The playlist shown in the list and handed to the service. onServiceConnected can replace it
   * with the service's own instance, and PlaylistManagerReceiver replaces it with the manager's
   * current playlist when a load or expansion finishes.
   */
  private Playlist playlist;
  private CacheStore cacheStore;

  private PlaylistManagerReceiver playlistReceiver;
  private AudioServiceReceiver audioReceiver;
  private int rotation = -1;
  /**
   * True from a bindService call until onStop, even before the connection arrives. This keeps
   * onStart and playTrack from binding twice and lets onStop unbind a connection that never
   * completed.
   */
  private boolean serviceBinding = false;
  /**
   * Set when the audio service connection is delivered; cleared by onServiceDisconnected and by
   * onStop.
   */
  private boolean serviceBound = false;
  /**
   * Service instance taken from the binder; it is kept after onServiceDisconnected and cleared
   * only in onDestroy.
   */
  private AudioService audioService;
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private CacheUpdateTask cacheTask;
  private SetRingtoneReceiver ringtoneReceiver;
  /**
   * Ringtone action (a REQUEST_SET_* code) and track position waiting on a permission. Both go
   * back to NONE when the flow finishes, is refused or is cancelled.
   */
  private int pendingRequestCode = NONE;
  private int pendingIndex = NONE;

  /**
   * One Toast reused by showToast, so quick shuffle or repeat toggles replace its text instead of
   * queueing new toasts.
   */
  private Toast toast = null;

  /**
   * Track whose info is being fetched. It is saved as a Parcelable, so a recreated activity can
   * show the progress dialog again and onPrepareDialog restarts the fetch.
   */
  AudioItem pendingTrack;
  InfoTask infoTask;
  /**
   * Volatile because info tasks may reach it off the main thread; isNewHtml compares a live
   * track's path with it to decide whether a remote fetch is needed.
   */
  volatile String lastHtml;
  /**
   * Content view of the track info dialog; onPrepareDialog fills it and onSaveInstanceState reads
   * its scroll offset.
   */
  private View trackInfoView;
  /**
   * True while the track info dialog is open. The OK button and cancel clear it, and
   * onPrepareDialog fills the dialog only while it is set.
   */
  boolean showingTrackInfo;
  /**
   * Texts shown in the track info dialog. setTrackInfo sets them, and they are saved and restored
   * with the instance state so a recreated dialog shows the same content.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;

  /**
   * Refreshed from PodcastPreferences in every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Switches for the context menu entries and the share action; each one is checked both when the
   * menu is built and when an entry is picked.
   */
  private boolean showRingtoneMenu = true;
  private boolean showNotificationMenu = true;
  private boolean showAlarmMenu = true;
  private boolean showShareMenu = true;
  private boolean showShareAction = true;

  /**
   * Control bar views, looked up lazily and cached; onStop drops titleView so later calls look it
   * up again.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;

  /**
   * blinkOn says whether the blinker's next tick shows the time label. The handler is created with
   * the activity on the main thread, and info results are posted to it for UI work.
   */
  private boolean blinkOn = false;
  private final Handler handler = new Handler();

  // Toggles the current time while playback is paused.
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {

    @Override
    public void run() {
      // Each tick flips the current time label between visible and invisible. startBlink schedules
      // the task through the timer's handler and interval; stopBlink removes it and forces the
      // label visible, so stopping never leaves the time hidden.
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }

  });

  private SeekBar seekBar;
  /**
   * Polls the service for the playback position and shows it on the seek bar and time label. It
   * re-posts itself after 1000 ms only while the service reports playing, so pausing or stopping
   * ends the loop, and updateSeekBar starts it again.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int seekPos = audioService.getPosition();
          // A position of NONE means the service has none, and the label then shows 0:00.
          if (seekPos != NONE) {
            seekBar.setProgress(seekPos);
            setCurrentTime(TimeFormat.format(seekPos));
          }
          else {
            seekBar.setProgress(seekPos);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  @Override
  protected boolean isDetailActivity() { return false; }

  @Override
  protected String getActivityTypeForAnalytics() { return "Audio"; }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio225252_activity_title);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean getHandleCustomWindowColor() { return false; }

  @Override
  protected void onToolbarSwatchReady(int color, int textColor) {
    // NONE means no swatch. The controls bar keeps its color, but applyColors() still runs.
    if (color != NONE) {
      toolbarColor = color;
      // setInflatedId(View.NO_ID) in onCreate leaves the inflated layout's own id in place, so
      // this lookup finds the control bar only if that layout's root carries the music_controls
      // id; otherwise it is null and only the colors are applied.
      LinearLayout controlsBar = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsBar != null) {
        controlsBar.setBackgroundColor(toolbarColor);
      }
    }
    applyColors(textColor);
  }

  @Override
  protected boolean isToolbarEnabled() { return true; }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio225252_activity_title);

    // Becomes true when a track info fetch or dialog was active before recreation; it keeps the
    // saved playlist from being loaded with an age limit.
    boolean restoringTrackInfo = false;

// Inflate and install the music controls.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    // findViewById returns the stub only before it is inflated. Inflating replaces the stub with
    // the music_controls layout, and if inflation gives no view the stub is hidden.
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // Play and pause are kept in fields because updateButtons later swaps which one is visible.
    // Every control click goes to onClick, which dispatches by view id.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    // This layout must contain the recycler view; it is used without a null check here and in
    // playTrack.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

// Determine the class index so we can choose the right title for sharing.
    if (classIndex == NONE) {
      // Each array entry, prefixed with the package name and a dot, is compared with this class's
      // full name. With entries Home and Audio225252, the second one matches when the package name
      // equals the class's package, so classIndex becomes 1; with no match it stays NONE.
      String[] parents = this.getResources().getStringArray(R.array.activity_000_classes);
      String name = getClass().getName();
      String packagePrefix = this.getPackageName() + ".";
      classIndex = NONE;
      for (int j = 0, n = parents.length; j < n; ++j) {
        String className = packagePrefix + parents[j];
        if (name.equals(className)) {
          classIndex = j;
          break;
        }
      }
    }

// Restore the previous state, if any.
    if (savedInstanceState != null) {
      // Keys here must match those written in onSaveInstanceState; a missing key reads back as
      // null, false or the 0 default.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
      restoringTrackInfo = (pendingTrack != null) || showingTrackInfo;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Only a saved non-null title is applied again; otherwise the title line keeps its layout
      // text until a broadcast or updateSeekBar sets it.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      // spinRefresh, needRefresh and playlistExpandable come back as saved; the block below can
      // overwrite needRefresh and playlistExpandable, depending on whether the manager is loading.
      spinRefresh = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    this.pendingRefresh = false;

    // When the manager service is not loading, the playlist is set up here. Otherwise a load
    // already under way, for example across recreation, reports through PlaylistManagerReceiver,
    // which is registered in onStart.
    if (!Audio225252_PlaylistManager.isLoading(this)) {

      // A saved playlist makes the refresh item visible and is loaded asynchronously; the list
      // stays empty until PLAYLIST_LOADED arrives.
      this.playlistExpandable = Playlist.hasSaved(this);
      if (playlistExpandable) {
        needRefresh = true;
// Don't let a saved playlist expire if we are just restoring the Activity.
        boolean loadExpired = !showingTrackInfo && !restoringTrackInfo;
        // On a fresh start the limit is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day; when
        // restoring track info it is 0.
        long maxAgeMillis = loadExpired? (1000L * 60 * 60 * 24): 0;
        loadPlaylist(maxAgeMillis);
      }
      else {
        // Without a saved copy, the playlist is built at once from the track files, titles,
        // descriptions and types arrays in RESOURCES mode and shown immediately, with no manager
        // service involved.
        Playlist.Expander expander = new Playlist.Expander(this);
        expander.name = "Audio225252/playlist_704623_408968_225252";
        expander.mode = Playlist.Expander.Mode.RESOURCES;

        Resources resources = getResources();
        expander.setTracks(
          resources.getStringArray(R.array.Audio225252_track_files),
          resources.getStringArray(R.array.Audio225252_track_titles),
          resources.getStringArray(R.array.Audio225252_track_descriptions),
          resources.getStringArray(R.array.Audio225252_track_types)
        );

        // The modes come from the preferences, so the new playlist agrees with the indicators
        // refreshModes draws.
        expander.trigger = Playlist.Trigger.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        playlist = expander.build();
        refreshAdapter();
      }
    }
    else {
      // On a fresh start these flags are recomputed; after recreation the saved values are kept.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.hasSaved(this);
        needRefresh = playlistExpandable;
      }

      // Asks for the spinner. Before the options menu exists this only sets spinRefresh, and
      // onCreateOptionsMenu starts the spinner later.
      if (Audio225252_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    Advertising.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)(this.getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

// Use the theme's colors until the toolbar passes up its swatch.
    applyColors(NONE);
  }

  @Override
  public void onClick(View anchor) {
    if (anchor != null) {
      int id = anchor.getId();
      // Play hands the local playlist to the service and starts it at the playlist's current
      // index, or at 0 without a playlist. Nothing happens before the service connection arrives.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent
            = new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
          ;
          intent.putExtra(
            "com.torvevio.najwa.farouq.app.ma.extra.TRACK_INDEX",
            (playlist != null)? playlist.getCurrentIndex(): 0
          );
          // Player type 0, the same value the binding intent in onStart carries.
          intent.putExtra("com.torvevio.najwa.farouq.app.ma.extra.PLAYER_TYPE", 0);
          startService(intent);
          eventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        // Pause and stop go to whatever the service is playing, which need not be this playlist.
        if (audioService != null) {
          Intent intent
           = new Intent(audioService.getPauseAction(), null, this, audioService.getClass())
          ;
          startService(intent);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent
           = new Intent(audioService.getStopAction(), null, this, audioService.getClass())
          ;
          startService(intent);
        }
      }
      else if (id == R.id.prev) {
        // When the service is playing this playlist, the service moves to the previous track.
        // Otherwise only the local current index moves back and the list is redrawn, without
        // starting playback.
        if (isPlayingThisPlaylist()) {
          Intent intent
           = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass())
          ;
          startService(intent);
        }
        else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.next) {
        // Same split as for previous: either the service advances, or the local playlist advances
        // with Advance.MANUAL and the list is redrawn.
        if (isPlayingThisPlaylist()) {
          Intent intent
           = new Intent(audioService.getNextAction(), null, this, audioService.getClass())
          ;
          startService(intent);
        }
        else {
          if (playlist != null) {
            playlist.advance(Playlist.Advance.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // Two-state toggle: SEQUENTIAL turns shuffle on, and any other mode turns it off.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
        }
      }
    }
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position >= 0) {
      playTrack(position);
      eventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, int position) {
    // Every entry uses its action as the group id and the track position as the item id. For an
    // invalid position, or without a playlist, no entries are added.
    if ((playlist != null) && playlist.isValidIndex(position)) {
      AudioItem track = playlist.getItem(position);
      if (track != null) {
        menu.setHeaderTitle(track.title);
        menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs telephony; hasPhone is false only when the phone type is
      // PHONE_TYPE_NONE.
      if (showRingtoneMenu && hasPhone()) {
        menu.add(MENU_GROUP_RINGTONE_SOUND, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (showNotificationMenu) {
        menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (showAlarmMenu) {
        menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (showShareMenu) {
        menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean processed = false;
    // The item id is the track position set in onCreateContextMenu; an item id of NONE skips every
    // group and goes to the superclass.
    int position = item.getItemId();
    if (position != NONE) {
      int groupId = item.getGroupId();
      if (groupId == MENU_GROUP_RINGTONE_SOUND) {
        if (showRingtoneMenu) {
          // From API level M (23), changing system sounds first needs the write-settings grant:
          // requestWriteSettingsPermission opens the settings screen, and onActivityResult resumes
          // with ensureStoragePermission. Older levels go straight to the storage permission. Each
          // group marks the item processed even when its switch is off, so the superclass never
          // receives it.
          if (canWriteSettings()) {
            ensureStoragePermission(REQUEST_SET_RINGTONE, position);
          }
          else {
            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
          }
        }
        processed = true;
      }
      else if (groupId == MENU_GROUP_NOTIFICATION_SOUND) {
        if (showNotificationMenu) {
          if (canWriteSettings()) {
            ensureStoragePermission(REQUEST_SET_NOTIFICATION, position);
          }
          else {
            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, position);
          }
        }
        processed = true;
      }
      else if (groupId == MENU_GROUP_ALARM_SOUND) {
        if (showAlarmMenu) {
          if (canWriteSettings()) {
            ensureStoragePermission(REQUEST_SET_ALARM, position);
          }
          else {
            requestWriteSettingsPermission(REQUEST_SET_ALARM, position);
          }
        }
        processed = true;
      }
      else if (groupId == MENU_GROUP_TRACK_INFO) {
        // Showing the progress dialog triggers onPrepareDialog, which starts the fetch for
        // pendingTrack.
        if (playlist != null) {
          AudioItem track = playlist.getItem(position);
          if (track != null) {
            track.source.isLive();
            pendingTrack = track;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        processed = true;
      }
      else if (groupId == MENU_GROUP_SHARE) {
        if (showShareMenu) {
          // Builds a text/plain ACTION_SEND intent from describeTrack's text and starts it
          // directly. A missing track or playlist gives a toast and no intent.
          Intent messageIntent = null;
          if (playlist != null) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
              String message = describeTrack(track);
              if (message.length() == 0) {
                message = getString(R.string.listening_to, ActivityTitles.getTitle(this, classIndex));
              }
              messageIntent = new Intent(Intent.ACTION_SEND);
              messageIntent.setType("text/plain");
              messageIntent.putExtra(Intent.EXTRA_TEXT, message);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (messageIntent != null) {
            startActivity(messageIntent);
          }
        }
        processed = true;
      }
      else if (groupId == MENU_GROUP_PLAY) {
        // Both play groups start the chosen track through playTrack.
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
        processed = true;
      }
      else if (groupId == MENU_GROUP_JUST_PLAY) {
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
        processed = true;
      }
      else if (groupId == MENU_GROUP_PAUSE) {
        if (audioService != null) {
          // Pause and stop act only when the service holds a playlist matching this one and the
          // chosen position can be played; auto start is turned off before the command is sent.
          boolean canPause
           = (playlist != null)
           && playlist.isSameAs(audioService.getPlaylist())
           && playlist.canPlay(position)
          ;
          if (canPause) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent
             = new Intent(audioService.getPauseAction(), null, this, audioService.getClass())
            ;
            startService(intent);
          }
        }
        processed = true;
      }
      else if (groupId == MENU_GROUP_STOP) {
        if (audioService != null) {
          boolean canStop
           = (playlist != null)
           && playlist.isSameAs(audioService.getPlaylist())
           && playlist.canPlay(position)
          ;
          if (canStop) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent
             = new Intent(audioService.getStopAction(), null, this, audioService.getClass())
            ;
            startService(intent);
          }
        }
        processed = true;
      }
      else if (groupId == MENU_GROUP_RESET) {
        // Rewinds a track. When this playlist is in the service and the position can be played,
        // the service seeks to 0 and the file's cached progress is set to 0; otherwise only the
        // cached progress is zeroed, which needs the cache service bound. The list is redrawn only
        // after one of these ran.
        if ((audioService != null) && (playlist != null)) {
          boolean resetDone = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlay(position)) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              String fileName = playlist.getFileName(position);
              cacheService.setProgress(fileName, 0);
            }
            resetDone = true;
          }
          else if (cacheService != null) {
            String fileName = playlist.getFileName(position);
            cacheService.setProgress(fileName, 0);
            resetDone = true;
          }
          if (resetDone) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        processed = true;
      }
      else if (groupId == MENU_GROUP_CACHE_DELETE) {
        if (playlist != null) {
          AudioItem track = playlist.getItem(position);
          if (track != null) {
            // A bound cache service is called directly; otherwise the delete goes as an intent
            // that starts AudioCacheService with the track path.
            if (cacheService != null) {
              cacheService.delete(track.pathName);
            }
            else {
              Intent intent
               = new Intent(
                   "com.torvevio.najwa.farouq.app.ma.AudioCache.action.DELETE",
                   null,
                   getApplicationContext(),
                   AudioCacheService.class
                 )
              ;
              intent.putExtra("com.torvevio.najwa.farouq.app.ma.extra.FROM_URI", track.pathName);
              startService(intent);
            }
          }
        }
        processed = true;
      }
      else if (groupId == MENU_GROUP_CACHE_DOWNLOAD_NOPLAY) {
        if (playlist != null) {
          AudioItem track = playlist.getItem(position);
          // Downloads only tracks that allow it and are not live streams. The last download
          // argument, and the AUTOPLAY extra in the intent form, is false here and true in the
          // autoplay group below.
          if ((track != null) && track.canDownload() && !track.source.isLive()) {
            if (cacheService != null) {
              cacheService.download(track.pathName, false, false);
            }
            else {
              Intent intent
               = new Intent(
                   "com.torvevio.najwa.farouq.app.ma.AudioCache.action.DOWNLOAD",
                   null,
                   getApplicationContext(),
                   AudioCacheService.class
                 )
              ;
              intent.putExtra("com.torvevio.najwa.farouq.app.ma.extra.FROM_URI", track.pathName);
              intent.putExtra("com.torvevio.najwa.farouq.app.ma.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        processed = true;
      }
      else if (groupId == MENU_GROUP_CACHE_DOWNLOAD_AUTOPLAY) {
        if (playlist != null) {
          AudioItem track = playlist.getItem(position);
          if ((track != null) && track.canDownload() && !track.source.isLive()) {
            if (cacheService != null) {
              cacheService.download(track.pathName, false, true);
            }
            else {
              Intent intent
               = new Intent(
                   "com.torvevio.najwa.farouq.app.ma.AudioCache.action.DOWNLOAD",
                   null,
                   getApplicationContext(),
                   AudioCacheService.class
                 )
              ;
              intent.putExtra("com.torvevio.najwa.farouq.app.ma.extra.FROM_URI", track.pathName);
              intent.putExtra("com.torvevio.najwa.farouq.app.ma.extra.AUTOPLAY", true);
              startService(intent);
            }
            eventName();
            getActivityTitleForAnalytics();
          }
        }
        processed = true;
      }
      else if (groupId == MENU_GROUP_CACHE_CANCEL) {
        if ((playlist != null) && (cacheService != null)) {
          AudioItem track = playlist.getItem(position);
          if (track != null) {
            AudioCacheService service = cacheService;
            String path = track.pathName;
            // Cancelling needs the bound cache service and its cache; the cancel intent goes to
            // FileDownloader, started through the cache service's context.
            if ((service.cache != null) && (path != null) && (path.length() > 0)) {
              CacheItem.Status status = service.cache.getStatus(path);
// Only a running download can be cancelled.
              if ((status != CacheItem.Status.QUEUED) && (status == CacheItem.Status.DOWNLOADING)) {
                Intent intent
                 = new Intent(
                     "com.torvevio.najwa.farouq.app.ma.FileDownloader.action.CANCEL",
                     null,
                     service.getApplicationContext(),
                     FileDownloader.class
                   )
                ;
                intent.putExtra("com.torvevio.najwa.farouq.app.ma.extra.FROM_URI", path);
                service.startService(intent);
              }
            }
          }
        }
        processed = true;
      }
    }
    // Items outside these groups go to the superclass.
    if (!processed) {
      processed = super.onContextItemSelected(item);
    }
    return processed;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_SETTINGS_PERMISSION) {
      // The result code is not used; the grant is checked again with canWriteSettings. If it is
      // granted and an action is remembered, the flow goes on to the storage step; otherwise the
      // pending action is dropped.
      if (canWriteSettings()) {
        if ((pendingRequestCode != NONE) && (pendingIndex != NONE)) {
          ensureStoragePermission(pendingRequestCode, pendingIndex);
        }
      }
      else {
        pendingRequestCode = NONE;
        pendingIndex = NONE;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  private boolean isPlayingThisPlaylist() {
    // Compares with isSameAs, so a service playlist that is a different object but matches counts
    // as this playlist.
    return (audioService != null)
     && (playlist != null)
     && playlist.isSameAs(audioService.getPlaylist());
  }

  private boolean isNewHtml(String html) {
    // True only for a non-null string that differs from lastHtml; while lastHtml is null, any
    // non-null path counts as new.
    return (html != null) && !html.equals(lastHtml);
  }

  private boolean canWriteSettings() {
    // Below API 23 there is no runtime write-settings grant, so the result is true.
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)?
      Settings.System.canWrite(this):
      true
    ;
  }

  private boolean hasPhone() {
    // Starts as true, so a missing TelephonyManager counts as having a phone.
    boolean phone = true;
    TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (mgr != null) {
      int phoneType = mgr.getPhoneType();
      if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
        phone = false;
      }
    }
    return phone;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean processed = true;
    switch (item.getItemId()) {
    case R.id.share:
      {
        String message = "";
        // With a loaded service track, the share text is the listening_to string for its title,
        // unless that title is the no_track placeholder, followed by a space and the track path if
        // it has one. For title Song and path a.mp3, the text is listening_to of Song followed by
        // " a.mp3".
        if ((audioService != null) && audioService.isLoaded()) {
          String trackTitle = audioService.getTitle();
          if ((trackTitle != null) && (trackTitle.length() > 0)
           && !trackTitle.equals(getString(R.string.no_track))
          ) {
            message = getString(R.string.listening_to, trackTitle);
          }
          AudioItem track = audioService.getCurrentItem();
          if ((track != null) && track.hasPath()) {
            if (message.length() > 0) {
              message += " ";
            }
            message += track.pathName;
          }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != NONE)) {
          AudioItem track = playlist.getCurrentItem();
          message = describeTrack(track);
        }
        // Falls back to the listening_to text with this activity's title, looked up through
        // classIndex.
        if (message.length() == 0) {
          message = getString(R.string.listening_to, ActivityTitles.getTitle(this, classIndex));
        }
        Intent messageIntent = new Intent(Intent.ACTION_SEND);
        messageIntent.setType("text/plain");
        messageIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(messageIntent);
      }
      break;
    case R.id.stop:
      {
        if (audioService != null) {
          Intent intent
           = new Intent(audioService.getStopAction(), null, this, audioService.getClass())
          ;
          startService(intent);
        }
      }
      break;
    case R.id.refresh:
      {
        // The scroll position is saved first because refreshAdapter restores it once the expanded
        // playlist arrives.
        saveScrollState();
        expandPlaylist();
        eventName();
        getActivityTitleForAnalytics();
      }
      break;
    case R.id.shuffle_mode_on:
      {
        // processed stays false, so the superclass also handles the item.
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        processed = false;
      }
      break;
    case R.id.shuffle_mode_off:
      {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        processed = false;
      }
      break;
    // Repeat choices need a playlist; without one the item goes to the superclass.
    case R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      }
      else {
        processed = false;
      }
      break;
    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      }
      else {
        processed = false;
      }
      break;
    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      }
      else {
        processed = false;
      }
      break;
    case R.id.goto_current_track:
      {
        // Scrolls so the current track is visible; an index of NONE gives a toast instead.
        if ((playlist != null) && (playlist.getCurrentIndex() != NONE)) {
          layoutManager.scrollToPosition(playlist.getCurrentIndex());
        }
        else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
      }
      break;
    default:
      processed = false;
      break;
    }
    if (!processed) {
      processed = super.onOptionsItemSelected(item);
    }
    return processed;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Written under the keys onCreate reads back.
    if (pendingTrack != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrack);
    }
    outState.putString("LastBad7Html", lastHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is recorded only while the info dialog is open; otherwise no
    // TrackInfoScrollY is written and onCreate reads 0.
    if (showingTrackInfo && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", spinRefresh);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

// Bind to the audio service.
    if ((!serviceBound) && (!serviceBinding)) {
      // serviceBinding is set before binding, so a repeated onStart or playTrack does not bind
      // again. The cache service is bound in the same step and shares this guard.
      serviceBinding = true;
      Intent intent
       = new Intent(
           "com.torvevio.najwa.farouq.app.ma.audio.action.START",
           null, this,
           AudioService.class
         )
      ;
      // Same player type 0 as the play intent in onClick.
      intent.putExtra("com.torvevio.najwa.farouq.app.ma.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      Intent cacheIntent
       = new Intent(
           "com.torvevio.najwa.farouq.app.ma.AudioCache.action.START",
           null, this,
           AudioCacheService.class
         )
      ;
      bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only when its field is null; onStop unregisters and nulls all
    // three, so registration stays balanced across start and stop.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.torvevio.najwa.farouq.app.ma.broadcast.STATE_CHANGED");
      filter.addAction("com.torvevio.najwa.farouq.app.ma.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.torvevio.najwa.farouq.app.ma.broadcast.POSITION_CHANGED");
      filter.addAction("com.torvevio.najwa.farouq.app.ma.broadcast.TRACK_CHANGED");
      filter.addAction("com.torvevio.najwa.farouq.app.ma.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        registerReceiver(audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.torvevio.najwa.farouq.app.ma.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.torvevio.najwa.farouq.app.ma.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filter);
      }
    }

    // Results of load, expand and save requests to the playlist manager arrive through this
    // receiver.
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.torvevio.najwa.farouq.app.ma.Audio225252.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.torvevio.najwa.farouq.app.ma.Audio225252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.torvevio.najwa.farouq.app.ma.Audio225252.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.torvevio.najwa.farouq.app.ma.Audio225252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.torvevio.najwa.farouq.app.ma.Audio225252.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }

    // Before the service connects, this disables the seek bar; onServiceConnected calls it again.
    updateSeekBar();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // When a saved copy is in use, the playlist is saved on every stop unless the manager is
    // already saving.
    if (playlistExpandable) {
      if (!Audio225252_PlaylistManager.isSaving(this)) {
        savePlaylist();
      }
    }

// Cancel the cache update process if it is running.
    if (cacheTask != null) {
      // The cache task reads this activity's fields in the background, so it is cancelled before
      // the services are released.
      cacheTask.cancel(true);
      cacheTask = null;
    }

// Unbind from the audio service and unregister the broadcast receivers.
    if (cacheBound || serviceBinding) {
      // The cache service was bound in the same step as the audio service, so serviceBinding also
      // covers it; it is unbound even if no connection has arrived yet.
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (serviceBound || serviceBinding) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioReceiver != null) {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Dropped so that updateSeekBar and setTrackTitle look these views up again after the next
    // start.
    titleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Saves the first fully visible row so refreshAdapter can scroll back to it.
    saveScrollState();
    retainingInstance = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // A running info fetch is cancelled here. When the activity is being recreated,
    // onSaveInstanceState has already stored pendingTrack.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingTrack = null;
    audioService = null;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
    String permissions[], int[] grantResults) {
    // Request codes 1 to 3 are the pending action, and the track is pendingIndex. Only a grant
    // performs the assignment, and every outcome clears the pending state afterwards.
    switch (requestCode) {
    case REQUEST_SET_RINGTONE:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;

    case REQUEST_SET_NOTIFICATION:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;

    case REQUEST_SET_ALARM:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
      }
      break;

    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }

    pendingRequestCode = NONE;
    pendingIndex = NONE;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // With a saved playlist, coming back to the activity refreshes it according to the manager's
    // status: EXPANDED expands again, SAVED reloads with a one-day limit, and other statuses do
    // nothing.
    if (playlistExpandable) {
      Advertising.resume();

      PlaylistStatus status = Audio225252_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(1000L * 60 * 60 * 24);
      }
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Registered in onStart for the set-ringtone success and error broadcasts.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.torvevio.najwa.farouq.app.ma.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.torvevio.najwa.farouq.app.ma.SetRingtoneService.ERROR".equals(action);
      }
    }

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share item is pinned to the toolbar with its own icon; otherwise it is removed.
    if (showShareAction) {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuItem != null) {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    // refreshItem is kept only when the item stays, so startRefreshAnimation has something to
    // attach a spinner to; a spinner requested earlier through spinRefresh starts now.
    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (spinRefresh) {
        startRefreshAnimation();
      }
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    // Calls the superclass overload that takes the inflater, passing false.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
    // is prepared.
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null) {
      SubMenu subMenu = shuffleMenuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int selectedItem
         = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)?
             R.id.shuffle_mode_off: R.id.shuffle_mode_on
        ;
        MenuItem menuItem = subMenu.findItem(selectedItem);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      SubMenu subMenu = repeatMenuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int selectedItem = R.id.repeat_mode_off;
        switch (repeatMode) {
        case ONE_TRACK:
          selectedItem = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          selectedItem = R.id.repeat_mode_all;
          break;
        case OFF:
        default:
          selectedItem = R.id.repeat_mode_off;
          break;
        }
        MenuItem menuItem = subMenu.findItem(selectedItem);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
    case DIALOG_GETTING_TRACK_INFO:
      {
        // Indeterminate progress dialog. Cancelling it stops the fetch and removes the dialog, so
        // the next showDialog builds a new one and onPrepareDialog fetches again.
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);

        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancel does nothing when no task is running, for example after the result was
            // already delivered.
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingTrack = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
      }
      break;
    case DIALOG_TRACK_INFO:
      {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated each time this dialog is created and kept in trackInfoView; onPrepareDialog
        // fills it and onSaveInstanceState reads its scroll position.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
              // Clearing the flag on OK and on cancel stops onSaveInstanceState from recording the
              // dialog as open.
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
              showingTrackInfo = false;
            }
          })
        ;
        dialog = builder.create();
      }
      break;
    default:
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACK_INFO) {
      // Runs on every showDialog. The title falls back to track_has_no_title; every other
      // section's heading, divider and text show only when its value is non-empty and are set to
      // GONE otherwise.
      if (showingTrackInfo && (trackInfoView != null)) {
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          CharSequence content = trackInfoTitle;
          if ((content == null) || (content.length() == 0)) {
            content = getString(R.string.track_has_no_title);
          }
          titleText.setText(content);
        }

        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        TextView valueText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        CharSequence content = trackInfoArtist;
        if ((content != null) && (content.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (valueText != null) {
            valueText.setText(content);
            valueText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (valueText != null) {
            valueText.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        valueText = (TextView)trackInfoView.findViewById(R.id.album_text);
        content = trackInfoAlbum;
        if ((content != null) && (content.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (valueText != null) {
            valueText.setText(content);
            valueText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (valueText != null) {
            valueText.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        valueText = (TextView)trackInfoView.findViewById(R.id.year_text);
        content = trackInfoYear;
        if ((content != null) && (content.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (valueText != null) {
            valueText.setText(content);
            valueText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (valueText != null) {
            valueText.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        valueText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        content = trackInfoShoutcast;
        if ((content != null) && (content.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (valueText != null) {
            valueText.setText(content);
            valueText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (valueText != null) {
            valueText.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        valueText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (valueText != null) {
            valueText.setText(trackInfoDescription);
            valueText.setVisibility(View.VISIBLE);

            // The saved scroll offset is applied in a posted runnable so it runs after the
            // dialog's views are laid out; scrolling earlier would be limited by content that has
            // not been measured yet.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (valueText != null) {
            valueText.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == DIALOG_GETTING_TRACK_INFO) {
      // Showing the progress dialog starts one of three fetches for pendingTrack: a remote fetch
      // for live streams, an asset fetch, or a local file fetch. Each one reports to showTrackInfo
      // or showInfoError.
      if (pendingTrack != null) {
        if (pendingTrack.source.isLive()) {
          // A live track whose path is null or equals lastHtml skips the network and shows its
          // info at once with ShoutcastInfo.none(), so no stream section appears.
          if (isNewHtml(pendingTrack.pathName)) {
            final AudioItem track = pendingTrack;
            RemoteInfoTask.InfoTaskNotifier notifier
             = new RemoteInfoTask.InfoTaskNotifier() {
                @Override
                public void infoReady(String title, String artist, ShoutcastInfo shoutcastInfo) {
                  showTrackInfo(track, shoutcastInfo);
                }
                @Override
                public void error(String message) {
                  showInfoError(message);
                }
              }
            ;
            RemoteInfoTask remoteTask = new RemoteInfoTask(notifier);
            infoTask = remoteTask;
            remoteTask.execute(new String[] { track.pathName });
          }
          else {
            showTrackInfo(pendingTrack, ShoutcastInfo.none());
          }
        }
        else {
          final AudioItem track = pendingTrack;
          InfoTask.InfoTaskNotifier notifier
           = new InfoTask.InfoTaskNotifier() {
              @Override
              public void infoReady(String title, String artist, ShoutcastInfo shoutcastInfo) {
                showTrackInfo(track, shoutcastInfo);
              }
              @Override
              public void error(String message) {
                showInfoError(message);
              }
            }
          ;
          // Asset paths are relative to the playlist folder when one is set: folder music and path
          // a.mp3 open music/a.mp3.
          if (track.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(notifier);
            infoTask = assetTask;
            try {
              String pathName = track.pathName;
              String folderName = playlist.folder;
              if (!((folderName == null) || "".equals(folderName))) {
                pathName = folderName + "/" + pathName;
              }
              AssetFileDescriptor fdAsset = getAssets().openFd(pathName);
              assetTask.execute(new AssetFileDescriptor[] { fdAsset });
            }
            catch (IOException x) {
              // If opening fails, the fetch state is cleared, and the dialog removal and toast are
              // posted to the handler instead of being done inside onPrepareDialog.
              x.printStackTrace();
              infoTask = null;
              pendingTrack = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String msg = getString(R.string.could_not_load_local_file, track.pathName);
                    Toast.makeText(Audio225252.this, msg, Toast.LENGTH_LONG).show();
                  }
                });
              }
            }
          }
          else {
            LocalInfoTask localTask = new LocalInfoTask(notifier);
            infoTask = localTask;
            localTask.execute(new String[] { track.pathName });
          }
        }
      }
      else {
        // With no pending track, for example after a cancel, there is nothing to fetch, so the
        // progress dialog is removed on the next handler turn.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          });
        }
      }
    }
  }

  private void showInfoError(final String message) {
    // Fetch state is cleared at once, so a later cancel finds no task. The UI work is posted to
    // the main-thread handler, so this can be called from whatever thread the task reports on. A
    // null message only dismisses the dialog.
    infoTask = null;
    pendingTrack = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          if (message != null) {
            Toast.makeText(Audio225252.this, message, Toast.LENGTH_LONG).show();
          }
        }
      });
    }
  }

  private void showTrackInfo(final AudioItem track, final ShoutcastInfo shoutcastInfo) {
    // State is cleared before posting, as in showInfoError. The runnable fills the info fields,
    // resets the scroll to the top and sets showingTrackInfo before showDialog, because
    // onPrepareDialog fills the dialog only while that flag is set.
    infoTask = null;
    pendingTrack = null;
    if (handler != null) {
      handler.post(new Runnable() {
// Posted so that the progress dialog is dismissed before the info dialog is shown.
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          setTrackInfo(track, shoutcastInfo);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(track.pathName);
        }
      });
    }
  }

  private void setTrackInfo(AudioItem track, ShoutcastInfo shoutcastInfo) {
    // none() is compared by identity, so only null or that exact instance counts as having no
    // stream info.
    if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.none())) {
      String lineSeparator = System.getProperty("line.separator");
      // With a stream title, the dialog title is the track title, two line separators, then the
      // stream title: Radio and Song A give Radio, a blank line, then Song A.
      if (shoutcastInfo.getStreamTitle().length() > 0) {
        trackInfoTitle = track.title + lineSeparator + lineSeparator + shoutcastInfo.getStreamTitle();
      }
      else {
        trackInfoTitle = track.title;
      }
      // One line each for online or offline, current and unique listeners, peak listeners, maximum
      // listeners and bitrate, joined with the platform line separator.
      trackInfoShoutcast
       = getString(
           (shoutcastInfo.online != 0)?
             R.string.metadata_status_online:
             R.string.metadata_status_offline
         )
       + lineSeparator
       + getString(
           R.string.metadata_current_listeners,
           shoutcastInfo.currentListeners,
           shoutcastInfo.uniqueListeners
         )
       + lineSeparator
       + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
       + lineSeparator
       + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
       + lineSeparator
       + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate)
      ;
    }
    else {
      // Without stream info, the stream section is empty and onPrepareDialog hides it.
      trackInfoTitle = track.title;
      trackInfoShoutcast = "";
    }
    // Artist, album and year are set to empty strings here, and the description is the track's
    // own.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = track.description;
  }

  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The binder carries a reference to the service instance, and from here on the activity
      // calls the service's methods directly.
      ServiceBinder sb = (ServiceBinder)binder;
      audioService = (AudioService)sb.reference.get();
      serviceBound = true;

      // Seek bar and buttons are refreshed now that the service is known; a paused service starts
      // the blinking time label.
      updateSeekBar();
      if (audioService.getState() == AudioService.State.Paused) {
        startBlink();
      }

// Adopt the service's playlist if it is the same as ours; give ours to the
// service if it has none.
      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // Reconciles the two playlists. When the service holds a non-empty playlist matching ours,
        // its instance is adopted so both share index and order, and the adapter switches to it.
        // When the service has none or an empty one, ours is handed over. A different non-empty
        // playlist is left alone.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        }

        // A pending refresh starts the first track once the service is available.
        if (pendingRefresh) {
          playTrack(0);
          pendingRefresh = false;
        }
      }

      refreshModes();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      ServiceBinder sb = (ServiceBinder)binder;
      cacheService = (AudioCacheService)sb.reference.get();
      cacheBound = true;

      AudioCacheService service = cacheService;
      // Each activity uses its own cache file. If the service has another file loaded, that file
      // is saved and this name is left in pendingLoadName; if the same name is loaded,
      // pendingLoadName is cleared; with nothing loaded, this file is loaded directly.
      String cacheName = "Audio225252_cache.dat";
      if (cacheName.length() > 0) {
        if ((service.loadedName != null) && (service.loadedName.length() != 0)) {
          if (!cacheName.equals(service.loadedName)) {
            service.pendingLoadName = cacheName;
            service.saveCache(service.loadedName);
          }
          else {
            service.pendingLoadName = "";
          }
        }
        else {
          service.loadCache(cacheName);
        }
      }
      // A new CacheUpdateTask runs on every cache connection, and onStop cancels it.
      cacheTask = new CacheUpdateTask();
      cacheTask.activity = Audio225252.this;
      cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      cacheStore = null;
    }
  };

  /**
   * Background pass that keeps the cache service's entries in step with the playlist and the
   * playback state; it returns a Boolean telling onPostExecute whether the list needs a redraw.
   */
  final class CacheUpdateTask extends AsyncTask {

    /**
     * Set before execute; doInBackground reads this activity's fields from the worker thread.
     */
    Audio225252 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean activityUpdateRequested = false;
      if ((activity.playlist != null) && (activity.cacheService != null)) {
        String externalStorageState = Environment.getExternalStorageState();
        // Read-only media counts as mounted because the file is only checked for existence.
        boolean storageMounted
           = (Environment.MEDIA_MOUNTED.equals(externalStorageState))
          || (Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState))
        ;

        boolean allowAutoDownload = StorageUtil.canAutoDownload();

        if (activity.audioService != null) {

          boolean playingTrack = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // currentItem is the service's track only when the service plays this playlist;
          // otherwise AudioItem.empty() is used for the comparison.
          AudioItem currentItem = playingTrack? activity.audioService.getCurrentItem(): AudioItem.empty();

          int n = activity.playlist.size();
          // The loop checks isCancelled before each track, so a cancel from onStop stops it
          // between items.
          for (int j = 0; (j < n) && !(isCancelled()); ++j) {
            AudioItem item = activity.playlist.getItem(j);
            if (item == null) {
              continue;
            }
            String path = item.pathName;

            boolean isCurrentTrack = false;
            // Paths are normalized and compared ignoring case, so two spellings of one path that
            // differ only in case count as the same track.
            if ((currentItem != null)
             && (item.pathName != null) && (currentItem.pathName != null)) {
              String currentPath = AudioItem.normalize(currentItem.pathName);
              String itemPath = AudioItem.normalize(item.pathName);
              isCurrentTrack = itemPath.equalsIgnoreCase(currentPath);
            }

            if (activity.cacheService.contains(path)) {
              // Entries marked downloaded lose that flag when their file is missing or the storage
              // is not mounted.
              CacheItem cacheItem = activity.cacheService.getItem(path);
// A file that is no longer available is not downloaded any more.
              if (cacheItem.downloaded && !(storageMounted && isCachedFile(activity, path))) {
                activity.cacheService.setDownloaded(path, false);
                activityUpdateRequested = true;
              }

              CacheItem.Status status = cacheItem.status;
              // Queued tracks start downloading when auto download is allowed. Tracks marked
              // playing or streaming that are not the service's current track of this playlist are
              // set back to STOPPED.
              if (allowAutoDownload && (status == CacheItem.Status.QUEUED)) {
                if (item.canDownload() && !item.source.isLive()) {
                  activity.cacheService.download(item.pathName, false, false);
                }
              }
              else if ((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) {
                if (!playingTrack || !isCurrentTrack) {
                  activity.cacheService.setStatus(path, CacheItem.Status.STOPPED);
                  activityUpdateRequested = true;
                }
              }
            }

            // The current track's status follows the service: STREAMING or PLAYING while playing,
            // PAUSED while paused; other states leave it unchanged.
            if (playingTrack && isCurrentTrack) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.cacheService.setStatus(path, CacheItem.Status.STREAMING);
                }
                else {
                  activity.cacheService.setStatus(path, CacheItem.Status.PLAYING);
                }
                activityUpdateRequested = true;
              }
              else if (activity.audioService.isPaused()) {
                activity.cacheService.setStatus(path, CacheItem.Status.PAUSED);
                activityUpdateRequested = true;
              }
            }
          }
        }
        else {
          // Without the audio service, only the downloaded flags are checked.
          int n = activity.playlist.size();
          for (int j = 0; (j < n) && !(isCancelled()); ++j) {
            AudioItem item = activity.playlist.getItem(j);
            if (item == null) {
              continue;
            }
            String path = item.pathName;

            if (activity.cacheService.contains(path)
             && activity.cacheService.getItem(path).downloaded
             && !(storageMounted && isCachedFile(activity, path))) {
              activity.cacheService.setDownloaded(path, false);
              activityUpdateRequested = true;
            }
          }
        }
      }

      // Boxed so onPostExecute can cast and unbox it.
      return new Boolean(activityUpdateRequested);
    }

    private boolean isCachedFile(Audio225252 activity, String path) {
      // True when the cache service maps the path to a local file that exists; empty or null paths
      // give false.
      return (activity.cacheService != null) && (path != null) && (path.length() > 0)
       && new File(activity.cacheService.getPath(path)).exists();
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      // Redraws only when the task was not cancelled and something changed.
      if (!(isCancelled()) && changed && (activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Broadcasts are ignored unless the service is playing this playlist, so playback of another
      // playlist does not change this screen.
      if (isPlayingThisPlaylist()) {
        if ("com.torvevio.najwa.farouq.app.ma.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("com.torvevio.najwa.farouq.app.ma.extra.STATE");
          intent.getIntExtra("com.torvevio.najwa.farouq.app.ma.extra.PLAYER_TYPE", 0);
          // The state extra holds the name of an AudioService.State constant.
          AudioService.State state = AudioService.State.valueOf(stateName);
          switch (state) {
          // Stopped: seek bar and time go to zero, the play button shows and blinking stops; the
          // title is blanked unless it already shows the no_track placeholder.
          case Stopped:
            resetSeekBar();
            updateButtons(false);
            stopBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          // Preparing: the title comes from the service, and the pause button shows while the
          // position reads 0:00.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getTitle());
            }
            updateButtons(true);
            stopBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Paused:
            updateButtons(false);
            startBlink();
            break;
          // Playing: updateSeekBar sets the range and position and restarts the once-a-second
          // updater.
          case Playing:
            updateSeekBar();
            updateButtons(true);
            stopBlink();
            break;
          default:
            break;
          }
          // The list is redrawn on every state change so its rows reflect the new status.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.torvevio.najwa.farouq.app.ma.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int position = intent.getIntExtra("com.torvevio.najwa.farouq.app.ma.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTime(TimeFormat.format(position));
          }
        }
        else if ("com.torvevio.najwa.farouq.app.ma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlayingText = intent.getStringExtra("com.torvevio.najwa.farouq.app.ma.extra.NOW_PLAYING_TEXT");
          // An empty text becomes the no_track placeholder. A non-empty text arriving while the
          // service is stopped blanks the title when the title currently shows something other
          // than the placeholder.
          if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
            if (audioService != null) {
              if (audioService.getState() == AudioService.State.Stopped) {
                if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                  nowPlayingText = "";
                }
              }
            }
          }
          else {
            nowPlayingText = getString(R.string.no_track);
          }
          setTrackTitle(nowPlayingText);
        }
        else if ("com.torvevio.najwa.farouq.app.ma.broadcast.TRACK_CHANGED".equals(action)) {
        }
        else if ("com.torvevio.najwa.farouq.app.ma.broadcast.ERROR".equals(action)) {
          // An error message replaces the title line text.
          String errorMessage = intent.getStringExtra("com.torvevio.najwa.farouq.app.ma.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
      }
    }

  }

  private void startRefreshAnimation() {
    // When the refresh item exists, the refresh_progress layout becomes its action view; otherwise
    // the request is remembered in spinRefresh for onCreateOptionsMenu.
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      spinRefresh = false;
    }
    else {
      spinRefresh = true;
    }
  }

  private void stopRefreshAnimation() {
    // Also clears any deferred request, so a later menu build does not start the spinner.
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
    }
    spinRefresh = false;
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.torvevio.najwa.farouq.app.ma.Audio225252.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist is replaced: the service gets the new list when it is bound
        // and holds either no playlist or one matching the old list.
        boolean handToService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The manager keeps the result in a static slot that is read here. The stored modes are
        // applied again so the loaded list follows the current preferences, and the list is saved
        // right away.
        Playlist newPlaylist = Audio225252_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // playlist already points to the new list at this point, so syncPlaylist compares the
          // service's list with the new one.
          syncPlaylist(playlist);
          refreshAdapter();
          refreshModes();
          savePlaylist();
          if (handToService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();
          if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.State.Paused)) {
            startBlink();
          }
        }
      }
      else if ("com.torvevio.najwa.farouq.app.ma.Audio225252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // The manager could not load the saved copy, so the playlist is rebuilt by expansion.
        expandPlaylist();
      }
      else if ("com.torvevio.najwa.farouq.app.ma.Audio225252.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as a load, without the immediate save, because the expand request asked the
        // manager to save after expanding. The spinner stops even when no playlist comes back.
        boolean handToService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio225252_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylist(playlist);
          refreshAdapter();
          refreshModes();
          if (handToService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        stopRefreshAnimation();
      }
      else if ("com.torvevio.najwa.farouq.app.ma.Audio225252.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.torvevio.najwa.farouq.app.ma.Audio225252.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only an expansion error stops the spinner; other statuses are ignored.
        String code = intent.getStringExtra("com.torvevio.najwa.farouq.app.ma.PlaylistManager.extra.STATUS");
        if (code != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(code);
          switch (status) {
          case ERROR_EXPANDING:
            stopRefreshAnimation();
            break;
          default:
            break;
          }
        }
      }
    }

  }

  private void loadPlaylist(long maxAgeMillis) {
    // Loading runs asynchronously, and the result arrives as PLAYLIST_LOADED or
    // PLAYLIST_NOT_LOADED; the age limit travels with the request.
    Intent intent = new Intent(
      "com.torvevio.najwa.farouq.app.ma.Audio225252.PlaylistManager.action.LOAD", null, this, Audio225252_PlaylistManager.class
    );
    intent.putExtra("com.torvevio.najwa.farouq.app.ma.PlaylistManager.extra.FILENAME", "Audio225252_playlist.json");
    intent.putExtra("com.torvevio.najwa.farouq.app.ma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  private void expandPlaylist() {
    Intent intent = new Intent(
      "com.torvevio.najwa.farouq.app.ma.Audio225252.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio225252_PlaylistManager.class
    );
    // The manager's current playlist is set to a template with name, trigger, modes and class but
    // no tracks, and the track arrays go to the service as resource ids. The spinner starts here
    // and stops on PLAYLIST_EXPANDED, on an expansion error, or in onStop.
    Playlist.Expander expander = new Playlist.Expander(this);
    expander.name = "Audio225252/playlist_704623_408968_225252";
    expander.trigger = Playlist.Trigger.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.className = this.getClass().getName();
    Audio225252_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.torvevio.najwa.farouq.app.ma.PlaylistManager.extra.FILES_RES_ID", R.array.Audio225252_track_files);
    intent.putExtra("com.torvevio.najwa.farouq.app.ma.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio225252_track_titles);
    intent.putExtra("com.torvevio.najwa.farouq.app.ma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio225252_track_descriptions);
    intent.putExtra("com.torvevio.najwa.farouq.app.ma.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio225252_track_types);
    intent.putExtra("com.torvevio.najwa.farouq.app.ma.PlaylistManager.extra.FILENAME", "Audio225252_playlist.json");
    intent.putExtra("com.torvevio.najwa.farouq.app.ma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    startRefreshAnimation();
  }

  private void savePlaylist() {
    Intent intent = new Intent(
      "com.torvevio.najwa.farouq.app.ma.Audio225252.PlaylistManager.action.SAVE", null, this, Audio225252_PlaylistManager.class
    );
    intent.putExtra("com.torvevio.najwa.farouq.app.ma.PlaylistManager.extra.FILENAME", "Audio225252_playlist.json");
    // The manager reads the playlist to save from its static slot, so the slot is set before the
    // request is sent.
    Audio225252_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void syncPlaylist(Playlist expandedPlaylist) {
    // Carries the service's playing position into a newly loaded or expanded playlist, then hands
    // that playlist to the service. When the service has no playlist, it is handed over without
    // any merging.
    if ((audioService != null) && (expandedPlaylist != null)) {

      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();

        Playlist current = playlist;
        boolean unchanged;
        if (current == servicePlaylist) {
          unchanged = true;
        }
        else if (current instanceof Playlist) {
          // instanceof is false only for null, so a missing local playlist counts as changed;
          // otherwise all ten fields must be equal for the list to count as unchanged.
          unchanged
           = ObjectUtils.equals(servicePlaylist.name, current.name)
          && ObjectUtils.equals(servicePlaylist.className, current.className)
          && ObjectUtils.equals(servicePlaylist.trigger, current.trigger)
          && ObjectUtils.equals(servicePlaylist.folder, current.folder)
          && ObjectUtils.equals(servicePlaylist.shuffleMode, current.shuffleMode)
          && ObjectUtils.equals(servicePlaylist.mode, current.mode)
          && ObjectUtils.equals(servicePlaylist.repeatMode, current.repeatMode)
          && ObjectUtils.equals(servicePlaylist.source, current.source)
          && ObjectUtils.equals(servicePlaylist.items, current.items)
          && ObjectUtils.equals(servicePlaylist.playOrder, current.playOrder)
          ;
        }
        else {
          unchanged = false;
        }

        if (!unchanged) {
          // When the lists differ and the service's list does not match the new one, the method
          // returns without handing the new list to the service.
          if (!servicePlaylist.isSameAs(expandedPlaylist)) {
            return;
          }

// Find the service's current item in the expanded playlist, first by item and
// then by path, unless the service's own index still refers to it.
          int serviceIndex = servicePlaylist.getCurrentIndex();
          // The service's index is kept if its item there is still the service's current item.
          // Otherwise that item is searched for in the new list, first with equals and then by
          // path ignoring case; a track moved from index 3 to index 5 is found at 5.
          if ((serviceIndex == NONE) || !(AudioItem.isSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()))) {
            AudioItem serviceItem = audioService.getCurrentItem();
            serviceIndex = NONE;
            if (serviceItem != null) {
              if (expandedPlaylist.items != null) {
                for (int j = 0, n = expandedPlaylist.items.size(); j < n; ++j) {
                  if (serviceItem.equals(expandedPlaylist.items.get(j))) {
                    serviceIndex = j;
                    break;
                  }
                }
              }

              if (serviceIndex == NONE) {
                String servicePath = serviceItem.pathName;
                if ((expandedPlaylist.items != null) && (servicePath != null)) {
                  for (int j = 0, n = expandedPlaylist.items.size(); j < n; ++j) {
                    if (servicePath.equalsIgnoreCase(expandedPlaylist.items.get(j).pathName)) {
                      serviceIndex = j;
                      break;
                    }
                  }
                }
              }
            }
          }
          // setCurrentIndex runs only when isValidIndex accepts the index found.
          if (expandedPlaylist.isValidIndex(serviceIndex)) {
            expandedPlaylist.setCurrentIndex(serviceIndex);
          }
        }

        // The service's state is copied onto the new list so the row status matches playback.
        expandedPlaylist.playerState = audioService.getState();
      }

      audioService.setPlaylist(expandedPlaylist);
      audioService.startIndex = 0;
    }
  }

  private void refreshModes() {
    // Redraws both indicators from the stored preferences.
    Playlist.ShuffleMode shuffleMode = getShuffleMode();
    updateShuffleIndicator(shuffleMode);
    Playlist.RepeatMode repeatMode = getRepeatMode();
    updateRepeatIndicator(repeatMode);
  }

  private void refreshAdapter() {
    if (recyclerView != null) {
      // The first call creates the adapter with this activity as its click and context menu
      // listener; later calls swap the playlist into the existing adapter.
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
      }
      else {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      SharedPreferences mainPrefs = getPreferences(MODE_PRIVATE);
      if (mainPrefs != null) {
        // Restores the row saved by saveScrollState, or row 0 if none was saved.
        int listIndex = mainPrefs.getInt(STATE_LIST_INDEX, 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }

      // A pending refresh plays track 0 only when the service is idle, or paused on some other
      // playlist; once the service is known, the flag is cleared either way.
      if (pendingRefresh && (playlist != null) && (audioService != null)) {
        boolean playing = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isIdle() || (audioService.isPaused() && !playing)) {
          playTrack(0);
        }
        pendingRefresh = false;
      }
    }
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences mainPrefs = getSharedPreferences(ACTIVITY_SETTINGS, MODE_PRIVATE);
    if (mainPrefs != null) {
      // A missing key gives SEQUENTIAL. Enum valueOf returns a constant or throws, so the
      // fallbacks below run only when no preferences object comes back.
      String name = mainPrefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(name);
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    if (playlist != null) {
      // Switching the local playlist to SHUFFLE reshuffles it.
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = (audioService == null)? null: audioService.getPlaylist();
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        boolean copiedOrder = false;
        if (playlist != null) {
          Playlist src = playlist;
// Reuse our play order so that both playlists shuffle the same way.
          if ((src != null) && (src.playOrder != null)) {
            // The local play order is copied when the sizes agree or the service list is empty: an
            // order of 8 positions for 8 service items is copied, while a size mismatch makes the
            // service list shuffle itself.
            if ((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0) || (src.playOrder.size() == servicePlaylist.items.size())) {
              servicePlaylist.playOrder = new ArrayList<>(src.playOrder);
              copiedOrder = true;
            }
          }
        }
        if (!copiedOrder) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(shuffleMode);

    SharedPreferences mainPrefs = getSharedPreferences(ACTIVITY_SETTINGS, MODE_PRIVATE);
    if (mainPrefs != null) {
      SharedPreferences.Editor editor = mainPrefs.edit();
      if (editor != null) {
        // Saved with commit, which writes synchronously, so the next getShuffleMode sees the new
        // mode.
        editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
        editor.commit();
      }
    }

    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }

  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences mainPrefs = getSharedPreferences(ACTIVITY_SETTINGS, MODE_PRIVATE);
    if (mainPrefs != null) {
      // A missing key gives OFF.
      String name = mainPrefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(name);
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      }
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    if (audioService != null) {
      // The service gets the mode through its own setter; the local list gets it only through its
      // field.
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);

    SharedPreferences mainPrefs = getSharedPreferences(ACTIVITY_SETTINGS, MODE_PRIVATE);
    if (mainPrefs != null) {
      SharedPreferences.Editor editor = mainPrefs.edit();
      if (editor != null) {
        editor.putString(PREF_REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }

    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }

  private void updateSeekBar() {
    // Looked up on every call because onStop clears the field. The bar is enabled only while the
    // service plays this playlist.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if ((audioService != null) && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isLoaded()) {
          // The seek bar range runs from 0 to the service's duration.
          seekBar.setMax(audioService.getDuration());
          // The title comes from the service only when no title view is cached, for example after
          // onStop or playTrack cleared it.
          if (titleView == null) {
            setTrackTitle(audioService.getTitle());
          }
          int seekPos = audioService.getPosition();
          if (seekPos != NONE) {
            seekBar.setProgress(seekPos);
            setCurrentTime(TimeFormat.format(seekPos));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int totalTime = audioService.getDuration();
          if (totalTime != NONE) {
            setTotalTime(TimeFormat.format(totalTime));
          }
          else {
            setTotalTime("0:00");
          }
          // Polling starts only while playing; progressUpdater keeps it going from there.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek, and only when the service plays this playlist; the label
            // follows the thumb either way.
            if (fromUser && (audioService != null)) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormat.format(progress));
            }
          }
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

        updateButtons(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
      }
    }
  }

  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  private void setTrackTitle(String title) {
    // statusText is set even when no view is found, so saved state and the receiver checks still
    // see the latest text.
    statusText = title;
    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  private void updateButtons(boolean playing) {
    // Pause is visible only while this playlist is playing; otherwise play is shown.
    boolean showPause = playing && isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      // SEQUENTIAL and any other mode get the shuffle icon in dimColor; SHUFFLE keeps the current
      // icon and takes accentColor.
      switch (shuffleMode) {
      case SEQUENTIAL:
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE:
        shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      // OFF uses the repeat icon dimmed, ONE_TRACK the repeat-one icon in the accent, and
      // ALL_TRACKS the repeat icon in the accent.
      switch (repeatMode) {
      case OFF:
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        int drawableColor = ThemeUtil.getColor(this, R.attr.colorPrimary);
        repeatButton.setColorFilter(drawableColor);
        repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  private void setCurrentTime(String time) {
    // The view is cached after the first lookup.
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  private void ensureStoragePermission(final int type, int position) {
    // The action and position are stored first so the permission callback can carry them out
    // later.
    pendingRequestCode = type;
    pendingIndex = position;

    int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      // When the platform asks for a rationale, an alert explains the need first; its OK button
      // requests the permission with pendingRequestCode, while cancel or the other button drops
      // the pending action.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
              pendingRequestCode = NONE;
              pendingIndex = NONE;
              break;
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(
                Audio225252.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                pendingRequestCode
              );
              break;
            default:
              pendingRequestCode = NONE;
              pendingIndex = NONE;
              break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = NONE;
            pendingIndex = NONE;
          }
        };
        showAlert(getString(R.string.file_save_permission_request), clickListener, cancelListener);
      }
      else {
// The request code is the pending action; the result arrives in
// onRequestPermissionsResult().
        ActivityCompat.requestPermissions(
          this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type
        );
      }
    }
    else {
      // Already granted: the assignment happens now and the pending state is cleared.
      switch (type) {
      case REQUEST_SET_RINGTONE:
        setRingtone(position, RingtoneManager.TYPE_RINGTONE);
        break;
      case REQUEST_SET_NOTIFICATION:
        setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case REQUEST_SET_ALARM:
        setRingtone(position, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
      }
      pendingRequestCode = NONE;
      pendingIndex = NONE;
    }
  }

  private void showAlert(final String message, final DialogInterface.OnClickListener clickListener,
    final DialogInterface.OnCancelListener cancelListener) {
    // One listener serves both buttons and tells them apart through its which argument.
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, clickListener)
      .setNegativeButton(android.R.string.cancel, clickListener)
      .setOnCancelListener(cancelListener)
      .create()
      .show()
    ;
  }

  private void requestWriteSettingsPermission(final int type, int position) {
    // The action is stored first. OK opens the system write-settings screen for this package with
    // REQUEST_SETTINGS_PERMISSION, and onActivityResult resumes from there.
    pendingRequestCode = type;
    pendingIndex = position;

    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_NEGATIVE:
          pendingRequestCode = NONE;
          pendingIndex = NONE;
          break;
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          Uri packageUri = Uri.parse("package:com.torvevio.najwa.farouq.app.ma");
          intent.setData(packageUri);
          startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION);
          break;
        default:
          pendingRequestCode = NONE;
          pendingIndex = NONE;
          break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = NONE;
        pendingIndex = NONE;
      }
    };
    showAlert(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
  }

  private String typeName(int type) {
    String typeName = null;
    // This class passes only the three RingtoneManager types; any other value throws
    // IllegalArgumentException.
    switch (type) {
    case RingtoneManager.TYPE_RINGTONE:
      typeName = getString(R.string.ringtone);
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      typeName = getString(R.string.notification_sound);
      break;
    case RingtoneManager.TYPE_ALARM:
      typeName = getString(R.string.alarm_sound);
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return typeName;
  }

  private void setRingtone(int index, int ringtoneType) {
    // Needs writable external storage (MEDIA_MOUNTED, not read-only). Live streams are refused,
    // and so is a ringtone on a device without telephony; otherwise SetRingtoneService receives
    // the item, the playlist folder and the type.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item
         = playlist.isValidIndex(index)? playlist.getItem(index): null;
        if (item != null) {
          if (item.source.isLive()) {
            Toast.makeText(
              this, getString(R.string.unable_to_set_live_stream, typeName(ringtoneType)), Toast.LENGTH_LONG
            ).show();
          }
          else {
            if (!hasPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.torvevio.najwa.farouq.app.ma.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.torvevio.najwa.farouq.app.ma.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.torvevio.najwa.farouq.app.ma.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            }
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(
        this, getString(R.string.unable_to_set_no_external_storage, typeName(ringtoneType)), Toast.LENGTH_LONG
      ).show();
    }
  }

  private String describeTrack(AudioItem track) {
    String message = "";
    // The title comes first, then whichever of album, artist and year are present, comma-separated
    // in parentheses, then the path. Title T, album A and year 1999 give "T (A, 1999)"; artist B
    // alone gives "T (B)". Without a title, only the path is used.
    if (track != null) {
      String trackTitle = track.title;
      if ((trackTitle != null) && (trackTitle.length() > 0)) {
        String trackAlbum = track.album;
        String trackArtist = track.artist;
        String trackYear = track.year;
        boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
        boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
        boolean hasYear = (trackYear != null) && (trackYear.length() > 0);
        message = trackTitle;
        if (hasAlbum || hasArtist || hasYear) {
          message += " (";
          if (hasAlbum) {
            message += trackAlbum;
            if (hasArtist) {
              message += ", " + trackArtist;
            }
            if (hasYear) {
              message += ", " + trackYear;
            }
          }
          else if (hasArtist) {
            message += trackArtist;
            if (hasYear) {
              message += ", " + trackYear;
            }
          }
          else if (hasYear) {
            message += trackYear;
          }
          message += ")";
        }
        if (track.hasPath()) {
          if (message.length() > 0) {
            message += " ";
          }
          message += track.pathName;
        }
      }
      else {
        String trackPath = track.pathName;
        if ((trackPath != null) && (trackPath.length() > 0)) {
          message = track.pathName;
        }
      }
    }
    // The result is always wrapped in listening_to, even when the message is empty.
    message = getString(R.string.listening_to, message);
    return message;
  }

  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
      // Created once with empty text and reused afterwards.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void playTrack(int position) {
    if (playlist != null) {
      // The index is set on the local playlist, while the track is read from the adapter's
      // playlist, which may be the service's instance adopted in onServiceConnected.
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem track
     = (adapter != null)?
         ((adapter.playlist != null)? adapter.playlist.getItem(position): null):
         null
    ;

    // Nothing is sent without both a track and a service.
    if ((track != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoStart(false);
      Intent intent = new Intent(
        audioService.getPlayAction(), null,
        this,
        audioService.getClass()
      );
      intent.putExtra("com.torvevio.najwa.farouq.app.ma.extra.TRACK_INDEX", position);
      startService(intent);

      // Cleared so updateSeekBar fetches the new title from the service.
      titleView = null;
      // If the service is not connected yet, the same play intent is used to bind, and
      // onServiceConnected refreshes the seek bar; otherwise the seek bar is refreshed now.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updateSeekBar();
      }
    }
  }

  private static String eventName() {
    // Returns audio_event.
    return "Audio".toLowerCase() + "_event";
  }

  private void saveScrollState() {
    if (layoutManager != null) {
      // First fully visible row; NO_POSITION (-1), as with an empty list, becomes 0. When there is
      // a playlist, its player state and current index are saved along with the row.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt(STATE_LIST_INDEX, listIndex);
          if (playlist != null) {
            editor.putString(STATE_STATE, playlist.playerState.name());
            editor.putInt(STATE_TRACK_INDEX, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void startBlink() {
    if (blinker != null) {
      BlinkTimer timer = blinker;
      // The running flag prevents a second post while one is already scheduled.
      if (!timer.running) {
        timer.handler.postDelayed(timer.task, timer.interval);
        timer.running = true;
      }
    }
  }

  private void stopBlink() {
    // Does nothing until the current time view has been looked up.
    if ((blinker != null) && (currentTimeView != null)) {
      BlinkTimer timer = blinker;
      timer.handler.removeCallbacks(timer.task);
      timer.running = false;
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void applyColors(int textColor) {
    // NONE means no toolbar swatch: the primary color of toolbar_theme is used. If that resource is
    // missing, the previous accentColor stays.
    if (textColor == NONE) {
      int resource = ThemeUtil.getAttrResource(this, R.attr.toolbar_theme);
      if (resource != 0) {
        accentColor = ThemeUtil.getPrimaryColor(ThemeUtil.getTheme(this, resource));
      }
    }
    else {
      accentColor = textColor;
    }
    // dimColor starts as the accent and is then taken from the toolbar theme, with the accent
    // passed along.
    dimColor = accentColor;
    int resource = ThemeUtil.getAttrResource(this, R.attr.toolbar_theme);
    if (resource != 0) {
      dimColor = ThemeUtil.getPrimaryColor(ThemeUtil.getTheme(this, resource), accentColor);
    }
    // Play, pause, prev, next and the time labels take the accent; shuffle and repeat take
    // dimColor until the indicator updates tint them for their mode.
    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
  }

}
