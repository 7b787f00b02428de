/*
 * Passes the result of a metadata fetch for one audio item back to the owning Audio224945. A
 * result shows the fetched info for that item; an error clears the pending request before the
 * failure is reported.
 */
package com.mivorio.dev673306.app704330;

final class Audio224945ResultListener implements MetadataFetchTask.ResultListener {
    final Audio224945 outer;
    final AudioItem item;

    Audio224945ResultListener(Audio224945 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        this.outer.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int code) {
        Audio224945.clearTrackInfoRequest(this.outer);
        // Runs the error runnable directly instead of posting it, so it runs on whichever thread
        // delivers onError.
        new Audio224945TrackInfoErrorRunnable(this.outer).run();
        // Only error codes -3 and -1 keep the URL as the last bad HTML; any other code is ignored.
        switch (code) {
            case MetadataFetchTask.ERROR_NO_PAGE:
            case MetadataFetchTask.ERROR_BAD_PAGE:
                this.outer.lastBadHtml = url;
                return;
            default:
        }
    }
}
