/*
 * Removes the Audio224959 instance's dialog with id 3 and shows a long toast reporting that track
 * info could not be fetched.
 */
package com.mivorio.dev673306.app704330;

import android.widget.Toast;

final class Audio224959TrackInfoErrorRunnable implements Runnable{
Audio224959TrackInfoErrorRunnable(Audio224959 outer)
  {
    super();
    this.outer=outer;
  }

  private
final Audio224959 outer;

@Override
  public
final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
  }
}
