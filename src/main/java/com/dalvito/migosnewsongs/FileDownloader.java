/*
 * Each start intent is queued and handled on the worker in onHandleIntent, but onStartCommand
 * first checks it for CANCEL on the main thread. The two sides share currentUri and cancelled,
 * both volatile. A download checks the HTTP status and content type, announces DOWNLOADING, and
 * copies the body into the .part file while polling cancelled. It then renames the file into place
 * or reports the failure. broadcastDownloaded serves both a finished download and the
 * file-already-there shortcut.
 */
package com.dalvito.migosnewsongs;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one intent at a time, and reports DOWNLOADING,
 * then DOWNLOADED, CANCELLED or ERROR. The bytes go to TO_PATH + ".part" first and replace
 * TO_PATH only when complete, so a cancelled or failed download leaves no partial file at the
 * path the cache trusts.
 */
public class FileDownloader extends AppBroadcastService {

    /**
     * Written on the worker thread, read by onStartCommand on the main thread.
     */
    private volatile String currentUri;

    /**
     * Set by onStartCommand for a matching CANCEL, cleared at the start of each download, and
     * polled between buffer reads.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread, ahead of the queue, so that it reaches the
        // download that is running. The intent is still queued; onHandleIntent ignores it.
        if (intent != null && "com.dalvito.migosnewsongs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.dalvito.migosnewsongs.extra.FROM_URI");
            // Only the download running now is affected. A CANCEL for a URI that is still queued,
            // or one sent while nothing runs, sets nothing.
            if (fromUri != null && fromUri.equals(this.currentUri)) {
                this.cancelled = true;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || "com.dalvito.migosnewsongs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.dalvito.migosnewsongs.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.dalvito.migosnewsongs.extra.TO_PATH");
        boolean autoPlay = intent.getBooleanExtra("com.dalvito.migosnewsongs.extra.AUTOPLAY", false);
        File file = new File(toPath);
        // Without OVERWRITE a file already at the path is taken as the download.
        if (!intent.getBooleanExtra("com.dalvito.migosnewsongs.extra.OVERWRITE", false) && file.exists()) {
            // Reported exactly like a finished download, and no DOWNLOADING goes out first, so
            // receivers cannot tell the two apart.
            broadcastDownloaded(fromUri, toPath, autoPlay);
            return;
        }
        // The flag is cleared before currentUri is set. In the other order, a CANCEL for this URI
        // arriving between the two lines would set cancelled and then be wiped out.
        this.cancelled = false;
        this.currentUri = fromUri;
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.dalvito.migosnewsongs.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Only 200 passes. Any other status, 206 or 304 included, becomes an ERROR broadcast
            // that carries the code and message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            // The type is compared without its parameters, e.g. "text/html; charset=utf-8".
            String type = connection.getContentType();
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase();
            ArrayList<String> badTypes = intent.getStringArrayListExtra("com.dalvito.migosnewsongs.extra.UNACCEPTABLE_MIME_TYPES");
            // Entries are compared with the lower-cased bare type. For example, "Text/HTML;
            // charset=utf-8" becomes "text/html" and is refused if listed, so list entries must be
            // lower case.
            if (badTypes != null && badTypes.contains(type)) {
                throw new IOException("Refused content type " + type);
            }
            // Sent only after the response passes both checks, so a refused response goes straight
            // to ERROR with no DOWNLOADING before it.
            Intent downloading = new Intent("com.dalvito.migosnewsongs.FileDownloader.broadcast.DOWNLOADING");
            downloading.putExtra("com.dalvito.migosnewsongs.extra.FROM_URI", fromUri);
            downloading.putExtra("com.dalvito.migosnewsongs.extra.TO_PATH", toPath);
            sendAppBroadcast(downloading);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // cancelled is checked before each read, so a cancel takes effect once the read in
                // progress returns. The buffer it filled is still written.
                while (!this.cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
            // The loop also stops at end of stream, so only this flag tells a cancel apart from a
            // complete body.
            if (this.cancelled) {
                part.delete();
                Intent broadcast = new Intent("com.dalvito.migosnewsongs.FileDownloader.broadcast.CANCELLED");
                broadcast.putExtra("com.dalvito.migosnewsongs.extra.FROM_URI", fromUri);
                sendAppBroadcast(broadcast);
            } else if (part.renameTo(file)) {
                broadcastDownloaded(fromUri, toPath, autoPlay);
            } else {
                throw new IOException("Unable to move " + part + " to " + toPath);
            }
        } catch (IOException e) {
            part.delete();
            Intent broadcast = new Intent("com.dalvito.migosnewsongs.FileDownloader.broadcast.ERROR");
            broadcast.putExtra("com.dalvito.migosnewsongs.extra.FROM_URI", fromUri);
            // e.getMessage() may be null, so receivers can get an ERROR without a message.
            broadcast.putExtra("com.dalvito.migosnewsongs.extra.ERROR_MESSAGE", e.getMessage());
            sendAppBroadcast(broadcast);
        } finally {
            // Cleared on every path, so a later CANCEL with this URI cannot stop the next
            // download.
            this.currentUri = null;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * AUTOPLAY is passed through unchanged from the request that asked for the download.
     */
    private void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
        Intent broadcast = new Intent("com.dalvito.migosnewsongs.FileDownloader.broadcast.DOWNLOADED");
        broadcast.putExtra("com.dalvito.migosnewsongs.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.dalvito.migosnewsongs.extra.TO_PATH", toPath);
        broadcast.putExtra("com.dalvito.migosnewsongs.extra.AUTOPLAY", autoPlay);
        sendAppBroadcast(broadcast);
    }
}
