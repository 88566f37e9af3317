/*
 * Tests the cache service end to end in one JVM. A local HTTP server on a free port serves a small
 * track, an HTML page and a slow track, and the test itself delivers every intent the app starts
 * to one running instance per service class. setUp binds a fresh service whose listener records
 * every state it reports. await keeps delivering intents and idling the main looper while the
 * service works in the background, failing after ten seconds. tearDown stops the server and
 * destroys every service still running.
 */
package com.dalvito.migosnewsongs;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Parcel;

import com.dalvito.migosnewsongs.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The cache's jobs through AudioCacheService; the test is the host that runs the services the
 * app starts, and a local server serves the tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String FROM_URI = "com.dalvito.migosnewsongs.extra.FROM_URI";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name; host creates a service here the first time an intent names it.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final List<CacheState> heard = new ArrayList<>();
    /**
     * volatile because the server's threads read it while the test replaces it between downloads.
     */
    private volatile byte[] body = {1, 2, 3, 4};
    private HttpServer server;
    private String base;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, read back into base once started.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/a.mp3", ex -> reply(ex, "audio/mpeg"));
        this.server.createContext("/page", ex -> reply(ex, "text/html; charset=utf-8"));
        // About 200 KB in 1 KB chunks 20 ms apart keeps a download in DOWNLOADING for roughly four
        // seconds, long enough to cancel; length 0 sends it chunked.
        this.server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < 200; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the client hung up
            }
        });
        this.server.start();
        this.base = "http://127.0.0.1:" + this.server.getAddress().getPort();
        this.cache = bind();
    }

    @After
    public void tearDown() {
        this.server.stop(0);
        for (ServiceController<? extends Service> c : this.running.values()) {
            c.destroy();
        }
    }

    @Test
    public void downloadStoresTheTrackAndRefusesHtml() throws Exception {
        String url = this.base + "/a.mp3";
        // download delivers the intent at once, so the service has the job before the wait begins.
        download(url, false);
        await(() -> this.cache.getStatus(url) == CacheState.DOWNLOADED);
        assertEquals(Arrays.asList(CacheState.QUEUED, CacheState.DOWNLOADING, CacheState.DOWNLOADED), this.heard);
        String path = this.cache.getFilePath(url);
        assertTrue(path.startsWith(this.cache.getCacheDirPath() + "/"));
        assertArrayEquals(this.body, Files.readAllBytes(new File(path).toPath()));
        assertTrue(sent("com.dalvito.migosnewsongs.AudioCache.broadcast.DOWNLOADED"));

        download(url, false);
        assertTrue(sent("com.dalvito.migosnewsongs.AudioCache.broadcast.ALREADY_IN_CACHE"));
        // a forced download replaces the file
        this.body = new byte[]{9, 8, 7};
        // Same url, same path: the three new bytes must have replaced the four old ones in that
        // file.
        download(url, true);
        await(() -> this.cache.getStatus(url) == CacheState.DOWNLOADED);
        assertArrayEquals(this.body, Files.readAllBytes(new File(path).toPath()));

        String page = this.base + "/page";
        // An html content type is refused. The state ends as ERROR, nothing is kept at the url's
        // path, and the broadcast carries the url and the reason.
        download(page, false);
        await(() -> this.cache.getStatus(page) == CacheState.ERROR);
        assertFalse(new File(this.cache.getFilePath(page)).exists());
        Intent error = broadcast("com.dalvito.migosnewsongs.AudioCache.broadcast.ERROR");
        assertEquals(page, error.getStringExtra("com.dalvito.migosnewsongs.extra.FILE"));
        assertEquals("Refused content type text/html", error.getStringExtra("com.dalvito.migosnewsongs.extra.ERROR_MESSAGE"));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        String url = this.base + "/slow.mp3";
        download(url, false);
        // Waits for bytes to flow, so the cancel meets a running download rather than a queued
        // one.
        await(() -> this.cache.getStatus(url) == CacheState.DOWNLOADING);
        // as the row's "cancel download" sends it
        this.app.startService(new Intent("com.dalvito.migosnewsongs.FileDownloader.action.CANCEL", null, this.app, FileDownloader.class)
                .putExtra(FROM_URI, url));
        // The cancel goes to FileDownloader, which host creates on first use; the cache service's
        // state must still reach CANCELLED.
        await(() -> this.cache.getStatus(url) == CacheState.CANCELLED);
        String path = this.cache.getFilePath(url);
        // Neither the finished file nor its .part file may remain.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = this.base + "/a.mp3";
        download(url, false);
        await(() -> this.cache.getStatus(url) == CacheState.DOWNLOADED);
        String path = this.cache.getFilePath(url);
        this.app.startService(command("com.dalvito.migosnewsongs.AudioCache.action.DELETE", FROM_URI, url));
        await(() -> sent("com.dalvito.migosnewsongs.AudioCache.broadcast.DELETED"));
        assertFalse(new File(path).exists());
        assertEquals(CacheState.READY, this.cache.getStatus(url));
        assertFalse(this.cache.isCached(url));

        // a delete that ends after the service is gone
        download(url, false);
        await(() -> this.cache.isCached(url));
        // From here AsyncTask background work waits in this executor until runAll, so the delete
        // can start, the service be destroyed, and the work finish afterwards.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        this.app.startService(command("com.dalvito.migosnewsongs.AudioCache.action.DELETE", FROM_URI, url));
        host();
        // Removed from running first, so tearDown does not destroy it twice.
        this.running.remove(AudioCacheService.class.getName()).destroy();
        background.runAll();
        // Runs the task's main-thread completion after its service is gone; the file must be
        // deleted all the same.
        shadowOf(getMainLooper()).idle();
        assertFalse(new File(path).exists());
    }

    @Test
    public void loadGivesBackTheSavedItems() throws Exception {
        String url = this.base + "/a.mp3";
        download(url, false);
        await(() -> this.cache.getStatus(url) == CacheState.DOWNLOADED);
        // A progress value is set so the load can be checked to restore more than the state and
        // path.
        this.cache.setProgress(url, 1234);
        String path = this.cache.getFilePath(url);
        this.app.startService(command("com.dalvito.migosnewsongs.AudioCache.action.SAVE_CACHE", "com.dalvito.migosnewsongs.extra.FILENAME", "t.dat"));
        await(() -> sent("com.dalvito.migosnewsongs.AudioCache.broadcast.SAVED"));
        // Destroyed and removed so bind below makes a new instance that shares nothing in memory
        // with the old one.
        this.running.remove(AudioCacheService.class.getName()).destroy();

        this.cache = bind();
        this.heard.clear();
        this.app.startService(command("com.dalvito.migosnewsongs.AudioCache.action.LOAD_CACHE", "com.dalvito.migosnewsongs.extra.FILENAME", "t.dat"));
        await(() -> sent("com.dalvito.migosnewsongs.AudioCache.broadcast.LOADED"));
        CacheItem item = this.cache.getItem(url);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertEquals(path, item.filePath);
        assertEquals(1234, item.progress);
        assertTrue(item.downloaded && item.removable);
        // The load reports nothing to the new listener, and asking again for the restored url
        // reports only READY.
        download(url, false);
        assertEquals(Arrays.asList(CacheState.READY), this.heard);
    }

    @Test
    public void aCacheNeverSavedLoadsEmptyAndIsSavedOnDestroy() throws Exception {
        String url = this.base + "/a.mp3";
        // No cache was ever saved under new.dat, yet LOADED still comes.
        this.app.startService(command("com.dalvito.migosnewsongs.AudioCache.action.LOAD_CACHE", "com.dalvito.migosnewsongs.extra.FILENAME", "new.dat"));
        await(() -> sent("com.dalvito.migosnewsongs.AudioCache.broadcast.LOADED"));
        download(url, false);
        await(() -> this.cache.getStatus(url) == CacheState.DOWNLOADED);
        this.running.remove(AudioCacheService.class.getName()).destroy();
        // After destroy, the wait ends once new.dat, the name the load used, holds more than 4
        // bytes.
        await(() -> this.app.getFileStreamPath("new.dat").length() > 4);
    }

    private void reply(HttpExchange ex, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // A fixed Content-Length equal to body's current size is sent before the bytes.
        ex.sendResponseHeaders(200, this.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(this.body);
        }
    }

    /**
     * Makes a fresh AudioCacheService and binds to it as the screen does, setting a listener.
     */
    private AudioCacheService bind() {
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
        this.running.put(AudioCacheService.class.getName(), c);
        // Reaches the instance through the ServiceBinder's weak reference, as the screen does; the
        // controller in running keeps it reachable.
        AudioCacheService service = (AudioCacheService) ((ServiceBinder) c.get().onBind(new Intent())).serviceReference.get();
        service.setListener((fromUri, status) -> this.heard.add(status));
        return service;
    }

    private Intent command(String action, String key, String value) {
        return new Intent(action, null, this.app, AudioCacheService.class).putExtra(key, value);
    }

    private void download(String url, boolean overWrite) throws Exception {
        this.app.startService(command("com.dalvito.migosnewsongs.AudioCache.action.DOWNLOAD", FROM_URI, url)
                .putExtra("com.dalvito.migosnewsongs.extra.OVERWRITE", overWrite));
        host();
    }

    /**
     * Delivers each intent passed to startService, through a Parcel as the system does, to the
     * one running instance of its service.
     */
    private void host() throws Exception {
        // Loops until the queue is empty, so intents started during a delivery are delivered too.
        for (Intent i; (i = shadowOf(this.app).getNextStartedService()) != null; ) {
            Parcel parcel = Parcel.obtain();
            i.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            // The Parcel round trip gives the service its own copy of the intent, and fails on an
            // extra that could not cross processes.
            Intent delivered = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            String name = i.getComponent().getClassName();
            if (!this.running.containsKey(name)) {
                this.running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
            }
            this.running.get(name).withIntent(delivered).startCommand(0, 1);
        }
    }

    private void await(BooleanSupplier done) throws Exception {
        // Polls every 10 ms for up to 10 s, delivering started intents and idling the main looper
        // each round, so work chained through broadcasts and further starts keeps moving.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host();
            shadowOf(getMainLooper()).idle();
        }
    }

    private boolean sent(String action) {
        return broadcast(action) != null;
    }

    /** The last broadcast sent with the action, or null. */
    private Intent broadcast(String action) {
        // Keeps the last match, so a test reads the newest broadcast with the action, such as the
        // latest ERROR's extras.
        Intent last = null;
        for (Intent b : shadowOf(this.app).getBroadcastIntents()) {
            if (action.equals(b.getAction())) {
                last = b;
            }
        }
        return last;
    }
}
