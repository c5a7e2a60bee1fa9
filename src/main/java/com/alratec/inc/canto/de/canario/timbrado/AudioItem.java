/*
 * Holds a track's texts, location and source kind, and passes between components as a Parcelable.
 * The type decides how the track is treated: isAudioTrack, hasUri and isAsset derive from it.
 * isSameTrack compares only type and uri. artist, album and year are set after construction and
 * travel in the parcel after the constructor's fields.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its texts, where it is (uri) and what kind of source that is.
 */
public class AudioItem implements Parcelable {
    /**
     * Kind of a track, named by the playlist's types array ("asset", "file", "url", "stream").
     */
    public enum TrackType {
        ASSET, FILE, URL, STREAM;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    /**
     * empty() returns this one instance on every call.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public TrackType type;

    public AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * A web URL track, which can be downloaded; live streams can't.
     */
    public boolean isAudioTrack() {
        return type == TrackType.URL;
    }

    /**
     * The track is on the web (a URL or a live stream).
     */
    public boolean hasUri() {
        return type == TrackType.URL || type == TrackType.STREAM;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isSameTrack(AudioItem other) {
        // Texts don't count: the same type and an equal uri, with two null uris counting as equal,
        // make the same track.
        return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        // Two nulls are the same track; a null and a non-null item are not.
        return a == null ? b == null : a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        // The enum travels by name, which createFromParcel turns back with valueOf, so type must
        // be non-null.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads in exactly the order writeToParcel writes (title, description, uri, type,
            // artist, album, year); changing one side needs the same change on the other.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
