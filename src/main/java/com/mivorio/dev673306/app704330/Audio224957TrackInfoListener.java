/*
 * Turns a track-info lookup result for one item into the activity's dialog: it closes dialog 3,
 * clears the pending request, fills the track-info fields, refreshes the views and shows dialog 2.
 */
package com.mivorio.dev673306.app704330;

final class Audio224957TrackInfoListener implements TrackInfoListener {
    final Audio224957 activity;
    final AudioItem item;

    Audio224957TrackInfoListener(Audio224957 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.activity.removeDialog(3);
        Audio224957.clearTrackInfoRequest(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year so values from an earlier lookup are not
        // shown for this item.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // This path never has shoutcast data, so that field is always blanked.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio224957.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        Audio224957.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
