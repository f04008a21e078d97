/*
 * Holds one playlist track's text fields, length and source kind, and carries them between
 * components as a Parcel. Equality compares every field, while the hash uses only url, which stays
 * consistent because equal items share a url. Flags built on the source decide whether a track can
 * be shared or cached.
 */
package com.TelneTia;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /**
     * Where the sound comes from, as the Audio195666_track_types entries name it.
     */
    public enum Source {
        ASSET, URL, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * The match ignores case, so "Asset" gives ASSET; any other text, null included, falls
         * back to URL.
         */
        static Source fromType(String type) {
            if ("asset".equalsIgnoreCase(type)) return ASSET;
            if ("live".equalsIgnoreCase(type)) return LIVE;
            return URL;
        }
    }

    /**
     * Text fields start empty rather than null; empty() is the one place shown that sets url to
     * null.
     */
    String title = "";
    String artist = "";
    String album = "";
    String year = "";
    String url = "";
    String description = "";
    long duration;
    Source source = Source.URL;

    AudioItem() {
    }

    static AudioItem empty() {
        AudioItem item = new AudioItem();
        // A null url makes hasUrl and isCacheable false and the hash 0, which marks an item with
        // no track.
        item.url = null;
        return item;
    }

    boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * An address worth sharing: any track that is not an asset of the app.
     */
    boolean hasUrl() {
        // A LIVE stream therefore counts as shareable, though isCacheable leaves it out.
        return !isAsset() && url != null && url.length() > 0;
    }

    /**
     * Only a file on a server can be kept in the audio cache.
     */
    boolean isCacheable() {
        return source == Source.URL && url != null && url.length() > 0;
    }

    static boolean isSameItem(AudioItem a, AudioItem b) {
        // Two nulls count as the same item; otherwise the field-by-field equals decides.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * The address without surrounding blanks and trailing slashes.
     */
    static String normalizeUrl(String url) {
        String result = url.trim();
        while (result.endsWith("/")) result = result.substring(0, result.length() - 1);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return Compare.equal(title, other.title) && Compare.equal(artist, other.artist)
            && Compare.equal(album, other.album) && Compare.equal(year, other.year)
            && Compare.equal(url, other.url) && Compare.equal(description, other.description)
            && duration == other.duration && source == other.source;
    }

    @Override
    public int hashCode() {
        // Built from url alone, which matches equals because equal items have equal urls; a null
        // url hashes to 0.
        return url == null ? 0 : url.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel; source is written by name
        // and read back with valueOf.
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(url);
        dest.writeString(description);
        dest.writeLong(duration);
        dest.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.url = in.readString();
            item.description = in.readString();
            item.duration = in.readLong();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
