package cloud.lornevia.quranalzainahmed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist: where it is (url, read according to its type) and what the screens
 * show about it. Parcelable, so it travels in intents and in saved instance state.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track lives. The names are the values of the track-types string array.
     */
    public enum Type {
        /** An episode file on a web server; it can be streamed or downloaded to the cache. */
        REMOTE_FILE,
        /** A live stream on a web server; it has no end, so it is never downloaded. */
        LIVE_STREAM,
        /** A file on the device, url being its path. */
        LOCAL_FILE,
        /** A file in the app's assets, url being its name under the playlist's audio folder. */
        ASSET_FILE;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String title;
    public String description;
    public String url;
    public String artist;
    public String album;
    /** Release date text of the recording, e.g. from its tags; read with DateParser. */
    public String dateReleased;
    /** Publication date text of the episode; read with DateParser. */
    public String date;
    /** Length in seconds; 0 when unknown. */
    public int duration;
    public Type type;

    /**
     * Collects the parts of a track read from the playlist resources.
     */
    public static class Builder {
        public String file;
        public String title;
        public String description;
        public Type type;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.url = this.file;
            item.title = this.title;
            item.description = this.description;
            item.type = this.type;
            return item;
        }
    }

    public AudioItem() {
    }

    /**
     * An item that is no track, e.g. "nothing playing"; it is the same track as no other item.
     */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /** True for remote files, which the audio cache can download. */
    public boolean isDownloadable() {
        return this.type == Type.REMOTE_FILE;
    }

    /** True when the track comes over the network: remote files and live streams. */
    public boolean isRemote() {
        return this.type == Type.REMOTE_FILE || this.type == Type.LIVE_STREAM;
    }

    public boolean isStream() {
        return this.type == Type.LIVE_STREAM;
    }

    public boolean isLocal() {
        return this.type == Type.LOCAL_FILE;
    }

    public boolean isAsset() {
        return this.type == Type.ASSET_FILE;
    }

    /**
     * True when other is the same track: same url and type, whatever its title or description.
     * An item without url (empty()) matches nothing.
     */
    public boolean isSameTrack(AudioItem other) {
        return other != null && this.url != null && this.url.equals(other.url) && this.type == other.type;
    }

    /** isSameTrack for two items that may be null. */
    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    /** Equal when every field is equal. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return EqualsUtil.areEqual(this.title, other.title)
                && EqualsUtil.areEqual(this.description, other.description)
                && EqualsUtil.areEqual(this.url, other.url)
                && EqualsUtil.areEqual(this.artist, other.artist)
                && EqualsUtil.areEqual(this.album, other.album)
                && EqualsUtil.areEqual(this.dateReleased, other.dateReleased)
                && EqualsUtil.areEqual(this.date, other.date)
                && this.duration == other.duration
                && this.type == other.type;
    }

    @Override
    public int hashCode() {
        return this.url != null ? this.url.hashCode() : 0;
    }

    /*****
     * Parcelable
     *****/

    protected AudioItem(Parcel in) {
        this.title = in.readString();
        this.description = in.readString();
        this.url = in.readString();
        this.artist = in.readString();
        this.album = in.readString();
        this.dateReleased = in.readString();
        this.date = in.readString();
        this.duration = in.readInt();
        String typeName = in.readString();
        this.type = typeName != null ? Type.valueOf(typeName) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.url);
        dest.writeString(this.artist);
        dest.writeString(this.album);
        dest.writeString(this.dateReleased);
        dest.writeString(this.date);
        dest.writeInt(this.duration);
        dest.writeString(this.type != null ? this.type.name() : null);
    }

    @Override
    public int describeContents() {
        return 0;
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
