package cloud.lornevia.quranalzainahmed;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of the podcast screen's episode list: one per playlist track, showing its title, a
 * bold title for the current track and, while a cache is set, the track's cache or playback state.
 * Taps and long presses go to the two listeners with the row's position.
 */
public class EpisodeListAdapter extends RecyclerView.Adapter<EpisodeListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Fills the context menu of a long-pressed row; the picked entry then reaches the activity's
     * onContextItemSelected.
     */
    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    Playlist playlist;
    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private CacheStore cache;

    public EpisodeListAdapter(Context context, OnItemClickListener clickListener,
                              OnItemContextMenuListener contextMenuListener, Playlist playlist, CacheStore cache) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cache = cache;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        this.notifyDataSetChanged();
    }

    /** A null cache hides the state of every row. */
    public void setCache(CacheStore cache) {
        this.cache = cache;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(this.context)
                .inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = this.playlist.getItem(position);
        holder.title.setText(item.title);
        // The current track is marked by its title in bold.
        holder.title.setTypeface(null, this.playlist.isCurrent(position) ? Typeface.BOLD : Typeface.NORMAL);
        String state = "";
        if (this.cache != null && item.url != null) {
            state = this.cache.getItem(item.url).status.getDescription(this.context);
        }
        holder.status.setText(state);
        holder.status.setVisibility(state.length() > 0 ? View.VISIBLE : View.GONE);
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;

        ViewHolder(View row) {
            super(row);
            this.title = (TextView) row.findViewById(R.id.title_text);
            this.status = (TextView) row.findViewById(R.id.status_text);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            EpisodeListAdapter.this.clickListener.onItemClick(this.getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            EpisodeListAdapter.this.contextMenuListener.onCreateItemContextMenu(menu, this.getAdapterPosition());
        }
    }
}
