/*
 * Plays soundboard audio as a concrete AudioService. It supplies its intent action strings and
 * fixed ids, and routes started intents to the play, pause, skip, stop, rewind, URL and
 * conditional play or pause handlers. Once the media player is prepared, it marks the state
 * Playing, updates the notification with the title and starts playback. Replaying a sound that is
 * already playing seeks to zero before the base play handling runs. The track and playback
 * callbacks are empty, and resetIfNeeded only tries to regain audio focus.
 */
package com.mivorio.dev673306.app704330;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    public final String getPlayAction ()
    {
        return "com.mivorio.dev673306.app704330.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction ()
    {
        return "com.mivorio.dev673306.app704330.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction ()
    {
        return "com.mivorio.dev673306.app704330.soundboard.action.STOP";
    }

    @Override
    public final String getNextAction ()
    {
        return "com.mivorio.dev673306.app704330.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction ()
    {
        return "com.mivorio.dev673306.app704330.soundboard.action.REWIND";
    }

    @Override
    final int getServiceId ()
    {
        return 1;
    }

    @Override
    final int getNotificationId ()
    {
        return 2;
    }

    @Override
    public IBinder onBind (Intent aIntent)
    {
        return new ServiceBinder<SoundboardService>(this);
    }

    /**
     * A null intent, which can arrive when the system restarts the service, is ignored, and
     * unknown actions match no branch. START_NOT_STICKY tells the system not to recreate the
     * service after killing it unless new intents are pending.
     */
    @Override
    public int onStartCommand (Intent aIntent, int flags, int startId)
    {
        if (aIntent != null)
        {
            String action = aIntent.getAction();

            // The constant is the receiver of equals, so a null action simply matches nothing
            // instead of throwing.
            if (getPlayAction().equals(action))
            {
                handlePlay(aIntent);
            }
            else if (getPauseAction().equals(action))
            {
                pause(true);
            }
            else if (getNextAction().equals(action))
            {
                skip();
            }
            else if (getStopAction().equals(action))
            {
                stop();
            }
            else if (getRewindAction().equals(action))
            {
                rewind();
            }
            else if ("com.mivorio.dev673306.app704330.soundboard.action.URL".equals(action))
            {
                playUrl(aIntent);
            }
            else if ("com.mivorio.dev673306.app704330.soundboard.action.PAUSE_IF_PLAYING".equals(action))
            {
                pauseIfPlaying();
            }
            else if ("com.mivorio.dev673306.app704330.soundboard.action.PLAY_IF_PAUSED".equals(action))
            {
                playIfPaused(aIntent);
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * The state is set to Playing before the notification text and playback start, so both see the
     * updated state.
     */
    @Override
    public void onPrepared (MediaPlayer aMp)
    {
        setState(State.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    /**
     * The seek happens only when the player reports SEEK_TO support. Otherwise the base handler
     * runs unchanged.
     */
    @Override
    final void handlePlay (Intent aIntent)
    {
        // Restart the current sound from the beginning if it is already playing
        if ((state == State.Playing) && (player != null)
                && (player.supportsAction(PlayerAction.Action.SEEK_TO)))
        {
            player.seekTo(0);
        }

        super.handlePlay(aIntent);
    }

    @Override
    protected final void onTrackChanged (String aNewTrackTitle)
    {
        // NO OP
    }

    @Override
    protected final void onTrackProgress (String aTrackTitle, long aDuration)
    {
        // NO OP
    }

    @Override
    protected final void onPlaybackReset ()
    {
        // NO OP
    }

    @Override
    protected final void onPlaybackStopped ()
    {
        // NO OP
    }

    @Override
    protected final void onPlaybackPaused ()
    {
        // NO OP
    }

    @Override
    protected final void onPlaybackResumed ()
    {
        // NO OP
    }

    /**
     * Focus is requested only when it is not already Focused and a helper exists. The state
     * becomes Focused only if requestFocus returns true, so a refused request leaves it unchanged
     * and a later call retries.
     */
    @Override
    final void resetIfNeeded ()
    {
        if ((audioFocus != AudioFocus.Focused)
                && ((audioFocusHelper != null) && (audioFocusHelper.requestFocus(3))))
        {
            audioFocus = AudioFocus.Focused;
        }
    }

}
