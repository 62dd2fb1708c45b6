/*
 * Keeps an in-memory audio cache keyed by source URI and drives separate background services that
 * download files, save the cache to a file and load it back, all talking to this service through
 * broadcasts. Commands arrive as intents in onStartCommand or as direct calls from bound clients.
 * Results come back through three inner receivers registered in onCreate; each receiver updates
 * the store and rebroadcasts the outcome under this service's own actions. Save and load each
 * track one outstanding file name, and switching files saves the current cache first and loads the
 * pending one when the save reports back. The CacheStore methods forward to the wrapped store and
 * return neutral defaults once onDestroy has cleared it.
 */
package com.fenvevio.sholawatnissasabyan;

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

public class AudioCacheService extends Service implements CacheStore {

    /**
     * Name of the cache file whose contents are in the store. It is set only by a LOADED result
     * that matches loadingFile, and stays empty until the first load completes. onDestroy saves
     * the store back under this name.
     */
    private String loadedFile = "";
    private boolean loading;
    /**
     * File with a load request outstanding, or empty. loadCache refuses a second request for the
     * same name, and the loader receiver ignores results for any other name.
     */
    private String loadingFile;

    // File to load once the current save has finished
    private String pendingFile = "";

    private boolean saving;
    /**
     * File with a save request outstanding, or empty. It works like loadingFile but for the
     * saver's results.
     */
    private String savingFile;

    /**
     * Store that every CacheStore method forwards to. A LOADED result replaces the whole object,
     * and onDestroy sets it to null, after which the forwarding methods return defaults.
     */
    private CacheStore cache = new AudioCacheMap();

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Optional client listener. It is held here rather than on the store because the store object
     * is swapped on each load. The forwarding wrapper reads this field at call time.
     */
    private StatusListener listener;

    private final Handler handler = new Handler();

    /**
     * Gives binding clients a ServiceBinder built around this instance, so they can call
     * selectFile, download and the CacheStore methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Replaces a missing store, or the EMPTY constant, before a listener is attached to it.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Every status change is broadcast first and then passed to the client listener. The same
        // wrapper is installed again when a loaded store replaces this one, so the two must be
        // kept in step.
        cache.setStatusListener(new StatusListener() {
            @Override
            public void onStatusChanged(String key, CacheItem.CacheState state) {
                notifyStatusChanged(key, state);
                if (listener != null) {
                    listener.onStatusChanged(key, state);
                }
            }
        });

        // Each receiver is created and registered only while its field is null, which prevents
        // double registration. onDestroy unregisters it and nulls the field again.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.fenvevio.sholawatnissasabyan.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.fenvevio.sholawatnissasabyan.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.fenvevio.sholawatnissasabyan.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.fenvevio.sholawatnissasabyan.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.fenvevio.sholawatnissasabyan.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.fenvevio.sholawatnissasabyan.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.fenvevio.sholawatnissasabyan.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverFilter);
                // The state is reset at registration because no save result can be pending before
                // the receiver exists.
                saving = false;
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.fenvevio.sholawatnissasabyan.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.fenvevio.sholawatnissasabyan.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.fenvevio.sholawatnissasabyan.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderFilter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * Android 13 (TIRAMISU) added the export flag. Passing RECEIVER_NOT_EXPORTED limits delivery
     * to broadcasts from this app. Older releases only offer the two-argument overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    /**
     * START and SET_ITEM only get the service started and do nothing else here. For SAVE_CACHE and
     * LOAD_CACHE, a missing or empty FILENAME extra falls back to the fixed cache file name.
     * DOWNLOAD reads its overwrite and autoplay flags with a default of false. START_NOT_STICKY
     * tells the system not to recreate the service after a kill unless new commands arrive.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.fenvevio.sholawatnissasabyan.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.fenvevio.sholawatnissasabyan.AudioCache.action.SAVE_CACHE")) {
            final String filename = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.extra.FILENAME");
            saveCache((filename == null || filename.length() == 0) ? "com.fenvevio.sholawatnissasabyan_cache.dat" : filename);
        } else if (action.equals("com.fenvevio.sholawatnissasabyan.AudioCache.action.LOAD_CACHE")) {
            final String filename = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.extra.FILENAME");
            loadCache((filename == null || filename.length() == 0) ? "com.fenvevio.sholawatnissasabyan_cache.dat" : filename);
        } else if (action.equals("com.fenvevio.sholawatnissasabyan.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.fenvevio.sholawatnissasabyan.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.extra.FROM_URI");
            final boolean autoplay = intent.getBooleanExtra("com.fenvevio.sholawatnissasabyan.extra.AUTOPLAY", false);
            final boolean overwrite = intent.getBooleanExtra("com.fenvevio.sholawatnissasabyan.extra.OVERWRITE", false);
            download(fromUri, overwrite, autoplay);
        } else if (action.equals("com.fenvevio.sholawatnissasabyan.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.extra.FROM_URI");
            deleteCache(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * The receivers are unregistered first because that also resets saving and savingFile.
     * Otherwise a save still outstanding for loadedFile would make saveCache below ignore the
     * final save. The save has to run before cache is nulled, since saveCache skips a null store
     * and puts the store into its intent. No SAVED result can reach this service after this point.
     * An empty loadedFile means no file was ever loaded, and nothing is saved.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            this.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            this.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            this.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        saveCache(loadedFile);

        if (cache != null) {
            cache.setStatusListener(null);
        }

        cache = null;
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again, instead of onBind.
     * onRebind keeps its default behaviour here.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Skips an empty name, a missing store, or a name that is already being saved. For example,
     * with "a.dat" outstanding, a second saveCache("a.dat") is dropped. saveCache("b.dat") starts
     * a new save and replaces savingFile, so any later result for "a.dat" is ignored by the saver
     * receiver. The store is passed as a Parcelable extra to the saver service.
     */
    private void saveCache(String filename) {
        if ((filename != null) && (filename.length() > 0) && (cache != null) && !filename.equals(savingFile)) {
            final Intent service = new Intent(this, AudioCacheSaver.class);
            service.putExtra("com.fenvevio.sholawatnissasabyan.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            service.putExtra("com.fenvevio.sholawatnissasabyan.extra.FILENAME", filename);
            saving = true;
            savingFile = filename;
            this.startService(service);
        }
    }

    /**
     * Uses the same guards as saveCache, checked against loadingFile. Clearing a matching
     * pendingFile stops the saver receiver from requesting the same load again. The store is
     * replaced only when the loader's LOADED broadcast arrives.
     */
    final void loadCache(String filename) {
        if ((filename != null) && (filename.length() > 0) && (cache != null) && !filename.equals(loadingFile)) {
            final Intent service = new Intent(this, AudioCacheLoader.class);
            service.putExtra("com.fenvevio.sholawatnissasabyan.extra.FILENAME", filename);
            loading = true;
            loadingFile = filename;
            this.startService(service);

            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Carries the state as its enum name, so receivers compare strings rather than ordinals.
     */
    final void notifyStatusChanged(String key, CacheItem.CacheState state) {
        final Intent intent = new Intent();
        intent.setAction("com.fenvevio.sholawatnissasabyan.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.STATUS", state.name());
        intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.FILE", key);

        this.sendBroadcast(intent);
    }

    final void notifyCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.fenvevio.sholawatnissasabyan.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.FILENAME", filename);

        this.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE and no ERROR_MESSAGE extra. It is used for failed loads and
     * saves, and for download errors that arrive without a message.
     */
    final void notifyError() {
        final Intent intent = new Intent();
        intent.setAction("com.fenvevio.sholawatnissasabyan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.FILE", "");

        this.sendBroadcast(intent);
    }

    /**
     * The argument must not be null; an empty name is ignored. If no file is loaded yet, the
     * selected one is loaded directly. A different file is parked in pendingFile while the current
     * cache is saved. For example, with loadedFile "a.dat", selectFile("b.dat") saves "a.dat", and
     * the saver receiver then calls loadCache("b.dat"). Selecting the loaded file again only
     * clears any parked switch.
     */
    public final void selectFile(String selectedFile) {
        if (selectedFile.length() > 0) {
            if (loadedFile == null || loadedFile.length() == 0) {
                loadCache(selectedFile);
            } else if (!selectedFile.equals(loadedFile)) {
                // save the current cache first, the selected one is loaded afterwards
                pendingFile = selectedFile;
                saveCache(loadedFile);
            } else {
                pendingFile = "";
            }
        }
    }

    /**
     * Returns true either when the file is already cached, after broadcasting ALREADY_IN_CACHE and
     * marking the item READY, or when a download has been queued. It returns false for a missing
     * store, an empty URI, or when ConnectionSettings is not ready. An item recorded as downloaded
     * whose file no longer exists falls through to a fresh download. overwrite skips the cache
     * check entirely.
     */
    public final boolean download(final String fromUri, boolean overwrite, boolean autoplay) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cache.isDownloaded(fromUri)) {
                final String destination = cache.getPath(fromUri);
                File f = new File(destination);
                if (f.exists()) {
                    cache.setState(fromUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.fenvevio.sholawatnissasabyan.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.FROM_URI", fromUri);
                    intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.TO_PATH", destination);
                    intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.AUTOPLAY", autoplay);

                    this.sendBroadcast(intent);
                    return true;
                }
            }
            // The URI is checked against the cache first, so an item that is already cached is
            // reported even when ConnectionSettings is not ready.
            if (ConnectionSettings.isReady()) {
                cache.setState(fromUri, CacheItem.CacheState.QUEUED);
                // The cache directory must exist before the downloader writes into it. The result
                // of mkdirs is not checked.
                new File(cache.getCacheDirectory()).mkdirs();
                // A new file name is recorded before the path is read, so TO_PATH below reflects
                // the name just created.
                final String file = cache.createFilename(fromUri);
                cache.setFilename(fromUri, file);

                final Intent service = new Intent(this, FileDownloader.class);
                service.putExtra("com.fenvevio.sholawatnissasabyan.extra.FROM_URI", fromUri);
                service.putExtra("com.fenvevio.sholawatnissasabyan.extra.TO_PATH", cache.getPath(fromUri));
                // Asks the server for audio content and lists text/html as unacceptable, so an
                // HTML page served at the URI is not treated as the audio file.
                service.putExtra("com.fenvevio.sholawatnissasabyan.extra.ACCEPT_HEADER", "audio/*");
                service.putExtra("com.fenvevio.sholawatnissasabyan.extra.AUTOPLAY", autoplay);
                service.putExtra("com.fenvevio.sholawatnissasabyan.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                service.putStringArrayListExtra("com.fenvevio.sholawatnissasabyan.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                this.startService(service);
                return true;
            }
        }
        return false;
    }

    /**
     * Cancels only an item in the DOWNLOADING state; a QUEUED item is left alone. The state
     * changes to CANCELLED only when the downloader broadcasts CANCELLED back.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cache.getState(fromUri);
            if (state == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIt = new Intent("com.fenvevio.sholawatnissasabyan.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                cancelIt.putExtra("com.fenvevio.sholawatnissasabyan.extra.FROM_URI", fromUri);
                this.startService(cancelIt);
            }
        }
    }

    /**
     * Returns false for a missing store, an empty URI, a ConnectionSettings that is not ready, or
     * an item not marked downloaded. Otherwise it returns true straight away, while the deletion
     * itself finishes later in the callback. An empty stored path returns true and changes
     * nothing.
     */
    public final boolean deleteCache(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0 && ConnectionSettings.isReady()) {
            if (cache.isDownloaded(fromUri)) {
                final String path = cache.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    File f = new File(path);
                    if (f.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean result) {
                                // The store is updated only after a successful delete, so a failed
                                // delete leaves the item marked as downloaded.
                                if (result) {
                                    cache.setDownloaded(fromUri, false);
                                    cache.setState(fromUri, CacheItem.CacheState.READY);

                                    notifyDeleted(fromUri, path);
                                } else {
                                    // The error message names the path that could not be deleted,
                                    // through a formatted string resource.
                                    notifyIOError(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        cache.setDownloaded(fromUri, false);
                        cache.setState(fromUri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    private void notifyDeleted(String fromUri, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.fenvevio.sholawatnissasabyan.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.FROM_URI", fromUri);
        intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.TO_PATH", path);

        this.sendBroadcast(intent);
    }

    private void notifyIOError(String fromUri, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.fenvevio.sholawatnissasabyan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.FILE", fromUri);

        this.sendBroadcast(intent);
    }

    /**
     * This and the following CacheStore methods forward to the store. When the store is null they
     * return an empty string, CacheItem.empty(), false or NONE, or they do nothing.
     */
    @Override
    public final String getCacheDirectory() {
        String directory = "";
        if (cache != null) {
            directory = cache.getCacheDirectory();
        }
        return directory;
    }

    @Override
    public final CacheItem getItem(String key) {
        CacheItem item = CacheItem.empty();
        if (cache != null) {
            item = cache.getItem(key);
        }
        return item;
    }

    @Override
    public final boolean contains(String key) {
        boolean contained = false;
        if (cache != null) {
            contained = cache.contains(key);
        }
        return contained;
    }

    @Override
    public final boolean isDownloaded(String key) {
        boolean downloaded = false;
        if (cache != null) {
            downloaded = cache.isDownloaded(key);
        }
        return downloaded;
    }

    @Override
    public final void setDownloaded(String key, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(key, downloaded);
        }
    }

    @Override
    public final void setDuration(String key, int duration) {
        if (cache != null) {
            cache.setDuration(key, duration);
        }
    }

    @Override
    public final void setPlaybackPosition(String key, int position) {
        if (cache != null) {
            cache.setPlaybackPosition(key, position);
        }
    }

    @Override
    public final CacheItem.CacheState getState(String key) {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (cache != null) {
            state = cache.getState(key);
        }
        return state;
    }

    @Override
    public final void setState(String key, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    @Override
    public final void setState(String key, int duration, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(key, duration, state);
        }
    }

    @Override
    public final void setFilename(String key, String filename) {
        if (cache != null) {
            cache.setFilename(key, filename);
        }
    }

    @Override
    public final String getPath(String key) {
        String path = "";
        if (cache != null) {
            path = cache.getPath(key);
        }
        return path;
    }

    @Override
    public final String getFilename(String key) {
        String filename = "";
        if (cache != null) {
            filename = cache.getFilename(key);
        }
        return filename;
    }

    @Override
    public final String createFilename(String key) {
        String filename = "";
        if (cache != null) {
            filename = cache.createFilename(key);
        }
        return filename;
    }

    /**
     * Only this field changes. The wrapper installed on the current store, and on every loaded
     * store, picks up the new value on its next status change.
     */
    @Override
    public final void setStatusListener(StatusListener l) {
        listener = l;
    }


    /**
     * Turns the downloader's broadcasts into store state changes and rebroadcasts them under this
     * service's own actions. URIs the current store does not contain are ignored, so after a file
     * switch, results for items from the old cache are dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The action strings are all different, so at most one branch below runs, even though
            // this test is not chained with else to the ones that follow.
            if ("com.fenvevio.sholawatnissasabyan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    final String path = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.extra.TO_PATH");
                    cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    notifyDownloading(fromUri, path);
                }
            }
            if ("com.fenvevio.sholawatnissasabyan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    final String path = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.extra.TO_PATH");
                    cache.setDownloaded(fromUri, true);
                    cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                    // The autoplay flag travels from the download request, through the downloader,
                    // and back here. This lets the DOWNLOADED broadcast tell clients whether to
                    // start playback.
                    final boolean playAfterDownload = intent.getBooleanExtra("com.fenvevio.sholawatnissasabyan.extra.AUTOPLAY", false);
                    notifyDownloaded(fromUri, path, playAfterDownload);
                }
            } else if ("com.fenvevio.sholawatnissasabyan.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                }
            } else if ("com.fenvevio.sholawatnissasabyan.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    cache.setState(fromUri, CacheItem.CacheState.ERROR);
                    final String message = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.extra.ERROR_MESSAGE");
                    // Downloader errors that carry a message are rebroadcast with the URI;
                    // otherwise the generic error without a file is sent.
                    if (message != null && message.length() > 0) {
                        notifyError(fromUri, message);
                    } else {
                        AudioCacheService.this.notifyError();
                    }
                }
            }
        }

        private void notifyDownloading(String fromUri, String path) {
            final Intent intent = new Intent();
            intent.setAction("com.fenvevio.sholawatnissasabyan.AudioCache.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.FROM_URI", fromUri);
            intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.TO_PATH", path);

            AudioCacheService.this.sendBroadcast(intent);
        }

        private void notifyDownloaded(String fromUri, String path, boolean autoplay) {
            final Intent intent = new Intent();
            intent.setAction("com.fenvevio.sholawatnissasabyan.AudioCache.broadcast.DOWNLOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.FROM_URI", fromUri);
            intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.TO_PATH", path);
            intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.AUTOPLAY", autoplay);

            AudioCacheService.this.sendBroadcast(intent);
        }

        private void notifyError(String fromUri, String message) {
            final Intent intent = new Intent();
            intent.setAction("com.fenvevio.sholawatnissasabyan.AudioCache.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.ERROR_MESSAGE", message);
            intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.FILE", fromUri);

            AudioCacheService.this.sendBroadcast(intent);
        }
    }

    /**
     * Only the result for the current loadingFile is accepted, and anything else is ignored. A
     * LOADED result replaces the whole store with the parcel it carries. The forwarding wrapper is
     * then installed again, because the new object arrives without the service's listener. Cancel
     * and error results leave loadedFile and the store unchanged, so the previous cache stays in
     * use.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.fenvevio.sholawatnissasabyan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFile)) {
                    loadedFile = filename;
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.fenvevio.sholawatnissasabyan.extra.AUDIO_CACHE");
                    // Clears any parked switch to this file, so a save result arriving later does
                    // not load it a second time.
                    if (filename.equals(pendingFile)) {
                        pendingFile = "";
                    }
                    cache.setStatusListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(String key, CacheItem.CacheState state) {
                            notifyStatusChanged(key, state);
                            if (listener != null) {
                                listener.onStatusChanged(key, state);
                            }
                        }
                    });

                    notifyLoaded(filename);

                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.fenvevio.sholawatnissasabyan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFile)) {
                    notifyCancelled(filename);

                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.fenvevio.sholawatnissasabyan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFile)) {
                    notifyError();

                    loading = false;
                    loadingFile = "";
                }
            }
        }

        private void notifyLoaded(String filename) {
            final Intent intent = new Intent();
            intent.setAction("com.fenvevio.sholawatnissasabyan.AudioCache.broadcast.LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.FILENAME", filename);

            AudioCacheService.this.sendBroadcast(intent);
        }
    }

    /**
     * Any result for the current savingFile clears the save state and then loads the parked file,
     * if there is one. A save that is cancelled or fails does not block a switch started by
     * selectFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.fenvevio.sholawatnissasabyan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile)) {
                    notifySaved(filename);

                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // loadCache clears pendingFile itself when it starts that load. The extra
                        // clear also covers the case where loadCache declined, for example because
                        // that same name is already being loaded.
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.fenvevio.sholawatnissasabyan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile)) {
                    notifyCancelled(filename);

                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.fenvevio.sholawatnissasabyan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile)) {
                    notifyError();

                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }

        private void notifySaved(String filename) {
            final Intent intent = new Intent();
            intent.setAction("com.fenvevio.sholawatnissasabyan.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.FILENAME", filename);

            AudioCacheService.this.sendBroadcast(intent);
        }
    }
}
