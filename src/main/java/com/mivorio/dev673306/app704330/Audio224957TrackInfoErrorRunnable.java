package com.mivorio.dev673306.app704330;

import android.widget.Toast;

final class Audio224957TrackInfoErrorRunnable implements Runnable {
    final Audio224957 activity;

    Audio224957TrackInfoErrorRunnable(Audio224957 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // removeDialog also forgets the managed dialog, so the next showDialog(3) builds it again.
        this.activity.removeDialog(3);
        // Dialog 3 is removed first so it does not stay over the message.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
