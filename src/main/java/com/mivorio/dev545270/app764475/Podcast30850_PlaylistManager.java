package com.mivorio.dev545270.app764475;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background.
 * 
 * Progress of the playlist operations is reported through local broadcasts.
 */
public class Podcast30850_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every request in the process; the load action replaces it, the expand action reads
	 * it and then replaces it with the expanded result, and the save action writes whatever it
	 * holds at that moment.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and set the loader and
	 * expander to cancelled while onHandleIntent is still using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Only a mirror of the last value passed to setStatus; other components read the copy stored
	 * in shared preferences through readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set to true by a cancel intent and never cleared, so every later request handled by this
	 * service instance is treated as cancelled.
	 */
	private volatile boolean cancelled;
	
	/*
	 * where to save the current status for the sole purpose of getting it back out again...
	 */
	private final static String PREFS_NAME = "com.mivorio.dev545270.app764475.Podcast30850.PlaylistManager";

	//
	// Intent actions
	//
	
	public static final String BASE_ACTION = "com.mivorio.dev545270.app764475.Podcast30850.PlaylistManager";
	
    // To load a playlist from a file
    private static final String ACTION_LOAD_PLAYLIST = BASE_ACTION + ".action.LOAD";

    // To expand a playlist
    private static final String ACTION_EXPAND_PLAYLIST = BASE_ACTION + ".action.EXPAND";

    // To save a playlist to a file
    private static final String ACTION_SAVE_PLAYLIST = BASE_ACTION + ".action.SAVE";
    
    // To cancel the current load/expand/save process
    private static final String ACTION_CANCEL_PLAYLIST = BASE_ACTION + ".action.CANCEL";

    // Broadcast for playlist loaded
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BASE_ACTION + ".broadcast.PLAYLIST_LOADED";
    
    // Broadcast for playlist could not be loaded
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BASE_ACTION + ".broadcast.PLAYLIST_NOT_LOADED";
    
    // Broadcast for playlist expanded
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BASE_ACTION + ".broadcast.PLAYLIST_EXPANDED";
    
    // Broadcast for playlist saved
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BASE_ACTION + ".broadcast.PLAYLIST_SAVED";
    
    // Broadcast for playlist error
    public static final String BROADCAST_ACTION_PLAYLIST_ERROR = BASE_ACTION + ".broadcast.ERROR";
    
    //
    // Intent extras
    //
    
    public static final String EXTRA_BASE = "com.mivorio.dev545270.app764475.PlaylistManager";    
    
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = EXTRA_BASE + ".extra.FILENAME";
    public static final String EXTRA_STATUS = EXTRA_BASE + ".extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";
	
    /**
     * Creates an intent that loads the specified playlist, regardless of its age.
     *
     * @param context
     * @param playlistFile
     * @see PlaylistStatus
     */
    static Intent createLoadIntent(Context context, String playlistFile) {
    	// Create an intent for the PlaylistManager service
    	Intent serviceIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Podcast30850_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, playlistFile);
        // A max age of zero turns off the staleness check in loadPlaylist. A load intent without
        // this extra falls back to one day (86400000 ms).
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
    	return serviceIntent;
    }
    
    /*
     * Load the specified playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    	
    	loader = new Playlist.PlaylistLoader();
    	Playlist loadedPlaylist = null;
    	
    	// Load the playlist from the file using the PlaylistLoader instance
    	if (loader != null) {
	    	try {
	    		long now = System.currentTimeMillis();
	    		loader.load(this, filename);
	    		if (!loader.isCancelled() && !loader.isFailed()) {
	    			// A negative age means lastModified is later than now (for example after the
	    			// clock was changed). That case is treated as stale in the same way as a
	    			// playlist older than the limit.
	    			long age = (now - loader.lastModified);
			        if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
			        	// playlist is too old
			        	setStatus(PlaylistStatus.STALE);
			        	return null;
			        } else {
				    	// Reached when the age is within the limit, or when maxAgeMilliseconds is 0 or less. For
				    	// example, with a limit of 86400000 and an age of 90000000, the code takes
				    	// the stale branch and never gets here.
				    	loadedPlaylist = loader.build(this);
				        setStatus(PlaylistStatus.FRESH);
				 
					// Offer this playlist to the AudioService
					AudioService.onPlaylistLoaded(loadedPlaylist);					
			        }
			                	        
	    		} else if (loader.isFailed()) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
			} catch (FileNotFoundException e) {
				// A missing file produces NOT_FOUND, and null is returned, so the caller sends
				// PLAYLIST_NOT_LOADED carrying this status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
		return loadedPlaylist;
    }
    
    /**
     * Provides direct access to playlist status.
     *
     * @param context Context within the application's shared preferences repository
     * @see PlaylistStatus
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS")) {
    		// valueOf throws IllegalArgumentException when the stored string is not a
    		// PlaylistStatus constant name.
    		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	} 
    	return status;
    }
    
    public static String getActionPrefix() {
    	// The prefix of this manager's actions and broadcasts, with a trailing dot; without it the
    	// text is the preferences file name that readStatus and setStatus use.
    	return PREFS_NAME + ".";
    }
    
    /*
     * Allows the client to set the playlist object used by the expand and save actions
     * 
     * @see #ACTION_EXPAND_PLAYLIST
     * @see #ACTION_SAVE_PLAYLIST
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /*
	 * Save a playlist to the specified file.
	 * 
     * @see #ACTION_EXPAND_PLAYLIST
     * @see #ACTION_SAVE_PLAYLIST
     */
    private void savePlaylist(Playlist playlist, String filename) {

    	// Null or empty input is reported as ERROR_SAVING before SAVING is ever stored.
    	if (playlist == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
	    	return;
    	}
    	
		setStatus(PlaylistStatus.SAVING);
		
    	// Replaces the loader field, so a cancel intent or onDestroy arriving during the save acts
    	// on this loader.
    	loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
		} catch (IOException e) {
			e.printStackTrace();
	    	setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
	    	return;
		}
		setStatus(PlaylistStatus.SAVED);
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);

    }
    
	/*
	 * Side-effect method that changes the status and saves the new status in app preferences
	 */
	private void setStatus(PlaylistStatus s) {
		// change the object status
		status = s;
		// save status value in app preferences also
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", s.name());
				// commit() writes synchronously, so readStatus called from another component sees
				// the new value as soon as this returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status as it stands at this moment, so setStatus has to be called before this
		// method.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() { 
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	//
	// Service defaults
	//
	
    public Podcast30850_PlaylistManager() {
        super("Podcast30850_PlaylistManager");
    }
    
	@Override
    public void onCreate() {
		super.onCreate();
		// Make sure local broadcasting is used
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this); 
	}
	@Override
    public void onDestroy() {
		// Don't interrupt a running save operation
		if (status != PlaylistStatus.SAVING) {
	    	// Cancel any running loader
	    	if (loader != null && (loader.isLoading() || loader.isSaving())) {
	    		// Setting the state field is the only cancel signal given to the loader; the load
	    		// or save has to check it for the cancel to take effect.
	    		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
	    	}
		}
        // Cancel any running expander
    	if (expander != null && (expander.isRunning() || expander.isStarted())) {
    		expander.cancel();
    	}
	    super.onDestroy();
	}
    
	@Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		
    		final String action = intent.getAction();
        	if (ACTION_LOAD_PLAYLIST.equals(action)) {
        		setStatus(PlaylistStatus.LOADING);

        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// The one-day default applies only when the extra is absent; createLoadIntent
        		// always passes 0.
        		final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // defaults to one day
        		
        		if (filename != null && !"".equals(filename)) {
	        		
	        		final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);

	        		// If the request was cancelled, report it as an error
	                final boolean cancelled = this.cancelled 
	                		|| (loader != null && loader.isCancelled()) 
	                		|| (expander != null && expander.isCancelled());
	                // Cancellation takes priority over a successful load; a playlist that was
	                // loaded is then discarded and currentPlaylist is left unchanged.
	                if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	                } else if (loadedPlaylist != null) {
	                	// Send a PLAYLIST_LOADED broadcast
	                    if (loadedPlaylist != null) {
	                		Intent broadcastIntent = new Intent();
	                		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
	                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                		
	                		// Set only after a load that succeeded and was not cancelled, so
	                		// expand and save requests that come afterwards work on this playlist.
	                		currentPlaylist = loadedPlaylist;
	                		
	                		// broadcast that the playlist file has been loaded
	                		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                		// broadcast that the Playlist has been instantiated
	                		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
	                		broadcastManager.sendBroadcast(broadcastIntent);
	                	}
	                } else {
	        			Intent broadcastIntent = new Intent();
	        	        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
	        	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        	        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
	        	        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	                	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                	broadcastManager.sendBroadcast(broadcastIntent);
	                }
        		} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
            	}
            	
    		} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist expandedPlaylist = null;
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
	        		final String playlistId = playlist.id;
	                // When an id extra is missing it defaults to 0, and getStringArray then throws
	                // Resources.NotFoundException.
	                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // A null filename passes this check. savePlaylist then reports it as an error
	                // rather than writing anything.
	                final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                	
	                // This is the service-wide flag set by a cancel intent; once set it blocks
	                // every expand request that follows.
	                if (!cancelled) {
                		final Resources res = this.getResources();
                		if (res != null) {
            				expander = new Playlist.PlaylistExpander(playlist.id, playlist.audioFolder);
		                		if (expander != null) {

		                			final String[] files = res.getStringArray(filesResId);
		                			final String[] titles = res.getStringArray(titlesResId);
		                			final String[] descriptions = res.getStringArray(descriptionsResId);
		                			final String[] trackTypes = res.getStringArray(trackTypesResId);
		                			
		                			expander.repeatMode = playlist.repeatMode;			
		                			expander.shuffleMode = playlist.shuffleMode;			
		                			expander.currentIndex = playlist.getCurrentIndex();			
		                			expander.currentPosition = playlist.currentPosition;
								
		                			expandedPlaylist = expander.
		                				expand(
												files,
												titles,
												descriptions,
												trackTypes).
		                				build();
		                		}
                		}
	                } else {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistId);
	        			return;
	                }
	                // This catches a cancel that arrives while build() is running. The method
	                // returns here without reaching the save step.
	                if (expander != null && expander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistId);
	                    return;
	                }               					
					if (expandedPlaylist != null) {
	            		setStatus(PlaylistStatus.EXPANDED);
	                	// Offer this playlist to the AudioService
	            		AudioService.onPlaylistExpanded(expandedPlaylist);					
	 					// Send a PLAYLIST_EXPANDED broadcast
	                   	if (expandedPlaylist != null) {
	                		Intent broadcastIntent = new Intent();
	                		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
	                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                		currentPlaylist = expandedPlaylist;
	                		// broadcast that the Playlist has been instantiated
	                		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                		broadcastManager.sendBroadcast(broadcastIntent);
	                	}
	            		// Save the expanded playlist to a file if requested
	            		if (saveAfterExpanding) {
	                		// Runs after EXPANDED has been broadcast, so listeners can receive
	                		// EXPANDED first and then SAVED or ERROR.
	                		savePlaylist(expandedPlaylist, filename);
	            		}
					} else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, playlistId);
					}
                } else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
                }
    		} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            	// savePlaylist overwrites this with ERROR_SAVING when the filename or
            	// currentPlaylist is missing.
            	setStatus(PlaylistStatus.SAVING);
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
    		} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
    			// handled in onStartCommand()
    		}
    	}
	}
	
    @Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {      		
    		final String action = intent.getAction();
    		// Handled here on the main thread, not in onHandleIntent, so that it takes effect
    		// while a queued request is still being processed.
    		if (ACTION_CANCEL_PLAYLIST.equals(action)) {
    			// cancel any loading or expanding operations
    			cancelled = true;
            	if (loader != null) {
        	    	// Notify loader to cancel
    	    		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    	                    
            	}
            	if (expander != null) {
                    // Stop any expand operation
                	expander.cancel();
            	}
                // Stopping the service triggers onDestroy, which cancels the loader and expander
                // again unless a save is in progress.
                this.stopSelf();
        	}
        }
        // The cancel intent is also queued, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
	}
    
}
