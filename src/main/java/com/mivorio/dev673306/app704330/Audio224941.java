/*
 * An Android screen that lists audio tracks and lets the user play, pause, stop and skip them,
 * with shuffle and repeat modes. Playback runs in a bound AudioService, and cached downloads run
 * in a bound AudioCacheService. The list is either built straight from string-array resources or
 * asked of Audio224941_PlaylistManager, which loads, expands and saves a JSON file and replies
 * through broadcasts. Player state comes back through broadcasts, plus a one-second runnable that
 * moves the seek bar while playing. Shuffle and repeat modes live in shared preferences. onStart
 * binds the services and registers the receivers, and onStop undoes both, so all service-dependent
 * code must handle a null or stale service.
 */
package com.mivorio.dev673306.app704330;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio224941 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.OnItemSelectListener, PlaylistAdapter.OnItemMenuListener {
	/**
	 * Title shown in the track info dialog; set by showTrackInfo, written to the instance state
	 * and read back in onCreate so a recreated dialog shows the same text.
	 */
	String trackTitle;
	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" parent can be
	 * reached from this activity.
	 */
	private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
	/**
	 * Read by refreshTrackList and the playback connection; when true, either one starts track 0
	 * and then clears it, so the start happens at most once per set.
	 */
	private boolean needsProgressRefresh;
	private boolean retainingInstance;
	/**
	 * Whether the track list must be expanded by the playlist manager instead of being built from
	 * resources; it decides whether onRestart reloads or re-expands and whether onStop saves the
	 * list file, and it survives recreation through the saved state.
	 */
	private boolean playlistExpandable;

	/**
	 * Background pass that reconciles each cache entry of the shown playlist with the files on
	 * disk and with the player's current item, then tells the list to redraw if anything changed;
	 * the activity field must be set before execute, as cacheConnection does, because
	 * doInBackground reads it unchecked.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio224941 activity;

		@Override
		protected final Object doInBackground(Object... params) {
			// Becomes true as soon as any cache entry is rewritten; onPostExecute redraws the rows
			// only in that case.
			boolean changed = false;

			if (activity.currentPlaylist != null && activity.audioCacheService != null) {
				// When keepOffline is false, fileExists below is always false, so every completed
				// entry is marked incomplete on each pass even if its file is still present.
				final boolean keepOffline = CachePrefs.keepUnusedCachedItems(),
						resumeDownloads = CachePrefs.shouldResumeQueued();
				// With the player bound, statuses are also aligned with what the player is doing;
				// without it only the completed-file check runs.
				if (activity.audioService != null) {
					boolean isCurrentPlaylist =
							activity.currentPlaylist.matches(activity.audioService.getPlaylist());
					// When this list is not the one playing, an empty item is used instead of null
					// so item.matches always receives an object.
					AudioItem currentItem = isCurrentPlaylist
							? activity.audioService.getCurrentItem() : AudioItem.empty();

					// The loop checks isCancelled on each step, so the cancel in onStop ends the
					// pass early instead of running through the whole list.
					for (int i = 0, count = activity.currentPlaylist.size();
							i < count && !isCancelled(); i++) {
						final AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null) {
							final String itemUrl = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
							if (activity.audioCacheService.contains(itemUrl)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
								if (cacheItem.completed) {
									// A completed entry counts as present only if offline keeping
									// is on, the uri is non-empty and the cache path for it exists
									// on disk; for example, a deleted cache file turns completed
									// back to false and sets changed.
									final boolean fileExists = keepOffline
											&& activity.audioCacheService != null
											&& itemUrl != null && itemUrl.length() > 0
											&& new File(activity.audioCacheService.getPath(itemUrl)).exists();
									if (!fileExists) {
										activity.audioCacheService.setCompleted(itemUrl, false);
										changed = true;
									}
								}
								final CacheItem.DownloadStatus status = cacheItem.status;
								// Queued downloads are resumed only when the resume preference is
								// on, and only for downloadable items that are not live streams,
								// since a live source has no file to finish.
								if (resumeDownloads && status == CacheItem.DownloadStatus.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.source.isLive()) {
											activity.audioCacheService.downloadFile(item.uri, false, false);
										}
									}
								}
								else if (status == CacheItem.DownloadStatus.PLAYING
									|| status == CacheItem.DownloadStatus.STREAMING) {
									// An entry still marked PLAYING or STREAMING that is not the
									// player's current item of this list is set to STOPPED, so
									// rows do not keep showing an old playback status.
									if (!isCurrentPlaylist || !isCurrentItem) {
										activity.audioCacheService.setStatus(itemUrl,
												CacheItem.DownloadStatus.STOPPED);
										changed = true;
									}
								}
							}
							// This check sits outside the contains test, so the current item gets
							// a status even without an earlier cache entry: STREAMING or PLAYING
							// while playing, PAUSED while paused, and nothing when stopped.
							if (isCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(itemUrl,
												CacheItem.DownloadStatus.STREAMING);
										changed = true;
									}
									else {
										activity.audioCacheService.setStatus(itemUrl,
												CacheItem.DownloadStatus.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(itemUrl,
											CacheItem.DownloadStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Player not bound: only the completed-file check runs, so statuses such as
					// PLAYING are left as they are until a later pass with the player bound.
					for (int i = 0, count = activity.currentPlaylist.size();
							i < count && !isCancelled(); i++) {
						final AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null) {
							final String itemUrl = item.uri;
							if (activity.audioCacheService.contains(itemUrl)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
								final boolean wasCompleted = cacheItem.completed;
								if (wasCompleted) {
									final boolean fileExists = keepOffline
											&& activity.audioCacheService != null
											&& itemUrl != null && itemUrl.length() > 0
											&& new File(activity.audioCacheService.getPath(itemUrl)).exists();
									if (!fileExists) {
										activity.audioCacheService.setCompleted(itemUrl, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else if (activity.currentPlaylist != null) {
				final AudioCacheService cs = activity.audioCacheService;
			}
			// Boxed so onPostExecute can unbox it; the cast there expects a Boolean.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			/* This method will be called when the execution finishes. */
			Boolean changedResult = (Boolean)result;

			// A cancelled task is skipped even if it found changes, because onStop cancels it
			// while the views may be going away.
			if (!isCancelled() && changedResult) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						/* This is called on the UI thread. */
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched; set before the progress dialog is shown, cleared when the
	 * result arrives or the fetch is cancelled, and saved as "GettingTrackInfo" so a recreated
	 * activity restarts the fetch.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	InfoLoadTask trackInfoTask;
	/**
	 * Uri that hasChangedHtml compares against; a live item whose uri equals it skips the network
	 * fetch and shows empty stream info. Volatile because it may be read off the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Vertical scroll of the info dialog's text, captured in onSaveInstanceState and applied again
	 * in onPrepareDialog; showTrackInfo and updateTrackInfoViews reset it to 0.
	 */
	int trackInfoScrollY;

    /**
     * Lower-cases the constant "Audio" and adds "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
	
	/**
	 * Builds the share text for one track: the title followed by the non-empty artist, album and
	 * year in parentheses, then the uri if it is remote. An untitled track falls back to its uri,
	 * and a null item gives an empty part. The result is then placed in the listening_to string.
	 */
	private String listeningToText(AudioItem item) {
        String trackText = "";
        if (item != null) {
        	trackText = item.title;
        	if (trackText == null) trackText = "";
        	final boolean hasTitle = (trackText.length() > 0);
        	if (hasTitle) {
        		final String artist = item.artist;
        		final String album = item.album;
        		final String year = item.year;
        		final boolean hasArtist = (artist != null && artist.length() > 0);
        		final boolean hasAlbum = (album != null && album.length() > 0);
        		final boolean hasYear = (year != null && year.length() > 0);
        		// Parentheses are added only when at least one of the three parts is present; for
        		// example, title "Song" with no artist, album "LP" and year "1999" gives "Song
        		// (LP, 1999)".
        		if (hasArtist || hasAlbum || hasYear) {
        			String artistAlbumYear = trackText + " (";
        			if (hasArtist) {
        				artistAlbumYear += artist;
        				if (hasAlbum) {
        					artistAlbumYear += ", " + album;
        				}
        				if (hasYear) {
        					artistAlbumYear += ", " + year;
        				}
        			}
        			else if (hasAlbum) {
        				artistAlbumYear += album;
        				if (hasYear) {
        					artistAlbumYear += ", " + year;
        				}
        			}
        			else if (hasYear) {
       					artistAlbumYear += year;
        			}
        			artistAlbumYear += ")";
        			trackText = artistAlbumYear;
        		}
        		// The remote uri is added after a space only in the titled branch; an untitled
        		// item already shows its uri alone.
        		if (item.hasRemoteUri()) {
        			if (trackText.length() > 0) trackText += " ";
        			trackText += item.uri;
        		}
        	}
        	else if (item.uri != null && item.uri.length() > 0) {
        		trackText = item.uri;
        	}
        }
        return getString(R.string.listening_to, trackText);
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio224941_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// Class names this activity can treat as its parent, read from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Parent reachability is decided by the shared themeHelper for the "material" theme name.
		return themeHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Answer the activity result requests.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			// Back from the system write-settings screen: if the permission is now held and a
			// request was waiting, the storage permission step continues with the saved code and
			// row; otherwise the waiting request is dropped.
			if (canWriteSettings()) {
				// A value of -1 in either field means no request is waiting, so nothing is
				// continued.
				if (pendingRequestCode != -1 && pendingIndex != -1) {
					requestWriteStoragePermission(pendingRequestCode, pendingIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingIndex = -1;
			}
		}
		// Other request codes still reach the superclass because this call is made for every
		// result.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		// Handle the activity return key.
		super.onBackPressed();
	}
	
    private AudioServiceReceiver audioServiceReceiver;
    
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Dispatches taps on the transport, shuffle and repeat controls by view id; a null view is
	 * ignored.
	 */
	@Override
    public void onClick(View view) {
		if (view != null) {
	        final int id = view.getId();
	        // Play hands this playlist to the service and resets its retry count before sending
	        // the play action, so the service starts the shown list at its selected index (0 when
	        // there is no playlist) with player type 0. Nothing happens until the service is
	        // bound.
	        if (id == R.id.play) {
	            if (audioService != null) {
	    			audioService.setPlaylist(currentPlaylist);
	    			audioService.retryCount = 0;
	    			
	        		final Intent intent =
	        				new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	        		intent.putExtra("com.mivorio.dev673306.app704330.extra.TRACK_INDEX",
	        				currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
	              	intent.putExtra("com.mivorio.dev673306.app704330.extra.PLAYER_TYPE", 0);
	            	startService(intent);
	            	
	            	getAnalyticsEventName();
	            	getActivityTitleForAnalytics();
	            }
	        }
	        else if (id == R.id.pause) {
	            if (audioService != null) {
	            	final Intent intent =
	            			new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	              	startService(intent);
	            }
	        }
	        else if (id == R.id.stop) {
	            if (audioService != null) {
	            	final Intent intent =
	            			new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	              	startService(intent);
	            }
	        }
	        else if (id == R.id.prev) {
	            // When the service is playing this list it moves the track itself; otherwise only
	            // the local selection moves and the rows redraw, so the next play starts from the
	            // new index.
	            if (isPlayingCurrentPlaylist()) {
	                // Currently playing.
	            	final Intent intent =
	            			new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
	              	startService(intent);
	            }
	            else if (currentPlaylist != null) {
					currentPlaylist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
	            }
	            else {
	            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
	        }
	        else if (id == R.id.next) {
	            if (isPlayingCurrentPlaylist()) {
	                // Currently playing.
	            	final Intent intent =
	            			new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	              	startService(intent);
	            }
	            else if (currentPlaylist != null) {
					currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
	            }
	            else {
	            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
	        }
	        else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
				// back to SEQUENTIAL.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
	        }
	        else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and each step shows its
				// own toast.
				switch (getRepeatMode()) {
					case OFF :
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK :
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS :
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default :
						break;
				}
	        }
		}
    }

	/**
	 * Request code for the write-settings screen, matched in onActivityResult.
	 */
	protected static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev673306.app704330.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev673306.app704330.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
	
	/**
	 * Reacts to the playlist manager: adopts a loaded or expanded list, starts an expand when
	 * loading failed, and stops the refresh progress on expand errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev673306.app704330.Audio224941.PlaylistManager.broadcast.PLAYLIST_LOADED"
            		.equals(action)) {
            	// Worked out before currentPlaylist is replaced: true when the service has no list
            	// or is playing one that matches the old list, in which case the service is
            	// switched to the new list below.
            	boolean interrupted =
            			(audioService != null && (audioService.getPlaylist() == null
            			|| audioService.getPlaylist().matches(currentPlaylist)));
				// The modes come from the preferences, so a loaded list takes the user's current
				// modes instead of those stored with it.
				Playlist.RepeatMode repeatMode =
				    		getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist playlist = Audio224941_PlaylistManager.getCurrentPlaylist();
	        	if (playlist != null) {
	        		currentPlaylist = playlist;
	        		currentPlaylist.repeatMode = repeatMode;
	        		currentPlaylist.shuffleMode = playlistMode;
	        		// currentPlaylist is already the new list when this runs, which is what
	        		// syncServicePlaylist's identity check compares against.
	        		syncServicePlaylist(currentPlaylist);
	        		refreshTrackList();
	        		updateShuffleIndicator(getPlaylistMode());
				    updateRepeatIndicator(getRepeatMode());

            		// The loaded list is written back to the file at once, so the modes just
            		// applied are stored with it.
            		savePlaylistToFile();
				    
				    if (interrupted) {
    	    			audioService.setPlaylist(currentPlaylist);
    	    			audioService.retryCount = 0;
				    }
				    updateSeekBar();

			       	// After a load, a service that is paused on this list gets a steady time
			       	// display instead of a blinking one.
			       	if (audioService != null && isPlayingCurrentPlaylist()
			       			&& audioService.getState() == AudioService.State.Paused) {
	            		stopBlink();
	            	}
            	}
            }
            else if ("com.mivorio.dev673306.app704330.Audio224941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            		.equals(action)) {
            	// Need to expand the list.
            	expandPlaylist();
            }
            else if ("com.mivorio.dev673306.app704330.Audio224941.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            		.equals(action)) {
            	// Same adoption as for a loaded list, but without saving here, since
            	// expandPlaylist asks the manager to save after expanding; the refresh progress is
            	// hidden even when no list came back.
            	boolean interrupted =
            			(audioService != null && (audioService.getPlaylist() == null
            			|| audioService.getPlaylist().matches(currentPlaylist)));
				Playlist.RepeatMode repeatMode =
				    		getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist playlist = Audio224941_PlaylistManager.getCurrentPlaylist();
	        	if (playlist != null) {
	        		currentPlaylist = playlist;
	        		currentPlaylist.repeatMode = repeatMode;
	        		currentPlaylist.shuffleMode = playlistMode;
	        		syncServicePlaylist(currentPlaylist);
	        		refreshTrackList();
	        		updateShuffleIndicator(getPlaylistMode());
	        		updateRepeatIndicator(getRepeatMode());

				    if (interrupted) {
    	    			audioService.setPlaylist(currentPlaylist);
    	    			audioService.retryCount = 0;
				    }
            	}
            	hideRefreshProgress();
            }
            else if ("com.mivorio.dev673306.app704330.Audio224941.PlaylistManager.broadcast.PLAYLIST_SAVED"
            		.equals(action)) {
            }
            else if ("com.mivorio.dev673306.app704330.Audio224941.PlaylistManager.broadcast.ERROR"
            		.equals(action)) {
				// The status extra must be a PlaylistStatus constant name because valueOf is used
				// on it; only ERROR_EXPANDING has a visible effect.
				String errorStatus =
						intent.getStringExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.STATUS");
				if (errorStatus != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch (status) {
						case ERROR_EXPANDING :
							hideRefreshProgress();
							break;
						default :
							break;
					}
				}
            }
        }
    }

	// Hands the given playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist playlist) {
		// Does nothing without a bound service or a list. If the service has no list yet, the new
		// one is handed over directly.
		if (audioService != null && playlist != null) {
			final Playlist loadedPlaylist = audioService.getPlaylist();
			if (loadedPlaylist != null) {
				Playlist.reset();
				// When the service holds a different list object, it is replaced only if it
				// matches the new one; a non-matching list is left in the service untouched.
				if (!loadedPlaylist.isIdenticalTo(currentPlaylist)) {
					if (!loadedPlaylist.matches(playlist)) {
						return;
					}
					// The service list's index is kept if it still points at the service's current
					// item; otherwise the item is searched in the new list, first as an item and
					// then by uri, and -1 results when it is absent or the service has no current
					// item.
					int index = loadedPlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.isSameItem(
									loadedPlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1 or one outside the new list leaves the new list's own
					// selection as it is.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// Copies the player's state into the list, which savePlaylistState later writes as
				// "playerState".
				playlist.playerState = audioService.getState();
			}
			// The retry count is reset with every hand-over so a new list starts with a fresh
			// count.
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Null until cacheConnection connects; every caller checks it and falls back to sending an
	 * intent to the cache service.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheStore cacheMonitor;
    /**
     * On connect, points the cache service at this activity's cache file and then starts a sync
     * pass; the switch comes first so the pass reads entries from that file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
		public void onServiceConnected(ComponentName className,
    			IBinder rawBinder) {
    		// The binder must be a ServiceBinder whose reference holds an AudioCacheService; any
    		// other binder fails this cast.
    		audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();
    		cacheBound = true;
            audioCacheService.switchCache("Audio224941_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio224941.this;
            cacheTask.execute();
		}

        @Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheMonitor = null;
		}
	};
	
	/**
	 * Held so onStop can cancel a pass still running.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * True from the bindService call until onStop; it keeps onStart from binding a second time
	 * while the first bind is still connecting, and connecting does not clear it.
	 */
	private boolean serviceBinding;
    
	/**
	 * On connect, refreshes the seek bar and blink state, then reconciles the shown list with the
	 * one the service holds.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
		public void onServiceConnected(ComponentName className,
    			IBinder rawBinder) {
    		audioService =
    				(AudioService) ((ServiceBinder) rawBinder).serviceReference.get();
    		serviceBound = true;

            // Runs before the list reconciliation, using whatever list the service already had.
            updateSeekBar();
       		if (audioService.getState() == AudioService.State.Paused) {
       			stopBlink();
       		}
	       	
        	if (currentPlaylist != null && audioService != null) {
        		final Playlist playlist = audioService.getPlaylist();
        		// The service holds a non-empty matching list: that object is adopted, so local
        		// changes and the service share one list, and the adapter gets it too; a non-empty
        		// list that does not match is left alone.
        		if (playlist != null && playlist.size() != 0) {
	            	if (currentPlaylist.matches(playlist)) {
	            		currentPlaylist = playlist;
		                audioService.retryCount = 0;
		                audioService.setAutoStart(false);
		                
	            		PlaylistAdapter adapter =
		        		        (PlaylistAdapter) recyclerView.getAdapter();
	        		    if (adapter != null) {
	        		    	adapter.setPlaylist(playlist);
	        		    }
	            	}
        		}
        		else {
            	    // The service has no list or an empty one: the shown list is handed over with
            	    // auto-start off, so binding alone does not start playback.
            	    audioService.setPlaylist(currentPlaylist);
    	            audioService.retryCount = 0;
    	            audioService.setAutoStart(false);
            	}
            	if (needsProgressRefresh) {
					playTrackAt(0);
            		needsProgressRefresh = false;
            	}
        	}
        	
		    updateShuffleIndicator(getPlaylistMode());
		    updateRepeatIndicator(getRepeatMode());
		}

        @Override
	    public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; the audioService reference stays, so later calls may reach
			// a disconnected service object.
			serviceBound = false;
    	}
    };
    
    /**
     * Maps broadcasts from the playback service onto the controls, seek bar and title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
        	// Every broadcast is ignored unless the service is playing this activity's list, so
        	// another list's playback never changes this screen.
        	if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev673306.app704330.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev673306.app704330.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev673306.app704330.extra.PLAYER_TYPE", 0);
                    // The state extra must hold an AudioService.State constant name, since valueOf
                    // is applied to it.
                    switch (AudioService.State.valueOf(state)) {
		                // Preparing shows the pause button and a blinking 0:00 and takes the title
		                // from the service before any position arrives.
		                case Preparing :
		                	if (audioService != null) {
		                    	setTrackTitle(audioService.getCurrentTitle());
		                	}
	                		// Set the play button to pause because it's already playing.
					        updatePlayPauseButtons(true);
					        
		            		startBlink();
					        if (seekBar != null) seekBar.setProgress(0);
					        setCurrentTimeText("0:00");
		                	break;
		                case Stopped :
		                    // onStop clears the seekBar field, so it is looked up again here
		                    // before being reset.
		                    if (seekBar == null)
		                    	seekBar = (SeekBar) findViewById(R.id.seekbar);
				            if (seekBar != null) seekBar.setProgress(0);
    				        setCurrentTimeText("0:00");
                    
	                		// Set the pause button to play because it's no longer playing.
					        updatePlayPauseButtons(false);
					        
		            		startBlink();
					        // The title is cleared only when it shows something other than the
					        // no-track text, so a stop does not wipe that placeholder.
					        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
					        }
		                	break;
                        case Playing :
                        	// updateSeekBar also sets the duration and starts the one-second
                        	// position updates.
                        	updateSeekBar();
	                		// Set the play button to pause because it's already playing.
					        updatePlayPauseButtons(true);
					        
		            		startBlink();
                        	break;
                        case Paused :
					        updatePlayPauseButtons(false);
	                		
		            		// Stopping the blink leaves the time visible, so a paused track shows
		            		// a steady position.
		            		stopBlink();
                        	break;
                        default :
                        	break;
                    }
                    // Every state change redraws all rows so each row's play status follows the
                    // player.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    	adapter.notifyDataSetChanged();
                }
                else if ("com.mivorio.dev673306.app704330.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        final int position =
                        		intent.getIntExtra("com.mivorio.dev673306.app704330.extra.SEEK_POSITION", 0);
                        // The position extra goes to the seek bar unchanged and is formatted for
                        // the time label; it is skipped while the seek bar field is null.
                        seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev673306.app704330.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText =
                    		intent.getStringExtra("com.mivorio.dev673306.app704330.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no-track placeholder.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    	nowPlayingText = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState()
                    		== AudioService.State.Stopped
                    		&& (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
	                    	// While the service is stopped, a real title is replaced with an empty
	                    	// one, matching what the Stopped state shows.
	                    	nowPlayingText = "";
                    }
		        	setTrackTitle(nowPlayingText);
                }
                else if ("com.mivorio.dev673306.app704330.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev673306.app704330.broadcast.ERROR".equals(action)) {
                	String errorMessage =
                    		intent.getStringExtra("com.mivorio.dev673306.app704330.extra.ERROR_MESSAGE");
			        // Errors without a message leave the title unchanged.
			        if (errorMessage != null) {
			        	setTrackTitle(errorMessage);
			        }
                }
            }
        }
    }

    /**
     * Reads the player position, shows it and schedules itself again after 1000 ms while the
     * player is playing; the chain ends as soon as playback stops, the service is gone or the seek
     * bar is null.
     */
    private Runnable progressUpdater = new Runnable() {
	    @Override 
	    public void run() {
	        if (audioService != null) {
		        SeekBar seekBar = Audio224941.this.seekBar;
		        if (seekBar != null) {
			        final int position = audioService.getPosition();
			        // A position of -1 shows 0:00 instead of a formatted time.
			        if (position != -1) {
				        seekBar.setProgress(position);
				        setCurrentTimeText(TimeFormatter.format(position));
				   }
			        else {
				        seekBar.setProgress(position);
				        setCurrentTimeText("0:00");
				    }
			        if (audioService.isPlaying()) {
			        	// Posted on the seek bar, so it runs on the UI thread that owns the views.
			        	seekBar.postDelayed(progressUpdater, 1000L);
			        }
		        }
	        }
	    }
    };
    
    private boolean serviceBound;
	protected LinearLayoutManager layoutManager;
	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitle; compared with the no-track string by the receiver and
	 * saved as "StatusText".
	 */
	private String statusText;

	private TextView currentTimeView;

	private SeekBar seekBar;
	private TextView totalTimeView;
	private AudioService audioService;

	/**
	 * Screen rotation read in onCreate; -1 until then or when no display was returned.
	 */
	private int displayRotation = -1;
	/**
	 * One Toast reused by showToast, so a new message replaces the old one instead of queueing
	 * behind it.
	 */
	private Toast toast;
	private ImageButton pauseButton;
	private ImageButton playButton;
	/**
	 * Created with the activity, so posted runnables run on the UI thread that builds and shows
	 * dialogs.
	 */
	private final Handler handler = new Handler();
    /**
     * On each tick, shows or hides the current-time label according to blinkVisible and then flips
     * the flag, so ticks alternate between visible and hidden.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
	    @Override 
	    public void run() {
	        if (currentTimeView != null) {
	        	if (blinkVisible)
	        		currentTimeView.setVisibility(View.VISIBLE);
	        	else
	        		currentTimeView.setVisibility(View.INVISIBLE);
	        	blinkVisible = !blinkVisible;
	        }
	    }
    });

	/**
	 * Starts only once the time label exists, and makes it visible so the cycle begins from a
	 * shown state.
	 */
	private void startBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The label is forced visible after stopping so it never stays hidden from a half-finished
	 * cycle.
	 */
	private void stopBlink() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * True only when the service is bound, a list is shown and the service's list matches it; most
	 * UI updates and seeks depend on this.
	 */
	private boolean isPlayingCurrentPlaylist() {
		final boolean isMatchingPlaylist =
				(audioService != null && currentPlaylist != null
				&& currentPlaylist.matches(audioService.getPlaylist()));
		return isMatchingPlaylist;
	}

	/**
	 * Null or empty messages are skipped.
	 */
	void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
			    toast.setText(message);
			    toast.show();
			}
		}
	}
	
	void setCurrentTimeText(String time) {
		// Looked up on first use and cached; onStop does not clear this field.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	/**
	 * Selects the row, takes the item from the adapter at that index and, if both the item and the
	 * service exist, hands the list over and sends the play action with that track index.
	 */
	private void playTrackAt(int index) {
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter =
		        (PlaylistAdapter) recyclerView.getAdapter();
	    AudioItem selectedItem = null;
	    if (adapter != null) {
	    	// The adapter's item is used only as a presence check; the service gets the index.
	    	selectedItem = (AudioItem) adapter.getItem(index);
	    }
       	if (selectedItem != null && audioService != null) {
    		audioService.setPlaylist(currentPlaylist);
    		audioService.retryCount = 0;
    		audioService.setAutoStart(false);
			final Intent intent =
					new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev673306.app704330.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached title view makes the next updateSeekBar take the title from the
			// service, since it sets the title only while this field is null.
			trackTitleView = null;
            
			// With no binding, the play intent itself is used to bind, and the connection callback
			// refreshes the seek bar later; once bound, it is refreshed now.
			if (!serviceBound) {
		  	    serviceBinding = true;
		        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else {
	        	updateSeekBar();
			}
     	}
    }

	/**
	 * Visibility the next blink tick applies; flipped after every tick.
	 */
	private boolean blinkVisible;

    /**
     * Below Android M, write-settings access needs no grant, so this is true; from M on, the
     * system decides.
     */
    private boolean canWriteSettings() {
    	return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M
    			|| android.provider.Settings.System.canWrite(this);
    }
    
	/**
	 * Stores the request code and row, then asks for confirmation; OK opens this package's
	 * write-settings screen and the answer comes back through onActivityResult, while Cancel or
	 * dismissing the dialog drops the waiting request.
	 */
	private void requestWriteSettingsPermission(
			final int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingIndex = index;
		DialogInterface.OnClickListener c = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE :
		    		Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		    		intent.setData(Uri.parse("package:com.mivorio.dev673306.app704330"));
					startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE :
				default :
					pendingRequestCode = -1;
					pendingIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				c, onCancel);
	}
	
	/**
	 * Each code names which system sound a row should become and also serves as the runtime
	 * permission request code, so onRequestPermissionsResult can pick the sound type from it.
	 */
	protected static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	protected static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
	protected static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;

	/**
	 * Request code and row waiting for a permission answer; -1 means none. They carry the request
	 * across the settings screen and the permission prompt.
	 */
	private int pendingRequestCode = -1;
	private int pendingIndex = -1;
	
	/**
	 * Requests the write storage permission at runtime if necessary, then sets the sound.
	 */
	private void requestWriteStoragePermission(
			final int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingIndex = index;
		// Storage permission missing: either explain first and then ask, or ask directly; the
		// answer arrives in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
		        DialogInterface.OnClickListener c = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE :
							// Uses the stored field, which was set from requestCode at the start
							// of this method, so the result maps to the same sound type.
							ActivityCompat.requestPermissions(Audio224941.this,
									new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE :
						default :
							pendingRequestCode = -1;
							pendingIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request),
						c, onCancel);
			}
			else
			{
				// Asks without explanation when the system says no rationale is needed.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// The write storage permission is already granted.
			switch (requestCode) {
				// Already granted: the sound is set at once and the waiting request is cleared;
				// unknown codes only clear it.
				case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
					setSystemSound(index, RingtoneManager.TYPE_ALARM);
					break;
				case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
					setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE:
					setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingIndex = -1;
		}
	}
	
	/**
	 * Starts SetRingtoneService for one row after checks: external storage must be mounted, a list
	 * must exist, the index must be valid, live streams are refused, and ringtones are refused on
	 * devices without phone hardware. Each refusal shows a toast.
	 */
	private void setSystemSound(
			int index, int type) {
		final boolean externalStorageIsAvailableAndWriteable =
				"mounted".equals(Environment.getExternalStorageState());
		if (externalStorageIsAvailableAndWriteable) {
			if (currentPlaylist != null) {
		        AudioItem item = null;
				if (currentPlaylist.isValidIndex(index))
					item = currentPlaylist.getItem(index);
		        if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)), Toast.LENGTH_LONG)
								.show();
					}
					else if (!hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE) {
						// Notification and alarm sounds are still allowed without phone hardware;
						// only the ringtone type is blocked.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else {
		    	        // The service gets the item, the list's folder and the sound type.
		    	        Intent intent = new Intent(this, SetRingtoneService.class);
		    	        intent.putExtra("com.mivorio.dev673306.app704330.SetRingtoneService.AUDIO_ITEM", item);
		    	        intent.putExtra("com.mivorio.dev673306.app704330.SetRingtoneService.AUDIO_FOLDER",
		    	        		currentPlaylist.folder);
		    	        intent.putExtra("com.mivorio.dev673306.app704330.SetRingtoneService.RINGTONE_TYPE", type);
		                this.startService(intent);
					}
		        }
		        else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
		        }
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG)
					.show();
		}
	}

	void setTrackTitle(String title) {
		// The text is stored even when the view is missing, so it can be saved and restored.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	// Expand a new playlist which will also trigger playlist load, subsequent
	// progress refresh, and track play.
	private void expandPlaylist() {
		// Starts a fresh expansion: an empty list with this activity's storage key, modes and
		// owner is stored as the manager's current list, then the manager is asked to fill it from
		// the resource arrays and save it to the JSON file, and the refresh progress is shown.
		final Intent playlistIntent =
				new Intent("com.mivorio.dev673306.app704330.Audio224941.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio224941_PlaylistManager.class);
		final Playlist.Builder builder = new Playlist.Builder(this);
		builder.storageKey = "Audio224941/playlist_704330_673306_224941";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// Registered before the intent is sent, so the list is in place when the manager handles
		// it.
		Audio224941_PlaylistManager.setCurrentPlaylist(builder.build());
		playlistIntent.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio224941_track_files);
		playlistIntent.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio224941_track_titles);
		playlistIntent.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio224941_track_descriptions);
		playlistIntent.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio224941_track_types);
		playlistIntent.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.FILENAME",
    			"Audio224941_playlist.json");
		// The expanded list is written to the same file that loadPlaylistWithMaxAge reads.
		playlistIntent.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(playlistIntent);
		showRefreshProgress();
	}
	
	/**
	 * Creates the adapter on first use and later just swaps its list, then scrolls to the saved
	 * first row and, if a start is waiting, plays track 0.
	 */
	void refreshTrackList() {
		if (recyclerView != null) {
	        if (recyclerView.getAdapter() == null) {
	        	recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
	        			R.layout.audio_list_row_audio224941));
	        }
	        else {
			    PlaylistAdapter adapter =
	        				(PlaylistAdapter) recyclerView.getAdapter();
	        	if (adapter != null) {
		    	    adapter.setPlaylist(currentPlaylist);
	        	}
	        }

		    // "listIndex" is written by savePlaylistState, so the list reopens at the row that was
		    // first fully visible.
		    SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		    if (settings != null) {
			    final int listIndex = settings.getInt("listIndex", 0);
			    if (this.layoutManager != null)
			    	this.layoutManager.scrollToPosition(listIndex);
		    }

	        if (needsProgressRefresh && currentPlaylist != null && audioService != null) {
	        	final boolean isCurrentPlaylist =
	        			currentPlaylist.matches(audioService.getPlaylist());
	        	// Track 0 starts only when the player is stopped, or paused on another list; a
	        	// list the player is paused on is left alone. The flag is cleared either way.
	        	if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrackAt(0);
	        	}
	        	
            	needsProgressRefresh = false;
	        }
		}
	}

	/**
	 * The stored name defaults to OFF; because valueOf never returns null, the fallbacks below are
	 * reached only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = 
				getSharedPreferences("com.mivorio.dev673306.app704330.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			// A stored string that is not a RepeatMode name makes valueOf throw.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (currentPlaylist != null)
				repeatMode = currentPlaylist.repeatMode;
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	/**
	 * Same lookup for the shuffle mode under "PLAYLIST_MODE", defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = 
				getSharedPreferences("com.mivorio.dev673306.app704330.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
		    playlistMode =
		    		Playlist.ShuffleMode.valueOf(prefs.getString(
		    	    		"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (playlistMode == null) {
			if (currentPlaylist != null)
				playlistMode = currentPlaylist.shuffleMode;
			else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			}
			else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}
	
	/**
	 * Saves the first fully visible row (0 if none is fully visible), and, when a list exists, its
	 * player state name and current index; commit writes synchronously before the activity goes on
	 * pausing.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
    		int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
    		if (firstVisible == -1) firstVisible = 0;
    		SharedPreferences settings =  getPreferences(Context.MODE_PRIVATE);
    		if (settings != null) {
		        final SharedPreferences.Editor editor = settings.edit();
		        if (editor != null) {
		            editor.putInt("listIndex", firstVisible);
				    if (currentPlaylist != null) {
				        editor.putString("playerState", currentPlaylist.playerState.name());
				        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
		            }
				    editor.commit();
		        }
    		}
		}
	}

	/**
	 * OFF uses the plain repeat icon in the accent tint, ONE_TRACK the repeat-one icon in the
	 * toolbar tint, and ALL_TRACKS the plain icon in the toolbar tint, so an active mode stands
	 * out from OFF by color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator =
				(ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case OFF :
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK :
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS :
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					break;
				default :
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * SEQUENTIAL resets the icon and uses the accent tint; SHUFFLE keeps the current drawable and
	 * only switches to the toolbar tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator =
				(ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL :
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE :
					indicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					break;
				default :
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

    private PlaylistManagerReceiver playlistManagerReceiver;

    private View trackInfoView;
	
	/**
	 * Sets the mode on the shown list, reshuffling it for SHUFFLE, and on the service's list, then
	 * updates the indicator, stores the mode and shows the optional message.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message) {
		if (this.currentPlaylist != null) {
			this.currentPlaylist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
				this.currentPlaylist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playlistMode;
			// The service's list is reshuffled only when its order differs from the shown list's,
			// or when no list is shown, so a list that already has the shown order is not shuffled
			// again.
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE
					&& (currentPlaylist != null ? !servicePlaylist.hasSameOrder(currentPlaylist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(playlistMode);
		// Stored under "PLAYLIST_MODE", which getPlaylistMode reads on later starts.
		SharedPreferences prefs =
				getSharedPreferences("com.mivorio.dev673306.app704330.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
    }
	
	private boolean hasPhoneHardware() {
		final TelephonyManager mgr =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone hardware; only a reported phone type
		// of NONE counts as no phone.
		return mgr == null
				|| mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The toolbar refresh item; non-null only after onCreateOptionsMenu has found it while
	 * needRefreshAction is set.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when progress was asked for before the menu existed; onCreateOptionsMenu shows the
	 * progress then, and it is saved across recreation.
	 */
	private boolean refreshPending;
	/**
	 * Whether the refresh action belongs in the menu; set when the list is expandable and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	
	/**
	 * Without the menu item yet, only remembers the request so it can be honored when the menu is
	 * built.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.g.b(refreshItem);
			refreshPending = false;
		}
		else {
			refreshPending = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.g.a(refreshItem);
		}
		// Cleared even when the item is missing, so a hide cancels a progress request that was
		// still waiting for the menu.
		refreshPending = false;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which value, while Back
	 * or a touch outside goes to the cancel listener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alertBuilder =
        		new AlertDialog.Builder(this);
		alertBuilder.setMessage(message);
		alertBuilder.setPositiveButton(android.R.string.ok, okListener);
		alertBuilder.setNegativeButton(android.R.string.cancel, okListener);
		alertBuilder.setOnCancelListener(cancelListener);
        alertBuilder.create().show();
	}
	
	/**
	 * Asks the manager to load the saved JSON list if it is no older than maxAge milliseconds;
	 * 86400000 is 24 × 60 × 60 × 1000, one day. A NOT_LOADED reply makes the receiver start an
	 * expansion.
	 */
	private void loadPlaylistWithMaxAge(long maxAge) {
		final Intent intent =
	    		new Intent("com.mivorio.dev673306.app704330.Audio224941.PlaylistManager.action.LOAD", null,
	    				this, Audio224941_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.FILENAME",
    			"Audio224941_playlist.json");
		intent.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
	    startService(intent);
	}
	
	/**
	 * The shown list is registered with the manager before SAVE is sent, so the save writes the
	 * current list to the same file.
	 */
	private void savePlaylistToFile() {
		final Intent intent =
	    		new Intent("com.mivorio.dev673306.app704330.Audio224941.PlaylistManager.action.SAVE", null,
	    				this, Audio224941_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.FILENAME",
    			"Audio224941_playlist.json");
        Audio224941_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
	}

	/**
	 * Ids passed to showDialog and removeDialog for the info dialog and its progress dialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * True while the info dialog is meant to be shown; cleared by OK or cancel and saved, so a
	 * recreated activity can reopen it.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Takes a fetch result, which may come from a background thread, and on the UI thread removes
	 * the progress dialog, fills the dialog fields and shows the info dialog, whose views
	 * onPrepareDialog then fills.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo resultItem) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String nl = System.getProperty("line.separator");
					// Null, or the very object returned by ShoutcastInfo.empty() (compared by
					// reference), means no stream data, so only the title is shown.
					if (resultItem == null || resultItem == ShoutcastInfo.empty()) {
						trackTitle = item.title;
						trackShoutcast = "";
					}
					else {
						if (resultItem.getStreamName().length() > 0) {
							// A non-empty stream name goes under the title after a blank line, for
							// example "Song", two line separators, then the station name.
							trackTitle = item.title + nl + nl + resultItem.getStreamName();
						}
						else {
							trackTitle = item.title;
						}
						// Builds the stream block as separate lines: online or offline status,
						// current and unique listeners, peak listeners, maximum listeners and
						// bitrate.
						trackShoutcast =
								(resultItem.online != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline)) + nl +
								getString(R.string.metadata_current_listeners,
										resultItem.currentListeners,
							    		resultItem.uniqueListeners) + nl +
							    getString(R.string.metadata_peak_listeners,
							    		resultItem.peakListeners) + nl +
							    getString(R.string.metadata_max_listeners,
							    		resultItem.maxListeners) + nl +
							    getString(R.string.metadata_bitrate,
							    		resultItem.bitrate);
					}
					// This path has no tag data, so those dialog sections are empty and
					// onPrepareDialog hides them.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasChangedHtml(item.uri);
				}
				
			});
		}
	}

	/** Forgets the fetch of the info shown next. */
	static void clearTrackInfoRequest(Audio224941 owner) {
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
	}

	/** New info is shown from its top. */
	static void updateTrackInfoViews(Audio224941 owner) {
		owner.trackInfoScrollY = 0;
	}

	/** Drops the info dialog of the last track, so the next one is built afresh. */
	static void prepareTrackInfoDialog(Audio224941 owner) {
		owner.removeDialog(DIALOG_TRACK_INFO);
	}

    private boolean hasChangedHtml(String html) {
        // True for any non-null value other than lastBadHtml; null gives false.
        return html != null && !html.equals(lastBadHtml);
    }
	
	/**
	 * Context menu rows are added with the list position as item id and the action as group id, so
	 * both are read back here; an id of -1 or an unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		final int position = item.getItemId();
		if (position != -1) {
			final int groupId = item.getGroupId();
			switch (groupId) {
				// Play and resume both start the row's track from the player's side.
				case GROUP_PLAY :
					playTrackAt(position);
	            	getAnalyticsEventName();
	            	getActivityTitleForAnalytics();
					handled = true;
					break;
				case GROUP_PLAY_RESUME :
					playTrackAt(position);
	            	getAnalyticsEventName();
	            	getActivityTitleForAnalytics();
					handled = true;
					break;
				// Pause acts only when the row is the current track of the list the service is
				// playing; any other row is ignored but still counts as handled.
				case GROUP_PLAY_PAUSE :
					if (audioService != null && currentPlaylist != null) {
						final boolean isCurrentList =
								currentPlaylist.matches(audioService.getPlaylist());
						final boolean canPlayAt =
								(isCurrentList && currentPlaylist.isCurrentIndex(position));
						if (canPlayAt) {
							audioService.retryCount = 0;
							audioService.setAutoStart(false);
							final Intent intent =
	    	            			new Intent(audioService.getPauseAction(), null,
	    	            					this, audioService.getClass());
	    	              	startService(intent);
						}
					}
					handled = true;
					break;
				case GROUP_PLAY_STOP :
					if (audioService != null && currentPlaylist != null) {
						final boolean isCurrentList =
								currentPlaylist.matches(audioService.getPlaylist());
						final boolean canPlayAt =
								(isCurrentList && currentPlaylist.isCurrentIndex(position));
						if (canPlayAt) {
							audioService.retryCount = 0;
							audioService.setAutoStart(false);
							final Intent intent =
	    		            		new Intent(audioService.getStopAction(), null,
	    		            				this, audioService.getClass());
	    		              	startService(intent);
						}
					}
					handled = true;
					break;
				case GROUP_PLAY_REPLAY :
					if (audioService != null && currentPlaylist != null) {
						final boolean isCurrentList =
								currentPlaylist.matches(audioService.getPlaylist());
						final boolean canPlayAt =
								(isCurrentList && currentPlaylist.isCurrentIndex(position));
						boolean changed = false;
						if (canPlayAt) {
							audioService.retryCount = 0;
							audioService.setAutoStart(false);
							// Restarting the current track seeks to 0. Whether it is current or
							// not, the row's cached progress is set to 0 when the cache service is
							// bound, and the rows redraw.
							audioService.seekTo(0);
				            if (audioCacheService != null)
				                audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
				            changed = true;
				        }
				        else if (audioCacheService != null) {
				            audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
				            changed = true;
				        }
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					handled = true;
					break;
				// Two-step permission path: without write-settings access the settings screen is
				// asked for first, and onActivityResult then continues with the storage permission
				// before the sound is set.
				case GROUP_RINGTONE :
					if (showRingtoneOption) {
	    		        if (canWriteSettings()) {
	    					requestWriteStoragePermission(
								REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
	    		        }
	    		        else {
	    		        	requestWriteSettingsPermission(
								REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
	    		        }
					}
					handled = true;
					break;
				case GROUP_NOTIFICATION : 
					if (showNotificationOption) {
	    		        if (canWriteSettings()) {
	    					requestWriteStoragePermission(
								REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, position);
	    		        }
	    		        else {
	    		        	requestWriteSettingsPermission(
								REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, position);
	    		        }
					}
					handled = true;
					break;
				case GROUP_ALARM : 
					if (showAlarmOption) {
	    		        if (canWriteSettings()) {
	    					requestWriteStoragePermission(
	    							REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, position);
	    		        }
	    		        else {
	    		        	requestWriteSettingsPermission(
	    							REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, position);
	    		        }
					}
					handled = true;
					break;
				// Shares the row's listening text as plain text through the system chooser; a
				// missing item or list shows a toast instead.
				case GROUP_SHARE : {
					Intent share = null;
					if (showShareOption) {
				        if (currentPlaylist != null) {
							final AudioItem audioItem =
									currentPlaylist.getItem(position);
							if (audioItem != null) {
								String trackText = listeningToText(audioItem);
								
								if (trackText.length() == 0) {
	            					trackText =
    	            						getString(R.string.listening_to,
    	            								ColorResolver.resolveText(this, defaultToolbarColor));
								}

					            share = new Intent(Intent.ACTION_SEND);
					            share.setType("text/plain");
            		    		share.putExtra(Intent.EXTRA_TEXT, trackText);
							}
							else {
            		    		Toast.makeText(this, R.string.error_could_not_get_selected_item,
            		    				Toast.LENGTH_LONG).show();
							}
                		}
                		else {
        		    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
        		    		        .show();
                		}
                		
                		if (share != null) {
				    		startActivity(share);
                		}
					}
					handled = true;
					break;
				}
				case GROUP_INFO :
					if (currentPlaylist != null) {
						final AudioItem selected = currentPlaylist.getItem(position);
						if (selected != null) {
            		    	final boolean isLiveStream = selected.source.isLive();
            		    	// The item is stored before the progress dialog is shown because
            		    	// onPrepareDialog reads it to start the fetch.
            		    	pendingTrackInfoItem = selected;
            		    	showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					handled = true;
					break;
				case GROUP_DELETE :
					if (currentPlaylist != null) {
						final AudioItem selected = currentPlaylist.getItem(position);
						if (selected != null) {
						    // Deletes directly through the bound cache service, or sends a DELETE
						    // intent with the uri when it is not bound.
						    if (audioCacheService != null)
						        audioCacheService.deleteCachedFile(selected.uri);
						    else {
								final Intent intent =
										new Intent("com.mivorio.dev673306.app704330.AudioCache.action.DELETE", null,
									    	getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev673306.app704330.extra.FROM_URI", selected.uri);
							    startService(intent);
							}
						}
					}
					handled = true;
					break;
				case GROUP_DOWNLOAD :
					if (currentPlaylist != null) {
						AudioItem selected = currentPlaylist.getItem(position);
					    // Only downloadable, non-live items are queued; AUTOPLAY false here, while
					    // the "download now" group passes true and sets AUTOPLAY.
					    if (selected != null && selected.isDownloadable()) {
		            	    final boolean isLiveStream = selected.source.isLive();
		            	    if (!isLiveStream) {
			            	    if (audioCacheService != null)
					                audioCacheService.downloadFile(selected.uri, false, false);
			            	    else {
									final Intent intent =
											new Intent("com.mivorio.dev673306.app704330.AudioCache.action.DOWNLOAD", null,
										    	getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev673306.app704330.extra.FROM_URI", selected.uri);
									intent.putExtra("com.mivorio.dev673306.app704330.extra.AUTOPLAY", false);
								    startService(intent);
	    	                	}
		            	    }
					    }
					}
					handled = true;
					break;
				case GROUP_DOWNLOAD_NOW :
					if (currentPlaylist != null) {
						AudioItem selected = currentPlaylist.getItem(position);
					    if (selected != null && selected.isDownloadable()) {
						    final boolean isLiveStream = selected.source.isLive();
						    if (!isLiveStream) {
			            	    if (audioCacheService != null)
					                audioCacheService.downloadFile(selected.uri, false, true);
			            	    else {
									final Intent intent =
											new Intent("com.mivorio.dev673306.app704330.AudioCache.action.DOWNLOAD", null,
										    	getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev673306.app704330.extra.FROM_URI", selected.uri);
									intent.putExtra("com.mivorio.dev673306.app704330.extra.AUTOPLAY", true);
								    startService(intent);
	    	                	}
    		            	getAnalyticsEventName();
    		            	getActivityTitleForAnalytics();
						    }
					    }
					}
					handled = true;
					break;
				case GROUP_DOWNLOAD_CANCEL :
				    // Cancelling needs the bound cache service; without it nothing happens.
				    if (currentPlaylist != null && audioCacheService != null) {
					    final AudioItem selected = currentPlaylist.getItem(position);
					    if (selected != null) {
				            audioCacheService.cancelDownload(selected.uri);
					    }
				    }
					handled = true;
					break;
				default :
					return super.onContextItemSelected(item);
			}
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	
	/**
	 * -1 until onCreate resolves it; used to build the fallback share text.
	 */
	int defaultToolbarColor = -1;
	/**
	 * Replaced by applyToolbarColors, which onCreate calls, before the indicators use it.
	 */
	private int accentColor = -536870913;
	private int toolbarColor = -536870913;
	/**
	 * Background color given by onToolbarSwatchReady and applied to the music controls.
	 */
	private int toolbarSwatchColor;

	/**
	 * These flags gate both the context menu entries and their handlers, so a hidden option cannot
	 * be run through an old menu.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	/**
	 * Whether the toolbar share item is kept and pinned as an action.
	 */
	private boolean showShareAction = true;

	/**
	 * Builds the controls and list, restores the info dialog state, then either asks the manager
	 * for the list or builds it from resources, and finally applies colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio224941_activity_title);
    	
        // The controls layout must be inflated before the button lookups that follow, because
        // those ids are searched in the activity's views.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
            	stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
        	playButton =
        			(ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
    		playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
    		pauseButton =
    				(ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
    		pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton =
        		(ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
    		prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton =
        		(ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
    		nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton =
        		(ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
        	shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton =
        		(ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
        	repeatButton.setOnClickListener(this);
        }

        // Recycler view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; later creations of this instance keep the value.
        if (defaultToolbarColor == -1) {
        	defaultToolbarColor =
        			ColorResolver.resolve(this);
        }
        
        boolean handledRestore;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
	        pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
	        // The restore counts as handled when a fetch was in progress or the info dialog was
	        // open; this picks a load age of 0 below.
	        handledRestore = pendingTrackInfoItem != null ? true : showingTrackInfo;
	        trackTitle = savedInstanceState.getString("TrackInfoTitle");
	        trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
	        trackArtist = savedInstanceState.getString("TrackInfoArtist");
	        trackYear = savedInstanceState.getString("TrackInfoYear");
	        trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	        trackDescription = savedInstanceState.getString("TrackInfoDescription");
	        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	        statusText = savedInstanceState.getString("StatusText");
	        if (statusText != null) {
	        	setTrackTitle(statusText);
	        }
	        // Restores whether progress must be shown once the menu exists and whether the refresh
	        // action is in the menu.
	        refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
        	handledRestore = false;
        }

        needsProgressRefresh = false;
        // While the manager is already loading, it is left alone and its broadcast will bring the
        // list; otherwise the list is loaded or built now.
        if (!Audio224941_PlaylistManager.isLoading(this)) {
	        playlistExpandable =
	        		Playlist.isExpandable(this, R.array.Audio224941_track_types,
	        				R.array.Audio224941_track_files);
	        if (playlistExpandable) {
            	// Expandable lists get the refresh action and load the saved file, accepting one
            	// that is up to a day old on a fresh start, and any age when restoring the info
            	// dialog.
            	needRefreshAction = true;
            	// Try to load an existing playlist.
            	loadPlaylistWithMaxAge(!showingTrackInfo && !handledRestore ? 86400000L : 0L);
	        }
	        else {
	        	// A fixed list is built straight from the four resource arrays with the stored
	        	// modes and shown at once, with no manager round trip.
	        	final Playlist.Builder builder = new Playlist.Builder(this);
	        	builder.storageKey = "Audio224941/playlist_704330_673306_224941";
	        	final Playlist.Builder tracksBuilder = builder.withResources(this,
        			R.array.Audio224941_track_files,
        			R.array.Audio224941_track_titles,
        			R.array.Audio224941_track_descriptions,
        			R.array.Audio224941_track_types);
	        	tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
	        	tracksBuilder.shuffleMode = getPlaylistMode();
	        	tracksBuilder.repeatMode = getRepeatMode();
	        	tracksBuilder.ownerClassName = getClass().getName();
        		currentPlaylist = tracksBuilder.build();

	        	refreshTrackList();
	       	}
        }
        else {
        	// With the manager busy, the expandable flags are worked out from the resources only
        	// on a fresh start; after recreation the saved flags stand.
        	if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable =
		        		Playlist.isExpandable(this, R.array.Audio224941_track_types,
		        				R.array.Audio224941_track_files);
        	}
        	if (Audio224941_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
            }
        }
        
        // Control streaming.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The window manager's default display gives the rotation; a null display keeps -1.
        final Display display =
        		((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// -1 means no swatch text color yet, so the theme's toolbar text color is used.
		applyToolbarColors(-1);
	}
	
	/**
	 * Builds each dialog once; showDialog reuses it until removeDialog discards it. The info view
	 * is kept in a field so onPrepareDialog and onSaveInstanceState can reach its children.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
			case DIALOG_TRACK_INFO :
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder;
                builder =
                		new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
				// OK and cancel both mark the dialog as no longer showing, so it is not reopened
				// after recreation.
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
				break;
			case DIALOG_GETTING_TRACK_INFO :
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the fetch and forgets the item only
						// when a task exists; without one the dialog simply closes.
						final InfoLoadTask task = trackInfoTask;
						if (task != null) {
							task.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
	            dialog = progressDialog;
            	break;
			default :
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
	
	/**
	 * Pins the share item with its icon or removes it, and keeps the refresh item only when the
	 * list can be refreshed, showing any progress that was asked for before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
	        
		if (showShareAction) {
	        MenuItem item = menu.findItem(R.id.share);
	    		if (item != null) {
	    			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    			if (item != null) {
	                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                    item.setIcon(R.drawable.ic_share_black_24dp);
	    			}
	    		}
	    }
	    else {
	    	menu.removeItem(R.id.share);
	    }
	        
	    if (needRefreshAction) {
	        refreshItem = menu.findItem(R.id.refresh);
	        if (refreshPending) {
	        	showRefreshProgress();
	        }
	    }
	    else {
	        // Without the refresh action, the field is cleared so progress calls only record a
	        // pending state.
	        refreshItem = null;
	    	menu.removeItem(R.id.refresh);
	    }
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// A fetch still running is cancelled so its result does not reach a destroyed activity.
		final InfoLoadTask task = trackInfoTask;
		if (task != null) {
			task.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		// Dropping the service reference stops later callbacks from reaching the old service.
		audioService = null;

	}

	/**
	 * Handles the toolbar menu; items not marked handled also go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh :
				// Saves the scroll position first, because expanding replaces the list and
				// refreshTrackList scrolls back to the saved row.
				savePlaylistState();
				expandPlaylist();
	        	getAnalyticsEventName();
	        	getActivityTitleForAnalytics();
		    	handled = true;
		    	break;
			case R.id.share :
    			String listeningToText = "";
                // Share prefers the service's current title (unless it is the no-track text) plus
                // its remote uri, falls back to the shown list's selected item, and finally to a
                // generic text when both are empty.
                if (audioService != null && audioService.hasTrack()) {
                	final String currentTitle = audioService.getCurrentTitle();
    		    	if (currentTitle != null && currentTitle.length() > 0
    		    			&& !currentTitle.equals(getString(R.string.no_track))) {
        				listeningToText =
        						getString(R.string.listening_to, currentTitle);
    		    	}
	                final AudioItem currentItem =
                			audioService.getCurrentItem();
        			if (currentItem != null && currentItem.hasRemoteUri()) {
            			if (listeningToText.length() > 0) listeningToText += " ";
	            		listeningToText += currentItem.uri;
        			}
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                	final AudioItem currentItem =
                			currentPlaylist.getCurrentItem();
                	listeningToText =
	            			listeningToText(currentItem);
                }
                
                String trackText = listeningToText;
                if (trackText.length() == 0) {
    				trackText =
    						getString(R.string.listening_to,
    								ColorResolver.resolveText(this, defaultToolbarColor));
                }
                
	            Intent intent = new Intent(Intent.ACTION_SEND);
	            intent.setType("text/plain");
    	        intent.putExtra(Intent.EXTRA_TEXT, trackText);
	            startActivity(intent);
				
    	    	handled = true;
	    		break;
	    	case R.id.stop:
                if (audioService != null) {
    	            final Intent stopIntent =
    	            		new Intent(audioService.getStopAction(), null,
    	            				this, audioService.getClass());
    	            startService(stopIntent);
                }
                handled = true;
	    		break;
	    		
	    	// Always shows the no-current-track toast and never scrolls.
	    	case R.id.goto_current_track :
	    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
	    		        .show();
    	    	handled = true;
	    		break;

	    	// These return handled as false, so the superclass also sees the shuffle items.
	    	case R.id.shuffle_mode_on :
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
	    		break;
	    	case R.id.shuffle_mode_off :
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	    		break;

             // Repeat items take effect only with a list shown; otherwise the superclass gets
             // them.
             case R.id.repeat_mode_off :
            	if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
            	}
 	    		break;
             case R.id.repeat_mode_single :
            	if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
            	}
 	    		break;
             case R.id.repeat_mode_all :
            	if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
            	}
 	    		break;
             default :
            	break;
	    }
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Applies the mode to the service and the shown list, updates the indicator, stores it under
	 * "REPEAT_MODE" for getRepeatMode, and shows the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (this.currentPlaylist != null) {
			this.currentPlaylist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs =
				getSharedPreferences("com.mivorio.dev673306.app704330.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
    }

	@Override
	protected void onPause() {
		super.onPause();

		// The list scroll and player state are saved on every pause, so a later refreshTrackList
		// can restore them.
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Runs on every showDialog, so the info dialog is refilled from the fields each time, and the
	 * progress dialog starts the right fetch for the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case DIALOG_TRACK_INFO :
			// Fields are applied only while the dialog is meant to show; a missing title shows the
			// no-title text.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
	                TextView title =
	                		(TextView) trackInfoView.findViewById(R.id.title_text);
	                if (title != null) {
		                if (trackTitle != null && trackTitle.length() > 0) {
	    	            	title.setText(trackTitle);
		                }
		                else {
	    	            	title.setText(getString(R.string.track_has_no_title));
		                }
	                }
	                
	                View heading;
	                View line;
	                TextView text;
	                
	                heading = trackInfoView.findViewById(R.id.artist_heading);
	                line = trackInfoView.findViewById(R.id.artist_line);
	                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
	                // Each section's heading, divider and text are hidden together when its value
	                // is null or empty, and shown with the value otherwise; the same rule repeats
	                // for album, year, stream data and description.
	                if (trackArtist == null || trackArtist.length() <= 0) {
	                	if (heading != null) {
	                        heading.setVisibility(View.GONE);
	                	}
	                	if (line != null) {
	                        line.setVisibility(View.GONE);
	                	}
	                	if (text != null) {
	                        text.setVisibility(View.GONE);
	                	}
	                }
	                else {
	                	if (heading != null) {
	                        heading.setVisibility(View.VISIBLE);
	                	}
	                	if (line != null) {
	                        line.setVisibility(View.VISIBLE);
	                	}
	                	if (text != null) {
	                        text.setText(trackArtist);
	                        text.setVisibility(View.VISIBLE);
	                	}
	                }
	                
	                heading = trackInfoView.findViewById(R.id.album_heading);
	                line = trackInfoView.findViewById(R.id.album_line);
	                text = (TextView) trackInfoView.findViewById(R.id.album_text);
	                if (trackAlbum == null || trackAlbum.length() <= 0) {
	                	if (heading != null) {
	                        heading.setVisibility(View.GONE);
	                	}
	                	if (line != null) {
	                        line.setVisibility(View.GONE);
	                	}
	                	if (text != null) {
	                        text.setVisibility(View.GONE);
	                	}
	                }
	                else {
	                	if (heading != null) {
	                        heading.setVisibility(View.VISIBLE);
	                	}
	                	if (line != null) {
	                        line.setVisibility(View.VISIBLE);
	                	}
	                	if (text != null) {
	                        text.setText(trackAlbum);
	                        text.setVisibility(View.VISIBLE);
	                	}
	                }
	                
	                heading = trackInfoView.findViewById(R.id.year_heading);
	                line = trackInfoView.findViewById(R.id.year_line);
	                text = (TextView) trackInfoView.findViewById(R.id.year_text);
	                if (trackYear == null || trackYear.length() <= 0) {
	                	if (heading != null) {
	                        heading.setVisibility(View.GONE);
	                	}
	                	if (line != null) {
	                        line.setVisibility(View.GONE);
	                	}
	                	if (text != null) {
	                        text.setVisibility(View.GONE);
	                	}
	                }
	                else {
	                	if (heading != null) {
	                        heading.setVisibility(View.VISIBLE);
	                	}
	                	if (line != null) {
	                        line.setVisibility(View.VISIBLE);
	                	}
	                	if (text != null) {
	                        text.setText(trackYear);
	                        text.setVisibility(View.VISIBLE);
	                	}
	                }
	                
	                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
	                line = trackInfoView.findViewById(R.id.shoutcast_line);
	                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	                if (trackShoutcast == null || trackShoutcast.length() <= 0) {
	                	if (heading != null) {
	                        heading.setVisibility(View.GONE);
	                	}
	                	if (line != null) {
	                        line.setVisibility(View.GONE);
	                	}
	                	if (text != null) {
	                        text.setVisibility(View.GONE);
	                	}
	                }
	                else {
	                	if (heading != null) {
	                        heading.setVisibility(View.VISIBLE);
	                	}
	                	if (line != null) {
	                        line.setVisibility(View.VISIBLE);
	                	}
	                	if (text != null) {
	                        text.setText(trackShoutcast);
	                        text.setVisibility(View.VISIBLE);
	                	}
	                }
	                
	                heading = trackInfoView.findViewById(R.id.description_heading);
	                line = trackInfoView.findViewById(R.id.description_line);
	                text = (TextView) trackInfoView.findViewById(R.id.description_text);
	                if (trackDescription == null || trackDescription.length() <= 0) {
	                	if (heading != null) {
	                        heading.setVisibility(View.GONE);
	                	}
	                	if (line != null) {
	                        line.setVisibility(View.GONE);
	                	}
	                	if (text != null) {
	                        text.setVisibility(View.GONE);
	                	}
	                }
	                else {
	                	if (heading != null) {
	                        heading.setVisibility(View.VISIBLE);
	                	}
	                	if (line != null) {
	                        line.setVisibility(View.VISIBLE);
	                	}
                        if (text != null) {
	                        text.setText(trackDescription);
	                        text.setVisibility(View.VISIBLE);
	                        final ScrollView scrollView =
	                        		(ScrollView) trackInfoView.findViewById(R.id.scrollview);
	                        if (scrollView != null) {
	                        	// Posted so the saved offset is applied after the new text has
	                        	// been laid out; scrolling earlier could be clamped to the old
	                        	// height.
	                        	scrollView.post(new Runnable() {

									@Override
									public void run() {
			                        	scrollView.scrollTo(0, trackInfoScrollY);
									}
	                        		
	                        	});
	                        }
	                	}
	                }
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO :
			// Live sources fetch stream metadata unless the url was stored as bad. Assets are read
			// through a file descriptor. Other tracks use local metadata. Each ends in
			// showTrackInfo.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.source.isLive()) {
            		// Fetching from the network is skipped when the uri equals lastBadHtml, and
            		// the dialog then shows just the title.
            		if (hasChangedHtml(item.uri)) {
						pendingTrackInfoItem = item;
				        MetadataFetchTask task = new MetadataFetchTask(new AudioResultListener(this, item));
				        trackInfoTask = task;
				        task.execute(new String[]{item.uri});
            		}
            		else {
            			showTrackInfo(item, ShoutcastInfo.empty());
            		}
				}
				else {
					pendingTrackInfoItem = item;

					TrackInfoListener listener = new AudioTrackInfoListener(this, item);
					
					// Assets are opened as file descriptors; for example folder "tracks" and uri
					// "a.mp3" give "tracks/a.mp3".
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
					    trackInfoTask = task;
						try {
							final String uri = item.uri;
							// Asset paths are relative to the playlist folder. A null or empty
							// folder, or no playlist yet after a restore, means the asset root.
							final String fileName =
									currentPlaylist == null || currentPlaylist.folder == null
									|| "".equals(currentPlaylist.folder) ? uri
											: currentPlaylist.folder + "/" + uri;
		        		    task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
						} catch (IOException e) {
							// When the asset cannot be opened, the fetch state is cleared and the
							// fallback runnable is posted instead of leaving the progress dialog
							// up.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
			        		if (handler != null) {
			        			handler.post(new AudioTrackInfoRunnable(this, item));
			        		}
						}
					}
					else {
						// Other non-live items are read from local metadata by uri.
						LocalMetadataTask task = new LocalMetadataTask(listener);
					    trackInfoTask = task;
		        		task.execute(new String[]{item.uri});
					}
				}
			}
			else {
        		// With no pending item, for example after a cancel, the progress dialog is removed
        		// and the "unable to get track info" toast shown on the next loop turn.
        		if (handler != null) {
        			handler.post(new AudioTrackInfoErrorRunnable(this));
        		}
			}
            break;
		default :
			break;
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is shown; an unknown shuffle mode checks "on" and an unknown repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem =
				menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu =
					menuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem submenuItem;
				switch (getPlaylistMode()) {
					case SEQUENTIAL :
						submenuItem =
								subMenu.findItem(R.id.shuffle_mode_off);
						break;
					case SHUFFLE :
						submenuItem =
								subMenu.findItem(R.id.shuffle_mode_on);
						break;
					default :
						submenuItem =
								subMenu.findItem(R.id.shuffle_mode_on);
						break;
				}
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		menuItem =
				menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu =
					menuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem submenuItem;
				switch (getRepeatMode()) {
					case OFF :
						submenuItem =
								subMenu.findItem(R.id.repeat_mode_off);
						break;
					case ONE_TRACK :
						submenuItem =
								subMenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS :
						submenuItem =
								subMenu.findItem(R.id.repeat_mode_all);
						break;
					default :
						submenuItem =
								subMenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Uses the row saved before the prompt, because the result carries only the request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Handle the result of the prompt for permission.
		switch (requestCode) {
			case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM_SOUND: {
				// An empty result array, as when the prompt is interrupted, sets nothing.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			default : {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Cleared after every result, including codes passed to the superclass, so no stale row
		// survives.
		pendingRequestCode = -1;
		pendingIndex = -1;
	}

	/**
	 * Readable name of a sound type for toasts; any type other than alarm, notification or
	 * ringtone throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String typeName;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			default :
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}
	
	/**
	 * On returning to an expandable list, refreshes the ad and, by the manager's status,
	 * re-expands an expanded list or reloads a saved one up to a day old; other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

    	if (playlistExpandable) {
           	AdHelper.refresh();
    		
        	final PlaylistStatus status =
        			Audio224941_PlaylistManager.getStatus(this);
        	if (status == PlaylistStatus.EXPANDED) {
        		expandPlaylist();
        	}
        	else if (status == PlaylistStatus.SAVED) {
        		loadPlaylistWithMaxAge(86400000L);
        	}
    	}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated with retained state; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the info dialog state under the keys onCreate reads back, plus the status text and
	 * refresh flags.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is captured only while it is showing; otherwise the last
		// known value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Reads the player type, binds both services unless already bound or binding, registers the
	 * three receivers, and refreshes the seek bar.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

        // Binding goes through a START intent with player type 0.
        if (!serviceBound && !serviceBinding) {
	  	    serviceBinding = true;
	        final Intent i =
	        		new Intent("com.mivorio.dev673306.app704330.audio.action.START", null,
	        				Audio224941.this, AudioService.class);
			i.putExtra("com.mivorio.dev673306.app704330.extra.PLAYER_TYPE", 0);

	        bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache bind has no binding flag, so only cacheBound prevents a second bind.
        if (!cacheBound) {
	        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field, so each start registers exactly one.
        if (audioServiceReceiver == null) {
	        IntentFilter filter =
	        		new IntentFilter("com.mivorio.dev673306.app704330.broadcast.STATE_CHANGED");
	        filter.addAction("com.mivorio.dev673306.app704330.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.mivorio.dev673306.app704330.broadcast.POSITION_CHANGED");
	        filter.addAction("com.mivorio.dev673306.app704330.broadcast.TRACK_CHANGED");
	        filter.addAction("com.mivorio.dev673306.app704330.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver =
	    			new AudioServiceReceiver();
	    	if (audioServiceReceiver != null) {
	    		registerReceiver(audioServiceReceiver, filter);
	    	}
        }
        
        if (setRingtoneReceiver == null) {
	        IntentFilter filter =
	        		new IntentFilter("com.mivorio.dev673306.app704330.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.mivorio.dev673306.app704330.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver =
	    			new SetRingtoneReceiver();
	    	if (setRingtoneReceiver != null) {
	    		registerReceiver(setRingtoneReceiver, filter);
	    	}
        }

        if (playlistManagerReceiver == null) {
	        IntentFilter filter =
	        		new IntentFilter(
	        				"com.mivorio.dev673306.app704330.Audio224941.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction(
	        		"com.mivorio.dev673306.app704330.Audio224941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction(
	        		"com.mivorio.dev673306.app704330.Audio224941.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction(
	        		"com.mivorio.dev673306.app704330.Audio224941.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction(
	        		"com.mivorio.dev673306.app704330.Audio224941.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver =
	    			new PlaylistManagerReceiver();
	    	if (playlistManagerReceiver != null) {
	    		registerReceiver(playlistManagerReceiver, filter);
	    	}
        }
	            
        // With the service not yet bound this only disables the seek bar; the connection callback
        // refreshes it again.
        updateSeekBar();
	}
	
	/**
	 * Saves an expandable list unless the manager is already saving, cancels the cache pass,
	 * unbinds, unregisters the receivers, drops cached views and hides progress.
	 */
	@Override
	protected void onStop() {
		super.onStop();

    	if (playlistExpandable) {
            if (!Audio224941_PlaylistManager.isSaving(this))
            	savePlaylistToFile();
    	}
	    
	    if (cacheTask != null) {
	        cacheTask.cancel(true);
            cacheTask = null;
	    }
	    
		// Also unbinds a bind that is still connecting, so a late connection does not reach a
		// stopped activity.
		if (serviceBound || serviceBinding) {
	        unbindService(playbackConnection);
	        serviceBound = false;
	        serviceBinding = false;
	    }
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// These views are looked up again on next use; clearing the title view also makes
		// updateSeekBar set the title from the service.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshProgress();
	}

	@Override
	public final void onItemSelected(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrackAt(position);
	    	getAnalyticsEventName();
	    	getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the row menu only for a valid position; each entry uses the position as item id so
	 * onContextItemSelected knows the row.
	 */
	@Override
	public final void onItemMenu(ContextMenu contextMenu, int position) {
		/* This method is called when a context menu is created. */
		if (currentPlaylist != null
				&& currentPlaylist.isValidIndex(position))
		{
			AudioItem item = currentPlaylist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(GROUP_INFO, position, Menu.NONE,
						R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs phone hardware, matching the check setSystemSound
			// makes again.
			if (showRingtoneOption && hasPhoneHardware()) {
				contextMenu.add(GROUP_RINGTONE, position, Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				contextMenu.add(GROUP_NOTIFICATION, position, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				contextMenu.add(GROUP_ALARM, position, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				contextMenu.add(GROUP_SHARE, position, Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Looks the seek bar up on every call because onStop clears the field.
	 */
	void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
        	// Enabled only when the service plays this list; otherwise it stays disabled and no
        	// listener is set.
        	if (audioService != null && isPlayingCurrentPlaylist()) {
        		seekBar.setEnabled(true);
        		if (audioService.hasTrack()) {
		            // The maximum is the service's duration, so progress and positions share its
		            // unit; a duration of -1 shows 0:00 as the total.
		            seekBar.setMax(audioService.getDuration());
		            if (trackTitleView == null) {
		            	setTrackTitle(audioService.getCurrentTitle());
		            }
			        final int position = audioService.getPosition();
			        if (position != -1) {
			        	seekBar.setProgress(position);
					    setCurrentTimeText(TimeFormatter.format(position));
			    	}
			        else {
			        	seekBar.setProgress(0);
					    setCurrentTimeText("0:00");
			    	}
			        final int duration = audioService.getDuration();
			        if (duration != -1) {
               			setTotalTimeText(TimeFormatter.format(duration));
            		}
			        else {
               			setTotalTimeText("0:00");
                	}
		            // Starts the one-second updates only while playing; each call posts another
		            // update.
		            if (audioService.isPlaying()) {
		            	seekBar.postDelayed(progressUpdater, 1000L);
		            }
        		}
        		else {
		        	seekBar.setProgress(0);
        		}
	            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
 		            @Override
		            public void onProgressChanged(
            				SeekBar seekBar, int progress, boolean userInitiated) {
		                // Only user drags seek, and only on the list the service is playing; the
		                // time label follows the drag either way.
		                if (userInitiated && audioService != null) {
		                	if (isPlayingCurrentPlaylist()) {
					            audioService.seekTo(progress);
		                	}
		                    setCurrentTimeText(TimeFormatter.format(progress));
		                }
	            	}
            
	            	@Override
		            public void onStartTrackingTouch(SeekBar seekBar) {

		            }

		            @Override
		            public void onStopTrackingTouch(SeekBar seekBar) {
		            }
	            });
        		updatePlayPauseButtons(audioService.isPlaying());
        	}
        	else {
        		seekBar.setEnabled(false);
        	}
        }
	}

	protected void updatePlayPauseButtons(boolean isPlaying) {
    	// A playing state counts only for this list, so another list's playback still shows the
    	// play button.
    	isPlaying &= isPlayingCurrentPlaylist();
        if (playButton == null) {
    		playButton =
    				(ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
        	// Exactly one of play and pause is visible at a time.
        	if (isPlaying) {
        		playButton.setVisibility(View.GONE);
        	}
        	else {
        		playButton.setVisibility(View.VISIBLE);
        	}
        }
        if (pauseButton == null) {
        	pauseButton =
        			(ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	if (isPlaying) {
        		pauseButton.setVisibility(View.VISIBLE);
        	}
        	else {
        		pauseButton.setVisibility(View.GONE);
        	}
        }
	}

	/**
	 * Sets the toolbar text color from the argument, or from the theme when it is -1 and a theme
	 * is found, then derives the accent color and tints the controls; transport buttons and times
	 * use the toolbar color, shuffle and repeat the accent.
	 */
	private void applyToolbarColors(int toolbarTextColor) {
		if (toolbarTextColor == -1) {
			final int themeAttr = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
    			toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, themeAttr));
			}
		}
		else {
			toolbarColor = toolbarTextColor;
		}
		
		// Without a toolbar theme the accent equals the toolbar color.
		accentColor = toolbarColor;
		
		int themeAttr = ThemeUtils.resolveThemeResId(
				this, R.attr.toolbar_theme);
		if (themeAttr != 0) {
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeAttributes(this, themeAttr), toolbarColor);
		}
		
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(toolbarColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(toolbarColor,
					PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(toolbarColor);
		}
		
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(toolbarColor);
		}
		
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(toolbarColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(toolbarColor,
					PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleView =
				(ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView =
				(ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(toolbarColor);
		}
	}
	
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarTextColor) {
		// -1 means no swatch; the controls keep their background, but colors are still applied.
		if (toolbarSwatchColor != -1) {
			this.toolbarSwatchColor = toolbarSwatchColor;
            final LinearLayout musicControls =
            		(LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarSwatchColor);
			}
		}
		
		applyToolbarColors(toolbarTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The list the screen shows; replaced by manager broadcasts, by the service connection when
	 * the service holds a matching list, and by onCreate for fixed lists.
	 */
	private Playlist currentPlaylist;
	protected RecyclerView recyclerView;
	/**
	 * Replaced from the preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /**
     * Context menu group ids, each naming one row action; the row's position travels as the item
     * id.
     */
    protected static final int GROUP_RINGTONE = 1;
    protected static final int GROUP_NOTIFICATION = 2;
    protected static final int GROUP_ALARM = 3;
    protected static final int GROUP_SHARE = 4;
    protected static final int GROUP_INFO = 6;
    private static final int GROUP_DOWNLOAD_NOW = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_DOWNLOAD_CANCEL = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_RESUME = 15;
    private static final int GROUP_PLAY_PAUSE = 16;
    private static final int GROUP_PLAY_STOP = 17;
    private static final int GROUP_PLAY_REPLAY = 18;
    private static final int GROUP_DELETE = 19;
	
}
