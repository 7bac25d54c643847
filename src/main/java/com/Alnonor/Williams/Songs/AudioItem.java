package com.Alnonor.Williams.Songs;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. The fields are public and never null, because the screen, the service
 * and the adapter read them directly and compare them as strings.
 */
public class AudioItem implements Parcelable {

    /** Where the track comes from, as named by the track types array ("asset", "file", "stream"). */
    public enum Source {
        ASSET, FILE, STREAM;

        /** A live stream has no length and no file to cache, download or set as a sound. */
        public boolean isLive() {
            return this == STREAM;
        }
    }

    public String Title;
    public String Artist;
    public String Album;
    public String Year;
    public String Uri;
    public String Description;
    public Source source;

    // One shared instance, so "no item" can be compared and passed around without nulls.
    private static final AudioItem NONE = new AudioItem("", "", "", Source.FILE);

    public AudioItem(String uri, String title, String description, Source source) {
        this.Uri = uri != null ? uri : "";
        this.Title = title != null ? title : "";
        this.Description = description != null ? description : "";
        this.Artist = "";
        this.Album = "";
        this.Year = "";
        // An unknown source is treated as a plain file, the same default sourceOf gives.
        this.source = source != null ? source : Source.FILE;
    }

    private AudioItem(Parcel in) {
        // The reads follow writeToParcel's order; the first four pass through the constructor,
        // which turns null into "".
        this(in.readString(), in.readString(), in.readString(), sourceFromName(in.readString()));
        Artist = orEmpty(in.readString());
        Album = orEmpty(in.readString());
        Year = orEmpty(in.readString());
    }

    public static AudioItem none() {
        return NONE;
    }

    /** "asset" -> ASSET, "stream" -> STREAM, anything else (normally "file") -> FILE. */
    public static Source sourceOf(String trackType) {
        // Case and surrounding blanks are ignored: " Stream " gives STREAM.
        if ("asset".equalsIgnoreCase(trackType != null ? trackType.trim() : null)) {
            return Source.ASSET;
        }
        if ("stream".equalsIgnoreCase(trackType != null ? trackType.trim() : null)) {
            return Source.STREAM;
        }
        return Source.FILE;
    }

    /** URIs from the arrays and from a stored file may differ in surrounding blanks only. */
    public static String normalizeUri(String uri) {
        return uri == null ? "" : uri.trim();
    }

    public static boolean sameTrack(AudioItem a, AudioItem b) {
        return (a != null) && (b != null) && normalizeUri(a.Uri).equalsIgnoreCase(normalizeUri(b.Uri));
    }

    /** An asset's Uri is only a path inside the app, so it is not worth sharing. */
    public boolean showsUri() {
        return (source == Source.FILE || source == Source.STREAM) && isHttp();
    }

    /** Only remote files can be downloaded into the cache; streams never end. */
    public boolean isCacheable() {
        return source == Source.FILE && isHttp();
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    private boolean isHttp() {
        // Lowercased with ROOT so the scheme test does not depend on the device locale.
        String uri = normalizeUri(Uri).toLowerCase(java.util.Locale.ROOT);
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    private static String orEmpty(String s) {
        return s != null ? s : "";
    }

    private static Source sourceFromName(String name) {
        try {
            // An unknown name falls back to FILE rather than failing the whole parcel.
            return name != null ? Source.valueOf(name) : Source.FILE;
        } catch (IllegalArgumentException e) {
            return Source.FILE;
        }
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
        // Every field must match exactly, unlike sameTrack; hashCode must stay on the same fields.
        return Objects.equals(Title, other.Title) && Objects.equals(Artist, other.Artist)
                && Objects.equals(Album, other.Album) && Objects.equals(Year, other.Year)
                && Objects.equals(Uri, other.Uri) && Objects.equals(Description, other.Description)
                && source == other.source;
    }

    @Override
    public int hashCode() {
        return Objects.hash(Title, Artist, Album, Year, Uri, Description, source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order matches the Parcel constructor: the constructor's four first, then the tags.
        out.writeString(Uri);
        out.writeString(Title);
        out.writeString(Description);
        // A null source is written as null and reads back as FILE.
        out.writeString(source != null ? source.name() : null);
        out.writeString(Artist);
        out.writeString(Album);
        out.writeString(Year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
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
