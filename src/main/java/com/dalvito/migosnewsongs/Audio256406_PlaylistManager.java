/*
 * Runs playlist jobs in the background: it loads a saved playlist from the app's private storage,
 * adds to the current playlist the tracks listed in string-array resources, and writes a playlist
 * back to a private file, announcing each outcome by broadcast. The current playlist is held in a
 * static field shared across the process; a successful load or expansion replaces it, and a save
 * writes it out. Every status change goes both into a field and into private shared preferences,
 * so other components can query progress through the static read helpers. Requests run one at a
 * time on the IntentService worker thread, while a cancel request is intercepted earlier, on the
 * main thread.
 */
package com.dalvito.migosnewsongs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio256406_PlaylistManager extends IntentService {

    /**
     * Name of the private preferences file holding the last status; setStatus writes it and
     * readStatus reads it.
     */
    private static final String STORE = "com.dalvito.migosnewsongs"
            + ".Audio256406.PlaylistManager";

    public static final String ACTION_LOAD = "com.dalvito.migosnewsongs"
            + ".Audio256406.PlaylistManager.action.LOAD";

    public static final String ACTION_SAVE = "com.dalvito.migosnewsongs"
            + ".Audio256406.PlaylistManager.action.SAVE";

    public static final String ACTION_EXPAND = "com.dalvito.migosnewsongs"
            + ".Audio256406.PlaylistManager.action.EXPAND";

    public static final String ACTION_CANCEL = "com.dalvito.migosnewsongs"
            + ".Audio256406.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_EXPANDED_ACTION = "com.dalvito.migosnewsongs"
            + ".Audio256406.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_LOADED_ACTION = "com.dalvito.migosnewsongs"
            + ".Audio256406.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION = "com.dalvito.migosnewsongs"
            + ".Audio256406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED_ACTION = "com.dalvito.migosnewsongs"
            + ".Audio256406.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR_ACTION = "com.dalvito.migosnewsongs"
            + ".Audio256406.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.dalvito.migosnewsongs"
            + ".PlaylistManager.extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID = "com.dalvito.migosnewsongs"
            + ".PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_FILES_RES_ID = "com.dalvito.migosnewsongs"
            + ".PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = "com.dalvito.migosnewsongs"
            + ".PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvito.migosnewsongs"
            + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvito.migosnewsongs"
            + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvito.migosnewsongs"
            + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = "com.dalvito.migosnewsongs"
            + ".PlaylistManager.extra.STATUS";

    /**
     * Read as a long; when absent, the load uses 1000*60*60*24 = 86,400,000 ms (one day), and a
     * value of zero or below disables the staleness check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvito.migosnewsongs"
            + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String PREFKEY_STATUS = "STATUS";

    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; receivers of the LOADED or EXPANDED broadcast can fetch it through
     * getPlaylist.
     */
    private static Playlist playlist;

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status;

    private volatile Playlist.PlaylistFile playlistFile;

    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Once set by a cancel request it stays true for the rest of this instance's life; a new
     * instance starts with false.
     */
    private volatile boolean cancelled;

    static Playlist getPlaylist() {
        return playlist;
    }

    static void setPlaylist(Playlist playlist) {
        Audio256406_PlaylistManager.playlist = playlist;
    }

    /**
     * Gives UNKNOWN until a status has been stored; valueOf works because setStatus stores the
     * enum's name().
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(STORE,
                ContextWrapper.MODE_PRIVATE);
        if (sp != null && sp.contains(PREFKEY_STATUS)) {
            ret = PlaylistStatus.valueOf(sp.getString(PREFKEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, since an expand request can end with savePlaylist when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading, since expansion replaces the shared playlist.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    public Audio256406_PlaylistManager() {
        // The string names the worker thread that IntentService creates.
        super("Audio256406_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
        cancelled = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While SAVING, the file object is left alone; otherwise a read that is still NEW or
        // RUNNING is marked CANCELLED.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null)) {
            if ((playlistFile.state == Playlist.PlaylistFile.FileState.NEW)
                    || (playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING)) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if (expander != null) {
            if ((expander.state == Playlist.PlaylistBuilder.BuilderState.NEW)
                    || (expander.state == Playlist.PlaylistBuilder.BuilderState.RUNNING)) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind the request being handled. The intent still
        // goes to super, is queued, and later reaches onHandleIntent, where no branch matches it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status starts as LOADING; loadPlaylist may change it to FRESH, STALE, NOT_FOUND
                // or ERROR_LOADING, and that value later travels in the broadcasts.
                setStatus(PlaylistStatus.LOADING);
                Playlist p = null;
                String filename = null;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMS = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    p = loadPlaylist(filename, maxAgeMS);
                    // Cancellation can come from the flag, the file object or the builder; any of
                    // them turns the result into CANCELLED_LOADING and an error broadcast carrying
                    // the file name.
                    if (cancelled
                            || (playlistFile != null && (playlistFile.isCancelled()))
                            || (expander != null && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result sends NOT_LOADED with the status loadPlaylist left, so
                        // receivers can tell why: for example a missing file sends NOT_FOUND, an
                        // outdated one STALE, and a failed read leaves LOADING.
                        if (p == null) {
                            Intent in = new Intent();
                            in.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
                            in.addCategory(Intent.CATEGORY_DEFAULT);
                            in.putExtra(EXTRA_STATUS, status.name());
                            in.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(in);
                        } else {
                            if (p != null) {
                                Intent in = new Intent();
                                in.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
                                in.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast is sent, so
                                // receivers that call getPlaylist see the new one; the status
                                // stays FRESH.
                                Audio256406_PlaylistManager.playlist = p;
                                in.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(in);
                            }
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the current shared playlist, so a load or setPlaylist must
                // come first; without one the request ends as ERROR_EXPANDING with neither file
                // name nor id.
                setStatus(PlaylistStatus.EXPANDING);
                final String playlistID;
                Playlist p = playlist;
                Playlist expandedPlaylist = null;
                if (p != null) {
                    playlistID = p.id;
                    // All four resource ids default to 0 when missing; getStringArray throws
                    // Resources.NotFoundException for an id it cannot find, so callers need to
                    // supply every one.
                    int filesResId = intent
                            .getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent
                            .getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving requires the flag and a file name other than the empty string; a null
                    // name passes this check, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename))
                            && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                    } else if (p != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder keeps the current playlist's id and name and copies its
                            // title, subtitle, description and icon, then gets the tracks from the
                            // four arrays.
                            expander = new Playlist.PlaylistBuilder(
                                    p.id, p.name);
                            if (expander != null) {
                                String[] files = res
                                        .getStringArray(filesResId);
                                String[] titles = res
                                        .getStringArray(titlesResId);
                                String[] descriptions = res
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = res
                                        .getStringArray(trackTypesResId);
                                expander.title = p.title;
                                expander.subtitle = p.subtitle;
                                expander.description = p.description;
                                expander.icon = p.icon;
                                Playlist p2 = expander.addTracks(files, titles,
                                        descriptions, trackTypes).build();
                                if (p2 != null) {
                                    expandedPlaylist = p2;
                                }
                            }
                        }
                    }
                    // Checked after build, so a cancelled builder is reported as
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent in = new Intent();
                            in.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
                            in.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio256406_PlaylistManager.playlist = expandedPlaylist;
                            in.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            sendBroadcast(in);
                        }
                        // With saving requested, the status moves on from EXPANDED to SAVING and
                        // then to SAVED or ERROR_SAVING, each with its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Writes the shared playlist as it stands now; a null playlist or a missing name
                // ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Returns a playlist only when the file was read and is fresh; otherwise it returns null and
     * the status tells why. The file object is kept in a field so a cancel or onDestroy can reach
     * it during the read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        long now;
        Playlist ret = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Age is measured from before the read. For example, a timestamp of 1,000 and now
                // of 5,000 give age 4,000, which is fresh under the one-day default; a timestamp
                // later than now gives a negative age and STALE unless the maximum is zero or
                // below.
                now = System.currentTimeMillis();
                playlistFile.read(this, filename);
                // A cancelled or failed read returns null without touching the status, which stays
                // LOADING.
                if (!playlistFile.isCancelled()
                        && playlistFile.state != Playlist.PlaylistFile.FileState.FAILED) {
                    long age = now - playlistFile.timestamp;
                    // a non-positive maximum age means a saved playlist never goes stale
                    if ((maxAgeMS <= 0 || (age >= 0 && age <= maxAgeMS))) {
                        ret = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, its superclass, so a missing file reports NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            try {
                if (playlistFile != null) {
                    // RUNNING while writing; onDestroy leaves it alone because the status is
                    // SAVING.
                    playlistFile.state = Playlist.PlaylistFile.FileState.RUNNING;
                    DataOutputStream out = null;
                    try {
                        // openFileOutput with MODE_PRIVATE replaces any existing file of that name
                        // in the app's private directory; the stream is buffered, so the finally
                        // block flushes it and then closes it even if the flush throws.
                        out = new DataOutputStream(
                                new BufferedOutputStream(openFileOutput(
                                        filename, ContextWrapper.MODE_PRIVATE)));
                        playlistFile.write(out);
                        playlistFile.state = Playlist.PlaylistFile.FileState.FINISHED;
                    } catch (IOException ioe) {
                        // Marked FAILED and rethrown, so the outer catch reports ERROR_SAVING and
                        // the SAVED broadcast below is skipped.
                        playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
                        throw ioe;
                    } finally {
                        if (out != null) {
                            try {
                                out.flush();
                            } finally {
                                out.close();
                            }
                        }
                    }

                    // Reached only after the write and the close have both succeeded.
                    setStatus(PlaylistStatus.SAVED);
                    Intent in = new Intent();
                    in.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
                    in.addCategory(Intent.CATEGORY_DEFAULT);
                    in.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(in);
                }
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is set first because broadcasts built afterwards read it; commit stores the value
     * before returning, so readStatus in another component sees it right away.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(STORE,
                ContextWrapper.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(PREFKEY_STATUS, status.name());
                ed.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the status before calling; file name
     * and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent in = new Intent();
        in.setAction(BROADCAST_ERROR_ACTION);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            in.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            in.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        sendBroadcast(in);
    }

}
