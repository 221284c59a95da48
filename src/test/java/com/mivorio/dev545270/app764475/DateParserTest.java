/*
 * Checks that DateParser.parse turns RFC 822 feed dates, ISO 8601 and a bare year into one instant
 * whatever the zone or padding, and returns null for null, empty or unparseable text.
 */
package com.mivorio.dev545270.app764475;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DateParserTest {
  private static final long DEC_1_2026_0930_UTC = 1796117400000L;

  @Test
  public void parsesFeedDates() {
    assertEquals(DEC_1_2026_0930_UTC, DateParser.parse("Tue, 01 Dec 2026 09:30:00 GMT").getTime());
    // Surrounding spaces, a one-digit day and a +0100 offset still give the same instant, since
    // 10:30 at +0100 is 09:30 UTC.
    assertEquals(DEC_1_2026_0930_UTC, DateParser.parse(" Tue, 1 Dec 2026 10:30:00 +0100 ").getTime());
    assertEquals(DEC_1_2026_0930_UTC, DateParser.parse("1 Dec 2026 09:30 GMT").getTime());
    assertEquals(DEC_1_2026_0930_UTC, DateParser.parse("2026-12-01T09:30:00Z").getTime());
    assertEquals(1767225600000L, DateParser.parse("2026").getTime());
  }

  @Test
  public void returnsNullForWhatIsNoDate() {
    assertNull(DateParser.parse(null));
    assertNull(DateParser.parse(""));
    assertNull(DateParser.parse("next Tuesday"));
  }
}
