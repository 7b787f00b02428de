package com.mivorio.dev673306.app704330;

final class Audio224945TrackInfoRunnable implements Runnable {
    final Audio224945 outer;
    final AudioItem item;

    Audio224945TrackInfoRunnable(Audio224945 this0, AudioItem i) {
        this.outer = this0;
        this.item = i;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio224945.clearTrackInfoRequest(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio224945.updateTrackInfoViews(this.outer);
        this.outer.showingTrackInfo = true;
        Audio224945.prepareTrackInfoDialog(this.outer);
        this.outer.showDialog(2);
    }
}
