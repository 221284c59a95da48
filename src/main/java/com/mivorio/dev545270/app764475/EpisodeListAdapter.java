package com.mivorio.dev545270.app764475;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The list screens' adapter: one row per playlist item with its title, and for podcasts its date
 * and download state; the current track's row is marked as activated.
 */
public class EpisodeListAdapter extends RecyclerView.Adapter<EpisodeListAdapter.SelectableViewHolder> {

  /** A row was tapped; position may be RecyclerView.NO_POSITION. */
  public interface EpisodeClickListener {
    void onItemClick(int position);
  }

  /** A row was long-pressed: fill its context menu. */
  public interface EpisodeMenuListener {
    void onCreateItemContextMenu(ContextMenu menu, int position);
  }

  private final Context context;
  private final EpisodeClickListener clickListener;
  private final EpisodeMenuListener menuListener;
  private final int rowLayout;
  Playlist playlist;
  private AudioCacheApi cache;

  /** Rows without a cache, for the bundled tracks and streams of Audio279303. */
  public EpisodeListAdapter(Context context, EpisodeClickListener clickListener,
      EpisodeMenuListener menuListener, Playlist playlist) {
    // Without a cache, only the current row shows a status: the player state.
    this(context, clickListener, menuListener, playlist, null, R.layout.audio_list_row);
  }

  public EpisodeListAdapter(Context context, EpisodeClickListener clickListener,
      EpisodeMenuListener menuListener, Playlist playlist, AudioCacheApi cache, int rowLayout) {
    this.context = context;
    this.clickListener = clickListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
    this.cache = cache;
    this.rowLayout = rowLayout;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  public void setCacheService(AudioCacheApi cache) {
    this.cache = cache;
    notifyDataSetChanged();
  }

  /** The item at that position, null for an invalid one. */
  public AudioItem getItem(int position) {
    // Guards against NO_POSITION (-1) from a tap during layout and against stale positions after
    // the playlist changes.
    return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public SelectableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new SelectableViewHolder(
        LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false));
  }

  @Override
  public void onBindViewHolder(SelectableViewHolder holder, int position) {
    AudioItem item = getItem(position);
    if (item == null) {
      return;
    }
    // Holders are recycled, so the activated state must be set on every bind.
    boolean current = playlist.getCurrentIndex() == position;
    holder.itemView.setActivated(current);
    // An untitled item shows its URI instead.
    holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
    if (holder.date != null) {
      holder.date.setText(formatDate(item.date));
      // The visibility follows the text just set, so a missing date hides the view.
      holder.date.setVisibility(holder.date.length() > 0 ? View.VISIBLE : View.GONE);
    }
    // date_text and status_text are optional: in a row layout without them, findViewById gives
    // null and that part is skipped.
    if (holder.status != null) {
      String status = "";
      // With a cache, every row shows its download status. Without one, only the current row shows
      // the player state, and nothing while stopped.
      if (cache != null) {
        status = cache.getStatus(item.uri).getDisplayText(context);
      } else if (current && playlist.playerState != AudioService.PlaybackState.Stopped) {
        status = playlist.playerState.name();
      }
      holder.status.setText(status);
      holder.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
    }
  }

  /** A feed date as "2 days ago" and the like, the text itself when it is no date. */
  private static CharSequence formatDate(String text) {
    Date date = DateParser.parse(text);
    if (date == null) {
      // Text that is no known date is shown as it is; null becomes empty so the row hides it.
      return text != null ? text : "";
    }
    // The time is relative to now with minute resolution, e.g. a date two days back gives "2 days
    // ago", and a future date gives an "in …" text.
    return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
        DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
  }

  /** A row: tapping it and long-pressing it reach the adapter's two listeners. */
  public class SelectableViewHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener, View.OnCreateContextMenuListener {
    final TextView title;
    final TextView date;
    final TextView status;

    SelectableViewHolder(View itemView) {
      super(itemView);
      title = itemView.findViewById(R.id.title_text);
      date = itemView.findViewById(R.id.date_text);
      status = itemView.findViewById(R.id.status_text);
      itemView.setOnClickListener(this);
      itemView.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View view) {
      // This may be NO_POSITION; listeners should go through getItem, which gives null for it.
      clickListener.onItemClick(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
      menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
    }
  }
}
