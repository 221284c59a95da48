/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step stores a PlaylistStatus both in a
 * volatile field and in a private SharedPreferences file, so other components can poll it through
 * readStatus and the status helpers. The loaded or expanded playlist lives in a static field that
 * callers read and replace through getCurrentPlaylist and setCurrentPlaylist. Cancel requests skip
 * the queue: onStartCommand flags the running loader or expander on the main thread, and
 * onHandleIntent checks those flags after the work returns.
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

public class Audio279303_PlaylistManager extends IntentService {

	 private static final String APP_PREFIX = "com.mivorio.dev545270.app764475.Audio279303";

  // Extras use a prefix without the activity name
  private static final String EXTRA_PREFIX = "com.mivorio.dev545270.app764475.PlaylistManager.";

  // Actions
  private static final String ACTION_LOAD =
      getActionPrefix() + "action.LOAD";
  private static final String ACTION_EXPAND =
      getActionPrefix() + "action.EXPAND";
  private static final String ACTION_SAVE =
      getActionPrefix() + "action.SAVE";
  private static final String ACTION_CANCEL =
      getActionPrefix() + "action.CANCEL";

  // Broadcast actions
  private static final String BROADCAST_PLAYLIST_LOADED =
      getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED =
      getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR =
      getActionPrefix() + "broadcast.ERROR";

  // SharedPreferences
  private static final String PREFERENCES_FILE =
      APP_PREFIX + ".PlaylistManager";
  private static final String PREFERENCES_STATUS_KEY = "STATUS";

  // Extras
  private static final String EXTRA_STATUS =
      EXTRA_PREFIX + "extra.STATUS";
  private static final String EXTRA_FILENAME =
      EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID=
      EXTRA_PREFIX + "extra.PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS =
      EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_TITLES_RES_ID =
      EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_FILES_RES_ID =
      EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

  //
  // Member variables
  //
  private static Playlist currentPlaylist;
  /**
   * These fields are touched both by the worker thread and by onStartCommand and onDestroy on the
   * main thread, which is why they are volatile. The loader and expander are kept so that a cancel
   * can reach the running job.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;

  //
  // Constructor
  //
  public Audio279303_PlaylistManager() {
    super("Audio279303_PlaylistManager");
  }

  //
  // Static methods
  //
  public static String getActionPrefix() {
    return (APP_PREFIX + "." + "PlaylistManager.");
  }

  /**
   * A maximum age of 0 makes loadPlaylist accept the file however old it is. A load intent without
   * this extra would default to one day instead.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio279303_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet. updateStatus stores name(), which valueOf
   * turns back into the same constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences =
        context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    if ((null != preferences) && preferences.contains(PREFERENCES_STATUS_KEY)) {
      result =
          PlaylistStatus.valueOf(preferences.getString(PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
      return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
      return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.EXPANDING);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  //
  // Overriding IntentService methods
  //
  @Override
  public void onCreate() {
    super.onCreate();
    // Created here so the broadcast helpers have a manager before the first intent is handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (null != intent) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // The status is stored before any work starts, so pollers see LOADING while the file is
        // being read.
        updateStatus(PlaylistStatus.LOADING);

        // Extract arguments from the intent
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillisecs =
            intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

        // Load the playlist, handling errors appropriately
        if (null != filename && !"".equals(filename)) {
          // loadPlaylist itself sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, and on success it
          // also notifies AudioService.
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // A cancel can arrive during the load. The service-wide flag, or the cancelled state of
          // the loader or expander, turns the outcome into CANCELLED_LOADING even if a playlist
          // was built.
          if (!cancelled &&
              ((null == loader) || !loader.isCancelled()) &&
              ((null == expander) || !expander.isCancelled())) {
            if (null != playlist) {
              // Broadcast as a local broadcast to any listener
              broadcastPlaylistLoaded(playlist, filename);
            }
            else {
              // The broadcast carries the status that loadPlaylist left, such as STALE or
              // NOT_FOUND, so listeners can tell why nothing was loaded.
              broadcastPlaylistNotLoaded(filename);
            }
          }
          else {
            updateStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else {
          // Reached for a null or empty filename.
          updateStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        updateStatus(PlaylistStatus.EXPANDING);

        // Check that we have a playlist to expand
        Playlist playlist = getCurrentPlaylist();
        // Expansion works on the playlist kept by an earlier load or by setCurrentPlaylist.
        // Without one it ends with ERROR_EXPANDING and no playlist id.
        if (null != playlist) {
          // Create a new playlist if not cancelled and if we have resources
          // from which to build it.
          final String playlistId = playlist.id;
          Playlist expandedPlaylist = null;
          // Each resource id defaults to 0 when its extra is missing. The four string arrays are
          // handed to expand together.
          final int filesResId =
              intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId =
              intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId =
              intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId =
              intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving afterwards needs both the extra set to true and a filename that is not the
          // empty string.
          final boolean saveAfterExpanding =
              (!"".equals(filename) &&
               intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
          if (!cancelled) {
            if (null != playlist) {
              final Resources resources = getResources();
              if (null != resources) {
                // Kept in the field so a cancel from onStartCommand can stop it while it runs.
                expander =
                    new Playlist.PlaylistExpander(playlist.id, playlist.audioFolder);
                if (null != expander) {
                      final String[] files =
                          resources.getStringArray(filesResId);
                      final String[] titles =
                          resources.getStringArray(titlesResId);
                      final String[] descriptions =
                          resources.getStringArray(descriptionsResId);
                      final String[] trackTypes =
                          resources.getStringArray(trackTypesResId);
                    // Copies the repeat and shuffle modes, the current index and the position, so
                    // playback continues at the same place in the expanded list.
                    expander.repeatMode = playlist.repeatMode;
                    expander.shuffleMode = playlist.shuffleMode;
                    expander.currentIndex = playlist.getCurrentIndex();
                    expander.currentPosition = playlist.currentPosition;
                    expandedPlaylist =
                        expander.expand(files, titles, descriptions,
                                      trackTypes)
                                    .build();
                  }
                }
              }
            }
          else {
            // Reached when a cancel was flagged before expansion began. It returns at once and
            // leaves the current playlist untouched.
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }

          // A cancel that arrives while the expander runs is reported here.
          if ((null != expander) && expander.isCancelled()) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else {
            if (null != expandedPlaylist) {
              // The order matters here. AudioService is told first, then the broadcast replaces
              // currentPlaylist, and only then does the optional save write the expanded list.
              updateStatus(PlaylistStatus.EXPANDED);

              // Let AudioService know that the playlist has been expanded
              AudioService.onPlaylistExpanded(expandedPlaylist);

              // Notify any listeners that the playlist has been expanded
              broadcastPlaylistExpanded(expandedPlaylist);

              // Save the expanded playlist if requested
              if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, filename);
              }
            }
            else {
              updateStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        }
        else {
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        updateStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current. savePlaylist reports ERROR_SAVING if the playlist or
        // the filename is missing.
        savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Already handled in onStartCommand()
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (null != intent) {
      final String action = intent.getAction();
      // Handled here rather than in onHandleIntent, because that method runs queued behind the job
      // being cancelled. This method runs on the main thread as soon as the intent arrives.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;

        // Cancel any load or expand
        if (null != loader) {
          loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (null != expander) {
          expander.cancel();
        }

        // Stop self
        stopSelf();
      }
    }
    // The cancel intent is still passed to super, so it is queued and later reaches
    // onHandleIntent, which ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // Cancel a running load, unless we are in the middle of saving
    if ((status != PlaylistStatus.SAVING) &&
        (null != loader) && (loader.isLoading() || loader.isSaving())) {
      loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    }
    if ((null != expander) &&
        (expander.isStarted() || expander.isRunning())) {
      expander.cancel();
    }

    // Continue with onDestroy();
    super.onDestroy();
  }

  //
  // Private methods
  //
  private Playlist loadPlaylist(
      final String filename,
      final long maxAgeMillisecs) {

    // Load a playlist from the given filename, checking its age
    // and discarding it if too old.
    Playlist result = null;
    // Replaces any earlier loader, so a cancel reaches this one.
    loader = new Playlist.PlaylistLoader();
    if (null != loader) {
      try {
        // The time is taken before loading, so the age is measured from the start of the request.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() &&
            !loader.isFailed()) {
          long age = now - loader.lastModified;
          // Any age is accepted when maxAgeMillisecs is 0 or less; otherwise the age must lie
          // between 0 and the limit. Example: with a one-day limit (86,400,000 ms), a file
          // modified two hours earlier has an age of 7,200,000 and is FRESH. A timestamp later
          // than now gives a negative age and STALE.
          if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
            result = loader.build(this);
            updateStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
          }
          else {
            updateStatus(PlaylistStatus.STALE);
          }
        }
        else if (loader.isFailed()) {
          updateStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e) {
        // FileNotFoundException is caught before its IOException superclass so that a missing file
        // gets its own status.
        updateStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        updateStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  private void savePlaylist(
      final Playlist playlist,
      final String filename) {

    // Save the playlist to the given filename
    if ((null == playlist) ||
        (null == filename) ||
        "".equals(filename)) {
      updateStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    // SAVING is stored before the write so that onDestroy leaves the save running.
    updateStatus(PlaylistStatus.SAVING);
    // The field now holds the saving loader, which onDestroy checks through isSaving.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) {
      return;
    }
    try {
      loader.save(this, filename);
      updateStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    }
    catch (IOException e) {
      e.printStackTrace();
      updateStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  private void updateStatus(final PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences preferences =
        getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    if (null != preferences) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(PREFERENCES_STATUS_KEY, newStatus.name());
        // commit writes synchronously, so a readStatus call made after this returns sees the new
        // value.
        editor.commit();
      }
    }
  }

  private void broadcastError(
      String filename,
      String playlistId) {

    // Send a broadcast intent to notify any listeners of an error
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name lets a listener tell a cancel apart from the different error kinds. The
    // filename and playlist id are added only when known.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (null != filename) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (null != playlistId) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastPlaylistLoaded(
      final Playlist loadedPlaylist,
      final String filename) {

    // Send a broadcast intent to notify any listeners that the
    // playlist has been successfully loaded
    if (null != loadedPlaylist) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // currentPlaylist is set before sending, so a receiver that calls getCurrentPlaylist gets
      // the new playlist.
      currentPlaylist = loadedPlaylist;
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
      broadcastManager.sendBroadcast(broadcastIntent);
    }
  }

  private void broadcastPlaylistNotLoaded(
      final String filename) {

    // Send a broadcast intent to notify any listeners that the
    // playlist could not be loaded.
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastPlaylistExpanded(
      final Playlist expandedPlaylist) {

    // Send a broadcast intent to notify any listeners that the
    // playlist has been successfully expanded
    if (null != expandedPlaylist) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // As with loading, currentPlaylist is replaced before receivers are told.
      currentPlaylist = expandedPlaylist;
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
      broadcastManager.sendBroadcast(broadcastIntent);
    }
  }

  private void broadcastPlaylistSaved(
      final String filename) {

    // Send a broadcast intent to notify any listeners that the
    // playlist has been successfully saved
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

}
