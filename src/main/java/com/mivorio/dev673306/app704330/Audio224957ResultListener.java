/*
 * Receives the outcome of a metadata fetch for one AudioItem: success hands the item and info to
 * the activity for display; failure clears the pending request, shows the error message, and for
 * two failure codes keeps the failing URL.
 */
package com.mivorio.dev673306.app704330;

final class Audio224957ResultListener implements MetadataFetchTask.ResultListener {
    final Audio224957 activity;
    final AudioItem item;

    Audio224957ResultListener(Audio224957 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastInfo info) {
        this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int code) {
        Audio224957.clearTrackInfoRequest(this.activity);
        // The runnable is run directly, on whatever thread calls onError.
        new Audio224957TrackInfoErrorRunnable(this.activity).run();
        // Only failure types -3 and -1 record the URL in lastBadHtml. Every other type is
        // ignored.
        switch (code) {
            case MetadataFetchTask.ERROR_NO_PAGE:
            case MetadataFetchTask.ERROR_BAD_PAGE:
                this.activity.lastBadHtml = url;
            default:
        }
    }
}
