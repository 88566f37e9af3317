/*
 * Describes one track and carries it between components as a Parcelable, as the playback service
 * does in its state broadcasts. Two kinds of comparison coexist. equals checks every field, while
 * isSameTrack and normalizeKey compare by URL only, which the service uses to decide whether a
 * paused track is the one asked for.
 */
package com.dalvito.migosnewsongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its kind comes from the track-types array, one word per track: "asset"
 * (a file in the app's assets), "download" (an http(s) file that can be cached) or "live" (a
 * stream).
 */
public class AudioItem implements Parcelable {

    public enum Source {
        ASSET, DOWNLOAD, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * The kind named by a track-types word; an unknown or missing word is an asset.
         */
        public static Source fromType(String type) {
            // Matching ignores case, so LIVE or Download work; null matches nothing and gives
            // ASSET.
            if ("live".equalsIgnoreCase(type)) {
                return LIVE;
            }
            if ("download".equalsIgnoreCase(type)) {
                return DOWNLOAD;
            }
            return ASSET;
        }
    }

    /**
     * Every empty() call returns this one object, so callers must not change its public fields.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String title;
    public String url;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description;
    /**
     * Must not be null when the item is parcelled, since writeToParcel calls name() on it.
     */
    public Source source;

    public AudioItem(String title, String url, String description, Source source) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.source = source;
    }

    /**
     * A copy of other, so that tags can be set on it without changing the playlist's item.
     */
    public AudioItem(AudioItem other) {
        this(other.title, other.url, other.description, other.source);
        this.artist = other.artist;
        this.album = other.album;
        this.year = other.year;
    }

    protected AudioItem(Parcel in) {
        this.title = in.readString();
        this.url = in.readString();
        this.artist = in.readString();
        this.album = in.readString();
        this.year = in.readString();
        this.description = in.readString();
        // valueOf needs the exact name writeToParcel wrote, and the reads must follow the write
        // order field for field.
        this.source = Source.valueOf(in.readString());
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when the url is a web address, which then belongs in shared text.
     */
    public boolean hasUrl() {
        return this.url != null && (this.url.startsWith("http://") || this.url.startsWith("https://"));
    }

    public boolean isAssetFile() {
        return this.source == Source.ASSET;
    }

    public boolean isDownloadable() {
        // Both must hold: a DOWNLOAD item whose url is not http(s) gives false.
        return this.source == Source.DOWNLOAD && hasUrl();
    }

    /**
     * Both items name the same track: the same url, ignoring case and surrounding spaces.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.url != null && b.url != null
                && normalizeKey(a.url).equalsIgnoreCase(normalizeKey(b.url));
    }

    /**
     * The url as a key: trimmed, without a trailing slash; "" for null.
     */
    public static String normalizeKey(String url) {
        if (url == null) {
            return "";
        }
        String key = url.trim();
        // Only one trailing slash is removed: "a//" becomes "a/".
        return key.endsWith("/") ? key.substring(0, key.length() - 1) : key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.areEqual(this.title, other.title) && ObjectUtils.areEqual(this.url, other.url)
                && ObjectUtils.areEqual(this.artist, other.artist) && ObjectUtils.areEqual(this.album, other.album)
                && ObjectUtils.areEqual(this.year, other.year) && ObjectUtils.areEqual(this.description, other.description)
                && this.source == other.source;
    }

    @Override
    public int hashCode() {
        // Uses only url and title, which equals also compares, so equal items hash alike; items
        // that differ only in their tags share a hash.
        return (this.url != null ? this.url.hashCode() : 0) * 31 + (this.title != null ? this.title.hashCode() : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.url);
        dest.writeString(this.artist);
        dest.writeString(this.album);
        dest.writeString(this.year);
        dest.writeString(this.description);
        dest.writeString(this.source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
