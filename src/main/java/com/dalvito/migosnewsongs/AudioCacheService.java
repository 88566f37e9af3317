/*
 * Keeps an in-memory map of audio cache entries keyed by source URI and coordinates three helper
 * services around it: FileDownloader fetches files, AudioCacheSaver writes the map to a named file
 * and AudioCacheLoader reads one back. Requests arrive as start intents or as direct calls on the
 * bound service. Results come back as broadcasts that three inner receivers turn into entry status
 * changes and into AudioCache broadcasts for the rest of the app. Saves and loads are tracked by
 * file name so replies for other names are ignored, and a load asked for during a save waits until
 * the saver answers. onDestroy unregisters the receivers, asks for a save to the last loaded file
 * and drops the map.
 */
package com.dalvito.migosnewsongs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCacheContract by forwarding each contract method except setListener to cache.
 * Each forwarder checks for null because onDestroy sets cache to null; after that, getters return
 * an empty string, false, NONE or CacheItem.empty(), and setters do nothing.
 */
public class AudioCacheService extends Service implements AudioCacheContract {
    /**
     * Name of the file the current map was loaded from. Only a LOADED reply sets it, and onDestroy
     * uses it as the save target, so while it is empty that final save does nothing.
     */
    String loadedFileName = "";
    /**
     * One-slot queue for a load asked for during a save. A second request before the save finishes
     * replaces the first, and the empty string means no load is waiting.
     */
    String pendingLoadFileName = "";
    /**
     * Holds the live entries. A completed load replaces it wholesale and onDestroy sets it to
     * null. saveCache casts it to AudioCacheMap to parcel it, so it must stay that type.
     */
    AudioCacheContract cache = new AudioCacheMap();
    /**
     * Single outside observer set through setListener; the bridges installed on the map call it
     * after sending each STATUS_CHANGE broadcast.
     */
    private CacheStatusListener listener;
    private final Handler handler = new Handler();

    @Override
    public final CacheItem getItem(String fromUri) {
        return this.cache != null ? this.cache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        return this.cache != null ? this.cache.getCacheDirPath() : "";
    }

    @Override
    public final void setListener(CacheStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String fromUri, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setItemStatusAt(String fromUri, int position, CacheItem.CacheState status) {
        if (this.cache != null) {
            this.cache.setItemStatusAt(fromUri, position, status);
        }
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.CacheState status) {
        if (this.cache != null) {
            this.cache.setItemStatus(fromUri, status);
        }
    }

    @Override
    public final void setFilePath(String fromUri, String path) {
        if (this.cache != null) {
            this.cache.setFilePath(fromUri, path);
        }
    }

    @Override
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (this.cache != null) {
            this.cache.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * Entry point for a download. It returns false for a null or empty URI, a dropped cache, or
     * when DownloadPolicy forbids downloads. Example: an entry marked cached whose file was
     * removed is set to QUEUED, gets a path from createPath and is handed to FileDownloader.
     */
    public final boolean startDownload(String fromUri, boolean overWrite, boolean autoPlay) {
        if (this.cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // overWrite skips this cache check; the downloader gets it too. When the entry says cached
        // but the file no longer exists on disk, the code falls through and downloads it again.
        // Returns true both for an already cached file and for a started download.
        if (!overWrite && this.cache.isCached(fromUri)) {
            String path = this.cache.getFilePath(fromUri);
            if (new File(path).exists()) {
                // The file is present, so the entry is marked READY and the app gets
                // ALREADY_IN_CACHE with the path and the autoPlay flag instead of a download.
                this.cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
                Intent cacheIntent = new Intent();
                cacheIntent.setAction("com.dalvito.migosnewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
                cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                cacheIntent.putExtra("com.dalvito.migosnewsongs.extra.FROM_URI", fromUri);
                cacheIntent.putExtra("com.dalvito.migosnewsongs.extra.TO_PATH", path);
                cacheIntent.putExtra("com.dalvito.migosnewsongs.extra.AUTOPLAY", autoPlay);
                sendAppBroadcast(cacheIntent);
                return true;
            }
        }
        // Checked only after the cache lookup, so a file already on disk is still reported as
        // cached even when downloads are not allowed.
        if (!DownloadPolicy.isDownloadAllowed()) {
            return false;
        }
        this.cache.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);
        // Creates the cache directory, with any missing parents, before a path inside it is built
        // for the downloader.
        new File(this.cache.getCacheDirPath()).mkdirs();
        String path = this.cache.createPath(fromUri);
        this.cache.setFilePath(fromUri, path);
        Intent serviceIntent = new Intent(this, FileDownloader.class);
        serviceIntent.putExtra("com.dalvito.migosnewsongs.extra.FROM_URI", fromUri);
        // TO_PATH is read back from the entry after it was stored, so the downloader and the map
        // hold the same path.
        serviceIntent.putExtra("com.dalvito.migosnewsongs.extra.TO_PATH", this.cache.getFilePath(fromUri));
        serviceIntent.putExtra("com.dalvito.migosnewsongs.extra.ACCEPT_HEADER", "audio/*");
        serviceIntent.putExtra("com.dalvito.migosnewsongs.extra.AUTOPLAY", autoPlay);
        // overWrite is passed on, so a forced download replaces a file already at the path.
        serviceIntent.putExtra("com.dalvito.migosnewsongs.extra.OVERWRITE", overWrite);
        ArrayList<String> badTypes = new ArrayList<>();
        badTypes.add("text/html");
        serviceIntent.putStringArrayListExtra("com.dalvito.migosnewsongs.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
        startService(serviceIntent);
        return true;
    }

    /**
     * Generic failure notice: the FILE extra is empty and no ERROR_MESSAGE is attached, so
     * receivers cannot tell which entry failed.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dalvito.migosnewsongs.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalvito.migosnewsongs.extra.FILE", "");
        sendAppBroadcast(broadcast);
    }

    /**
     * Sends the status as the enum constant's name, so a receiver turns it back with
     * CacheState.valueOf. Renaming a constant changes what is sent.
     */
    final void broadcastStatus(String fromUri, CacheItem.CacheState status) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dalvito.migosnewsongs.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalvito.migosnewsongs.extra.STATUS", status.name());
        broadcast.putExtra("com.dalvito.migosnewsongs.extra.FILE", fromUri);
        sendAppBroadcast(broadcast);
    }

    @Override
    public final boolean hasItem(String fromUri) {
        return this.cache != null ? this.cache.hasItem(fromUri) : false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        return this.cache != null ? this.cache.isCached(fromUri) : false;
    }

    @Override
    public final CacheItem.CacheState getStatus(String fromUri) {
        return this.cache != null ? this.cache.getStatus(fromUri) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getFilePath(String fromUri) {
        return this.cache != null ? this.cache.getFilePath(fromUri) : "";
    }

    @Override
    public final String getPartialPath(String cacheDir) {
        return this.cache != null ? this.cache.getPartialPath(cacheDir) : "";
    }

    @Override
    public final String createPath(String fromUri) {
        return this.cache != null ? this.cache.createPath(fromUri) : "";
    }

    /**
     * saving makes loadCache defer. savingFileName and loadingFileName name the request in flight,
     * so a repeated request for the same name is dropped and replies for another name are ignored.
     */
    private boolean saving;
    private boolean loading;
    private String savingFileName;
    private String loadingFileName;
    /**
     * Created and registered in onCreate, unregistered and set to null in onDestroy; a non-null
     * value means registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Puts the map into the intent as a parcelable, together with the target name, and starts
     * AudioCacheSaver. The call returns at once and the SAVED, CANCELLED or ERROR reply reaches
     * AudioCacheSaverReceiver. A call with another name while a save runs replaces savingFileName,
     * so only the reply for the newest name is acted on.
     */
    final void saveCache(String fileName) {
        if (fileName == null || fileName.length() <= 0 || this.cache == null || fileName.equals(this.savingFileName)) {
            return;
        }
        Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
        serviceIntent.putExtra("com.dalvito.migosnewsongs.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
        serviceIntent.putExtra("com.dalvito.migosnewsongs.extra.FILENAME", fileName);
        this.saving = true;
        this.savingFileName = fileName;
        startService(serviceIntent);
    }

    /**
     * Starts AudioCacheLoader for the named file, and the new map arrives later in
     * AudioCacheLoaderReceiver. Example: while a.dat is being saved, loadCache(b.dat) only stores
     * b.dat as pending. When the saver replies for a.dat, saving is cleared and loadCache(b.dat)
     * starts the loader.
     */
    final void loadCache(String fileName) {
        if (fileName == null || fileName.length() <= 0 || this.cache == null || fileName.equals(this.loadingFileName)) {
            return;
        }
        // During a save the name waits as pending; the saver's reply starts it.
        if (this.saving) {
            this.pendingLoadFileName = fileName;
            return;
        }
        Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
        serviceIntent.putExtra("com.dalvito.migosnewsongs.extra.FILENAME", fileName);
        this.loading = true;
        this.loadingFileName = fileName;
        startService(serviceIntent);
        // Clears the pending slot when this call is the load that was waiting, so the saver's
        // reply does not start the same load a second time.
        if (fileName.equals(this.pendingLoadFileName)) {
            this.pendingLoadFileName = "";
        }
    }

    /**
     * Removes the downloaded file of a cached entry and marks the entry as not downloaded, with
     * status READY. Returns false when there is no cache, the URI is null or empty, downloads are
     * not allowed or the entry is not cached. Otherwise returns true before anyone knows whether
     * the deletion worked.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (this.cache == null || fromUri == null || fromUri.length() <= 0 || !DownloadPolicy.isDownloadAllowed() || !this.cache.isCached(fromUri)) {
            return false;
        }
        final String path = this.cache.getFilePath(fromUri);
        // An entry with no stored path counts as done and is left unchanged.
        if (path == null || path.length() <= 0) {
            return true;
        }
        if (new File(path).exists()) {
            // Deletion goes through DeleteFileTask. Its callback either resets the entry and sends
            // DELETED, or sends ERROR with a localized message that names the path.
            new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
                @Override
                public final void onDeleteResult(boolean result) {
                    String errorMessage;
                    if (result) {
                        // The service's own setters, which do nothing once onDestroy has dropped
                        // the cache.
                        AudioCacheService.this.setDownloaded(fromUri, false);
                        AudioCacheService.this.setItemStatus(fromUri, CacheItem.CacheState.READY);
                        Intent deleted = new Intent();
                        deleted.setAction("com.dalvito.migosnewsongs.AudioCache.broadcast.DELETED");
                        deleted.addCategory(Intent.CATEGORY_DEFAULT);
                        deleted.putExtra("com.dalvito.migosnewsongs.extra.FROM_URI", fromUri);
                        deleted.putExtra("com.dalvito.migosnewsongs.extra.TO_PATH", path);
                        AudioCacheService.this.sendAppBroadcast(deleted);
                        return;
                    }
                    // Failure leaves the entry as it was, still marked downloaded, and reports the
                    // URI in FILE.
                    errorMessage = getString(R.string.unable_to_delete_file, path);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.dalvito.migosnewsongs.AudioCache.broadcast.ERROR");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.dalvito.migosnewsongs.extra.ERROR_MESSAGE", errorMessage);
                    broadcast.putExtra("com.dalvito.migosnewsongs.extra.FILE", fromUri);
                    AudioCacheService.this.sendAppBroadcast(broadcast);
                }
            }).execute(path);
            return true;
        }
        // The file is already gone, so the entry is reset directly on the map and no DELETED
        // broadcast is sent.
        this.cache.setDownloaded(fromUri, false);
        this.cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
        return true;
    }

    /**
     * Used by both the saver and loader receivers to report a cancelled save or load under its
     * file name.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dalvito.migosnewsongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvito.migosnewsongs.extra.FILENAME", fileName);
        sendAppBroadcast(intent);
    }

    /**
     * Limits each outgoing broadcast to this app's package so that components of other apps do not
     * receive it.
     */
    private void sendAppBroadcast(Intent intent) {
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * From Android 13, receivers are registered with RECEIVER_NOT_EXPORTED so broadcasts from
     * other apps do not reach them; older versions use the plain overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Each bind returns a ServiceBinder built around this service, which gives bound clients
     * direct calls such as startDownload and deleteCachedFile.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all had
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up a usable map, installs the status bridge and registers the three reply receivers;
     * the null checks keep a receiver from being registered twice.
     */
    @Override
    public void onCreate() {
        // A null map or the shared AudioCacheMap.EMPTY instance is replaced, so status updates go
        // to a map owned by this service.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }
        // Each status change on the map is sent as a STATUS_CHANGE broadcast first and then passed
        // to the outside listener. The loader receiver installs the same bridge on each map it
        // swaps in.
        this.cache.setListener(new CacheStatusListener() {
            @Override
            public final void onStatusChanged(String fromUri, CacheItem.CacheState status) {
                broadcastStatus(fromUri, status);
                if (listener != null) {
                    listener.onStatusChanged(fromUri, status);
                }
            }
        });
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvito.migosnewsongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dalvito.migosnewsongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dalvito.migosnewsongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dalvito.migosnewsongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                registerAppReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvito.migosnewsongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dalvito.migosnewsongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dalvito.migosnewsongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                registerAppReceiver(this.saverReceiver, filter);
                // Starts with no save in progress, so the first saveCache call for any name goes
                // through.
                this.saving = false;
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvito.migosnewsongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dalvito.migosnewsongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dalvito.migosnewsongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                registerAppReceiver(this.loaderReceiver, filter);
                this.loading = false;
                this.loadingFileName = "";
            }
        }
    }

    /**
     * Receivers are unregistered before saveCache, so this service no longer handles the saver's
     * reply to this last save.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFileName = "";
        }
        // Does nothing when no file was loaded, because loadedFileName is then empty.
        saveCache(this.loadedFileName);
        if (this.cache != null) {
            this.cache.setListener(null);
        }
        // After this, the forwarding methods return their defaults, and startDownload,
        // deleteCachedFile, saveCache and loadCache return early.
        this.cache = null;
    }

    /**
     * Dispatches start intents by action. SAVE_CACHE and LOAD_CACHE fall back to the default cache
     * file name when FILENAME is missing or empty, DOWNLOAD reads OVERWRITE and AUTOPLAY as false
     * when absent, and an unknown action does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.dalvito.migosnewsongs.AudioCache.action.START")) {
            // If the process is killed, the system does not restart this service with a null intent.
            return START_NOT_STICKY;
        }

        String fileName;
        if (action.equals("com.dalvito.migosnewsongs.AudioCache.action.SAVE_CACHE")) {
            fileName = intent.getStringExtra("com.dalvito.migosnewsongs.extra.FILENAME");//保存的文件名称
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.dalvito.migosnewsongs_cache.dat";
            }
            saveCache(fileName);
        } else if (action.equals("com.dalvito.migosnewsongs.AudioCache.action.LOAD_CACHE")) {
            fileName = intent.getStringExtra("com.dalvito.migosnewsongs.extra.FILENAME");//添加到缓存map文件名称
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.dalvito.migosnewsongs_cache.dat";
            }
            loadCache(fileName);
        } else if (action.equals("com.dalvito.migosnewsongs.AudioCache.action.SET_ITEM")) {
            // SET_ITEM needs no handling here
        } else if (action.equals("com.dalvito.migosnewsongs.AudioCache.action.DOWNLOAD")) {
            startDownload(intent.getStringExtra("com.dalvito.migosnewsongs.extra.FROM_URI"),
                    intent.getBooleanExtra("com.dalvito.migosnewsongs.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.dalvito.migosnewsongs.extra.AUTOPLAY", false));
        } else if (action.equals("com.dalvito.migosnewsongs.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.dalvito.migosnewsongs.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Turns FileDownloader replies into entry status changes and AudioCache broadcasts. Each
     * branch ignores replies whose URI is null, empty or not in the current map, for example after
     * a load replaced the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            String toPath;
            String errorMessage;
            if ("com.dalvito.migosnewsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.dalvito.migosnewsongs.extra.FROM_URI");
                // If this check fails, the code below tests the same action against the other
                // replies; none of them match, so the broadcast is dropped.
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    toPath = intent.getStringExtra("com.dalvito.migosnewsongs.extra.TO_PATH");
                    cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                    Intent cacheIntent = new Intent();
                    cacheIntent.setAction("com.dalvito.migosnewsongs.AudioCache.broadcast.DOWNLOADING");
                    cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cacheIntent.putExtra("com.dalvito.migosnewsongs.extra.FROM_URI", fromUri);//下载的Uri
                    cacheIntent.putExtra("com.dalvito.migosnewsongs.extra.TO_PATH", toPath);//下载的path
                    sendAppBroadcast(cacheIntent);
                    return;
                }

            }

            if ("com.dalvito.migosnewsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.dalvito.migosnewsongs.extra.FROM_URI");//下载下来的Uri
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    toPath = intent.getStringExtra("com.dalvito.migosnewsongs.extra.TO_PATH");//下载音频的路径
                    cache.setDownloaded(fromUri, true);//下载完成
                    cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);//保存下载状态
                    boolean autoPlay = intent.getBooleanExtra("com.dalvito.migosnewsongs.extra.AUTOPLAY", false);//是否自动播放

                    // Relays the result under the AudioCache DOWNLOADED action with the URI, path
                    // and autoplay flag taken from the downloader's reply.
                    Intent cacheIntent = new Intent();
                    cacheIntent.setAction("com.dalvito.migosnewsongs.AudioCache.broadcast.DOWNLOADED");
                    cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cacheIntent.putExtra("com.dalvito.migosnewsongs.extra.FROM_URI", fromUri);
                    cacheIntent.putExtra("com.dalvito.migosnewsongs.extra.TO_PATH", toPath);
                    cacheIntent.putExtra("com.dalvito.migosnewsongs.extra.AUTOPLAY", autoPlay);
                    sendAppBroadcast(cacheIntent);

                }
            } else if ("com.dalvito.migosnewsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download only changes the entry status; this branch sends no
                // AudioCache broadcast of its own.
                fromUri = intent.getStringExtra("com.dalvito.migosnewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    cache.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);//取消状态
                }
            } else if ("com.dalvito.migosnewsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.dalvito.migosnewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    cache.setItemStatus(fromUri, CacheItem.CacheState.ERROR);//错误状态
                    errorMessage = intent.getStringExtra("com.dalvito.migosnewsongs.extra.ERROR_MESSAGE");
                    // A message from the downloader is forwarded together with the URI. Without
                    // one, broadcastError sends the generic error that names no file.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent cacheIntent = new Intent();
                        cacheIntent.setAction("com.dalvito.migosnewsongs.AudioCache.broadcast.ERROR");
                        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        cacheIntent.putExtra("com.dalvito.migosnewsongs.extra.ERROR_MESSAGE", errorMessage);
                        cacheIntent.putExtra("com.dalvito.migosnewsongs.extra.FILE", fromUri);
                        sendAppBroadcast(cacheIntent);
                    } else {
                        broadcastError();
                    }
                }
            }

        }
    }

    /**
     * Acts only on the reply for the file currently being saved, so a reply for an older, replaced
     * save is ignored. Each outcome, whether saved, cancelled or error, clears the save state and
     * then starts any load that waited for it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.dalvito.migosnewsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.dalvito.migosnewsongs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    Intent cacheIntent = new Intent();//保存缓存成功
                    cacheIntent.setAction("com.dalvito.migosnewsongs.AudioCache.broadcast.SAVED");
                    cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cacheIntent.putExtra("com.dalvito.migosnewsongs.extra.FILENAME", fileName);
                    sendAppBroadcast(cacheIntent);

                    // Cleared before the pending load starts, because loadCache would otherwise
                    // store the name as pending again.
                    saving = false;
                    savingFileName = "";
                    // loadCache clears the pending slot itself when it starts the load. The reset
                    // below also empties the slot when loadCache returned early, for example
                    // because that file is already loading.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.dalvito.migosnewsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.dalvito.migosnewsongs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);

                    saving = false;
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.dalvito.migosnewsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.dalvito.migosnewsongs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();

                    saving = false;
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }

                }
            }
        }
    }

    /**
     * Applies the outcome of the load named in loadingFileName and ignores replies for other
     * names. Only LOADED changes the map; after a cancel or an error the previous map stays in
     * use.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.dalvito.migosnewsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.dalvito.migosnewsongs.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // Storing the name makes onDestroy save the map back to the same file.
                    loadedFileName = fileName;
                    // The map is replaced by the one parcelled in the reply, so entries that
                    // existed only in the old map, such as queued downloads, are gone. Because
                    // this is a new object, the status bridge is installed on it below.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.dalvito.migosnewsongs.extra.AUDIO_CACHE");
                    if (fileName.equals(pendingLoadFileName)) {
                        pendingLoadFileName = "";
                    }

                    cache.setListener(new CacheStatusListener() {
                        @Override
                        public final void onStatusChanged(String fromUri, CacheItem.CacheState status) {
                            broadcastStatus(fromUri, status);
                            if (listener != null) {
                                listener.onStatusChanged(fromUri, status);
                            }
                        }
                    });//对缓存设置监听

                    Intent cacheIntent = new Intent();
                    cacheIntent.setAction("com.dalvito.migosnewsongs.AudioCache.broadcast.LOADED");
                    cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cacheIntent.putExtra("com.dalvito.migosnewsongs.extra.FILENAME", fileName);
                    sendAppBroadcast(cacheIntent);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.dalvito.migosnewsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.dalvito.migosnewsongs.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.dalvito.migosnewsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.dalvito.migosnewsongs.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";

                }
            }
        }
    }
}
