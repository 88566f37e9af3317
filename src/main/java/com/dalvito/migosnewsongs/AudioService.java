/*
 * Drives one MediaPlayer at a time through a state machine. play builds a new player and enters
 * Preparing, and onPrepared moves it to Playing. PAUSE and PLAY switch between Paused and Playing,
 * while stop, fail and a track's end with no next track all release the player and return to
 * Stopped. Without a playlist from setPlaylist, PLAY, PREV and NEXT are ignored, and each state
 * change is copied into that playlist. Which track comes next is left to Playlist's previous and
 * advance; the service only plays the index it is given.
 */
package com.dalvito.migosnewsongs;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the current playlist with a MediaPlayer, as a started service (the action intents) and a
 * bound one (the screen reads its state). Every change is broadcast, category DEFAULT, to this
 * app's receivers.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.dalvito.migosnewsongs.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.dalvito.migosnewsongs.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.dalvito.migosnewsongs.audio.action.STOP";
    private static final String ACTION_PREV = "com.dalvito.migosnewsongs.audio.action.PREV";
    private static final String ACTION_NEXT = "com.dalvito.migosnewsongs.audio.action.NEXT";

    /**
     * The track setAutoPlay(true) starts with.
     */
    public int startIndex;
    private Playlist playlist;
    /**
     * Null when stopped and before the first play; each track gets a new player, and the old one
     * is released first.
     */
    private MediaPlayer mediaPlayer;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * The item being prepared, played or paused; null when stopped.
     */
    private AudioItem currentItem;
    /**
     * Taken from PLAY intents and echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * PLAY plays the playlist's track TRACK_INDEX (the current one, or the first, when that is not
     * a track), or resumes it when it is the paused one. PAUSE, STOP, PREV and NEXT act on the
     * player and the playlist.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and is ignored.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            this.playerType = intent.getIntExtra("com.dalvito.migosnewsongs.extra.PLAYER_TYPE", this.playerType);
            if (this.playlist != null) {
                int index = intent.getIntExtra("com.dalvito.migosnewsongs.extra.TRACK_INDEX", -1);
                if (!this.playlist.isValidIndex(index)) {
                    // Example: with TRACK_INDEX missing (-1) and a valid current index of 3, track
                    // 3 plays; with no valid current index it is 0, and play does nothing if 0 is
                    // not a track either.
                    index = this.playlist.isValidIndex(this.playlist.getCurrentIndex()) ? this.playlist.getCurrentIndex() : 0;
                }
                // Resuming needs all three checks: the service is paused, the index is the current
                // one, and the paused item has the same URL as the playlist's item there. That
                // last check catches a playlist replaced through setPlaylist while paused.
                // Otherwise the track starts over.
                if (this.state == PlaybackState.Paused && index == this.playlist.getCurrentIndex()
                        && AudioItem.isSameTrack(this.currentItem, this.playlist.getItem(index))) {
                    this.mediaPlayer.start();
                    setState(PlaybackState.Playing);
                } else {
                    play(index);
                }
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE while preparing is ignored, so a track that is still preparing starts playing
            // anyway.
            if (this.state == PlaybackState.Playing) {
                this.mediaPlayer.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
            // stopSelf ends the started service; a bound client keeps it alive until it unbinds.
            stopSelf();
        } else if (ACTION_PREV.equals(action)) {
            if (this.playlist != null) {
                // If getItem gives null for the index returned, play returns before touching the
                // current player, which keeps playing.
                play(this.playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (this.playlist != null) {
                play(this.playlist.advance(Playlist.AdvanceReason.MANUAL));
            }
        }
        // If the process is killed, the service is not restarted to replay an old intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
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

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    /**
     * Makes playlist the one to play from; its playbackState becomes the player's.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist gets the current state at once, because setState only writes to the
            // playlist held when the state changes.
            playlist.playbackState = this.state;
        }
    }

    /**
     * With autoPlay true and nothing playing, plays the playlist from startIndex.
     */
    public void setAutoPlay(boolean autoPlay) {
        if (autoPlay && this.state == PlaybackState.Stopped && this.playlist != null) {
            // startIndex is not checked here; play does nothing when it is not a track.
            play(this.startIndex);
        }
    }

    public PlaybackState getPlaybackState() {
        return this.state;
    }

    public boolean isPlaying() {
        return this.state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return this.state == PlaybackState.Preparing;
    }

    /**
     * True while playing from a URL (an http(s) file or a live stream).
     */
    public boolean isStreaming() {
        // currentItem is non-null while playing: play sets it before Preparing, and only stop
        // clears it, which also leaves Playing.
        return isPlaying() && this.currentItem.hasUrl();
    }

    public boolean hasTrack() {
        return this.currentItem != null;
    }

    /**
     * The current item's title, or the no_track text when there is none.
     */
    public String getTrackTitle() {
        return this.currentItem != null ? this.currentItem.title : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    /**
     * The play position in ms; -1 unless playing or paused.
     */
    public int getPosition() {
        // Guarded by state because mediaPlayer is null when stopped, and while preparing its
        // position and length are not yet known.
        return isPlaying() || isPaused() ? this.mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * The track's length in ms; -1 unless playing or paused.
     */
    public int getDuration() {
        return isPlaying() || isPaused() ? this.mediaPlayer.getDuration() : -1;
    }

    /**
     * Moves a playing or paused track to ms and broadcasts POSITION_CHANGED.
     */
    public void seekTo(int ms) {
        if (isPlaying() || isPaused()) {
            // The broadcast goes out at once with the requested position, not when the seek
            // completes.
            this.mediaPlayer.seekTo(ms);
            Intent intent = new Intent("com.dalvito.migosnewsongs.broadcast.POSITION_CHANGED");
            intent.putExtra("com.dalvito.migosnewsongs.extra.SEEK_POSITION", ms);
            broadcast(intent);
        }
    }

    /**
     * The playlist's repeat mode, which the player follows at a track's end; OFF without one.
     */
    public Playlist.RepeatMode getRepeatMode() {
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Starts the playlist's track at index: makes it current, opens its source (an asset, a local
     * path or a URL) and prepares it; onPrepared then starts it. A source that can't be opened
     * broadcasts ERROR and stops. Nothing happens when index is not a track.
     */
    private void play(int index) {
        AudioItem item = this.playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The old player is released before the new one starts, so its completion or error
        // callbacks can't fire for the new track.
        releasePlayer();
        this.playlist.setCurrentIndex(index);
        this.currentItem = item;
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setOnPreparedListener(this);
        this.mediaPlayer.setOnCompletionListener(this);
        this.mediaPlayer.setOnErrorListener(this);
        try {
            if (item.isAssetFile()) {
                String folder = this.playlist.folder;
                // Asset urls are relative to the playlist's folder, and an empty folder means the
                // assets root. Example: folder music and url a.mp3 open music/a.mp3.
                AssetFileDescriptor fd = getAssets().openFd(folder.isEmpty() ? item.url : folder + "/" + item.url);
                // The offset and length are passed because an asset descriptor can point into the
                // APK rather than at a file of its own.
                this.mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player does not need the descriptor once setDataSource returns, so it is
                // closed here.
                fd.close();
            } else {
                this.mediaPlayer.setDataSource(item.url);
            }
        } catch (IOException | IllegalArgumentException e) {
            // getMessage can be null; String.valueOf turns that into the text "null".
            fail(String.valueOf(e.getMessage()));
            return;
        }
        // The state and the broadcasts go out before prepareAsync, so listeners see Preparing and
        // the new title before onPrepared can move to Playing.
        setState(PlaybackState.Preparing);
        broadcast(new Intent("com.dalvito.migosnewsongs.broadcast.TRACK_CHANGED"));
        Intent text = new Intent("com.dalvito.migosnewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra("com.dalvito.migosnewsongs.extra.NOW_PLAYING_TEXT", item.title);
        broadcast(text);
        this.mediaPlayer.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At a track's end: the same track again (ONE_TRACK), the next one, the first after the last
     * (ALL_TRACKS), or stop after the last (OFF).
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // advance picks by the playlist's repeat mode; -1 means there is no next track.
        int next = this.playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
        if (next == -1) {
            stop();
        } else {
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Broadcasts ERROR with message and stops.
     */
    private void fail(String message) {
        Intent intent = new Intent("com.dalvito.migosnewsongs.broadcast.ERROR");
        intent.putExtra("com.dalvito.migosnewsongs.extra.ERROR_MESSAGE", message);
        broadcast(intent);
        stop();
    }

    private void stop() {
        releasePlayer();
        this.currentItem = null;
        // currentItem is cleared first, so the Stopped broadcast carries no item.
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }

    /**
     * Sets the state, on the playlist too, and broadcasts STATE_CHANGED with it, the player type
     * and the current item.
     */
    private void setState(PlaybackState state) {
        this.state = state;
        if (this.playlist != null) {
            this.playlist.playbackState = state;
        }
        Intent intent = new Intent("com.dalvito.migosnewsongs.broadcast.STATE_CHANGED");
        intent.putExtra("com.dalvito.migosnewsongs.extra.STATE", state.name());
        intent.putExtra("com.dalvito.migosnewsongs.extra.PLAYER_TYPE", this.playerType);
        // Null when stopped; AudioItem is Parcelable, so the item travels to the receiver.
        intent.putExtra("com.dalvito.migosnewsongs.extra.CURRENT_ITEM", this.currentItem);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
