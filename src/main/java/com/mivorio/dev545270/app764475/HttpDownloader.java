package com.mivorio.dev545270.app764475;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL with an HTTP GET into a temporary file beside the target, which is renamed to
 * the target only when the whole body has arrived; on an error or a cancel it is deleted.
 */
public final class HttpDownloader {
    public interface ProgressListener {
        /** Bytes to receive between two onProgress calls. */
        int getUpdateThreshold();

        /** The response's length, 0 when the server does not give it. */
        void setTotalBytes(long totalBytes);

        /** Bytes received so far; returns true to stop the download. */
        boolean onProgress(long progressBytes);
    }

    public static void download(String fromUri, File saveFile, String requiredContentType,
                                Collection<String> prohibitedMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (requiredContentType != null) {
                // Accept is only a request to the server. The actual response type is checked
                // against prohibitedMimeTypes below.
                connection.setRequestProperty("Accept", requiredContentType);
            }
            int code = connection.getResponseCode();
            // Only 4xx and 5xx codes fail here; any other code goes on to read the body.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && prohibitedMimeTypes != null
                    && prohibitedMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
            }
            // An unknown length (-1) is passed as 0.
            listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));

            File partFile = new File(saveFile.getPath() + ".part");
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[16 * 1024];
                long bytes = 0;
                // Reports come whenever at least the threshold has arrived since the last one.
                // With 65536, the first report is after the read that crosses 64 KiB; with 0, one
                // comes after every read.
                long nextReport = listener.getUpdateThreshold();
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes >= nextReport) {
                        if (listener.onProgress(bytes)) {
                            // A cancel returns without an exception. complete stays false, so the
                            // part file is deleted and saveFile is left as it was.
                            return;
                        }
                        nextReport = bytes + listener.getUpdateThreshold();
                    }
                }
                // This final report always runs, even below the threshold, so the listener sees
                // the full count. Returning true here still discards the file.
                complete = !listener.onProgress(bytes);
            } finally {
                if (!complete) {
                    // This also runs when an exception is thrown. The streams are already closed
                    // by this point, since try-with-resources closes them first.
                    partFile.delete();
                }
            }
            if (complete && !partFile.renameTo(saveFile)) {
                partFile.delete();
                throw new IOException("Unable to write " + saveFile);
            }
        } finally {
            // Runs on every path, including errors and cancels.
            connection.disconnect();
        }
    }
}
