/*
 * Shows the info dialog for one item using only its own title and description, with the other
 * track-info fields set to empty, after the progress dialog is dismissed and the pending request
 * is cleared.
 */
package com.mivorio.dev673306.app704330;

final class Audio224945TrackInfoRunnable implements Runnable {
    final Audio224945 outer;
    final AudioItem item;

    Audio224945TrackInfoRunnable(Audio224945 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Audio224945.DIALOG_GETTING_INFO);
        Audio224945.clearTrackInfoRequest(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // The views are refreshed from the fields set above, so those assignments must come first.
        Audio224945.updateTrackInfoViews(this.outer);
        this.outer.showingTrackInfo = true;
        Audio224945.prepareTrackInfoDialog(this.outer);
        this.outer.showDialog(Audio224945.DIALOG_INFO);
    }
}
