package com.mivorio.dev545270.app764475;

import android.content.Context;
import android.text.format.Formatter;

/** Player times as "m:ss" or "h:mm:ss", and download sizes. */
public final class TimeFormatter {
  private TimeFormatter() {
  }

  /** Milliseconds, as MediaPlayer and the seek bar give them. */
  public static String formatMillis(int millis) {
    // Truncates to whole seconds, so 1999 ms shows as 0:01.
    return formatSeconds(millis / 1000);
  }

  /** Seconds, as AudioItem.duration holds them. */
  public static String formatSeconds(int seconds) {
    // Zero and negative values both show as 0:00.
    if (seconds <= 0) {
      return "0:00";
    }
    // For example, 3725 s is 1 h, 2 min and 5 s, which shows as 1:02:05. 125 s has no hours and
    // shows as 2:05.
    int hours = seconds / 3600;
    int minutes = seconds / 60 % 60;
    if (hours > 0) {
      return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
    }
    return String.format("%d:%02d", minutes, seconds % 60);
  }

  /** format has %1$s for the bytes so far and %2$s for the total. */
  public static String formatByteProgress(Context context, long bytes, long totalBytes, String format) {
    return String.format(format, Formatter.formatFileSize(context, bytes),
        Formatter.formatFileSize(context, totalBytes));
  }

  /** format has %1$s for the bytes so far. */
  public static String formatByteCount(Context context, long bytes, String format) {
    return String.format(format, Formatter.formatFileSize(context, bytes));
  }

  /** Bytes as ProgressBar units (kilobytes), which fit an int. */
  public static int toProgressUnits(long bytes) {
    // Truncating division, so 1023 bytes is 0 units. Byte counts up to about 2^41 stay within an
    // int.
    return (int) (bytes / 1024);
  }
}
