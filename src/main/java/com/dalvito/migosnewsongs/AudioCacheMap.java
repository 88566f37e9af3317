/*
 * Keeps the cache in a HashMap from URL to CacheItem. Setters create an item on first use, while
 * getters never do. Each setItemStatus, including the one inside setItemStatusAt, tells the single
 * listener. read and write define the byte format that both the file services and the Parcelable
 * methods use, so a map has the same shape in an intent and in the app-private file.
 */
package com.dalvito.migosnewsongs;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The download cache: one CacheItem per track URL. Its files go to the app's own folder on shared
 * storage, Android/data/com.dalvito.migosnewsongs/cache/audio, a path that needs no Context (the
 * service makes its map before it has one). That storage can be unmounted or emptied by the user,
 * so every item the map makes is removable.
 * <p>
 * The map is written in one format, to the saver's file and inside a Parcel alike: an int count,
 * then per item the URL, the state name and the file path (each writeUTF), the progress (int),
 * downloaded and removable (booleans). The cache directory and the listener are not written.
 */
public class AudioCacheMap implements AudioCacheContract, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                // The Parcel holds the one byte array writeToParcel made. A short array gives an
                // IOException, which is rethrown unchecked because createFromParcel cannot throw
                // checked exceptions.
                return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    private final HashMap<String, CacheItem> items = new HashMap<>();
    /**
     * Restored maps also come from the no-argument constructor, so they get the current storage
     * root, not a stored one.
     */
    private final String cacheDirPath;
    /**
     * A map read from a file or a Parcel has no listener until setListener is called.
     */
    private CacheStatusListener listener;

    public AudioCacheMap() {
        this.cacheDirPath = Environment.getExternalStorageDirectory() + "/Android/data/com.dalvito.migosnewsongs/cache/audio";
    }

    /**
     * Reads a map written by write.
     */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // The count comes first. Zero or a negative count gives an empty map, and a stream shorter
        // than the count promises throws EOFException.
        for (int count = in.readInt(); count > 0; count--) {
            String fromUri = in.readUTF();
            CacheItem item = new CacheItem();
            // valueOf throws IllegalArgumentException on a state name the enum lacks; the loader
            // catches it.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.filePath = in.readUTF();
            item.progress = in.readInt();
            item.downloaded = in.readBoolean();
            item.removable = in.readBoolean();
            map.items.put(fromUri, item);
        }
        return map;
    }

    /**
     * Writes every item; read gives the map back.
     */
    void write(DataOutputStream out) throws IOException {
        // item.state.name() and writeUTF both fail on null, so every item needs a non-null state
        // and file path to be written.
        out.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeUTF(item.filePath);
            out.writeInt(item.progress);
            out.writeBoolean(item.downloaded);
            out.writeBoolean(item.removable);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The whole map goes in as one byte array, so the Parcel reuses the file format instead of
        // a second layout.
        dest.writeByteArray(bytes.toByteArray());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The URL's item; a URL the map does not hold gets a new removable one.
     */
    private CacheItem itemFor(String fromUri) {
        CacheItem item = this.items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            item.removable = true;
            this.items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = this.items.get(fromUri);
        // Getters come through here and never add an item, so asking about an unknown URL leaves
        // hasItem false.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        return this.cacheDirPath;
    }

    @Override
    public void setListener(CacheStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        itemFor(fromUri).progress = progress;
    }

    @Override
    public void setItemStatusAt(String fromUri, int position, CacheItem.CacheState status) {
        // The position is set first, so a listener told of the status change already finds the new
        // position in the item.
        itemFor(fromUri).progress = position;
        setItemStatus(fromUri, status);
    }

    @Override
    public void setItemStatus(String fromUri, CacheItem.CacheState status) {
        itemFor(fromUri).state = status;
        if (this.listener != null) {
            // The listener is told even when the new status equals the old one.
            this.listener.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public void setFilePath(String fromUri, String path) {
        itemFor(fromUri).filePath = path;
    }

    @Override
    public void setDownloaded(String fromUri, boolean downloaded) {
        itemFor(fromUri).downloaded = downloaded;
    }

    @Override
    public boolean hasItem(String fromUri) {
        return this.items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    @Override
    public CacheItem.CacheState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public String getFilePath(String fromUri) {
        return getItem(fromUri).filePath;
    }

    /**
     * A path not below the shared-storage root comes back as it is.
     */
    @Override
    public String getPartialPath(String cacheDir) {
        String root = Environment.getExternalStorageDirectory() + "/";
        // Example: with the root /storage/emulated/0, the cache directory comes back as
        // Android/data/com.dalvito.migosnewsongs/cache/audio.
        return cacheDir.startsWith(root) ? cacheDir.substring(root.length()) : cacheDir;
    }

    /**
     * The file is named by the hash of the whole URL, so that two URLs ending in the same name do
     * not share a file, followed by the URL's last path segment.
     */
    @Override
    public String createPath(String fromUri) {
        // A URL with an empty path has no last segment, and the name falls back to audio.
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null) {
            name = "audio";
        }
        return this.cacheDirPath + "/" + Integer.toHexString(fromUri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
