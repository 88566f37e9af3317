/*
 * Drives the audio screen's row menu as a user would and checks what each entry leads to. setUp
 * starts a local HttpServer that serves a fixed comma-separated /7.html page and counts hits, and
 * it saves a four-row playlist through AppHost before start builds the activity. Helpers
 * long-press a row and click an entry by its title, open the track-info dialog after waiting on
 * the screen's infoTask, or call onContextItemSelected directly with a group and row. The tests
 * cover track info, state across recreation, setting the notification, alarm and ringtone sounds
 * under permission changes, and the syncing and handling of the cache file.
 */
package com.dalvito.migosnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The row menu of the audio screen, used as a user does: a long press on a row, then an entry.
 * The saved playlist holds an asset, a live stream and two downloadable tracks, the last three on
 * a server on 127.0.0.1 that answers the stream's 7.html.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackMenuTest {
    /**
     * Expected dialog texts join lines with the platform separator, so the comparisons do not
     * depend on the host OS.
     */
    private static final String NL = System.getProperty("line.separator");
    private final AppHost host = new AppHost();
    /**
     * Counts every /7.html request so a test can prove the stream page was not fetched again.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Volatile because the server handler reads it on its own thread while the test thread changes
     * it.
     */
    private volatile int status = 200;
    private HttpServer server;
    private String base;
    private ActivityController<Audio256406> controller;
    private Audio256406 screen;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port; base is built from the port actually bound once the
        // server has started.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/7.html", ex -> {
            this.hits.incrementAndGet();
            // The live row's info dialog shows figures from this fixed body: its numbers and its
            // title reappear in the expected texts of the first test.
            byte[] page = "<html><body>12,1,40,100,9,128,Artist - Song</body></html>".getBytes("UTF-8");
            // The status is read on each request, so switching it to 404 changes the next fetch,
            // and the body is sent either way.
            ex.sendResponseHeaders(this.status, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        this.server.start();
        this.base = "http://127.0.0.1:" + this.server.getAddress().getPort();
        this.host.knowAssets(1000, "tone_a.wav");
        // Storage is reported as mounted before the screen starts.
        ShadowEnvironment.setExternalStorageState("mounted");
        // Parallel arrays of url, title, description and kind; the tests' row indexes follow this
        // order: 0 asset, 1 live stream, 2 gone, 3 kept.
        this.host.savePlaylist(0, new String[]{"tone_a.wav", this.base + "/stream", this.base + "/gone.mp3", this.base + "/kept.mp3"},
                new String[]{"Tone A", "Local radio", "Gone", "Kept"}, new String[]{"A short tone.", "", "", ""},
                new String[]{"asset", "live", "download", "download"});
    }

    @After
    public void tearDown() {
        // stop(0) closes the server at once instead of waiting for open exchanges.
        this.server.stop(0);
    }

    private void start() throws Exception {
        this.controller = Robolectric.buildActivity(Audio256406.class).setup();
        this.screen = this.controller.get();
        this.host.run();
    }

    /** Long-presses the row and picks the entry titled entry; false when the menu lacks it. */
    private boolean pick(int row, int entry) {
        // findViewByPosition returns null for a row that is not laid out, and assertTrue fails if
        // no listener takes the long click.
        assertTrue(this.screen.layoutManager.findViewByPosition(row).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = menu.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Entries are matched by their displayed title, not by position, so the helper does
            // not depend on the menu's order or on which entries are hidden.
            if (this.screen.getString(entry).equals(((MenuItem) list.getItemAtPosition(i)).getTitle().toString())) {
                list.performItemClick(null, i, i);
                return true;
            }
        }
        // The menu is dismissed on a miss so that no menu stays open for the next pick.
        menu.dismiss();
        return false;
    }

    /** Closes an open dialog with OK, picks Track info on the row and returns the track-info dialog. */
    private Dialog trackInfo(int row) throws Exception {
        Dialog open = ShadowDialog.getLatestDialog();
        if (open != null && open.isShowing()) {
            // button1 is the dialog's positive button, so this closes the previous info dialog
            // with OK.
            open.findViewById(android.R.id.button1).performClick();
            AppHost.idle();
            // Robolectric's showDialog prepares a dialog only when it makes it, Android on every
            // show: dropping the closed one has the next show make and prepare it.
            this.screen.removeDialog(2);
        }
        assertTrue(pick(row, R.string.audio_context_menu_track_info));
        // A progress dialog shows first while the lookup runs, and the info dialog replaces it
        // later.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        InfoTask<?, ?> task = this.screen.infoTask;
        // With no pending task, only the idling below follows.
        if (task != null) {
            task.get(5, TimeUnit.SECONDS);
        }
        AppHost.idle();
        // The second idle runs main-thread work that the first idle posted, before the latest
        // dialog is read.
        AppHost.idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info;
    }

    /** Picks the row menu's entry of group for the row, as onCreateTrackContextMenu numbers it. */
    private void select(int group, int row) {
        // The row becomes the item id and the group picks the action, so this reaches entries the
        // long-press menu would hide.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        this.screen.onContextItemSelected(item);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Returns null for a view that is not visible, so assertNull checks that a field is hidden
        // rather than empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private MenuItem refreshItem() {
        return ((Toolbar) this.screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndALiveStreamsFigures() throws Exception {
        AssetFileDescriptor fd = this.host.app.getAssets().openFd("tone_a.wav");
        DataSource tone = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        // No title is registered, so the "Tone A" checked below comes from the saved playlist.
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        start();
        Dialog info = trackInfo(0);
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("Artist", text(info, R.id.artist_text));
        assertEquals("Album", text(info, R.id.album_text));
        assertEquals("2017", text(info, R.id.year_text));
        assertEquals("A short tone.", text(info, R.id.description_text));
        assertNull(text(info, R.id.shoutcast_text));

        info = trackInfo(1);
        // For a live stream the title is the playlist title, a blank line, then the song named in
        // the server's page.
        assertEquals("Local radio" + NL + NL + "Artist - Song", text(info, R.id.title_text));
        assertEquals("Server is online" + NL + "Listeners: 12 (unique: 9)" + NL + "Peak listeners: 40" + NL
                + "Maximum listeners: 100" + NL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertNull(text(info, R.id.artist_text));

        // a failing 7.html: no figures, and the stream is not asked again
        this.status = 404;
        info = trackInfo(1);
        assertEquals("Local radio", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        // Two hits: one from the successful fetch and one from the failed one.
        assertEquals(2, this.hits.get());
        info = trackInfo(1);
        assertEquals("Local radio", text(info, R.id.title_text));
        // Still two: once the page has failed, opening the dialog again does not request it.
        assertEquals(2, this.hits.get());
    }

    @Test
    public void theTrackInfoDialogTitleAndRefreshSurviveRotation() throws Exception {
        start();
        // Row 0 is played first, so the track_title checked after recreation shows its title.
        this.screen.layoutManager.findViewByPosition(0).performClick();
        this.host.run();
        Dialog info = trackInfo(0);
        String description = text(info, R.id.description_text);
        assertFalse(refreshItem().isActionViewExpanded());

        this.controller.recreate();
        this.screen = this.controller.get();
        // Robolectric's showDialog keeps its own dialogs, which the activity never saves: the
        // test reopens dialog 2 as Activity.restoreManagedDialogs does (create, prepare, show).
        assertTrue(this.screen.showingTrackInfo);
        this.screen.showDialog(2);
        Dialog again = ShadowDialog.getLatestDialog();
        // A new Dialog instance is built by the new activity, yet it shows the same title and
        // description.
        assertNotSame(info, again);
        assertEquals("Tone A", text(again, R.id.title_text));
        assertEquals(description, text(again, R.id.description_text));
        assertEquals("Tone A", ((TextView) this.screen.findViewById(R.id.track_title)).getText().toString());
        // the saved playlist can still be refreshed, and no refresh runs
        this.host.run();
        // After recreation the refresh item is not expanded, so no refresh of the saved playlist
        // runs.
        assertFalse(refreshItem().isActionViewExpanded());
    }

    @Test
    public void anAssetsLookupPendingAtRecreationGoesOnWhileThePlaylistStillLoads() throws Exception {
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTask work waits in this executor until runAll, so the lookup started by pick is
        // still pending when the activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(background);
        start();
        assertTrue(pick(0, R.string.audio_context_menu_track_info));
        // the saved playlist loads again, and its manager has not answered yet
        this.controller.recreate();
        this.screen = this.controller.get();
        // as Activity.restoreManagedDialogs reopens the progress dialog (create, prepare, show)
        this.screen.showDialog(3);
        // The held lookup runs only after recreation and the reopened progress dialog, so its
        // result must reach the new screen.
        background.runAll();
        AppHost.idle();
        assertEquals("Tone A", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void aTrackBecomesTheNotificationOrAlarmSoundOnceSettingsMayBeWritten() throws Exception {
        shadowOf(this.host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        start();
        assertTrue(pick(0, R.string.audio_context_menu_notification_sound));
        // peek leaves the intent in the started-services queue.
        Intent set = this.host.shadowApp.peekNextStartedService();
        assertEquals("tone_a.wav", ((AudioItem) set.getParcelableExtra("com.dalvito.migosnewsongs.SetRingtoneService.AUDIO_ITEM")).url);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra("com.dalvito.migosnewsongs.SetRingtoneService.RINGTONE_TYPE", 0));
        this.host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(this.host.app, RingtoneManager.TYPE_NOTIFICATION));

        // without WRITE_SETTINGS the system screen is asked first
        AppOpsManager ops = this.host.app.getSystemService(AppOpsManager.class);
        // Denies the write-settings app op for this uid and package, so the next pick has to ask
        // for it first.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), this.host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertTrue(pick(0, R.string.audio_context_menu_alarm_sound));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        ShadowActivity.IntentForResult asked = shadowOf(this.screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", asked.intent.getAction());
        // The result of the settings screen comes back with this request code.
        assertEquals(50, asked.requestCode);
        // No service is started while the permission is still missing.
        assertNull(this.host.shadowApp.peekNextStartedService());
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), this.host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The op is allowed first, so the result arriving through onActivityResult starts the
        // alarm service.
        shadowOf(this.screen).receiveResult(asked.intent, Activity.RESULT_OK, null);
        set = this.host.shadowApp.peekNextStartedService();
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra("com.dalvito.migosnewsongs.SetRingtoneService.RINGTONE_TYPE", 0));
        this.host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(this.host.app, RingtoneManager.TYPE_ALARM));

        // refusals: a live stream, and a ringtone without a phone radio
        assertTrue(pick(1, R.string.audio_context_menu_notification_sound));
        assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());
        // With no phone radio the ringtone entry is left out of the menu, which is why pick
        // returns false.
        shadowOf(this.host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(pick(0, R.string.audio_context_menu_ringtone));
        // Group 1 on row 0 reaches the ringtone action directly, which refuses with a toast and
        // starts no service.
        select(1, 0);
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(this.host.shadowApp.peekNextStartedService());
    }

    @Test
    public void theScreenSyncsItsCacheFileAndTheRowMenuReachesTheCache() throws Exception {
        String gone = this.base + "/gone.mp3";
        String kept = this.base + "/kept.mp3";
        AudioCacheMap map = new AudioCacheMap();
        for (String url : new String[]{gone, kept}) {
            // Both downloads are marked DOWNLOADED with progress 5000, but only kept gets a file
            // on disk below.
            map.setFilePath(url, map.createPath(url));
            map.setDownloaded(url, true);
            map.setItemStatus(url, CacheItem.CacheState.DOWNLOADED);
            map.setProgress(url, 5000);
        }
        // createPath is called again for kept, the same call that produced its stored file path.
        File keptFile = new File(map.createPath(kept));
        keptFile.getParentFile().mkdirs();
        Files.write(keptFile.toPath(), new byte[]{1, 2, 3});
        // Written under the file name that loadedFileName is expected to equal once the screen has
        // started.
        DataOutputStream out = new DataOutputStream(this.host.app.openFileOutput("Audio256406_cache.dat", 0));
        map.write(out);
        out.close();
        // AsyncTasks wait here until the test runs them: the sync then meets the loaded cache
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        start();
        AudioCacheService cache = this.host.cache.get();
        assertEquals("Audio256406_cache.dat", cache.loadedFileName);
        // The sync is still held in the paused executor, so gone is still cached.
        assertTrue(cache.isCached(gone));
        final boolean[] redrawn = {false};
        // Records the adapter change that should follow the sync.
        this.screen.playlistView.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redrawn[0] = true;
            }
        });
        background.runAll();
        AppHost.idle();
        assertTrue(redrawn[0]);
        // After the sync, gone is dropped because it has no file, while kept stays.
        assertFalse(cache.isCached(gone));
        assertTrue(cache.isCached(kept));

        // Group 11 on row 2 starts FileDownloader for gone with autoplay on and marks it QUEUED.
        select(11, 2);
        Intent download = this.host.shadowApp.getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(gone, download.getStringExtra("com.dalvito.migosnewsongs.extra.FROM_URI"));
        assertTrue(download.getBooleanExtra("com.dalvito.migosnewsongs.extra.AUTOPLAY", false));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getStatus(gone));
        // Group 12 starts the same download with autoplay off.
        select(12, 2);
        assertFalse(this.host.shadowApp.getNextStartedService().getBooleanExtra("com.dalvito.migosnewsongs.extra.AUTOPLAY", true));
        // as the downloader's DOWNLOADING broadcast marks it
        cache.setItemStatus(gone, CacheItem.CacheState.DOWNLOADING);
        // Group 13 cancels the download once gone is in the DOWNLOADING state.
        select(13, 2);
        Intent cancel = this.host.shadowApp.getNextStartedService();
        assertEquals("com.dalvito.migosnewsongs.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(gone, cancel.getStringExtra("com.dalvito.migosnewsongs.extra.FROM_URI"));

        select(18, 3);
        // Group 18 on row 3 resets kept's progress to 0.
        assertEquals(0, cache.getItem(kept).progress);
        select(19, 3);
        // Group 19 deletes kept through background work, so the file and the cache entry are gone
        // only after runAll and idle.
        background.runAll();
        AppHost.idle();
        assertFalse(keptFile.exists());
        assertFalse(cache.isCached(kept));
    }
}
