package com.mivorio.dev673306.app704330;

final class Audio224957$16 implements MetadataFetchTask.ResultListener {
    final /* synthetic */ Audio224957 activity;
    final /* synthetic */ AudioItem item;

    Audio224957$16(Audio224957 audio224957, AudioItem audioItem) {
        this.activity = audio224957;
        this.item = audioItem;
    }

    @Override
    public final void onComplete(final ShoutcastInfo info) {
        // A successful fetch is passed to the activity together with the item it was started for.
        Audio224957.access$3100(this.activity, this.item, info);
    }

    @Override
    public final void onFailure(String filename, int failureType) {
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
