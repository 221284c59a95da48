package com.mivorio.dev545270.app764475;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Parses the dates that feeds give: RFC 822 pubDate, ISO 8601, or a bare year. */
public final class DateParser {
  /**
   * Tried in order, and the first that consumes the whole text wins. Forms with a day name or
   * seconds come before their shorter variants.
   */
  private static final String[] PATTERNS = {
      "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss z", "EEE, d MMM yyyy HH:mm Z",
      "EEE, d MMM yyyy HH:mm z", "d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss z",
      "d MMM yyyy HH:mm Z", "d MMM yyyy HH:mm z", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
      "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mmXXX", "yyyy-MM-dd", "yyyy"};

  private DateParser() {
  }

  /** Returns null when the text is empty or in none of the known forms. */
  public static Date parse(String text) {
    if (text == null) {
      return null;
    }
    String trimmed = text.trim();
    for (String pattern : PATTERNS) {
      SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
      // Strict parsing rejects out-of-range fields, such as a 13th month, instead of rolling them
      // into the next year.
      format.setLenient(false);
      // Text without a zone, such as a bare date or year, is read as UTC.
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      ParsePosition position = new ParsePosition(0);
      Date date = format.parse(trimmed, position);
      // Requiring the whole text to be consumed stops a shorter pattern from matching only the
      // front of a longer date.
      if (date != null && position.getIndex() == trimmed.length()) {
        return date;
      }
    }
    return null;
  }
}
