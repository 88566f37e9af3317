package com.dalvito.migosnewsongs;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of an asset track, given its file descriptor.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor, InfoTask.Tags> {

    public AssetInfoTask(Listener<InfoTask.Tags> listener) {
        super(listener);
    }

    @Override
    protected InfoTask.Tags doInBackground(AssetFileDescriptor... fds) {
        return readTags(fds[0], null);
    }
}
