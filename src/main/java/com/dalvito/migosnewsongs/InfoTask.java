/*
 * An AsyncTask base whose subclasses produce Result in doInBackground, which onPostExecute
 * forwards to the listener. readTags is the shared worker-side helper. It opens a
 * MediaMetadataRetriever on an asset descriptor or a file path and copies four tags out.
 */
package com.dalvito.migosnewsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup run in the background. Its listener gets the result on the main thread, or
 * null when the lookup failed; a cancelled task does not answer.
 */
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface Listener<Result> {
        void onInfoReady(Result result);
    }

    /**
     * The tags of a track file.
     */
    public static class Tags {
        public String title;
        public String artist;
        public String album;
        public String year;
    }

    private final Listener<Result> listener;

    protected InfoTask(Listener<Result> listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Result result) {
        // Forwards whatever doInBackground returned, null included.
        this.listener.onInfoReady(result);
    }

    /**
     * Reads the tags of the asset fd, or of the file at path when fd is null. Null when the source
     * can't be read.
     */
    static Tags readTags(AssetFileDescriptor fd, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (fd != null) {
                // The offset and length pick out the track's bytes inside the descriptor's file,
                // since assets can share one packed file. fd is not closed here.
                retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } else {
                retriever.setDataSource(path);
            }
            Tags tags = new Tags();
            // Each field is null when the file has no such tag.
            tags.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return tags;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Runs on both paths. A failing release is only logged and does not change the
                // returned tags.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
