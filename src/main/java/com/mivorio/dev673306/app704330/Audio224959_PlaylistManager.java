/*
 * Runs playlist work on an IntentService worker thread, one intent at a time, choosing load,
 * expand or save from the intent action and reporting each outcome as a broadcast in the default
 * category. Progress is kept as a PlaylistStatus, both in a field and in private SharedPreferences
 * under "STATUS". Static helpers can therefore query it from any ContextWrapper without a service
 * instance. Loaded or expanded playlists are published in the static currentPlaylist, which EXPAND
 * and SAVE then read, so a LOAD or setCurrentPlaylist must come first. Cancellation arrives on the
 * main thread through onStartCommand, which flags the shared storage and expander objects the
 * worker is using.
 */
package com.mivorio.dev673306.app704330;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests inside this service.
 */
public class Audio224959_PlaylistManager extends IntentService {
    /**
     * Set only by a CANCEL intent and never cleared in this class, so once true every later LOAD
     * in the same service instance reports CANCELLED_LOADING, and EXPAND returns early.
     */
    private volatile boolean cancelled = false;

    /**
     * Both are volatile because the worker thread assigns them in onHandleIntent while the main
     * thread reads them in onStartCommand and onDestroy to cancel running work.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistStorage storage;

    /**
     * Last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED intent copy its
     * name into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty.
     */
    private static volatile Playlist currentPlaylist;

    public Audio224959_PlaylistManager() {
        super("Audio224959_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when opening neither failed nor was cancelled and the stored
     * timestamp is within maxAgeMillis. For example, a max of 86400000 and a file written 25 hours
     * earlier gives ageMillis 90000000, which is above the max, so the result is STALE and null. A
     * max of zero or less skips the age check.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist result = null;
        storage = new Playlist.PlaylistStorage();
        if (storage != null) {
            try {
                // Taken before open, so the age is measured from when loading started rather than
                // after the file was opened.
                final long currTimeMillis = System.currentTimeMillis();
                storage.open(this, filename);
                // When opening was cancelled or failed without throwing, null is returned and the
                // status is left as LOADING, or set to ERROR_LOADING on a failure. The caller then
                // reports PLAYLIST_NOT_LOADED or a cancellation.
                if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    final long ageMillis = currTimeMillis - storage.timestamp;
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        // File is stale (either too old or has a time stamp in the future)
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = storage.readPlaylist(this);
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
        return result;
    }

    /**
     * Reads the same preferences file that setStatus writes, giving UNKNOWN when nothing is stored
     * yet; a stored string that names no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev673306.app704330.Audio224959.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            final String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an ERROR
     * broadcast. An IOException from save ends the same way after its trace is printed.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any storage left from loading; while status is SAVING, onDestroy does not
            // mark it cancelled, so the write is left to finish.
            storage = new Playlist.PlaylistStorage(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent successIntent = new Intent();
                successIntent.setAction("com.mivorio.dev673306.app704330.Audio224959.PlaylistManager.broadcast.PLAYLIST_SAVED");
                successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                successIntent.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(successIntent);
                // Returning here skips the error tail below, which is reached only when saving did
                // not complete.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // If we have got here then there has been an error
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a readStatus from another component right after this call
     * sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev673306.app704330.Audio224959.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {

            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * broadcasts ERROR with the specified parameters
     * @param filename if current status is ERROR_LOADING or ERROR_SAVING then this should be the filename of the playlist
     * @param playlistId if we are currently expanding raw files then this should be the ID of the playlist
     */
    private void broadcastError(final String filename, final String playlistId) {
        // The STATUS extra comes from the field, so callers set the error status before calling
        // this.
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev673306.app704330.Audio224959.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) errorIntent.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) errorIntent.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(errorIntent);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Each of these static checks reads preferences afresh, so repeated calls can give different
     * answers while work is in progress.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Storage that is pending or running is marked CANCELLED unless a save is underway; the
        // expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isPending() || storage.isRunning())) {
                storage.state = Playlist.PlaylistStorage.PlaylistStoreState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The service will only handle a single exclusive piece of work at any one time. The type of work will
     * either be determined by the intent passed into this method via startService() or by the task interrupted
     * by calling onStartCommand() with the cancel intent. If the latter then the task currently in
     * progress will be aborted as soon as possible.
     * @param intent The intent detailing the task to be carried out
     * @see #onStartCommand(Intent, int, int)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev673306.app704330.Audio224959.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.FILENAME");
                // With no extra the maximum age is 86400000 ms, which is 24 hours; passing 0 turns
                // off the staleness check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename,maxAgeMillis);
                    // Cancellation is seen through the service flag, the storage state or the
                    // expander, and any one of them turns the outcome into CANCELLED_LOADING even
                    // if a playlist was read.
                    if (!cancelled && (storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent successIntent = new Intent();
                                successIntent.setAction("com.mivorio.dev673306.app704330.Audio224959.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before the broadcast so receivers calling
                                // getCurrentPlaylist see it; status stays FRESH as set by
                                // loadPlaylist.
                                currentPlaylist = playlist;
                                successIntent.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(successIntent);
                            }
                        } else {
                            // The STATUS extra tells receivers why no playlist came back: STALE,
                            // NOT_FOUND, ERROR_LOADING, or LOADING if open stopped without
                            // failing.
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev673306.app704330.Audio224959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.STATUS", status.name());
                            errorIntent.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(errorIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename reports ERROR_LOADING without opening any
                    // storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev673306.app704330.Audio224959.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands the playlist from an earlier LOAD or setCurrentPlaylist; with none, the
                // branch at the end reports ERROR_EXPANDING with no playlist id.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each array resource id defaults to 0 when its extra is absent, and
                    // getStringArray throws Resources.NotFoundException for an id it cannot find.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.TITLES_RES_ID",0);
                    final int descResId = intent.getIntExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
                    final int typeResId = intent.getIntExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
                    final String filename = intent.getStringExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so the flag alone decides;
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand runs, so a CANCEL arriving on the
                            // main thread can reach it mid-expansion; the four arrays are passed
                            // in matching order, with metadata copied from the source playlist.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descResId);
                                final String[] types = resources.getStringArray(typeResId);
                                expander.description = playlist.description;
                                expander.album = playlist.album;
                                expander.artist = playlist.artist;
                                expander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Checked after expand returns, so cancellation takes precedence over any
                    // playlist the expander built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                final Intent successIntent = new Intent();
                                successIntent.setAction("com.mivorio.dev673306.app704330.Audio224959.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast and before the optional save, so
                                // the save writes the expanded playlist.
                                currentPlaylist = expandedPlaylist;
                                successIntent.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.PLAYLIST_ID",expandedPlaylist.id);
                                sendBroadcast(successIntent);
                            }
                            // Status then moves from EXPANDED to SAVING and on to SAVED or
                            // ERROR_SAVING, and PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
                            if (saveAfterExpanding ) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null,playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            } else if ("com.mivorio.dev673306.app704330.Audio224959.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; if it is null, the outcome
                // is ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev673306.app704330.Audio224959.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing to do here - cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so CANCEL reaches work still
            // running in onHandleIntent; the intent is still passed to super afterwards.
            if ("com.mivorio.dev673306.app704330.Audio224959.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistStorage.PlaylistStoreState.CANCELLED;
                }
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // Other actions are queued by IntentService and handled one at a time, in arrival order,
        // on its worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
