package com.mivorio.dev673306.app704330;

final class Audio224957ResultListener implements MetadataFetchTask.ResultListener {
    final /* synthetic */ Audio224957 activity;
    final /* synthetic */ AudioItem item;

    Audio224957ResultListener(Audio224957 audio224957, AudioItem audioItem) {
        this.activity = audio224957;
        this.item = audioItem;
    }

    @Override
    public final void onResult(final ShoutcastInfo info) {
        // A successful fetch is passed to the activity together with the item it was started for.
        this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String filename, int failureType) {
        Audio224957.clearTrackInfoRequest(this.activity);
        new Audio224957TrackInfoErrorRunnable(this.activity).run();
        // Only failure types -3 and -1 record the filename in lastBadHtml. Every other type is
        // ignored.
        switch (failureType) {
            case -3:
            case -1:
                this.activity.lastBadHtml = filename;
            default:
        }
    }
}
