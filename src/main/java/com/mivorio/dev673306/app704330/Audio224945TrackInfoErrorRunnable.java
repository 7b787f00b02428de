package com.mivorio.dev673306.app704330;

import android.widget.Toast;

final class Audio224945TrackInfoErrorRunnable implements Runnable {
    final Audio224945 outer;

    Audio224945TrackInfoErrorRunnable(Audio224945 this0) {
        this.outer = this0;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG. The message replaces dialog 3 after the track info
        // fails to load.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
