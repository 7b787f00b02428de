/*
 * Runs a playlist screen for audio tracks. It builds the playlist from resource arrays, or gets it
 * from a playlist manager service through broadcasts, and shows it in a list. Play, pause, seek,
 * skip, shuffle and repeat commands go to a bound AudioService, and a bound AudioCacheService
 * holds each track's download state. Player broadcasts and a one-second progress poll keep the
 * seek bar, the time labels, the title and the play/pause buttons current. onStart binds both
 * services and registers the receivers, and onStop undoes all of it, so any code that uses a
 * service checks it for null. Context-menu actions set tones after permission checks, share,
 * download and open track-info dialogs.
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
import android.content.res.Resources;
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
import android.text.format.DateUtils;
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
 * One activity acts as click listener for the control bar and as item-select and item-menu
 * listener for the PlaylistAdapter it creates in refreshTrackList.
 */
public class Audio224945 extends MivorioActivity
  implements View.OnClickListener,
    PlaylistAdapter.OnItemSelectListener,
    PlaylistAdapter.OnItemMenuListener
{
  /**
   * Request codes 1 to 3 also serve as the pending-action tag. checkStoragePermission and
   * onRequestPermissionsResult map them to the ringtone, notification and alarm tone types.
   */
  private static final int SAVE_FILE_PERMISSION_REQUEST = 1;
  private static final int SAVE_FILE_NOTIFICATION_PERMISSION_REQUEST = 2;
  private static final int SAVE_FILE_ALARM_PERMISSION_REQUEST = 3;
  /**
   * Request code for the system write-settings screen. onActivityResult matches it and, if writing
   * is now allowed, resumes the stored tone request.
   */
  private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
  /**
   * Returned by getActivityTypeForAnalytics as this screen's type.
   */
  private static final String EVENT_TOPIC = "Audio";

  /**
   * Ids for the Activity dialog mechanism. DIALOG_GETTING_INFO shows a spinner while metadata is
   * fetched, then showTrackInfo replaces it with DIALOG_INFO.
   */
  static final int DIALOG_INFO = 2;
  static final int DIALOG_GETTING_INFO = 3;

  //
  // Context menu groups
  //
  private static final int MENU_GROUP_SET_RINGTONE = 1;
  /**
   * The group id of a context-menu item selects the action in onContextItemSelected, and the item
   * id carries the playlist position the menu was opened on.
   */
  private static final int MENU_GROUP_SET_NOTIFICATION = 2;
  private static final int MENU_GROUP_SET_ALARM = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_INFO = 6;
  private static final int MENU_GROUP_DOWNLOAD_AND_LISTEN_HERE = 11;
  private static final int MENU_GROUP_DOWNLOAD = 12;
  private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
  private static final int MENU_GROUP_LISTEN_HERE = 14;
  private static final int MENU_GROUP_LOAD_AND_PLAY = 15;
  private static final int MENU_GROUP_LOAD_AND_PAUSE = 16;
  private static final int MENU_GROUP_LOAD_AND_STOP = 17;
  private static final int MENU_GROUP_LOAD_AND_SEEK_TO_START = 18;
  private static final int MENU_GROUP_DELETE = 19;

  /**
   * These hooks are read by the MivorioActivity base class and return fixed answers for this
   * screen.
   */
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * The title comes from a string resource, so it follows the device language.
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio224945_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return EVENT_TOPIC;
  }

  private static final String ANALYTICS_ACTIVITY_TYPE = "Audio";

  /**
   * Lowercases ANALYTICS_ACTIVITY_TYPE and adds a suffix, so "Audio" gives "audio_event".
   */
  private static String getEventName() {
    return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
  }

  /**
   * Static fields are shared by every instance of this activity, so they outlive recreation on
   * rotation.
   */
  private static boolean firstLaunch = true;
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  @Override
  protected boolean isParentReachable() {
    // Reachability is asked of the shared checker with the fixed key "material".
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Parent class names come from a string-array resource, not from code.
    Resources res = getResources();
    return res.getStringArray(R.array.activity_000_classes);
  }
  /**
   * Delay between seek bar progress updates
   */
  private static final long PROGRESS_INTERVAL = 1000L;

  /**
   * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
   */
  private boolean retainingInstance;

  //
  // Info Dialog
  //
  boolean showingTrackInfo;
  /**
   * Inflated in onCreateDialog for DIALOG_INFO. onPrepareDialog fills it and onSaveInstanceState
   * reads its scroll offset from it.
   */
  private View trackInfoView;
  /**
   * The trackInfo strings are set by showTrackInfo and kept in the saved state. onPrepareDialog
   * renders them, and a null or empty value hides that row of the dialog.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The scroll offset of the info dialog. It is saved while the dialog shows and posted back to
   * the ScrollView after layout, and it resets to 0 for new info.
   */
  int trackInfoScrollY;
  /**
   * The item whose info is being fetched. A non-null value in the restored state marks a fetch cut
   * off by recreation. It is cleared when the result arrives, on cancel and in onDestroy.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The running info fetch. Cancelling the spinner dialog or destroying the activity cancels it.
   */
  InfoLoadTask trackInfoTask;
  /**
   * Compared with a live item's uri by isDifferentFromLastHtml. When they are equal, the stream
   * fetch is skipped and empty stream info is shown. Being volatile, a write from another thread
   * is visible here.
   */
  volatile String lastBadHtml;

  /**
   * True when the track resources say the playlist can be expanded. The list then comes from the
   * manager service, is saved in onStop and is reloaded or re-expanded in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. It is kept in the saved state.
   */
  private boolean needRefreshAction;
  /**
   * Records a spinner start requested before the refresh menu item existed. onCreateOptionsMenu
   * acts on it once the item is there.
   */
  private boolean progressStartPending;
  /**
   * While set, the next playlist refresh or service connection starts track 0 and then clears the
   * flag.
   */
  private boolean refreshPending;
  /**
   * Null until the options menu is built, and also when the refresh item was removed.
   */
  private MenuItem refreshMenuItem;

  //
  // UI
  //
  protected RecyclerView recyclerView;
  /**
   * Used to save the first fully visible row in savePlaylistState and to scroll back to it in
   * refreshTrackList.
   */
  protected LinearLayoutManager layoutManager;
  /**
   * The views are looked up lazily by the setters. onStop nulls seekBar and trackTitleView so that
   * they are looked up again after a restart.
   */
  private SeekBar seekBar;
  private TextView totalTimeView;
  private TextView currentTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView trackTitleView;
  /**
   * The last text passed to setTrackTitle, even when no view took it. It is compared with the
   * no_track string and kept in the saved state.
   */
  private String statusText;

  //
  // Playlist
  //
  private Playlist playlist;

  /**
   * Dropped when the cache service disconnects.
   */
  private CacheStore pendingLoader;

  //
  // Pending requests for external storage/settings permission
  //
  private int pendingRequestCode = -1;
  /**
   * Together with pendingRequestCode, holds the tone request (1 to 3) and the playlist position
   * across permission dialogs and the settings screen. A value of -1 in both means nothing is
   * pending, and every grant, decline, cancel or completion resets them.
   */
  private int pendingRequestArg = -1;

  /**
   * Re-read from preferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * The audio service
   */
  private AudioService audioService;

  /**
   * Observes state changes of the audio service.
   */
  private AudioServiceReceiver audioServiceReceiver;

  /**
   * Listens for ringtone set results.
   */
  private SetRingtoneReceiver ringtoneReceiver;

  /**
   * Listens for playlist manager results.
   */
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Task used to sync currently active cached item with playlist.
   */
  private CacheSyncTask cacheSyncTask;

  //
  // Toast, in case we have to reuse it
  //
  private Toast toast = null;

  /**
   * Flag indicating if we are supposed to have an audio service
   */
  private boolean serviceBound = false;

  /**
   * Flag indicating if we are in the process of binding to an audio service
   */
  private boolean serviceBinding = false;

  /**
   * Each flag controls both whether onItemMenu adds the entry and whether onContextItemSelected
   * acts on it.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * True pins the share action to the toolbar with an icon, and false removes it from the options
   * menu.
   */
  private boolean showShareAction = true;
  /**
   * -1 means not yet resolved. onCreate resolves it once, and the share fallback text uses it.
   */
  int themeColor = -1;
  /**
   * Both colors are overwritten by applyThemeColors from onCreate onward. Play, pause, times and
   * active indicators use the primary color, and inactive indicators use the secondary one.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * Kept from onToolbarSwatchReady and painted behind the control bar.
   */
  private int toolbarSwatchColor;
  private int lastRotation = -1;

  /**
   * Flipped on each blinker tick, so the current-time label alternates between visible and
   * invisible.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity on the main thread, so Runnables posted here from fetch callbacks
   * can touch views.
   */
  private final Handler handler = new Handler();

  /**
   * The audio service connection
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    // Called when the player binds. It records the service, sets up the seek bar, then makes the
    // service and this screen share one playlist, and finally redraws the mode indicators from
    // preferences.
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder carries a reference to the service, which is read once and kept until
      // onDestroy.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      // serviceBinding stays set as well. onStop unbinds when either flag is set.
      serviceBound = true;
      /*
       * Set up seekbar
       */
      updateSeekBar();
      // Restarts the time blink for a service that was already paused when this screen attached.
      if (audioService.getState() == AudioService.State.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }
      //
      // Make sure service has the same playlist we have loaded
      //
      if (null != playlist && null != audioService) {
        Playlist audioPlaylist = audioService.getPlaylist();
        // Both a null list and a list of size 0 count as empty.
        if (null == audioPlaylist || 0 == audioPlaylist.size()) {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setAutoStart(false);
        } else {
          if (playlist.matches(audioPlaylist)) {
            // From here on, both sides hold the same object, and the adapter is switched to it so
            // its rows follow the service.
            playlist = audioPlaylist;
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
              adapter.setPlaylist(audioPlaylist);
            }
          }
        }
        // A refresh that finished before the service bound still starts track 0 now.
        if (refreshPending) {
          playTrackAt(0);
          refreshPending = false;
        }
      }
      // Update interaction mode from playlist
      Playlist.ShuffleMode shuffleMode = loadShuffleMode();
      updateShuffleIndicator(shuffleMode);
      Playlist.RepeatMode repeatMode = loadRepeatMode();
      updateRepeatIndicator(repeatMode);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag drops. audioService keeps its last reference until onDestroy clears it.
      serviceBound = false;
    }
  };

  private boolean cacheServiceBound;
  private AudioCacheService cacheService;

  /**
   * The audio cache service connection
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    // Each connect points the service at this screen's own cache file, then starts a fresh
    // CacheSyncTask, which onStop cancels.
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheServiceBound = true;
      cacheService.switchCache("Audio224945_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio224945.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // A lost cache connection also drops pendingLoader.
      cacheServiceBound = false;
      pendingLoader = null;
    }
  };

  /*
   * Brings the cache state of the playlist's items in line with the player.
   */
  final class CacheSyncTask
    extends AsyncTask<Void, Void, Boolean>
  {
    /**
     * Set before execute(). doInBackground reads the activity's playlist and services through this
     * field from the worker thread.
     */
    Audio224945 activity;

    @Override
    protected Boolean doInBackground(Void... params) {
      boolean updated;
      // Without both a playlist and a cache service nothing is checked, and the result false skips
      // the redraw.
      if (activity.playlist != null && activity.cacheService != null) {
        // With verifyCachedFiles false, the test !(false && ...) is true, so every completed item
        // loses its flag. With it true, only items whose file is missing lose it. For example,
        // true with the file present leaves the flag alone.
        boolean verifyCachedFiles = CachePrefs.keepUnusedCachedItems();
        // When resuming is enabled, items left in QUEUED status have their download started again.
        boolean resume = CachePrefs.shouldResumeQueued();
        if (activity.audioService != null) {
          // For a playlist that is not the service's, items are compared with AudioItem.empty()
          // instead of the service's current item, so no item counts as active.
          boolean isActivePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
          AudioItem currentItem = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          final int playlistSize = activity.playlist.size();
          updated = false;
          // The loop also ends when the task is cancelled, which onStop does.
          for (int i = 0; i < playlistSize && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (null != item) {
              String uri = item.uri;
              boolean isActiveItem = item.matches(currentItem);
              if (activity.cacheService.contains(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                //
                // A completed item loses its flag unless its file is verified to be there.
                //
                if (cacheItem.completed && !(verifyCachedFiles && activity.isCachedFileAvailable(uri))) {
                  activity.cacheService.setCompleted(uri, false);
                  updated = true;
                }
                CacheItem.DownloadStatus status = cacheItem.status;
                // A QUEUED item is never PLAYING or STREAMING, so the else-if below only sees
                // items in other states.
                if (resume && status == CacheItem.DownloadStatus.QUEUED) {
                  if (item.isDownloadable() && !item.source.isLive()) {
                    // Uses the same arguments as the plain download menu action, which does not
                    // start playback afterwards.
                    activity.cacheService.downloadFile(item.uri, false, false);
                  }
                } else if ((status == CacheItem.DownloadStatus.PLAYING || status == CacheItem.DownloadStatus.STREAMING)
                  && (!isActivePlaylist || !isActiveItem)) {
                  activity.cacheService.setStatus(uri, CacheItem.DownloadStatus.STOPPED);
                  updated = true;
                }
              }
              // The active item's status is taken from the live player even when the cache has no
              // record of it. A stopped player leaves the status untouched.
              if (isActivePlaylist && isActiveItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(uri, CacheItem.DownloadStatus.STREAMING);
                    updated = true;
                  } else {
                    activity.cacheService.setStatus(uri, CacheItem.DownloadStatus.PLAYING);
                    updated = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(uri, CacheItem.DownloadStatus.PAUSED);
                  updated = true;
                }
              }
            }
          }
        } else {
          // Without a bound player, only the completed flag is checked, since no item can be
          // active.
          final int playlistSize = activity.playlist.size();
          updated = false;
          for (int i = 0; i < playlistSize && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (null != item) {
              String uri = item.uri;
              if (activity.cacheService.contains(uri)
                && activity.cacheService.getItem(uri).completed
                && !(verifyCachedFiles && activity.isCachedFileAvailable(uri))) {
                activity.cacheService.setCompleted(uri, false);
                updated = true;
              }
            }
          }
        }
      } else {
        updated = false;
      }
      return new Boolean(updated);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // A cancelled task does nothing, and the list is only redrawn when some status changed.
      if (!isCancelled()) {
        if (result && null != activity.recyclerView) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (null != adapter) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /*
   * Receives the player's broadcasts.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    /**
     * Every broadcast is ignored unless this screen's playlist is the one the service plays, so
     * playback started elsewhere does not move this UI.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlayingCurrentPlaylist()) {
        if ("com.mivorio.dev673306.app704330.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("com.mivorio.dev673306.app704330.extra.STATE");
          intent.getIntExtra("com.mivorio.dev673306.app704330.extra.PLAYER_TYPE", 0);
          // valueOf throws if the state extra is missing or names no State, so the service
          // must always send a valid name.
          AudioService.State state = AudioService.State.valueOf(stateName);
          // Preparing shows the pause button early. It also stops the blink and forces the time
          // label visible, since a pause may have left it hidden, and resets the time to 0.
          switch (state) {
            case Preparing:
              if (null != audioService) {
                setTrackTitle(audioService.getCurrentTitle());
              }
              updatePlayPauseButtons(true);
              if (null != blinker) {
                if (currentTimeView != null) {
                  blinker.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
                }
              }
              if (null != seekBar) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              break;
            case Stopped:
              // The seek bar is looked up again here because onStop nulls it.
              if (null == seekBar) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (null != seekBar) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);
              if (null != blinker) {
                if (currentTimeView != null) {
                  blinker.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
                }
              }
              // After a stop, the title is blanked, except when it already shows the no_track
              // text. For example, a track title is cleared, while "no track" stays.
              if (null != statusText) {
                if (!statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle("");
                }
              }
              break;
            case Playing:
              // updateSeekBar also restarts the one-second progress poll.
              updateSeekBar();
              updatePlayPauseButtons(true);
              if (null != blinker) {
                if (currentTimeView != null) {
                  blinker.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
                }
              }
              break;
            // Paused shows the play button and starts blinking the current time.
            case Paused:
              updatePlayPauseButtons(false);
              if (null != blinker) {
                blinker.start();
              }
              break;
            default:
              break;
          }
          // This should update the indicator overlay
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (null != adapter) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.mivorio.dev673306.app704330.broadcast.POSITION_CHANGED".equals(action)) {
          if (null != seekBar) {
            // The position extra uses the same unit as the seek bar's max, which updateSeekBar
            // sets from getDuration. It defaults to 0.
            int progress = intent.getIntExtra("com.mivorio.dev673306.app704330.extra.SEEK_POSITION", 0);
            seekBar.setProgress(progress);
            setCurrentTimeText(TimeFormatter.format(progress));
          }
        } else if ("com.mivorio.dev673306.app704330.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlayingText = intent.getStringExtra("com.mivorio.dev673306.app704330.extra.NOW_PLAYING_TEXT");
          // Empty text becomes the no_track string. Non-empty text that arrives while the player
          // is stopped and the title is not no_track is blanked instead, matching the Stopped case
          // above.
          if (null == nowPlayingText || 0 == nowPlayingText.length()) {
            nowPlayingText = getString(R.string.no_track);
          } else if (null != audioService
            && AudioService.State.Stopped == audioService.getState()
            && null != statusText
            && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
          setTrackTitle(nowPlayingText);
        } else if ("com.mivorio.dev673306.app704330.broadcast.TRACK_CHANGED".equals(action)) {
        } else if ("com.mivorio.dev673306.app704330.broadcast.ERROR".equals(action)) {
          // An error message replaces the track title. A broadcast without a message changes
          // nothing.
          String error = intent.getStringExtra("com.mivorio.dev673306.app704330.extra.ERROR_MESSAGE");
          if (null != error) {
            setTrackTitle(error);
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Receives results from the playlist manager service for this screen's playlist file and swaps
   * the loaded list into the screen and the player.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev673306.app704330.Audio224945.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Must be computed before playlist is replaced below. It is true when the service has no
        // list or has one matching the list shown before loading.
        boolean assumeSamePlaylist = null != audioService
          && (null == audioService.getPlaylist() || audioService.getPlaylist().matches(playlist));
        // Shuffle and repeat modes from preferences override whatever the loaded file held.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        Playlist loadedPlaylist = Audio224945_PlaylistManager.getPlaylist();
        if (null != loadedPlaylist) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // syncServicePlaylist returns without a hand-over when the service's list differs from
          // the loaded one. The assumeSamePlaylist step below still hands it over when the
          // service's list matched the one shown before.
          syncServicePlaylist(playlist);
          refreshTrackList();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());
          // Saves the list so the modes taken from preferences are stored with it.
          savePlaylist();
          if (assumeSamePlaylist) {
            // Keep existing playlist object for the service
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
          updateSeekBar();
          if (null != audioService && isPlayingCurrentPlaylist()) {
            if (audioService.getState() == AudioService.State.Paused) {
              //
              // Update player UI
              //
              if (null != blinker) {
                blinker.start();
              }
            }
          }
        }
      } else if ("com.mivorio.dev673306.app704330.Audio224945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A failed load falls back to expanding the playlist from the track resources.
        expandPlaylist();
      } else if ("com.mivorio.dev673306.app704330.Audio224945.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same swap as PLAYLIST_LOADED, without saving here, since expandPlaylist asks the manager
        // to save after expanding. The spinner stops even when no list arrived.
        boolean assumeSamePlaylist = null != audioService
          && (null == audioService.getPlaylist() || audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        Playlist loadedPlaylist = Audio224945_PlaylistManager.getPlaylist();
        if (null != loadedPlaylist) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshTrackList();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());
          if (assumeSamePlaylist) {
            // Keep existing playlist object for the service
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }
        stopRefreshSpinner();
      } else if ("com.mivorio.dev673306.app704330.Audio224945.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev673306.app704330.Audio224945.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra names a PlaylistStatus constant, and valueOf throws on any other text.
        // Only ERROR_EXPANDING has an effect, which is stopping the spinner.
        String status = intent.getStringExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.STATUS");
        if (null != status) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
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

  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev673306.app704330.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev673306.app704330.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Hands the loaded playlist to the service, keeping the service's
   * current track where the playlists match.
   */
  private void syncServicePlaylist(Playlist loadedPlaylist) {
    // Nothing happens without both a service and a list. A service with no list simply receives
    // the loaded one.
    if (null != audioService && null != loadedPlaylist) {
      Playlist currentPlaylist = audioService.getPlaylist();
      if (null != currentPlaylist) {
        Playlist.reset();
        //
        // Grab the best current index possible.
        //
        if (!currentPlaylist.isIdenticalTo(playlist)) {
          // A service playing a different list keeps it, and the loaded list is not handed over.
          if (!currentPlaylist.matches(loadedPlaylist)) {
            return;
          }
          // The service's index is kept when it points at the service's current item. Otherwise
          // that item is looked up in the loaded list, first as an item and then by uri. For
          // example, a stale index 3 with the current track found at 5 gives 5.
          int index = currentPlaylist.getCurrentIndex();
          if (-1 == index || !AudioItem.isSameItem(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (null != item) {
              index = loadedPlaylist.indexOf(item);
              if (-1 == index) {
                index = loadedPlaylist.indexOfUri(item.uri);
              }
            } else {
              index = -1;
            }
          }
          // isValidIndex rejects the -1 "not found" result, so an item that is not found leaves the
          // loaded list's own current index in place.
          if (loadedPlaylist.isValidIndex(index)) {
            loadedPlaylist.setCurrentIndex(index);
          }
        }
        // The loaded list takes over the player's state, so rows and saved state show playing or
        // paused correctly.
        loadedPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(loadedPlaylist);
      // retryCount is reset on every hand-over of a list.
      audioService.retryCount = 0;
    }
  }

  /**
   * Shows the pause button only when a pause is wanted and this screen's playlist is the active
   * one. Otherwise play shows. Each button is looked up lazily and skipped if absent.
   */
  private void updatePlayPauseButtons(boolean showPause) {
    boolean actionPauses = showPause && isPlayingCurrentPlaylist();
    if (null == playButton) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (null != playButton) {
      if (actionPauses) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (null == pauseButton) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (null != pauseButton) {
      if (actionPauses) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Whether the cached file for the given uri exists.
   */
  private boolean isCachedFileAvailable(String uri) {
    // The checks run in order, so a missing service or a null or empty uri gives false without
    // touching the file system.
    return null != cacheService && null != uri && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
  }

  private boolean isDifferentFromLastHtml(String uri) {
    // A null uri gives false. While lastBadHtml is null, any non-null uri counts as different.
    boolean result = null != uri && !uri.equals(lastBadHtml);
    return result;
  }
  /**
   * Builds the "listening to" text for an item.
   */
  private String buildNowPlayingText(AudioItem item) {
    // A null item or an untitled item without a uri still goes through the listening_to format,
    // with empty text.
    String text = "";
    if (null != item) {
      String title = item.title;
      // An untitled item is described by its uri alone, and the remote-uri suffix below is not
      // added a second time.
      if (null == title || 0 == title.length()) {
        String uri = item.uri;
        if (null != uri && uri.length() > 0) {
          text = item.uri;
        }
      } else {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = null != artist && artist.length() > 0;
        boolean hasAlbum = null != album && album.length() > 0;
        boolean hasYear = null != year && year.length() > 0;
        text = title;
        // Present fields go in parentheses, separated by commas. For example, title "Song" with
        // artist "A" and year "1999" but no album gives "Song (A, 1999)". An item with a remote
        // uri then gets " " plus the uri.
        if (hasArtist || hasAlbum || hasYear) {
          text += " (";
          if (hasArtist) {
            text += artist;
            if (hasAlbum) {
              text += ", " + album;
            }
            if (hasYear) {
              text += ", " + year;
            }
          } else if (hasAlbum) {
            text += album;
            if (hasYear) {
              text += ", " + year;
            }
          } else if (hasYear) {
            text += year;
          }
          text += ")";
        }
        if (item.hasRemoteUri()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += item.uri;
        }
      }
    }
    text = getString(R.string.listening_to, text);
    return text;
  }

  /**
   * The list is handed over through the manager's static setter before the service starts, so the
   * SAVE action finds it. The manager writes it to the same file name that LOAD and EXPAND use.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev673306.app704330.Audio224945.PlaylistManager.action.SAVE",
      null, this, Audio224945_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.FILENAME", "Audio224945_playlist.json");
    Audio224945_PlaylistManager.setPlaylist(playlist);
    startService(intent);
  }

  private void savePlaylistState() {
    // When no row is fully visible, findFirstCompletelyVisibleItemPosition returns -1, so 0 is
    // stored. Nothing is written before the layout manager exists.
    int firstVisibleIndex = 0;
    if (null != layoutManager) {
      int lastVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (lastVisibleIndex != -1) {
        firstVisibleIndex = lastVisibleIndex;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (null != prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        if (null != editor) {
          editor.putInt("listIndex", firstVisibleIndex);
          if (null != playlist) {
            // Stores the state by enum name and the current index, which may be -1.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the values are on disk before the activity goes
          // further into the background.
          editor.commit();
        }
      }
    }
  }

  /**
   * Reads the repeat mode stored by setRepeatMode, with OFF as the default. valueOf throws on a
   * name that matches no constant, so the fallback chain below runs only when the preferences
   * object is null.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode result = null;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev673306.app704330.AudioActivity", MODE_PRIVATE);
    if (null != prefs) {
      String name = prefs.getString(PREFERENCE_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
      result = Playlist.RepeatMode.valueOf(name);
    }
    if (null == result) {
      if (null != playlist) {
        result = playlist.repeatMode;
      } else if (null != audioService) {
        result = audioService.getRepeatMode();
      } else {
        result = Playlist.RepeatMode.OFF;
      }
    }
    return result;
  }

  /**
   * Applies the mode to the service and the local list, redraws the indicator and stores it. A
   * null or empty message, as the options-menu path passes, skips the toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
    if (null != audioService) {
      audioService.setRepeatMode(mode);
    }
    if (null != playlist) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    //
    // Save repeat mode
    //
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev673306.app704330.AudioActivity", MODE_PRIVATE);
    if (null != prefs) {
      SharedPreferences.Editor editor = prefs.edit();
      if (null != editor) {
        editor.putString(PREFERENCE_REPEAT_MODE, mode.name());
        editor.commit();
      }
    }
    if (null != toastMessage && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Same scheme as loadRepeatMode: SEQUENTIAL is the default, and the fallbacks are reached only
   * without a preferences object.
   */
  private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode result = null;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev673306.app704330.AudioActivity", MODE_PRIVATE);
    if (null != prefs) {
      String name = prefs.getString(PREFERENCE_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
      result = Playlist.ShuffleMode.valueOf(name);
    }
    if (null == result) {
      if (null != playlist) {
        result = playlist.shuffleMode;
      } else if (null != audioService) {
        result = audioService.getShuffleMode();
      } else {
        result = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return result;
  }

  /**
   * Selecting SHUFFLE reshuffles the local list, and also the service's list unless it already has
   * the same order as ours, so a list shared by both is not shuffled twice.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
    if (null != playlist) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        //
        // Reshuffle
        //
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null == audioService ? null : audioService.getPlaylist();
    if (null != servicePlaylist) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        //
        // Reshuffle unless the lists are the same.
        //
        if (null == playlist || !servicePlaylist.hasSameOrder(playlist)) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);
    //
    // Save playlist mode
    //
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev673306.app704330.AudioActivity", MODE_PRIVATE);
    if (null != prefs) {
      SharedPreferences.Editor editor = prefs.edit();
      if (null != editor) {
        editor.putString(PREFERENCE_PLAYLIST_MODE, mode.name());
        editor.commit();
      }
    }
    if (null != toastMessage && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument. Back or an
   * outside tap goes to the cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  /**
   * One Toast is reused, so quick repeated messages replace its text instead of queueing.
   */
  private void showToast(String message) {
    if (null != message && message.length() > 0) {
      if (null == toast) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (null != toast) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * False without a service or a playlist. Much of the UI code uses this to decide whether the
   * service's state belongs to this screen.
   */
  private boolean isPlayingCurrentPlaylist() {
    return null != audioService && null != playlist && playlist.matches(audioService.getPlaylist());
  }

  /**
   * The local index moves even without a service. With a service, our list is handed over and a
   * play intent with the index starts that track at once, binding first if needed.
   */
  private void playTrackAt(int index) {
    if (null != playlist) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null != adapter ? (AudioItem) adapter.getItem(index) : null;
    if (null != item) {
      if (null != audioService) {
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoStart(false);
        Intent intent = new Intent(audioService.getPlayAction(),
          null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev673306.app704330.extra.TRACK_INDEX", index);
        startService(intent);  // Jump to new track right now
        // Nulling the title view makes the next updateSeekBar write the new track's title, since
        // it sets the title only when this is null.
        trackTitleView = null;
        if (!serviceBound) {
          serviceBinding = true;
          bindService(intent, playerConnection, BIND_AUTO_CREATE);
        } else {
          // Start updating the seek bar
          updateSeekBar();
        }
      }
    }
  }

  private boolean canWriteSettings() {
    // Before API 23 there is no per-app write-settings grant, so it is treated as allowed.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * The checks run in order: storage mounted, a playlist, a valid index, not a live stream, and
   * telephony for the ringtone type. Only an item that passes all of them goes to
   * SetRingtoneService, and each failure shows its own toast.
   */
  private void startSetRingtone(int index, int type) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (null != item) {
          if (item.source.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent setIntent = new Intent(this, SetRingtoneService.class);
            setIntent.putExtra("com.mivorio.dev673306.app704330.SetRingtoneService.AUDIO_ITEM", item);
            setIntent.putExtra("com.mivorio.dev673306.app704330.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setIntent.putExtra("com.mivorio.dev673306.app704330.SetRingtoneService.RINGTONE_TYPE", type);
            startService(setIntent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE counts as absent.
   */
  private boolean hasTelephony() {
    TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Only the three RingtoneManager types are accepted. Any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type) {
    String name;
    switch (type) {
    case RingtoneManager.TYPE_RINGTONE:
      name = getString(R.string.ringtone);
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      name = getString(R.string.notification_sound);
      break;
    case RingtoneManager.TYPE_ALARM:
      name = getString(R.string.alarm_sound);
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return name;
  }

  /**
   * Stores the request before asking, because the answer comes back through onActivityResult after
   * the system settings screen. OK opens that screen for this package, and cancel or back clears
   * the request.
   */
  private void requestWriteSettingsPermission(int request, int param) {
    pendingRequestCode = request;
    pendingRequestArg = param;
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev673306.app704330"));
            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingRequestArg = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingRequestArg = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
  }

  /**
   * With storage already granted, the tone is set at once and the request cleared. Otherwise the
   * user either sees the rationale dialog first or gets the system prompt directly. The answer
   * arrives in onRequestPermissionsResult, which also clears the request.
   */
  private void checkStoragePermission(int request, int param) {
    pendingRequestCode = request;
    pendingRequestArg = param;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
      switch (request) {
        case SAVE_FILE_PERMISSION_REQUEST:
          startSetRingtone(param, RingtoneManager.TYPE_RINGTONE);
          break;
        case SAVE_FILE_NOTIFICATION_PERMISSION_REQUEST:
          startSetRingtone(param, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case SAVE_FILE_ALARM_PERMISSION_REQUEST:
          startSetRingtone(param, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingRequestArg = -1;
    } else {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // pendingRequestCode was set above to the request, so the system result comes back
                // with the same code.
                ActivityCompat.requestPermissions(Audio224945.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRequestArg = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(this,
          new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
          request);
      }
    }
  }

  /**
   * Sets up the seek bar for the service's current track.
   */
  private void updateSeekBar() {
    // The seek bar is always looked up again, since onStop nulls it. It is enabled only while this
    // screen's playlist is active, with max set to the duration and a position of -1 read as 0.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (null != seekBar) {
      if (null != audioService && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          if (null == trackTitleView) {
            setTrackTitle(audioService.getCurrentTitle());
          }
          int currentTime = audioService.getPosition();
          if (-1 != currentTime) {
            seekBar.setProgress(currentTime);
            setCurrentTimeText(TimeFormatter.format(currentTime));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = audioService.getDuration();
          if (-1 != duration) {
            setTotalTimeText(TimeFormatter.format(duration));
          } else {
            setTotalTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            // The progress poll is posted only while playing. progressUpdater re-posts itself
            // until playback stops.
            seekBar.postDelayed(progressUpdater, PROGRESS_INTERVAL);
          }
        } else {
          seekBar.setProgress(0);
        }
        // Only user drags seek, and only on the active playlist. The time label follows the thumb
        // either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStopTrackingTouch(SeekBar sb) { }
          @Override
          public void onStartTrackingTouch(SeekBar sb) { }
          @Override
          public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
            if (fromUser && null != audioService) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
        });
        // Buttons follow the real playing state, so a paused track shows play.
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * The text is stored even when the view is missing, so onSaveInstanceState and later comparisons
   * still see it.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (null == trackTitleView) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (null != trackTitleView) {
      trackTitleView.setText(text);
    }
  }

  private void setCurrentTimeText(String text) {
    if (null == currentTimeView) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (null != currentTimeView) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTimeText(String text) {
    if (null == totalTimeView) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (null != totalTimeView) {
      totalTimeView.setText(text);
    }
  }

  /*
   * Progress updater for seekbar handler
   */
  private Runnable progressUpdater = new Runnable() {
    // Runs every PROGRESS_INTERVAL while playing. The chain ends when playback stops, the service
    // is gone, or onStop has nulled the seek bar.
    @Override
    public void run() {
      if (null != audioService) {
        if (null != seekBar) {
          int currentTime = audioService.getPosition();
          if (-1 != currentTime) {
            seekBar.setProgress(currentTime);
            setCurrentTimeText(TimeFormatter.format(currentTime));
          } else {
            seekBar.setProgress(currentTime);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, PROGRESS_INTERVAL);
          }
        }
      }
    }
  };

  /**
   * Controller to get the "current time" text to blink when paused
   */
  private BlinkController blinker = new BlinkController(new Runnable() {
    // Each tick flips the current-time label between visible and invisible. The receiver starts
    // the blinker on Paused and stops it on other states.
    @Override
    public void run() {
      if (null != currentTimeView) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Seeds the manager with an empty list that carries the storage key, modes and owner, then
   * passes the track resource arrays by id. The manager answers with PLAYLIST_EXPANDED or ERROR,
   * and the spinner starts now or once the menu exists.
   */
  private void expandPlaylist() {
    Intent servicePrepIntent = new Intent("com.mivorio.dev673306.app704330.Audio224945.PlaylistManager.action.EXPAND",
      null, getApplicationContext(), Audio224945_PlaylistManager.class);
    Playlist.Builder builder = new Playlist.Builder(this);
    builder.storageKey = "Audio224945/playlist_704330_673306_224945";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = loadShuffleMode();
    builder.repeatMode = loadRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio224945_PlaylistManager.setPlaylist(builder.build());
    servicePrepIntent.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.FILES_RES_ID", R.array.Audio224945_track_files);
    servicePrepIntent.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio224945_track_titles);
    servicePrepIntent.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio224945_track_descriptions);
    servicePrepIntent.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio224945_track_types);
    servicePrepIntent.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.FILENAME", "Audio224945_playlist.json");
    // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler does
    // not save.
    servicePrepIntent.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(servicePrepIntent);
    startRefreshSpinner();
  }

  /**
   * Attempt to read a list of tracks from a playlist file.
   */
  private void loadPlaylist(long cacheMillisecs) {
    // The manager answers PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to an expand. The
    // max age is in milliseconds, and onCreate passes a day or 0.
    Intent servicePrepIntent = new Intent("com.mivorio.dev673306.app704330.Audio224945.PlaylistManager.action.LOAD",
      null, this, Audio224945_PlaylistManager.class);
    servicePrepIntent.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.FILENAME", "Audio224945_playlist.json");
    servicePrepIntent.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMillisecs);
    startService(servicePrepIntent);
  }

  /**
   * Shows the current playlist in the list and restores the list position.
   */
  private void refreshTrackList() {
    // The adapter is created once and later only given the new list. The list then scrolls back to
    // the row saved by savePlaylistState.
    if (null != recyclerView) {
      if (null == recyclerView.getAdapter()) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio224945));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (null != adapter) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (null != prefs) {
        int firstVisibleIndex = prefs.getInt("listIndex", 0);
        if (null != layoutManager) {
          layoutManager.scrollToPosition(firstVisibleIndex);
        }
      }
      // A pending refresh starts track 0 when the player is stopped, or paused on some other list.
      // The flag is cleared either way once a service is present.
      if (refreshPending && null != playlist && null != audioService) {
        boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
          // Start the first track
          playTrackAt(0);
        }
        refreshPending = false;
      }
    }
  }

  /**
   * Preference keys in the shared "AudioActivity" preferences file used by the load and set
   * methods.
   */
  private static final String PREFERENCE_PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";

  /**
   * SEQUENTIAL, and any other mode, tints the icon with the secondary color. SHUFFLE uses the
   * primary color.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (null != imageButton) {
      switch (mode) {
        case SEQUENTIAL:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * ALL_TRACKS and ONE_TRACK are tinted with the primary color and use different icons. OFF and
   * any other value use the secondary color.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (null != imageView) {
      switch (mode) {
        case ALL_TRACKS:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Play hands our list to the service and plays its current index, or 0 without a list. Prev and
   * next go through the service only when our list is active. Otherwise they move the local index
   * and redraw.
   */
  @Override
  public void onClick(View v) {
    if (null != v) {
      int id = v.getId();
      if (id == R.id.play) {
        if (null != audioService) {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          Intent intent = new Intent(audioService.getPlayAction(),
            null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev673306.app704330.extra.TRACK_INDEX", null != playlist ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev673306.app704330.extra.PLAYER_TYPE", 0);
          startService(intent);
          String eventName = getEventName();
          String label = getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (null != audioService) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (null != audioService) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
        } else if (null != playlist) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (null != adapter) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (null != playlist) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (null != adapter) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, then ONE_TRACK,
        // then ALL_TRACKS, then back to OFF, based on the stored mode, each with a toast.
        if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode mode = loadRepeatMode();
        switch (mode) {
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
   * Simply sets the resource for the track list layout.
   */
  @Override
  protected void setContentView() {
    // The base activity calls this hook to set the layout.
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Inflates the control bar into its stub and wires the buttons. It then restores the
    // track-info and menu state, and either asks the manager for the playlist or builds it from
    // resources.
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio224945_activity_title);
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (null != viewStub) {
      viewStub.setLayoutResource(R.layout.music_controls);
      // With NO_ID, the inflated root keeps whatever id its own layout gives it.
      viewStub.setInflatedId(View.NO_ID);
      View controlBar = viewStub.inflate();
      if (null == controlBar) {
        viewStub.setVisibility(View.GONE);
      }
    }
    if (null == playButton) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (null != playButton) {
      playButton.setOnClickListener(this);
    }
    if (null == pauseButton) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (null != pauseButton) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (null != prevButton) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (null != nextButton) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (null != shuffleButton) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (null != repeatButton) {
      repeatButton.setOnClickListener(this);
    }
    // The layout must contain the recycler, because it is used without a null check here and in
    // several other methods.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(Audio224945.this);
    recyclerView.setLayoutManager(layoutManager);
    if (themeColor == -1) {
      themeColor = ColorResolver.resolve(this);
    }
    boolean wasGettingTrackInfo = false;
    // A restored non-null pendingTrackInfoItem marks a fetch cut off by recreation.
    if (null != savedInstanceState) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (null != pendingTrackInfoItem) {
        wasGettingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (null != statusText) {
        setTrackTitle(statusText);
      }
      progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    refreshPending = false;
    //
    // If we have not started loading, expand or load.
    //
    if (!Audio224945_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio224945_track_types, R.array.Audio224945_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Ignore the saved playlist's age while track info is showing or being fetched
        loadPlaylist(!showingTrackInfo && !wasGettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0);
      } else {
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.storageKey = "Audio224945/playlist_704330_673306_224945";
        Playlist.Builder resourceBuilder = builder.withResources(this, R.array.Audio224945_track_files,
          R.array.Audio224945_track_titles, R.array.Audio224945_track_descriptions, R.array.Audio224945_track_types);
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = loadShuffleMode();
        resourceBuilder.repeatMode = loadRepeatMode();
        resourceBuilder.ownerClassName = getClass().getName();
        playlist = resourceBuilder.build();
        refreshTrackList();
      }
    } else {
      // If the manager is already busy, the flags are computed only on a fresh start, since a
      // restore brought them from the bundle. The result arrives later through
      // PlaylistManagerReceiver.
      if (null == savedInstanceState) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio224945_track_types, R.array.Audio224945_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio224945_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
      // Otherwise, service manager receiver will update UI when results get returned
    }
    // Volume keys then adjust the music stream even when nothing plays.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, adLayout);
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (null != display) {
      lastRotation = display.getRotation();
    }
    // Passing -1 makes applyThemeColors take the colors from the toolbar theme.
    applyThemeColors(-1);
  }

  /**
   * Checks the submenu item matching each stored mode. Any shuffle mode other than SEQUENTIAL
   * checks the "on" item.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    //
    // Shuffle
    //
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (null != shuffleMenuItem) {
      SubMenu subMenu = shuffleMenuItem.getSubMenu();
      if (null != subMenu) {
        Playlist.ShuffleMode mode = loadShuffleMode();
        int modeMenuId = R.id.shuffle_mode_on;
        switch (mode) {
          case SEQUENTIAL: modeMenuId = R.id.shuffle_mode_off; break;
        }
        MenuItem modeItem = subMenu.findItem(modeMenuId);
        if (null != modeItem) {
          modeItem.setChecked(true);
        }
      }
    }
    //
    // Repeat
    //
    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (null != repeatMenuItem) {
      SubMenu subMenu = repeatMenuItem.getSubMenu();
      if (null != subMenu) {
        Playlist.RepeatMode mode = loadRepeatMode();
        int modeMenuId;
        switch (mode) {
          case ALL_TRACKS:
            modeMenuId = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            modeMenuId = R.id.repeat_mode_single;
            break;
          case OFF:
          default:
            modeMenuId = R.id.repeat_mode_off;
            break;
        }
        MenuItem modeItem = subMenu.findItem(modeMenuId);
        if (null != modeItem) {
          modeItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The refresh item is kept only when needRefreshAction is set. A spinner start requested before
   * this point is replayed once the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (null != shareItem) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressStartPending) {
        startRefreshSpinner();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Share text is built, in order of preference, from the service's current track, from the
   * playlist's current item, or from a theme-based fallback. For example, a remote track titled
   * "Song" gives the listening_to text for "Song" followed by " " and its uri.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem aItem) {
    boolean processed = false;
    switch (aItem.getItemId()) {
    case R.id.share: {
      String linkText = "";
      if (null != audioService && audioService.hasTrack()) {
        String title = audioService.getCurrentTitle();
        if (null != title && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
          linkText = getString(R.string.listening_to, title);
        }
        AudioItem item = audioService.getCurrentItem();
        if (null != item && item.hasRemoteUri()) {
          if (linkText.length() > 0) {
            linkText += " ";
          }
          linkText += item.uri;
        }
      } else if (null != playlist && playlist.getCurrentIndex() != -1) {
        linkText = buildNowPlayingText(playlist.getCurrentItem());
      }
      if (0 == linkText.length()) {
        linkText = getString(R.string.listening_to, ColorResolver.resolveText(this, themeColor));
      }
      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      sendIntent.putExtra(Intent.EXTRA_TEXT, linkText);
      startActivity(sendIntent);
      processed = true;
      break;
    }
    case R.id.stop:
      if (null != audioService) {
        Intent intent = new Intent(audioService.getStopAction(),
          null, this, audioService.getClass());
        startService(intent);
      }
      processed = true;
      break;
    case R.id.refresh: {
      // The list position is saved before expanding, so refreshTrackList can scroll back to it
      // when the new list arrives.
      savePlaylistState();
      expandPlaylist();
      String eventName = getEventName();
      String label = getActivityTitleForAnalytics();
      processed = true;
      break;
    }
    case R.id.shuffle_mode_on:
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.shuffle_mode_off:
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.repeat_mode_off:
      if (null != playlist) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        processed = true;
      }
      break;
    case R.id.repeat_mode_single:
      if (null != playlist) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        processed = true;
      }
      break;
    case R.id.repeat_mode_all:
      if (null != playlist) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        processed = true;
      }
      break;
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      processed = true;
      break;
    }
    // Items not marked processed are passed on to the base class.
    if (!processed) {
      return super.onOptionsItemSelected(aItem);
    } else {
      return true;
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * The scroll offset is read from the live dialog view only while it shows. Otherwise the key is
   * left out, and onCreate reads 0.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (null != pendingTrackInfoItem) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && null != trackInfoView) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (null != view) {
        trackInfoScrollY = view.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Saving here keeps the list position and player state when the user leaves.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaylistState();
    retainingInstance = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * onPrepareDialog runs before every showing. DIALOG_INFO fills the cached view, and
   * DIALOG_GETTING_INFO starts the fetch that ends in showTrackInfo.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_INFO) {
      if (showingTrackInfo && null != trackInfoView) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (null != titleText) {
          if (null != trackInfoTitle && trackInfoTitle.length() > 0) {
            titleText.setText(trackInfoTitle);
          } else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }
        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Each row's heading, divider and text are shown together only when the value is
        // non-empty, so absent fields leave no empty rows.
        if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
          if (null != artistHeadingView) {
            artistHeadingView.setVisibility(View.VISIBLE);
          }
          if (null != artistLineView) {
            artistLineView.setVisibility(View.VISIBLE);
          }
          if (null != artistTextView) {
            artistTextView.setText(trackInfoArtist);
            artistTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (null != artistHeadingView) {
            artistHeadingView.setVisibility(View.GONE);
          }
          if (null != artistLineView) {
            artistLineView.setVisibility(View.GONE);
          }
          if (null != artistTextView) {
            artistTextView.setVisibility(View.GONE);
          }
        }
        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
        View albumLineView = trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
          if (null != albumHeadingView) {
            albumHeadingView.setVisibility(View.VISIBLE);
          }
          if (null != albumLineView) {
            albumLineView.setVisibility(View.VISIBLE);
          }
          if (null != albumTextView) {
            albumTextView.setText(trackInfoAlbum);
            albumTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (null != albumHeadingView) {
            albumHeadingView.setVisibility(View.GONE);
          }
          if (null != albumLineView) {
            albumLineView.setVisibility(View.GONE);
          }
          if (null != albumTextView) {
            albumTextView.setVisibility(View.GONE);
          }
        }
        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
        View yearLineView = trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (null != trackInfoYear && trackInfoYear.length() > 0) {
          if (null != yearHeadingView) {
            yearHeadingView.setVisibility(View.VISIBLE);
          }
          if (null != yearLineView) {
            yearLineView.setVisibility(View.VISIBLE);
          }
          if (null != yearTextView) {
            yearTextView.setText(trackInfoYear);
            yearTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (null != yearHeadingView) {
            yearHeadingView.setVisibility(View.GONE);
          }
          if (null != yearLineView) {
            yearLineView.setVisibility(View.GONE);
          }
          if (null != yearTextView) {
            yearTextView.setVisibility(View.GONE);
          }
        }
        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
          if (null != shoutcastHeadingView) {
            shoutcastHeadingView.setVisibility(View.VISIBLE);
          }
          if (null != shoutcastLineView) {
            shoutcastLineView.setVisibility(View.VISIBLE);
          }
          if (null != shoutcastTextView) {
            shoutcastTextView.setText(trackInfoShoutcast);
            shoutcastTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (null != shoutcastHeadingView) {
            shoutcastHeadingView.setVisibility(View.GONE);
          }
          if (null != shoutcastLineView) {
            shoutcastLineView.setVisibility(View.GONE);
          }
          if (null != shoutcastTextView) {
            shoutcastTextView.setVisibility(View.GONE);
          }
        }
        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
          if (null != descriptionHeadingView) {
            descriptionHeadingView.setVisibility(View.VISIBLE);
          }
          if (null != descriptionLineView) {
            descriptionLineView.setVisibility(View.VISIBLE);
          }
          if (null != descriptionTextView) {
            descriptionTextView.setText(trackInfoDescription);
            descriptionTextView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
              // The scroll is posted so it runs after the new text is laid out and the content
              // height is known.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (null != descriptionHeadingView) {
            descriptionHeadingView.setVisibility(View.GONE);
          }
          if (null != descriptionLineView) {
            descriptionLineView.setVisibility(View.GONE);
          }
          if (null != descriptionTextView) {
            descriptionTextView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_GETTING_INFO) {
      // Get track info as soon as dialog displays
      AudioItem item = pendingTrackInfoItem;
      // Live streams fetch stream metadata, unless the uri equals lastBadHtml, in which case empty
      // info is shown. Other items are read from an asset file descriptor or from a local uri.
      if (null != item) {
        if (item.source.isLive()) {
          if (isDifferentFromLastHtml(item.uri)) {
            pendingTrackInfoItem = item;
            MetadataFetchTask.ResultListener listener = new Audio224945ResultListener(this, item);
            MetadataFetchTask task = new MetadataFetchTask(listener);
            trackInfoTask = task;
            task.execute(new String[] { item.uri });
          } else {
            showTrackInfo(item, ShoutcastInfo.empty());
          }
        } else {
          pendingTrackInfoItem = item;
          TrackInfoListener listener = new Audio224945TrackInfoListener(this, item);
          if (item.isAsset()) {
            // Asset file: use asset manager
            AssetInfoTask task = new AssetInfoTask(listener);
            trackInfoTask = task;
            try {
              String uri = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              // A non-empty folder is prefixed. For example, folder "audio" and uri "a.mp3" give
              // "audio/a.mp3", and a null or empty folder uses the uri alone.
              String mp3AssetPath = null != folder && !"".equals(folder) ? folder + "/" + uri : uri;
              task.execute(new AssetFileDescriptor[] { getAssets().openFd(mp3AssetPath) });
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              if (null != handler) {
                handler.post(new Audio224945TrackInfoRunnable(this, item));
              }
            }
          } else {
            LocalMetadataTask task = new LocalMetadataTask(listener);
            trackInfoTask = task;
            task.execute(new String[] { item.uri });
          }
        }
      } else {
        // A null item, for example after recreation cleared it, posts the error runnable instead
        // of fetching.
        if (null != handler) {
          handler.post(new Audio224945TrackInfoErrorRunnable(this));
        }
      }
    }
  }

  /**
   * The request is cleared at once, so the cancel listener no longer sees a task. The dialog work
   * is posted to the main-thread handler, because callers may run off it.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (null != handler) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_INFO);
          // Stream details are shown only for an info object other than the one
          // ShoutcastInfo.empty() returns. With a stream name, the title is the item title, two
          // line breaks, then the name.
          if (null != shoutcastInfo && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (shoutcastInfo.getStreamName().length() > 0) {
              trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getStreamName();
            } else {
              trackInfoTitle = item.title;
            }
            // Any non-zero online value reads as online.
            String status = shoutcastInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            trackInfoShoutcast = status + lineSeparator
              + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator
              + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator
              + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator
              + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are always blanked on this path, which hides their rows in
          // onPrepareDialog.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_INFO);
          isDifferentFromLastHtml(item.uri);
        }
      });
    }
  }

  /** Forgets the fetch of the info shown next. */
  static void clearTrackInfoRequest(Audio224945 activity) {
    // The same reset that showTrackInfo performs first.
    activity.trackInfoTask = null;
    activity.pendingTrackInfoItem = null;
  }

  /** New info is shown from its top. */
  static void updateTrackInfoViews(Audio224945 activity) {
    activity.trackInfoScrollY = 0;
  }

  /** Drops the info dialog of the last track, so the next one is built afresh. */
  static void prepareTrackInfoDialog(Audio224945 activity) {
    activity.removeDialog(DIALOG_INFO);
  }

  /**
   * Binds the player only when neither bound nor binding, and binds the cache service. It
   * registers the three receivers once each, with null guards against a second registration, then
   * redraws the seek bar.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev673306.app704330.audio.action.START",
        null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev673306.app704330.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }
    //
    // Receiver for player events
    //
    if (null == audioServiceReceiver) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev673306.app704330.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev673306.app704330.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev673306.app704330.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev673306.app704330.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev673306.app704330.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (null != audioServiceReceiver) {
        registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (null == ringtoneReceiver) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev673306.app704330.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev673306.app704330.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (null != ringtoneReceiver) {
        registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (null == playlistReceiver) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev673306.app704330.Audio224945.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev673306.app704330.Audio224945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev673306.app704330.Audio224945.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev673306.app704330.Audio224945.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev673306.app704330.Audio224945.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (null != playlistReceiver) {
        registerReceiver(playlistReceiver, filter);
      }
    }
    //
    // Set up seekbar
    //
    updateSeekBar();
  }

  /**
   * Saves an expandable list unless the manager is saving or expanding it, and cancels the cache
   * sync. It then unbinds and unregisters everything onStart set up.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable) {
      if (!Audio224945_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    if (null != cacheSyncTask) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinding leaves playback running in the service.
    if (serviceBound || serviceBinding) {
      // Just unbind, do not pause or stop
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }
    if (null != audioServiceReceiver) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (null != ringtoneReceiver) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (null != playlistReceiver) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Dropping these views also ends the progress poll, which stops once the seek bar is null.
    trackTitleView = null;
    seekBar = null;
    stopRefreshSpinner();
  }

  /**
   * A swatch of -1 leaves the control-bar background unchanged. The theme color is applied in both
   * cases.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchRgb, int theme) {
    if (-1 != swatchRgb) {
      toolbarSwatchColor = swatchRgb;
      LinearLayout brandingLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (null != brandingLayout) {
        brandingLayout.setBackgroundColor(toolbarSwatchColor);
      }
    }
    applyThemeColors(theme);
  }

  /**
   * With -1, the primary color is the text color of the toolbar theme. If that theme id resolves
   * to 0, the previous primary color stays. The secondary color is derived from the same theme,
   * with the primary color as its fallback argument.
   */
  private void applyThemeColors(int theme) {
    // Adjust color dynamically
    if (theme == -1) {
      int themeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
      if (0 != themeResId) {
        primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, themeResId));
      }
    } else {
      primaryColor = theme;
    }
    secondaryColor = primaryColor;
    int nextLevelThemeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
    if (0 != nextLevelThemeResId) {
      secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeAttributes(this, nextLevelThemeResId), primaryColor);
    }
    ImageView iconView;
    iconView = (ImageView) findViewById(R.id.play);
    if (null != iconView) {
      iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    iconView = (ImageView) findViewById(R.id.pause);
    if (null != iconView) {
      iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView;
    textView = (TextView) findViewById(R.id.track_title);
    if (null != textView) {
      textView.setTextColor(primaryColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (null != textView) {
      textView.setTextColor(primaryColor);
    }
    iconView = (ImageView) findViewById(R.id.prev);
    if (null != iconView) {
      iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    iconView = (ImageView) findViewById(R.id.next);
    if (null != iconView) {
      iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    iconView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (null != iconView) {
      iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    iconView = (ImageView) findViewById(R.id.indicator_repeat);
    if (null != iconView) {
      iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (null != textView) {
      textView.setTextColor(primaryColor);
    }
  }


  /**
   * Runs only for expandable lists. The manager's stored status decides whether to expand again or
   * to reload the saved file, and any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Audio224945_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  /**
   * Dialogs built here are reused until removeDialog, which is why the info and spinner dialogs
   * are removed so they can be rebuilt. Both OK and cancel on the info dialog end
   * showingTrackInfo.
   */
  @Override
  protected Dialog onCreateDialog(int showDialogResId) {
    Dialog result = null;
    switch (showDialogResId) {
    case DIALOG_INFO:
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      result = new AlertDialog.Builder(this)
        .setCancelable(true)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();
      break;
    case DIALOG_GETTING_INFO:
      ProgressDialog progressDialog = new ProgressDialog(this);
      result = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          // The spinner's cancel acts only while a fetch is running. It cancels the fetch, forgets
          // the item and removes the dialog.
          if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            removeDialog(DIALOG_GETTING_INFO);
          }
        }
      });
      break;
    default:
      result = super.onCreateDialog(showDialogResId);
      break;
    }
    return result;
  }

  /**
   * Cancels any info fetch and drops the service reference, so late callbacks find no pending
   * item.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (null != trackInfoTask) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
  }

  /**
   * Only the first grant result is checked. The pending request is cleared afterwards in every
   * case, including codes passed on to the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case SAVE_FILE_PERMISSION_REQUEST: {
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case SAVE_FILE_NOTIFICATION_PERMISSION_REQUEST: {
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case SAVE_FILE_ALARM_PERMISSION_REQUEST: {
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingRequestArg = -1;
  }

  /**
   * The settings screen's resultCode is not used. canWriteSettings is checked again instead, and a
   * denial clears the request.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
    switch (requestCode) {
      case REQUEST_CODE_WRITE_SETTINGS: {
        if (canWriteSettings()) {
          // Take the same action the original fired
          if (pendingRequestCode != -1 && pendingRequestArg != -1) {
            checkStoragePermission(pendingRequestCode, pendingRequestArg);
          }
        } else {
          pendingRequestCode = -1;
          pendingRequestArg = -1;
        }
        break;
      }
    }
    //
    // Call super to preserve normal behavior.
    //
    super.onActivityResult(requestCode, resultCode, resultData);
  }

  /**
   * The context-menu item id is the playlist position, read back in onContextItemSelected. The
   * info entry is added only for a real item, and the ringtone entry only on a device with
   * telephony.
   */
  @Override
  public void onItemMenu(ContextMenu menu, int index) {
    if (null != playlist && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (null != item) {
        menu.setHeaderTitle(item.title);
        menu.add(MENU_GROUP_INFO, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneMenuEnabled && hasTelephony()) {
        menu.add(MENU_GROUP_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(MENU_GROUP_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(MENU_GROUP_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Negative positions are ignored.
   */
  @Override
  public void onItemSelected(int position) {
    if (position >= 0) {
      playTrackAt(position);
      String eventName = getEventName();
      String label = getActivityTitleForAnalytics();
    }
  }

  /**
   * The item id is the playlist position and the group id chooses the action. A position of -1 and
   * unknown groups go to the base class, and handled groups return true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem aItem) {
    int position = aItem.getItemId();
    if (-1 != position) {
      int groupId = aItem.getGroupId();
      switch (groupId) {
        case MENU_GROUP_SHARE: {
          if (shareMenuEnabled) {
            Intent shareIntent;
            if (null != playlist) {
              AudioItem item = playlist.getItem(position);
              if (null != item) {
                String text = buildNowPlayingText(item);
                String linkText = 0 == text.length()
                  ? getString(R.string.listening_to, ColorResolver.resolveText(this, themeColor)) : text;
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, linkText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                shareIntent = null;
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              shareIntent = null;
            }
            if (null != shareIntent) {
              startActivity(shareIntent);
            }
          }
          break;
        }
        // Each tone entry first asks for write-settings access, where the device requires it, and
        // then for storage permission. The position rides along in the pending request.
        case MENU_GROUP_SET_RINGTONE:
          if (ringtoneMenuEnabled) {
            if (canWriteSettings()) {
              checkStoragePermission(SAVE_FILE_PERMISSION_REQUEST, position);
            } else {
              requestWriteSettingsPermission(SAVE_FILE_PERMISSION_REQUEST, position);
            }
          }
          break;
        case MENU_GROUP_SET_NOTIFICATION:
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              checkStoragePermission(SAVE_FILE_NOTIFICATION_PERMISSION_REQUEST, position);
            } else {
              requestWriteSettingsPermission(SAVE_FILE_NOTIFICATION_PERMISSION_REQUEST, position);
            }
          }
          break;
        case MENU_GROUP_SET_ALARM:
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              checkStoragePermission(SAVE_FILE_ALARM_PERMISSION_REQUEST, position);
            } else {
              requestWriteSettingsPermission(SAVE_FILE_ALARM_PERMISSION_REQUEST, position);
            }
          }
          break;
        case MENU_GROUP_LISTEN_HERE:
        case MENU_GROUP_LOAD_AND_PLAY: {
          playTrackAt(position);
          String eventName = getEventName();
          String label = getActivityTitleForAnalytics();
          break;
        }
        // With the cache service bound, the download starts directly. Otherwise an intent with the
        // AUTOPLAY extra queues it. Live streams and items that cannot be downloaded are skipped.
        case MENU_GROUP_DOWNLOAD_AND_LISTEN_HERE: {
          if (null != playlist) {
            AudioItem item = playlist.getItem(position);
            if (null != item && item.isDownloadable() && !item.source.isLive()) {
              if (null != cacheService) {
                cacheService.downloadFile(item.uri, false, true);
              } else {
                Intent intent = new Intent("com.mivorio.dev673306.app704330.AudioCache.action.DOWNLOAD",
                  null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev673306.app704330.extra.FROM_URI", item.uri);
                intent.putExtra("com.mivorio.dev673306.app704330.extra.AUTOPLAY", true);
                // Queue download
                startService(intent);
              }
              String eventName = getEventName();
              String label = getActivityTitleForAnalytics();
            }
          }
          break;
        }
        case MENU_GROUP_DOWNLOAD: {
          if (null != playlist) {
            AudioItem item = playlist.getItem(position);
            if (null != item && item.isDownloadable() && !item.source.isLive()) {
              if (null != cacheService) {
                cacheService.downloadFile(item.uri, false, false);
              } else {
                Intent intent = new Intent("com.mivorio.dev673306.app704330.AudioCache.action.DOWNLOAD",
                  null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev673306.app704330.extra.FROM_URI", item.uri);
                intent.putExtra("com.mivorio.dev673306.app704330.extra.AUTOPLAY", false);
                // Queue download
                startService(intent);
              }
            }
          }
          break;
        }
        case MENU_GROUP_CANCEL_DOWNLOAD: {
          if (null != playlist && null != cacheService) {
            AudioItem item = playlist.getItem(position);
            if (null != item) {
              cacheService.cancelDownload(item.uri);
            }
          }
          break;
        }
        // Deletes through the bound cache service, or queues a DELETE intent when it is not bound.
        case MENU_GROUP_DELETE: {
          if (null != playlist) {
            AudioItem item = playlist.getItem(position);
            if (null != item) {
              if (null != cacheService) {
                cacheService.deleteCachedFile(item.uri);
              } else {
                Intent intent = new Intent("com.mivorio.dev673306.app704330.AudioCache.action.DELETE",
                  null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev673306.app704330.extra.FROM_URI", item.uri);
                // Queue delete
                startService(intent);
              }
            }
          }
          break;
        }
        // Only the item is recorded here. The fetch starts when onPrepareDialog prepares the
        // spinner dialog.
        case MENU_GROUP_INFO: {
          if (null != playlist) {
            AudioItem item = playlist.getItem(position);
            if (null != item) {
              item.source.isLive();
              pendingTrackInfoItem = item;
              showDialog(DIALOG_GETTING_INFO);
            }
          }
          break;
        }
        // Pause and stop act only on the current track of the active playlist. Other positions do
        // nothing.
        case MENU_GROUP_LOAD_AND_PAUSE:
          if (null != audioService && null != playlist
            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            Intent aIntent = new Intent(audioService.getPauseAction(),
              null, this, audioService.getClass());
            startService(aIntent);
          }
          break;
        case MENU_GROUP_LOAD_AND_STOP:
          if (null != audioService && null != playlist
            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            Intent aIntent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
            startService(aIntent);
          }
          break;
        // On the active current track, playback seeks to 0 as well. Any other item only has its
        // cached progress reset. The list is redrawn whenever something changed.
        case MENU_GROUP_LOAD_AND_SEEK_TO_START: {
          if (null != audioService && null != playlist) {
            boolean statusChanged;
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              audioService.retryCount = 0;
              audioService.setAutoStart(false);
              audioService.seekTo(0);
              if (null != cacheService) {
                cacheService.setProgress(playlist.getUri(position), 0);
              }
              statusChanged = true;
            } else if (null != cacheService) {
              cacheService.setProgress(playlist.getUri(position), 0);
              statusChanged = true;
            } else {
              statusChanged = false;
            }
            if (statusChanged) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (null != adapter) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        default:
          return super.onContextItemSelected(aItem);
      }
      return true;
    }
    return super.onContextItemSelected(aItem);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * With the refresh item present, the call on it is made now and the pending flag cleared.
   * Otherwise the flag defers it to onCreateOptionsMenu, which calls back here.
   */
  private void startRefreshSpinner() {
    if (null != refreshMenuItem) {
      android.support.v4.view.g.b(refreshMenuItem);
      progressStartPending = false;
    } else {
      progressStartPending = true;
    }
  }
  /**
   * The pending flag is always cleared, so a stop that comes before the menu exists also cancels a
   * deferred start.
   */
  private void stopRefreshSpinner() {
    if (null != refreshMenuItem) {
      android.support.v4.view.g.a(refreshMenuItem);
    }
    progressStartPending = false;
  }
}
