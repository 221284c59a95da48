/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND fills
 * the loaded playlist from string-array resources, and SAVE writes it back, each reporting through
 * local broadcasts. Every step passes through setStatus, which keeps the status in a volatile
 * field and also persists it to shared preferences, so the static isLoading, isSaving and
 * isExpanding helpers can query it from any context. The static loadedPlaylist links the actions:
 * LOAD sets it, EXPAND reads it and replaces it with the expanded copy, and SAVE writes it. A
 * CANCEL intent is acted on in onStartCommand on the main thread, setting flags the worker thread
 * checks after loading or expanding, so EXPAND and SAVE rely on an earlier LOAD or
 * setLoadedPlaylist.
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

public class Podcast30856_PlaylistManager extends IntentService {

    /**
     * Replaced on every load and save; onStartCommand and onDestroy mark it cancelled from the
     * main thread while the worker thread may still be using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast read
     * it, so setStatus must run before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;  // Flag to indicate that loading or expanding the playlist has been cancelled.
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared by every instance and by the static accessors, and it outlives a
     * single run of the service.
     */
    private static Playlist loadedPlaylist;

  /** Create an intent asking this service to load a {@link Playlist} from the given file.
   */
    static Intent createLoadIntent(final Context context, final String playlistFileName) {
        // The component is named explicitly, and the action string matches the LOAD branch in
        // onHandleIntent.
        final Intent intent = new Intent("com.mivorio.dev545270.app764475.Podcast30856.PlaylistManager.action.LOAD", null, context, Podcast30856_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.FILENAME", playlistFileName);
        // A max age of 0 makes loadPlaylist accept a file of any age; without this extra
        // onHandleIntent would fall back to one day.
        intent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Load a playlist from a file.
     *
     * @param playlistFileName file name of the playlist.
     * @param maxAgeMilliSecs Maximum accepted age in milliseconds of the playlist file; 0 or less accepts any age.
     * @return the playlist, or null if it is stale, cancelled or could not be read.
     */
    private Playlist loadPlaylist(final String playlistFileName, final long maxAgeMilliSecs) {
        // Stays null unless the load succeeds and the age check passes.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // began and not from when reading ended.
                final long now = System.currentTimeMillis();
                loader.load(this, playlistFileName);
                // A loader that reports itself failed or cancelled here yields no playlist; a
                // failed one sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Reject the file if its age is out of range.
                    final long age = now - loader.lastModified;
                    // Example: with a limit of one day (86,400,000 ms), a file modified two hours
                    // ago has an age of 7,200,000 and is accepted; a lastModified in the future
                    // gives a negative age and is rejected as STALE.
                    if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is built only after the age check, so a stale file is read
                        // but never turned into a playlist.
                        playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Hand the loaded playlist to the audio service.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    // A loader that was cancelled but did not fail leaves the status at LOADING;
                    // onHandleIntent then sees the cancellation and sets CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the same preferences file and key that setStatus writes, and returns UNKNOWN when no
     * status has been stored yet; valueOf succeeds because setStatus only ever stores enum names.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // Check the current status of PlaylistManager background processes.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
            final SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev545270.app764475.Podcast30856.PlaylistManager", Context.MODE_PRIVATE);
            if (preferences != null && preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        return status;
    }

    /**
     * Every action and broadcast string used by this service starts with this prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev545270.app764475.Podcast30856.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on, without running a LOAD
     * first.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise it wraps
     * the playlist in a fresh loader, saves, and announces PLAYLIST_SAVED with the filename, or
     * ERROR_SAVING if an IOException is thrown.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Assigning the field lets onStartCommand reach this loader, but onDestroy leaves it alone
        // while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // Announce that the playlist was saved.
            final Intent intent = new Intent();
            intent.setAction("com.mivorio.dev545270.app764475.Podcast30856.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first and the preferences afterwards; commit writes synchronously, so
     * readStatus sees the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev545270.app764475.Podcast30856.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /** Broadcast a ERROR intent. The caller should set the value of {@link #status}
     *  to indicate the type of error which occurred.
     *
     * @param filename Name of the playlist file being loaded or saved.
     * @param playlistId ID of the playlist being expanded.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // The error broadcast carries the current status name as its reason; the filename and
        // playlist id extras are added only when they are non-null.
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev545270.app764475.Podcast30856.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public Podcast30856_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast30856_PlaylistManager");
    }

  /* =================================  */
  /* Class methods                      */
  /* =================================  */
    static Playlist getLoadedPlaylist() {
            return loadedPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        // The answer comes from the persisted status, so it reflects the last step of any instance
        // of this service, not only a running one.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving, because an EXPAND request can end by saving the
        // expanded playlist.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

  /* =================================  */
  /* Interface Service                  */
  /* =================================  */
  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast goes through this manager; onCreate runs before any intent is handled, so it
    // is set by then.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
      // A loader that is saving is not cancelled; a loader that is still loading or saving under
      // another status is marked cancelled, and an expander that has started or is running is
      // cancelled.
      if (status != PlaylistStatus.SAVING && loader != null) {
          if (loader.isLoading() || loader.isSaving()) {
              loader.state = Playlist.PlaylistLoader.State.CANCELLED;
          }
      }
      if (expander != null) {
          if (expander.isStarted() || expander.isRunning()) {
              expander.cancel();
          }
      }
    super.onDestroy();
  }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request stops the loader and the expander, and stops the service.
        if (intent != null) {
            final String action = intent.getAction();
            // Cancelling here rather than in onHandleIntent takes effect while earlier work is
            // still running, because onStartCommand runs on the main thread and onHandleIntent
            // would only see the intent after the queued work ends.
            if ("com.mivorio.dev545270.app764475.Podcast30856.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass still queues the intent, so a CANCEL also reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.mivorio.dev545270.app764475.Podcast30856.PlaylistManager.action.LOAD".equals(action)) {
          // LOADING is persisted before any file access, so isLoading reports true for the whole
          // load.
          setStatus(PlaylistStatus.LOADING);
          // Get file name and max age from intent
          final String filename = intent.getStringExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.FILENAME");
          // Defaults to one day when the extra is missing; createLoadIntent always passes 0, which
          // accepts any age.
          final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
          if (filename != null && !"".equals(filename)) {
              final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
              // Cancellation is checked first, so a playlist that finished loading is still
              // discarded if a cancel arrived in the meantime.
              if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                  // The loading or expanding of the playlist has been cancelled, so just tidy up and return.
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
              } else if (playlist != null) {
                  // Broadcast the result
                  if (playlist != null) {
                      final Intent broadcastIntent = new Intent();
                      broadcastIntent.setAction("com.mivorio.dev545270.app764475.Podcast30856.PlaylistManager.broadcast.PLAYLIST_LOADED");
                      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                      // The static field is set before the broadcast goes out, so receivers
                      // calling getLoadedPlaylist see the new playlist.
                      loadedPlaylist = playlist;
                      broadcastIntent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.FILENAME", filename);
                      broadcastIntent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                      broadcastManager.sendBroadcast(broadcastIntent);
                  }
              } else {
                  // Report that no playlist was loaded.
                  final Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction("com.mivorio.dev545270.app764475.Podcast30856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The status sent here tells receivers why loading failed: STALE, NOT_FOUND or
                  // ERROR_LOADING.
                  broadcastIntent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.STATUS", status.name());
                  broadcastIntent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.FILENAME", filename);
                  broadcastManager.sendBroadcast(broadcastIntent);
              }
          } else {
              // Filename is invalid
              setStatus(PlaylistStatus.ERROR_LOADING);
              // The filename extra is left out of the error broadcast when it is null.
              broadcastError(filename, null);
          }
      } else if ("com.mivorio.dev545270.app764475.Podcast30856.PlaylistManager.action.EXPAND".equals(action)) {
            // EXPANDING is persisted first, so isLoading and isSaving also report true during
            // expansion.
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = this.loadedPlaylist;
            String playlistId = null;
            if (playlist != null) {
                playlistId = playlist.id;
                // Get resource IDs of the file, title, description and track type arrays from intent
                final int filesResId = intent.getIntExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename;
                final boolean saveAfterExpanding;

                Playlist expandedPlaylist = null;
                // A CANCEL received earlier in this service's life stops the expansion before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // A new expander is created for each EXPAND, and the field assignment lets
                        // onStartCommand and onDestroy cancel it.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.audioFolder);
                        if (expander != null) {
                            // Expand the loaded playlist using the arrays from resources.
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.repeatMode = playlist.repeatMode;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.currentIndex = playlist.getCurrentIndex();
                            expander.currentPosition = playlist.currentPosition;
                            // The expander gets the loaded playlist's repeat and shuffle modes,
                            // current track and position before it expands.
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancelled expander is reported as CANCELLED_EXPANDING even if it returned a
                // playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service is told first, and the static field is replaced before the
                    // broadcast, so later SAVE requests write the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // Broadcast the expanded playlist.
                    if (expandedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev545270.app764475.Podcast30856.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        this.loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Save the expanded playlist to the file named in the intent, if asked to.
                    filename = intent.getStringExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.FILENAME");
                    // A save needs the flag and a non-empty name; a missing filename is null,
                    // passes the empty-string test, and if the flag is true savePlaylist then
                    // rejects it with ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Reached when no expanded playlist was produced, for example when
                    // getResources returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // Without a loaded playlist there is nothing to expand, so the error carries no
                // playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
      } else if ("com.mivorio.dev545270.app764475.Podcast30856.PlaylistManager.action.SAVE".equals(action)) {
          setStatus(PlaylistStatus.SAVING);
          // savePlaylist sets SAVING again and reports ERROR_SAVING if no playlist has been loaded
          // or the filename is missing.
          savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.FILENAME"));
      } else if ("com.mivorio.dev545270.app764475.Podcast30856.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancelling is handled in onStartCommand().
      }
    }
  }
}
