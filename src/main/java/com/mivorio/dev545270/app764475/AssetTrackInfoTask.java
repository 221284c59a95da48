/*
 * Reads the tags of a bundled track from its asset descriptor in load, then hands the result to
 * the callback in onPostExecute. load owns the descriptor. The retriever is released and the
 * descriptor closed whether reading works or throws. A RuntimeException during reading yields null
 * metadata, and the callback receives that null.
 */
package com.mivorio.dev545270.app764475;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads artist, album and year of a bundled track; the descriptor is closed when done. */
public class AssetTrackInfoTask extends LoaderTask<AssetFileDescriptor, MediaMetadata> {
  private final MetadataCallback callback;

  public AssetTrackInfoTask(MetadataCallback callback) {
    this.callback = callback;
  }

  @Override
  protected MediaMetadata load(AssetFileDescriptor afd) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // Offset and length pick out the track's bytes, because an asset descriptor can point into a
      // larger packed file.
      retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      return read(retriever);
    } catch (RuntimeException e) {
      return null;
    } finally {
      release(retriever);
      try {
        afd.close();
      } catch (IOException e) {
        // nothing left to read from it
      }
    }
  }

  @Override
  protected void onPostExecute(MediaMetadata metadata) {
    callback.onMetadata(metadata);
  }

  /** The tags the retriever found, each "" when absent. */
  static MediaMetadata read(MediaMetadataRetriever retriever) {
    MediaMetadata metadata = new MediaMetadata();
    metadata.artist = first(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST,
        MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, MediaMetadataRetriever.METADATA_KEY_AUTHOR);
    metadata.album = first(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
    metadata.year = first(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    // With no year tag, the first four characters of the date tag are used: a date of "abcdefgh"
    // gives "abcd". A date shorter than four characters gives "".
    if (metadata.year.length() == 0) {
      String date = first(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
      metadata.year = date.length() >= 4 ? date.substring(0, 4) : "";
    }
    return metadata;
  }

  static void release(MediaMetadataRetriever retriever) {
    try {
      retriever.release();
    } catch (IOException | RuntimeException e) {
      // already released
    }
  }

  private static String first(MediaMetadataRetriever retriever, int... keys) {
    // Keys are tried in the order given, and the first non-blank value wins, trimmed. For the
    // artist, that means artist, then album artist, then author.
    for (int key : keys) {
      String value = retriever.extractMetadata(key);
      if (value != null && value.trim().length() > 0) {
        return value.trim();
      }
    }
    return "";
  }
}
