package com.mivorio.dev545270.app764475;

/** The playlist managers' status; its names are stored in preferences and sent in broadcasts. */
public enum PlaylistStatus {
  /**
   * The names are stored and sent, so renaming a constant makes valueOf throw on values already
   * saved or in flight.
   */
  UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
  EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
