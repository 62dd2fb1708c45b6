/*
 * Runs playlist work on one background worker thread: LOAD reads a local playlist file and checks
 * its age, EXPAND rebuilds the current playlist from string-array resources, and SAVE writes a
 * playlist to a file. Results reach other components through broadcasts and through the static
 * current playlist, which a successful load or expand replaces before its broadcast goes out. Each
 * step records its status in private shared preferences, so the static query methods can report
 * progress from outside the service. A CANCEL intent is acted on at once on the main thread by
 * flagging the loader and expander the worker is using.
 */
package com.fenvevio.sholawatnissasabyan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time in arrival order, so a SAVE sent after a LOAD or EXPAND works
 * on the playlist those steps left as current.
 */
public class Audio344493_PlaylistManager extends IntentService {

    /**
     * Mirrors the last value passed to setStatus; broadcastError and onDestroy read this field,
     * while callers outside the service read the stored copy through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // the volatile keyword guarantees visibility to other threads
    /**
     * Shared by every instance of the service and by callers of the static accessors; it is
     * replaced on the worker thread after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile; it holds the file helper of the most recent load or save.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent; the LOAD and EXPAND branches check it to report a cancelled
     * status.
     */
    private volatile boolean cancelled;

    public Audio344493_PlaylistManager() {
        super("Audio344493_PlaylistManager"); // used to name the worker thread, important only for debugging
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	Audio344493_PlaylistManager.currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return Audio344493_PlaylistManager.currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // signal the loader to cancel loading the playlist--but only if we're not saving it
        if (status != PlaylistStatus.SAVING && loader != null) {
            // Only a loader that is still loading or saving is flagged as cancelled.
            if (loader.isLoading() || loader.isSaving()) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }

        // signal the expander to cancel expanding the playlist
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is still busy; the intent is still passed to super and later reaches onHandleIntent,
     * where no branch matches it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // check for "cancel" action
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.fenvevio.sholawatnissasabyan.Audio344493.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true; // volatile boolean to guarantee visibility

                // signal the loader to cancel loading the playlist
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }

                // signal the expander to cancel expanding the playlist
                if (expander != null) {
                    expander.cancel();
                }
                
                // Stopping the service leads to onDestroy, whose checks repeat the cancellation
                // for any loader or expander still active.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the worker thread for each queued intent; a null intent, a missing action or any
     * unmatched action does nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.fenvevio.sholawatnissasabyan.Audio344493.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String localFileName = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.FILENAME");
                // Without this extra, a file older than one day (86,400,000 ms) counts as stale; a
                // value of 0 or less turns the age check off in loadPlaylist.
                long maxAgeInMilliseconds = intent.getLongExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;

                // A null or empty filename skips loading entirely and is reported as
                // ERROR_LOADING.
                if (localFileName != null && !"".equals(localFileName)) {
                    playlist = loadPlaylist(localFileName, maxAgeInMilliseconds);
                    // Cancellation is checked before the null test, so a cancelled load reports
                    // CANCELLED_LOADING even though loadPlaylist has already set ERROR_LOADING and
                    // returned null.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(localFileName, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(localFileName, null); 
                    return;
                }

                // STATUS tells receivers why: NOT_FOUND, STALE or ERROR_LOADING.
                if (playlist == null) { // if the local playlist file does not exist or there was an error loading the playlist file, return
                	Intent bcIntent = new Intent();
                	bcIntent.setAction("com.fenvevio.sholawatnissasabyan.Audio344493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                	bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	bcIntent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.STATUS", status.name());
                	bcIntent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.FILENAME", localFileName);
                	sendBroadcast(bcIntent);
                    return;
                }

                if (playlist != null) {
                	// Stored before the broadcast so that receivers calling getCurrentPlaylist get
                	// the playlist that was just loaded.
                	Audio344493_PlaylistManager.currentPlaylist = playlist; // set the current playlist

                	Intent bcIntent = new Intent();
                	bcIntent.setAction("com.fenvevio.sholawatnissasabyan.Audio344493.PlaylistManager.broadcast.PLAYLIST_LOADED");
                	bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	bcIntent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.FILENAME", localFileName);
                	sendBroadcast(bcIntent);
                }
            } else if ("com.fenvevio.sholawatnissasabyan.Audio344493.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever the last LOAD, EXPAND or setCurrentPlaylist left
                // as current.
                Playlist playlist = Audio344493_PlaylistManager.currentPlaylist;

                // error out if current playlist is null
                if (playlist != null) {
                    final String playlistID = playlist.id;
                    // A missing extra leaves an ID of 0, which Resources.getStringArray rejects by
                    // throwing Resources.NotFoundException.
                    final int filesResID = intent.getIntExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResID = intent.getIntExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResID = intent.getIntExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResID = intent.getIntExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.FILENAME");
                    // Saving needs SAVE_AFTER_EXPANDING set to true and a filename that is not
                    // empty; a null filename passes this test, but savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = 
                    		(!"".equals(filename) && intent.getBooleanExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist expandedPlaylist = null;

                    // create an expanded version of the playlist
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources appResources = getResources();
                        if (appResources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (expander != null) {
                                final String[] files = appResources.getStringArray(filesResID);
                                final String[] titles = appResources.getStringArray(titlesResID);
                                final String[] descriptions = appResources.getStringArray(descriptionsResID);
                                final String[] trackTypes = appResources.getStringArray(trackTypesResID);
                                // The source playlist's metadata is copied onto the expander so
                                // the built playlist keeps author, version, description and date,
                                // while expand takes its entries from the four resource arrays.
                                expander.author = playlist.author;
                                expander.version = playlist.version;
                                expander.description = playlist.description;
                                expander.date = playlist.date;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation during expand is checked before the result, so it is reported
                    // as CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        if (expandedPlaylist != null) {
                        	Intent bcIntent = new Intent();
                        	bcIntent.setAction("com.fenvevio.sholawatnissasabyan.Audio344493.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        	bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        	// Set before the broadcast so receivers reading getCurrentPlaylist see
                        	// the expanded playlist under the id they are sent.
                        	Audio344493_PlaylistManager.currentPlaylist = expandedPlaylist; // set the current playlist
                        	bcIntent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        	sendBroadcast(bcIntent);
                        }

                        // Saving runs after the EXPANDED broadcast, so receivers learn of the new
                        // playlist first; savePlaylist then moves the status to SAVING and on to
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                        	savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID); 
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null); 
                }
            }
            else if ("com.fenvevio.sholawatnissasabyan.Audio344493.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null playlist or a null or empty filename
                // ends in ERROR_SAVING and an error broadcast.
                savePlaylist(Audio344493_PlaylistManager.currentPlaylist, intent.getStringExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.FILENAME"));
            }
        }
    }
    
    // loads the local playlist file
    private Playlist loadPlaylist(String localFileName, long maxAgeInMilliseconds) {
        // Returns a playlist only when the file loaded and is fresh; every other path returns null
        // and leaves NOT_FOUND, STALE or ERROR_LOADING in status for the caller's broadcast.
        Playlist playlist = null;

        // initialize the playlist file loader
        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {
                // Taken before load, so the time spent reading the file is not counted toward its
                // age.
                final long timeNow = System.currentTimeMillis();
                loader.load(this, localFileName); 
                if (loader.isCancelled() || loader.hasFailed()) { // check for loading cancelled or failed
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // determine whether the playlist is still fresh given the maximum allowable age
                final long playlistAge = timeNow - loader.timestamp;
                // Example: with the default max age of 86,400,000 ms, a file written 90,000,000 ms
                // earlier is STALE and no playlist is built; a timestamp ahead of the clock gives
                // a negative age and is also STALE.
                if (maxAgeInMilliseconds > 0 && (playlistAge < 0 || playlistAge > maxAgeInMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // getPlaylist runs only for a fresh file, so a stale file is never turned into
                    // a Playlist.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } 
            catch (FileNotFoundException fnfe) { // the local playlist file does not exist
                setStatus(PlaylistStatus.NOT_FOUND);
            } 
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
    
    // saves the local playlist file
    private void savePlaylist(Playlist playlist, String filename) {
        // Requires a playlist and a non-empty filename; otherwise control falls through to the
        // error report at the end.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader lets onDestroy see this save through isSaving, and because status
            // is SAVING it leaves the save to finish.
            loader = new Playlist.PlaylistFile(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("com.fenvevio.sholawatnissasabyan.Audio344493.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);

                // Returning here skips the shared failure path below, which is reached after a
                // caught IOException or a rejected argument.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // if execution reaches this point, an error occurred while saving the playlist
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    // sets the current status of the service to the shared preferences of this app
    private void setStatus(PlaylistStatus newStatus) {
    	// The field is set before the preferences write, so broadcastError, which reads the field,
    	// reports the same value that gets stored.
    	this.status = newStatus;
        SharedPreferences prefs = this.getSharedPreferences("com.fenvevio.sholawatnissasabyan.Audio344493.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the stored status is in place before any
                // broadcast that follows on this thread.
                editor.commit();
            }
        }
    }

    // returns the stored status of the service
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Falls back to UNKNOWN when nothing is stored yet; stored values come from name() in
        // setStatus, so valueOf maps them back to the same constant.
        PlaylistStatus statusToReturn = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.fenvevio.sholawatnissasabyan.Audio344493.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            statusToReturn = PlaylistStatus.valueOf(statusString);
        }

        return statusToReturn;
    }
    
    // returns whether a playlist is being expanded
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These checks read the stored status, so they reflect the last setStatus call even after
        // the service has stopped; a finished status such as EXPANDED or SAVED makes them false.
        boolean isExpanding = false;
        if (getStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
        	isExpanding = true;
        }
        return isExpanding;
    }

    // returns whether a playlist is being loaded or expanded
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean isLoadingOrExpanding = false;
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
        	isLoadingOrExpanding = true;
        }
        return isLoadingOrExpanding;
    }

    // returns whether a playlist is being saved or expanded
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean isSavingOrExpanding = false;
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
        	isSavingOrExpanding = true;
        }
        return isSavingOrExpanding;
    }
    
    // broadcasts an error message
    private void broadcastError(String fileName, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fenvevio.sholawatnissasabyan.Audio344493.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was set last, so each caller sets its specific error or cancelled
        // status first; fileName and playlistID are added only when they are not null.
        broadcastIntent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            broadcastIntent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        sendBroadcast(broadcastIntent);
    }
}
