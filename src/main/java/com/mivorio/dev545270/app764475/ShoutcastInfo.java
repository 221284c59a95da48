/*
 * Parses a SHOUTcast status page into listener figures and a song title; a page that does not
 * split into seven fields leaves every figure 0 and the title empty, as the shared empty()
 * instance holds.
 */
package com.mivorio.dev545270.app764475;

/** Figures of a SHOUTcast stream, read from its /7.html status page. */
public class ShoutcastInfo {
  private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

  public int currentListeners;
  public int status;
  public int peakListeners;
  public int maxListeners;
  public int uniqueListeners;
  public int bitrate;
  private String songTitle = "";

  /**
   * Reads the page body: currentlisteners,streamstatus,peaklisteners,maxlisteners,
   * uniquelisteners,bitrate,songtitle, inside HTML tags.
   */
  public ShoutcastInfo(String page) {
    // Tags are stripped, and the limit of 7 keeps commas inside the title:
    // "<body>3,1,10,100,5,128,A, B</body>" gives title "A, B".
    String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
    if (fields.length == 7) {
      currentListeners = toInt(fields[0]);
      status = toInt(fields[1]);
      peakListeners = toInt(fields[2]);
      maxListeners = toInt(fields[3]);
      uniqueListeners = toInt(fields[4]);
      bitrate = toInt(fields[5]);
      songTitle = fields[6];
    }
  }

  public static ShoutcastInfo empty() {
    return EMPTY;
  }

  public String getSongTitle() {
    return songTitle;
  }

  /**
   * A blank or non-numeric field counts as 0.
   */
  private static int toInt(String s) {
    try {
      return Integer.parseInt(s.trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }
}
