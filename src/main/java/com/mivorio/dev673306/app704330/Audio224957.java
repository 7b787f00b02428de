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

/**
 * Acts as the click listener for the transport buttons and as the row-selection and row-menu
 * listener for the PlaylistAdapter built in refreshList.
 */
public class Audio224957 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemSelectListener, PlaylistAdapter.OnItemMenuListener
{
    /**
     * Always holds a PlaylistAdapter once refreshList has run; several methods cast getAdapter()
     * to that type or call notifyDataSetChanged on it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last non-default swatch colour from onToolbarSwatchReady, also painted onto the music
     * controls layout.
     */
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The activity's playlist. It stays null until it is built in onCreate or delivered by
     * PlaylistManagerReceiver. onServiceConnected may replace it with the service's own instance
     * when the two match.
     */
    private Playlist playlist;
    /**
     * -1 means not resolved yet; onCreate fills it once, and the share actions use it to build
     * fallback text.
     */
    int themeColor = -1;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Refresh action item; it is null before the menu is built or when needRefreshAction removed
     * it, and the spinner methods check for that.
     */
    private MenuItem    refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu starts the
     * spinner and the flag is saved across recreation.
     */
    private boolean     startProgressWhenActionReady;
    /**
     * Whether the refresh menu item is kept; it is only set true for playlists that go through the
     * playlist manager.
     */
    private boolean     needRefreshAction;
    /**
     * Set in onServiceConnected and cleared in onDestroy, so calls on it are guarded by null
     * checks.
     */
    private AudioService audioService;
    /**
     * -1 in both pending fields means no ringtone/notification/alarm request is waiting on a
     * permission prompt or the system settings screen.
     */
    private int            pendingRequestCode = -1;
    private int            pendingItemId = -1;
    /**
     * Read from preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioReceiver;
    /**
     * One Toast object is reused by showToast, so a new message replaces the shown one instead of
     * stacking.
     */
    private Toast       toast = null;
    private SeekBar    seekBar;
    /**
     * Both colours are replaced in applyTheme, which onCreate calls, before any indicator uses
     * them.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Created when the activity is constructed, so posted runnables run on the main thread; dialog
     * changes from background callbacks go through it.
     */
    private final Handler handler = new Handler();

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * serviceBound and serviceStarting together stop onStart and playTrackAt from binding twice;
     * onStop unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * When true, the next service connection or refreshList call starts track 0 and clears it;
     * onCreate resets it to false.
     */
    private boolean refreshPending;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheStore cacheStatus;
    /**
     * Background cache scan started on cache-service connection and cancelled in onStop.
     */
    private CacheStateTask   cacheTask;
    /**
     * Menu flags; onItemMenu adds the matching context items only when they are set, and
     * onContextItemSelected checks them again.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility phase of the blinking elapsed-time view, flipped on each titleBlinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * True when the playlist comes from the playlist manager service (load, expand, save) instead
     * of being built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Set while a non-configuration instance is being retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    private static boolean trackInfoEnabled = true;

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio224957_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the static checker with this activity and the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Class names of possible parent activities, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Reconciles the activity's playlist with the audio service as soon as the binding is
     * established.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceReference yields the running AudioService
            // instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused at bind time gets the blinking elapsed-time display
            // straight away, the same as a Paused broadcast would.
            if (audioService.getState() == AudioService.State.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            // Three outcomes: a non-empty service playlist that matches is adopted (both sides
            // then share one instance and the adapter shows it); an empty or missing service
            // playlist is replaced by the activity's; a non-empty playlist that does not match is
            // left alone on both sides.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every path in this activity that hands a playlist to the service also
                        // zeroes retryCount; auto-start is switched off here so binding alone does
                        // not begin playback.
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }
                // Starts the first track only after the service holds a playlist, which is why
                // this check comes after the reconciliation above.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // Indicators are drawn from the stored preference modes, not from whatever the service
            // reports.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binds the download cache and then checks its entries against the playlist in the background.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The service is pointed at this activity's cache file before the scan starts, so the
            // scan reads these entries and not another list's.
            cacheService.switchCache("Audio224957_cache.dat");
            cacheTask = new CacheStateTask();
            cacheTask.activity = Audio224957.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheStatus = null;
        }
    };

    /**
     * Background scanner for cache status.
     */
    final class CacheStateTask extends AsyncTask
    {
        /** Parent activity. */
        Audio224957 activity;
        
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean     itemsWereFixed = false;

            // With no playlist or no cache service nothing is touched and false is returned.
            if (activity.playlist != null && activity.cacheService != null) {
                // Both preferences are read once per scan, not per item.
                boolean keepUnusedCachedItems = CachePrefs.keepUnusedCachedItems();
                boolean downloadAutomatically = CachePrefs.shouldResumeQueued();
                
                if (activity.audioService != null) {
                    // The service's current item is only relevant when it plays this playlist;
                    // otherwise the placeholder from AudioItem.empty() is used for the comparisons
                    // below.
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem   serviceItem;
                    
                    if (samePlaylist) {
                        serviceItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        serviceItem = AudioItem.empty();
                    }
                    
                    itemsWereFixed = false;
                    int count = activity.playlist.size();
                    
                    // The loop checks isCancelled on every item, so onStop's cancel stops the scan
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem   item = activity.playlist.getItem(i);
                        
                        if (item != null) {
                            String  uri = item.uri;
                            boolean isServiceItem = item.matches(serviceItem);
                            
                            if (activity.cacheService.contains(uri)) {
                                CacheItem   cacheItem = activity.cacheService.getItem(uri);
                                
                                // A completed entry is reset when unused items are not kept, or
                                // when its file no longer exists. Example: keep=true with the file
                                // present stays completed; keep=true with the file deleted is
                                // reset; keep=false resets every completed entry.
                                if (cacheItem.completed && (!keepUnusedCachedItems || Audio224957.isCachedFile(activity, uri) == false)) {
                                    activity.cacheService.setCompleted(uri, false);
                                    itemsWereFixed = true;
                                }
                                CacheItem.DownloadStatus status = cacheItem.status;
                                
                                // Queued entries are restarted only for downloadable, non-live
                                // items, and only when the preference to resume queued downloads
                                // is set.
                                if (downloadAutomatically && status == CacheItem.DownloadStatus.QUEUED) {
                                    if (item.isDownloadable() && item.source.isLive() == false) {
                                        activity.cacheService.downloadFile(item.uri, false, false);
                                    }
                                }                                
                                else if (status == CacheItem.DownloadStatus.PLAYING || status == CacheItem.DownloadStatus.STREAMING) {
                                    if (samePlaylist == false || isServiceItem == false) {
                                        activity.cacheService.setStatus(uri, CacheItem.DownloadStatus.STOPPED);
                                        itemsWereFixed = true;
                                    }
                                }
                            }
                            // The service's current item then takes its status from the live
                            // player: STREAMING or PLAYING while playing, PAUSED while paused,
                            // otherwise unchanged.
                            if (samePlaylist && isServiceItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.DownloadStatus.STREAMING);
                                        itemsWereFixed = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.DownloadStatus.PLAYING);
                                        itemsWereFixed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.DownloadStatus.PAUSED);
                                    itemsWereFixed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    itemsWereFixed = false;
                    int count = activity.playlist.size();
                    
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem   item = activity.playlist.getItem(i);
                        
                        if (item != null) {
                            String  uri = item.uri;
                            
                            if (activity.cacheService.contains(uri)) {
                                CacheItem   cacheItem = activity.cacheService.getItem(uri);
                                
                                if (cacheItem.completed && (!keepUnusedCachedItems || Audio224957.isCachedFile(activity, uri) == false)) {
                                    activity.cacheService.setCompleted(uri, false);
                                    itemsWereFixed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(itemsWereFixed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the adapter is redrawn only when something changed and the task
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemsWereFixed = (Boolean) result;

            if (isCancelled() == false && itemsWereFixed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * service's path for it. It is called from the background scan.
     */
    private static boolean isCachedFile(Audio224957 activity, String uri) {
        return activity.cacheService != null && uri != null && uri.length() > 0
                && new File(activity.cacheService.getPath(uri)).exists();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies a sound request once external storage can be written. Without WRITE_EXTERNAL_STORAGE
     * (0 is PERMISSION_GRANTED) it shows a rationale dialog or asks directly, with the request
     * code carrying the sound type (1 ringtone, 2 notification, 3 alarm) to
     * onRequestPermissionsResult. With the permission granted it applies the sound at once and
     * clears the pending pair.
     */
    private void handleSetSoundRequest(int requestCode, int itemId) {
        // Stored first so the dialog callbacks and onRequestPermissionsResult, which run later,
        // can still see the request.
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // -1 is BUTTON_POSITIVE and -2 BUTTON_NEGATIVE; showConfirmDialog
                                // wires this one listener to both buttons.
                                switch (which) {
                                    case -2:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                    case -1:
                                        // Uses the field rather than the parameter because the
                                        // dialog answers after this method has returned.
                                        ActivityCompat.requestPermissions(Audio224957.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        }
        else {
            // Codes other than 1–3 do nothing, but the pending pair is still cleared below.
            switch (requestCode) {
                case 1:
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Explains why the app must write system settings and, on OK, opens the system screen for it.
     * The pending pair is kept so onActivityResult can resume the same request once the screen
     * closes.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            case -1: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package: URI names the app whose write-settings permission
                                // the screen edits.
                                intent.setData(Uri.parse("package:com.mivorio.dev673306.app704330"));
                                // Result is handled in onActivityResult with request code 50.
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Below API 23 (M) writing system settings needs no runtime grant, so true is returned there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none.
     * This gates the ringtone menu item and ringtone requests.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is younger than
     * maxAgeMillis. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent plmgrIntent = new Intent("com.mivorio.dev673306.app704330.Audio224957.PlaylistManager.action.LOAD", null, this, Audio224957_PlaylistManager.class);

        plmgrIntent.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.FILENAME", "Audio224957_playlist.json");
        plmgrIntent.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(plmgrIntent);
    }
    
    /**
     * Background fetch behind dialog 3; it is cancelled when that dialog is cancelled or the
     * activity is destroyed.
     */
    InfoLoadTask infoTask;

    /** Forgets the fetch of the info shown next. */
    static void clearTrackInfoRequest(Audio224957 activity) {
        activity.infoTask = null;
        activity.pendingInfoItem = null;
    }

    /** New info is shown from its top. */
    static void updateTrackInfoViews(Audio224957 activity) {
        activity.trackInfoScrollY = 0;
    }

    /** Drops the info dialog of the last track, so the next one is built afresh. */
    static void prepareTrackInfoDialog(Audio224957 activity) {
        activity.removeDialog(2);
    }

    /**
     * Fills the info fields from the item and the optional stream data, then shows dialog 2, whose
     * contents onPrepareDialog draws. All of it is posted to the handler so a background listener
     * can call this method; the waiting dialog 3 is removed first.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        // Clearing these marks the fetch as finished, so a later save no longer records an item to
        // fetch again.
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String title = "";

                    // Null and the shared empty instance (compared by identity) both mean no
                    // stream data: the title is the item title and the stream-status section stays
                    // hidden.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        title = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");

                        // Example: title "Song" with stream name "Radio X" becomes "Song", a blank
                        // line, then "Radio X", using the platform line separator.
                        if (info.getStreamName().length() > 0) {
                            title = item.title + newline + newline + info.getStreamName();
                        } else {
                            title = item.title;
                        }
                        // Five lines: online or offline, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, each joined by the line
                        // separator.
                        trackInfoShoutcast =
                                ((info.online != 0)
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                        + newline +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoTitle = title;
                    // Artist, album and year are blanked so onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException. It is used for the error toast texts.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;

        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Checks, in order, that external storage is mounted ("mounted" is Environment.MEDIA_MOUNTED),
     * that a playlist exists, that the index is valid, that the item is not live and that a
     * ringtone is only set on a device with a phone. It then passes the item, folder and type to
     * SetRingtoneService. Each failed check shows a long toast instead.
     */
    private void setRingtone(int position, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(Audio224957.this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev673306.app704330.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev673306.app704330.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev673306.app704330.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the "listening to" text. Example: title "A", album "B", no artist, author "C" and a
     * remote uri U gives "A (B, C) U". Without a title the uri alone is used, and with no item the
     * description is empty, but the listening_to format is still applied.
     */
    private String describeTrack(AudioItem item) {
        String  description = "";
        
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                description = item.title;
                
                String  album = item.album;
                String  artist = item.artist;
                String  author = item.author;
                
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAuthor = (author != null && author.length() > 0);
                
                // The parentheses are added only when at least one of album, artist or author is
                // present; the parts are joined by ", " in that order.
                if (hasAlbum || hasArtist || hasAuthor) {
                    description += " (";
                    if (hasAlbum)
                    {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasAuthor) {
                            description += ", " + author;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasAuthor) {
                            description += ", " + author;
                        }
                    } else if (hasAuthor) {
                        description += author;
                    }
                    description += ")";
                }
                // Only remote uris are appended; local or asset paths are left out when a title
                // exists.
                if (item.hasRemoteUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            }
            else {
                if (item.uri != null && item.uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Negative indices are ignored; any other index starts that track through playTrackAt.
     */
    @Override
    public void onItemSelected(int itemIndex) {
        if (itemIndex >= 0) {
            playTrackAt(itemIndex);
            Audio224957.buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu. The group id picks the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row index, which
     * onContextItemSelected reads back. An invalid index adds nothing at all.
     */
    @Override
    public void onItemMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem   item = playlist.getItem(itemIndex);
            
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry needs a real item, so it is added only inside this branch.
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                if (hasPhoneService()) {
                    menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Code 50 returns from the system write-settings screen. If writing is now allowed and a
     * request is still pending, it resumes through handleSetSoundRequest, which may then ask for
     * storage access. Otherwise the request is dropped. Every result also goes to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    handleSetSoundRequest(pendingRequestCode, pendingItemId);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Group id selects the action and item id is the playlist index; -1 or an unknown group is
     * passed to the base class. Groups 1–3 go through the write-settings check and then the
     * storage check; 4 shares; 6 fetches info; 11–19 play, pause, stop, rewind, download or delete
     * cached copies.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();

        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    // The enable flag is checked again in case it changed after the menu was
                    // built.
                    if (ringtoneMenuEnabled) {
                        // Write-settings access is settled first; the storage check follows in
                        // handleSetSoundRequest, directly or after onActivityResult.
                        if (canWriteSettings()) {
                            handleSetSoundRequest(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            handleSetSoundRequest(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            handleSetSoundRequest(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareMenuEnabled) {
                        Intent share = null;

                        if (playlist != null) {
                            AudioItem record = playlist.getItem(itemId);

                            if (record != null) {
                                // Same text as the share action in the options menu, built from
                                // the selected row instead of the playing track.
                                String title = describeTrack(record);

                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, ColorResolver.resolveText(this, themeColor));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                }
                // Records the item and shows the waiting dialog; onPrepareDialog for dialog 3 then
                // starts the fetch that fills dialog 2.
                case 6: {
                    if (playlist != null) {
                        AudioItem record = playlist.getItem(itemId);

                        if (record != null) {
                            record.source.isLive();
                            pendingInfoItem = record;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Only downloadable, non-live items are downloaded. A bound cache service is
                // called directly; otherwise a DOWNLOAD intent with AUTOPLAY true starts the
                // service. Group 12 below does the same with AUTOPLAY false.
                case 11: {
                    if (playlist != null) {
                        AudioItem   item2 = playlist.getItem(itemId);

                        if (item2 != null && item2.isDownloadable() && item2.source.isLive() == false) {
                            if (cacheService != null) {
                                cacheService.downloadFile(item2.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev673306.app704330.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                
                                intent.putExtra("com.mivorio.dev673306.app704330.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev673306.app704330.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            Audio224957.buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem   item2 = playlist.getItem(itemId);

                        if (item2 != null && item2.isDownloadable() && item2.source.isLive() == false) {
                            if (cacheService != null) {
                                cacheService.downloadFile(item2.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev673306.app704330.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                
                                intent.putExtra("com.mivorio.dev673306.app704330.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev673306.app704330.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs the bound service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem   item2 = playlist.getItem(itemId);

                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    playTrackAt(itemId);
                    Audio224957.buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrackAt(itemId);
                    Audio224957.buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop (17) apply only when the row is the current track of the playlist
                // the service holds; the action is sent as an intent to the service class.
                case 16: {
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        
                        startService(intent);
                    }
                    break;
                }
                // Rewinds the row. If it is the service's current track, playback seeks to 0 and
                // the cached progress is zeroed; otherwise only the cached progress is zeroed,
                // which needs the cache service. The local flag records whether anything changed,
                // so the list is redrawn only then.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean toast = false;

                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            toast = true;
                        } else if  (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            toast = true;
                        }
                        if (toast) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy directly, or through a DELETE intent when the cache
                // service is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem   item2 = playlist.getItem(itemId);

                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item2.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev673306.app704330.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                
                                intent.putExtra("com.mivorio.dev673306.app704330.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        else {
           handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; with lastBadHtml null any non-null
     * uri counts. Example: lastBadHtml "u1" and uri "u1" give false, so onPrepareDialog shows
     * empty stream info without fetching.
     */
    private boolean isNewHtml(String html)
    {
        boolean result = false;
        
        if (html != null && html.equals(lastBadHtml) == false) {
            result = true;
        }
        return result;
    }

    /**
     * Sets up the controls and list, restores saved dialog and menu state, and then chooses the
     * playlist source: wait for a busy manager, ask it to load a saved list, or build the list
     * from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio224957_activity_title);

        // The stub is replaced by the music_controls layout; an inflated id of -1 (View.NO_ID)
        // leaves the inflated root's own id in place.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons already found are kept; each lookup may fail on layouts without that control,
        // hence the null checks.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 is the not-yet-resolved marker set at declaration.
        if (themeColor == -1) {
            themeColor = ColorResolver.resolve(this);
        }
        boolean wasShowingTrackInfo = false;
        boolean wasGettingTrackInfo = false;

        // Restores what onSaveInstanceState wrote, under the same keys, including "LastBad7Html";
        // the saved status text is pushed straight back onto the title view.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            wasGettingTrackInfo = (pendingInfoItem != null);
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
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A recreated activity does not restart the first track on its own.
        refreshPending = false;
        // While the manager is busy, the list arrives later by broadcast. Only a fresh start
        // recomputes the flags, and the spinner is shown only for expanding, not for loading.
        if (Audio224957_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio224957_track_types, R.array.Audio224957_track_files);
            }
            if (Audio224957_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio224957_track_types, R.array.Audio224957_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // When a track-info dialog was showing or being fetched, the saved list is loaded
                // with a maximum age of 0 instead of 24 hours (86,400,000 ms).
                boolean needToReloadPlaylist = wasShowingTrackInfo || wasGettingTrackInfo;
                loadPlaylist(needToReloadPlaylist? 0L: 86400000L);
            }
            else {
                // A non-expandable playlist is built at once from the four resource arrays, with
                // the stored shuffle and repeat modes and this class as owner.
                Playlist.Builder expander = new Playlist.Builder(this);

                expander.storageKey = "Audio224957/playlist_704330_673306_224957";
                Playlist.Builder resourceExpander = expander.withResources(this, R.array.Audio224957_track_files, R.array.Audio224957_track_titles, R.array.Audio224957_track_descriptions, R.array.Audio224957_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyTheme take its colours from the toolbar theme.
        applyTheme(-1);
    }

    // Dialog 2 shows the track info, dialog 3 waits while it is fetched.
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {
            case 2:
                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear the flag, so a recreated activity does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait stops the fetch and removes the dialog so it is built afresh
                // next time; with no task running the dialog is simply dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the menu, then drops or promotes the share item and keeps the refresh item only
     * when needRefreshAction is set. A spinner requested before the menu existed is started here.
     * The three-argument base method finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible == false) {
                menu.removeItem(R.id.share);
        } else {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                // The share item is forced into the toolbar with its icon.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The fetch is cancelled with interruption allowed and the service reference dropped.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
    }

    /**
     * Handles the options menu. Shuffle items return false even after changing the mode, so the
     * base class still sees them; repeat items return false when there is no playlist. Anything
     * not handled falls through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved before re-expanding, so refreshList can scroll back
                // to it when the new list arrives.
                saveListPosition();
                expandPlaylist();
                Audio224957.buildEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop :
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                break;
            case R.id.share: {
                String title = "";

                // Prefers the track the service is playing. Example: title "Song" with a remote
                // uri U gives the listening_to text for "Song" followed by " U". The "no track"
                // placeholder is not used as a title.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getCurrentTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && nowPlaying.equals(getString(R.string.no_track)) == false) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem       currentItem = audioService.getCurrentItem();
                    
                    if (currentItem != null) {
                        if (currentItem.hasRemoteUri()) {
                            if (title.length() > 0) {
                                title += " ";
                            }
                            title += currentItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        title = describeTrack(playlist.getCurrentItem());
                    }
                // Falls back to the listening_to text built from the theme-colour resolver.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, ColorResolver.resolveText(this, themeColor));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(share);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
           default:
               handled = false;
               break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and playback cursor each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; each of the artist, album, year, stream-status
     * and description sections is shown only when its text is non-empty. Dialog 3 starts the fetch
     * for pendingInfoItem: live streams through MetadataFetchTask, assets through AssetInfoTask
     * and other items through LocalMetadataTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Without the flag or the view the dialog keeps whatever it showed before.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                
                if (titleText != null) {
                    // An empty title is replaced by the "no title" text rather than hidden like
                    // the other sections.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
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
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll is applied after the new text is laid out;
                            // before layout the ScrollView has nothing to scroll.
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
            }
        }
        else if(id == 3) {
            // Copied to a local because the failure path below clears the field before the posted
            // runnable uses the item.
            final AudioItem item = pendingInfoItem;

            if (item != null) {
                if (item.source.isLive()) {
                    // A live stream is only queried when its uri differs from lastBadHtml;
                    // otherwise info is shown at once without stream data.
                    if (isNewHtml(item.uri)) {
                        pendingInfoItem = item;
                        MetadataFetchTask.ResultListener listener = new Audio224957ResultListener(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        infoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingInfoItem = item;

                    TrackInfoListener listener = new Audio224957TrackInfoListener(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String filename = item.uri;

                            // No playlist is held yet when a restore re-prepares this dialog while
                            // the list still loads.
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                // Example: folder "tracks" and uri "a.mp3" open the asset
                                // "tracks/a.mp3"; with no folder the uri is used as is.
                                filename = playlist.folder + "/" + filename;
                            }
                            // openFd throws IOException for a missing asset or one stored
                            // compressed in the package.
                            AssetFileDescriptor builtInFile = getAssets().openFd(filename);

                            assetTask.execute(new AssetFileDescriptor[]{builtInFile});
                        } catch (IOException ex) {
                            // If the asset cannot be opened, a post replaces the waiting dialog
                            // with the playlist's own info. Removing it synchronously here would
                            // happen while it is still being prepared.
                            ex.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio224957TrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        // Items that are neither live nor assets are read by uri in the
                        // background.
                        LocalMetadataTask localTask = new LocalMetadataTask(listener);
                        infoTask = localTask;
                        localTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // With no pending item (for example after a restore with nothing to fetch), the
                // waiting dialog is closed and the "unable to get track info" toast shown.
                if (handler != null) {
                    handler.post(new Audio224957TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat radio items that match the stored modes; an unknown repeat
     * mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId;
                    
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                else {
                    itemId = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode  repeatMode = getRepeatMode();
                int itemId;
                    
                switch (repeatMode) {
                    case OFF: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }                        
                    default: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1–3 map to ringtone, notification and alarm; an empty grantResults, as when the
     * request is interrupted, counts as denied. Other codes go to the base class. The pending pair
     * is cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }
    /**
     * For manager-backed playlists, a return from the background re-expands if the last state was
     * EXPANDED or reloads the saved list (24-hour maximum age) if it was SAVED.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio224957_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that state is being retained across a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track-info and menu state that onCreate restores. The scroll offset is taken from
     * the live view only while the info dialog shows; otherwise no key is written and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // A non-null item means a fetch was running, so the recreated activity finds it again and
        // prepares dialog 3 anew.
        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with its START action and the cache service, and registers the
     * audio-state, ringtone and playlist-manager receivers. Each is registered only while its
     * field is null, and onStop unregisters and nulls it, so every start/stop pair registers once.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarting is set before binding so a second onStart, or playTrackAt, does not bind
        // again before the connection arrives.
        if (serviceBound == false && serviceStarting == false) {
            serviceStarting = true;

            Intent intent = new Intent("com.mivorio.dev673306.app704330.audio.action.START", null, this, AudioService.class);
            
            intent.putExtra("com.mivorio.dev673306.app704330.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheServiceBound == false) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev673306.app704330.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev673306.app704330.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev673306.app704330.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev673306.app704330.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev673306.app704330.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev673306.app704330.Audio224957.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev673306.app704330.Audio224957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev673306.app704330.Audio224957.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev673306.app704330.Audio224957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev673306.app704330.Audio224957.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Draws the seek bar from whatever service reference is held; a fresh connection redraws
        // it again.
        updateSeekBar();
    }

    /**
     * Saves a manager-backed playlist unless the manager is already saving or expanding, cancels
     * the cache scan, unbinds, unregisters and drops cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable) {
            if (Audio224957_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceStarting) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached title view makes updateSeekBar push the service's title again on the
        // next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * -1 means no swatch colour was found; in that case only the theme colours are reapplied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor)
    {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout mediaControlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (mediaControlsLayout != null) {
                mediaControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(themeColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * -1 takes the primary colour from the toolbar theme's text colour (kept unchanged if the
     * theme does not resolve); any other value is used as the primary colour. The accent is the
     * theme's secondary text colour, computed with the primary as reference. Play, pause, skip
     * buttons and time texts get the primary colour; the shuffle and repeat indicators get the
     * accent.
     */
    private void applyTheme(int techColor) {
        if (techColor == -1) {
            int theme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, theme));
            }
        }
        else {
            primaryColor = techColor;
        }
        // Accent starts as the primary colour so it is still set when the theme attribute does not
        // resolve.
        accentColor = primaryColor;
        int theme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeAttributes(this, theme), primaryColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);

        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackText = (TextView) findViewById(R.id.track_title);
        if (trackText != null) {
            trackText.setTextColor(primaryColor);
        }
        trackText = (TextView) findViewById(R.id.time_current);
        if (trackText != null) {
            trackText.setTextColor(primaryColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        trackText = (TextView) findViewById(R.id.time_total);
        if (trackText != null) {
            trackText.setTextColor(primaryColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * With the refresh item present, the call on it is made and the deferred request cleared.
     * Without it the request is recorded for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Always clears the deferred request, so a spinner asked for before the menu existed is not
     * started later.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist with the activity's stored modes, sync the service, redraw the list and indicators.
     * NOT_LOADED falls back to expanding from resources. An ERROR with status ERROR_EXPANDING only
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.mivorio.dev673306.app704330.Audio224957.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistPlayed = true;

                // Evaluated against the old playlist before it is replaced. && binds tighter than
                // ||, so the service keeps the new list only when it exists and holds no playlist
                // or one matching the old list. Example: with the service on another list,
                // playlistPlayed is false and applyPlaylist alone decides.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playlistPlayed = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio224957_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist carries the service's current track and player state over into
                    // the new list before handing it over.
                    applyPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded list is written back at once; expanded lists are saved by
                    // the manager because of SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (playlistPlayed) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev673306.app704330.Audio224957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev673306.app704330.Audio224957.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistPlayed = true;

                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playlistPlayed = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistFromIntent = Audio224957_PlaylistManager.getCurrentPlaylist();

                if (playlistFromIntent != null) {
                    playlist = playlistFromIntent;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistPlayed) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Runs even when the manager had no playlist, so the spinner never outlives the
                // expansion.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev673306.app704330.Audio224957.PlaylistManager.broadcast.ERROR".equals(action)) {
                String  statusString = intent.getStringExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.STATUS");
                
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a string that is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if (!"com.mivorio.dev673306.app704330.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev673306.app704330.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The playlist travels through the manager's static setCurrentPlaylist, which must be set
     * before the SAVE intent starts; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev673306.app704330.Audio224957.PlaylistManager.action.SAVE", null, this, Audio224957_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.FILENAME", "Audio224957_playlist.json");
        Audio224957_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty builder-made playlist carrying the storage key, stored modes
     * and owner, then passes the four resource array ids, file name and save-after flag. The
     * result returns as a PLAYLIST_EXPANDED broadcast, which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev673306.app704330.Audio224957.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio224957_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);

        expander.storageKey = "Audio224957/playlist_704330_673306_224957";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio224957_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.FILES_RES_ID", R.array.Audio224957_track_files);
        intent.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio224957_track_titles);
        intent.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio224957_track_descriptions);
        intent.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio224957_track_types);
        intent.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.FILENAME", "Audio224957_playlist.json");
        intent.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter once, then only swaps its playlist, and scrolls to the index saved by
     * saveListPosition (0 if none).
     */
    private void refreshList() {
        if (recyclerView != null) {
            PlaylistAdapter adapter;

            if (recyclerView.getAdapter() == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio224957);
                recyclerView.setAdapter(adapter);
            }
            else {
                adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh starts track 0 only when the service is stopped, or paused on a
            // different playlist (&& binds tighter than ||). Example: paused on this same playlist
            // leaves the position alone, but refreshPending is cleared either way.
            if (refreshPending && playlist != null && audioService != null) {
                boolean changeTracks = false;
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    changeTracks = true;
                }
                if (changeTracks) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only while the service is playing this
     * activity's playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingPlaylist = isPlaying && isPlayingPlaylist();
        
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sequential draws the shuffle icon in the accent colour; shuffle keeps the current drawable
     * and tints it with the primary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * Applies the mode to the activity's list, shuffling it for SHUFFLE, then to the service's
     * list, which is shuffled only when its order differs from the activity's list or there is no
     * activity list. The mode is stored under PLAYLIST_MODE, where getShuffleMode reads it, and a
     * non-empty message is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || servicePlaylist.hasSameOrder(playlist) == false) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(newMode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev673306.app704330.AudioActivity", MODE_PRIVATE);
        
        if (prefs != null) {
            SharedPreferences.Editor  editor = prefs.edit();
            
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so a later getShuffleMode in the same call chain
                // reads the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as default; valueOf throws for a stored name that is not
     * a ShuffleMode. The playlist, service and SEQUENTIAL fallbacks apply only when no preferences
     * object is returned.
     */
    private Playlist.ShuffleMode  getShuffleMode()
    {
        Playlist.ShuffleMode  shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev673306.app704330.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }
    
    /**
     * Same pattern as getShuffleMode, using REPEAT_MODE with OFF as default.
     */
    private Playlist.RepeatMode  getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev673306.app704330.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                }
                else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * OFF shows the repeat icon in the accent colour; ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the repeat icon, both in the primary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int newColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(newColor);
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * Unlike shuffle, the repeat mode goes to the service itself as well as to the activity's
     * list, and is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev673306.app704330.AudioActivity", MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor  editor = prefs.edit();
            
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Looks the seek bar up again each time, since onStop drops it. It stays disabled unless the
     * service is playing this playlist. Otherwise it takes the track's duration as maximum and its
     * position, with -1 shown as 0:00, and schedules progressUpdater one second later while
     * playing. User drags seek the service only while this playlist is playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is pushed only when the cached title view was dropped (after
                    // onStop or playTrackAt).
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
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
        }
    }

    private boolean isPlayingPlaylist() {
        // Playlists are compared with matches, not identity, so a reloaded copy of the list
        // still counts.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * One listener serves both OK and Cancel; callers tell them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The time views are looked up lazily and cached; a missing view makes the call a no-op.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * When the service already holds a playlist that is not the activity's old instance, the new
     * list must match it or nothing is handed over. The service's current track is then found in
     * the new list: its own index when that still points at its current item, otherwise the item's
     * position, otherwise its uri's position. Example: the service's index -1 and its item at
     * position 5 of the new list set the new index to 5. The player state is copied and the
     * service takes the new list.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            
            if (servicePlaylist != null) {
                Playlist.reset();
                if (servicePlaylist.isIdenticalTo(playlist) == false) {
                    if (servicePlaylist.matches(newPlaylist) == false) {
                        return;
                    }
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    
                    if (serviceIndex == -1 || AudioItem.isSameItem(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()) == false) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else {
                            serviceIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }
    
    /**
     * Moves the playlist cursor, then sends a play intent with the index only when the adapter has
     * an item there and a service is known. The title view is dropped so updateSeekBar pushes the
     * new title. When not bound, the same intent is used to bind.
     */
    private void playTrackAt(int position)
    {
        AudioItem    indexItem = null;

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        
        if (adapter != null) {
            indexItem = (AudioItem) adapter.getItem(position);
        }
        if (indexItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            
            intent.putExtra("com.mivorio.dev673306.app704330.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (serviceBound == false) {
                serviceStarting = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Empty or null messages are ignored; the reused toast swaps its text and shows again.
     */
    private void showToast(String message)
    {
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

    /**
     * Stores the first fully visible row (NO_POSITION, e.g. an empty list, becomes 0), plus the
     * player state and current track when a playlist exists.
     */
    private void saveListPosition()
    {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The text is also kept in statusText so it is saved and restored with the instance state.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Play hands the activity's playlist to the service and plays its current index (0 without a
     * playlist). Prev and next go to the service only while it plays this playlist; otherwise they
     * just move the local cursor and redraw the list. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then OFF again, each with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    
                    intent.putExtra("com.mivorio.dev673306.app704330.extra.TRACK_INDEX", (playlist != null)? playlist.getCurrentIndex(): 0);
                    intent.putExtra("com.mivorio.dev673306.app704330.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Audio224957.buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    
                    startService(intent);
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
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    
                    startService(intent);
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
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
    }

    /**
     * Reposts itself every 1000 ms while the service is playing; it stops once playback stops or
     * onStop drops the seek bar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist.
     * STATE_CHANGED updates title, buttons, blinking and progress for the new state and then
     * redraws the list. POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the
     * title; ERROR shows the message as title. TRACK_CHANGED falls through the last branch with no
     * effect.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev673306.app704330.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev673306.app704330.extra.STATE");

                    intent.getIntExtra("com.mivorio.dev673306.app704330.extra.PLAYER_TYPE", 0);
                    
                    // The state arrives as an enum name; valueOf throws for any other string.
                    switch (AudioService.State.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getCurrentTitle());
                            }
                            updatePlayPauseButtons(true);
                            // Stopping the blinker can leave the time view hidden, so it is made
                            // visible again.
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Clears the title after a stop unless it already shows the "no track"
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev673306.app704330.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev673306.app704330.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev673306.app704330.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.mivorio.dev673306.app704330.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the "no track" text. While stopped, new text is replaced
                    // by an empty title unless the shown title is already the "no track" text.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                    setTrackTitle(title);
                } else if (!"com.mivorio.dev673306.app704330.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev673306.app704330.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev673306.app704330.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Each tick flips the elapsed-time view between visible and invisible; it is started on pause
     * and stopped on prepare, play and stop.
     */
    private BlinkController   titleBlinker = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Inflated in onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Dialog 2's contents; all are saved in onSaveInstanceState and restored in onCreate so a
     * recreated dialog shows the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a fetch is waiting or running. It is saved as a parcelable so a recreated
     * activity prepares dialog 3 again.
     */
    AudioItem pendingInfoItem;
    /**
     * Uri compared in isNewHtml; volatile so a write from another thread is seen by the main
     * thread. Restored from the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    private String statusText;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
}
