package com.mivorio.dev545270.app764475;

/**
 * How a podcast episode is played by default: streamed from its server, or downloaded first.
 */
public enum PlayMode {
  /**
   * Anything that chooses between streaming and downloading has to handle each value added here.
   */
  STREAM, DOWNLOAD
}
