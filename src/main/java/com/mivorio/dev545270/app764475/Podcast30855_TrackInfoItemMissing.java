/*
 * A Runnable that removes dialog 3 on the owner screen and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev545270.app764475;

import android.widget.Toast;

final class Podcast30855_TrackInfoItemMissing
  implements Runnable
{
  final Podcast30855 owner;
  
  Podcast30855_TrackInfoItemMissing(Podcast30855 screen)
  {
    owner = screen;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
