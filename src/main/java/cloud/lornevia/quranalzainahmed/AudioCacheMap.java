package cloud.lornevia.quranalzainahmed;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache itself: entries keyed by remote URL. It travels between AudioCacheService and
 * the saver/loader services as a Parcelable and is stored in a file by write/read. Methods are
 * synchronized because the list screen's cleanup task changes entries from a background thread.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    /** A shared map with no entries. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private CacheListener listener;

    /** The entry for the URL, made when first set. */
    private CacheItem entry(String fileName) {
        CacheItem item = this.items.get(fileName);
        if (item == null) {
            item = new CacheItem();
            this.items.put(fileName, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String fileName) {
        CacheItem item = this.items.get(fileName);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Downloads go to the app's own Podcasts folder on external storage, which needs no
     * permission; the application context comes from NetworkUtil.
     */
    @Override
    public String getCachePath() {
        File dir = NetworkUtil.context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
        return dir != null ? dir.getPath() : "";
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String fileName, int progress) {
        entry(fileName).progress = progress;
    }

    @Override
    public synchronized void setStatus(String fileName, int progress, CacheItem.CacheStatus status) {
        entry(fileName).progress = progress;
        setStatus(fileName, status);
    }

    /** The listener hears only a status that differs from the entry's current one. */
    @Override
    public synchronized void setStatus(String fileName, CacheItem.CacheStatus status) {
        CacheItem item = entry(fileName);
        if (item.status != status) {
            item.status = status;
            if (this.listener != null) this.listener.onStatusChanged(fileName, status);
        }
    }

    @Override
    public synchronized void setFilePath(String fileName, String filePath) {
        entry(fileName).filePath = filePath;
    }

    @Override
    public synchronized void setDownloaded(String fileName, boolean downloaded) {
        entry(fileName).downloaded = downloaded;
    }

    @Override
    public synchronized boolean contains(String fileName) {
        return this.items.containsKey(fileName);
    }

    /** Downloaded completely, and the file is still there. */
    @Override
    public synchronized boolean isCached(String fileName) {
        CacheItem item = this.items.get(fileName);
        return item != null && item.downloaded && new File(item.filePath).exists();
    }

    @Override
    public synchronized int getProgress(String fileName) {
        CacheItem item = this.items.get(fileName);
        return item != null ? item.progress : -1;
    }

    @Override
    public synchronized CacheItem.CacheStatus getStatus(String fileName) {
        return getItem(fileName).status;
    }

    @Override
    public synchronized String getFilePath(String fileName) {
        return getItem(fileName).filePath;
    }

    @Override
    public synchronized String getFileName(String fileName) {
        return new File(getFilePath(fileName)).getName();
    }

    /**
     * A path in the cache folder that no other download uses: a random prefix before the name
     * the URL suggests (which keeps the extension), so a new download never meets an old or
     * partial file.
     */
    @Override
    public String createFilePath(String fileName) {
        String name = UUID.randomUUID() + "-" + URLUtil.guessFileName(fileName, null, null);
        return new File(getCachePath(), name).getPath();
    }

    //region Storage

    /** Writes the entries to the file. */
    public synchronized void write(File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(this.items.size());
            for (Map.Entry<String, CacheItem> e : this.items.entrySet()) {
                CacheItem item = e.getValue();
                out.writeUTF(e.getKey());
                out.writeUTF(item.status.name());
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.filePath);
                out.writeInt(item.progress);
            }
        }
    }

    /** Reads a map written by write. */
    public static AudioCacheMap read(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            for (int i = in.readInt(); i > 0; i--) {
                CacheItem item = map.entry(in.readUTF());
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.filePath = in.readUTF();
                item.progress = in.readInt();
            }
        }
        return map;
    }

    //endregion

    //region Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> e : this.items.entrySet()) {
            CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeString(item.status.name());
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.filePath);
            dest.writeInt(item.progress);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            for (int i = source.readInt(); i > 0; i--) {
                CacheItem item = map.entry(source.readString());
                item.status = CacheItem.CacheStatus.valueOf(source.readString());
                item.downloaded = source.readInt() != 0;
                item.filePath = source.readString();
                item.progress = source.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    //endregion
}
