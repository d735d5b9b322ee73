/*
 * Holds one MediaPlayer at a time for the current track of a Playlist. Start commands play, pause,
 * stop or move the playlist, while bound clients read state, position and duration, seek, or set
 * the playlist. load releases the old player, makes a new one and moves to Preparing. onPrepared
 * then starts it unless a pause came first, onCompletion asks the playlist for the next track, and
 * errors end in fail. Every state change goes out as a STATE_CHANGED broadcast limited to this
 * package.
 */
package com.torvevio.najwa.farouq.app.ma;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.File;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Clients start it with the play, pause,
 * stop, previous and next actions, bind it for its state, and hear of every change through
 * broadcasts with category DEFAULT.
 */
public class AudioService extends Service {

    /**
     * Paused can be reached before the player is prepared, so Paused does not imply a loaded
     * player.
     */
    public enum State { Stopped, Preparing, Paused, Playing }

    /**
     * The track a play request falls back to when neither its TRACK_INDEX nor the playlist names
     * one, and where setPlaylist starts when auto-start is on.
     */
    int startIndex;
    /**
     * Checked only in setPlaylist; when true a new playlist starts playing at startIndex.
     */
    private boolean autoStart;

    private Playlist playlist;
    private State state = State.Stopped;
    /** The track last loaded; it stays current after a stop. */
    private AudioItem currentItem;
    /**
     * Null when nothing is loaded; each load replaces it, and the listeners compare against it so
     * callbacks from a released player are ignored.
     */
    MediaPlayer player;
    /** True once the player has been prepared, so position, duration and seeking are valid. */
    private boolean prepared;
    /**
     * True for REMOTE and LIVE tracks that are not played from a cached file; such tracks are
     * prepared asynchronously.
     */
    private boolean streaming;
    /**
     * Comes from the bind or play intent, keeping its old value when the extra is absent, and is
     * sent with every STATE_CHANGED broadcast.
     */
    private int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra("com.torvevio.najwa.farouq.app.ma.extra.PLAYER_TYPE", playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action changes nothing.
        String action = (intent != null)? intent.getAction(): null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra("com.torvevio.najwa.farouq.app.ma.extra.PLAYER_TYPE", playerType);
            // Without TRACK_INDEX the index is Playlist.NONE, and play falls back to the current
            // track.
            play(intent.getIntExtra("com.torvevio.najwa.farouq.app.ma.extra.TRACK_INDEX", Playlist.NONE));
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                playlist.previous();
                moved();
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                // Previous and next only move the playlist; moved then decides from the state
                // whether to play, unload or just report.
                playlist.advance(Playlist.Advance.MANUAL);
                moved();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    String getPlayAction() {
        return "com.torvevio.najwa.farouq.app.ma.audio.action.PLAY";
    }

    String getPauseAction() {
        return "com.torvevio.najwa.farouq.app.ma.audio.action.PAUSE";
    }

    String getStopAction() {
        return "com.torvevio.najwa.farouq.app.ma.audio.action.STOP";
    }

    String getPreviousAction() {
        return "com.torvevio.najwa.farouq.app.ma.audio.action.PREVIOUS";
    }

    String getNextAction() {
        return "com.torvevio.najwa.farouq.app.ma.audio.action.NEXT";
    }

    /**
     * The loaded player is not released here; it plays on unless auto-start loads another track.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoStart && (playlist != null)) {
            play(startIndex);
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    State getState() {
        return state;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isIdle() {
        return state == State.Stopped;
    }

    boolean isLoaded() {
        return (player != null) && prepared;
    }

    boolean isStreaming() {
        return (player != null) && streaming;
    }

    int getPosition() {
        // -1 until the player is prepared, and again after a stop or failure.
        return isLoaded()? player.getCurrentPosition(): -1;
    }

    int getDuration() {
        return isLoaded()? player.getDuration(): -1;
    }

    void seekTo(int ms) {
        if (isLoaded()) {
            player.seekTo(ms);
            Intent intent = broadcast("com.torvevio.najwa.farouq.app.ma.broadcast.POSITION_CHANGED");
            intent.putExtra("com.torvevio.najwa.farouq.app.ma.extra.SEEK_POSITION", ms);
            sendBroadcast(intent);
        }
    }

    String getTitle() {
        return (currentItem != null)? currentItem.title: null;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist these report SEQUENTIAL and OFF, and setRepeatMode does nothing.
        return (playlist != null)? playlist.shuffleMode: Playlist.ShuffleMode.SEQUENTIAL;
    }

    Playlist.RepeatMode getRepeatMode() {
        return (playlist != null)? playlist.repeatMode: Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Plays the track at index, or the playlist's current track when index is not valid. The
     * loaded track is resumed when paused and left alone while it plays or prepares.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Example: a play intent with NONE uses the playlist's current index; if that is invalid
        // too, startIndex is used, and a null item from the playlist ends the request.
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
        }
        if (!playlist.isValidIndex(index)) {
            index = startIndex;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The playlist's current index moves even when the track is already loaded.
        playlist.setCurrentIndex(index);
        // While the same track plays or prepares nothing changes; a paused one that is not yet
        // prepared goes back to Preparing so that onPrepared starts it.
        if ((player != null) && item.equals(currentItem)) {
            if (state == State.Paused) {
                if (prepared) {
                    player.start();
                    setState(State.Playing);
                } else {
                    setState(State.Preparing);
                }
            }
            return;
        }
        load(item);
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        } else if (state == State.Preparing) {
            // The player is not ready yet; once prepared it stays paused instead of starting.
            setState(State.Paused);
        }
    }

    private void stop() {
        // currentItem is kept, but player becomes null, so a later play of the same track loads it
        // again.
        release();
        setState(State.Stopped);
    }

    /**
     * After next or previous moved the playlist: a playing or preparing service plays the new
     * current track; a paused one lets go of the track it had loaded; a stopped one tells its
     * clients of the move with its unchanged state.
     */
    private void moved() {
        if ((state == State.Playing) || (state == State.Preparing)) {
            AudioItem item = playlist.getCurrentItem();
            if (item != null) {
                load(item);
            } else {
                stop();
            }
        } else if (state == State.Paused) {
            stop();
        } else {
            broadcastState();
        }
    }

    private void load(AudioItem item) {
        // Releasing first nulls player, so late callbacks from the old one fail the mp != player
        // check.
        release();
        currentItem = item;
        // A web track whose finished download the cache holds plays from that file.
        File cached = item.canDownload()? new File(new AudioCacheMap().createPath(item.pathName)): null;
        // Only a regular file at the derived path counts; the map's entries are not consulted,
        // since createPath depends only on the URI.
        boolean fromCache = (cached != null) && cached.isFile();
        streaming = !fromCache && ((item.source == AudioItem.Source.REMOTE) || (item.source == AudioItem.Source.LIVE));
        player = new MediaPlayer();
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);

        // TRACK_CHANGED and the title go out before the state becomes Preparing, so receivers know
        // the track when they see the new state.
        sendBroadcast(broadcast("com.torvevio.najwa.farouq.app.ma.broadcast.TRACK_CHANGED"));
        Intent text = broadcast("com.torvevio.najwa.farouq.app.ma.broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra("com.torvevio.najwa.farouq.app.ma.extra.NOW_PLAYING_TEXT", item.title);
        sendBroadcast(text);
        // The state must already be Preparing when preparedListener runs, or it would not start
        // the player.
        setState(State.Preparing);

        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(item.assetPath((playlist != null)? playlist.folder: null));
                try {
                    // Before Android N, MediaPlayer has no setDataSource taking an
                    // AssetFileDescriptor, so the descriptor's file, offset and length are passed
                    // instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        player.setDataSource(fd);
                    } else {
                        player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                    }
                } finally {
                    // The descriptor is closed whether or not setDataSource succeeded.
                    fd.close();
                }
            } else {
                player.setDataSource(fromCache? cached.getPath(): item.pathName);
            }
            // Streams prepare in the background and reach preparedListener through MediaPlayer;
            // local sources prepare on this thread and the listener is called directly to run the
            // same start logic.
            if (streaming) {
                player.prepareAsync();
            } else {
                player.prepare();
                preparedListener.onPrepared(player);
            }
        } catch (Exception e) {
            // Any failure here, such as a missing asset or a prepare error, stops the service and
            // broadcasts ERROR; a null message falls back to the exception's toString.
            fail((e.getMessage() != null)? e.getMessage(): e.toString());
        }
    }

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            if (mp != player) {
                return;
            }
            prepared = true;
            // A pause that came while preparing keeps the track paused.
            if (state == State.Preparing) {
                player.start();
                setState(State.Playing);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != player) {
                return;
            }
            // A false advance, or no item after it, ends in stop.
            if ((playlist != null) && playlist.advance(Playlist.Advance.AUTOMATIC)) {
                AudioItem item = playlist.getCurrentItem();
                if (item != null) {
                    // Loaded afresh even when it is the same track (ONE_TRACK).
                    load(item);
                    return;
                }
            }
            stop();
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == player) {
                fail("Cannot play " + getTitle() + " (error " + what + ", " + extra + ")");
            }
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener.
            return true;
        }
    };

    /** Stopped first, then the error, so the screen keeps the message as the title. */
    private void fail(String message) {
        stop();
        Intent intent = broadcast("com.torvevio.najwa.farouq.app.ma.broadcast.ERROR");
        intent.putExtra("com.torvevio.najwa.farouq.app.ma.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even without a player, so isLoaded and isStreaming stay false after any release.
        prepared = false;
        streaming = false;
    }

    private void setState(State newState) {
        // Only real changes are broadcast; moved calls broadcastState directly to report a move
        // while stopped.
        if (state != newState) {
            state = newState;
            broadcastState();
        }
    }

    private void broadcastState() {
        Intent intent = broadcast("com.torvevio.najwa.farouq.app.ma.broadcast.STATE_CHANGED");
        intent.putExtra("com.torvevio.najwa.farouq.app.ma.extra.STATE", state.name());
        intent.putExtra("com.torvevio.najwa.farouq.app.ma.extra.PLAYER_TYPE", playerType);
        sendBroadcast(intent);
    }

    private Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage limits delivery to this app's own receivers.
        intent.setPackage(getPackageName());
        return intent;
    }
}
