package com.mivorio.dev673306.app704330;

final class Audio224945ResultListener implements MetadataFetchTask.ResultListener {
    final Audio224945 outer;
    final AudioItem item;

    Audio224945ResultListener(Audio224945 this0, AudioItem i) {
        this.outer = this0;
        this.item = i;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        this.outer.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String errorString, int errorCode) {
        Audio224945.clearTrackInfoRequest(this.outer);
        new Audio224945TrackInfoErrorRunnable(this.outer).run();
        // Only error codes -3 and -1 keep the error string as the last bad HTML; any other code is
        // ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.outer.lastBadHtml = errorString;
                return;
            default:
        }
    }
}
