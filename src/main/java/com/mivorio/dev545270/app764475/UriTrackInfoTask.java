/*
 * load() picks the retriever's data source from the uri, reads the tags through
 * AssetTrackInfoTask.read and always releases the retriever; onPostExecute passes the result, or
 * null on failure, to the callback.
 */
package com.mivorio.dev545270.app764475;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads artist, album and year of a downloaded or remote track from its uri or file path. */
public class UriTrackInfoTask extends LoaderTask<String, MediaMetadata> {
  private final MetadataCallback callback;

  public UriTrackInfoTask(MetadataCallback callback) {
    this.callback = callback;
  }

  @Override
  protected MediaMetadata load(String uri) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      if (uri.startsWith("http://") || uri.startsWith("https://")) {
        retriever.setDataSource(uri, new HashMap<String, String>());
      } else {
        retriever.setDataSource(uri.startsWith("file://") ? uri.substring(7) : uri);
      }
      return AssetTrackInfoTask.read(retriever);
    } catch (RuntimeException e) {
      return null;
    } finally {
      AssetTrackInfoTask.release(retriever);
    }
  }

  @Override
  protected void onPostExecute(MediaMetadata metadata) {
    callback.onMetadata(metadata);
  }
}
