/*
 * An AsyncTask whose doInBackground deletes each path and whose onPostExecute passes the combined
 * result to the callback.
 */
package com.dalvito.migosnewsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files on a background thread and tells the callback, on the main thread,
 * whether every one was deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteFileCallback {
        void onDeleteResult(boolean result);
    }

    private final DeleteFileCallback callback;

    public DeleteFileTask(DeleteFileCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // &= always evaluates the delete, so every path is tried even after a failure. For
            // example, if a fails, b is still deleted and the result is false. With no paths the
            // result is true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        this.callback.onDeleteResult(result);
    }
}
