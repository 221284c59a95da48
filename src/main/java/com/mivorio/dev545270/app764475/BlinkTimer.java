package com.mivorio.dev545270.app764475;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread at a fixed period until stopped; used to blink the time. */
public class BlinkTimer {
  /**
   * The first tick comes one period after start(), not at once.
   */
  private static final long PERIOD_MILLIS = 500;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick;
  private boolean running;
  private final Runnable loop = new Runnable() {
    @Override
    public void run() {
      tick.run();
      // Reposting itself keeps the ticks coming until stop() removes the pending post.
      handler.postDelayed(this, PERIOD_MILLIS);
    }
  };

  public BlinkTimer(Runnable tick) {
    this.tick = tick;
  }

  /** Starts ticking; a timer already running goes on unchanged. */
  public void start() {
    if (!running) {
      running = true;
      handler.postDelayed(loop, PERIOD_MILLIS);
    }
  }

  public void stop() {
    running = false;
    handler.removeCallbacks(loop);
  }
}
