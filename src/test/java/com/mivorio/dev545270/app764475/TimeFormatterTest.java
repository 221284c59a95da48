/*
 * Checks TimeFormatter's minute and hour formats, that millisecond input drops its remainder, that
 * a negative time shows as 0:00, and its progress-unit conversion.
 */
package com.mivorio.dev545270.app764475;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

  @Test
  public void millisAndSecondsAreKeptApart() {
    assertEquals("1:05", TimeFormatter.formatMillis(65_400));
    assertEquals("1:05", TimeFormatter.formatSeconds(65));
    assertEquals("1:01:01", TimeFormatter.formatSeconds(3661));
    assertEquals("0:00", TimeFormatter.formatMillis(-1));
    assertEquals(2, TimeFormatter.toProgressUnits(2048));
  }
}
