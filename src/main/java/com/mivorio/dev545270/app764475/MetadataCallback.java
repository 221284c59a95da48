package com.mivorio.dev545270.app764475;

/** Receives the tags of a track, on the UI thread; null when they could not be read. */
public interface MetadataCallback {
  void onMetadata(MediaMetadata metadata);
}
