/*
 * Handles playlist load, expand and save intents one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each load, expand and save step goes through
 * setStatus, which keeps the PlaylistStatus in a field and in private shared preferences, so the
 * static is... helpers can report progress without a reference to the service. The playlist last
 * loaded or expanded sits in a static field that the expand and save actions read, so expanding
 * needs an earlier successful load or setCurrentPlaylist call. Cancel intents are acted on in
 * onStartCommand, on the main thread, by flagging the active loader and expander.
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

public class Podcast30855_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by callers of getCurrentPlaylist and setCurrentPlaylist;
     * onHandleIntent replaces it only after a successful load or expand, just before the matching
     * broadcast.
     */
    private static Playlist currentPlaylist;
    /**
     * Private preferences file holding PREF_STATUS; setStatus writes it and getStoredStatus reads
     * it, so the status outlives this service instance.
     */
    private static String prefsName = "com.mivorio.dev545270.app764475.Podcast30855.PlaylistManager";
    /**
     * Volatile because the worker thread assigns loader and expander while onStartCommand and
     * onDestroy, on the main thread, read them to cancel the running job.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Status most recently set by this instance; broadcastError and the not-loaded broadcast send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel intent in onStartCommand and not cleared afterwards in this instance.
     */
    private volatile boolean cancelled;
    
    public static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev545270.app764475.Podcast30855.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev545270.app764475.Podcast30855.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev545270.app764475.Podcast30855.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL_PLAYLIST = "com.mivorio.dev545270.app764475.Podcast30855.PlaylistManager.action.CANCEL";    
    public static final String NOTIFICATION_PLAYLIST_LOADED = "com.mivorio.dev545270.app764475.Podcast30855.PlaylistManager.broadcast.PLAYLIST_LOADED";    
    public static final String NOTIFICATION_PLAYLIST_NOT_LOADED = "com.mivorio.dev545270.app764475.Podcast30855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";    
    public static final String NOTIFICATION_PLAYLIST_EXPANDED = "com.mivorio.dev545270.app764475.Podcast30855.PlaylistManager.broadcast.PLAYLIST_EXPANDED";    
    public static final String NOTIFICATION_PLAYLIST_SAVED = "com.mivorio.dev545270.app764475.Podcast30855.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String NOTIFICATION_ERROR = "com.mivorio.dev545270.app764475.Podcast30855.PlaylistManager.broadcast.ERROR";
    private static final String NOTIFICATION_CATEGORY = Intent.CATEGORY_DEFAULT;
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev545270.app764475.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev545270.app764475.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev545270.app764475.PlaylistManager.extra.FILES_RES_ID";    
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev545270.app764475.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev545270.app764475.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev545270.app764475.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev545270.app764475.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev545270.app764475.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev545270.app764475.PlaylistManager.extra.STATUS";
    public static final String PREF_STATUS = "STATUS";
    
    public Podcast30855_PlaylistManager() {
        super("Podcast30855_PlaylistManager");
    }
    
    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is; an intent without this
     * extra would get the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD_PLAYLIST, null, context, Podcast30855_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return result;
    }

    /**
     * Returns the built playlist, or null when the file is missing, unreadable, failed, cancelled
     * or too old, leaving the reason in status. The loader goes into the field first so that a
     * cancel during the load can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try 
            {
                // Taken before the read, so time spent loading does not count toward the file's
                // age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A loader that is cancelled or failed after load means the read was
                // cancelled or went wrong, so no playlist is built.
                if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.isFailed()) return result;
                long age = currentTime - loader.lastModified;
                // A max age of 0 or less means no limit. With one day (86,400,000 ms) and a file
                // changed two hours ago, age is 7,200,000 and the playlist is built; a
                // lastModified later than now gives a negative age and counts as STALE.
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
                {
                    result = loader.build(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent stores it in
                    // currentPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(result);
                }
                else setStatus(PlaylistStatus.STALE);
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored yet. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper wrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
        {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    /**
     * The ACTION_ and NOTIFICATION_ strings begin with this prefix; the EXTRA_ keys do not, as
     * they lack the Podcast30855 segment.
     */
    public static String getPrefix()
    {
        return "com.mivorio.dev545270.app764475.Podcast30855.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist value) 
    { 
        currentPlaylist = value; 
    }
    
    /**
     * Saves through a new PlaylistLoader that wraps the playlist. Success sets SAVED and
     * broadcasts NOTIFICATION_PLAYLIST_SAVED with the filename; a null playlist, a null or empty
     * filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylistFile(Playlist playlist, String filename)
    {
        if (playlist!= null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try 
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent notification = new Intent();
                notification.setAction(NOTIFICATION_PLAYLIST_SAVED);
                notification.addCategory(NOTIFICATION_CATEGORY);
                notification.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notification);
                // Returning here keeps the success path from reaching the error status below.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * commit writes synchronously, so a getStoredStatus call made right after this returns already
     * sees the new value.
     */
    private void setStatus(PlaylistStatus value)
    {
        status = value;
        SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, value.name());
                editor.commit();
            }
        }
    } 
    
    /**
     * Receivers learn which step failed from the status name, so callers set the error status
     * before calling this; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent notification = new Intent();
        notification.setAction(NOTIFICATION_ERROR);
        notification.addCategory(NOTIFICATION_CATEGORY);
        notification.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) notification.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) notification.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(notification);
    }
    
    static Playlist getCurrentPlaylist() 
    { 
        return currentPlaylist; 
    }
    
    /**
     * This and the two helpers below read the persisted status, not the field, so any component
     * with a context can call them.
     */
    static boolean isExpanding(ContextWrapper wrapper)
    {
        return getStoredStatus(wrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = getStoredStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = getStoredStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, and onHandleIntent only runs after onCreate,
        // so it is set before any use.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless the status is SAVING, a loader still loading or saving is marked CANCELLED; an
        // expander that is started or running is cancelled either way.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
        {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isStarted()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Runs on the worker thread, one intent at a time in arrival order; each load, expand or save
     * branch sets a starting status, then a final one before its broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) 
        {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) 
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails at once, without creating a loader.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancelled loader means loadPlaylist already returned without parsing.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // The not-loaded broadcast carries whichever status loadPlaylist left, such as
                    // NOT_FOUND, STALE or ERROR_LOADING.
                    if (playlist == null)
                    {
                        Intent notification = new Intent();
                        notification.setAction(NOTIFICATION_PLAYLIST_NOT_LOADED);
                        notification.addCategory(NOTIFICATION_CATEGORY);
                        notification.putExtra(EXTRA_STATUS, status.name());
                        notification.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notification);
                    }
                    else
                    {                    
                        if (playlist != null)
                        {
                            Intent notification = new Intent();
                            notification.setAction(NOTIFICATION_PLAYLIST_LOADED);
                            notification.addCategory(NOTIFICATION_CATEGORY);
                            // Stored before the broadcast so that receivers calling
                            // getCurrentPlaylist get this playlist.
                            currentPlaylist = playlist;
                            notification.putExtra(EXTRA_FILENAME, filename);
                            notification.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(notification);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) 
            {
                // Expanding reads currentPlaylist, not an intent extra, so it fails with
                // ERROR_EXPANDING when no playlist has been loaded or set.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = currentPlaylist;
                String currentId;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String filename;
                boolean saveAfterExpanding;
                Playlist expanded = null;
                if (current == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                else
                {
                    currentId = current.id;
                    // All four array ids must be supplied: a missing extra becomes 0, which
                    // getStringArray cannot resolve.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so a save can still be asked
                    // for; savePlaylistFile then ends in ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    }
                    else if (current != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Kept in the field before expanding so that a cancel in
                            // onStartCommand or onDestroy can reach it.
                            expander = new Playlist.PlaylistExpander(current.id, current.audioFolder);
                            if (expander != null)
                            {
                                String [] files = resources.getStringArray(filesResId);
                                String [] titles = resources.getStringArray(titlesResId);
                                String [] descriptions = resources.getStringArray(descriptionsResId);
                                String [] trackTypes = resources.getStringArray(trackTypesResId);
                                // Repeat, shuffle, current index and position are copied in before
                                // expand so that the built playlist keeps them.
                                expander.repeatMode = current.repeatMode;
                                expander.shuffleMode = current.shuffleMode;
                                expander.currentIndex = current.getCurrentIndex();
                                expander.currentPosition = current.currentPosition;
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // Checked after the build, so a cancel that lands during expand discards a
                // finished result.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentId);
                    return;
                }
                if (expanded != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before currentPlaylist changes and before the broadcast
                    // goes out.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null)
                    {
                        Intent notification = new Intent();
                        notification.setAction(NOTIFICATION_PLAYLIST_EXPANDED);
                        notification.addCategory(NOTIFICATION_CATEGORY);
                        currentPlaylist = expanded;
                        notification.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(notification);
                    }
                    // The save runs in this same call, so its saved or error broadcast follows the
                    // expanded one, and the final status is SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                    {
                        savePlaylistFile(expanded, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentId);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) 
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; if it is null, savePlaylistFile reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylistFile(playlist, filename);
            }
            else if (ACTION_CANCEL_PLAYLIST.equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) 
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST.equals(action)) 
            {    
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null) expander.cancel();
                // stopSelf asks the service to stop; when it is destroyed, onDestroy repeats the
                // loader and expander checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    // ACTION_LOAD_PLAYLIST 
    // .EXTRA_FILENAME
    // .EXTRA_MAX_AGE_MILLISECS (default 1000 * 60 * 60 * 24)
    // Result: .NOTIFICATION_PLAYLIST_LOADED plus .EXTRA_FILENAME, .NOTIFICATION_PLAYLIST_NOT_LOADED or .NOTIFICATION_ERROR

    // ACTION_EXPAND_PLAYLIST
    // .EXTRA_FILES_RES_ID
    // .EXTRA_TITLES_RES_ID
    // .EXTRA_DESCRIPTIONS_RES_ID
    // .EXTRA_TRACK_TYPES_RES_ID
    // .EXTRA_FILENAME
    // .EXTRA_SAVE_AFTER_EXPANDING
    // Result: .NOTIFICATION_PLAYLIST_EXPANDED or .NOTIFICATION_ERROR

    // ACTION_SAVE_PLAYLIST 
    // .EXTRA_FILENAME
    // Result: .NOTIFICATION_PLAYLIST_SAVED or .NOTIFICATION_ERROR

}
