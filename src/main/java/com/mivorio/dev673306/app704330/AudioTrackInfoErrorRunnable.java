/*
 * Closes the owner's getting-track-info dialog and shows the unable_to_get_track_info string as a
 * long toast; both calls touch the UI, so run it on the main thread.
 */
package com.mivorio.dev673306.app704330;

import android.widget.Toast;

final class AudioTrackInfoErrorRunnable implements Runnable
{
    final Audio224941 owner;
    AudioTrackInfoErrorRunnable(Audio224941 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio224941.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
