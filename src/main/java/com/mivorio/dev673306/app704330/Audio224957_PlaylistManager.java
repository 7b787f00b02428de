/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, choosing the
 * job by the intent's action and reporting each outcome as a CATEGORY_DEFAULT broadcast. Progress
 * is kept as a PlaylistStatus in a field and committed to private SharedPreferences, so the static
 * helpers can read it from any ContextWrapper. A loaded or expanded playlist is held in a static
 * field that expand and save read, so those need an earlier load or setCurrentPlaylist. Cancel
 * requests act on the main thread in onStartCommand, setting flags the worker checks after each
 * long step.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio224957_PlaylistManager extends IntentService {
    /**
     * Request actions matched in onHandleIntent; LOAD, EXPAND and SAVE do work there, while CANCEL
     * takes effect in onStartCommand before it is queued.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev673306.app704330.Audio224957.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev673306.app704330.Audio224957.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev673306.app704330.Audio224957.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev673306.app704330.Audio224957.PlaylistManager.action.CANCEL";

    /**
     * Result broadcasts: LOADED and SAVED carry the filename, EXPANDED the playlist id, and
     * NOT_LOADED and ERROR the status name, with filename or id when known.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev673306.app704330.Audio224957.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev673306.app704330.Audio224957.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev673306.app704330.Audio224957.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev673306.app704330.Audio224957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev673306.app704330.Audio224957.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev673306.app704330.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev673306.app704330.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The four resource-id extras name the string arrays an expand request reads; each defaults to
     * 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev673306.app704330.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev673306.app704330.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev673306.app704330.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev673306.app704330.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only by expand, and ignored when the filename is empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev673306.app704330.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev673306.app704330.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev673306.app704330.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * setStatus writes the status name under PREFS_KEY_STATUS in this preferences file and
     * getStatus reads it back.
     */
    public static final String PLAYLISTMANAGER_PREFS_NAME = "com.mivorio.dev673306.app704330.Audio224957.PlaylistManager";
    protected static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Starts as UNKNOWN for each instance; broadcastError and the NOT_LOADED broadcast report its
     * name, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onHandleIntent assigns them on the worker thread while onStartCommand and
     * onDestroy read them on the main thread; playlistLoader is replaced by every load and every
     * save.
     */
    private volatile Playlist.PlaylistStorage playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set only by a CANCEL intent; read on the worker after a load finishes and before an
     * expansion starts.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives this instance, which IntentService stops once its queue is
     * empty, and can be read by other classes in the package.
     */
    private static volatile Playlist currentPlaylist;

    public Audio224957_PlaylistManager() {
        super("Audio224957_PlaylistManager");
    }

    /**
     * Reads the persisted status, not the field, so callers without the service instance see the
     * last committed value; with no stored key it returns UNKNOWN, and valueOf throws
     * IllegalArgumentException for a stored name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus r = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_KEY_STATUS)) {
                String statusName = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                r = PlaylistStatus.valueOf(statusName);
            }
        }
        return r;
    }

    static boolean isExpanding(ContextWrapper cw) {
        boolean r = false;
        PlaylistStatus status = getStatus(cw);
        if (status == PlaylistStatus.EXPANDING) {
            r = true;
        }
        return r;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        boolean r = false;
        PlaylistStatus status = getStatus(cw);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            r = true;
        }
        return r;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        boolean r = false;
        PlaylistStatus status = getStatus(cw);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            r = true;
        }
        return r;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The loader is marked cancelled only when the status is not SAVING, so a save in progress is
     * left to finish; a pending or running expander is cancelled regardless.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistStorage.PlaylistStoreState.CANCELLED;
        }

        if (playlistExpander != null
                && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
     * reaches a load or expansion still running in onHandleIntent; the cancel intent is still
     * queued and then ignored there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle cancel here so onHandleIntent doesn't need to wait for completion
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistStorage.PlaylistStoreState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on one worker thread, one intent at a time in arrival order, so LOAD, EXPAND and SAVE
     * sent in sequence each see the playlist and status left by the previous one.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 24 hours
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename fails before any storage is opened; the error broadcast
                // then carries ERROR_LOADING and, if the filename is null, no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checked after loadPlaylist returns, so a playlist read before a cancel
                    // arrived is dropped and currentPlaylist is left unchanged.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Store in a static variable
                            setCurrentPlaylist(playlist);
                            // The broadcast carries only the filename; receivers get the playlist
                            // through getCurrentPlaylist, and the status stays FRESH as
                            // loadPlaylist set it.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Send an error response
                        Intent broadcastIntent = new Intent();
                        // Reached when loadPlaylist returned null without a cancel, so the status
                        // sent is whatever it set, such as STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent
                                .setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion starts from currentPlaylist; with none set the status becomes
                // ERROR_EXPANDING and the error broadcast has neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist origPlaylist = getCurrentPlaylist();
                if (origPlaylist != null) {
                    final String origPlaylistId = origPlaylist.id;
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with the flag set savePlaylist is still
                    // called and ends in ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;
                    } else if (origPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // A new expander per request, stored in the field before expand runs
                            // so a cancel from the main thread can reach it; it takes the
                            // original's id and title, then its description, image URL, author and
                            // link.
                            this.playlistExpander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
                            final Playlist.PlaylistExpander le = playlistExpander;
                            if (le != null) {
                                final String[] files = resources
                                        .getStringArray(filesResId);
                                final String[] titles = resources
                                        .getStringArray(titlesResId);
                                final String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);
                                le.description = origPlaylist.description;
                                le.imageUrl = origPlaylist.imageUrl;
                                le.author = origPlaylist.author;
                                le.link = origPlaylist.link;

                                Playlist expandedPlaylist =
                                        le.expand(files, titles, descriptions, trackTypes)
                                                .build();
                                playlist = expandedPlaylist;
                            }
                        }
                    }

                    // Expanding was cancelled?
                    if ((playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            // Store in a static variable
                            setCurrentPlaylist(playlist);
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // Runs on the same worker thread before the next queued intent, replacing
                        // EXPANDED with SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Send an error response
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    }
                } else {
                    // Send an error response
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds at this point; savePlaylist sets
                // SAVING again and reports ERROR_SAVING if the playlist is null or the filename
                // null or empty.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio224957_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Opens the stored playlist, checks the age of its timestamp, and reads it only when fresh;
     * cancel, failure, staleness and a missing file all return null with the status saying which.
     * The new storage goes in the field before open so a main-thread cancel can mark it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        // TODO Verify validity of filename?
        this.playlistLoader = new Playlist.PlaylistStorage();

        final Playlist.PlaylistStorage ls = this.playlistLoader;
        if (ls != null) {
            try {
                // Taken before open so the time spent opening does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();
                ls.open(this, filename);

                // Cancelled or failed opens fall through with a null playlist; a cancel leaves the
                // status as LOADING, a failure sets ERROR_LOADING.
                if (ls.isCancelled() || ls.hasFailed()) {
                    if (ls.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: timestamp 25 h ago with the default max age of 24 h gives STALE;
                    // a negative difference means a future timestamp, also treated as stale.
                    final long dif = now - ls.timestamp;

                    // A maxAgeMillis of zero or less skips the check and any timestamp is read.
                    if (maxAgeMillis > 0 && ((dif < 0) || (dif > maxAgeMillis))) {
                        // Older than maxAgeMillis millisecs
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = ls.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                // TODO Do something special if IOException?
            }
        }

        return playlist;
    }

    /**
     * Wraps the playlist in a new storage object and writes it under the filename; every path that
     * misses the successful return, including a null playlist, a null or empty filename or an
     * IOException, ends with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistStorage(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so once this returns a getStatus call from any ContextWrapper
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is the current field value, which each caller sets just before; filename
     * and playlist id are added only when non-null, so receivers must treat both as optional.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // Send a broadcast that an error occurred
        Intent broadcastIntent = new Intent();
        broadcastIntent
                .setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent
                .addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);

    }
}
