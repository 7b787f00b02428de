/*
 * Runs a playlist screen. It lists a playlist in a RecyclerView, binds a playback service and a
 * cache service in onStart and releases both in onStop, and keeps the controls, seek bar and title
 * in step with the playback service's broadcasts. One Playlist object is shared by the activity,
 * its adapter and the service. It is handed to the service, or taken from it, when the two
 * playlists match. Saved or expanded playlists come back from a playlist manager service through a
 * static slot and result broadcasts. Context-menu actions share tracks, set ringtones after
 * permission steps, manage cached downloads and open track-info dialogs filled by background
 * tasks.
 */
package com.mivorio.dev673306.app704330;

import android.Manifest;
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

/**
 * Acts as the click listener for every control button and as the row-select and row-menu listener
 * for the PlaylistAdapter. All service, playlist and dialog state lives in fields shared by the
 * lifecycle callbacks, the broadcast receivers and the dialog callbacks below.
 */
public class Audio224956 extends MivorioActivity implements PlaylistAdapter.OnItemMenuListener, PlaylistAdapter.OnItemSelectListener, View.OnClickListener {
    // ===========================================================
    // Inner Classes
    // ===========================================================

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the playback service's state, position, now-playing text and error broadcasts.
         * Each one is applied to the seek bar, the time views, the title and the play/pause
         * buttons.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are dropped unless the service holds a playlist that matches this
            // activity's playlist. That includes the case where no service or no playlist is held
            // yet. This keeps playback of another screen's playlist from overwriting these
            // controls.
            if (!isServicePlayingPlaylist()) {
                return;
            }
            // The state arrives as an enum constant name. Enum.valueOf throws on a name that is
            // not an AudioService.State constant, and on a missing extra.
            if ("com.mivorio.dev673306.app704330.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev673306.app704330.extra.STATE");
                intent.getIntExtra("com.mivorio.dev673306.app704330.extra.PLAYER_TYPE", 0);
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // onStop drops the seekBar reference, so a Stopped broadcast received
                        // before updatePlayerControls runs again looks the view up.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        // The blinker toggles the current-time view's visibility while paused.
                        // Stopping it can leave the view invisible, so the view is made visible
                        // explicitly.
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // statusText holds the last text given to setTrackTitle. The title is
                        // cleared unless it already reads the no-track string. For example, "Song
                        // A" becomes "", while the no-track text is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // During preparation the title switches to the track the service is about to
                    // play, and the pause button shows before audio starts. The time readout is
                    // reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // updatePlayerControls reloads the duration, position and title from the
                    // service. While the service is playing it also starts the once-per-second
                    // progress updater.
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Pausing keeps the position on screen and starts blinking the current-time
                    // view, which is the only paused indicator here.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // After any state change the whole list is redrawn so that each row's playing or
                // paused marking follows the service. recyclerView is assigned in onCreate, so it
                // is present here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev673306.app704330.broadcast.POSITION_CHANGED".equals(action)) {
                // The position uses the same units as the seek bar's max, which
                // updatePlayerControls sets from getDuration. That lets one value drive both the
                // bar and the formatted time.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev673306.app704330.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev673306.app704330.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle = intent.getStringExtra("com.mivorio.dev673306.app704330.extra.NOW_PLAYING_TEXT");
                // A non-empty text is shown unless the service is stopped and the title is not the
                // no-track string; then the title is blanked. A null or empty text becomes the
                // no-track string. For example, "" gives the no-track text, and "Live Show" with a
                // stopped service gives "".
                if (newTitle != null && newTitle.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newTitle = "";
                    }
                }
                else {
                    newTitle = getString(R.string.no_track);
                }
                setTrackTitle(newTitle);
            }
            else if ("com.mivorio.dev673306.app704330.broadcast.ERROR".equals(action)) {
                // Error messages take the title slot. A broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev673306.app704330.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev673306.app704330.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the ringtone is set
            }
            else if ("com.mivorio.dev673306.app704330.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported here
            }
        }
    }

    /**
     * Reconciles the cache service's entries with the playlist on a background thread. It marks
     * completed entries whose files were not confirmed, restarts queued downloads, and updates
     * playing/streaming status from the playback service. It reports whether anything changed so
     * the list is redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute(); doInBackground reads the playlist and both
         * services through it. A task run without an owner fails on its first access.
         */
        Audio224956 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Each path of this method returns a non-null Boolean, which onPostExecute unboxes
            // directly.
            boolean dataChanged = false;

            // Without a playlist or a bound cache service there is nothing to reconcile. Returning
            // false skips the redraw.
            if (owner.playlist == null || owner.cacheService == null) {
                return new Boolean(dataChanged);
            }
            // This flag gates the file check below. When it is false, exists stays false, so each
            // completed entry in the playlist is marked not completed.
            boolean autoDelete = CachePrefs.keepUnusedCachedItems();
            // When set, downloads left in the QUEUED status are started again for downloadable,
            // non-live items.
            boolean resumeQueued = CachePrefs.shouldResumeQueued();
            if (owner.audioService != null) {
                // Uses matching rather than identity. When the service plays another playlist, a
                // placeholder empty item stands in for its current track, and the isMyPlaylist
                // guards below keep any row from being treated as playing.
                boolean isMyPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                AudioItem currentItem;
                if (isMyPlaylist) {
                    currentItem = owner.audioService.getCurrentItem();
                }
                else {
                    currentItem = AudioItem.empty();
                }
                int count = owner.playlist.size();
                // isCancelled is checked on each pass, so cancel(true) from onStop ends the scan
                // between items rather than after the whole playlist.
                for (int i = 0; !isCancelled() && i < count; ++i) {
                    AudioItem item = owner.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isCurrentItem = item.matches(currentItem);

                        // If the item is cached and completed, but its file can no longer be
                        // confirmed, update the cache entry
                        if (owner.cacheService.contains(uri)) {
                            // contains() returned true just above, so getItem is expected to
                            // return an entry here.
                            CacheItem cacheItem = owner.cacheService.getItem(uri);
                            if (cacheItem.completed) {
                                boolean exists = false;
                                // A completed entry counts as present only when its cache path
                                // exists on disk. Any other outcome marks it not completed.
                                if (autoDelete && owner.cacheService != null && uri != null && uri.length() > 0) {
                                    File file = new File(owner.cacheService.getPath(uri));
                                    exists = file.exists();
                                }
                                if (!exists) {
                                    owner.cacheService.setCompleted(uri, false);
                                    dataChanged = true;
                                }
                            }

                            // If the item is no longer downloading, but it has the wrong status, update its
                            // status
                            CacheItem.DownloadStatus status = cacheItem.status;
                            // Queued items restart with the same flags the no-autoplay download
                            // menu action uses, where the last argument is false.
                            if (resumeQueued && status == CacheItem.DownloadStatus.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLive()) {
                                    owner.cacheService.downloadFile(item.uri, false, false);
                                }
                            }
                            else if (status == CacheItem.DownloadStatus.PLAYING || status == CacheItem.DownloadStatus.STREAMING) {
                                if (!isMyPlaylist || !isCurrentItem) {
                                    owner.cacheService.setStatus(uri, CacheItem.DownloadStatus.STOPPED);
                                    dataChanged = true;
                                }
                            }
                        }

                        // Update downloadStatus for the current track
                        if (isMyPlaylist && isCurrentItem) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setStatus(uri, CacheItem.DownloadStatus.STREAMING);
                                    dataChanged = true;
                                }
                                else {
                                    owner.cacheService.setStatus(uri, CacheItem.DownloadStatus.PLAYING);
                                    dataChanged = true;
                                }
                            }
                            else if (owner.audioService.isPaused()) {
                                owner.cacheService.setStatus(uri, CacheItem.DownloadStatus.PAUSED);
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            else {
                /**
                 * There is no service, so we only check whether cached files are still there
                 * and update the items accordingly.
                 */
                int count = owner.playlist.size();
                // Same file check as the service branch. Without a playback service, no playing or
                // queued statuses are touched.
                for (int i = 0; !isCancelled() && i < count; ++i) {
                    AudioItem item = owner.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (owner.cacheService.contains(uri)) {
                            CacheItem cacheItem = owner.cacheService.getItem(uri);
                            if (cacheItem.completed) {
                                boolean exists = false;
                                if (autoDelete && owner.cacheService != null && uri != null && uri.length() > 0) {
                                    File file = new File(owner.cacheService.getPath(uri));
                                    exists = file.exists();
                                }
                                if (!exists) {
                                    owner.cacheService.setCompleted(uri, false);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(dataChanged);
        }

        /**
         * Runs on the main thread once the scan ends. A cancelled task or a scan with no changes
         * skips the redraw, as does a missing list view.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean) result;
            if (!isCancelled() && dataChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies results from the playlist manager service. The loaded or expanded playlist is
         * picked up from the manager's static slot, and failures turn into a re-expansion or a
         * stopped refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev673306.app704330.Audio224956.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service's
                // playlist with the old one. A service with no playlist yet counts as playing this
                // one.
                boolean isMyPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                // The modes are read before the swap and written onto the new playlist. Whatever
                // modes it carried are replaced by those from preferences.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager leaves its result in a static slot rather than in the broadcast.
                // savePlaylist and expandPlaylist write the same slot before they start the
                // manager.
                Playlist pl = Audio224956_PlaylistManager.getLoadedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncPlaylists runs before the adapter gets the new object, so the service's
                    // current track and player state are copied onto it before the rows are drawn.
                    syncPlaylists(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded playlist is written back through the manager. The expanded
                    // branch below skips this step because the expand request already asks for a
                    // save after expanding.
                    savePlaylist();

                    // The service gets the new object only if it was playing the old one or had
                    // none. Resetting retryCount clears the service's retry counter for the new
                    // playlist.
                    if (isMyPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerControls();
                    // Loading replaced the playlist under a paused service, so the blinking time
                    // display is started again to show the pause.
                    if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev673306.app704330.Audio224956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If we need to expand it, call PlaylistManager

                expandPlaylist();
            }
            else if ("com.mivorio.dev673306.app704330.Audio224956.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a completed load, without the save. hideRefreshIcon runs even
                // when the slot held no playlist, so the spinner stops either way.
                boolean isMyPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio224956_PlaylistManager.getLoadedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylists(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isMyPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshIcon();
            }
            else if ("com.mivorio.dev673306.app704330.Audio224956.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status comes as an enum name, and valueOf throws on an unknown one. Only an
                // expansion error stops the spinner; other errors leave the screen as it is.
                String sStatus = intent.getStringExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.STATUS");
                if (sStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // ===========================================================
    // Constants
    // ===========================================================
    static final int STORAGE_PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * Codes 1 to 3 serve as permission request codes and as context-menu group ids. Each one picks
     * which RingtoneManager type is applied once storage permission is granted.
     */
    static final int STORAGE_PERMISSION_REQUEST_NOTIFICATION = 2;
    static final int STORAGE_PERMISSION_REQUEST_ALARM = 3;

    /**
     * Kept apart from the storage codes so onActivityResult can tell a return from the system
     * write-settings screen from other results.
     */
    static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Dialog ids for the managed showDialog/removeDialog calls. They are separate from the request
     * codes even where the numbers coincide.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_LOADING_TRACK_INFO = 3;

    /**
     * Named preferences file holding the shuffle and repeat mode names. The list position and
     * player state go to getPreferences instead.
     */
    static final String PREF_NAME = "com.mivorio.dev673306.app704330.AudioActivity";
    static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, the maximum age given when a saved playlist
     * file is loaded.
     */
    private static final long ONE_DAY_IN_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Playlist file name passed to the manager for loads, saves and expansions. The cache file
     * name goes to the cache service when it connects.
     */
    private static final String PLAYLIST_FILENAME = "Audio224956_playlist.json";
    private static final String CACHE_FILENAME = "Audio224956_cache.dat";

    // ===========================================================
    // Fields
    // ===========================================================
    private static boolean sFirstRun = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate fills it from ColorResolver the first time. The share
     * text also uses it when there is no item description.
     */
    int accentColor = -1;
    /**
     * Mirror of the title text. It is saved in the instance state and compared against the
     * no-track string by the receivers.
     */
    private String statusText;

    /**
     * The playlist last in use by this activity.
     */
    private Playlist playlist;

    /**
     * Both service fields are set in their connection callbacks and are null until then. onDestroy
     * clears the playback reference, while unbinding in onStop keeps it.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheTask;
    private CacheStore pendingStateHolder;

    /**
     * Inflated in onCreateDialog for the track-info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. It is saved across recreation, restored after
     * layout, and reset to 0 for newly fetched info.
     */
    int trackInfoScrollY;
    /**
     * Both are -1 when no ringtone request is in progress. pendingRingtoneType holds the playlist
     * row index passed as pendingIndex, not a RingtoneManager type; the request code picks the
     * type.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Track-info texts that onPrepareDialog writes into the dialog. They survive recreation
     * through the instance state, and an empty or null one hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the loading dialog is up. The fetch is started
     * from it when that dialog is prepared.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. The loading dialog's cancel and onDestroy cancel it, and
     * showTrackInfo clears it.
     */
    InfoLoadTask metadataTask;
    /**
     * isNewMetadata compares a stream uri against this value; a matching uri is shown without a
     * new fetch.
     */
    volatile String lastBadHtml;
    // True when the playlist has to be expanded by the playlist manager
    private boolean playlistExpandable;
    /**
     * onCreate clears it. While it is set, the next refreshAdapter or service connection starts
     * track 0 and clears it again.
     */
    private boolean pendingRefresh;
    // Set while a configuration change retains this instance
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner is requested before the refresh menu item exists. onCreateOptionsMenu
     * then starts it.
     */
    private boolean startProgressPending;
    /**
     * Decides whether the refresh action stays in the options menu. Expandable playlists turn it
     * on.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open. The dialog's OK and cancel clear it, and it is
     * saved so the dialog is rebuilt after recreation.
     */
    boolean showingTrackInfo;

    private PlayerType streamType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast is reused, so a rapid series of mode toggles replaces the text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    private int defaultIconColor = -536870913;
    private int selectedIconColor = -536870913;

    /**
     * serviceBinding is set when bindService is called and is cleared only in onStop. Together
     * with serviceBound it stops onStart from binding twice before the connection callback
     * arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Runs the runnable built in the constructor to flash the current-time view while playback is
     * paused.
     */
    private BlinkController blinker;
    private boolean blinkOn = false;
    /**
     * Created as the activity is constructed, so it posts to that thread's looper. Dialog and info
     * results are posted through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    // ===========================================================
    // Constructors
    // ===========================================================
    public Audio224956() {
        // Each tick flips the current-time view. With blinkOn false the view is hidden and the
        // flag becomes true; the next tick shows it again. Ticks do nothing while the view
        // reference is null.
        blinker = new BlinkController(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (blinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkOn = !blinkOn;
                }
            }
        });
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================
    @Override
    public String[] getParentClassNamesArray() {
        // Class names read from a string-array resource; the base activity uses them for parent
        // navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio224956_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The check goes through a single static ParentChecker shared by all instances, with
        // "material" as its argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns from the system write-settings screen. If the permission is now present, the
        // ringtone request continues to the storage-permission step with the saved code and row.
        // Otherwise the pending request is dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        // The base class receives every result, including the write-settings one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();

        // Play hands this playlist to the service and starts it at the playlist's current index,
        // or at 0 without a playlist. The player-type extra 0 matches the intent used to bind in
        // onStart.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int initialTrack = 0;
                if (playlist != null) {
                    initialTrack = playlist.getCurrentIndex();
                }
                svcIntent.putExtra("com.mivorio.dev673306.app704330.extra.TRACK_INDEX", initialTrack);
                svcIntent.putExtra("com.mivorio.dev673306.app704330.extra.PLAYER_TYPE", 0);
                startService(svcIntent);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            // Pause and stop are only sent while a service reference is held. Without one, the
            // taps do nothing.
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (viewId == R.id.prev) {
            // When the service plays this playlist it moves the track itself. Otherwise only the
            // local cursor moves and the list is redrawn without starting playback. Without a
            // playlist a toast explains why nothing happened.
            if (isServicePlayingPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next) {
            if (isServicePlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes. Each change is applied, saved and announced
            // with a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, saving the new mode and showing a
            // toast naming it.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch(repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        int groupId = item.getGroupId();

        boolean result = true;

        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        else {
            switch (groupId) {
                // Shares a text built from the row's title, artist, album, year and remote uri. A
                // missing row or playlist shows a toast instead.
                case 4:
                {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(index);
                            if (ai != null) {
                                String body = describeItem(ai);
                                if (body.length() == 0) {
                                    body = getString(R.string.listening_to, ColorResolver.resolveText(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, body);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // Ringtone, notification and alarm follow the same chain. If the system allows
                // writing settings, the flow goes straight to the storage permission step;
                // otherwise it asks for write-settings access first. Both paths record the request
                // code and row.
                case 1:
                {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(STORAGE_PERMISSION_REQUEST_RINGTONE, index);
                        }
                        else {
                            requestWriteSettingsPermission(STORAGE_PERMISSION_REQUEST_RINGTONE, index);
                        }
                    }
                    break;
                }

                case 2:
                {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(STORAGE_PERMISSION_REQUEST_NOTIFICATION, index);
                        }
                        else {
                            requestWriteSettingsPermission(STORAGE_PERMISSION_REQUEST_NOTIFICATION, index);
                        }
                    }
                    break;
                }

                case 3:
                {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(STORAGE_PERMISSION_REQUEST_ALARM, index);
                        }
                        else {
                            requestWriteSettingsPermission(STORAGE_PERMISSION_REQUEST_ALARM, index);
                        }
                    }
                    break;
                }

                // Only records the item and shows the loading dialog. onPrepareDialog for that
                // dialog starts the actual fetch, so the fetch also resumes when the dialog is
                // shown again after recreation.
                case 6:
                {
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null) {
                            ai.source.isLive();
                            // Streams get status information, other items are checked for metadata
                            pendingItem = ai;
                            showDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                    break;
                }

                // Cache actions
                case 11:
                {
                    // Downloads with autoplay. A bound cache service is called directly; otherwise
                    // the cache service is started with a DOWNLOAD intent carrying the uri and an
                    // AUTOPLAY extra of true. Live and non-downloadable items are skipped.
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(cacheItem.uri, false, true);
                            }
                            else {
                                Intent cache = new Intent("com.mivorio.dev673306.app704330.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cache.putExtra("com.mivorio.dev673306.app704330.extra.FROM_URI", cacheItem.uri);
                                cache.putExtra("com.mivorio.dev673306.app704330.extra.AUTOPLAY", true);
                                startService(cache);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12:
                {
                    // Same as the download above, but with autoplay off: the last argument is
                    // false and the AUTOPLAY extra is false.
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(cacheItem.uri, false, false);
                            }
                            else {
                                Intent cache = new Intent("com.mivorio.dev673306.app704330.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cache.putExtra("com.mivorio.dev673306.app704330.extra.FROM_URI", cacheItem.uri);
                                cache.putExtra("com.mivorio.dev673306.app704330.extra.AUTOPLAY", false);
                                startService(cache);
                            }
                        }
                    }
                    break;
                }
                case 13:
                {
                    // Cancelling needs a bound cache service. Without one there is no intent
                    // fallback, and the tap does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null) {
                            cacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                {
                    // Both play actions start the chosen row through playTrack, which also moves
                    // the playlist's current index.
                    playTrack(index);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15:
                {
                    playTrack(index);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16:
                {
                    // Pause and stop act only when this row is the service's current track of a
                    // matching playlist. Auto-start is turned off first so that the service does
                    // not resume on its own.
                    if (audioService != null && playlist != null) {
                        boolean isPlayingTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isPlayingTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case 17:
                {
                    if (audioService != null && playlist != null) {
                        boolean isPlayingTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isPlayingTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case 18:
                {
                    // Restart: for the playing row the service seeks to 0 and the cached progress
                    // is reset. For any other row only the cached progress is reset, which needs a
                    // bound cache service. The list is redrawn only if one of these happened.
                    if (audioService != null && playlist != null) {
                        boolean refreshUI = false;
                        boolean isPlayingTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isPlayingTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            refreshUI = true;
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            refreshUI = true;
                        }
                        if (refreshUI) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19:
                {
                    // Deletes the row's cached file through the bound cache service, or by
                    // starting the cache service with a DELETE intent when it is not bound.
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(cacheItem.uri);
                            }
                            else {
                                Intent cache = new Intent("com.mivorio.dev673306.app704330.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cache.putExtra("com.mivorio.dev673306.app704330.extra.FROM_URI", cacheItem.uri);
                                startService(cache);
                            }
                        }
                    }
                    break;
                }

                default:
                {
                    result = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio224956_activity_title);

        // The controls layout is inflated into the stub. Passing -1 (View.NO_ID) as the inflated
        // id lets the inflated root keep the id from its own layout file.
        ViewStub stub = ((ViewStub) findViewById(R.id.music_controls));
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View layoutHolder = stub.inflate();
            if (layoutHolder == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control present in the layout is routed to onClick. The play and pause buttons are
        // kept in fields because updatePlayPauseButtons switches their visibility.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The list view is expected in the layout. Later code calls recyclerView.getAdapter()
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ColorResolver.resolve(this);
        }

        boolean gettingTrackInfo = false;

        // Restores the state written by onSaveInstanceState under the same keys. gettingTrackInfo
        // is true when an info fetch was pending or the info dialog was open.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingRefresh = false;

        // When the manager is neither loading nor expanding, an expandable playlist is requested
        // from its saved file at most a day old, or with age 0 when track info was in progress.
        // Otherwise the playlist is built from the resource arrays and shown at once.
        if (!Audio224956_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio224956_track_types, R.array.Audio224956_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved playlist unless it is older than a day
                long maxAgeMilliSecs = ONE_DAY_IN_MILLISECS;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMilliSecs = 0;
                }
                loadPlaylistFile(maxAgeMilliSecs);
            }
            else {
                // The builder gets the resource arrays, a storage key, automatic expansion and the
                // saved shuffle and repeat modes. The owner class name is set to this activity's
                // class.
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.storageKey = "Audio224956/playlist_704330_673306_224956";
                expander = expander.withResources(this, R.array.Audio224956_track_files, R.array.Audio224956_track_titles, R.array.Audio224956_track_descriptions, R.array.Audio224956_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshAdapter();
            }
        }
        else {
            // With the manager busy, its result arrives through playlistReceiver. A fresh start
            // only recomputes whether the refresh action is needed, and shows the spinner if an
            // expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio224956_track_types, R.array.Audio224956_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio224956_PlaylistManager.isExpanding(this)) {
                showRefreshIcon();
            }
        }

        // Enable volume buttons for this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adHolder);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the icon colors from the toolbar theme rather than from a
        // given color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;

        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo, so a closed dialog is not reopened
                // after recreation.
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;

            case DIALOG_LOADING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the loading dialog stops the fetch and forgets the item. It then
                // removes the dialog so that the next request builds and prepares a fresh one. If
                // no fetch is running, the cancel leaves this state alone.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);

                            metadataTask = null;
                            pendingItem = null;

                            Audio224956.this.removeDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                });
                return progress;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is pinned to the toolbar with its share icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists. A spinner that was requested
        // before this menu existed is started now that the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshIcon();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Cancels any info fetch and drops the service reference, so callbacks after destruction
        // find neither.
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {
            // With a track in the service, the share text is the "listening to" title plus the
            // item's remote uri. For example, title "Song" with a remote item gives the formatted
            // title text, a space, then the uri. Without a service track it falls back to
            // describing the playlist's current item.
            case R.id.share:
                handled = true;
                String body = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        body = getString(R.string.listening_to, title);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.hasRemoteUri()) {
                        if (body.length() > 0) {
                            body += " ";
                        }
                        body += ai.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        body = describeItem(playlist.getCurrentItem());
                    }
                }
                if (body.length() == 0) {
                    body = getString(R.string.listening_to, ColorResolver.resolveText(this, accentColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
                startActivity(sendIntent);
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // The list position and player state are stored before expansion starts, and the
            // spinner runs until the manager reports back.
            case R.id.refresh:
                handled = true;
                savePlaylistState();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // The shuffle choices leave handled false, so the base class also receives them after
            // the mode is applied.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat choices need a playlist. Without one they are passed to the base class
            // unapplied.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;


            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the first fully visible row and the player state, which refreshAdapter reads back
        // to restore the scroll position.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // A missing title still fills the title line, using the no-title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    }
                    else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View vHeading = trackInfoView.findViewById(R.id.artist_heading);
                View vLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.VISIBLE);
                    }
                    if (vLine != null) {
                        vLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.GONE);
                    }
                    if (vLine != null) {
                        vLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                vHeading = trackInfoView.findViewById(R.id.album_heading);
                vLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.VISIBLE);
                    }
                    if (vLine != null) {
                        vLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.GONE);
                    }
                    if (vLine != null) {
                        vLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                vHeading = trackInfoView.findViewById(R.id.year_heading);
                vLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.VISIBLE);
                    }
                    if (vLine != null) {
                        vLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.GONE);
                    }
                    if (vLine != null) {
                        vLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                vHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                vLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.VISIBLE);
                    }
                    if (vLine != null) {
                        vLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.GONE);
                    }
                    if (vLine != null) {
                        vLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                vHeading = trackInfoView.findViewById(R.id.description_heading);
                vLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.VISIBLE);
                    }
                    if (vLine != null) {
                        vLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The saved scroll is posted so it runs after the dialog lays out the
                        // description. Scrolling before layout would have no content height to
                        // move within.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if( scrollView!=null ) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.GONE);
                    }
                    if (vLine != null) {
                        vLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogId == DIALOG_LOADING_TRACK_INFO) {
            // The loading dialog starts the fetch when it is prepared. Live streams fetch stream
            // metadata unless their uri equals lastBadHtml, in which case they are shown without
            // it. Other items read tags from an asset or a local file.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (isNewMetadata(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask.ResultListener listener = new Audio224956ResultListener(this, item);
                        MetadataFetchTask radioTask = new MetadataFetchTask(listener);
                        metadataTask = radioTask;
                        radioTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingItem = item;
                    TrackInfoListener listener = new Audio224956TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        metadataTask = assetTask;
                        try {
                            String uri = item.uri;
                            // Assets are opened under the playlist's folder when it has one. For
                            // example, folder "music" and uri "a.mp3" give "music/a.mp3".
                            String directory = playlist != null ? playlist.folder : null;
                            if (directory != null && !"".equals(directory)) {
                                uri = directory + "/" + uri;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio224956TrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        LocalMetadataTask localTask = new LocalMetadataTask(listener);
                        metadataTask = localTask;
                        localTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // Nothing is pending, for example after a restore without an item, so the empty
                // progress dialog is dismissed and the "unable to get track info" toast shown.
                if (handler != null) {
                    handler.post(new Audio224956TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int resId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_off;
                }
                menuItem = subMenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int resId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case STORAGE_PERMISSION_REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case STORAGE_PERMISSION_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case STORAGE_PERMISSION_REQUEST_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When returning to an expandable playlist, the manager's stored status decides the step:
        // an expanded playlist is expanded again, and a saved one is reloaded if it is under a day
        // old.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio224956_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(ONE_DAY_IN_MILLISECS);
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
        // Set when the framework retains state across a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item goes in only when a fetch is running, which is how onCreate tells
        // whether to show the loading dialog again.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is open. Otherwise the last
        // stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates the
        // service if it is not already running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent svcIntent = new Intent("com.mivorio.dev673306.app704330.audio.action.START", null, this, AudioService.class);
            svcIntent.putExtra("com.mivorio.dev673306.app704330.extra.PLAYER_TYPE", 0);
            bindService(svcIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev673306.app704330.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev673306.app704330.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev673306.app704330.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev673306.app704330.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev673306.app704330.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev673306.app704330.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev673306.app704330.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev673306.app704330.Audio224956.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev673306.app704330.Audio224956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev673306.app704330.Audio224956.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev673306.app704330.Audio224956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev673306.app704330.Audio224956.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Uses whatever service reference is still held from an earlier bind. onServiceConnected
        // runs the same update once the new binding arrives.
        updatePlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, which would run a second write of the same file.
        if (playlistExpandable && !Audio224956_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cache scan reads the services, which are unbound just below, so it is cancelled
        // first.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The view references are dropped so that the next update looks them up again. A null
        // seekBar also ends the progress updater chain.
        titleView = null;
        seekBar = null;
        hideRefreshIcon();
    }

    @Override
    protected void onToolbarSwatchReady(int backIdx, int time) {
        if (backIdx != -1) {
            toolbarColor = backIdx;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(time);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onItemSelected(int row) {
        // Negative rows, such as a row without a position, are ignored.
        if (row >= 0) {
            playTrack(row);

            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onItemMenu(ContextMenu menu, int row) {
        if (playlist != null && playlist.isValidIndex(row)) {
            AudioItem item = playlist.getItem(row);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                menu.add(6, row, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Set up context menu for ringtone
            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(1, row, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, row, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, row, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, row, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    // ===========================================================
    // Methods
    // ===========================================================
    private boolean isNewMetadata(String sUri) {
        // True for any non-null uri other than the one stored in lastBadHtml. For example, with
        // lastBadHtml = "u1", "u2" gives true and "u1" gives false.
        return (sUri != null && !sUri.equals(lastBadHtml));
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings check, so writing counts as allowed.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasCellularRadio() {
        // A missing telephony service counts as a radio; only PHONE_TYPE_NONE makes this false.
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void requestWriteSettingsPermission(final int requestCode, final int pendingIndex) {

        pendingRequestCode = requestCode;
        pendingRingtoneType = pendingIndex;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch(i) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettings.setData(Uri.parse("package:com.mivorio.dev673306.app704330"));
                        startActivityForResult(writeSettings, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    }
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons, and it tells them apart by the button constant
        // it receives.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void requestStoragePermission(int requestCode, int pendingIndex) {
        // Records the request first because the rationale dialog reads it back from the field.
        // With storage permission already granted, the ringtone is set at once and the request is
        // cleared; otherwise the result comes back through onRequestPermissionsResult.
        pendingRequestCode = requestCode;
        pendingRingtoneType = pendingIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio224956.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            switch (requestCode) {
                case STORAGE_PERMISSION_REQUEST_RINGTONE:
                    setRingtoneForItem(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case STORAGE_PERMISSION_REQUEST_NOTIFICATION:
                    setRingtoneForItem(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case STORAGE_PERMISSION_REQUEST_ALARM:
                    setRingtoneForItem(pendingIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    private void showToast(String msg) {
        // Null or empty messages are ignored. Later messages replace the text of the single toast.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /** Return the shuffle mode saved in prefs, or the shuffle mode in effect, or sequential mode
    @return The shuffle mode the user chose for this activity
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Reads the saved mode name, defaulting to SEQUENTIAL. Only when no preferences object is
        // returned does it fall back to the playlist's mode, then the service's, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Switching to shuffle reshuffles this playlist. The service's playlist is reshuffled only
        // if its order differs from this one's or there is no local playlist, so an object shared
        // with the service is not shuffled twice.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !pl.hasSameOrder(playlist))) {
                pl.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // commit() writes the mode synchronously, so getShuffleMode sees it at once.
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_PLAYLIST_MODE, mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SEQUENTIAL is drawn in the selected color and SHUFFLE in the default color. Any other
        // value gets the sequential look.
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch(mode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    btn.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Mirrors getShuffleMode: the saved name defaults to OFF, and the playlist and service are
        // consulted only without a preferences object.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service and the playlist, then the icon and preferences are
        // updated, with an optional toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_REPEAT_MODE, mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF shows the repeat icon in the selected color, ONE_TRACK shows the repeat-one icon,
        // and ALL_TRACKS shows the repeat icon in the default color.
        ImageView btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            switch (mode) {
                case OFF:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    btn.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    btn.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void applyThemeColors(int foreColor) {
        // With -1 the default color comes from the toolbar theme's text color; if that theme
        // cannot be resolved, the previous value is kept. The selected color is the theme's
        // secondary text color, with the default color passed as its fallback.
        if (foreColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                defaultIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, toolbarTheme));
            }
        }
        else {
            defaultIconColor = foreColor;
        }
        selectedIconColor = defaultIconColor;

        int toolbarTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            selectedIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeAttributes(this, toolbarTheme), defaultIconColor);
        }

        // Play, pause, the skip buttons, the title and both times take the default color. The
        // shuffle and repeat indicators take the selected color, which the indicator updaters may
        // later change.
        ImageView btn = (ImageView) findViewById(R.id.play);
        if (btn != null) {
            btn.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txt = (TextView) findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(defaultIconColor);
        }

        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(defaultIconColor);
        }

        btn = (ImageView) findViewById(R.id.prev);
        if (btn != null) {
            btn.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.next);
        if (btn != null) {
            btn.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
        }

        txt = (TextView) findViewById(R.id.time_total);
        if (txt != null) {
            txt.setTextColor(defaultIconColor);
        }
    }

    /**
     * Set the status on the play and pause button.  If the service is in one of those
     * states, anyway.
     * @param playing If true and the service plays our playlist, the play button will be hidden
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing is requested and the service holds this
        // playlist. In every other case the play button shows.
        boolean servicePlaying = playing && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (servicePlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (servicePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Set head text
     * @param trackTitle New track title
     */
    private void setTrackTitle(String trackTitle) {
        // Every title change passes through here, so statusText always mirrors what was last set,
        // even when the view is missing.
        statusText = trackTitle;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Set current time text
     * @param currentTime New current time like "1:03"
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Set total time text
     * @param totalTime New total time like "25:22"
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void updatePlayerControls() {
        // The seek bar is looked up again on each call. While the service holds this playlist, the
        // bar is enabled and loaded with duration and position; otherwise it is disabled.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // playTrack nulls titleView, so a new track's title is written here on the
                    // next update.
                    if (titleView == null) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    // A position or duration of -1 is shown as 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    // Starts the one-second progress chain only while audio plays. The chain posts
                    // itself again until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the service, and only when it holds this playlist.
                        // Programmatic updates from broadcasts and the updater are ignored, so
                        // they do not feed back into seeking.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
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

    /** Forgets the fetch of the info shown next. */
    void clearTrackInfoRequest() {
        metadataTask = null;
        pendingItem = null;
    }

    /** New info is shown from its top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Drops the info dialog of the last track, so the next one is built afresh. */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Clears the request, then posts the dialog work to the handler so it runs on the handler's
     * thread whichever thread the listener calls from.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio224956.this.removeDialog(DIALOG_LOADING_TRACK_INFO);
                    // Without stream info only the item title is shown. With it, the stream name
                    // follows after a blank line. For example, "Show" and "Station" give "Show",
                    // two line separators, then "Station", and the status section lists online
                    // state, listeners and bitrate.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String delim = System.getProperty("line.separator");
                        if (info.getStreamName().length() > 0) {
                            trackInfoTitle = item.title + delim + delim + info.getStreamName();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + delim
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + delim
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + delim
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + delim
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Stream info has no artist, album or year, so those sections are cleared and
                    // hidden. The description comes from the item, and the view starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    Audio224956.this.showDialog(DIALOG_TRACK_INFO);
                    Audio224956.this.isNewMetadata(item.uri);
                }
            });
        }
    }

    private void refreshAdapter() {
        // The first call creates the adapter around this playlist; later calls swap the playlist
        // into it. The scroll position saved by savePlaylistState is restored either way.
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio224956));
            }
            else {
                PlaylistAdapter plAdapter = (PlaylistAdapter) adapter;
                if (plAdapter != null) {
                    plAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int initialIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(initialIndex);
                }
            }
            // A pending refresh starts track 0 only if the service is stopped, or paused on
            // another playlist.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean matchesCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchesCurrentPlaylist)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    private void playTrack(int track) {

        if (playlist != null) {
            // Save the new starting track in the playlist held by the adapter and by ourself
            playlist.setCurrentIndex(track);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            PlaylistAdapter plAdapter = (PlaylistAdapter) adapter;
            item = (AudioItem) plAdapter.getItem(track);
        }
        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svcIntent.putExtra("com.mivorio.dev673306.app704330.extra.TRACK_INDEX", track);
            startService(svcIntent);
            titleView = null;

            // Without a live binding, the play intent is also used to bind again; once connected,
            // the controls are refreshed there. Otherwise they are refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(svcIntent, playerConnection, 1);
            }
            else {
                updatePlayerControls();
            }
        }
    }

    /**
     * Hand the given playlist to the service. If the service holds a matching playlist, carry its
     * current track and player state over to the given one first.
     */
    private void syncPlaylists(Playlist playlist) {
        // Does nothing without a service or a playlist. A service playlist that is neither this
        // activity's object nor a match leaves the service untouched.
        if (audioService == null || playlist == null) {
            return;
        }
        Playlist servicePlayList = audioService.getPlaylist();
        if (servicePlayList != null) {
            Playlist.reset();
            if (!servicePlayList.isIdenticalTo(this.playlist)) {
                if (!servicePlayList.matches(playlist)) {
                    return;
                }
                // Keeps the service's index if it still points at the service's current item.
                // Otherwise the current item is looked up by item, then by uri. For example, if
                // the item sits at row 3 of the new list, row 3 becomes current; an index that is
                // still -1 changes nothing.
                int adapterTrack = servicePlayList.getCurrentIndex();
                if (adapterTrack == -1 || !AudioItem.isSameItem(servicePlayList.getItem(adapterTrack), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        adapterTrack = playlist.indexOf(item);
                        // Fall back on the uri if needed
                        if (adapterTrack == -1) {
                            adapterTrack = playlist.indexOfUri(item.uri);
                        }
                    }
                    else {
                        adapterTrack = -1;
                    }
                }
                if (playlist.isValidIndex(adapterTrack)) {
                    playlist.setCurrentIndex(adapterTrack);
                }
            }
            // The service's state is copied so the rows can mark the playing track before the
            // playlist is handed over.
            playlist.playerState = audioService.getState();
        }
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
    }

    /**
     * Returns true if the audio service exists and it has our playlist loaded
     * @return True or false, as described
     */
    private boolean isServicePlayingPlaylist() {
        if (audioService != null && playlist != null) {
            return (playlist.matches(audioService.getPlaylist()));
        }
        return false;
    }

    private void expandPlaylist() {
        // Puts a builder-made playlist with the saved modes in the manager's slot. The manager
        // gets the resource array ids and the file name, is asked to save after expanding, and
        // reports back through playlistReceiver while the spinner runs.
        Intent intent = new Intent("com.mivorio.dev673306.app704330.Audio224956.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio224956_PlaylistManager.class);

        Playlist.Builder expander = new Playlist.Builder(this);
        expander.storageKey = "Audio224956/playlist_704330_673306_224956";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist maybeExpanded = expander.build();
        Audio224956_PlaylistManager.setLoadedPlaylist(maybeExpanded);
        intent.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.FILES_RES_ID", R.array.Audio224956_track_files);
        intent.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio224956_track_titles);
        intent.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio224956_track_descriptions);
        intent.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio224956_track_types);
        intent.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshIcon();
    }

    private void loadPlaylistFile(long maxAgeMillis) {
        // The manager answers with a loaded or not-loaded broadcast. A file older than
        // maxAgeMillis is passed to the manager as the age limit.
        Intent intent = new Intent("com.mivorio.dev673306.app704330.Audio224956.PlaylistManager.action.LOAD", null, this, Audio224956_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Set the ringtone with the selected audio.
     * @param which Index of the list item whose URI should be used to set the ringtone
     * @param ringtoneType One of the TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM constants
     * @see RingtoneManager
     */
    private void setRingtoneForItem(int which, int ringtoneType) {
        // Needs mounted external storage. An invalid row gives the could-not-get-item toast, a
        // live stream is refused, and a phone ringtone requires a radio. The service gets the
        // item, the playlist folder and the type, and reports to SetRingtoneReceiver.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(which)) {
                    item = playlist.getItem(which);
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (item != null) {
                if (item.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // Set the ringtone
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev673306.app704330.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev673306.app704330.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev673306.app704330.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void savePlaylist() {
        // The manager reads the playlist from its static slot, so the slot is set before the SAVE
        // request starts.
        Intent intent = new Intent("com.mivorio.dev673306.app704330.Audio224956.PlaylistManager.action.SAVE", null, this, Audio224956_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio224956_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when no row is fully visible, so
            // refreshAdapter can scroll back. The player state name and current index are stored
            // with it.
            int currentTrack = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentTrack == -1) {
                currentTrack = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", currentTrack);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private String ringtoneTypeName(int what) {
        // Turns a RingtoneManager type into its display name for toasts. Every call here passes
        // one of the three handled types; any other value throws.
        String typeName;
        switch (what) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + what);
        }

        return typeName;
    }

    private static String analyticsEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void hideRefreshIcon() {
        // Also clears the pending flag, so a menu created later does not start a spinner that has
        // already been stopped.
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        startProgressPending = false;
    }

    private void showRefreshIcon() {
        // If the refresh item does not exist yet, the request is remembered and
        // onCreateOptionsMenu starts the spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            startProgressPending = false;
        }
        else {
            startProgressPending = true;
        }
    }

    // ===========================================================
    // Inner and Anonymous Classes
    // ===========================================================
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private String describeItem(AudioItem item) {

        String info = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasRemoteUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                info = title;
            }
            else {
                String sUri = item.uri;
                if (sUri != null && sUri.length() > 0) {
                    info = item.uri;
                }
                else {
                    info = "";
                }
            }
        }

        return getString(R.string.listening_to, info);
    }

    /**
     * Connect to the service controlling audio playback
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Because we are re-binding sometimes, make sure the controls reflect reality
            updatePlayerControls();
            // A paused service on connect means the screen was rebuilt during a pause, so blinking
            // starts again.
            if (audioService.getState() == AudioService.State.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            PlaylistAdapter plAdapter = (PlaylistAdapter) adapter;
                            if (plAdapter != null) {
                                plAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Points the cache service at this screen's cache file before scanning. A new sync task is
        // started on each connection, with its owner set before execute.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.switchCache(CACHE_FILENAME);
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio224956.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingStateHolder = null;
        }
    };
}
