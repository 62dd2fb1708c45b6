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
 * Loads playlists from storage, expands them from resource arrays,
 * and saves them to storage from memory.
 * <p>
 * Results are reported back with broadcasts.
 */

public class Audio344470_PlaylistManager extends IntentService
{

	/** 
	 *  Playlist currently held in memory 
	 */
	private static Playlist currentPlaylist = null;
	
	
	/**
	 *  Current status of the playlist loader/saver 
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	

	/** 
     * Loads and saves playlist files 
     */
	private volatile Playlist.PlaylistFile loader;
	
	
	/** 
     * Expands a playlist from resource arrays 
     */	
	private volatile Playlist.PlaylistExpander expander;
	
	
	/**
	 * Signals the current process should be cancelled.
	 */
	private volatile boolean cancelled;

	

	
   
	
	/**
	 * IntentService needs a no-argument constructor; the name labels its worker thread.
	 */
	public Audio344470_PlaylistManager()
	{
		super("Audio344470_PlaylistManager");
	}
	
	
	/**
	 * Sets the current playlist
	 * @param playlist The playlist to hold in memory
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		// Static so the playlist outlives the service, which IntentService stops once its queue is
		// empty.
		currentPlaylist = playlist;
	}
	
	
	/**
	 * Gets the current playlist
	 * @return The current playlist in memory
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}	
	
	
	
	  public void onCreate()
	  {
	    super.onCreate();
	  }
	  
	  
	  /**
	   * Cancels unfinished work when the service is destroyed.
	   */
	  public void onDestroy()
	  {
		  /* Ensure no partial results are saved */
		  if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving()))
			  this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		  
		  // Any expander that is running or expanding is cancelled; unlike the loader above, a
		  // SAVING status does not spare it.
		  if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
			  this.expander.cancel();
			  
		  super.onDestroy();
	  }
	  
	  

	  /**
	   *  Called every time startService() is called.
	   *  A Cancel message cancels the current work (if any) and stops the service.
	   */
	  public int onStartCommand(Intent intent, int flags, int startId)
	  {
		  // onStartCommand runs on the main thread, so CANCEL takes effect at once instead of
		  // waiting behind queued intents on the worker.
		  if (intent != null)
		  {
			  /* It's a Cancel message */
			  if ("com.fenvevio.sholawatnissasabyan.Audio344470.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			  {
				  /* Set flag so any running process will also know we are cancelling */
				  this.cancelled = true;
				  
	   			  /* If we have a loader then tell it to cancel all work */
	   			  if (this.loader != null)
	   				  this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
	   			  
	   			  /* ... same for the expander */
	   			  if (this.expander != null)
	   				  this.expander.cancel();
	   			  
	   			  // cancelled is never cleared, so later LOAD or EXPAND work in this instance
	   			  // reports cancellation. stopSelf() without an id stops the service whatever
	   			  // start ids are still queued.
	   			  this.stopSelf();
			  }
		  }
	      
		  // Every intent, CANCEL included, is still queued for onHandleIntent, where CANCEL does
		  // nothing.
		  return super.onStartCommand(intent, flags, startId); 
	  }
	  
	  
	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 *
	 * Action may be: LOAD, EXPAND, SAVE, or CANCEL
	 *
	 * @param intent The value passed to Context.startService(Intent).
	 *        This may be null if the service is being restarted after
	 *        its process has gone away.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
       	if (intent != null)
        {
        	final String action = intent.getAction();
        	        	
 
        	if ("com.fenvevio.sholawatnissasabyan.Audio344470.PlaylistManager.action.LOAD".equals(action))
            	  { 
   				this.setStatus(PlaylistStatus.LOADING);
   				
   				/* Get extras */
   				String filename = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.FILENAME");
   				
                // Default is 24 * 60 * 60 * 1000 = 86,400,000 ms; zero or a negative value turns
                // off the staleness check in loadPlaylist.
                long maxAgeMs = intent.getLongExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
   				
   				/* Validate filename */
   				if (filename == null || "".equals(filename))
   				{
   					// Status is set before the broadcast because broadcastError copies this.status
   					// into its extra.
   					this.setStatus(PlaylistStatus.ERROR_LOADING);
   					
   					/* Broadcast failed result */
   					this.broadcastError(filename, null);
   					
   					return;
   				}
   					
   				/* Call the load playlist method to do the work */
   				Playlist playlist = loadPlaylist(filename, maxAgeMs);
   				
				
   				/* If finish quickly due to cancellation */
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
				{
					// Checked after loading, so a cancelled load reports CANCELLED_LOADING even if
					// a playlist was read, and currentPlaylist is left unchanged. A cancelled
					// expander from an earlier EXPAND in this instance also counts.
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					
					/* Broadcast failed result */
					this.broadcastError(filename, null);
					
					return;
				}
				
				
				/* If no playlist then broadcast that it was not loaded (loadPlaylist sets the status) */
				if (playlist == null)
				{
					/* Broadcast failed result */
					Intent localIntent = new Intent();
					// The STATUS extra is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING.
					localIntent.setAction("com.fenvevio.sholawatnissasabyan.Audio344470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					localIntent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.STATUS", this.status.name());
					localIntent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(localIntent);
				}
				else
				{
					if (playlist != null)
					{
						/* Broadcast the filename to the main context */
						Intent localIntent = new Intent();
		 			    localIntent.setAction("com.fenvevio.sholawatnissasabyan.Audio344470.PlaylistManager.broadcast.PLAYLIST_LOADED");
		 			   
		 			    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		 			    
		 			    /* Push it into the current playlist */
		 			    currentPlaylist = playlist;
		 			    
		 			    // currentPlaylist is replaced before the broadcast, so receivers can read
		 			    // it through getCurrentPlaylist.
		 			    localIntent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.FILENAME", filename); 
	 		            this.sendBroadcast(localIntent);
					}
				}
        	  }  
	        else if ("com.fenvevio.sholawatnissasabyan.Audio344470.PlaylistManager.action.EXPAND".equals(action))
        	  { 
	        	 this.setStatus(PlaylistStatus.EXPANDING);
        		  
        		/* Validation 
        		 * 
        		 *   We must have a playlist object to hang the properties on
        		 */
        		 
        		 Playlist playlistTemplate = getCurrentPlaylist();
        		
        		 /* If no template then error handler */
        		 if (playlistTemplate == null)
        		 {
        			 this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        			 
        			 /* Broadcast failed result */
        			 this.broadcastError(null, null);        			
        			 
        			 return;
        		 }
        		
        		 
        		/* Get extras */
        		int filesRes = intent.getIntExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesRes = intent.getIntExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsRes = intent.getIntExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesRes = intent.getIntExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.FILENAME");
				// Saving needs the flag and a filename that is not empty; a null filename passes
				// this test, but savePlaylist then rejects it and broadcasts ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
        		  
        		Playlist playlist = null;
        		
        		/* If we've been cancelled in the meantime then don't expand the list */
        		if (this.cancelled)
        		{
        			// Only the flag set by CANCEL in onStartCommand is checked here; the
        			// expander's own cancel is checked after expansion.
        			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			
        			/* Broadcast cancelled result */
            		this.broadcastError(null, playlistTemplate.id);        			
            		return;
        		}
        		else if (playlistTemplate != null)
        		{
        			Resources resources = getResources();
        		
	        		if (resources != null)
	        		{
	        			// Held in a field so that CANCEL and onDestroy can reach this expansion.
	        			this.expander = new Playlist.PlaylistExpander(playlistTemplate.id, playlistTemplate.title);
	        			
	        			if (this.expander != null)
	        			{
	        				// A missing resource id extra gives 0, which getStringArray rejects
	        				// with Resources.NotFoundException.
	        				String[] files = resources.getStringArray(filesRes);
	            			String[] titles = resources.getStringArray(titlesRes);
	            			String[] descriptions = resources.getStringArray(descriptionsRes);
	            			String[] trackTypes = resources.getStringArray(trackTypesRes);
	            			
	            			/* Copy across existing properties */
	            			this.expander.author = playlistTemplate.author;
	            			this.expander.subtitle = playlistTemplate.subtitle;
	            			this.expander.rights = playlistTemplate.rights;
	            			this.expander.imageName = playlistTemplate.imageName;
	            			
	            			/* Build the expanded playlist from the resource arrays */
	    					playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();            				
	        			}	        				
	        		}
        		}        			
        		
        		/* If cancelled in the meantime then return */
	        	if (this.expander != null && this.expander.isCancelled())
	        	{
	        		// A cancelled expansion is discarded even if a list was built, and
	        		// currentPlaylist keeps its old value.
	        		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			
        			/* Broadcast failed result */
            		this.broadcastError(null, playlistTemplate.id);
            		
            		return;
	        	}	        		
        		
        		
        		/* Broadcast result */
        		if (playlist != null)
        		{
        			this.setStatus(PlaylistStatus.EXPANDED);
        			
        			if (playlist != null)
					{
						/* Broadcast the ID to the main context */
						Intent localIntent = new Intent();
		 			    localIntent.setAction("com.fenvevio.sholawatnissasabyan.Audio344470.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		 			    
		 			    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		 			    
		 			    /* Push it into the current playlist */
		 			    currentPlaylist = playlist;
		 			    
		 			    // The same object that replaced currentPlaylist is the one saved below.
		 			    localIntent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.PLAYLIST_ID", playlist.id); 
	 		            this.sendBroadcast(localIntent);
					}        			
        			
        			/* Save result immediately */
	        		if (saveAfterExpanding == true)
	        			this.savePlaylist(playlist, filename);
        		}
        		else
        		{
        			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        			
        			/* Broadcast failed result */
        			this.broadcastError(null, playlistTemplate.id);
        		}
		    }
	        else if ("com.fenvevio.sholawatnissasabyan.Audio344470.PlaylistManager.action.SAVE".equals(action))
         	{
	        	this.setStatus(PlaylistStatus.SAVING);
	        	
	        	/* Call the save playlist method to do the work */
	        	String filename = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.FILENAME");
				
	        	// Saves whatever currentPlaylist holds when the intent is handled; null leads to
	        	// ERROR_SAVING.
	        	this.savePlaylist(currentPlaylist, filename);        	
	        	
				return;
			}  
	       /* A Cancel message is handled in onStartCommand */		    
	       else if ("com.fenvevio.sholawatnissasabyan.Audio344470.PlaylistManager.action.CANCEL".equals(action))
	       {
	       }
       }        	
	}	 
	
	
	/**
	 *  Loads a playlist from the named filename.
	 *
	 * @param filename     Filename
	 * @param maxAgeMs     Maximum age in milliseconds
	 * @return             The loaded playlist, or null if it could not be loaded or is stale
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs)
	{
		/* Use a member field so can cancel it */
		this.loader = new Playlist.PlaylistFile();
		Playlist playlist = null;
		
			
		if (this.loader != null)
		{	
			long now, timeSince;
			
	
			try
			{
				// The time is taken before loading, so time spent loading is not counted toward
				// the age.
				now = System.currentTimeMillis();
				
				this.loader.load(this, filename);
	
	            if (!this.loader.isCancelled() && !this.loader.hasFailed())
	            {
					// Example: with the 86,400,000 ms default, a file stamped 25 hours ago gives
					// 90,000,000 and is STALE. A negative age, a timestamp in the future, is stale
					// as well. A stale file returns null.
					timeSince = now - this.loader.timestamp;
				      
					/* Is it stale? */
					if (maxAgeMs > 0 && (timeSince < 0 || timeSince > maxAgeMs))
						this.setStatus(PlaylistStatus.STALE);
					else
					{
						playlist = this.loader.getPlaylist(this);
						
						this.setStatus(PlaylistStatus.FRESH);
					}
	            }
	            else
	            	this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException ex)
			{
				// Caught before IOException because FileNotFoundException is a subclass of it.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
		}
		
		return playlist;
	}
	
	
	/**
	 * Saves to disk a specific playlist object from memory with a given filename
	 * @param playlist The playlist object interface to a playlist in memory
	 * @param filename The filename to use for saving
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename falls through to the ERROR_SAVING broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
  			this.setStatus(PlaylistStatus.SAVING);
  		  		  	
  			/* Replace existing loader with one that holds the current file */
  			this.loader = new Playlist.PlaylistFile(playlist);
  				
  			if (this.loader == null)
  				return;
  			
	  		try
			{
	  			/* The fact that the loader holds the current file means we don't have to pass a Playlist object */
				this.loader.save(this, filename);
				
				// SAVED is set only after save returns; if save throws, the status stays SAVING
				// until ERROR_SAVING is set below.
				this.setStatus(PlaylistStatus.SAVED);
				
				/* Broadcast result back */
    			Intent localIntent = new Intent();
	  		    localIntent.setAction("com.fenvevio.sholawatnissasabyan.Audio344470.PlaylistManager.broadcast.PLAYLIST_SAVED");
	  		   
	  		    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	 	            
	  		    /* Include the filename that was saved */
	 	        localIntent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.FILENAME", filename);
	
	 	        this.sendBroadcast(localIntent);
	 	              
				return;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		
		/* If we made it here the save must have failed */
       	this.setStatus(PlaylistStatus.ERROR_SAVING);
       
       	/* Broadcast failed result */
     	this.broadcastError(filename, null);
	}
	
	/**
	 * Sets current status to in memory field and to shared preferences
	 * @param status The new status
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field feeds the broadcast extras; the preference copy serves the static getters,
		// which have no service instance.
		this.status = status;
		
		/* Store in shared preferences so the status can be checked from other contexts */
        SharedPreferences prefs = this.getSharedPreferences(
        		"com.fenvevio.sholawatnissasabyan.Audio344470.PlaylistManager",
				  Context.MODE_PRIVATE);
        
        if (prefs != null)
        {
		        SharedPreferences.Editor editor = prefs.edit();
		        
			if (editor != null)
			{
			        editor.putString("STATUS", status.name());
	
				/* Use commit for synchronous wiring to prefs immediately */
			        editor.commit();
			}
        }		 
	}
	
	
	/**
	 * Gets current status from shared prefs
	 * @param context ContextWrapper
	 * @return Current status from Shared Preferences
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.fenvevio.sholawatnissasabyan.Audio344470.PlaylistManager", Context.MODE_PRIVATE);
		
		if (sharedPrefs != null)
		{
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			if (sharedPrefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));			
		}
		
		return status;
	}		
	
	
	/**
	 * Checks if a playlist is being expanded
	 * @param context ContextWrapper
	 * @return true if expanding
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.EXPANDING);
	}	
	
	/**
	 * Checks if something being loaded or expanded
	 * @param context ContextWrapper
	 * @return true if loading or expanding
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		// EXPANDING makes isExpanding, isLoading and isSaving all return true.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Checks if saving or expanding
	 * @param context ContextWrapper
	 * @return true if saving or expanding
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Broadcasts that an error occurred but allows details to be added
	 */
	private void broadcastError(String filename, String playlistId)
	{
		/* Broadcast result back */
		Intent localIntent = new Intent();
        localIntent.setAction("com.fenvevio.sholawatnissasabyan.Audio344470.PlaylistManager.broadcast.ERROR");
       
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
		/* Include the current status */
		localIntent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.STATUS", this.status.name());
        
        /* Possible that failure wasn't linked to a file */
        if (filename != null)
        	localIntent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.FILENAME", filename);
        
        /* Possible that failure wasn't linked to a playlist */
        if (playlistId != null)
        	localIntent.putExtra("com.fenvevio.sholawatnissasabyan.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        this.sendBroadcast(localIntent);		
	}
}
