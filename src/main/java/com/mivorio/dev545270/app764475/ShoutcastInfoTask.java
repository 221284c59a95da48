package com.mivorio.dev545270.app764475;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a live stream from its server's /7.html page: status, listeners now,
 * unique, peak and max listeners, bitrate and title.
 */
public class ShoutcastInfoTask extends LoaderTask<String, ShoutcastInfo> {
  /** No status page: no server, an error answer, or no http(s) url; remembered as bad. */
  static final int ERROR_RESPONSE = -1;
  /** The page broke off while it was read: may work later. */
  private static final int ERROR_IO = -2;
  /** The page is not a /7.html status line: remembered as bad. */
  static final int ERROR_FORMAT = -3;

  /**
   * Applies to the connect and to each read separately.
   */
  private static final int TIMEOUT_MILLIS = 10000;
  /**
   * Reading stops once this many bytes are held; the last read can add up to 1023 more.
   */
  private static final int MAX_PAGE_BYTES = 8192;

  /** Receives the result on the UI thread: onError first when it failed, then onResult. */
  public interface ResultListener {
    void onResult(ShoutcastInfo info);

    /** streamUri is the uri the task was run with. */
    void onError(String streamUri, int errorCode);
  }

  private final ResultListener listener;
  private String streamUri;
  private int errorCode;

  public ShoutcastInfoTask(ResultListener listener) {
    this.listener = listener;
  }

  @Override
  protected ShoutcastInfo load(String uri) {
    streamUri = uri;
    HttpURLConnection connection = null;
    try {
      URL stream = new URL(uri);
      // Covers both http and https; other schemes count as a response error.
      if (!stream.getProtocol().startsWith("http")) {
        errorCode = ERROR_RESPONSE;
        return null;
      }
      URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
      connection = (HttpURLConnection) page.openConnection();
      connection.setConnectTimeout(TIMEOUT_MILLIS);
      connection.setReadTimeout(TIMEOUT_MILLIS);
      // SHOUTcast serves its pages to browsers only
      connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        errorCode = ERROR_RESPONSE;
        return null;
      }
      // Set before the read, so an IOException from here on is an I/O error and one before it is a
      // response error.
      errorCode = ERROR_IO;
      String body = read(connection.getInputStream());
      // Uses the same tag strip and 7-way split as ShoutcastInfo, so a result is built only from a
      // page with all 7 fields.
      if (body.replaceAll("<[^>]*>", "").split(",", 7).length < 7) {
        errorCode = ERROR_FORMAT;
        return null;
      }
      return new ShoutcastInfo(body);
    } catch (IOException e) {
      // A malformed URL or a failed connect ends here as a response error.
      if (errorCode != ERROR_IO) {
        errorCode = ERROR_RESPONSE;
      }
      return null;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  @Override
  protected void onPostExecute(ShoutcastInfo info) {
    // On failure, onError runs first and then onResult gets null, so listeners must accept null.
    if (info == null) {
      listener.onError(streamUri, errorCode);
    }
    listener.onResult(info);
  }

  private static String read(InputStream in) throws IOException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int n;
      while (out.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) > 0) {
        out.write(buffer, 0, n);
      }
      return out.toString("UTF-8");
    } finally {
      // The stream is closed even when a read fails.
      in.close();
    }
  }
}
