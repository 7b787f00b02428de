/*
 * Runs playlist work on the IntentService worker thread: each queued intent either loads a
 * playlist from a file, expands the current playlist from string-array resources, or saves it, and
 * reports the outcome through broadcasts. A loaded or expanded playlist is kept in one static
 * field that callers read through getPlaylist, so an expand or save works on whatever the last
 * successful load or expand left there. Every status change goes both to the status field and to
 * private shared preferences, which lets the static readStatus-based checks report progress
 * without a service instance. A cancel intent is caught in onStartCommand, before the queue, and
 * flags the storage and expander in flight.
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

public class Audio224945_PlaylistManager extends IntentService {

    /**
     * Shared across instances and threads; it is replaced by setPlaylist, a successful load or a
     * successful expand, and read as the input of expand and save.
     */
    private static volatile Playlist playlist = null;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
     * report it, so setStatus must run before those sends.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent in onStartCommand and never cleared here, so later load and
     * expand intents handled by this same instance also end as cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * The storage and expander of the current job are kept in fields so that onStartCommand and
     * onDestroy, running on the main thread, can cancel them.
     */
    private volatile Playlist.PlaylistStorage storage;
    private volatile Playlist.PlaylistExpander expander;

    // Action is to load playlist from file
    private static final String ACTION_LOAD = "com.mivorio.dev673306.app704330.Audio224945.PlaylistManager.action.LOAD";
    // Action is to expand a loaded playlist
    private static final String ACTION_EXPAND = "com.mivorio.dev673306.app704330.Audio224945.PlaylistManager.action.EXPAND";
    // Action is to save a playlist
    private static final String ACTION_SAVE = "com.mivorio.dev673306.app704330.Audio224945.PlaylistManager.action.SAVE";
    // Action is to cancel work
    private static final String ACTION_CANCEL = "com.mivorio.dev673306.app704330.Audio224945.PlaylistManager.action.CANCEL";

    /**
     * Extras and the playlist-id broadcast extra use this prefix, which differs from the action
     * and broadcast prefixes.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev673306.app704330.PlaylistManager.extra.";

    // Extra is file name
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    // Extra is file names resource ID
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    // Extra is titles resource ID
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    // Extra is track descriptions resource ID
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    // Extra is track types resource ID
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    // Extra is max age in milliseconds before playlist on disk is considered to be stale
    public static final String EXTRA_MAX_AGE_MILLIS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    // Extra indicates whether to save playlist after expanding
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    // Extra is playlist manager status
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev673306.app704330.Audio224945.PlaylistManager.broadcast.";

    // Broadcast indicating that playlist has been loaded from file
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    // Broadcast indicating that playlist has not been loaded from file
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    // Broadcast indicating that playlist has been expanded
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    // Broadcast indicating that playlist has been saved to file
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    // Broadcast indicating error in playlist processing
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    // Broadcast extra - playlist identifier
    public static final String BROADCAST_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Preference file holding the persisted status, read back by readStatus.
     */
    static final String PREFS_NAME = "com.mivorio.dev673306.app704330.Audio224945.PlaylistManager";

    // Preference is status
    static final String PREF_STATUS = "STATUS";

    // Get singleton playlist
    static Playlist getPlaylist() {
        return playlist;
    }

    // Save reference to playlist
    static void setPlaylist(Playlist pl) {
        playlist = pl;
    }

    public Audio224945_PlaylistManager() {
        // Names the worker thread on which IntentService handles intents one at a time.
        super("Audio224945_PlaylistManager");
    }

    /**
     * Opens the storage for filename and reads the playlist only when it is fresh enough,
     * otherwise returning null with a status: NOT_FOUND for a missing file, ERROR_LOADING on
     * failure, STALE when too old. For example, with maxAge 86400000 and a stored timestamp
     * 90000000 ms before now, the age exceeds the limit, so the result is null with STALE. A
     * maxAge of zero or less disables the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field rather than a local so a cancel arriving during open can mark it.
        storage = new Playlist.PlaylistStorage();
        if (storage == null) {
            return playlist;
        }

        long now;
        long playlistAge;
        try {
            now = System.currentTimeMillis();
            // Load playlist storage and use it only if it is not older than specified maximum age
            storage.open(this, filename);
            // A cancelled open returns null without a new status, leaving LOADING for
            // onHandleIntent to replace with CANCELLED_LOADING.
            if (storage.isCancelled() || storage.hasFailed()) {
                if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            playlistAge = now - storage.timestamp;
            // A negative age, meaning a stored timestamp later than now, counts as stale.
            if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {
                playlist = storage.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }
            else {
                setStatus(PlaylistStatus.STALE);
            }
        }
        catch (FileNotFoundException e) {
            // This handler must precede the IOException one, since FileNotFoundException is its
            // subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    // Read playlist manager status
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when no status was ever written; a stored name that matches no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return playlistStatus;
    }

    /**
     * Writes playlist to filename and broadcasts PLAYLIST_SAVED with the name; a null playlist, a
     * null or empty name, or an IOException falls through to ERROR_SAVING and an error broadcast
     * carrying the name.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the storage field, so a cancel during save targets this storage; onDestroy
            // leaves it alone while status is SAVING.
            storage = new Playlist.PlaylistStorage(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast that playlist was saved
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                // Returning here skips the shared failure path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preference synchronously through commit, so a readStatus call made
     * right after sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    // Broadcast error with associated details
    private void broadcastError(String errorFilename, String playlistId) {
        // Broadcast error with filename or playlist id
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the current status, so callers set the specific error status before calling
        // this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (errorFilename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, errorFilename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(BROADCAST_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        // These checks read the persisted status, so they work from any context without a
        // reference to the running service.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // If playlist is not being saved, cancel loading if it is in progress.
        if (status != PlaylistStatus.SAVING && storage != null) {
            // Only a storage still pending or running is marked, so a finished one keeps its final
            // state.
            if (storage.isPending() || storage.isRunning()) {
                storage.state = Playlist.PlaylistStorage.PlaylistStoreState.CANCELLED;
            }
        }
        // If expanding is in progress, request cancellation.
        if (expander != null) {
            // The expander is cancelled on destroy regardless of status, unlike the storage above.
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        String playlistId;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the file is touched, so isLoadingOrExpanding reports
                // true during the read.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is 86400000 ms, which is 24 hours.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist pl = loadPlaylist(filename, maxAge);
                    // Any cancel flag wins over the load result, so a playlist read before
                    // cancellation is discarded and CANCELLED_LOADING is broadcast as an error.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (pl != null) {
                        if (pl != null) {
                            // Broadcast playlist loaded for fresh playlists
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Keep playlist, so it can be retrieved by the calling activity.
                            playlist = pl;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Broadcast that playlist was not loaded
                        Intent broadcastIntent = new Intent();
                        // The status extra carries why no playlist came back, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // A missing or empty file name is treated as a load error without touching
                    // storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the static field once so every later step uses the same playlist even if
                // setPlaylist runs meanwhile.
                Playlist loadedPlaylist = playlist;

                if (loadedPlaylist != null) {
                    playlistId = loadedPlaylist.id;

                    // Each resource id defaults to 0 when its extra is absent.
                    int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveResultsAfterExpanding = false;
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name turns off saving after expansion; a null name still reads the
                    // flag, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveResultsAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist expandedList = null;

                    // A cancel received before this point ends the job before any expander is
                    // built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    }
                    else if (loadedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {

                            // Stored in the field before expansion so onStartCommand or onDestroy
                            // can cancel it while expand runs.
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);

                            if (expander != null) {
                                String[] fileNames = null;
                                String[] titles = null;
                                String[] descriptions = null;
                                String[] trackTypes = null;
                                fileNames = res.getStringArray(fileNamesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descResId);
                                trackTypes = res.getStringArray(trackTypesResId);

                                // Carry the playlist's settings over to the expanded playlist.
                                expander.description = loadedPlaylist.description;
                                expander.imageUrl = loadedPlaylist.imageUrl;
                                expander.author = loadedPlaylist.author;
                                expander.link = loadedPlaylist.link;
                                expandedList = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a list built after a cancel
                    // request is not published.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedList != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedList != null) {
                            // Broadcast expanded playlist
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Keep playlist, so it can be retrieved by the calling activity.
                            playlist = expandedList;
                            broadcastIntent.putExtra(BROADCAST_PLAYLIST_ID, expandedList.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving runs only after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveResultsAfterExpanding) {
                            savePlaylist(expandedList, filename);
                        }
                    }
                    else {
                        // Reached when resources were unavailable or expand produced no list.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // Nothing has been loaded yet, so no playlist id can be reported.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and then SAVED or ERROR_SAVING, using the static
                // playlist as it stands at this moment.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistStorage.PlaylistStoreState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop only after both jobs have been marked cancelled.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
