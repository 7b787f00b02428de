package com.mivorio.dev673306.app704330;

/**
 * Fallback when no metadata is available: shows the info dialog using only the item's own title
 * and description.
 */
final class AudioTrackInfoRunnable implements Runnable
{
    final AudioActivity owner;
    final AudioItem item;
    AudioTrackInfoRunnable(AudioActivity owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        AudioActivity.stopTrackInfoLoading(owner);
        // Here the dialog is prepared before the fields are filled in, unlike the listener path.
        AudioActivity.prepareTrackInfoDialog(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        AudioActivity.applyTrackInfo(owner);
        owner.trackInfoPending = true;
        owner.showDialog(2);
    }
}
