package cloud.lornevia.quranalzainahmed;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The episodes of one podcast screen, with the cursor on the current one and the way playback
 * moves through them (order, repeat mode). The screen and AudioService share one instance. A
 * playlist is made by a Builder (on the spot or as a template), by an Expander (from the track
 * resource arrays, in Podcast23951_PlaylistManager) or by a Loader (from the stored file).
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum Order {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Why the playlist moves on: MANUAL when the user asks for the next track, AUTOMATIC when a
     * track has finished playing.
     */
    public enum AdvanceType {
        MANUAL,
        AUTOMATIC
    }

    /**
     * When the list is rebuilt: MANUAL only when the user asks for it (Refresh).
     */
    public enum UpdateMode {
        MANUAL
    }

    private static final Random random = new Random();

    /** Identifies the list; two playlists with the same id are the same list (isSameAs). */
    public String id;
    /** Where the tracks come from; carried along unchanged. */
    public String source;
    public String title;
    public String author;
    public String description;
    public String imageUrl;
    /** The assets folder that asset tracks are opened under; null or empty for the assets root. */
    public String audioFolder;
    public Order order = Order.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The player's state for this list, copied from AudioService. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** When the tracks were read (ms since the epoch); the manager judges a stored list's age by it. */
    public long timestamp;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    /** Names the list as "activity/playlist", e.g. "Podcast23951/podcast_playlist_1". */
    public String path;
    /** The screen that shows one track of this list. */
    public String detailActivityClassName;
    public UpdateMode updateMode = UpdateMode.MANUAL;
    /** The first part of path; a screen whose class name contains it may adopt this list. */
    public String activityTag;
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The playlist a Loader has read (the context is not needed to take it over).
     */
    public Playlist(Loader loader, Context context) {
        Playlist from = loader.playlist;
        this.copySettings(from);
        this.id = from.id;
        this.source = from.source;
        this.title = from.title;
        this.author = from.author;
        this.description = from.description;
        this.imageUrl = from.imageUrl;
        this.timestamp = from.timestamp;
        this.items = from.items;
        this.currentIndex = from.currentIndex;
    }

    /**
     * Takes over how the list is named, shown and played (not its tracks).
     */
    private void copySettings(Playlist from) {
        this.path = from.path;
        this.activityTag = from.activityTag;
        this.detailActivityClassName = from.detailActivityClassName;
        this.audioFolder = from.audioFolder;
        this.updateMode = from.updateMode;
        this.order = from.order;
        this.repeatMode = from.repeatMode;
    }

    /**
     * Whether this podcast's list goes through Podcast23951_PlaylistManager (loaded from its file
     * or expanded there) rather than being built on the spot; a setting shipped with the app.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.Podcast23951_playlist_expandable);
    }

    /**
     * Checks the shared playlist state before two playlists are compared; a playlist keeps no
     * state outside its instances, so there is nothing to put right.
     */
    public static void verifyState() {
    }

    /*****
     * Tracks and cursor
     *****/

    public int size() {
        return this.items != null ? this.items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < this.size();
    }

    /** The track at index, or null for an index outside the list. */
    public AudioItem getItem(int index) {
        return this.isValidIndex(index) ? this.items.get(index) : null;
    }

    /** The url of the track at index, or null for an index outside the list. */
    public String getUrl(int index) {
        AudioItem item = this.getItem(index);
        return item != null ? item.url : null;
    }

    /** The index of the first track with this url, or -1. */
    public int indexOf(String url) {
        for (int i = 0, count = this.size(); i < count; ++i) {
            if (url != null && url.equals(this.items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** The current index; -1 when no track is current. */
    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return this.getItem(this.currentIndex);
    }

    public boolean isCurrent(int index) {
        return index != -1 && index == this.currentIndex;
    }

    /**
     * True when other is the same list (same id), whatever its tracks or cursor; a newer build of
     * a list is the same list as the older one.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && EqualsUtil.areEqual(this.id, other.id);
    }

    /**
     * Moves the cursor to the track before the current one. Before the first track it goes to the
     * last one when all tracks repeat, and otherwise stays on the first.
     *
     * @return the new current index
     */
    public int previous() {
        int index = this.currentIndex - 1;
        if (index < 0) {
            index = this.repeatMode == RepeatMode.ALL_TRACKS ? this.size() - 1 : 0;
        }
        this.currentIndex = this.size() > 0 ? index : -1;
        return this.currentIndex;
    }

    /**
     * Moves the cursor to the next track. A finished track (AUTOMATIC) is played again under
     * ONE_TRACK. SHUFFLE picks another track at random. Past the last track the cursor goes to
     * the first one when all tracks repeat, and otherwise to -1: there is no next track, and the
     * player stops.
     *
     * @return the new current index
     */
    public int next(AdvanceType advanceType) {
        int count = this.size();
        int index;
        if (count == 0) {
            index = -1;
        } else if (advanceType == AdvanceType.AUTOMATIC && this.repeatMode == RepeatMode.ONE_TRACK
                && this.isValidIndex(this.currentIndex)) {
            index = this.currentIndex;
        } else if (this.order == Order.SHUFFLE && count > 1) {
            // One of the other tracks: a random step of 1 to count-1 from the current one.
            index = (Math.max(this.currentIndex, 0) + 1 + random.nextInt(count - 1)) % count;
        } else {
            index = this.currentIndex + 1;
            if (index >= count) {
                index = this.repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
            }
        }
        this.currentIndex = index;
        return index;
    }

    /*****
     * Builder
     *****/

    /**
     * Builds a playlist from settings and tracks given one by one, e.g. from the resource arrays;
     * the id, activity tag and audio folder come from the path.
     */
    public static class Builder {

        public enum Status {
            BUILDING,
            COMPLETE,
            CANCELLED
        }

        public String path;
        public UpdateMode updateMode = UpdateMode.MANUAL;
        public Order order = Order.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailActivityClassName;
        public List<AudioItem> items;
        public long timestamp;
        /** Set by the caller while it adds tracks, so a running build can be called off. */
        public volatile Status status = Status.BUILDING;

        /** The context of the screen that builds the list; nothing here needs to read it. */
        public Builder(Context context) {
        }

        public Playlist build() {
            Playlist list = new Playlist();
            list.id = this.path;
            list.path = this.path;
            list.activityTag = this.path != null ? this.path.split("/", 2)[0] : null;
            // Each screen keeps its bundled files in an assets folder named like it.
            list.audioFolder = list.activityTag;
            list.updateMode = this.updateMode;
            list.order = this.order;
            list.repeatMode = this.repeatMode;
            list.detailActivityClassName = this.detailActivityClassName;
            if (this.items != null) {
                list.items = new ArrayList<AudioItem>(this.items);
            }
            list.timestamp = this.timestamp;
            return list;
        }
    }

    /*****
     * Expander
     *****/

    /**
     * Builds a playlist from the four parallel resource arrays (files, titles, descriptions,
     * track types): the new list keeps the id, source and texts given here and the settings of
     * the template list, and gets fresh tracks and timestamp. Arrays of unequal length, or a type
     * that is not an AudioItem.Type name, make it fail; cancel() stops it between tracks.
     */
    public static class Expander {

        public enum State {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        public volatile State state = State.PENDING;
        public String title;
        public String author;
        public String description;
        public String imageUrl;
        /** The list whose settings (path, order, detail screen...) the new list takes over. */
        public Playlist template;
        private final String id;
        private final String source;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public Expander(String id, String source) {
            this.id = id;
            this.source = source;
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (this.state == State.PENDING) {
                this.state = State.RUNNING;
            }
            if (files.length != titles.length || files.length != descriptions.length
                    || files.length != types.length) {
                this.fail();
                return this;
            }
            for (int i = 0; i < files.length && this.state == State.RUNNING; ++i) {
                AudioItem.Builder track = new AudioItem.Builder();
                track.file = files[i];
                track.title = titles[i];
                track.description = descriptions[i];
                try {
                    track.type = AudioItem.Type.valueOf(types[i]);
                } catch (IllegalArgumentException e) {
                    this.fail();
                    break;
                }
                this.items.add(track.build());
            }
            return this;
        }

        /** A FAILED state is not overwritten, nor is a cancel that came meanwhile. */
        private synchronized void fail() {
            if (this.state == State.RUNNING) {
                this.state = State.FAILED;
            }
        }

        /**
         * The new playlist, or null when expanding failed or was cancelled.
         */
        public synchronized Playlist build() {
            if (this.state == State.FAILED || this.state == State.CANCELLED) {
                return null;
            }
            Playlist list = new Playlist();
            if (this.template != null) {
                list.copySettings(this.template);
            }
            list.id = this.id;
            list.source = this.source;
            list.title = this.title;
            list.author = this.author;
            list.description = this.description;
            list.imageUrl = this.imageUrl;
            list.items = new ArrayList<AudioItem>(this.items);
            list.timestamp = System.currentTimeMillis();
            this.state = State.FINISHED;
            return list;
        }

        public synchronized void cancel() {
            if (this.state == State.PENDING || this.state == State.RUNNING) {
                this.state = State.CANCELLED;
            }
        }

        public boolean isCancelled() {
            return this.state == State.CANCELLED;
        }
    }

    /*****
     * Loader
     *****/

    /**
     * Reads a playlist from, or writes it to, the manager's private file. The file holds a
     * header, the list's fields and its tracks; strings are stored as UTF-8 with their length
     * (-1 for null), enums by name.
     */
    public static class Loader {

        public enum State {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /** Starts every playlist file; a file without it is no playlist. */
        private static final int MAGIC = 0x504c5354;
        private static final int VERSION = 1;

        /** Set to CANCELLED from another thread to stop a load between tracks. */
        public volatile State state = State.PENDING;
        /** The timestamp of the list read or to be written. */
        public long timestamp;
        private Playlist playlist;

        /** A loader that reads a list with load. */
        public Loader() {
        }

        /** A loader that writes list with write. */
        public Loader(Playlist list) {
            this.playlist = list;
            this.timestamp = list.timestamp;
        }

        public boolean isCancelled() {
            return this.state == State.CANCELLED;
        }

        /**
         * Reads the list from the app's private file filename. A missing file throws
         * FileNotFoundException, a file that is no playlist or ends early an IOException (the
         * state is then FAILED). A cancelled load returns early with the state CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            InputStream in = context.openFileInput(filename);
            try {
                this.read(new DataInputStream(new BufferedInputStream(in)));
            } catch (IOException | IllegalArgumentException e) {
                // An unknown enum name counts as a damaged file too.
                synchronized (this) {
                    if (this.state == State.RUNNING) {
                        this.state = State.FAILED;
                    }
                }
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            } finally {
                in.close();
            }
        }

        private void read(DataInputStream in) throws IOException {
            synchronized (this) {
                if (this.state != State.PENDING) {
                    return;
                }
                this.state = State.RUNNING;
            }
            if (in.readInt() != MAGIC || in.readInt() != VERSION) {
                throw new IOException("not a playlist file");
            }
            Playlist list = new Playlist();
            list.id = readString(in);
            list.source = readString(in);
            list.title = readString(in);
            list.author = readString(in);
            list.description = readString(in);
            list.imageUrl = readString(in);
            list.audioFolder = readString(in);
            list.path = readString(in);
            list.activityTag = readString(in);
            list.detailActivityClassName = readString(in);
            list.order = readEnum(in, Order.class);
            list.repeatMode = readEnum(in, RepeatMode.class);
            list.updateMode = readEnum(in, UpdateMode.class);
            list.timestamp = in.readLong();
            list.currentIndex = in.readInt();
            int count = in.readInt();
            for (int i = 0; i < count; ++i) {
                if (this.isCancelled()) {
                    return;
                }
                AudioItem item = new AudioItem();
                item.title = readString(in);
                item.description = readString(in);
                item.url = readString(in);
                item.artist = readString(in);
                item.album = readString(in);
                item.dateReleased = readString(in);
                item.date = readString(in);
                item.duration = in.readInt();
                item.type = readEnum(in, AudioItem.Type.class);
                list.items.add(item);
            }
            synchronized (this) {
                if (this.state == State.RUNNING) {
                    this.playlist = list;
                    this.timestamp = list.timestamp;
                    this.state = State.FINISHED;
                }
            }
        }

        /**
         * Writes the list given to the constructor in the format load reads.
         */
        public void write(DataOutputStream out) throws IOException {
            Playlist list = this.playlist;
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            writeString(out, list.id);
            writeString(out, list.source);
            writeString(out, list.title);
            writeString(out, list.author);
            writeString(out, list.description);
            writeString(out, list.imageUrl);
            writeString(out, list.audioFolder);
            writeString(out, list.path);
            writeString(out, list.activityTag);
            writeString(out, list.detailActivityClassName);
            writeString(out, list.order != null ? list.order.name() : null);
            writeString(out, list.repeatMode != null ? list.repeatMode.name() : null);
            writeString(out, list.updateMode != null ? list.updateMode.name() : null);
            out.writeLong(list.timestamp);
            out.writeInt(list.currentIndex);
            out.writeInt(list.size());
            for (int i = 0, count = list.size(); i < count; ++i) {
                AudioItem item = list.items.get(i);
                writeString(out, item.title);
                writeString(out, item.description);
                writeString(out, item.url);
                writeString(out, item.artist);
                writeString(out, item.album);
                writeString(out, item.dateReleased);
                writeString(out, item.date);
                out.writeInt(item.duration);
                writeString(out, item.type != null ? item.type.name() : null);
            }
        }

        private static void writeString(DataOutputStream out, String s) throws IOException {
            if (s == null) {
                out.writeInt(-1);
            } else {
                byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
                out.writeInt(bytes.length);
                out.write(bytes);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            int length = in.readInt();
            if (length < 0) {
                return null;
            }
            byte[] bytes = new byte[length];
            in.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }

        private static <E extends Enum<E>> E readEnum(DataInputStream in, Class<E> type) throws IOException {
            String name = readString(in);
            return name != null ? Enum.valueOf(type, name) : null;
        }
    }
}
