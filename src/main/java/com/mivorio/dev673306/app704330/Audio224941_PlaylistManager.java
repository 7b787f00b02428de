package com.mivorio.dev673306.app704330;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Performs the work of loading, expanding or persisting playlists, which is done on a background
 * thread so the UI won't be blocked.  Replies to queries with broadcast events.
 */
public class Audio224941_PlaylistManager extends IntentService {
    /** The currently loaded playlist. */
    private static volatile Playlist currentPlaylist;
    /** The current status of operations. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** An object for loading and persisting playlists. */
    private volatile Playlist.PlaylistStorage playlistLoader;
    /** An object for expanding playlists. */
	private volatile Playlist.PlaylistExpander playlistExpander;
    /** Set to <code>true</code> if a cancel has been requested. */
    private volatile boolean cancelled = false;

    /**
     * Returns the currently loaded playlist.
     *
     * @return the currently loaded playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the recorded status of any load, expand, or save operation.  Returns
     * {@link PlaylistStatus#UNKNOWN} if no status has been saved.
     *
     * @param contextWrapper a <code>ContextWrapper</code> instance
     * @return the recorded status of any load, expand, or save operation
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Status is kept in shared preferences rather than only in the field so that other
        // components can read it through these static methods without binding to the service.
        SharedPreferences preferences = contextWrapper.getSharedPreferences(STATUS_PREFERENCE_NAME, MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(STATUS)) {
            String statusValue = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            // A stored string that matches no PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException, so only names written by setStatus should ever be stored
            // under this key.
            status = PlaylistStatus.valueOf(statusValue);
        }
        return status;
    }

    /**
     * Determines if the manager is currently loading or expanding a playlist.
     *
     * @param contextWrapper a <code>ContextWrapper</code> instance
     * @return <code>true</code> if the manager is currently loading or expanding a playlist
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Determines if the manager is currently expanding a playlist.
     *
     * @param contextWrapper a <code>ContextWrapper</code> instance
     * @return <code>true</code> if the manager is currently expanding a playlist
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines if the manager is currently saving or expanding a playlist.
     *
     * @param contextWrapper a <code>ContextWrapper</code> instance
     * @return <code>true</code> if the manager is currently saving or expanding a playlist
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        // EXPANDING counts as saving too, because an expand request may end by saving the expanded
        // playlist.
        return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Sets the currently loaded playlist.
     *
     * @param playlist a <code>Playlist</code> instance
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Creates a <code>PlaylistManager</code> instance.
     */
    public Audio224941_PlaylistManager() {
        super("Audio224941_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A load in progress is cancelled when the service is destroyed, but a save is left to
        // finish so the file being written is not abandoned.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistStorage.PlaylistStoreState.CANCELLED;
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here, on the calling thread, because onHandleIntent runs requests one
        // at a time; a queued cancel would only be seen after the running load or expand had
        // already finished.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // Set the task to cancelled
            cancelled = true;

            // Cancels any load operation in progress
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistStorage.PlaylistStoreState.CANCELLED;

			// Cancels any expand operation in progress
			if (playlistExpander != null)
				playlistExpander.cancel();

            // Stopping the service also triggers onDestroy, which cancels any loader or expander
            // still pending or running.
            stopSelf();
        }

        // The intent is still passed to the base class, so a cancel intent is also queued and
        // reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MS, DEFAULT_MAX_AGE_MS);
                // A null or empty filename is reported as ERROR_LOADING without touching storage.
                if ((filename != null) && !"".equals(filename)) {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMS);
                    // Any cancellation, whether by the service flag, the loader or an expander
                    // from an earlier request, discards the loaded result and reports
                    // CANCELLED_LOADING instead.
                    if (!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled()) &&
                            ((playlistExpander == null) || !playlistExpander.isCancelled())) {
                        if (newPlaylist != null) {
                            if (newPlaylist != null) {
                                Intent messageIntent = new Intent();
                                messageIntent.setAction(action_PLAYLIST_LOADED);
                                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = newPlaylist;
                                messageIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(messageIntent);
                            }
                        } else {
                            Intent messageIntent = new Intent();
                            messageIntent.setAction(action_PLAYLIST_NOT_LOADED);
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status set by loadPlaylist, such as STALE or NOT_FOUND, tells
                            // receivers why nothing was loaded.
                            messageIntent.putExtra(EXTRA_STATUS, status.name());
                            messageIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(messageIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the playlist already held in currentPlaylist, so a
				// load must have succeeded first; otherwise ERROR_EXPANDING is reported with no
				// playlist ID.
				Playlist initialPlaylist = currentPlaylist;
				if (initialPlaylist != null) {
					String playlistId = initialPlaylist.id;
					Playlist newPlaylist = null;
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off, while a missing (null) filename passes
					// this check; savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpand = (!"".equals(filename) &&
							intent.getBooleanExtra(Audio224941_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
					// The cancelled flag is never reset, so once a cancel arrives, every later
					// request handled by this service instance is treated as cancelled.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, initialPlaylist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);
							if (playlistExpander != null) {
								// A resource ID extra that is missing defaults to 0, and
								// getStringArray throws Resources.NotFoundException for it, so all
								// four array IDs must be supplied.
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								playlistExpander.title = initialPlaylist.title;
								playlistExpander.author = initialPlaylist.author;
	                            playlistExpander.description = initialPlaylist.description;
	                            playlistExpander.imageUrl = initialPlaylist.imageUrl;
								newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Broadcast a message indicating the playlist was expanded
	                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId);
	                } else {
	                    if (newPlaylist != null) {
	                        setStatus(PlaylistStatus.EXPANDED);
	                        if (newPlaylist != null) {
	                            Intent messageIntent = new Intent();
	                            messageIntent.setAction(action_PLAYLIST_EXPANDED);
	                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                            currentPlaylist = newPlaylist;
	                            messageIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
	                            sendBroadcast(messageIntent);
	                        }
	                        // The expanded-playlist broadcast goes out before the save, so
	                        // receivers get the new playlist even if the save then fails.
	                        if (saveAfterExpand)
	                            savePlaylist(newPlaylist, filename);
	                    } else {
	                        setStatus(PlaylistStatus.ERROR_EXPANDING);
	                        broadcastError(null, playlistId);
	                    }
	                }
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The status is set to SAVING before savePlaylist runs, so a save request with no
                // playlist or no filename still ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here; the cancelled flag was already set in onStartCommand

			}
		}
	}

    /**
     * Loads the playlist from storage unless it is older than the max age.
     *
     * @param filename the filename of the persisted playlist
     * @param maxAgeMS the maximum age of the playlist in milliseconds before it is considered stale
     * @return the playlist loaded from storage or <code>null</code> if it could not be loaded
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMS) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistStorage();
        if (playlistLoader != null) {
            try {
                // The time is read before the load so the age measures how old the stored data was
                // at the moment of the request.
                long currentTime = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (playlistLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long deltaTime = (currentTime - playlistLoader.timestamp);
                    // A maxAgeMS of zero or less turns off the age check. A timestamp later than
                    // now counts as stale, so clock changes do not make old data look fresh. For
                    // example, with the default 86400000 ms, data saved 25 hours ago is STALE.
                    if ((maxAgeMS > 0) && ((deltaTime < 0) || (deltaTime > maxAgeMS)))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves the <code>playlist</code> to storage using the given <code>filename</code>.
     *
     * @param playlist the playlist to save to storage
     * @param filename the filename to save the playlist under
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The storage object is replaced for each save, so onDestroy checks this saver, not
            // the earlier loader.
            playlistLoader = new Playlist.PlaylistStorage(playlist);
            if (playlistLoader == null)
                return;

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent messageIntent = new Intent();
                messageIntent.setAction(action_PLAYLIST_SAVED);
                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                messageIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(messageIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // If it got here, it wasn't successful
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Persists a <code>PlaylistStatus</code> instance to shared preferences.
     *
     * @param status the <code>PlaylistStatus</code> instance to persist
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(STATUS_PREFERENCE_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                // commit writes synchronously, so the new status is readable through getStatus
                // before any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Generates and broadcasts a status message using the status recorded by the manager after
     * the failed operation.
     *
     * @param filename the filename of any loaded or saved data
     * @param playlistId the ID of the playlist
     */
    private void broadcastError(String filename, String playlistId) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(action_ERROR);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra carries the status as it was last set, so setStatus must be called before each
        // broadcastError.
        messageIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            messageIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(messageIntent);
    }

    /** The name of the broadcast that the PlaylistManagerService fires when a playlist has been loaded. */
    final static String action_PLAYLIST_LOADED = "com.mivorio.dev673306.app704330.Audio224941.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /** The name of the broadcast that the PlaylistManagerService fires when a playlist was not loaded. */
    final static String action_PLAYLIST_NOT_LOADED = "com.mivorio.dev673306.app704330.Audio224941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /** The name of the broadcast that the PlaylistManagerService fires when a playlist has been saved. */
    final static String action_PLAYLIST_SAVED = "com.mivorio.dev673306.app704330.Audio224941.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /** The name of the broadcast the PlaylistManagerService fires when a playlist has been expanded. */
    final static String action_PLAYLIST_EXPANDED = "com.mivorio.dev673306.app704330.Audio224941.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /** The name of the broadcast that the PlaylistManagerService fires when an error occurs. */
    final static String action_ERROR = "com.mivorio.dev673306.app704330.Audio224941.PlaylistManager.broadcast.ERROR";
    /** The name of the shared preferences file used to communicate status information. */
    private final static String STATUS_PREFERENCE_NAME = "com.mivorio.dev673306.app704330.Audio224941.PlaylistManager";
    /** The name of the key used to store the current status of the playlist manager. */
    private final static String STATUS = "STATUS";
    /** The name of the action to load a playlist. */
    private final static String ACTION_LOAD = "com.mivorio.dev673306.app704330.Audio224941.PlaylistManager.action.LOAD";
    /** The name of the action to expand a playlist. */
    private final static String ACTION_EXPAND = "com.mivorio.dev673306.app704330.Audio224941.PlaylistManager.action.EXPAND";
    /** The name of the action to save a playlist. */
    private final static String ACTION_SAVE = "com.mivorio.dev673306.app704330.Audio224941.PlaylistManager.action.SAVE";
    /** The name of the action to cancel an operation in progress. */
    private final static String ACTION_CANCEL = "com.mivorio.dev673306.app704330.Audio224941.PlaylistManager.action.CANCEL";
    /** The name of the extra value that specifies the maximum age of a playlist before it is considered stale. */
    private final static String EXTRA_MAX_AGE_MS = "com.mivorio.dev673306.app704330.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** The name of the extra value that specifies the filename of a playlist. */
    private final static String EXTRA_FILENAME = "com.mivorio.dev673306.app704330.PlaylistManager.extra.FILENAME";
    /** The name of the extra that specifies a resource ID for files string array. */
    private final static String EXTRA_FILES_RES_ID = "com.mivorio.dev673306.app704330.PlaylistManager.extra.FILES_RES_ID";
    /** The name of the extra that specifies a resource ID for titles string array. */
    private final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev673306.app704330.PlaylistManager.extra.TITLES_RES_ID";
    /** The name of the extra that specifies a resource ID for descriptions string array. */
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev673306.app704330.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** The name of the extra that specifies a resource ID for track type string array. */
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev673306.app704330.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** The name of the extra that specifies the status string for the playlist loading, saving, or error message. */
    private final static String EXTRA_STATUS = "com.mivorio.dev673306.app704330.PlaylistManager.extra.STATUS";
    /** The name of the extra that specifies the unique ID of a playlist. */
    private final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev673306.app704330.PlaylistManager.extra.PLAYLIST_ID";
    /** The name of the extra that specifies whether to save a playlist after expanding. */
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev673306.app704330.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** The default maximum age of a playlist in milliseconds. */
    private final static long DEFAULT_MAX_AGE_MS = (24 * 60 * 60 * 1000);
}
