/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reports each
 * outcome through local broadcasts, and stores progress as a status name in a private
 * SharedPreferences file so getStatus and the is* helpers can query it from elsewhere.
 * onHandleIntent dispatches on the action. LOAD reads a file with PlaylistLoader and checks its
 * age. EXPAND builds a new playlist from four string-array resources with a PlaylistExpander
 * seeded from the current playlist. SAVE writes the current playlist. The static currentPlaylist
 * is set after a successful load or expand, and expand and save read it. CANCEL is intercepted in
 * onStartCommand, which flags the running loader or expander and stops the service; onHandleIntent
 * checks those flags once the work returns.
 */
package com.mivorio.dev545270.app764475;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast30854_PlaylistManager extends IntentService {

	/**
	 * Preference file holding the single "STATUS" key, which setStatus writes and getStatus reads.
	 */
	private static final String PLAYLISTMANAGER_PREFERENCE_FILE = "com.mivorio.dev545270.app764475.Podcast30854.PlaylistManager";

	/**
	 * Actions dispatched by onHandleIntent; CANCEL is acted on in onStartCommand instead.
	 */
	private static final String PLAYLISTMANAGER_ACTION_LOAD = "com.mivorio.dev545270.app764475.Podcast30854.PlaylistManager.action.LOAD";
	private static final String PLAYLISTMANAGER_ACTION_EXPAND = "com.mivorio.dev545270.app764475.Podcast30854.PlaylistManager.action.EXPAND";
	private static final String PLAYLISTMANAGER_ACTION_SAVE = "com.mivorio.dev545270.app764475.Podcast30854.PlaylistManager.action.SAVE";
	private static final String PLAYLISTMANAGER_ACTION_CANCEL = "com.mivorio.dev545270.app764475.Podcast30854.PlaylistManager.action.CANCEL";

	private static final String PLAYLISTMANAGER_EXTRA_FILENAME = "com.mivorio.dev545270.app764475.PlaylistManager.extra.FILENAME";
	/**
	 * Read with a default of one day when absent; zero or a negative value turns off the staleness
	 * check.
	 */
	private static final String PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev545270.app764475.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLISTMANAGER_EXTRA_STATUS = "com.mivorio.dev545270.app764475.PlaylistManager.extra.STATUS";
	private static final String PLAYLISTMANAGER_EXTRA_PLAYLIST_ID = "com.mivorio.dev545270.app764475.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * The four resource-id extras are read with a default of 0 and passed to
	 * Resources.getStringArray.
	 */
	private static final String PLAYLISTMANAGER_EXTRA_FILES_RES_ID = "com.mivorio.dev545270.app764475.PlaylistManager.extra.FILES_RES_ID";
	private static final String PLAYLISTMANAGER_EXTRA_TITLES_RES_ID = "com.mivorio.dev545270.app764475.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev545270.app764475.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev545270.app764475.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev545270.app764475.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	private static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev545270.app764475.Podcast30854.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev545270.app764475.Podcast30854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev545270.app764475.Podcast30854.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev545270.app764475.Podcast30854.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLISTMANAGER_BROADCAST_ERROR = "com.mivorio.dev545270.app764475.Podcast30854.PlaylistManager.broadcast.ERROR";

	/**
	 * Set in onCreate, which runs before any intent is handled; every broadcast goes through it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it is shared by all instances and the static accessors; written on the worker
	 * thread after a load or expand succeeds.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread; nothing in this class resets it to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Most recent loader, kept in a field so onStartCommand and onDestroy can mark it cancelled
	 * while it runs.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value given to setStatus; the broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	

	public Podcast30854_PlaylistManager() {
		// The name is passed to IntentService, which uses it to name its worker thread.
		super("Podcast30854_PlaylistManager");
	}

	static Intent createLoadIntent (Context context, String filename) {
		Intent intent = new Intent(PLAYLISTMANAGER_ACTION_LOAD, null, context, Podcast30854_PlaylistManager.class);
		intent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file however old it is; without this extra
		// the default would be one day.
		intent.putExtra(PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getPrefix () {
		return "com.mivorio.dev545270.app764475.Podcast30854.PlaylistManager" + ".";
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; a stored string that is not an enum name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus (ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLISTMANAGER_PREFERENCE_FILE, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}

	/**
	 * Replaces the shared playlist that later EXPAND and SAVE intents work on.
	 */
	static void setCurrentPlaylist (Playlist playlist) {
		Podcast30854_PlaylistManager.currentPlaylist = playlist;
	}

	static boolean isExpanding (ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Each helper rereads SharedPreferences, so it reflects the last status any instance
	 * committed, not this instance's field.
	 */
	static boolean isLoadingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || 
			    (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || 
			    (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, or the file is missing, and the
	 * status records which of these happened. For a cancelled load, the status is left as the
	 * caller set it.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		Playlist playlist = null;
		// A new loader is made on each call and stored in the field before loading, so a CANCEL
		// arriving mid-load can reach it.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// now is taken before the read, so time spent loading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
	            this.loader.load(Podcast30854_PlaylistManager.this, playlistFilename);
	            if ((this.loader.isCancelled()) || (this.loader.isFailed())) {
	            	if (this.loader.isFailed()) {
	            		setStatus(PlaylistStatus.ERROR_LOADING);
	            	}
	            	return playlist;
	            }
				// Example: if lastModified was 1000 ms before now and maxAgeMillis is 86400000, then
				// elapsed is 1000 and the playlist is FRESH. A negative elapsed means lastModified is
				// later than now, and that counts as stale unless the check is disabled.
				long elapsed = now - this.loader.lastModified;
				if ((maxAgeMillis <= 0) || ((elapsed >= 0) && (elapsed <= maxAgeMillis))) {
                	// Build and the AudioService notice happen only once the freshness test
                	// passes; a stale file is never built.
                	playlist = this.loader.build(Podcast30854_PlaylistManager.this);
                	setStatus(PlaylistStatus.FRESH);
                	AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException exception) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist (Playlist playlist, String playlistFilename) {
		// A null playlist or a null or empty filename ends with ERROR_SAVING and an error
		// broadcast, and no write is attempted.
		if ((playlist == null) || (playlistFilename == null) || ("".equals(playlistFilename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}
		// SAVING is stored before the write, so isSavingOrExpanding is true while it runs and
		// onDestroy leaves the loader uncancelled.
		setStatus(PlaylistStatus.SAVING);
		// This loader wraps the given playlist so save can write it; it replaces any loader kept
		// from an earlier load.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader != null) {
			try {
				this.loader.save(Podcast30854_PlaylistManager.this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, playlistFilename);
                broadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFilename, null);
			}
		}
	}

	private void setStatus (PlaylistStatus newStatus) {
		this.status = newStatus;
        // The field and the stored value are both updated; commit writes synchronously, so
        // getStatus sees the new value once this returns.
        SharedPreferences prefs = getSharedPreferences(PLAYLISTMANAGER_PREFERENCE_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
		  	SharedPreferences.Editor prefsEditor = prefs.edit();
		  	if (prefsEditor != null) {
		  		String name = newStatus.name();
		  		prefsEditor.putString("STATUS", name);
		  		prefsEditor.commit();
		  	}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLISTMANAGER_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is read from the field, so callers set the error status first; otherwise
		// receivers would see the previous status.
		broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_STATUS, status.name());		
		if (filename != null) {
			broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, a running loader is left alone; otherwise a loader that is
		// loading or saving is marked cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if ((this.loader != null) && ((this.loader.isLoading()) || (this.loader.isSaving()))) {
				this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		// A started or running expander is cancelled on every destroy, whatever the status.
		if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isStarted()))) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
    	Playlist playlist = null;
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (PLAYLISTMANAGER_ACTION_LOAD.equals(action)) {
    			// LOADING is stored before the filename is checked, so isLoadingOrExpanding turns
    			// true at once.
    			setStatus(PlaylistStatus.LOADING);
        		String filename = intent.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
    			if ((filename == null) || ("".equals(filename))) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    				return;
    			}
            	playlist = loadPlaylist(filename, maxAgeMillisecs);
            	// The service flag, loader and expander are all checked, so a CANCEL that came
            	// during the load replaces whatever status loadPlaylist set with CANCELLED_LOADING
            	// and sends an error instead of NOT_LOADED.
            	if (cancelled || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(filename, null);
    				return;
            	}
            	if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	// currentPlaylist is replaced before the broadcast is sent, so a receiver
                	// calling getCurrentPlaylist gets the new playlist.
                	Podcast30854_PlaylistManager.currentPlaylist = playlist;
                    broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
           			broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
            	} else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				// Receivers read the reason from the status, which loadPlaylist left as STALE,
    				// NOT_FOUND or ERROR_LOADING.
    				broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
            	}
    		} else if (PLAYLISTMANAGER_ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			// Expansion always starts from the shared playlist; with none set it fails with
    			// ERROR_EXPANDING and a broadcast that names neither file nor playlist.
    			Playlist sourcePlaylist = currentPlaylist;
    			if (sourcePlaylist == null) {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    				return;
    			}
    			// The source id is kept so cancel and error broadcasts name the playlist that was
    			// being expanded.
    			String expandPlaylistId = sourcePlaylist.id; 
    			int urlsResourceId = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_FILES_RES_ID, 0);
    			int titlesResourceId = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_TITLES_RES_ID, 0);
    			int descriptionsResourceId = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
    			int trackTypesResourceId = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
        		String filename = intent.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME);
    			// Example: a filename of "" gives save false; a null filename fails the equals
    			// test, so save follows the extra and savePlaylist later rejects the null with
    			// ERROR_SAVING.
    			boolean save = ("".equals(filename)) ? false : intent.getBooleanExtra(PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING, false); 
				if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, sourcePlaylist.id);
    				playlist = null;
    				return;
    			} else if (sourcePlaylist != null) {
					Resources resources = getResources();
			        if (resources != null) {
						// Stored in the field before the slow work, so onStartCommand can cancel
						// it.
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.audioFolder);
						if (expander != null) {
							// An id missing from the resources, such as the default 0, makes
							// getStringArray throw Resources.NotFoundException, and nothing here
							// catches it.
							String[] urlsArray = resources.getStringArray(urlsResourceId);
				        	String[] titlesArray = resources.getStringArray(titlesResourceId);
				        	String[] descriptionsArray = resources.getStringArray(descriptionsResourceId);
				        	String[] trackTypesArray = resources.getStringArray(trackTypesResourceId);
				        	// Copying repeat, shuffle, current index and position lets the
				        	// expanded playlist keep the source's mode and place.
				        	expander.repeatMode = sourcePlaylist.repeatMode;
				        	expander.shuffleMode = sourcePlaylist.shuffleMode;
				        	expander.currentIndex = sourcePlaylist.getCurrentIndex();
				        	expander.currentPosition = sourcePlaylist.currentPosition;
							playlist = expander.expand(urlsArray, titlesArray,
																       descriptionsArray, trackTypesArray).build();
						}
			        }
    			}
    			// Cancellation is checked on the expander after expand returns, so a cancelled
    			// expansion discards whatever the expander produced.
    			if ((expander != null) && (expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, expandPlaylistId);
    				return;
    			} else if (playlist != null) {
            		// On success the status becomes EXPANDED, AudioService is told,
            		// currentPlaylist is replaced and then the broadcast is sent.
            		setStatus(PlaylistStatus.EXPANDED);
            		AudioService.onPlaylistExpanded(playlist);
            		if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	Podcast30854_PlaylistManager.currentPlaylist = playlist;
            			broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
            		}
            		if (save) {
						// Saving moves the status on from EXPANDED to SAVING, then SAVED or
						// ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandPlaylistId);
            	}
    		} else if (PLAYLISTMANAGER_ACTION_SAVE.equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
				// Saves the shared playlist; if it is null, savePlaylist records ERROR_SAVING.
				playlist = currentPlaylist;
        		String filename = intent.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME);
				savePlaylist(playlist, filename);
    		} else if (PLAYLISTMANAGER_ACTION_CANCEL.equals(action)) {
    			// cancelling is handled in onStartCommand
    		}
    	}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread for each start, before the intent is queued for onHandleIntent,
    	// so CANCEL can reach work already in progress.
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (PLAYLISTMANAGER_ACTION_CANCEL.equals(action)) {
    			this.cancelled = true;
    			if (this.loader != null) {
    				this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    			}
    			if (this.expander != null) {
    				this.expander.cancel();
    			}
    			// The cancelled flag stays set on this instance, so a LOAD or EXPAND it handles
    			// afterwards also ends as cancelled.
    			this.stopSelf();
    		}
    	}
    	// Every intent, CANCEL included, still goes to super, which queues it for onHandleIntent.
    	return super.onStartCommand(intent, flags, startId);
    }

}
