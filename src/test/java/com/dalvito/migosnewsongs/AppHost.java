/*
 * Stands in for the system while a test drives the app. The constructor creates both services once
 * and registers their binders, so a screen binding by action reaches those same instances. run
 * then drains the started-service queue. It gives each intent to the matching controller or, for
 * any other service, to a freshly created IntentService whose onHandleIntent is called directly.
 */
package com.dalvito.migosnewsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Plays Android's part for the tests: the player and cache services are created for real and
 * handed to whoever binds them; every intent the app passes to startService goes to its real
 * service class; the main looper is idled between. The app's own classes do the rest.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApp = shadowOf(this.app);
    final ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
    final ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
    /**
     * Shared by both services, so every start command gets a new, increasing id.
     */
    private int startId;

    AppHost() {
        bindable("com.dalvito.migosnewsongs.audio.action.START", AudioService.class, this.player.get());
        bindable("com.dalvito.migosnewsongs.AudioCache.action.START", AudioCacheService.class, this.cache.get());
    }

    private void bindable(String action, Class<? extends Service> cls, Service service) {
        ComponentName name = new ComponentName(this.app, cls);
        Intent intent = new Intent(action).setComponent(name);
        // onBind runs once here; every matching bind later gets this same binder.
        this.shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
    }

    /**
     * Tells the media player stand-in about each asset track, as a device's decoder would know
     * it: durationMs long, ready at once.
     */
    static void knowAssets(int durationMs, String... names) throws Exception {
        // An asset is its bytes' offset in the app's package, whichever descriptor opened it.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset at " + offset;
            }
        });
        for (String name : names) {
            AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(name);
            // The key goes through the transform set above, so any descriptor opened on this asset
            // gives the same key; the 0 means no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                    new ShadowMediaPlayer.MediaInfo(durationMs, 0));
            fd.close();
        }
    }

    /**
     * Writes the screen's saved playlist, Audio256406_playlist.json, with the app's own writer, as
     * saved ageMs ago: one track per file, with the title, description and type of the same place.
     */
    void savePlaylist(long ageMs, String[] files, String[] titles, String[] descriptions, String[] types) throws IOException {
        Playlist.Builder builder = new Playlist.Builder(this.app);
        builder.id = "Audio256406/playlist_737192_679314_256406";
        builder.ownerClassName = Audio256406.class.getName();
        builder.sourceKind = Playlist.Builder.SourceKind.RESOURCES;
        builder.setTracks(files, titles, descriptions, types);
        Playlist.PlaylistFile file = new Playlist.PlaylistFile(builder.build());
        // Moves the saved time back by ageMs, so the screen finds a playlist saved that long ago;
        // 0 means just now.
        file.timestamp -= ageMs;
        // Mode 0 is private and replaces any earlier file of that name.
        try (DataOutputStream out = new DataOutputStream(this.app.openFileOutput("Audio256406_playlist.json", 0))) {
            file.write(out);
        }
    }

    /**
     * Delivers the started intents, and those they start in turn, until none is left.
     */
    void run() throws Exception {
        // Idling first runs posted main-thread work, which may itself start services.
        idle();
        Intent intent;
        // Services started during a delivery join the queue and are handled by this same loop.
        while ((intent = this.shadowApp.getNextStartedService()) != null) {
            String cls = intent.getComponent().getClassName();
            if (cls.equals(AudioService.class.getName())) {
                // The controller made in the constructor is reused, so one instance sees every
                // start, as on a device.
                this.player.withIntent(intent).startCommand(0, ++this.startId);
            } else if (cls.equals(AudioCacheService.class.getName())) {
                this.cache.withIntent(intent).startCommand(0, ++this.startId);
            } else {
                // An IntentService does its work on its worker thread: here, at once.
                IntentService service = (IntentService) Robolectric.buildService(Class.forName(cls).asSubclass(IntentService.class), intent).create().get();
                // getDeclaredMethod looks only at the concrete class, so the service must declare
                // onHandleIntent itself. Invoking it on this thread makes its broadcasts exist
                // before the next idle.
                Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
            // Runs the callbacks and receivers the delivery queued before the next intent is
            // taken.
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
