/*
 * Shows the track-info dialog from the item's own title and description alone, blanking artist,
 * album, year and shoutcast, in the same order of steps as the lookup listener.
 */
package com.mivorio.dev673306.app704330;

final class Audio224957TrackInfoRunnable implements Runnable {
    final Audio224957 activity;
    final AudioItem item;

    Audio224957TrackInfoRunnable(Audio224957 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed and the pending request cleared before dialog 2 is prepared and
        // shown.
        this.activity.removeDialog(3);
        Audio224957.clearTrackInfoRequest(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio224957.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        Audio224957.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
