/*
 * When track info arrives for one item, fills in the owning Audio224945's track-info fields,
 * refreshes its views and swaps the progress dialog for the info dialog.
 */
package com.mivorio.dev673306.app704330;

final class Audio224945TrackInfoListener implements TrackInfoListener {
    final Audio224945 outer;
    final AudioItem item;

    Audio224945TrackInfoListener(Audio224945 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(Audio224945.DIALOG_GETTING_INFO);
        Audio224945.clearTrackInfoRequest(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // A null result still opens the dialog: title and description come from the item, and
        // artist, album and year are set to empty strings.
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        // Shoutcast text is always blanked on this path.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio224945.updateTrackInfoViews(this.outer);
        this.outer.showingTrackInfo = true;
        Audio224945.prepareTrackInfoDialog(this.outer);
        this.outer.showDialog(Audio224945.DIALOG_INFO);
    }
}
