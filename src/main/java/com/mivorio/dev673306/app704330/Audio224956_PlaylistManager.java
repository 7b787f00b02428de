/*
 * Runs playlist work on a background worker thread, one queued intent at a time: LOAD reads a
 * stored playlist and checks its age, EXPAND rebuilds the loaded playlist from string-array
 * resources, and SAVE writes it to a file. The current playlist sits in a static field, so a LOAD
 * followed by EXPAND or SAVE works even when each intent starts a new service instance. Every step
 * records a PlaylistStatus both in the field and in SharedPreferences, so other components can
 * query progress through the static helpers. Results go out as broadcasts, and a CANCEL intent
 * interrupts the active loader or expander from onStartCommand.
 */
package com.mivorio.dev673306.app704330;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio224956_PlaylistManager extends IntentService {

	public static final String PREFS_NAME = "com.mivorio.dev673306.app704330.Audio224956.PlaylistManager";
	public static final String PREFS_KEY_STATUS = "STATUS";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev673306.app704330.Audio224956.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev673306.app704330.Audio224956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev673306.app704330.Audio224956.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev673306.app704330.Audio224956.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev673306.app704330.Audio224956.PlaylistManager.broadcast.ERROR";
	
	public static final String ACTION_LOAD = "com.mivorio.dev673306.app704330.Audio224956.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev673306.app704330.Audio224956.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev673306.app704330.Audio224956.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev673306.app704330.Audio224956.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev673306.app704330.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev673306.app704330.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev673306.app704330.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev673306.app704330.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev673306.app704330.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev673306.app704330.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev673306.app704330.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev673306.app704330.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev673306.app704330.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int and is widened when used as the
	 * getLongExtra default.
	 */
	public static final int MAX_AGE_ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24;
	
	/**
	 * Static and volatile so the playlist outlives this service instance and is seen by the main
	 * thread as well as the worker thread; LOAD and EXPAND replace it, and SAVE writes whatever it
	 * holds.
	 */
	private static volatile Playlist loadedPlaylist = null;
	
	/**
	 * Instance copy of the last status set through setStatus, read when building broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these objects
	 * while onHandleIntent may be using them on the worker thread.
	 */
	private volatile Playlist.PlaylistStorage playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Once set, nothing clears it, so any LOAD or EXPAND still queued in this same instance takes
	 * its cancelled branch.
	 */
	private volatile boolean cancelled;
	
	public Audio224956_PlaylistManager() {
		super("Audio224956_PlaylistManager");
	}
	
	/**
	 * Returns UNKNOWN when the key was never written; a stored string that is not a PlaylistStatus
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME,  MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains(PREFS_KEY_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,  PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStoredStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); 
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStoredStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
		
	static boolean isExpanding(ContextWrapper ctx) {
		return (getStoredStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	static void setLoadedPlaylist(Playlist pl) {
		loadedPlaylist = pl;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
    }
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a loader or
		// expander that onHandleIntent is still busy with; the CANCEL intent itself is still
		// queued by super and ignored there.
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistStorage.PlaylistStoreState.CANCELLED;
				}
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
    public void onDestroy() {
		// While saving, the storage object is left alone so the write is not marked cancelled;
		// otherwise a pending or running load is marked CANCELLED.
		if(status != PlaylistStatus.SAVING) {
			if(playlistLoader != null) {
				if(playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistStorage.PlaylistStoreState.CANCELLED;
				}
			}
		}
		if(playlistExpander != null) {
			if(playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
            	/*************************************** ACTION_LOAD ***************************************/
        		setStatus(PlaylistStatus.LOADING);
        		
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Without the extra, the age limit is one day.
            	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_ONE_DAY_MILLISECS);
            	Playlist pl = null;
            	// A null or empty filename skips loading and ends as ERROR_LOADING with an error
            	// broadcast.
            	if(filename != null && !"".equals(filename)) {
            		pl = loadPlaylist(filename, maxAgeMillis);
    				// A playlist is delivered only if neither the cancel flag nor the loader or
    				// expander shows cancellation after loadPlaylist returns.
    				if(!cancelled && ( (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()) )) {
    					if(pl != null) {
        					// loaded a playlist and it's not expired and user has not tapped cancel button
        					if(pl != null) {
    	    					Intent bcast = new Intent();
    	    					bcast.setAction(BROADCAST_PLAYLIST_LOADED);
    	    			        bcast.addCategory(Intent.CATEGORY_DEFAULT);
    	    			        // The static field is set before the broadcast goes out, so
    	    			        // receivers can read the playlist through getLoadedPlaylist.
    	    			        loadedPlaylist = pl;
    	    			        bcast.putExtra(EXTRA_FILENAME,  filename);
    	    			        sendBroadcast(bcast);
        					}
				        } else {
				        	// playlist is null: expired, not found or failed to load
				        	Intent bcast = new Intent();
	    					bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    			        bcast.addCategory(Intent.CATEGORY_DEFAULT);
	    			        // The status set inside loadPlaylist tells receivers why nothing was
	    			        // delivered, for example STALE or NOT_FOUND.
	    			        bcast.putExtra(EXTRA_STATUS,  status.name());
	    			        bcast.putExtra(EXTRA_FILENAME,  filename);
	    			        sendBroadcast(bcast);
				        }
    				} else {
    					// user canceled or loading playlists was canceled
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(filename, null);
    				}
            	} else {
            		// bad filename
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            } else if(ACTION_EXPAND.equals(action)) {
            	/*************************************** ACTION_EXPAND ***************************************/
            	setStatus(PlaylistStatus.EXPANDING);

        		// Taken once into a local so the rest of the expansion uses one playlist even if
        		// the static field is replaced meanwhile.
        		final Playlist playlist = loadedPlaylist;
            	if(playlist != null) {
            		final String playlistId = playlist.id;
	        		// A missing resource extra stays 0, for which getStringArray throws
	        		// Resources.NotFoundException.
	        		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// A null filename passes this test because "".equals(null) is false, so the
	            	// flag alone decides; savePlaylist then rejects the null name with
	            	// ERROR_SAVING.
	            	final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	            	Playlist expandedPlaylist = null;
	            	if(cancelled) {
	            		// user canceled expansion
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlist.id);
	            		return;
	            	} else if(playlist != null) {
	            		Resources res = getResources();
	            		if(res != null) {
	            			// Stored in the field before expanding so a CANCEL or onDestroy on the
	            			// main thread can stop it.
	            			playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		            		if(playlistExpander != null) {
			        			String[] files = res.getStringArray(filesResId);
			        			String[] titles = res.getStringArray(titlesResId);
			        			String[] descriptions = res.getStringArray(descriptionsResId);
			        			String[] tracktypes = res.getStringArray(tracktypesResId);
	
			        			// The album-level metadata is copied from the loaded playlist
			        			// because the expander is built only from its id and title.
			        			playlistExpander.artist = playlist.artist;
			        			playlistExpander.imageUrl = playlist.imageUrl;
			        			playlistExpander.album = playlist.album;
			        			playlistExpander.year = playlist.year;
			        			
			        			// The four arrays are passed as parallel lists of file, title,
			        			// description and track type.
			        			expandedPlaylist = playlistExpander
			        				.expand(files, titles, descriptions, tracktypes)
			        				.build();
		            		}
	            		}
	            	}
	            	// Cancellation is checked before success, so a playlist built before the
	            	// cancel took effect is not delivered.
	            	if(playlistExpander != null && playlistExpander.isCancelled()) {
	            		// expansion is canceled
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	            	} else if(expandedPlaylist != null) {
	            		// expansion succeeded
	            		setStatus(PlaylistStatus.EXPANDED);

	            		if(expandedPlaylist != null) {
	    					Intent bcast = new Intent();
	    					bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    			        bcast.addCategory(Intent.CATEGORY_DEFAULT);
	    			        // The expanded playlist replaces the loaded one, so a later SAVE
	    			        // writes the expanded version.
	    			        loadedPlaylist = expandedPlaylist;
	    			        bcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	    			        sendBroadcast(bcast);
	            		}
            		    if(saveAfterExpanding) {
	            			// The status then moves from EXPANDED to SAVING and on to SAVED or
	            			// ERROR_SAVING.
	            			savePlaylist(expandedPlaylist, filename);
	            		}	
	            	} else {
	            		// expansion failed
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
	            	}
            	} else {
            		// no playlist is loaded to expand
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if(ACTION_SAVE.equals(action)) {
            	/*************************************** ACTION_SAVE ***************************************/
            	setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// If no playlist has been loaded, savePlaylist gets null and reports ERROR_SAVING.
            	savePlaylist(loadedPlaylist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }
	
	/**
	 * Returns a playlist only when the file opens, the load is neither cancelled nor failed, and
	 * its age is within the limit; in every other case it returns null and leaves the reason in
	 * the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist pl = null;
		long loadedAtMillis = 0;
		// Kept in the field so a CANCEL arriving on the main thread can mark it cancelled.
		playlistLoader = new Playlist.PlaylistStorage();
		if(playlistLoader != null) {
			try {
				// The time is taken before opening, so age is measured from the start of the load.
				final long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				// When cancelled, the status keeps its earlier value; a failed read is ERROR_LOADING.
				if(playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// playlist stays null
					if(playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					loadedAtMillis = playlistLoader.timestamp;
					long age = now - loadedAtMillis;
					// With a limit of 86,400,000, a timestamp 90,000,000 ms old gives age > limit
					// and STALE; a future timestamp gives a negative age and is also STALE; a
					// limit of 0 or less turns off the check.
					if(maxAgeMillis > 0 && (age < 0  || age > maxAgeMillis)) {
						// playlist is expired, don't deliver it, report its status
	        			setStatus(PlaylistStatus.STALE);					
					} else {
						pl = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass, so this
				// branch must come first to be reached.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
			    e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	private void savePlaylist(Playlist pl, String filename) {
		if(pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces any loader left from LOAD, so the cancel paths act on the save from
			// now on.
			playlistLoader = new Playlist.PlaylistStorage(pl);
			if(playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent bcast = new Intent();
					bcast.setAction(BROADCAST_PLAYLIST_SAVED);
			        bcast.addCategory(Intent.CATEGORY_DEFAULT);
			        bcast.putExtra(EXTRA_FILENAME, filename);
			        sendBroadcast(bcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so the stored status is in place before the broadcast that
	 * follows it, and getStoredStatus in a receiver sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PREFS_KEY_STATUS,  status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The current status goes into every error broadcast so receivers can tell a cancellation from
	 * a failure; filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcast = new Intent();
		bcast.setAction(BROADCAST_ERROR);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
        	bcast.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
        	bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(bcast);
	}
}
