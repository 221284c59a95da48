package com.mivorio.dev545270.app764475;

/** Tag metadata of an audio file, as shown in the track info. */
public class MediaMetadata {
  public String artist;
  public String album;
  /**
   * The year is kept as text, not as a number.
   */
  public String year;
}
