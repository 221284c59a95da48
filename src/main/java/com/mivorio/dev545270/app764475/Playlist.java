/*
 * Keeps an ordered list of audio items with a current index, and moves that index through next and
 * previous according to the repeat and shuffle modes. PlaylistExpander builds a Playlist either
 * from four parallel string arrays or by fetching each RSS entry's feed over HTTP and turning its
 * item elements into remote episodes. Its build() then copies the settings and items into a new
 * Playlist, clears an out-of-range current index and makes a shuffle order when shuffle is on.
 * PlaylistLoader writes a playlist to an app-private file as JSON and reads it back, keeping its
 * progress in a volatile state that another thread can set to CANCELLED.
 */
package com.mivorio.dev545270.app764475;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/** An ordered list of tracks with its current index, play modes and owner screen. */
public class Playlist {

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  /** MANUAL: the user moved; AUTOMATIC: the player reached the end of a track. */
  public enum AdvanceMode { MANUAL, AUTOMATIC }

  public enum ExpandMode { AUTOMATIC, MANUAL }

  /** "<Screen>/<playlist name>", stable across expand, save and load. */
  public String id;
  /** The asset folder of the asset items. */
  public String audioFolder;
  /** The screen that may adopt this playlist from the service. */
  public String ownerClassName;
  /** The first segment of the id: the name of the playlist's own list screen. */
  public String ownerName;
  public ExpandMode expandMode = ExpandMode.AUTOMATIC;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  /**
   * A permutation of item indices giving the play order in shuffle mode; it is null until
   * shuffle() runs, and step() rebuilds it whenever its size differs from the item count.
   */
  public ArrayList<Integer> shuffleOrder;
  public ArrayList<AudioItem> items = new ArrayList<>();
  /**
   * -1 means no current track; setCurrentIndex stores any value unchecked, so getCurrentItem
   * returns null when the index is out of range.
   */
  private int currentIndex = -1;
  public int currentPosition;
  public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

  /** A playlist is expandable when one of its track types is a feed. */
  public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
    // Only the types array is read; the loop returns at the first entry whose type parses to RSS.
    for (String type : context.getResources().getStringArray(typesArrayRes)) {
      if (AudioItem.Type.parse(type) == AudioItem.Type.RSS) {
        return true;
      }
    }
    return false;
  }

  public int size() {
    return items.size();
  }

  public AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  public void setCurrentIndex(int index) {
    currentIndex = index;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  public boolean isCurrentIndex(int index) {
    return index == currentIndex;
  }

  public int indexOf(AudioItem item) {
    return items.indexOf(item);
  }

  public int indexOfUri(String uri) {
    // Scans in order, so when URIs repeat the first matching index is returned.
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).uri.equals(uri)) {
        return i;
      }
    }
    return -1;
  }

  public String getUri(int index) {
    AudioItem item = getItem(index);
    return item == null ? null : item.uri;
  }

  /** The same playlist (same id), whichever instance or contents. */
  public boolean isSameAs(Playlist other) {
    // Two playlists whose ids are null never count as the same, not even one instance compared
    // with itself.
    return other != null && id != null && id.equals(other.id);
  }

  /**
   * Moves to the next track in play order. MANUAL moves on even in repeat one; AUTOMATIC stays
   * on the track in repeat one. Past the last track only repeat all wraps round.
   * Returns false when there is no next track.
   */
  public boolean next(AdvanceMode mode) {
    if (items.isEmpty()) {
      return false;
    }
    // Repeat one keeps the index only when it is valid; with no current track the call falls
    // through to step, which then starts at the first position.
    if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
      return true;
    }
    return step(1);
  }

  /** Moves to the previous track in play order; before the first only repeat all wraps round. */
  public boolean previous() {
    // With no current track, step(-1) also lands on the first position rather than the last.
    return !items.isEmpty() && step(-1);
  }

  /** Makes a new random play order for shuffle mode. */
  public void shuffle() {
    shuffleOrder = new ArrayList<>();
    for (int i = 0; i < items.size(); i++) {
      shuffleOrder.add(i);
    }
    Collections.shuffle(shuffleOrder);
  }

  /**
   * Works on positions in play order, which is the shuffle order when shuffled or the plain index
   * otherwise. Example: five items, repeat all, current index 4, delta 1 gives next 5, wrapped to
   * (5+5)%5 = 0; delta -1 from 0 gives (-1+5)%5 = 4.
   */
  private boolean step(int delta) {
    boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
    // A size mismatch means items changed since the order was made, so a fresh order is drawn
    // before looking up the current index.
    if (shuffled && (shuffleOrder == null || shuffleOrder.size() != items.size())) {
      shuffle();
    }
    int position = shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    int next = position + delta;
    // Position -1 means the current index is absent from the order or no track is set; a backward
    // step then starts at 0 instead of failing.
    if (position < 0 && delta < 0) {
      next = 0;
    }
    if (next < 0 || next >= items.size()) {
      if (repeatMode != RepeatMode.ALL_TRACKS) {
        return false;
      }
      next = (next + items.size()) % items.size();
    }
    // In shuffle mode the position is mapped back through the order to a real item index.
    currentIndex = shuffled ? shuffleOrder.get(next) : next;
    return true;
  }

  /**
   * Builds a playlist: on a screen from its four track arrays, or in a playlist manager by
   * expanding each feed entry into its episodes.
   */
  public static class PlaylistExpander {
    /**
     * Fallback for both the id and the audio folder when the two-argument constructor was not
     * used.
     */
    public String path;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String ownerClassName;
    public int currentIndex = -1;
    public int currentPosition;
    private String id;
    private String audioFolder;
    private final ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * These flags are volatile because cancel() and the is* queries may run on another thread
     * while expand() works.
     */
    private volatile boolean cancelled;
    private volatile boolean started;
    private volatile boolean running;
    private boolean failed;

    public PlaylistExpander(Context context) {
    }

    public PlaylistExpander(String id, String audioFolder) {
      this.id = id;
      this.audioFolder = audioFolder;
    }

    /** Adds the tracks of the four parallel arrays as they are, fetching nothing. */
    public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
        int descriptionsRes, int typesRes) {
      Resources resources = context.getResources();
      String[] files = resources.getStringArray(filesRes);
      String[] titles = resources.getStringArray(titlesRes);
      String[] descriptions = resources.getStringArray(descriptionsRes);
      String[] types = resources.getStringArray(typesRes);
      for (int i = 0; i < files.length; i++) {
        items.add(new AudioItem(AudioItem.Type.parse(at(types, i)), files[i], at(titles, i),
            at(descriptions, i)));
      }
      return this;
    }

    /** Adds the tracks of the arrays, replacing each feed entry by the episodes of its feed. */
    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
        String[] types) {
      // running is cleared in the finally block, so it drops back even when a feed read throws.
      started = running = true;
      try {
        // Cancellation is checked between entries; a feed's episodes are added together only after
        // readFeed returns.
        for (int i = 0; i < files.length && !cancelled; i++) {
          AudioItem.Type type = AudioItem.Type.parse(at(types, i));
          if (type == AudioItem.Type.RSS) {
            items.addAll(readFeed(files[i]));
          } else {
            items.add(new AudioItem(type, files[i], at(titles, i), at(descriptions, i)));
          }
        }
      } catch (IOException | XmlPullParserException e) {
        e.printStackTrace();
        failed = true;
      } finally {
        running = false;
      }
      return this;
    }

    /** The playlist, or null when expanding failed or was cancelled. */
    public Playlist build() {
      if (failed || cancelled) {
        return null;
      }
      Playlist playlist = new Playlist();
      // Without an explicit id the path serves as both id and audio folder.
      playlist.id = id != null ? id : path;
      playlist.audioFolder = audioFolder != null ? audioFolder : path;
      // The text before the first slash, e.g. "Podcasts/news" gives "Podcasts"; an id without a
      // slash is used whole.
      playlist.ownerName = playlist.id == null ? "" : playlist.id.split("/")[0];
      playlist.ownerClassName = ownerClassName;
      playlist.expandMode = expandMode;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      // A copy, so later additions to the expander do not change a built playlist.
      playlist.items = new ArrayList<>(items);
      // An index outside the built items becomes -1.
      playlist.currentIndex = playlist.isValidIndex(currentIndex) ? currentIndex : -1;
      playlist.currentPosition = currentPosition;
      // Each build draws a new random order; orders are never carried over.
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
      return playlist;
    }

    public void cancel() {
      cancelled = true;
    }

    public boolean isCancelled() {
      return cancelled;
    }

    public boolean isStarted() {
      return started;
    }

    public boolean isRunning() {
      return running;
    }

    /**
     * Shorter titles, descriptions or types arrays yield "" past their end; e.g. three files and
     * two titles give the third item an empty title.
     */
    private static String at(String[] array, int i) {
      return i < array.length ? array[i] : "";
    }

    private ArrayList<AudioItem> readFeed(String url) throws IOException, XmlPullParserException {
      ArrayList<AudioItem> episodes = new ArrayList<>();
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      // Any failure opening or reading the stream throws IOException, which marks the whole expand
      // failed.
      try (InputStream in = connection.getInputStream()) {
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser detect the charset from the document.
        parser.setInput(in, null);
        String channelTitle = "";
        String channelAuthor = "";
        AudioItem episode = null;
        // Collects the text of the element being read; it is reset at every start and end tag, so
        // only text after the last nested tag counts.
        String text = "";
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
            event = parser.next()) {
          // getName is null for text events, but the name is only used in the tag branches.
          String name = parser.getName();
          if (event == XmlPullParser.START_TAG) {
            text = "";
            if ("item".equals(name)) {
              // The URI starts empty so that items without an enclosure are dropped at their end
              // tag.
              episode = new AudioItem(AudioItem.Type.REMOTE, "", "", "");
              episode.album = channelTitle;
              episode.artist = channelAuthor;
            } else if ("enclosure".equals(name) && episode != null) {
              episode.uri = parser.getAttributeValue(null, "url");
            }
          } else if (event == XmlPullParser.TEXT) {
            text += parser.getText();
          } else if (event == XmlPullParser.END_TAG) {
            text = text.trim();
            // Outside an item the tags belong to the channel; only the first title is kept, so a
            // later nested title does not replace it.
            if (episode == null) {
              if ("title".equals(name) && channelTitle.isEmpty()) {
                channelTitle = text;
              } else if (name.endsWith("author")) {
                channelAuthor = text;
              }
            } else if ("item".equals(name)) {
              if (!episode.uri.isEmpty()) {
                episodes.add(episode);
              }
              episode = null;
            } else if ("title".equals(name)) {
              episode.title = text;
            } else if ("description".equals(name)) {
              episode.description = text;
            } else if ("pubDate".equals(name)) {
              episode.date = text;
            } else if (name.endsWith("author")) {
              episode.artist = text;
            } else if (name.endsWith("duration")) {
              // Non-numeric durations become 0.
              episode.duration = seconds(text);
            }
            text = "";
          }
        }
      } finally {
        connection.disconnect();
      }
      return episodes;
    }

    /** "h:mm:ss", "mm:ss" or plain seconds. */
    private static int seconds(String duration) {
      int result = 0;
      try {
        for (String part : duration.split(":")) {
          result = result * 60 + Integer.parseInt(part.trim());
        }
      } catch (NumberFormatException e) {
        return 0;
      }
      return result;
    }
  }

  /** Saves a playlist as JSON in a private file and loads it back, with the file's age. */
  public static class PlaylistLoader {
    public enum State { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

    /**
     * Volatile so that a CANCELLED set on another thread is seen by a running load or save.
     */
    public volatile State state = State.IDLE;
    /** When the loaded file was written, in ms since the epoch. */
    public long lastModified;
    private Playlist playlist;

    public PlaylistLoader() {
    }

    public PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    public void load(Context context, String filename) throws IOException {
      state = State.LOADING;
      // File.lastModified returns 0 for a missing file; openFileInput then throws and the
      // IOException propagates with the state still LOADING.
      lastModified = context.getFileStreamPath(filename).lastModified();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (InputStream in = context.openFileInput(filename)) {
        byte[] buffer = new byte[8192];
        // Cancellation is checked between 8 KB chunks, so reading stops early.
        for (int n; (n = in.read(buffer)) > 0 && state != State.CANCELLED; ) {
          bytes.write(buffer, 0, n);
        }
      }
      try {
        Playlist loaded = fromJson(new JSONObject(bytes.toString("UTF-8")));
        // A cancelled load keeps the previous playlist and leaves the state CANCELLED.
        if (state != State.CANCELLED) {
          playlist = loaded;
          state = State.DONE;
        }
      } catch (JSONException e) {
        // Malformed JSON or a missing required key sets FAILED without throwing.
        state = State.FAILED;
      }
    }

    public void save(Context context, String filename) throws IOException {
      state = State.SAVING;
      byte[] data;
      try {
        // The JSON is encoded before the file is opened, so an encoding error leaves an existing
        // file untouched.
        data = toJson(playlist).toString().getBytes(StandardCharsets.UTF_8);
      } catch (JSONException e) {
        state = State.FAILED;
        throw new IOException(e);
      }
      // Cancellation is checked once, after encoding and before anything is written.
      if (state == State.CANCELLED) {
        return;
      }
      try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
        out.write(data);
      }
      state = State.DONE;
    }

    /** The loaded playlist. */
    public Playlist build(Context context) {
      return playlist;
    }

    public boolean isCancelled() {
      return state == State.CANCELLED;
    }

    public boolean isFailed() {
      return state == State.FAILED;
    }

    public boolean isLoading() {
      return state == State.LOADING;
    }

    public boolean isSaving() {
      return state == State.SAVING;
    }

    private static JSONObject toJson(Playlist playlist) throws JSONException {
      // JSONObject.put drops a key whose value is null, so null fields are absent from the file.
      JSONObject json = new JSONObject()
          .put("id", playlist.id).put("audioFolder", playlist.audioFolder)
          .put("ownerClassName", playlist.ownerClassName).put("ownerName", playlist.ownerName)
          .put("expandMode", playlist.expandMode.name()).put("repeatMode", playlist.repeatMode.name())
          .put("shuffleMode", playlist.shuffleMode.name()).put("currentIndex", playlist.currentIndex)
          .put("currentPosition", playlist.currentPosition);
      JSONArray items = new JSONArray();
      for (AudioItem item : playlist.items) {
        items.put(new JSONObject().put("type", item.type.name()).put("uri", item.uri)
            .put("title", item.title).put("description", item.description)
            .put("artist", item.artist).put("album", item.album).put("genre", item.genre)
            .put("date", item.date).put("duration", item.duration));
      }
      return json.put("items", items);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
      Playlist playlist = new Playlist();
      // The id, the three mode names, the items and each item's fields are required through get*;
      // only audioFolder, ownerClassName, ownerName, currentPosition and currentIndex have
      // defaults.
      playlist.id = json.getString("id");
      // A file without an audio folder uses the id, matching the fallback in the expander's
      // build().
      playlist.audioFolder = json.optString("audioFolder", playlist.id);
      playlist.ownerClassName = json.optString("ownerClassName", null);
      playlist.ownerName = json.optString("ownerName", "");
      playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
      playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
      playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
      playlist.currentPosition = json.optInt("currentPosition");
      JSONArray items = json.getJSONArray("items");
      for (int i = 0; i < items.length(); i++) {
        JSONObject itemJson = items.getJSONObject(i);
        AudioItem item = new AudioItem(AudioItem.Type.valueOf(itemJson.getString("type")),
            itemJson.getString("uri"), itemJson.getString("title"), itemJson.getString("description"));
        item.artist = itemJson.getString("artist");
        item.album = itemJson.getString("album");
        item.genre = itemJson.getString("genre");
        item.date = itemJson.getString("date");
        item.duration = itemJson.getInt("duration");
        playlist.items.add(item);
      }
      // Restored after the items are added, so the range check sees the loaded list; an
      // out-of-range index becomes -1.
      playlist.currentIndex = playlist.isValidIndex(json.optInt("currentIndex", -1)) ? json.optInt("currentIndex") : -1;
      // The shuffle order is not saved, so each load draws a new one.
      if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
      return playlist;
    }
  }
}
