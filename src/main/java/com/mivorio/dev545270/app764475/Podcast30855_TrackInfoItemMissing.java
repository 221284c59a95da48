package com.mivorio.dev545270.app764475;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be obtained.
 */
final class Podcast30855$18
  implements Runnable
{
  final Podcast30855 podcast;
  
  Podcast30855$18(Podcast30855 param)
  {
    podcast = param;
  }
  
  @Override
  public final void run()
  {
    podcast.removeDialog(3);
    Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
  }
}
