package com.mivorio.dev673306.app704330;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Plays a playlist's tracks with MediaPlayer: bundled assets from the playlist's asset folder,
 * files and live streams by their URL. Clients bind to it, drive it with the Intent actions its
 * getters return and follow it through broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	enum State { Stopped, Preparing, Playing, Paused }

	enum AudioFocus { NoFocus, Focused }

	/** What a player can do with its current track. */
	static final class PlayerAction {
		enum Action { SEEK_TO }
	}

	/** The media player of one track. */
	final class Player {
		final MediaPlayer mediaPlayer = new MediaPlayer();
		final AudioItem item;

		Player(AudioItem item) {
			this.item = item;
		}

		/** A live stream has no position to seek to. */
		boolean supportsAction(PlayerAction.Action action) {
			return action == PlayerAction.Action.SEEK_TO && !item.source.isLive();
		}

		void seekTo(int position) {
			mediaPlayer.seekTo(position);
		}
	}

	/** Asks the system for the right to play on a stream. */
	final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
		private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		boolean requestFocus(int streamType) {
			// Any answer but granted gives false.
			return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
					== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		void abandonFocus() {
			audioManager.abandonAudioFocus(this);
		}

		@Override
		public void onAudioFocusChange(int focusChange) {
			// Only a lasting loss pauses. A transient loss or a regain leaves playback alone, and
			// focus is not taken back here.
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				audioFocus = AudioFocus.NoFocus;
				pauseIfPlaying();
			}
		}
	}

	private static final String P = "com.mivorio.dev673306.app704330.";
	private static final String CHANNEL_ID = "playback";
	/** How often a track that failed is tried again before the error is reported. */
	private static final int MAX_RETRIES = 1;

	State state = State.Stopped;
	Player player;
	AudioFocus audioFocus = AudioFocus.NoFocus;
	AudioFocusHelper audioFocusHelper;
	/** Tries of the current track that failed; clients reset it when they hand over a list. */
	int retryCount;
	private Playlist playlist;
	private boolean autoStart;

	public String getPlayAction() {
		return P + "audio.action.PLAY";
	}

	public String getPauseAction() {
		return P + "audio.action.PAUSE";
	}

	public String getStopAction() {
		return P + "audio.action.STOP";
	}

	public String getPrevAction() {
		return P + "audio.action.PREVIOUS";
	}

	public String getNextAction() {
		return P + "audio.action.NEXT";
	}

	public String getRewindAction() {
		return P + "audio.action.REWIND";
	}

	int getServiceId() {
		return 3;
	}

	int getNotificationId() {
		return 4;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		audioFocusHelper = new AudioFocusHelper();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
				new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action does nothing.
		if (intent != null) {
			String action = intent.getAction();
			if (getPlayAction().equals(action)) {
				handlePlay(intent);
			} else if (getPauseAction().equals(action)) {
				pause(true);
			} else if (getStopAction().equals(action)) {
				stop();
			} else if (getPrevAction().equals(action)) {
				previous();
			} else if (getNextAction().equals(action)) {
				skip();
			} else if (getRewindAction().equals(action)) {
				rewind();
			}
		}
		// The system does not recreate the service after killing it; the list and the player live
		// only in memory.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		stop();
		super.onDestroy();
	}

	/**
	 * Plays the intent's URL, or the playlist's track at the TRACK_INDEX extra (the current track
	 * when it has none). The track already playing goes on; the one paused resumes.
	 */
	void handlePlay(Intent intent) {
		// A data URI wins over TRACK_INDEX and replaces the whole list.
		if (intent.getData() != null) {
			playUrl(intent);
			return;
		}
		if (playlist == null) {
			return;
		}
		int index = intent.getIntExtra(P + "extra.TRACK_INDEX", playlist.getCurrentIndex());
		// The same index is not enough: the player's item must still match the list's, since the
		// list can be replaced.
		if (player != null && state != State.Stopped && index == playlist.getCurrentIndex()
				&& player.item.matches(playlist.getCurrentItem())) {
			playIfPaused(intent);
		} else {
			playlist.setCurrentIndex(index);
			playCurrent();
		}
	}

	/** Plays the intent's URL as a list of its own. */
	void playUrl(Intent intent) {
		String url = intent.getDataString();
		// Source FILE, so MediaPlayer gets the URL as is, and the URL also serves as the title.
		playlist = new Playlist(url, url, new ArrayList<>(Collections.singletonList(
				new AudioItem(url, url, null, AudioItem.Source.FILE))));
		playCurrent();
	}

	private void playCurrent() {
		AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
		// The old player is released before the null check, so a list with no current item also
		// silences the last track.
		releasePlayer();
		if (item == null) {
			stop();
			return;
		}
		// Focus is asked for, but playback goes on even if it is refused.
		resetIfNeeded();
		player = new Player(item);
		MediaPlayer mediaPlayer = player.mediaPlayer;
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		// Listeners and broadcasts come before the data source, so a failing source still reaches
		// onError with the state at Preparing.
		onPlaybackReset();
		onTrackChanged(item.title);
		setState(State.Preparing);
		try {
			if (item.isAsset()) {
				// E.g. folder "rock" and uri "a.mp3" give "rock/a.mp3"; with no folder, the uri is
				// the asset path.
				String path = playlist.folder == null || playlist.folder.isEmpty() ? item.uri : playlist.folder + "/" + item.uri;
				try (AssetFileDescriptor descriptor = getAssets().openFd(path)) {
					// The offset and length pick the track out of the app's packed asset file.
					mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				}
			} else {
				mediaPlayer.setDataSource(item.uri);
			}
			// Asynchronous: onPrepared or onError follows later.
			mediaPlayer.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// A failure while setting up takes the same retry path as a player error.
			onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.mediaPlayer.release();
			player = null;
		}
	}

	/** Takes the audio focus unless it is held. */
	void resetIfNeeded() {
		if (audioFocus != AudioFocus.Focused && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
			audioFocus = AudioFocus.Focused;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// A track that prepares resets the count, so each track gets its own retry.
		retryCount = 0;
		setState(State.Playing);
		startPlayback();
		onTrackProgress(getCurrentTitle(), mediaPlayer.getDuration());
	}

	void startPlayback() {
		player.mediaPlayer.start();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// COMPLETED lets the list apply its repeat rules; playback stops when there is no next
		// track.
		if (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			playCurrent();
		} else {
			stop();
		}
	}

	/** Tries the track once more, then reports the error and stops. */
	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		// With MAX_RETRIES 1, the first failure replays the track; the second reports the error
		// and stops.
		if (retryCount < MAX_RETRIES) {
			retryCount++;
			playCurrent();
		} else {
			// The title is read before stop(), which releases the player.
			String title = player != null ? player.item.title : "";
			stop();
			sendBroadcast(broadcast("ERROR").putExtra(P + "extra.ERROR_MESSAGE",
					getString(R.string.audio_error_playing, title)));
		}
		// True marks the error as handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	/** Pauses the track; a user's pause also gives up the audio focus. */
	void pause(boolean abandonFocus) {
		if (state == State.Playing) {
			player.mediaPlayer.pause();
			setState(State.Paused);
			// false keeps the notification up while paused.
			stopForeground(false);
			onPlaybackPaused();
			if (abandonFocus) {
				audioFocusHelper.abandonFocus();
				audioFocus = AudioFocus.NoFocus;
			}
		}
	}

	void pauseIfPlaying() {
		pause(false);
	}

	void playIfPaused(Intent intent) {
		if (state == State.Paused) {
			// A user's pause gave the focus away, so it is asked for again before starting.
			resetIfNeeded();
			startPlayback();
			setState(State.Playing);
			onPlaybackResumed();
		}
	}

	void stop() {
		// The player is always released; the broadcast and the foreground removal happen only on a
		// real change of state.
		releasePlayer();
		if (state != State.Stopped) {
			setState(State.Stopped);
			stopForeground(true);
			onPlaybackStopped();
		}
		if (audioFocusHelper != null) {
			audioFocusHelper.abandonFocus();
		}
		audioFocus = AudioFocus.NoFocus;
	}

	/** The next track; past the last only under ALL_TRACKS. */
	void skip() {
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
			playCurrent();
		}
	}

	void previous() {
		if (playlist != null) {
			// playCurrent restarts whatever track previous() leaves current, from the start.
			playlist.previous();
			playCurrent();
		}
	}

	/** Back to the start of the track. */
	void rewind() {
		// Does nothing before preparation or on a live stream.
		seekTo(0);
	}

	void setState(State state) {
		this.state = state;
		// CURRENT_ITEM is the live player's item, so it is null when stop() has already released
		// the player.
		sendBroadcast(broadcast("STATE_CHANGED").putExtra(P + "extra.STATE", state.name())
				.putExtra(P + "extra.PLAYER_TYPE", 0)
				.putExtra(P + "extra.CURRENT_ITEM", getCurrentItem()));
	}

	private Intent broadcast(String name) {
		return new Intent(P + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName());
	}

	/** Shows the text in the service's notification and keeps the service in the foreground. */
	void updateNotification(String text) {
		// Calling it again with the same id replaces the shown notification.
		startForeground(getNotificationId(), new Notification.Builder(this, CHANNEL_ID).setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name)).setContentText(text).setOngoing(true).build());
	}

	/** Sent when a track starts preparing. */
	protected void onTrackChanged(String newTrackTitle) {
		sendBroadcast(broadcast("TRACK_CHANGED"));
		sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", newTrackTitle));
	}

	/** Called when a prepared track starts, with its duration in ms. */
	protected void onTrackProgress(String trackTitle, long duration) {
		updateNotification(trackTitle);
	}

	/** Called when a new track replaces the last one. */
	protected void onPlaybackReset() {
		sendBroadcast(broadcast("POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", 0));
	}

	protected void onPlaybackStopped() {
	}

	protected void onPlaybackPaused() {
	}

	protected void onPlaybackResumed() {
		updateNotification(getCurrentTitle());
	}

	Playlist getPlaylist() {
		return playlist;
	}

	/** Takes the list; with auto-start on, its current track starts playing. */
	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (autoStart) {
			// Starts at once, replacing any track playing, even the same one.
			playCurrent();
		}
	}

	void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	AudioItem getCurrentItem() {
		return player != null ? player.item : null;
	}

	/** The title of the track played, or the no-track text. */
	String getCurrentTitle() {
		return player != null ? player.item.title : getString(R.string.no_track);
	}

	State getState() {
		return state;
	}

	boolean isPlaying() {
		return state == State.Playing;
	}

	boolean isStreaming() {
		return isPlaying() && player.item.source.isLive();
	}

	boolean isPaused() {
		return state == State.Paused;
	}

	boolean isStopped() {
		return state == State.Stopped;
	}

	boolean hasTrack() {
		return player != null;
	}

	private boolean isPrepared() {
		// Only these two states have a prepared MediaPlayer, so during Preparing the duration and
		// position are -1.
		return state == State.Playing || state == State.Paused;
	}

	/** The track's length in ms, -1 when unknown. */
	int getDuration() {
		return isPrepared() ? player.mediaPlayer.getDuration() : -1;
	}

	/** The position in the track in ms, -1 when unknown. */
	int getPosition() {
		return isPrepared() ? player.mediaPlayer.getCurrentPosition() : -1;
	}

	void seekTo(int position) {
		if (isPrepared() && player.supportsAction(PlayerAction.Action.SEEK_TO)) {
			player.seekTo(position);
			sendBroadcast(broadcast("POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", position));
		}
	}

	Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
