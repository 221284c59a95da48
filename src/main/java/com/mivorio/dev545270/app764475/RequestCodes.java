package com.mivorio.dev545270.app764475;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/** Fresh PendingIntent request codes, so a new PendingIntent never reuses stale extras. */
public final class RequestCodes {
  /**
   * A random start below 2^30 makes codes differ between process runs.
   */
  private static final AtomicInteger NEXT = new AtomicInteger(new Random().nextInt(1 << 30));

  private RequestCodes() {
  }

  public static int next() {
    // The mask keeps codes non-negative once the counter wraps: MAX_VALUE + 1 becomes MIN_VALUE,
    // and MIN_VALUE & MAX_VALUE is 0.
    return NEXT.getAndIncrement() & Integer.MAX_VALUE;
  }
}
