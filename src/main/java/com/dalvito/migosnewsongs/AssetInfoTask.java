/*
 * Takes one asset descriptor, reads its tags through readTags and closes the descriptor whether
 * reading returns or throws.
 */
package com.dalvito.migosnewsongs;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of an asset track, given its file descriptor, which it then closes.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor, InfoTask.Tags> {

    public AssetInfoTask(Listener<InfoTask.Tags> listener) {
        super(listener);
    }

    @Override
    protected InfoTask.Tags doInBackground(AssetFileDescriptor... fds) {
        try {
            return readTags(fds[0], null);
        } finally {
            // A failing close is only logged, so it never replaces the tags already read.
            try {
                fds[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
