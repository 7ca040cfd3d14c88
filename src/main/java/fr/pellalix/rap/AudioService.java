/*
 * Uses one MediaPlayer per track: play releases the old player and builds a new one, so only one
 * exists at a time. Commands arrive as start intents in onStartCommand, while bound clients call
 * the public methods through the ServiceBinder. Both paths share state, prepared, playlist and
 * currentItem. The playlist comes from setPlaylist and holds the current index, repeat mode and
 * play order; without it, play, previous and next do nothing. Each state change goes through
 * setState, which also writes the state into the playlist before broadcasting it.
 */
package fr.pellalix.rap;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: asset tracks from the playlist's asset folder, the others
 * from their uri. Takes the play, pause, stop, previous and next intents, and broadcasts its
 * state, position, now-playing text, track changes and errors. At a track's end it goes on by the
 * playlist's repeat mode and play order while auto-play is on. A pause while the track prepares
 * keeps it paused once prepared. Positions and durations are -1 while nothing is prepared.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * No branch of onStartCommand matches START, so that intent only starts the service.
     */
    public static final String ACTION_START = "fr.pellalix.rap.audio.action.START";
    public static final String ACTION_PLAY = "fr.pellalix.rap.audio.action.PLAY";
    public static final String ACTION_PAUSE = "fr.pellalix.rap.audio.action.PAUSE";
    public static final String ACTION_STOP = "fr.pellalix.rap.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "fr.pellalix.rap.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "fr.pellalix.rap.audio.action.NEXT";

    public static final String BROADCAST_STATE_CHANGED = "fr.pellalix.rap.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "fr.pellalix.rap.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "fr.pellalix.rap.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "fr.pellalix.rap.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "fr.pellalix.rap.broadcast.ERROR";

    public static final String EXTRA_TRACK_INDEX = "fr.pellalix.rap.extra.TRACK_INDEX";
    /**
     * The state broadcast always sends 0 here.
     */
    public static final String EXTRA_PLAYER_TYPE = "fr.pellalix.rap.extra.PLAYER_TYPE";
    public static final String EXTRA_STATE = "fr.pellalix.rap.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "fr.pellalix.rap.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "fr.pellalix.rap.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "fr.pellalix.rap.extra.ERROR_MESSAGE";

    private MediaPlayer player;
    /**
     * True only from onPrepared until the next releasePlayer. It guards each call that needs a
     * prepared player: pause, resume, position, duration and seek.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * When false, the end of a track stops playback instead of moving on.
     */
    private boolean autoPlay = true;

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent is taken as no action.
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // With no index extra, this defaults to the playlist's current index, or to -1 without
            // a playlist, which play rejects.
            final int index = intent.getIntExtra(EXTRA_TRACK_INDEX,
                    playlist != null ? playlist.getCurrentIndex() : -1);
            // Playback resumes only if the service is paused, prepared, on the current index and
            // still on the same item. Otherwise the track restarts from its beginning. For
            // example, a PLAY that arrives while a paused track is still preparing has prepared
            // false, so it builds a new player.
            if (state == PlaybackState.Paused && prepared && playlist != null && playlist.isCurrentIndex(index)
                    && AudioItem.isSame(playlist.getItem(index), currentItem)) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE in Stopped or Paused is ignored.
            if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
                // A preparing player has nothing to pause; the Paused state alone makes onPrepared
                // skip its start.
                if (prepared) {
                    player.pause();
                }
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // Plays only when the playlist reports that it moved.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL marks a user request, as opposed to the AUTOMATIC advance in onCompletion.
            if (playlist != null && playlist.next(AdvanceMode.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // The service is not restarted after the system kills it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there was no player, so prepared never outlives its player.
        prepared = false;
    }

    private void play(final int index) {
        // An invalid index changes nothing and broadcasts nothing, and the current player keeps
        // going.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The index is stored before anything can fail, so after an error the playlist still
        // points at the failed track.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        releasePlayer();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The title and TRACK_CHANGED go out before the source opens, so listeners hear of the
        // track even if opening it then fails.
        setNowPlayingText(currentItem.getTitle());
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        try {
            if (currentItem.isAsset()) {
                final String folder = playlist.getFolder();
                // For example, folder "music" and uri "a.mp3" open "music/a.mp3"; an empty or null
                // folder opens "a.mp3". openFd needs the asset stored uncompressed in the package.
                final AssetFileDescriptor fd = getAssets().openFd(
                        folder == null || folder.length() == 0 ? currentItem.getUri() : folder + "/" + currentItem.getUri());
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(currentItem.getUri());
            }
            // Preparing must be set before onPrepared runs, because onPrepared starts playback
            // only from this state.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // RuntimeException also covers the state and argument errors that setDataSource can
            // throw. Both kinds end as "title: message" in the ERROR broadcast.
            fail(currentItem.getTitle() + ": " + e.getMessage());
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void fail(final String message) {
        stop();
        // stop comes first, so receivers get STATE_CHANGED with Stopped before the ERROR.
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        // Set in every state, so a track paused while preparing is later resumed by the start
        // branch of PLAY.
        prepared = true;
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        // The playlist decides, by its repeat mode and play order, whether there is a next track;
        // when there is none or autoPlay is off, the player is released.
        if (autoPlay && playlist != null && playlist.next(AdvanceMode.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        fail((currentItem != null ? currentItem.getTitle() + ": " : "") + "playback error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void broadcast(final Intent intent) {
        // With this category added, only receivers whose filters list CATEGORY_DEFAULT match these
        // broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void setState(final PlaybackState newState) {
        state = newState;
        // The playlist is updated before the broadcast, so receivers that read it see the new
        // state.
        update();
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    private void setNowPlayingText(final String text) {
        nowPlayingText = text;
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Marks the playlist with the player's state, so its rows show it.
     */
    public void update() {
        if (playlist != null) {
            playlist.setPlaybackState(state);
        }
    }

    public void setAutoPlay(final boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public int getCurrentPosition() {
        // -1 while preparing and after a stop or an error, since no prepared player exists then.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * Ignored until the track is prepared; the broadcast carries the requested position, not the
     * one the player reaches.
     */
    public void seekTo(final int position) {
        if (prepared) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public RepeatMode getRepeatMode() {
        // Without a playlist this reports OFF; the play order below likewise reports SEQUENTIAL.
        return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
    }

    public void setRepeatMode(final RepeatMode repeatMode) {
        // Without a playlist this does nothing, so a mode set before setPlaylist is lost.
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
    }

    public PlayOrder getPlayOrder() {
        return playlist != null ? playlist.getPlayOrder() : PlayOrder.SEQUENTIAL;
    }
}
