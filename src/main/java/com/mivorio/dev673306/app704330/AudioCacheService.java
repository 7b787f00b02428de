/*
 * Runs as an Android service that holds an in-memory audio cache map and answers every CacheStore
 * call by delegating to it. Loading, saving and downloading are handed to three helper services
 * (AudioCacheLoader, AudioCacheSaver, FileDownloader) through intents, and their results come back
 * as broadcasts caught by three inner receivers registered in onCreate. Those receivers update the
 * shared fields (the map, the saving and loading filenames, the current and pending cache
 * filenames) and rebroadcast the outcome under AudioCache actions for the rest of the app.
 * switchCache chains two steps: it saves the current file, and the saver receiver then loads the
 * pending one. Every map the service holds gets a status listener that rebroadcasts each change
 * and passes it on to the listener set through setListener.
 */
package com.mivorio.dev673306.app704330;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * The cache field is set to null in onDestroy, so each delegating method checks it and falls back
 * to an empty or default value instead of calling through.
 */
public class AudioCacheService extends Service implements CacheStore {
    private AudioCacheSaverReceiver saverReceiver;
    private boolean saving;
    /**
     * Holds the filename of the save in progress, or "" when idle; the saver receiver ignores any
     * result whose FILENAME differs, so only the most recent save request is followed.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    /**
     * Same role as savingFilename, for the loader service and its receiver.
     */
    private String loadingFilename;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Replaced by the map carried in a LOADED broadcast, and set to null in onDestroy once the
     * final save has been started.
     */
    private CacheStore cache = new AudioCacheMap();
    private CacheStore.CacheListener listener;
    /**
     * Name of the file the current map came from; it stays "" until a matching LOADED broadcast
     * arrives, and switchCache reads "" as having nothing to save first.
     */
    private String cacheFilename = "";
    /**
     * Target of a switchCache that is waiting for the current file's save to finish; the saver
     * receiver loads it on any outcome and then clears it.
     */
    private String pendingFilename = "";

    private final Handler handler = new Handler();

    /**
     * On API 33 and above the receiver is registered with the not-exported flag, so broadcasts
     * from other apps are not delivered to it; older versions use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Does nothing for an empty name or a null cache, or when a save for this same filename is
     * still pending. For example, two calls with "a.dat" before SAVED arrives start only one
     * saver. A different name is not blocked, but it overwrites savingFilename.
     */
    private void saveCache(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cache == null) {
            return;
        }
        if (filename.equals(savingFilename)) {
            // Only one saving operation at any given time for
            // each different filename, so quit if already
            // saving this filename
            return;
        }
        // Build and start cache saving service
        final Intent intent = new Intent(this, AudioCacheSaver.class);
        // The cast assumes the delegate is an AudioCacheMap, which holds for every map this
        // service assigns, because it passes the map as a parcelable extra.
        intent.putExtra("com.mivorio.dev673306.app704330.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        intent.putExtra("com.mivorio.dev673306.app704330.extra.FILENAME", filename);
        // Set saving state
        saving = true;
        savingFilename = filename;
        startService(intent);
    }

    @Override
    public final CacheItem getItem(String url) {
        // Returns CacheItem.empty() rather than null when the service no longer has a map.
        return (cache != null) ? cache.getItem(url) : CacheItem.empty();
    }

    @Override
    public final String getCachePath() {
        return (cache != null) ? cache.getCachePath() : "";
    }

    @Override
    public final void setListener(CacheStore.CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void updateItem(String fromUri, int progress, CacheItem.DownloadStatus status) {
        if (cache != null) {
            cache.updateItem(fromUri, progress, status);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.DownloadStatus status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setPath(String fromUri, String path) {
        if (cache != null) {
            cache.setPath(fromUri, path);
        }
    }

    @Override
    public final void setCompleted(String fromUri, boolean completed) {
        if (cache != null) {
            cache.setCompleted(fromUri, completed);
        }
    }

    /**
     * Returns true in two cases: the file was already cached and present on disk (status READY
     * plus an ALREADY_IN_CACHE broadcast, with no download), or a download was queued. It returns
     * false for a null cache, an empty URI, or caching turned off. A cached entry whose file is
     * missing falls through and is downloaded again. Passing overwrite=true skips the cache-hit
     * test altogether.
     */
    public final boolean downloadFile(final String fromUri, final boolean overwrite, final boolean autoplay) {
        if ((cache == null) || (fromUri == null) || (fromUri.length() <= 0)) return false;
        // Check if it is already cached
        if (!overwrite && cache.isCached(fromUri)) {
            String toPath = cache.getPath(fromUri);
            File file = new File(toPath);
            if (file.exists()) {
                // File ready
                cache.setStatus(fromUri, CacheItem.DownloadStatus.READY);

                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev673306.app704330.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev673306.app704330.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev673306.app704330.extra.TO_PATH", toPath);
                intent.putExtra("com.mivorio.dev673306.app704330.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
                return true;
            }
        }
        // The preference is checked only after the cache-hit test, so files already cached are
        // still served while caching is disabled.
        if (!CachePrefs.isCachingEnabled()) return false;

        // Cache files
        cache.setStatus(fromUri, CacheItem.DownloadStatus.QUEUED);
        // The cache directory is created if needed before the target path is generated; the result
        // of mkdirs is not checked, so an existing directory is fine.
        new File(cache.getCachePath()).mkdirs();
        // The generated path is stored on the item first and then read back for the intent, so the
        // downloader writes to the same path the cache records.
        String toPath = cache.generatePath(fromUri);
        cache.setPath(fromUri, toPath);

        // Build and start downloader service
        final Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev673306.app704330.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev673306.app704330.extra.TO_PATH", cache.getPath(fromUri));
        intent.putExtra("com.mivorio.dev673306.app704330.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev673306.app704330.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.mivorio.dev673306.app704330.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = new ArrayList<String>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev673306.app704330.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        startService(intent);
        return true;
    }

    /**
     * Sends a generic error with an empty FILE and no message. It is used for loader and saver
     * failures, and for downloader errors that carry no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev673306.app704330.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev673306.app704330.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The status goes out as its enum constant name, so receivers can turn it back into a
     * DownloadStatus with valueOf.
     */
    final void broadcastStatus(String fromUri, CacheItem.DownloadStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev673306.app704330.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev673306.app704330.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev673306.app704330.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    /** Returns true if the url is in the cache */
    @Override
    public final boolean contains(String url) {
        return (cache != null) ? cache.contains(url) : false;
    }

    /** Returns true if the item is marked as cached */
    @Override
    public final boolean isCached(String fromUri) {
        return (cache != null) ? cache.isCached(fromUri) : false;
    }

    /** Returns the status of the item or NONE if there is no cache */
    @Override
    public final CacheItem.DownloadStatus getStatus(String url) {
        return (cache != null) ? cache.getStatus(url) : CacheItem.DownloadStatus.NONE;
    }

    /* Returns the path associated with the url or an empty string if there is no cache */
    @Override
    public final String getPath(String url) {
        return (cache != null) ? cache.getPath(url) : "";
    }

    @Override
    public final String getTempPath(String fromUri) {
        return (cache != null) ? cache.getTempPath(fromUri) : "";
    }

    /** Returns a filename you can use to cache the file in the cache */
    @Override
    public final String generatePath(String fromUri) {
        return (cache != null) ? cache.generatePath(fromUri) : "";
    }

    /**
     * Uses the same guards as saveCache: an empty name, a null map, or a load of this filename
     * already in flight makes it return early. After onDestroy sets the map to null, no further
     * loads start.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        if (cache == null)
            return;
        if (filename.equals(loadingFilename)) {
            // Only one loading operation at any given time for
            // each different filename, so quit if already
            // loading this filename
            return;
        }
        // Build and start cache loading service
        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev673306.app704330.extra.FILENAME", filename);
        loading = true;
        loadingFilename = filename;
        startService(intent);
        // Clears a pending switch target once its load has started. For example, pendingFilename
        // "b.dat" followed by loadCache("b.dat") leaves pendingFilename "", so the switch is not
        // run a second time.
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /** Switches to the given cache file, saving the current one first if there is one */
    public final void switchCache(String filename) {
        // Trace with cacheFilename "" and filename "b.dat": the load starts at once. With
        // cacheFilename "a.dat": pendingFilename becomes "b.dat", "a.dat" is saved, and the saver
        // receiver loads "b.dat" after SAVED, CANCELLED or ERROR. Switching to the file already
        // loaded only drops any pending target.
        if (filename.length() <= 0) return;
        if ((cacheFilename == null) || (cacheFilename.length() == 0)) {
            loadCache(filename);
            return;
        }
        if (!filename.equals(cacheFilename)) {
            pendingFilename = filename;
            saveCache(cacheFilename);
        } else {
            pendingFilename = "";
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding clients get a ServiceBinder wrapping this instance, which gives them direct
        // access to the public methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Replaces a null or EMPTY map with a fresh one so that the listener below is attached to
        // a real map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // This wrapper rebroadcasts each item status change and then forwards it to the external
        // listener, which is read at call time, so a later setListener still takes effect.
        cache.setListener(new CacheStore.CacheListener() {
            @Override
            public final void onStatusChanged(String filename, CacheItem.DownloadStatus status) {
                broadcastStatus(filename, status);
                if (listener != null) listener.onStatusChanged(filename, status);
            }
        });

        // set up receivers
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev673306.app704330.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev673306.app704330.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev673306.app704330.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev673306.app704330.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev673306.app704330.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev673306.app704330.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev673306.app704330.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // The saving state is reset when its receiver is registered, because a save can
                // only be tracked while that receiver is listening.
                saving = false;
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev673306.app704330.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev673306.app704330.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev673306.app704330.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFilename = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // The order matters: the receivers are unregistered before the map is set to null, so no
        // downloader broadcast reaches code that uses the cache field without checking it.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFilename = "";
        }
        // Save cache file before exiting
        saveCache(cacheFilename);
        // The listener is removed so that the discarded map no longer calls back into this
        // service.
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        // Dispatches on the action string. SAVE_CACHE and LOAD_CACHE fall back to the fixed cache
        // file name when FILENAME is missing or empty, while START and SET_ITEM do nothing here.
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev673306.app704330.AudioCache.action.START")) {
            // Do initialization in onCreate instead
        } else if (action.equals("com.mivorio.dev673306.app704330.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev673306.app704330.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.mivorio.dev673306.app704330_cache.dat";
            }
            saveCache(filename);
        } else if (action.equals("com.mivorio.dev673306.app704330.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev673306.app704330.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.mivorio.dev673306.app704330_cache.dat";
            }
            loadCache(filename);
        } else if (action.equals("com.mivorio.dev673306.app704330.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev673306.app704330.AudioCache.action.DOWNLOAD")) {
            downloadFile(intent.getStringExtra("com.mivorio.dev673306.app704330.extra.FROM_URI"),
                         intent.getBooleanExtra("com.mivorio.dev673306.app704330.extra.OVERWRITE", false),
                         intent.getBooleanExtra("com.mivorio.dev673306.app704330.extra.AUTOPLAY", false));
        } else if (action.equals("com.mivorio.dev673306.app704330.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev673306.app704330.extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated unless new start
        // requests are pending.
        return START_NOT_STICKY;
    }

    /**
     * Tells listeners that a load or save of the named cache file was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev673306.app704330.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev673306.app704330.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Only an item whose status is DOWNLOADING gets a cancel request, so QUEUED items are left
     * alone. The status becomes CANCELLED later, when FileDownloader's CANCELLED broadcast reaches
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if (cache == null) return;
        if ((fromUri == null) || (fromUri.length() <= 0)) return;

        // Only a running download can be cancelled
        CacheItem.DownloadStatus status = cache.getStatus(fromUri);
        if (status == CacheItem.DownloadStatus.DOWNLOADING) {
            Intent intent = new Intent("com.mivorio.dev673306.app704330.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivorio.dev673306.app704330.extra.FROM_URI", fromUri);
            startService(intent);
        }
    }

    /**
     * Returns false for no map, an empty URI, caching disabled, or an item that is not cached.
     * Otherwise it returns true at once, before the asynchronous deletion finishes and even if it
     * fails; the real outcome arrives as a DELETED or ERROR broadcast. An empty stored path
     * returns true without doing anything.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cache == null) return false;
        if ((fromUri == null) || (fromUri.length() <= 0)) return false;

        if (!CachePrefs.isCachingEnabled()) {
            // caching disabled
            return false;
        }

        if (!cache.isCached(fromUri))
            return false;

        // Declared final so that the callback can capture the path for its broadcasts and error
        // message.
        final String toPath = cache.getPath(fromUri);
        if ((toPath != null) && (toPath.length() > 0)) {
            final File file = new File(toPath);
            if (file.exists()) {
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onResult(boolean deleted) {
                        // After deletion, the item stays in the cache with completed set to false
                        // and status READY. This is the same as the file-missing branch below. The
                        // service's own setters skip the cache once onDestroy has dropped it.
                        if (deleted) {
                            setCompleted(fromUri, false);
                            setStatus(fromUri, CacheItem.DownloadStatus.READY);
                            Intent intent = new Intent();
                            intent.setAction("com.mivorio.dev673306.app704330.AudioCache.broadcast.DELETED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.mivorio.dev673306.app704330.extra.FROM_URI", fromUri);
                            intent.putExtra("com.mivorio.dev673306.app704330.extra.TO_PATH", toPath);
                            sendBroadcast(intent);
                        } else {
                            // The error text is built from a string resource with the file path
                            // filled in, and it is sent with the item's URI in FILE.
                            String message = getString(R.string.unable_to_delete_file, toPath);
                            Intent intent = new Intent();
                            intent.setAction("com.mivorio.dev673306.app704330.AudioCache.broadcast.ERROR");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.mivorio.dev673306.app704330.extra.ERROR_MESSAGE", message);
                            intent.putExtra("com.mivorio.dev673306.app704330.extra.FILE", fromUri);
                            sendBroadcast(intent);
                        }
                    }
                });
                // The file is deleted through FileDeleteTask, and the result comes back in the
                // callback above.
                task.execute(toPath);
            } else {
                // The file is already gone, so the item is reset at once with no DELETED
                // broadcast.
                cache.setCompleted(fromUri, false);
                cache.setStatus(fromUri, CacheItem.DownloadStatus.READY);
            }
        }
        return true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, when a client binds again after
        // all have unbound.
        return true;
    }

    /**
     * Acts only on broadcasts whose FILENAME matches loadingFilename, so results from a load that
     * a newer request has replaced are dropped. Every matching outcome clears the loading state.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev673306.app704330.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev673306.app704330.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    cacheFilename = filename;
                    // The previous map is discarded without a save here; switchCache is the path
                    // that saves it first.
                    cache = (AudioCacheMap)intent.getParcelableExtra("com.mivorio.dev673306.app704330.extra.AUDIO_CACHE");
                    if (filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }
                    // The incoming map has no listener of its own, so the same rebroadcasting
                    // wrapper used in onCreate is attached again.
                    cache.setListener(new CacheStore.CacheListener() {
                        @Override
                        public final void onStatusChanged(String filename, CacheItem.DownloadStatus status) {
                            broadcastStatus(filename, status);
                            if (listener != null) listener.onStatusChanged(filename, status);
                        }
                    });
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev673306.app704330.AudioCache.broadcast.LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev673306.app704330.extra.FILENAME", filename);
                    sendBroadcast(i);
                    loading = false;
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev673306.app704330.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev673306.app704330.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev673306.app704330.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev673306.app704330.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loading = false;
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles the saver's three outcomes the same way apart from the broadcast it sends. Each
     * clears the saving state and then starts any pending load, so a switchCache goes ahead even
     * when its save failed or was cancelled.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev673306.app704330.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev673306.app704330.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev673306.app704330.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev673306.app704330.extra.FILENAME", filename);
                    sendBroadcast(i);
                    saving = false;
                    savingFilename = "";
                    // The pending name is cleared after its load starts, so a second save result
                    // cannot start the switch again.
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev673306.app704330.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev673306.app704330.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev673306.app704330.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev673306.app704330.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    saving = false;
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Every branch acts only for a non-empty URI that is already in the current map. This filters
     * out broadcasts for items the map does not hold, such as those left over after a load
     * replaced it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev673306.app704330.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev673306.app704330.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev673306.app704330.extra.TO_PATH");
                        // The status is moved to DOWNLOADING, which is the state cancelDownload
                        // requires before it sends a cancel request.
                        cache.setStatus(fromUri, CacheItem.DownloadStatus.DOWNLOADING);
                        Intent i = new Intent();
                        i.setAction("com.mivorio.dev673306.app704330.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.mivorio.dev673306.app704330.extra.FROM_URI", fromUri);
                        i.putExtra("com.mivorio.dev673306.app704330.extra.TO_PATH", toPath);
                        sendBroadcast(i);
                    }
                }
            }

            // This chain begins with a fresh if, but the four action strings differ, so at most
            // one branch runs for any broadcast.
            if ("com.mivorio.dev673306.app704330.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev673306.app704330.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev673306.app704330.extra.TO_PATH");
                        // The item is marked completed with status DOWNLOADED; deleteCachedFile
                        // later reverses this by setting completed to false and the status to
                        // READY.
                        cache.setCompleted(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.DownloadStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev673306.app704330.extra.AUTOPLAY", false);

                        Intent i = new Intent();
                        i.setAction("com.mivorio.dev673306.app704330.AudioCache.broadcast.DOWNLOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.mivorio.dev673306.app704330.extra.FROM_URI", fromUri);
                        i.putExtra("com.mivorio.dev673306.app704330.extra.TO_PATH", toPath);
                        i.putExtra("com.mivorio.dev673306.app704330.extra.AUTOPLAY", autoplay);
                        sendBroadcast(i);
                    }
                }
            } else if ("com.mivorio.dev673306.app704330.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Download was cancelled
                final String fromUri = intent.getStringExtra("com.mivorio.dev673306.app704330.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (cache.contains(fromUri)) {
                        // Only the status changes here; no AudioCache action is broadcast directly
                        // for a cancelled download.
                        cache.setStatus(fromUri, CacheItem.DownloadStatus.CANCELLED);
                    }
                }
            } else if ("com.mivorio.dev673306.app704330.FileDownloader.broadcast.ERROR".equals(action)) {
                // Downloader caught an error
                final String fromUri = intent.getStringExtra("com.mivorio.dev673306.app704330.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (cache.contains(fromUri)) {
                        // The item's status becomes ERROR before any error broadcast is sent.
                        cache.setStatus(fromUri, CacheItem.DownloadStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev673306.app704330.extra.ERROR_MESSAGE");
                        // When the downloader sends a message, it is forwarded with the failed URI
                        // in FILE. Otherwise the generic error with an empty FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent i = new Intent();
                            i.setAction("com.mivorio.dev673306.app704330.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.mivorio.dev673306.app704330.extra.ERROR_MESSAGE", errorMessage);
                            i.putExtra("com.mivorio.dev673306.app704330.extra.FILE", fromUri);
                            sendBroadcast(i);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }
}
