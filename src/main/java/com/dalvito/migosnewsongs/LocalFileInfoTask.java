/*
 * Passes a null descriptor to readTags so that the path is used. Only the first path given to
 * execute is read, and calling execute with none throws.
 */
package com.dalvito.migosnewsongs;

/**
 * Reads the tags of a track file, given its path.
 */
public class LocalFileInfoTask extends InfoTask<String, InfoTask.Tags> {

    public LocalFileInfoTask(Listener<InfoTask.Tags> listener) {
        super(listener);
    }

    @Override
    protected InfoTask.Tags doInBackground(String... paths) {
        return readTags(null, paths[0]);
    }
}
