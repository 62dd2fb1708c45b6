/*
 * Runs playlist jobs one at a time on a worker thread: loading a saved playlist file, expanding
 * the current playlist from resource string arrays, and saving it back to a file. Each job updates
 * a status that is kept in a field and also written to shared preferences, so other components can
 * query it through the static helpers. The static current playlist is the state the jobs share: a
 * load or an expand sets it, and an expand or a save reads it, so an expand needs a successful
 * load first. Results go out as broadcasts carrying the filename, playlist id or status. A cancel
 * request is handled on the main thread by flagging the file and the expander, and the worker
 * checks those flags after a load or an expand returns.
 */
package com.fenvevio.sholawatnissasabyan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Jobs are queued and handled in order, so a later load, expand or save sees the current playlist
 * left by earlier ones.
 */
public class Audio344503_PlaylistManager extends IntentService {

    ////////////////
    // PARAMETERS //
    ////////////////

    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Volatile because the worker thread creates it while onStartCommand and onDestroy read and
     * cancel it on the main thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set to true only by ACTION_CANCEL in onStartCommand; onHandleIntent reads it to abandon a
     * load or expand.
     */
    private volatile boolean cancelled;
    /**
     * Last status passed to setStatus; broadcastError and the not-loaded broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // A shared preference file for keeping track of the status

    private static final String PLAYLIST_MANAGER_PREFERENCE_FILE = "com.fenvevio.sholawatnissasabyan.Audio344503.PlaylistManager";
    /**
     * Key under which setStatus stores the status name and getStatus reads it back.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCE_STATUS = "STATUS";

    // The current playlist

    private static Playlist currentPlaylist;

    /**
     * The playlist lives in a static field, not in the service instance, so it outlives each
     * service instance while the process runs.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
         Audio344503_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio344503_PlaylistManager.currentPlaylist;
    }

    public Audio344503_PlaylistManager() {
        // The name given to the worker thread.
        super("Audio344503_PlaylistManager");
    }

    ///////////////////////
    // LIFECYCLE CALLBACKS
    ///////////////////////

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the file is not marked cancelled, so a save in progress is left
        // alone; any other load or save that is still running is marked CANCELLED.
        if(this.status != PlaylistStatus.SAVING &&
                this.playlistFile != null &&
                (this.playlistFile.isLoading() || this.playlistFile.isSaving())) {
            this.playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        // A pending or running expansion is cancelled so it does not go on after the service is
        // gone.
        if(this.playlistExpander != null &&
                (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect even while
        // the worker is busy with an earlier job.
        if(intent != null) {
            final String action = intent.getAction();
            if(Audio344503_PlaylistManager.ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if(this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if(this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // The intent still goes to super, so ACTION_CANCEL also reaches onHandleIntent,
                // which does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Playlist playlist = null;

        if(intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Load playlist:

                setStatus(PlaylistStatus.LOADING);

                // Get filename and max age parameters from intent:

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the default maximum age is 24 hours: 24 × 60 × 60 × 1000 =
                // 86,400,000 ms.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000);

                // If filename not specified, no need to process request:

                if(filename == null || "".equals(filename)) {
                    // A null or empty filename ends the job at once with ERROR_LOADING and an
                    // error broadcast.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load playlist:

                playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Was loading cancelled?

                if(this.cancelled ||
                        (this.playlistFile != null &&
                                this.playlistFile.isCancelled()) ||
                        (this.playlistExpander != null &&
                                this.playlistExpander.isCancelled())) {
                    // Checked after loadPlaylist returns, so a cancel overrides whatever status
                    // loadPlaylist set, and no playlist is stored even if one was read.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if(playlist != null) {

                    // Set current playlist:

                    setCurrentPlaylist(playlist);

                    // Notify interested receivers:

                    if(playlist != null) {
                        // The loaded playlist is already current when this broadcast goes out, so
                        // receivers can read it through getCurrentPlaylist.
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(localIntent);
                    }

                } else {

                    // A null playlist means loadPlaylist left status at STALE, NOT_FOUND or
                    // ERROR_LOADING; receivers tell these apart by EXTRA_STATUS.
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_STATUS, this.status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(localIntent);

                }

            } else if(ACTION_EXPAND.equals(action)) {

                // Expand playlist:

                setStatus(PlaylistStatus.EXPANDING);

                // Check that the playlist has been loaded:

                final Playlist currentPlaylist = getCurrentPlaylist();
                if(currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept here so the error broadcasts below can name the playlist even
                // when expansion yields nothing.
                final String currentPlaylistId = currentPlaylist.id;

                // Get parameters (resource id's and filename) from extras:

                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Get save-after-expanding flag from extras:

                boolean saveAfterExpanding = false;
                // The save flag is read only when the filename is not empty; a null filename
                // passes this test, but savePlaylist then rejects it and reports ERROR_SAVING.
                if(!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // Expand playlist:

                // Was the expansion aborted?

                if (this.cancelled) {

                    // A cancel that came before the expander was built ends the job here with
                    // CANCELLED_EXPANDING.
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);    // Notify interested receivers
                    return;

                }

                // Check that current playlist not null and obtain resources:

                else if(currentPlaylist == null) {
                    playlist = null;
                } else {

                    Resources resources = getResources();
                    if(resources == null) {
                        playlist = null;
                    } else {

                        // Stored in the field so that onStartCommand and onDestroy can cancel it
                        // while expand runs.
                        this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if(this.playlistExpander == null) {
                            playlist = null;
                        } else {

                            // Get resource arrays:

                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The current playlist's description, author, image name and category
                            // are copied onto the expander before the tracks are expanded.
                            this.playlistExpander.description = currentPlaylist.description;
                            this.playlistExpander.author = currentPlaylist.author;
                            this.playlistExpander.imageName = currentPlaylist.imageName;
                            this.playlistExpander.category = currentPlaylist.category;

                            // Expand the tracks in the playlist given the resources:

                            playlist = this.playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();

                        }
                    }
                }

                // Was the expansion cancelled?

                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {

                    // Checked even when a playlist was built: a cancelled expansion is dropped,
                    // and the current playlist stays as it was.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);    // Notify interested receivers
                    return;

                }

                if (playlist != null) {

                    // Set the current status to expanded:

                    setStatus(PlaylistStatus.EXPANDED);

                } else {

                    // Set the current status to errored:

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Reached when resources or the expander were null or the build returned null.
                    broadcastError(null, currentPlaylistId);	// Notify interested receivers
                    return;
                }

                // Set current playlist:

                if(playlist != null) {
                    // The expanded playlist replaces the loaded one as current, then receivers get
                    // its id.
                    setCurrentPlaylist(playlist);
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    sendBroadcast(localIntent);
                }

                // Save playlist after expanding if requested:

                if(saveAfterExpanding && playlist != null) {
                    // savePlaylist sets SAVING, then SAVED or ERROR_SAVING, and sends its own
                    // broadcast, so EXPANDED is not the final status when saving is requested.
                    savePlaylist(playlist, filename);
                }

            } else if(ACTION_SAVE.equals(action)) {

                // Save current playlist:

                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current; if none is loaded or no filename is given,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

            } else if(ACTION_CANCEL.equals(action)) {

                // Nothing to do: this should have been handled in the onStartCommand
                // callback to deal with immediate stops/aborts.

            }
        }

    }

    /**
     * Load a playlist from a file
     * @param filename the filename to load the playlist's data file from
     * @return Playlist object loaded from the specified file
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        final Context context = this;

        // Kept in the field so a cancel from the main thread can flag this loader while load runs.
        this.playlistFile = new Playlist.PlaylistFile();
        Playlist playlist = null;

        if(this.playlistFile != null) {

            try {
                // The time is taken before reading, so the age is measured from when the request
                // started, not from when the read finished.
                long now = System.currentTimeMillis();
                // Attempt to read the file:
                this.playlistFile.load(context, filename);
                // Has the load succeeded?
                if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed()) {
                    // Unsuccessful load: no playlist loaded
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long playlistTimestamp = this.playlistFile.timestamp;
                    long age = now - playlistTimestamp;
                    // With maxAge 86,400,000 ms and a timestamp 90,000,000 ms ago, age exceeds
                    // maxAge and the file is STALE; a timestamp in the future gives a negative age
                    // and is also STALE; a maxAge of 0 or less turns the check off.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        // Too old...
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Fresh!
                        playlist = this.playlistFile.getPlaylist(context);
                        // Only on this path is a playlist returned; every other path returns null
                        // with the reason in status.
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, so receivers can tell it apart from a read
                // error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Success returns early; an empty or null filename, a null playlist or an IOException all fall
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);	// Set status to saving
            // Stored in the field so onDestroy can see that a file operation is under way; while
            // status is SAVING it does not cancel it.
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            if (this.playlistFile == null) {
                return;
            }
            final Context context = this;
            try {
                this.playlistFile.save(context, filename);
                setStatus(PlaylistStatus.SAVED);    // Set status to saved
                // Notify interested receivers
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(localIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }

   ///////////
    // UTILS //
    ///////////

    private void setStatus(PlaylistStatus status) {
        // The field is set first so broadcastError, called later, sends this status.
        this.status = status;
        // Also persist it to the shared preferences:
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCE_FILE, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(PLAYLIST_MANAGER_PREFERENCE_STATUS, status.name());
                // commit writes synchronously, so once setStatus returns, getStatus called from
                // another component sees the new value.
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Reads the persisted status, so callers can query it without a reference to the service; it
     * returns UNKNOWN if no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Read it from the shared preferences:
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCE_FILE, MODE_PRIVATE);
        if(preferences != null && preferences.contains(PLAYLIST_MANAGER_PREFERENCE_STATUS)) {
            // Enum.valueOf throws IllegalArgumentException if the stored name matches no constant.
            status = PlaylistStatus.valueOf(preferences.getString(PLAYLIST_MANAGER_PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // True while a load or expand is in progress; a status left at LOADING or EXPANDING stays
        // in the preferences until a later setStatus call.
        PlaylistStatus status = Audio344503_PlaylistManager.getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Same persisted-status check as above, narrowed to expansion alone.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        // True while a save or expand is in progress, since both read and replace the current
        // playlist.
        PlaylistStatus status = Audio344503_PlaylistManager.getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Every failure path calls this after setStatus, so EXTRA_STATUS carries the cause; the
     * filename and id extras are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Notify interested receivers
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, this.status.name());
        if(filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(localIntent);
    }

    ////////////
    // ACTION //
    ////////////

    public static final String ACTION_LOAD = "com.fenvevio.sholawatnissasabyan.Audio344503.PlaylistManager.action.LOAD";
    /**
     * These actions select which branch of onHandleIntent runs; CANCEL is acted on in
     * onStartCommand.
     */
    public static final String ACTION_EXPAND = "com.fenvevio.sholawatnissasabyan.Audio344503.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.fenvevio.sholawatnissasabyan.Audio344503.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.fenvevio.sholawatnissasabyan.Audio344503.PlaylistManager.action.CANCEL";

    /**
     * Broadcasts sent with CATEGORY_DEFAULT; receivers match on these actions.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.fenvevio.sholawatnissasabyan.Audio344503.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvevio.sholawatnissasabyan.Audio344503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenvevio.sholawatnissasabyan.Audio344503.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.fenvevio.sholawatnissasabyan.Audio344503.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.fenvevio.sholawatnissasabyan.Audio344503.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by request intents and result broadcasts; EXTRA_FILENAME is used in both
     * directions.
     */
    public static final String EXTRA_FILENAME = "com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.PLAYLIST_ID";

}
