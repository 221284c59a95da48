/*
 * Holds one playlist track as public fields and carries it between components as a Parcelable. The
 * Type decides how the track is played. The is* methods group the types, with RSS counted as
 * unsupported for playback but as having a shareable URI. Matching compares only type, uri and
 * title.
 */
package com.mivorio.dev545270.app764475;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: its uri (asset name, file path or URL), texts and type. */
public class AudioItem implements Parcelable {

  /** The track type strings of the *_track_types arrays; anything else is UNSUPPORTED. */
  public enum Type {
    ASSET, REMOTE, STREAM, RSS, FILE, UNSUPPORTED;

    static Type parse(String name) {
      for (Type type : values()) {
        // Matching ignores case and surrounding spaces, and null acts as "". UNSUPPORTED is
        // skipped in the loop, so the text "unsupported" still ends at the UNSUPPORTED return.
        if (type != UNSUPPORTED && type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
          return type;
        }
      }
      return UNSUPPORTED;
    }

    public boolean isLiveStream() {
      return this == STREAM;
    }
  }

  /**
   * empty() returns this one shared instance rather than a new item on each call.
   */
  private static final AudioItem EMPTY = new AudioItem(Type.UNSUPPORTED, "", "", "");

  public Type type;
  public String uri;
  public String title;
  public String description;
  public String artist = "";
  public String album = "";
  public String genre = "";
  public String date = "";
  /** Seconds, 0 when unknown. */
  public int duration;

  public AudioItem(Type type, String uri, String title, String description) {
    this.type = type;
    this.uri = uri;
    this.title = title;
    this.description = description;
  }

  public static AudioItem empty() {
    return EMPTY;
  }

  public static boolean areSame(AudioItem a, AudioItem b) {
    // Two nulls count as the same; a null and a non-null item do not.
    return a == null ? b == null : a.isSameAs(b);
  }

  public boolean isSameAs(AudioItem other) {
    // Artist, album, genre, date and duration are ignored, so a reloaded copy with refreshed tags
    // still matches.
    return other != null && type == other.type && uri.equals(other.uri) && title.equals(other.title);
  }

  public boolean isAsset() {
    return type == Type.ASSET;
  }

  /** A network item: a downloadable file or a live stream. */
  public boolean isRemote() {
    return type == Type.REMOTE || type == Type.STREAM;
  }

  public boolean isLocalFile() {
    return type == Type.FILE;
  }

  /** Nothing to play: an unknown type, or a feed that has not been expanded. */
  public boolean isUnsupported() {
    return type == Type.UNSUPPORTED || type == Type.RSS;
  }

  public boolean hasShareableUri() {
    return isRemote() || type == Type.RSS;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The fields are written in a fixed order that createFromParcel reads back in the same order;
    // a new field must be added to both.
    out.writeString(type.name());
    out.writeString(uri);
    out.writeString(title);
    out.writeString(description);
    out.writeString(artist);
    out.writeString(album);
    out.writeString(genre);
    out.writeString(date);
    out.writeInt(duration);
  }

  public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      // Java evaluates arguments left to right, so type, uri, title and description are read in
      // the order writeToParcel wrote them.
      AudioItem item = new AudioItem(Type.valueOf(in.readString()), in.readString(),
          in.readString(), in.readString());
      item.artist = in.readString();
      item.album = in.readString();
      item.genre = in.readString();
      item.date = in.readString();
      item.duration = in.readInt();
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
