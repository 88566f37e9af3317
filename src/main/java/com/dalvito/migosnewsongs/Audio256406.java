/*
 * Runs a music player screen: a playlist in a RecyclerView, a control bar with play, pause,
 * previous, next, shuffle and repeat buttons, and a seek bar. Playback itself happens in
 * AudioService, which the activity binds in onStart and unbinds in onStop, and most actions go to
 * that service as start intents. The playlist is built from resource arrays or obtained from
 * Audio256406_PlaylistManager, whose load, expand and save results come back as broadcasts.
 * syncServicePlaylist then mirrors each result into the service so the playing track keeps its
 * place. Shuffle and repeat choices live in a shared preferences file and are pushed to both the
 * activity's and the service's playlist. A bound AudioCacheService tracks downloaded files,
 * CacheSyncTask reconciles its states with disk and playback, and a track's context menu chains
 * permission prompts before asking SetRingtoneService to set a sound.
 */
package com.dalvito.migosnewsongs;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

/**
 * The activity is itself the click listener for the control bar and both PlaylistAdapter
 * callbacks. Its playlist field and the service's playlist may be one shared instance or two
 * separate copies, which is why most mode and index changes write to both.
 */
public class Audio256406 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistItemContextMenuListener {
    private static boolean showIntro = true;
    /**
     * Shared by every instance; isParentReachable uses it to test the current theme.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    private int toolbarColor;
    /**
     * Last text put in the track title view. It is saved in the instance state and compared with
     * the no-track string to decide whether a stop or a late now-playing broadcast should blank
     * the title.
     */
    private String statusText;
    /**
     * Set from the binder in playerConnection and cleared in onDestroy. Clicks and broadcasts can
     * arrive before the bind completes, so nearly every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered in onStop; a null field is the signal for onStart to
     * register a new one.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache service's connection callback and its disconnect or unbind. onStart
     * binds again only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * A new task is made on each cache-service connection; onStop cancels it so its background
     * loop stops reading this activity's fields.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
     * onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog. They are kept in fields so onSaveInstanceState can store
     * them and onPrepareDialog can redraw the dialog after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is open. A non-null value means a
     * lookup is pending; it is saved as GettingTrackInfo so the lookup can run again when the
     * restored dialog is prepared.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup, cancelled from the progress dialog's cancel listener and from onDestroy,
     * and cleared by showTrackInfo once a result arrives.
     */
    InfoTask infoTask;
    /**
     * Written by StreamInfoListener when a lookup returns nothing, read by canFetch7Html. Being
     * volatile, a write made on one thread is seen by reads on another.
     */
    volatile String lastBad7HtmlUrl;
    /**
     * True when a saved playlist exists. It enables saving in onStop and reloading or re-expanding
     * in onRestart, and it is kept across recreation in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both a playlist and the service are available;
     * playerConnection and refreshPlaylistView clear it after acting on it.
     */
    private boolean startPlaybackPending;
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action that shows the expand progress. It is null when the options menu has not been
     * built yet or refresh is not offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records an expand request made before the menu existed, so onCreateOptionsMenu can expand
     * the action as soon as it finds the item.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when a saved playlist
     * exists.
     */
    private boolean refreshActionNeeded;
    /**
     * True while dialog 2 is up. The dialog's OK and cancel listeners clear it, and onCreate uses
     * it to pick a zero max age when reloading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. It is replaced wholesale when the manager broadcasts a
     * loaded or expanded playlist, and may be the very instance the service plays.
     */
    private Playlist playlist;
    private AudioCacheContract playlistLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate finds this class in the activity_000_classes array. Share text uses it to
     * name the station when no track text is available.
     */
    int parentClassIndex = -1;
    /**
     * -1 means no request is in flight. Type codes 1, 2 and 3 stand for ringtone, notification and
     * alarm, and the same code is used as the permission request code.
     */
    private int pendingPermissionType = -1;
    /**
     * Track index waiting on the permission flow; it is cleared to -1 together with the type on
     * every exit path.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of one still on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for active controls. applyThemeColors replaces it in onCreate and again when the
     * toolbar swatch is ready; inactiveColor is derived from it there.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound follows the connection callbacks, and bindRequested stops onStart or
     * playTrackAt from binding a second time while a bind is still pending. onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Each flag is checked twice: when the track context menu is built and again when its item is
     * handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * Visibility the blink task will apply on its next run; it flips after every run.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, on the UI thread, so runnables posted to it, such
     * as the one in showTrackInfo, run where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Connection for AudioService. The callback fetches the service object, reconciles its
     * playlist with the activity's, and then refreshes the seek bar and mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // ServiceBinder exposes the service through serviceReference; the cast assumes the
            // binder comes from a service in this process.
            Audio256406.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio256406.this.serviceBound = true;
            Audio256406.this.bindSeekBar();
            // A paused service is shown by blinking the elapsed-time text.
            if (Audio256406.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio256406.this.startBlinking();
            }
            // Three cases. If the service holds a non-empty playlist that is the same one, the
            // activity adopts the service's instance, so both share current index and state. If
            // the service holds none or an empty one, it receives the activity's. A different
            // non-empty playlist is left alone.
            if (Audio256406.this.playlist != null && Audio256406.this.audioService != null) {
                Playlist servicePlaylist = Audio256406.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio256406.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio256406.this.playlist = servicePlaylist;
                        // startIndex is reset and autoplay turned off, because isAutoPlayEnabled
                        // returns false.
                        Audio256406.this.audioService.startIndex = 0;
                        Audio256406.this.audioService.setAutoPlay(Audio256406.isAutoPlayEnabled());
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio256406.this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio256406.this.audioService.setPlaylist(Audio256406.this.playlist);
                    Audio256406.this.audioService.startIndex = 0;
                    Audio256406.this.audioService.setAutoPlay(Audio256406.isAutoPlayEnabled());
                }
                // A playback request made before the service was bound is carried out now,
                // starting at the first track.
                if (Audio256406.this.startPlaybackPending) {
                    Audio256406.this.playTrackAt(0);
                    Audio256406.this.startPlaybackPending = false;
                }
            }
            // The mode icons are redrawn here because loadShuffleMode and loadRepeatMode can fall
            // back to the service's modes.
            Audio256406.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Audio256406.this.serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. It points the service at this screen's cache file and then
     * starts a CacheSyncTask to reconcile cache states with disk and playback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio256406.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio256406.this.cacheBound = true;
            AudioCacheService cacheService = Audio256406.this.audioCacheService;
            if ("Audio256406_cache.dat".length() > 0) {
                // When another cache file is loaded, its name is kept pending and the loaded one
                // is saved first. When this screen's file is already loaded, the pending name is
                // cleared. When nothing is loaded, the file is loaded directly.
                if (cacheService.loadedFileName != null && cacheService.loadedFileName.length() != 0) {
                    if (!"Audio256406_cache.dat".equals(cacheService.loadedFileName)) {
                        cacheService.pendingLoadFileName = "Audio256406_cache.dat";
                        cacheService.saveCache(cacheService.loadedFileName);
                    } else {
                        cacheService.pendingLoadFileName = "";
                    }
                } else {
                    cacheService.loadCache("Audio256406_cache.dat");
                }
            }
            // The activity reference is set before execute because doInBackground reads the
            // playlist and services through it.
            Audio256406.this.cacheSyncTask = new CacheSyncTask();
            Audio256406.this.cacheSyncTask.activity = Audio256406.this;
            Audio256406.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio256406.this.cacheBound = false;
            Audio256406.this.playlistLoader = null;
        }
    };
    /**
     * Each run flips the elapsed-time view between visible and invisible; startBlinking and
     * stopBlinking post and remove this task through BlinkController.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Audio256406.this.currentTimeView != null) {
                if (Audio256406.this.blinkVisible) {
                    Audio256406.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio256406.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio256406.this.blinkVisible = !Audio256406.this.blinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and elapsed time once a second while the service plays. For a position of
     * 65000 ms the bar is set to 65000 and the text is formatted by TimeFormatter.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio256406.this.audioService != null) {
                if (Audio256406.this.seekBar != null) {
                    int playPosition = Audio256406.this.audioService.getPosition();
                    // A position of -1 means no position is known. ProgressBar clamps -1 to its
                    // minimum of 0, and the text reads 0:00.
                    if (playPosition != -1) {
                        Audio256406.this.seekBar.setProgress(playPosition);
                        Audio256406.this.setCurrentTimeText(Audio256406.formatTime(playPosition));
                    } else {
                        Audio256406.this.seekBar.setProgress(playPosition);
                        Audio256406.this.setCurrentTimeText("0:00");
                    }
                    // The chain reposts itself only while playing, so pausing ends it; bindSeekBar
                    // starts it again when playback resumes.
                    if (Audio256406.this.audioService.isPlaying()) {
                        Audio256406.this.seekBar.postDelayed(Audio256406.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for a track. With title T, artist A, no album, year Y and a URL U, the
     * argument becomes "T (A, Y) U". A track with no title uses only its URL, or an empty string
     * when that is missing too, and all metadata is then skipped.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            nowPlaying = item.title;
            if (nowPlaying == null || nowPlaying.length() <= 0) {
                nowPlaying = item.url;
                if (nowPlaying == null || nowPlaying.length() <= 0) {
                    nowPlaying = "";
                } else {
                    nowPlaying = item.url;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean gotArtist = artist != null && artist.length() > 0;
                boolean gotAlbum = album != null && album.length() > 0;
                boolean gotYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of artist, album or year is
                // non-empty, and the present parts are joined by ", ".
                if (gotArtist || gotAlbum || gotYear) {
                    nowPlaying = nowPlaying + " (";
                    if (gotArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (gotAlbum) {
                            nowPlaying = nowPlaying + ", " + album;
                        }
                        if (gotYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (gotAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (gotYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (gotYear) {
                        nowPlaying = nowPlaying + year;
                    }
                    nowPlaying = nowPlaying + ")";
                }
                // The URL follows the title and metadata, separated by one space.
                if (item.hasUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + item.url;
                }
            }
        }
        // The result is always wrapped in the listening_to format, even when the argument is
        // empty.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Second step of setting a sound: it ensures external storage can be written before starting
     * SetRingtoneService. Type and index are stored first because the grant comes back
     * asynchronously in onRequestPermissionsResult.
     */
    private void requestStoragePermission(int ringtoneType, int trackIndex) {
        this.pendingPermissionType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        // With the permission already granted, the sound is set at once and the pending pair
        // cleared; otherwise the system asks, with an explanation dialog first if one is due.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any value other than the two buttons is treated like a refusal.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio256406.this.pendingPermissionType = -1;
                                Audio256406.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type doubles as the request code so
                                // onRequestPermissionsResult can tell which sound to set.
                                ActivityCompat.requestPermissions(Audio256406.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio256406.this.pendingPermissionType);
                                break;
                            default:
                                Audio256406.this.pendingPermissionType = -1;
                                Audio256406.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio256406.this.pendingPermissionType = -1;
                        Audio256406.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Codes 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm types;
            // any other code sets nothing.
            switch (ringtoneType) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio256406_PlaylistManager to load the saved JSON playlist, passing the maximum age it
     * may have. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistIfStale(long maxAgeMilliSecs) {
        Intent serviceIntent = new Intent("com.dalvito.migosnewsongs.Audio256406.PlaylistManager.action.LOAD", null, this, Audio256406_PlaylistManager.class);
        serviceIntent.putExtra("com.dalvito.migosnewsongs.PlaylistManager.extra.FILENAME", "Audio256406_playlist.json");
        serviceIntent.putExtra("com.dalvito.migosnewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(serviceIntent);
    }

    /**
     * Final step of a track info lookup. It clears the lookup state, so onSaveInstanceState stops
     * storing the item, then posts work to the UI handler that closes progress dialog 3, fills the
     * info fields and opens dialog 2.
     */
    private void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        this.infoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio256406.this.removeDialog(3);
                    String title;
                    // A null result, from a failed stream lookup, and the empty sentinel, compared
                    // by reference, both give a plain title and no stream section.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        Audio256406.this.trackInfoTitle = item.title;
                        Audio256406.this.trackInfoShoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        // With a stream song title, the dialog title is the item title, a blank
                        // line and the song: "Station", two line separators, then "Song".
                        if (metadata.getSongTitle().length() > 0) {
                            title = item.title + separator + separator + metadata.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        Audio256406.this.trackInfoTitle = title;
                        // Stream section: online when serverStatus is non-zero, otherwise offline,
                        // followed by current and unique listeners, peak, maximum and bitrate, one
                        // per line.
                        Audio256406.this.trackInfoShoutcast = (metadata.serverStatus != 0 ? Audio256406.this.getString(R.string.metadata_status_online) : Audio256406.this.getString(R.string.metadata_status_offline)) + separator + Audio256406.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator + Audio256406.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator + Audio256406.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator + Audio256406.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year come from the item; onPrepareDialog hides each one that
                    // is blank.
                    Audio256406.this.trackInfoArtist = item.artist;
                    Audio256406.this.trackInfoAlbum = item.album;
                    Audio256406.this.trackInfoYear = item.year;
                    Audio256406.this.trackInfoDescription = item.description;
                    // A new result always opens at the top; only a restored dialog uses a saved
                    // scroll offset.
                    Audio256406.this.trackInfoScrollY = 0;
                    Audio256406.this.showingTrackInfo = true;
                    // onCreateDialog builds dialog 2 only once, and onPrepareDialog copies the
                    // fields into it each time it is shown.
                    Audio256406.this.showDialog(2);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other mode reset the drawable and use the inactive tint. SHUFFLE changes
     * only the tint and keeps whatever drawable is present.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, persists it, updates
     * the icon and optionally shows a toast. Turning shuffle on reshuffles; turning it off only
     * changes the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleChoice, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleChoice;
            if (shuffleChoice == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleChoice;
            if (shuffleChoice == Playlist.ShuffleMode.SHUFFLE) {
                boolean copiedOrder;
                if (this.playlist != null) {
                    Playlist current = this.playlist;
                    // The service list takes a copy of the activity's shuffled order when the two
                    // have the same number of items, or when the service list is empty. Example:
                    // both hold 10 items, so the service copies all 10 and plays the order the
                    // list shows.
                    if (current != null && current.shuffledItems != null
                            && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || current.shuffledItems.size() == servicePlaylist.items.size())) {
                        servicePlaylist.shuffledItems = new ArrayList<>(current.shuffledItems);
                        copiedOrder = true;
                    } else {
                        copiedOrder = false;
                    }
                } else {
                    copiedOrder = false;
                }
                // With no usable order to copy, the service's playlist shuffles on its own, so its
                // order can differ from the one the activity shows.
                if (!copiedOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleChoice);
        // The mode lives in a preferences file shared under the AudioActivity name, so onClick and
        // onPrepareOptionsMenu read the stored value rather than the playlist.
        SharedPreferences prefs = getSharedPreferences("com.dalvito.migosnewsongs.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleChoice.name());
                // commit writes synchronously, so a loadShuffleMode call right after sees the new
                // value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK swaps to the single-repeat drawable. ALL_TRACKS uses the normal repeat drawable
     * with the active tint, and OFF the same drawable with the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service through its setter and to the activity's playlist field
     * directly, since the two may be separate instances. It then persists the mode and updates the
     * icon.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatChoice, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatChoice);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatChoice;
        }
        updateRepeatIcon(repeatChoice);
        SharedPreferences prefs = getSharedPreferences("com.dalvito.migosnewsongs.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatChoice.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * listener receives both button clicks and must tell them apart by the which value
     * (BUTTON_POSITIVE, BUTTON_NEGATIVE). Back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
        // Negative button: cancel text with the same click listener
        dlg.setNegativeButton(android.R.string.cancel, listener);
        // Back or a touch outside the dialog calls cancelListener, which is how the permission
        // dialogs clear their pending state.
        dlg.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only while the service plays this activity's playlist; when the
     * service plays another list, play stays visible so the user can switch. Buttons are looked up
     * lazily, since the fields can be null before the layout is ready.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause;
        if (isPlaying && isPlayingCurrentPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The file path comes from the cache service for this URL. The result is false when the
     * service is unbound or the URL is null or empty.
     */
    private boolean isCachedFileOnDisk(String url) {
        return this.audioCacheService != null && url != null && url.length() > 0 && new File(this.audioCacheService.getFilePath(url)).exists();
    }

    /**
     * True for a non-null URL other than the last one whose 7.html lookup failed. A null URL is
     * never fetched.
     */
    private boolean canFetch7Html(String url) {
        return url != null && !url.equals(this.lastBad7HtmlUrl);
    }

    /**
     * Static wrapper so callbacks can format milliseconds with TimeFormatter.
     */
    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * First step of setting a sound on systems that need WRITE_SETTINGS. On OK it opens the system
     * page for this package with request code 50; onActivityResult resumes with the storage step,
     * and the pending pair carries the choice across.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        this.pendingPermissionType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio256406.this.pendingPermissionType = -1;
                        Audio256406.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvito.migosnewsongs"));
                        Audio256406.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio256406.this.pendingPermissionType = -1;
                        Audio256406.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio256406.this.pendingPermissionType = -1;
                Audio256406.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the track the service is
     * playing. If the service holds another playlist entirely, nothing is handed over; otherwise
     * the new list's current index is remapped to the playing item and the playback state copied.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist current = this.playlist;
                boolean unchanged;
                // An identical instance, or one equal field by field (items and shuffled order
                // included), needs no index remapping. A null current playlist counts as changed.
                if (current == servicePlaylist) {
                    unchanged = true;
                } else if (current != null) {
                    unchanged = ObjectUtils.areEqual(servicePlaylist.id, current.id) && ObjectUtils.areEqual(servicePlaylist.name, current.name)
                            && ObjectUtils.areEqual(servicePlaylist.ownerClassName, current.ownerClassName) && ObjectUtils.areEqual(servicePlaylist.folder, current.folder)
                            && ObjectUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode) && ObjectUtils.areEqual(servicePlaylist.source, current.source)
                            && ObjectUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode) && ObjectUtils.areEqual(servicePlaylist.sourceKind, current.sourceKind)
                            && ObjectUtils.areEqual(servicePlaylist.items, current.items) && ObjectUtils.areEqual(servicePlaylist.shuffledItems, current.shuffledItems);
                } else {
                    unchanged = false;
                }
                if (!unchanged) {
                    // A service list that is a different playlist keeps playing untouched, so this
                    // method returns before any hand-over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Remapping: the service's own index is kept when it still points at the
                    // playing item. Otherwise the new list is searched first by item equality,
                    // then by URL ignoring case. Example: the playing URL "b.mp3" sits at position
                    // 4 of the new list, so index 4 is chosen.
                    int adjustedIndex = servicePlaylist.getCurrentIndex();
                    located: {
                        if (adjustedIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(adjustedIndex), this.audioService.getCurrentItem())) {
                            AudioItem currentItem = this.audioService.getCurrentItem();
                            if (currentItem != null) {
                                searchByItem: {
                                    if (newPlaylist.items != null && currentItem != null) {
                                        int size = newPlaylist.items.size();
                                        for (adjustedIndex = 0; adjustedIndex < size; adjustedIndex++) {
                                            if (currentItem.equals(newPlaylist.items.get(adjustedIndex))) {
                                                break searchByItem;
                                            }
                                        }
                                    }
                                    // Reached only when the equality search ends without a match;
                                    // a match breaks past this line.
                                    adjustedIndex = -1;
                                }
                                if (adjustedIndex == -1) {
                                    String url = currentItem.url;
                                    if (newPlaylist.items != null && url != null) {
                                        int size = newPlaylist.items.size();
                                        for (adjustedIndex = 0; adjustedIndex < size; adjustedIndex++) {
                                            if (url.equalsIgnoreCase(newPlaylist.items.get(adjustedIndex).url)) {
                                                break located;
                                            }
                                        }
                                    }
                                    // Reached only when the URL search also fails, leaving -1 as
                                    // the not-found value.
                                    adjustedIndex = -1;
                                }
                            } else {
                                adjustedIndex = -1;
                            }
                        }
                    }
                    // -1, or any index outside the new list, leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(adjustedIndex)) {
                        newPlaylist.setCurrentIndex(adjustedIndex);
                    }
                }
                // The new list takes the service's playing or paused state so the rows show the
                // right status.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // The hand-over also happens when the service had no playlist at all.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored. Otherwise the shared toast's text is replaced and shown
     * again, so quick successive messages do not queue up.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * -1 means no explicit colour: the active tint then comes from the toolbar theme's control
     * colour. The inactive tint is the theme's accent, derived from the active one, and stays
     * equal to the active tint when no toolbar theme is set.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.activeColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.activeColor = themeColor;
        }
        this.inactiveColor = this.activeColor;
        int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.inactiveColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.activeColor);
        }
        ImageView icon = findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.activeColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.activeColor);
        }
        icon = findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; updateModeIcons later applies the
        // active tint to whichever mode is on.
        icon = findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks the conditions for setting a track as a system sound and, when they hold, passes the
     * item, the playlist folder and the RingtoneManager type to SetRingtoneService. Each failing
     * condition shows its own long toast instead.
     */
    private void startSetRingtone(int position, int ringtoneType) {
        AudioItem item = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    String msg;
                    // Live streams have no file, so they are rejected with a message naming the
                    // sound type.
                    if (item.source.isLive()) {
                        msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.dalvito.migosnewsongs.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.dalvito.migosnewsongs.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        serviceIntent.putExtra("com.dalvito.migosnewsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and cached, because onStop and playTrackAt reset view
     * references.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Plays the track at an index. It sets the activity's current index, hands the whole playlist
     * to the service, and sends a play intent carrying the index. The item check reads the
     * adapter's playlist, which may be the instance adopted from the service.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null && adapter.playlist != null) {
            trackItem = adapter.playlist.getItem(index);
        }
        // With no item at that index, or no bound service, nothing is sent.
        if (trackItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent service = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            service.putExtra("com.dalvito.migosnewsongs.extra.TRACK_INDEX", index);
            startService(service);
            // Dropping the view reference makes bindSeekBar refresh the title from the service.
            this.trackTitleView = null;
            // The play intent has already started the service; binding here hooks up the UI when
            // no connection exists yet.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(service, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                bindSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Autoplay is off; playerConnection passes this value to the service.
     */
    private static boolean isAutoPlayEnabled() {
        return false;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws. All callers shown
     * pass one of the three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Both the field and the view change, so the text survives view re-lookup and instance state
     * saving.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. The
     * template, with id, source, stored modes and owner class, goes through a static setter rather
     * than the intent. The manager saves the expanded list to the JSON file and reports
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.dalvito.migosnewsongs.Audio256406.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio256406_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio256406/playlist_737192_679314_256406";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio256406_PlaylistManager.setPlaylist(builder.build());
        playlistIntent.putExtra("com.dalvito.migosnewsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio256406_track_files);
        playlistIntent.putExtra("com.dalvito.migosnewsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio256406_track_titles);
        playlistIntent.putExtra("com.dalvito.migosnewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio256406_track_descriptions);
        playlistIntent.putExtra("com.dalvito.migosnewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio256406_track_types);
        playlistIntent.putExtra("com.dalvito.migosnewsongs.PlaylistManager.extra.FILENAME", "Audio256406_playlist.json");
        playlistIntent.putExtra("com.dalvito.migosnewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        // The refresh action spins until PLAYLIST_EXPANDED or an expand error collapses it.
        expandRefreshAction();
    }

    /**
     * Puts the current playlist into the RecyclerView: it creates the adapter on first use,
     * otherwise swaps its playlist. It then scrolls to the row saved by savePlaylistPosition and
     * carries out a pending playback request.
     */
    private void refreshPlaylistView() {
        if (this.playlistView != null) {
            if (this.playlistView.getAdapter() == null) {
                this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // The saved list index defaults to 0, the top, when savePlaylistPosition has not
                // run yet.
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.startPlaybackPending && this.playlist != null && this.audioService != null) {
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // The first track is played only when the service is preparing, or is paused on
                // another playlist; the pending flag is cleared either way.
                if (this.audioService.isPreparing() || (this.audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                this.startPlaybackPending = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode name, defaulting to OFF. Enum valueOf throws on a name that
     * matches no constant. The playlist or service mode is used only if no mode was obtained.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.dalvito.migosnewsongs.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup for the shuffle mode, stored under PLAYLIST_MODE and defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.dalvito.migosnewsongs.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row so refreshPlaylistView can scroll back to it; NO_POSITION
     * (no row fully visible) is saved as 0. Also stores the playlist's playback state and current
     * index. getPreferences is a file private to this activity, unlike the shared file used for
     * the modes.
     */
    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound, a playlist exists, and the service's playlist is the same
     * playlist. UI updates and the receivers use this to ignore playback of another list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 there is no runtime write-settings grant, so writing is always allowed
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Removes any scheduled blink and makes the time visible again, so a blink stopped mid-cycle
     * never leaves the time hidden.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            BlinkController controller = this.blinker;
            controller.handler.removeCallbacks(controller.blinkTask);
            controller.scheduled = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE, as on
     * Wi-Fi-only tablets, returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the refresh progress now if the menu item exists. Otherwise the request is remembered
     * for onCreateOptionsMenu.
     */
    private void expandRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Also drops a remembered request, so a menu built later does not show a finished refresh as
     * running.
     */
    private void collapseRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Used on stop: bar to 0 and time to 0:00.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Connects the seek bar to the service. It is enabled only while the service plays this
     * playlist, gets the track duration in milliseconds as its maximum, and starts the one-second
     * updater when playing. The bar is looked up fresh each time because onStop drops the
     * reference.
     */
    private void bindSeekBar() {
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                // Without a loaded track, the bar resets to 0 but stays enabled.
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when the view reference was
                    // dropped, so a newer title already shown is not overwritten.
                    if (this.trackTitleView == null) {
                        setTrackTitle(this.audioService.getTrackTitle());
                    }
                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service plays this list; the elapsed
                // time follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio256406.this.audioService != null) {
                            if (Audio256406.this.isPlayingCurrentPlaylist()) {
                                Audio256406.this.audioService.seekTo(progress);
                            }
                            Audio256406.this.setCurrentTimeText(Audio256406.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Play and pause buttons follow the service state each time the bar is bound.
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist goes to the manager through its static setter, and the intent names the JSON
     * file to write.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.dalvito.migosnewsongs.Audio256406.PlaylistManager.action.SAVE", null, this, Audio256406_PlaylistManager.class);
        serviceIntent.putExtra("com.dalvito.migosnewsongs.PlaylistManager.extra.FILENAME", "Audio256406_playlist.json");
        Audio256406_PlaylistManager.setPlaylist(this.playlist);
        startService(serviceIntent);
    }

    /**
     * The scheduled flag stops a second post while one is pending, so repeated pause signals do
     * not speed up the blink.
     */
    private void startBlinking() {
        if (this.blinker != null) {
            BlinkController controller = this.blinker;
            if (!controller.scheduled) {
                controller.handler.postDelayed(controller.blinkTask, controller.delay);
                controller.scheduled = true;
            }
        }
    }

    /**
     * Icons follow the stored modes rather than the playlist's fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public final void onTrackClicked(int index) {
        if (index >= 0) {
            playTrackAt(index);
        }
    }

    /**
     * Builds the track menu. The group id encodes the action and the item id carries the track
     * index, which onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm,
     * 4 share.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its flag and a phone-capable device.
            if (this.ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio256406_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The up arrow is offered only when the theme check for material passes.
        return themeChecker.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings page opened by requestWriteSettingsPermission. On return
        // the grant is rechecked; if granted and a choice is pending, the flow continues with the
        // storage permission, otherwise the pending pair is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    requestStoragePermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the activity's playlist to the service before playing, replacing whatever the
     * service held.
     */
    @Override
    public void onClick(View view) {
        // Control bar dispatcher keyed on the view id; most actions become start intents to the
        // bound service.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // The service starts from the activity's current index, or from 0 when there
                    // is no playlist.
                    intent.putExtra("com.dalvito.migosnewsongs.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvito.migosnewsongs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, previous and next go to the service. Otherwise
                // only the list's own selection moves and the rows are redrawn, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, not the playlist, so it matches the icon drawn
                // by updateModeIcons.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming the new mode.
                switch (loadRepeatMode()) {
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

    /**
     * Handles track context items. The item id is the track index and the group id the action; an
     * id of -1 is not a track entry and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem contextItem;
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (this.ringtoneMenuEnabled) {
                    // Each sound type needs write-settings access first, then storage; without
                    // write-settings the flow starts at its permission page.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (this.shareMenuEnabled) {
                    Intent shareIntent;
                    if (this.playlist != null) {
                        contextItem = this.playlist.getItem(trackIndex);
                        if (contextItem != null) {
                            String text = buildNowPlayingText(contextItem);
                            // An empty text falls back to the station name found through
                            // parentClassIndex.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, StationNameHelper.getName(this, this.parentClassIndex)) : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        shareIntent = null;
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    contextItem = this.playlist.getItem(trackIndex);
                    if (contextItem != null) {
                        // The item is stored before showDialog(3), because onPrepareDialog reads
                        // it to start the lookup.
                        this.pendingTrackInfoItem = contextItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    contextItem = this.playlist.getItem(trackIndex);
                    // Only downloadable, non-live items are queued. A bound cache service takes
                    // the request directly; otherwise a DOWNLOAD intent starts the service. Group
                    // 11 asks for autoplay after download, group 12 does not.
                    if (contextItem != null && contextItem.isDownloadable() && !contextItem.source.isLive()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(contextItem.url, false, true);
                        } else {
                            Intent serviceIntent = new Intent("com.dalvito.migosnewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.dalvito.migosnewsongs.extra.FROM_URI", contextItem.url);
                            serviceIntent.putExtra("com.dalvito.migosnewsongs.extra.AUTOPLAY", true);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    contextItem = this.playlist.getItem(trackIndex);
                    if (contextItem != null && contextItem.isDownloadable() && !contextItem.source.isLive()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(contextItem.url, false, false);
                        } else {
                            Intent startIntent = new Intent("com.dalvito.migosnewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.dalvito.migosnewsongs.extra.FROM_URI", contextItem.url);
                            startIntent.putExtra("com.dalvito.migosnewsongs.extra.AUTOPLAY", false);
                            startService(startIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service and applies only to a download in
                // progress; the CANCEL intent goes to FileDownloader through the cache service's
                // context.
                if (this.playlist != null && this.audioCacheService != null) {
                    contextItem = this.playlist.getItem(trackIndex);
                    if (contextItem != null) {
                        AudioCacheService cacheService = this.audioCacheService;
                        String url = contextItem.url;
                        if (cacheService.cache != null && url != null && url.length() > 0) {
                            CacheItem.CacheState state = cacheService.cache.getStatus(url);
                            if (state != CacheItem.CacheState.QUEUED && state == CacheItem.CacheState.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.dalvito.migosnewsongs.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.dalvito.migosnewsongs.extra.FROM_URI", url);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            case 14:
                playTrackAt(trackIndex);
                break;
            case 15:
                playTrackAt(trackIndex);
                break;
            case 16:
                // Pause and stop apply only when this row is the track the service is playing in
                // this playlist.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlaybackIndex(trackIndex)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlaybackIndex(trackIndex)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                // Rewind: for the playing track the service seeks to 0. For any track the cache's
                // saved progress is reset to 0, when the cache service is bound, and the rows are
                // redrawn if either happened.
                if (this.audioService != null && this.playlist != null) {
                    boolean positionUpdated;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlaybackIndex(trackIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getItemUrl(trackIndex), 0);
                        }
                        positionUpdated = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getItemUrl(trackIndex), 0);
                        positionUpdated = true;
                    } else {
                        positionUpdated = false;
                    }
                    if (positionUpdated) {
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    contextItem = this.playlist.getItem(trackIndex);
                    if (contextItem != null) {
                        // Deletion goes through the bound cache service when possible, otherwise
                        // through a DELETE intent that starts it.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(contextItem.url);
                        } else {
                            Intent deleteIntent = new Intent("com.dalvito.migosnewsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dalvito.migosnewsongs.extra.FROM_URI", contextItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the item as consumed.
        return true;
    }

    /**
     * Sets up the control bar and list, restores track info and refresh state after recreation,
     * and then either waits for the playlist manager, asks it to load the saved playlist, or
     * builds the playlist from resource arrays right away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio256406_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps the root id from its own XML.
            stub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden so no empty space remains.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause views are stored in fields that updatePlayPauseButtons reuses.
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        this.playlistView = findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        // Finds this activity in the class list. For an entry "Audio256406", the package name plus
        // "." plus the entry must equal this class's name, and the matching position becomes
        // parentClassIndex.
        if (this.parentClassIndex == -1) {
            String[] parentClasses = getResources().getStringArray(R.array.activity_000_classes);
            String classname = getClass().getName();
            String packageName = getPackageName() + ".";
            int classCount = parentClasses.length;
            int i = 0;
            while (i < classCount) {
                if (classname.equals(packageName + parentClasses[i])) {
                    this.parentClassIndex = i;
                    break;
                }
                i++;
            }
        }
        boolean gettingTrackInfo = false;
        // Restores everything onSaveInstanceState stored; a restored pending item marks a lookup
        // that must run again.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBad7HtmlUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Any pending playback request is dropped on creation.
        this.startPlaybackPending = false;
        // While the manager is already loading, no new request is made; its broadcast will deliver
        // the playlist.
        if (Audio256406_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                // Only a fresh start takes the flags from the saved file; after recreation the
                // restored flags stand.
                this.refreshActionNeeded = this.playlistExpandable = Playlist.hasSavedPlaylist(this);
            }
            if (Audio256406_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        } else {
            // A saved playlist is loaded through the manager; without one the playlist is built
            // right here from the track resource arrays and shown at once.
            this.playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (this.playlistExpandable) {
                this.refreshActionNeeded = true;
                // 0 while track info is open or being fetched. Otherwise one day.
                long maxAgeMs = (this.showingTrackInfo || gettingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylistIfStale(maxAgeMs);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio256406/playlist_737192_679314_256406";
                builder.sourceKind = Playlist.Builder.SourceKind.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio256406_track_files), resources.getStringArray(R.array.Audio256406_track_titles), resources.getStringArray(R.array.Audio256406_track_descriptions), resources.getStringArray(R.array.Audio256406_track_types));
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = getClass().getName();
                this.playlist = builder.build();
                refreshPlaylistView();
            }
        }
        // The hardware volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad area is handed to AdLoader.
        LinearLayout adView = findViewById(R.id.contentAdLayout);
        AdLoader.attach(this, adView);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 selects the toolbar theme colours until onToolbarSwatchReady supplies a colour.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the indeterminate progress shown during a
     * lookup; both are managed dialogs, created once and prepared in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoDialogBuilder = new AlertDialog.Builder(this);
                trackInfoDialogBuilder.setTitle(R.string.track_info_dialog_title);
                return trackInfoDialogBuilder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing the info dialog clears the flag, so a later recreation does not
                        // reopen it.
                        Audio256406.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio256406.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog infoDialog = new ProgressDialog(this);
                infoDialog.setMessage(getString(R.string.getting_track_info));
                infoDialog.setIndeterminate(true);
                infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling progress stops the running lookup and removes the dialog, so
                        // the result callback is not expected.
                        if (Audio256406.this.infoTask != null) {
                            Audio256406.this.infoTask.cancel(true);
                            Audio256406.this.infoTask = null;
                            Audio256406.this.pendingTrackInfoItem = null;
                            Audio256406.this.removeDialog(3);
                        }
                    }
                });
                return infoDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is kept as an always-visible icon or removed; the refresh item is kept only
     * when refresh is needed, and a remembered expand request is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareItem;
        if (this.shareMenuVisible) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshActionNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                expandRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base activity's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The lookup is cancelled and references dropped so a late callback does not keep the
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    /**
     * Handles toolbar and overflow items. Unhandled items, and the shuffle items that report
     * false, also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share:
                String text = "";
                // Share text comes from the service's track title and URL when it has a track,
                // otherwise from the activity's current item. With title T and URL U the text is
                // the listening_to format of T, a space, then U.
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(this.playlist.getCurrentItem());
                    }
                } else {
                    String title = this.audioService.getTrackTitle();
                    // The no-track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.url;
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNameHelper.getName(this, this.parentClassIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before refreshing, so the rebuilt list can return
                // to it.
                savePlaylistPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat items are handled only when a playlist exists.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                // Shows a fixed message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position, playback state and current track index are saved each time the screen
        // pauses.
        savePlaylistPosition();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the track info fields. For dialog 3 the lookup starts here: a stream
     * query for live items, or a tag read from an asset or local file.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Filling is skipped unless the dialog is meant to be showing and its view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView title = this.trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // A blank title shows the no-title placeholder.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        title.setText(getString(R.string.track_has_no_title));
                    } else {
                        title.setText(this.trackInfoTitle);
                    }
                }
                // Each section, with its heading, divider and text, is hidden when its value is
                // null or empty; the same pattern follows for album, year, stream info and
                // description.
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artist = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(this.trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView album = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(this.trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView year = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(this.trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(this.trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView description = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(this.trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // The scroll is restored only when a description is present. It is posted
                        // so it runs after layout, when the ScrollView knows its content height.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio256406.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            AudioItem pendingItem = this.pendingTrackInfoItem;
            if (pendingItem != null) {
                // Live items query the stream server; files are read for tags. Each lookup answers
                // through a listener that ends in showTrackInfo.
                if (pendingItem.source.isLive()) {
                    // A live URL equal to lastBad7HtmlUrl is not fetched again, and the dialog
                    // opens without stream figures.
                    if (canFetch7Html(pendingItem.url)) {
                        this.pendingTrackInfoItem = pendingItem;
                        StreamInfoListener completionListener = new StreamInfoListener(this, pendingItem);
                        RemoteInfoTask remoteTask = new RemoteInfoTask(completionListener);
                        this.infoTask = remoteTask;
                        remoteTask.execute(pendingItem.url);
                    } else {
                        showTrackInfo(pendingItem, StreamMetadata.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = pendingItem;
                    FileTagsListener completionListener = new FileTagsListener(this, pendingItem);
                    if (pendingItem.isAssetFile()) {
                        AssetInfoTask assetTask = new AssetInfoTask(completionListener);
                        this.infoTask = assetTask;
                        try {
                            String url = pendingItem.url;
                            // The playlist is still loading when this dialog is restored after
                            // recreation, and then gives no folder.
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Asset files live under the playlist folder. With folder "music" and
                            // URL "a.mp3" the asset opened is "music/a.mp3"; with no folder the
                            // URL is used as is.
                            String assetName = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(getAssets().openFd(assetName));
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new ShowItemInfo(this, pendingItem));
                            }
                        }
                    } else {
                        // Any other file is read through its URL by LocalFileInfoTask.
                        LocalFileInfoTask localTask = new LocalFileInfoTask(completionListener);
                        this.infoTask = localTask;
                        localTask.execute(pendingItem.url);
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new CloseInfoProgress(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleModeMenuRes = shuffleModeMenu.getSubMenu();
            if (shuffleModeMenuRes != null) {
                MenuItem checkedItem = shuffleModeMenuRes.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatModeMenuRes = repeatModeMenu.getSubMenu();
            if (repeatModeMenuRes != null) {
                int checkedId;
                switch (loadRepeatMode()) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = repeatModeMenuRes.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * grantResults can be empty when the request is interrupted, hence the length check. A denial
     * leaves the sound unset and shows no message. Code 3 is mapped to the alarm type here, as in
     * requestStoragePermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, granted, denied or foreign.
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On return from stopped, a playlist the manager last expanded is expanded again. A saved one
     * is reloaded if older than one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.reload();
            PlaylistStatus status = Audio256406_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping this instance's state; onPause clears the
        // flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the lookup item, the failed stream URL, dialog contents and refresh flags for
     * onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The item is stored only while a lookup is pending, so a finished lookup does not
        // restart.
        if (this.pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBad7HtmlUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view; without an open dialog the last
        // stored value is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.refreshActionNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services, registers the three receivers and binds the seek bar; onStop undoes
     * each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getStreamType(this);
        // Binding is skipped while a connection exists or a bind is pending.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent serviceIntent = new Intent("com.dalvito.migosnewsongs.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.dalvito.migosnewsongs.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            bindService(new Intent("com.dalvito.migosnewsongs.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver field is null after onStop, so registration happens once per start.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvito.migosnewsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvito.migosnewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvito.migosnewsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvito.migosnewsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvito.migosnewsongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvito.migosnewsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvito.migosnewsongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvito.migosnewsongs.Audio256406.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvito.migosnewsongs.Audio256406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvito.migosnewsongs.Audio256406.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvito.migosnewsongs.Audio256406.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvito.migosnewsongs.Audio256406.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Views and service state may have changed while stopped, so the seek bar is rebound on
        // every start.
        bindSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves a loaded playlist unless the manager is already saving.
        if (this.playlistExpandable && !Audio256406_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding resets both bind flags so the next onStart binds again.
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // View references are dropped so the next start finds them again; a null title view also
        // lets bindSeekBar refresh the title.
        this.trackTitleView = null;
        this.seekBar = null;
        // Any running refresh progress is collapsed, and a remembered request is dropped.
        collapseRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int rgbColor, int themeColor) {
        // A real colour, anything but -1, becomes the control bar background; the tints are
        // recomputed either way.
        if (rgbColor != -1) {
            this.toolbarColor = rgbColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded playlist replaces the activity's, takes
     * the stored modes and is synced into the service; a missing saved playlist triggers an
     * expand; an expand error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stays true unless there is no service, or the service holds a playlist that differs
            // from the activity's current one.
            boolean playlistWasRunning = true;
            String action = intent.getAction();
            if ("com.dalvito.migosnewsongs.Audio256406.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio256406.this.audioService == null
                        || (Audio256406.this.audioService.getPlaylist() != null && !Audio256406.this.audioService.getPlaylist().isSamePlaylist(Audio256406.this.playlist))) {
                    playlistWasRunning = false;
                }
                // Modes are read before the swap, since loadShuffleMode and loadRepeatMode can
                // fall back to the playlist being replaced.
                Playlist.RepeatMode repeatMode = Audio256406.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio256406.this.loadShuffleMode();
                Playlist newPlaylist = Audio256406_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    Audio256406.this.playlist = newPlaylist;
                    Audio256406.this.playlist.repeatMode = repeatMode;
                    Audio256406.this.playlist.shuffleMode = shuffleMode;
                    // Syncing happens before the view refresh, so the rows show the remapped
                    // current index.
                    Audio256406.this.syncServicePlaylist(Audio256406.this.playlist);
                    Audio256406.this.refreshPlaylistView();
                    Audio256406.this.updateModeIcons();
                    // A loaded playlist is written back through the manager.
                    Audio256406.this.savePlaylist();
                    // When the service was already on this playlist, or had none, it receives the
                    // new instance.
                    if (playlistWasRunning) {
                        Audio256406.this.audioService.setPlaylist(Audio256406.this.playlist);
                        Audio256406.this.audioService.startIndex = 0;
                    }
                    // With the service still on this list and paused, the elapsed time blinks
                    // again.
                    Audio256406.this.bindSeekBar();
                    if (Audio256406.this.audioService != null && Audio256406.this.isPlayingCurrentPlaylist()
                            && Audio256406.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio256406.this.startBlinking();
                    }
                }
            } else if ("com.dalvito.migosnewsongs.Audio256406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is expanded from resources instead.
                Audio256406.this.expandPlaylist();
            } else if ("com.dalvito.migosnewsongs.Audio256406.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio256406.this.audioService == null
                        || (Audio256406.this.audioService.getPlaylist() != null && !Audio256406.this.audioService.getPlaylist().isSamePlaylist(Audio256406.this.playlist))) {
                    playlistWasRunning = false;
                }
                Playlist.RepeatMode repeatMode = Audio256406.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio256406.this.loadShuffleMode();
                Playlist newPlaylist = Audio256406_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    Audio256406.this.playlist = newPlaylist;
                    Audio256406.this.playlist.repeatMode = repeatMode;
                    Audio256406.this.playlist.shuffleMode = shuffleMode;
                    Audio256406.this.syncServicePlaylist(Audio256406.this.playlist);
                    Audio256406.this.refreshPlaylistView();
                    Audio256406.this.updateModeIcons();
                    if (playlistWasRunning) {
                        Audio256406.this.audioService.setPlaylist(Audio256406.this.playlist);
                        Audio256406.this.audioService.startIndex = 0;
                    }
                }
                // The refresh progress ends after an expand, whether or not a playlist arrived.
                Audio256406.this.collapseRefreshAction();
            } else if (!"com.dalvito.migosnewsongs.Audio256406.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvito.migosnewsongs.Audio256406.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING changes
                // the UI, by stopping the refresh progress.
                String status = intent.getStringExtra("com.dalvito.migosnewsongs.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio256406.this.collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the control bar from AudioService broadcasts, and only while the service plays this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio256406.this.isPlayingCurrentPlaylist()) {
                if ("com.dalvito.migosnewsongs.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.dalvito.migosnewsongs.extra.STATE");
                    // The state extra names a PlaybackState constant.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            // Preparing shows the new title, the pause button and a zeroed
                            // position.
                            if (Audio256406.this.audioService != null) {
                                Audio256406.this.setTrackTitle(Audio256406.this.audioService.getTrackTitle());
                            }
                            Audio256406.this.updatePlayPauseButtons(true);
                            Audio256406.this.stopBlinking();
                            if (Audio256406.this.seekBar != null) {
                                Audio256406.this.seekBar.setProgress(0);
                            }
                            Audio256406.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // Stopped zeroes the position, shows play and blanks the title unless
                            // it already reads no-track.
                            Audio256406.this.resetProgress();
                            Audio256406.this.updatePlayPauseButtons(false);
                            Audio256406.this.stopBlinking();
                            if (Audio256406.this.statusText != null && !Audio256406.this.statusText.equals(Audio256406.this.getString(R.string.no_track))) {
                                Audio256406.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing rebinds the seek bar, which also restarts the one-second
                            // updater.
                            Audio256406.this.bindSeekBar();
                            Audio256406.this.updatePlayPauseButtons(true);
                            Audio256406.this.stopBlinking();
                            break;
                        case Paused:
                            // Paused shows play and blinks the elapsed time.
                            Audio256406.this.updatePlayPauseButtons(false);
                            Audio256406.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so the playing marker follows.
                    RecyclerView.Adapter adapter = Audio256406.this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.dalvito.migosnewsongs.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio256406.this.seekBar != null) {
                        // A position broadcast moves the bar and time at once, in milliseconds,
                        // defaulting to 0.
                        int seekPosition = intent.getIntExtra("com.dalvito.migosnewsongs.extra.SEEK_POSITION", 0);
                        Audio256406.this.seekBar.setProgress(seekPosition);
                        Audio256406.this.setCurrentTimeText(Audio256406.formatTime(seekPosition));
                    }
                } else if ("com.dalvito.migosnewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.dalvito.migosnewsongs.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no-track placeholder. A text arriving after a stop
                    // is blanked unless the title already reads no-track.
                    if (text != null && text.length() != 0) {
                        if (Audio256406.this.audioService != null && Audio256406.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && Audio256406.this.statusText != null
                                && !Audio256406.this.statusText.equals(Audio256406.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = Audio256406.this.getString(R.string.no_track);
                    }
                    Audio256406.this.setTrackTitle(text);
                } else if (!"com.dalvito.migosnewsongs.broadcast.TRACK_CHANGED".equals(action)
                        && "com.dalvito.migosnewsongs.broadcast.ERROR".equals(action)) {
                    // An error message replaces the track title.
                    String error = intent.getStringExtra("com.dalvito.migosnewsongs.extra.ERROR_MESSAGE");
                    if (error != null) {
                        Audio256406.this.setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Answers a live stream's 7.html lookup. A failed lookup remembers the URL, so the stream is
     * not fetched again, and the dialog opens without figures.
     */
    static final class StreamInfoListener implements InfoTask.Listener<StreamMetadata> {
        final Audio256406 activity;
        final AudioItem item;

        StreamInfoListener(Audio256406 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onInfoReady(StreamMetadata metadata) {
            if (metadata == null) {
                // A null result marks the stream's URL so canFetch7Html skips it next time.
                this.activity.lastBad7HtmlUrl = this.item.url;
            }
            this.activity.showTrackInfo(this.item, metadata);
        }
    }

    /**
     * Answers an asset's or a local file's tag read: the dialog shows a copy of the item that
     * carries the tags found.
     */
    static final class FileTagsListener implements InfoTask.Listener<InfoTask.Tags> {
        final Audio256406 activity;
        final AudioItem item;

        FileTagsListener(Audio256406 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onInfoReady(InfoTask.Tags tags) {
            // The dialog uses a new AudioItem object, so the playlist's own item fields stay as
            // they were.
            AudioItem tagged = new AudioItem(this.item);
            if (tags != null) {
                // A blank tag title keeps the item's title, while artist, album and year take the
                // tag values even when null.
                if (tags.title != null && tags.title.length() > 0) {
                    tagged.title = tags.title;
                }
                tagged.artist = tags.artist;
                tagged.album = tags.album;
                tagged.year = tags.year;
            }
            this.activity.showTrackInfo(tagged, StreamMetadata.empty());
        }
    }

    /**
     * Shows the item's own info, for an asset that could not be opened.
     */
    static final class ShowItemInfo implements Runnable {
        final Audio256406 activity;
        final AudioItem item;

        ShowItemInfo(Audio256406 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            this.activity.showTrackInfo(this.item, StreamMetadata.empty());
        }
    }

    /**
     * Closes the progress dialog (id 3) when there is no item to look up.
     */
    static final class CloseInfoProgress implements Runnable {
        final Audio256406 activity;

        CloseInfoProgress(Audio256406 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            this.activity.removeDialog(3);
        }
    }

    /**
     * Reconciles cache entries with disk and playback for each playlist item in the background; it
     * returns whether any entry changed so onPostExecute can redraw the list. The loop stops early
     * once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio256406 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                boolean storageMounted;
                // Read-only storage still counts as mounted, since cached files only need to be
                // readable.
                if (!Environment.MEDIA_MOUNTED.equals(externalStorageState) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
                    storageMounted = false;
                } else {
                    storageMounted = true;
                }
                boolean autoDownload = DownloadPolicy.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean playingCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingCurrentPlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another list, no row counts as the current track.
                        currentItem = AudioItem.empty();
                    }
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentTrack;
                            if (currentItem != null && item.url != null && currentItem.url != null) {
                                // The current track is matched by normalized URL keys, ignoring
                                // case, and only when both URLs are non-null.
                                isCurrentTrack = AudioItem.normalizeKey(item.url).equalsIgnoreCase(AudioItem.normalizeKey(currentItem.url));
                            } else {
                                isCurrentTrack = false;
                            }
                            if (this.activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                // A removable entry whose file is missing, or whose storage is
                                // unavailable, is marked as not downloaded.
                                if (cacheItem.removable && !(storageMounted && this.activity.isCachedFileOnDisk(url))) {
                                    this.activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState fileStatus = cacheItem.state;
                                // With auto-download on, queued downloadable non-live items start
                                // downloading. Otherwise an entry still marked playing or
                                // streaming that is not the current track is reset to STOPPED.
                                if (autoDownload && fileStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        this.activity.audioCacheService.startDownload(item.url, false, false);
                                    }
                                } else if ((fileStatus == CacheItem.CacheState.PLAYING || fileStatus == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrentPlaylist || !isCurrentTrack)) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry takes the live state: STREAMING or PLAYING
                            // while playing, PAUSED when paused.
                            if (playingCurrentPlaylist && isCurrentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player service only the missing-file check runs.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.url;
                            if (this.activity.audioCacheService.hasItem(url) && this.activity.audioCacheService.getItem(url).removable
                                    && !(storageMounted && this.activity.isCachedFileOnDisk(url))) {
                                this.activity.audioCacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean modifiedCache) {
            // Rows are redrawn only for a finished, uncancelled run that changed something.
            if (!isCancelled() && modifiedCache && this.activity.playlistView != null) {
                RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
