/*
 * Runs playlist loading, expanding and saving as queued intents on the worker thread of an
 * IntentService, and reports each outcome as a broadcast. LOAD reads a saved playlist file and
 * keeps it only if it is fresh enough. EXPAND builds a full playlist from the current one plus
 * four string-array resources. SAVE writes the current playlist to a file. The loaded or expanded
 * playlist is kept in a static field that other classes read and set through getPlaylist and
 * setPlaylist. Each status change is stored both in a field and in private shared preferences, so
 * the static status queries work without a service instance.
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

public class Audio344484_PlaylistManager extends IntentService
{

    /**
     * The string names the IntentService worker thread. The in-memory status starts as UNKNOWN,
     * whatever status the shared preferences still hold from earlier runs.
     */
    public Audio344484_PlaylistManager()
    {
        super("Audio344484_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Replaces the shared playlist that a later EXPAND or SAVE intent works on. The field is
     * static, so the value outlives any one service instance within the process.
     */
    static void setPlaylist(Playlist p)
    {
        currentPlaylist = p;
    }

    static Playlist getPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // While status is SAVING the loader is not marked cancelled, so only a load under way is
        // flagged on teardown.
        if(status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isLoading() || fileLoader.isSaving()))
            fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while the worker is still busy with an earlier intent.
        if(intent != null)
        {
            String action = intent.getAction();
            if("com.fenvevio.sholawatnissasabyan.Audio344484.PlaylistManager.action.CANCEL".equals(action))
            {
                // LOAD and EXPAND check this flag after their long steps. Nothing clears it for
                // the rest of this service instance's life.
                cancelled = true;
                if(fileLoader != null)
                    fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                if(expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still queued to onHandleIntent, where it matches none of the LOAD,
        // EXPAND or SAVE branches.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null){
		        Playlist playlist = null;
        	String action = intent.getAction();
            boolean save_after_expanding;
        	if("com.fenvevio.sholawatnissasabyan.Audio344484.PlaylistManager.action.LOAD".equals(action)){
        		setStatus(PlaylistStatus.LOADING);
        		String filename = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.FILENAME");
                // The default maximum age is one day, 86,400,000 ms or 24 hours.
                long max_age_millisecs = intent.getLongExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        		// A null or empty filename skips loading and falls through to ERROR_LOADING below.
        		if(filename != null && !"".equals(filename)){
        			// loadPlaylist leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING
        			// and returns a playlist only in the FRESH case.
        			Playlist loadedPlaylist = loadPlaylist(filename, max_age_millisecs);
        			// Cancellation wins even over a successful read: a playlist loaded just before
        			// CANCEL arrived is dropped, and the status becomes CANCELLED_LOADING.
        			if(cancelled || fileLoader != null && fileLoader.isCancelled() || expander != null && expander.isCancelled()){
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(filename, null);
        				return;
        			}
        			if(loadedPlaylist != null){
        				if(loadedPlaylist != null){
        					Intent intent_playlist_loaded = new Intent();
        					intent_playlist_loaded.setAction("com.fenvevio.sholawatnissasabyan.Audio344484.PlaylistManager.broadcast.PLAYLIST_LOADED");
        					intent_playlist_loaded.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        					// The static playlist is replaced before the broadcast goes out, so
        					// receivers that call getPlaylist see the new one. The status stays
        					// FRESH.
        					currentPlaylist = loadedPlaylist;
        					intent_playlist_loaded.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.FILENAME", filename);
        					sendBroadcast(intent_playlist_loaded);
        				}
        				return;
        			}
        			Intent intent_playlist_not_loaded = new Intent();
        			intent_playlist_not_loaded.setAction("com.fenvevio.sholawatnissasabyan.Audio344484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        			intent_playlist_not_loaded.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        			// Status here is STALE, NOT_FOUND or ERROR_LOADING.
        			intent_playlist_not_loaded.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.STATUS", status.name());
        			intent_playlist_not_loaded.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.FILENAME", filename);
        			sendBroadcast(intent_playlist_not_loaded);
        			return;
        		}
        		// Only a null or empty filename reaches here.
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        		return;
        		}
        	if("com.fenvevio.sholawatnissasabyan.Audio344484.PlaylistManager.action.EXPAND".equals(action)){
        		setStatus(PlaylistStatus.EXPANDING);
        		// This local shadows the static field. It holds whatever playlist a prior LOAD,
        		// EXPAND or setPlaylist left.
        		Playlist currentPlaylist = getPlaylist();
        		if(currentPlaylist != null){
        			// The unexpanded id is kept so error broadcasts can still name the playlist
        			// after expanding fails or is cancelled.
        			String playlist_unexpanded_id = currentPlaylist.id;
        			// Each resource id defaults to 0 when the extra is absent and is passed
        			// unchanged to getStringArray.
        			int res_id_files = intent.getIntExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.FILES_RES_ID", 0);
        			int res_id_titles = intent.getIntExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.TITLES_RES_ID", 0);
        			int res_id_descriptions = intent.getIntExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        			int res_id_track_types = intent.getIntExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        			String filename = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.FILENAME");
        			save_after_expanding = false;
        			// A null filename also passes this test. savePlaylist then rejects the null
        			// name and reports ERROR_SAVING.
        			if(!"".equals(filename))
        				save_after_expanding = intent.getBooleanExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        			if(cancelled){
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, currentPlaylist.id);
        				return;
        			} else
        			if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in a field before expand runs, so a CANCEL
                            // handled on the main thread can reach it during the expansion.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(res_id_files);
                                String[] titles = resources.getStringArray(res_id_titles);
                                String[] descriptions = resources.getStringArray(res_id_descriptions);
                                String[] track_types = resources.getStringArray(res_id_track_types);
                                // Title, id, description, version, category and image name carry
                                // over from the unexpanded playlist. The four resource arrays go
                                // to expand.
                                Playlist.PlaylistExpander expander1 = expander;
                                expander1.description = currentPlaylist.description;
                                expander1.version = currentPlaylist.version;
                                expander1.category = currentPlaylist.category;
                                expander1.imageName = currentPlaylist.imageName;
                                playlist = expander1.expand(files, titles, descriptions, track_types).build();
                            }
                        }
                    }
        			// This is checked after expand returns, so a cancelled expansion is reported
        			// as cancelled even if a playlist was built.
        			if(expander != null && expander.isCancelled()){
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlist_unexpanded_id);
        				return;
        			}
        			if(playlist != null){
        				setStatus(PlaylistStatus.EXPANDED);
        				if(playlist != null){
        					Intent intent_playlist_expanded = new Intent();
        					intent_playlist_expanded.setAction("com.fenvevio.sholawatnissasabyan.Audio344484.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        					intent_playlist_expanded.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        					// The expanded playlist replaces the static one before
        					// PLAYLIST_EXPANDED goes out, and the broadcast carries the expanded
        					// playlist's id.
        					Audio344484_PlaylistManager.currentPlaylist = playlist;
        					intent_playlist_expanded.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        					sendBroadcast(intent_playlist_expanded);
        				}
        				// Saving happens after the broadcast and moves the status from EXPANDED to
        				// SAVED or ERROR_SAVING.
        				if(save_after_expanding)
        					savePlaylist(playlist, filename);
        				return;
        			}
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, playlist_unexpanded_id);
        			return;
        		}
        		// With no current playlist to expand, the error carries neither a filename nor an
        		// id.
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
        		}
        	if("com.fenvevio.sholawatnissasabyan.Audio344484.PlaylistManager.action.SAVE".equals(action)){
        		setStatus(PlaylistStatus.SAVING);
        		// SAVE writes the static playlist, not one sent with the intent. savePlaylist
        		// treats a null playlist as an error.
        		Playlist playlistToSave = currentPlaylist;
        		String filename = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.FILENAME");
        		savePlaylist(playlistToSave, filename);
        		return;
        		}
        	save_after_expanding = "com.fenvevio.sholawatnissasabyan.Audio344484.PlaylistManager.action.CANCEL".equals(action);
        	}
        }

    /**
     * A null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING and an
     * error broadcast. Success returns early after PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is kept in the field so CANCEL in onStartCommand can mark the save
            // cancelled. onDestroy leaves it alone while status is SAVING.
            fileLoader = new Playlist.PlaylistFile(playlist);
            if (fileLoader == null) {
                return;
            }
            try {
                fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent playlist_saved_intent = new Intent();
                playlist_saved_intent.setAction("com.fenvevio.sholawatnissasabyan.Audio344484.PlaylistManager.broadcast.PLAYLIST_SAVED");
                playlist_saved_intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                playlist_saved_intent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(playlist_saved_intent);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns the playlist only when the read succeeded and the file timestamp is within
     * max_age_milliseconds. Otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long max_age_milliseconds) {
        Playlist playlist = null;
        this.fileLoader = new Playlist.PlaylistFile();
        if (this.fileLoader != null) {
            try {
                // The time is taken before the read, so a slow load does not add to the measured
                // age.
                long currentTime = System.currentTimeMillis();
                this.fileLoader.load(this, filename);
                // A cancelled or failed read sets ERROR_LOADING and returns null.
                if (!this.fileLoader.isCancelled() && !this.fileLoader.hasFailed()) {
                    // Example with the one-day default: a file saved 25 hours ago gives fileAge
                    // 90,000,000 ms, which exceeds 86,400,000, so the status is STALE. A timestamp
                    // in the future gives a negative age and is also STALE.
                    long fileAge = currentTime - this.fileLoader.timestamp;
                    // a non-positive max age accepts any saved copy
                    if (max_age_milliseconds <= 0 || (fileAge >= 0 && fileAge <= max_age_milliseconds)) {
                        playlist = this.fileLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

	/**
	 * commit writes synchronously, so a getStatus call from another component right afterwards
	 * sees the new value. Broadcasts report the field copy.
	 */
	private void setStatus(PlaylistStatus stat)
	{
		status = stat;
		SharedPreferences prefs = getSharedPreferences("com.fenvevio.sholawatnissasabyan.Audio344484.PlaylistManager", MODE_PRIVATE);
		if(prefs != null)
		{
			android.content.SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("STATUS", stat.name());
				editor.commit();
			}
		}
	}

	/**
	 * Callers with only a context use this to read the persisted status. It returns UNKNOWN when
	 * nothing has been stored yet. valueOf accepts the names setStatus writes.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.fenvevio.sholawatnissasabyan.Audio344484.PlaylistManager", MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
			savedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return savedStatus;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus savedStatus = getStatus(context);
		return savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus savedStatus = getStatus(context);
		return savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Every error broadcast carries the current status name. The filename and playlist id are
	 * added only when non-null, so receivers must treat both as optional.
	 */
	private void broadcastError(String filename, String playlist_unexpanded_id)
	{
		Intent intent = new Intent();
		intent.setAction("com.fenvevio.sholawatnissasabyan.Audio344484.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
			intent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.FILENAME", filename);
		if(playlist_unexpanded_id != null)
			intent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.PLAYLIST_ID", playlist_unexpanded_id);
		sendBroadcast(intent);
	}

	/**
	 * Being static, this is shared with other classes through getPlaylist and setPlaylist and
	 * survives the service being destroyed while the process lives.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These volatile fields are written by onStartCommand on the main thread and read by
	 * onHandleIntent on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistFile fileLoader;
	private volatile PlaylistStatus status;
}
