/*
 * Shows a podcast's episodes in a RecyclerView and controls their playback and download through
 * AudioService and AudioCacheService, which are bound in onStart and unbound in onStop. The
 * playlist is either built right away from resource arrays or, when those arrays mark it as
 * expandable, loaded, expanded and saved by Podcast30856_PlaylistManager. The manager's results
 * come back as local broadcasts, and the playlist object itself is handed back and forth through
 * the manager's static setLoadedPlaylist/getLoadedPlaylist slot. Row context menus use the track
 * index as the item id and the action as the group id, and onContextItemSelected dispatches on the
 * group id. After each service connects, a CacheSyncTask reconciles per-episode cache states on a
 * worker thread. Ringtone-type actions pass through a WRITE_SETTINGS step and then a
 * storage-permission step, and the pendingPermission fields carry the request across those
 * asynchronous callbacks.
 */
package com.mivorio.dev545270.app764475;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the listener for its own transport buttons and for the episode adapter's row taps and
 * row context menus, so the adapter reports rows back through onItemClick and
 * onCreateItemContextMenu by track index.
 */
public class Podcast30856 extends MivorioActivity implements View.OnClickListener,
    EpisodeListAdapter.EpisodeClickListener, EpisodeListAdapter.EpisodeMenuListener {

  // name of shared preferences used for audio settings
  static final String AUDIO_PREFS_NAME = "com.mivorio.dev545270.app764475.SoundBoardActivity";

  // preference name for repeat mode
  static final String PREF_REPEAT_MODE = "REPEAT_MODE";

  // preference name for the list index
  static final String PREF_LIST_INDEX = "listIndex";

  // preference name for the playlist player state
  static final String PREF_PLAYER_STATE = "playerState";

  // preference name for the playlist current track index
  static final String PREF_CURRENT_TRACK = "currentTrack";

  /**
   * Returns a pending intent that is used to play the specified track in a playlist.
   */
  static PendingIntent createPlayIntent(final Context context, final Playlist playlist,
                                        final int trackIndex, final String title,
                                        final int requestCode) {

    // The PLAY action and the extra keys must match what AudioService reads, and player type 2 is
    // the same value this activity assigns to audioService.playerType everywhere else. The
    // playlist id is only added when a playlist exists, so a null playlist yields an intent
    // carrying just the track index.
    Intent intent = new Intent("com.mivorio.dev545270.app764475.audio.action.PLAY", null, context,
        AudioService.class);
    intent.putExtra("com.mivorio.dev545270.app764475.extra.TRACK_INDEX", trackIndex);
    intent.putExtra("com.mivorio.dev545270.app764475.extra.PLAYER_TYPE", 2);
    if (playlist != null) {
      intent.putExtra("com.mivorio.dev545270.app764475.extra.PLAYLIST_ID", playlist.id);
    }

    // Pass in the prefix for the specific playlist manager so the service will use
    // it to get the loaded playlist.
    intent.putExtra("com.mivorio.dev545270.app764475.extra.PLAYLIST_MANAGER_PREFIX",
        Podcast30856_PlaylistManager.getActionPrefix());

    if (title != null && !title.isEmpty()) {
      intent.putExtra("com.mivorio.dev545270.app764475.extra.TITLE", title);
    }

    // Embeds a second PendingIntent, for the manager's load request of PLAYLIST_FILENAME, so
    // whoever fires the play intent also holds a way to reload the playlist file. It takes its own
    // fresh request code, so it does not replace any other pending intent aimed at the same
    // service.
    final Intent loadIntent = Podcast30856_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
    final PendingIntent loadPendingIntent = PendingIntent.getService(context,
        RequestCodes.next(), loadIntent, 0);
    intent.putExtra("com.mivorio.dev545270.app764475.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

    // With flags 0, Android hands back an existing PendingIntent when one with the same request
    // code and an equal intent already exists, and that existing one keeps its old extras. The
    // context-menu caller passes RequestCodes.next() so that each download-and-play request gets
    // its own intent.
    final PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
    return pendingIntent;
  }

  /**
   * Static and never reassigned here; it gates the download entries in the row context menu.
   */
  private static boolean downloadEnabled = true;

  /**
   * Shared across instances and used only by isParentReachable.
   */
  private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

  /**
   * File name passed to the playlist manager for every load, expand and save request, so all three
   * operate on the same stored playlist.
   */
  private static final String PLAYLIST_FILENAME = "Podcast30856_playlist.json";
  /**
   * onStart and the cache connection make CACHE_FILENAME the cache service's current file and
   * preload AUDIO_CACHE_FILENAME; a LOADED broadcast naming either file triggers a cache resync.
   */
  private static final String CACHE_FILENAME = "audio_cache.dat";
  private static final String AUDIO_CACHE_FILENAME = "Podcast30856_cache.dat";

  /**
   * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog: the
   * finished info view and the indeterminate progress dialog shown while info is fetched.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  
  /**
   * Bundle keys written in onSaveInstanceState and read back in onCreate. STATE_GETTING_TRACK_INFO
   * holds the pending AudioItem as a Parcelable, and STATE_START_PROGRESS_WHEN_ACTION_READY holds
   * refreshInProgress.
   */
  private static final String STATE_IS_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String STATE_LAST_BAD_7HTML = "LastBad7Html";
  private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String STATE_STATUS_TEXT = "StatusText";
  
  /*
   * Context menu group ids:
   *
   *         1               - set selected audio as ringtone
   *         2               - set selected audio as Notification sound
   *         3               - set selected audio as Alarm sound
   *         4               - share
   *         6               - track info
   *         
   *        11               - context menu option: download and play
   *        12               - context menu option: download
   *        13               - context menu option: cancel download
   *        14               - context menu option: stream
   *        15               - context menu option: play
   *        16               - context menu option: pause
   *        17               - context menu option: stop
   *        18               - context menu option: rewind
   *        19               - context menu option: delete file
   */
  private static final int GROUP_ID_SET_RINGTONE = 1;
  /**
   * The ringtone, notification and alarm group ids are also used as runtime-permission request
   * codes in requestSavePermission and onRequestPermissionsResult, so they must stay distinct from
   * REQUEST_WRITE_SETTINGS.
   */
  private static final int GROUP_ID_SET_NOTIFICATION = 2;
  private static final int GROUP_ID_SET_ALARM = 3;
  private static final int GROUP_ID_SHARE = 4;
  private static final int GROUP_ID_TRACK_INFO = 6;
  
  /**
   * Download-related and transport ids for the row menu; onCreateItemContextMenu chooses which
   * ones to add based on the item's cache status and on whether the audio service is on this
   * track.
   */
  private static final int GROUP_ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
  private static final int GROUP_ID_CONTEXT_MENU_DOWNLOAD = 12;
  private static final int GROUP_ID_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
  private static final int GROUP_ID_CONTEXT_MENU_STREAM = 14;
  private static final int GROUP_ID_CONTEXT_MENU_PLAY = 15;
  private static final int GROUP_ID_CONTEXT_MENU_PAUSE = 16;
  private static final int GROUP_ID_CONTEXT_MENU_STOP = 17;
  private static final int GROUP_ID_CONTEXT_MENU_REWIND = 18;
  private static final int GROUP_ID_CONTEXT_MENU_DELETE_FILE = 19;
  
  /**
   * Request code for the system "modify system settings" screen; onActivityResult uses it to
   * resume a pending ringtone request.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Handed to every playlist this activity builds or expands as its owner class name; it names the
   * episode screen that onItemClick opens.
   */
  private static final String OWNER_CLASS_NAME = "com.mivorio.dev545270.app764475.Podcast30856_Episode";

  /**
   * Path given to both playlist expanders, the static one in onCreate and the one in
   * expandPlaylist.
   */
  static final String PLAYLIST_DIR = "Podcast30856/podcast_playlist_764475_545270_30856";
  
  /**
   * True when the resource arrays describe a playlist that must be expanded. It selects the
   * load/expand/save path over the static build, and gates saving in onStop and reloading in
   * onRestart.
   */
  private boolean playlistExpandable;
  
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainingInstance;
  /**
   * Whichever of onServiceConnected or refreshAdapter first finds both a playlist and the service
   * consumes these. A track index of -1 means no index was requested; autoPlayPending means play
   * track 0.
   */
  private boolean autoPlayPending;
  private int autoPlayTrackIndex = -1;
  
  /**
   * refreshInProgress means the refresh spinner should be shown once the refresh menu item exists.
   * needRefreshAction decides whether onCreateOptionsMenu keeps that item at all.
   */
  private boolean refreshInProgress;
  private boolean needRefreshAction;
  
  /**
   * -1 means no pending request. These hold the action (a group id) and the row across the
   * permission dialogs, the settings screen and the permission callback, and every path that ends
   * the request resets both to -1.
   */
  private int pendingPermissionRequestCode = -1;
  private int pendingPermissionTrackIndex = -1;

  // current player type
  private PlayMode streamMode = PlayMode.STREAM;

  // reusable Toast
  private Toast toast = null;

  // app name for the share text
  int appNameResId = -1;

  private int swatchColor = 0xdfffffff;
  private int swatchTextColor = 0xdfffffff; 

  /**
   * The adapter is created on the first refreshAdapter call. Code that casts getAdapter() to
   * EpisodeListAdapter checks it for null, because the playlist may still be loading.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  // menu and menu items
  private MenuItem refreshMenuItem;

  // current playlist object
  private Playlist playlist;

  /*
   * Services and references to them
   */
  private boolean audioServiceBound;
  private boolean audioServiceStarted;

  /**
   * Taken from the binder's service reference and set to null in onDestroy. Callers check it for
   * null because the connection is asynchronous and the reference may have no target.
   */
  private AudioService audioService;

  private AudioServiceReceiver audioServiceReceiver;

  private AudioCacheService audioCacheService;

  /**
   * Registered in onStart, unregistered and nulled in onStop. Checking the field for null keeps
   * each receiver registered at most once.
   */
  private AudioCacheServiceReceiver cacheServiceReceiver;

  /**
   * Bound is set when the connection arrives, Started when the bind is requested; onStart and
   * onStop test both so a bind still in flight is neither repeated nor leaked.
   */
  private boolean cacheServiceBound;
  private boolean cacheServiceStarted;

  private SetRingtoneReceiver setRingtoneReceiver;

  private PlaylistManagerReceiver playlistManagerReceiver;

  // local broadcast manager
  private LocalBroadcastManager localBroadcastManager;

  /*
   * Displayed state etc.
   */
  private View trackInfoView;
  /**
   * Scroll position of the info dialog's ScrollView. It is saved only while the dialog is showing,
   * reset to 0 for each new info result, and reapplied by a posted scroll in onPrepareDialog.
   */
  int trackInfoScrollY;

  /**
   * Texts shown by the info dialog, set by populateTrackInfo and kept across recreation through
   * the bundle; an empty or null value hides that section with its heading and divider.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Kept so onSaveInstanceState can persist the last status or error text and onCreate can show it
   * again.
   */
  private String statusText;

  /*
   * Context menu options
   */
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;

  /**
   * Created with the activity on the main thread, so runnables posted through it run on the main
   * thread; the track-info code uses it to move results off worker callbacks.
   */
  private final Handler mainHandler = new Handler();

  // toggles the visibility of the current time display
  private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  private boolean blinkVisible = false;

  // updates the seek bar and time display while playing
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.formatMillis(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000L);
          }
        }
      }
    }
  };

  /*
   * Progress display state
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;

  // Screen rotation when the activity was created
  private int lastRotation = -1;

  private int toolbarColor;

  /**
   * The item whose info is being fetched and the task doing it. They are cleared by showTrackInfo,
   * by cancelling the progress dialog, by a failed asset open and by onDestroy. The item is saved
   * in the bundle so onPrepareDialog can start a new fetch after recreation.
   */
  AudioItem pendingInfoItem;
  LoaderTask pendingInfoTask;
  /**
   * isNewTrackInfo compares a track uri with this value; a live stream whose uri matches skips the
   * network task and gets empty station info. Being volatile, a write made on any thread is
   * visible on the main thread.
   */
  volatile String lastBadTrackInfoHtml;

  /**
   * True from the moment the info dialog is shown until OK or cancel; onCreate uses it to pick the
   * max age for the playlist load.
   */
  boolean showingTrackInfo;

  /**
   * Service connection for the main audio service
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder service) {
      // Decides which playlist instance the service and the activity share. If the service has
      // none or an empty one, it takes ours. If it holds an equivalent one, we adopt the service's
      // instance so both sides see the same current index and state. Otherwise the service keeps
      // playing its own playlist untouched.
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      audioServiceBound = true;

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setUseCache(true);
        } else if (playlist.isSameAs(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.playerType = 2;
          audioService.setUseCache(true);
          // refresh the adapter
          EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // Runs after the playlist choice above so the sync compares against the playlist instance
        // the service now holds.
        startCacheSync();

        // An explicit index from the launching intent takes precedence over the play-first-track
        // request, and both are cleared so refreshAdapter will not start playback a second time.
        if (autoPlayTrackIndex >= 0) {
          playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      // Rebuilding the menu lets onPrepareOptionsMenu recompute whether the go-to-current-track
      // item is visible now that the service is known.
      supportInvalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName className) {
      // Only the flag is cleared; audioService keeps its last value until onDestroy.
      audioServiceBound = false;
    }
  };

  /**
   * Service connection for the audio cache service
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      // The cache files are set and preloaded as soon as the cache service connects; their LOADED
      // broadcasts later trigger another sync.
      audioCacheService = (AudioCacheService) binder.serviceRef.get();
      cacheServiceBound = true;

      audioCacheService.setCurrentFile(CACHE_FILENAME);
      audioCacheService.preload(AUDIO_CACHE_FILENAME);

      // The cache is only switched on for the player when the service is already playing this
      // activity's playlist.
      if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
        audioService.setUseCache(true);
      }

      // The adapter may have been created before the cache service existed, so it receives the
      // service here in order to show per-row cache status.
      EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheService(audioCacheService);
      }

      // resume or restart the cache sync
      startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName className) {
      cacheServiceBound = false;

      // The adapter also drops its cache reference so it no longer queries the disconnected
      // service.
      cacheApi = null;
      EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheService((AudioCacheApi) null);
      }
    }
  };
  
  private CacheSyncTask cacheSyncTask;
  private AudioCacheApi cacheApi;

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared NavigationHelper with the key "material".
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Arrives back from the system write-settings screen. If the permission is now granted and a
    // request is pending, it continues to the storage-permission step with the stored action and
    // row; if not, the pending request is dropped.
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingPermissionRequestCode != -1 && pendingPermissionTrackIndex != -1) {
          // continue
          requestSavePermission(pendingPermissionRequestCode, pendingPermissionTrackIndex);
        }
      } else {
        pendingPermissionRequestCode = -1;
        pendingPermissionTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(final View src) {
    // Play first hands this activity's playlist to the service, then starts the play action at the
    // playlist's current index, or 0 when there is no playlist.
    if (null != src) {
      switch (src.getId()) {
      case R.id.play:
        // start the player service
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev545270.app764475.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev545270.app764475.extra.PLAYER_TYPE", 2);
          startService(intent);

          getEventPrefix();
          getActivityTitleForAnalytics();
          Analytics.trackEvent("Podcast", "Play", "Podcast30856");
        }
        break;

      case R.id.pause:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this,
              audioService.getClass());
          startService(intent);
        }
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this,
              audioService.getClass());
          startService(intent);
        }
        break;

      case R.id.prev:
        // When the service is playing this playlist, the service moves the track. Otherwise only
        // the local playlist cursor moves and the rows are redrawn to show the new current row.
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this,
              audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;

      case R.id.next:
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this,
              audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            // MANUAL tells the playlist the advance came from the user rather than from a track
            // ending.
            playlist.next(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;

      case R.id.indicator_shuffle:
        // the shuffle mode is fixed, so only the feedback text is looked up
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          getString(R.string.audio_shuffle_is_on);
        } else {
          getString(R.string.audio_shuffle_is_off);
        }
        break;

      case R.id.indicator_repeat:
        // tapping cycles the playlist's repeat mode as OFF, ONE_TRACK, ALL_TRACKS and back to OFF
        switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;

        default:
          break;
        }
        break;
      }
    }
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      AudioItem audioItem = playlist.getItem(trackIndex);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(GROUP_ID_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (audioCacheService != null) {
        // For example, a remote episode with status NONE gets download-and-play, download and
        // stream. One with STREAMING gets only download. One with DOWNLOADING gets cancel and no
        // stream option.
        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()
            && !audioCacheService.isCached(audioItem.uri)) {
          // add download options if downloading is enabled
          if (downloadEnabled) {
            String uri = audioItem.uri;

            boolean showDownload = false;
            CacheItem.CacheStatus cacheState = audioCacheService.getStatus(uri);
            // Download is hidden while the file is queued, downloading, downloaded or playing from
            // the cache.
            if (cacheState == CacheItem.CacheStatus.QUEUED || cacheState == CacheItem.CacheStatus.DOWNLOADING
                || cacheState == CacheItem.CacheStatus.DOWNLOADED || cacheState == CacheItem.CacheStatus.PLAYING) {
              showDownload = false;
            } else {
              showDownload = true;
            }
            if (showDownload) {
              cacheState = audioCacheService.getStatus(audioItem.uri);
              // Download-and-play is not offered while the same episode is streaming, though a
              // plain download still is.
              if (cacheState != CacheItem.CacheStatus.STREAMING) {
                menu.add(GROUP_ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY, trackIndex, 0,
                    R.string.audio_context_menu_download_and_play);
              }
              menu.add(GROUP_ID_CONTEXT_MENU_DOWNLOAD, trackIndex, 0,
                  R.string.audio_context_menu_download);
            }
          }

          // show the cancel download option for items being downloaded
          String uri = audioItem.uri;
          CacheItem.CacheStatus cacheState = audioCacheService != null ? audioCacheService.getStatus(uri)
              : CacheItem.CacheStatus.NONE;
          if (cacheState == CacheItem.CacheStatus.DOWNLOADING) {
            menu.add(GROUP_ID_CONTEXT_MENU_CANCEL_DOWNLOAD, trackIndex, 0,
                R.string.audio_context_menu_cancel_download);
          }

          // add stream option unless it's already streaming, downloading or cached
          boolean showStream = false;
          String streamUri = audioItem.uri;
          CacheItem.CacheStatus streamState = audioCacheService != null ? audioCacheService
              .getStatus(streamUri) : CacheItem.CacheStatus.NONE;
          if (streamState == CacheItem.CacheStatus.STREAMING
              || streamState == CacheItem.CacheStatus.DOWNLOADING
              || streamState == CacheItem.CacheStatus.DOWNLOADED
              || streamState == CacheItem.CacheStatus.PLAYING) {
            showStream = false;
          } else {
            showStream = true;
          }
          if (showStream) {
            menu.add(GROUP_ID_CONTEXT_MENU_STREAM, trackIndex, 0,
                R.string.audio_context_menu_stream);
          }

          // Add pause, stop, and rewind options.
          boolean playingThisTrack = audioService != null
              && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
          if (playingThisTrack && audioService.isPlaying()) {
            menu.add(GROUP_ID_CONTEXT_MENU_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
          }
          if (playingThisTrack
              && (audioService.isPlaying() || audioService.isPaused())) {
            menu.add(GROUP_ID_CONTEXT_MENU_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
            // Rewind is offered for the current track only once its position is past 0. For any
            // other track it is offered when the cache service has saved progress above 0 for its
            // uri.
            if (audioService != null && audioService.getCurrentPosition() > 0) {
              menu.add(GROUP_ID_CONTEXT_MENU_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
            }
          } else if (audioCacheService.getProgress(uri) > 0) {
            menu.add(GROUP_ID_CONTEXT_MENU_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
          }
        } else {
          // Play option, pause and stop if it is the current track, rewind if it's not
          // at the beginning, and delete if the file is downloaded.
          boolean playingThisTrack = audioService != null
              && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
          // The state comes from the playlist copy of the service state that syncPlayerPlaylist
          // writes, not from the service itself.
          AudioService.PlaybackState playbackState = playlist.playerState;
          // Play is offered for any row except the current track while it is actually playing, so
          // a paused current track shows play and pause is hidden.
          if (!playingThisTrack || playbackState != AudioService.PlaybackState.Playing) {
            menu.add(GROUP_ID_CONTEXT_MENU_PLAY, trackIndex, 0,
                R.string.audio_context_menu_play);
          }
          if (playingThisTrack) {
            if (playbackState == AudioService.PlaybackState.Playing
                || playbackState == AudioService.PlaybackState.Preparing) {
              menu.add(GROUP_ID_CONTEXT_MENU_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
            }
            // Stop is offered for the current track in every state except Stopped, including
            // Paused and Preparing.
            if (playbackState != AudioService.PlaybackState.Stopped) {
              menu.add(GROUP_ID_CONTEXT_MENU_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
            }
            if (audioService != null && audioService.getCurrentPosition() > 0) {
              menu.add(GROUP_ID_CONTEXT_MENU_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
            }
          } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
            menu.add(GROUP_ID_CONTEXT_MENU_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
          }

          if (audioItem != null && audioCacheService.isCached(audioItem.uri)) {
            menu.add(GROUP_ID_CONTEXT_MENU_DELETE_FILE, trackIndex, 0,
                R.string.audio_context_menu_delete);
          }
        }
      }

      // Sharing needs no cache service, so it is added even when the cache service is not bound.
      if (shareEnabled) {
        menu.add(GROUP_ID_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast30856_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast";
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Items whose id is -1 are passed to the parent. Any other id is a track index set by
    // onCreateItemContextMenu.
    int trackIndex = item.getItemId();
    if (trackIndex == -1) {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();
    // Track info is handled before the switch. The item is stored and the progress dialog is
    // shown, and onPrepareDialog starts the fetch for pendingInfoItem.
    if (groupId == GROUP_ID_TRACK_INFO) {
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
          audioItem.type.isLiveStream();
          pendingInfoItem = audioItem;
          showDialog(DIALOG_GETTING_TRACK_INFO);
        }
      }
      return true;
    }

    switch (groupId) {
    case GROUP_ID_SET_RINGTONE:
      // The system write-settings permission is checked first. Without it, the user is sent to the
      // settings screen and the request resumes in onActivityResult; with it, the
      // storage-permission step runs at once. When the option is disabled, the switch breaks and
      // the selection is still consumed at the end.
      if (ringtoneMenuEnabled) {
        if (canWriteSettings()) {
          requestSavePermission(GROUP_ID_SET_RINGTONE, trackIndex);
        } else {
          requestWriteSettingsPermission(GROUP_ID_SET_RINGTONE, trackIndex);
        }
        return true;
      }
      break;

    case GROUP_ID_SET_NOTIFICATION:
      if (notificationMenuEnabled) {
        if (canWriteSettings()) {
          requestSavePermission(GROUP_ID_SET_NOTIFICATION, trackIndex);
        } else {
          requestWriteSettingsPermission(GROUP_ID_SET_NOTIFICATION, trackIndex);
        }
        return true;
      }
      break;

    case GROUP_ID_SET_ALARM:
      if (alarmMenuEnabled) {
        if (canWriteSettings()) {
          requestSavePermission(GROUP_ID_SET_ALARM, trackIndex);
        } else {
          requestWriteSettingsPermission(GROUP_ID_SET_ALARM, trackIndex);
        }
        return true;
      }
      break;

    case GROUP_ID_SHARE:
      if (shareEnabled) {
        Intent shareIntent = null;
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            // Builds "listening to" text from title, album, artist, date and uri, and falls back
            // to the app name if the label comes out empty.
            String shareText = buildTrackLabel(audioItem);
            if (shareText.length() == 0) {
              shareText = getString(R.string.listening_to, AppIds.getAppName(this, appNameResId));
            }
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (shareIntent != null) {
          startActivity(shareIntent);
          return true;
        }
      }
      break;

    case GROUP_ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
          // Each call gets a fresh request code, so two downloads-with-autoplay never share or
          // overwrite one PendingIntent.
          int requestCode = RequestCodes.next();
          PendingIntent playIntent = createPlayIntent(this, playlist, trackIndex, audioItem.title,
              requestCode);
          if (playIntent == null) {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                .show();
            return true;
          }
          // With the cache service bound, the download starts through its API. Otherwise a
          // DOWNLOAD intent starts the service with the uri and the autoplay PendingIntent as
          // extras, which works even before a binding exists.
          if (audioCacheService != null) {
            audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
          } else {
            Intent downloadIntent = new Intent("com.mivorio.dev545270.app764475.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.mivorio.dev545270.app764475.extra.FROM_URI", audioItem.uri);
            downloadIntent.putExtra("com.mivorio.dev545270.app764475.extra.AUTOPLAY", true);
            downloadIntent.putExtra("com.mivorio.dev545270.app764475.extra.AUTOPLAY_INTENT", playIntent);
            startService(downloadIntent);
          }
          getEventPrefix();
          getActivityTitleForAnalytics();
          Analytics.trackEvent("Podcast", "Play", "Podcast30856");
          return true;
        }
      }
      break;

    case GROUP_ID_CONTEXT_MENU_DOWNLOAD:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
          if (audioCacheService != null) {
            // Queues the download without autoplay.
            audioCacheService.enqueueDownload(audioItem.uri, false);
            return true;
          }
          Intent downloadIntent = new Intent("com.mivorio.dev545270.app764475.AudioCache.action.DOWNLOAD",
              null, getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.mivorio.dev545270.app764475.extra.FROM_URI", audioItem.uri);
          downloadIntent.putExtra("com.mivorio.dev545270.app764475.extra.AUTOPLAY", false);
          startService(downloadIntent);
          return true;
        }
      }
      break;

    case GROUP_ID_CONTEXT_MENU_CANCEL_DOWNLOAD:
      // Cancelling requires a bound cache service; without one, the selection is just consumed.
      if (playlist != null && audioCacheService != null) {
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
          audioCacheService.cancelDownload(audioItem.uri);
          return true;
        }
      }
      break;

    case GROUP_ID_CONTEXT_MENU_STREAM:
    case GROUP_ID_CONTEXT_MENU_PLAY:
      // Streaming and playing both go through playTrack, which always enables the cache and
      // resumes from any saved progress.
      playTrack(trackIndex);
      getEventPrefix();
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Podcast", "Play", "Podcast30856");
      return true;

    case GROUP_ID_CONTEXT_MENU_PAUSE:
      // Pause and stop are sent only when the row is the service's current track in an equivalent
      // playlist, so a stale menu cannot pause a different episode.
      if (audioService != null && playlist != null
          && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
        audioService.playerType = 2;
        audioService.setUseCache(true);
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
        return true;
      }
      break;

    case GROUP_ID_CONTEXT_MENU_STOP:
      if (audioService != null && playlist != null
          && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
        audioService.playerType = 2;
        audioService.setUseCache(true);
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
        return true;
      }
      break;

    case GROUP_ID_CONTEXT_MENU_REWIND:
      if (audioService != null && playlist != null) {
        boolean rewound = false;
        // For the current track, the player seeks to 0 and the saved progress is also cleared. For
        // any other track, only the saved progress is cleared, so its next playTrack starts at 0.
        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
          audioService.playerType = 2;
          audioService.setUseCache(true);
          audioService.seekTo(0);
          if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
          }
          rewound = true;
        } else if (audioCacheService != null) {
          audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
          rewound = true;
        }
        if (rewound) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
            return true;
          }
        }
      }
      break;

    case GROUP_ID_CONTEXT_MENU_DELETE_FILE:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
          // Deletes through the bound service if there is one, otherwise by starting the cache
          // service with a DELETE intent for the uri.
          if (audioCacheService != null) {
            audioCacheService.deleteCachedFile(audioItem.uri);
            return true;
          }
          Intent deleteIntent = new Intent("com.mivorio.dev545270.app764475.AudioCache.action.DELETE",
              null, getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("com.mivorio.dev545270.app764475.extra.FROM_URI", audioItem.uri);
          startService(deleteIntent);
          return true;
        }
      }
      break;

    default:
      return super.onContextItemSelected(item);
    }

    // Handled actions and every case that broke out of the switch because a condition failed end
    // here, so those selections count as consumed.
    return true;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // obtain the local broadcast manager instance
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast30856_activity_title);

    // find and store view references
    recyclerView = findViewById(R.id.recycler);

    // Rows have a fixed size, so content changes do not force the RecyclerView to re-measure
    // itself.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameResId == -1) {
      appNameResId = AppIds.getAppNameResId(this);
    }

    boolean gettingTrackInfo;
    // Track-info state is restored whether a dialog was showing or only a fetch was pending. A
    // restored pending item also counts as getting info, which later affects the playlist max age.
    if (null != savedInstanceState) {
      gettingTrackInfo = savedInstanceState.getBoolean(STATE_IS_SHOWING_TRACK_INFO);
      showingTrackInfo = gettingTrackInfo;
      lastBadTrackInfoHtml = savedInstanceState.getString(STATE_LAST_BAD_7HTML);
      this.pendingInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
      if (pendingInfoItem != null) {
        gettingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
      
      statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
      if (statusText != null) {
        // Shows the restored status text again right away.
        setStatusText(statusText);
      }
      
      refreshInProgress = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
      needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
    } else {
      gettingTrackInfo = false;
    }
    
    Intent intent = getIntent();
    if (intent != null) {
      // A caller can ask for a track to start once the service and playlist are ready; -1 means
      // none.
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // create the initial playlist
    if (!Podcast30856_PlaylistManager.isLoading(this)) {
      playlistExpandable =
          Playlist.isExpandable(this, R.array.Podcast30856_track_types, R.array.Podcast30856_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // load a playlist up to 24 hours old, or any age if track info was showing
        loadPlaylistWithMaxAge(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_DIR;
        Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Podcast30856_track_files,
            R.array.Podcast30856_track_titles, R.array.Podcast30856_track_descriptions,
            R.array.Podcast30856_track_types);
        tracks.expandMode = Playlist.ExpandMode.MANUAL;
        tracks.shuffleMode = getShuffleMode();
        tracks.repeatMode = Playlist.RepeatMode.OFF;
        tracks.ownerClassName = OWNER_CLASS_NAME;
        playlist = tracks.build();
        refreshAdapter();
      }
    } else {
      if (savedInstanceState == null) {
        // When a load is already running on a fresh start, the flags are computed again here
        // because no bundle supplies them; after recreation the bundle values stay.
        playlistExpandable =
            Playlist.isExpandable(this, R.array.Podcast30856_track_types, R.array.Podcast30856_track_files);
        needRefreshAction = playlistExpandable;
      }

      // If the manager is expanding, the spinner is requested now; with no menu item yet,
      // showRefreshProgress just records that it is wanted.
      if (Podcast30856_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    // Lets the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
    case DIALOG_TRACK_INFO:
      // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each time the
      // dialog is shown. Both OK and cancel clear showingTrackInfo so it is not restored after
      // recreation.
      LayoutInflater factory = LayoutInflater.from(this);
      trackInfoView = factory.inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setCancelable(true)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          })
          .create();

    case DIALOG_GETTING_TRACK_INFO:
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);

      // Cancelling stops the running fetch and removes the dialog, so the next request creates a
      // new dialog and onPrepareDialog starts a new task. Nothing happens if no task is recorded.
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
            pendingInfoItem = null;
            removeDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
      });

      return progressDialog;
    }

    return super.onCreateDialog(id);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);

    // Show the Share action bar icon, if enabled
    if (shareMenuVisible) {
      // With sharing visible, the share item is always in the action bar with the share icon;
      // otherwise it is removed from the menu.
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item exists only for expandable playlists. Its reference is kept for the spinner
    // helpers, and a spinner requested before the menu existed is shown now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshInProgress) {
        showRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Reloads the content ad into the same layout as onCreate.
    AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // Cancelling the pending fetch keeps its callback from opening dialogs on an activity that is
    // going away.
    if (pendingInfoTask != null) {
      pendingInfoTask.cancel(true);
      pendingInfoTask = null;
    }
    pendingInfoItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    // Cases mark the item handled and may set an intent, which is launched after the switch;
    // unhandled items go to the parent.
    Intent intent = null;

    switch (item.getItemId()) {

      case R.id.preferences:
        intent = new Intent(this, PodcastPreferences.class);
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;

      case R.id.shuffle_mode_on:
      case R.id.shuffle_mode_off:
        // the shuffle mode is fixed, these are left to the parent
        handled = false;
        break;

      case R.id.share:
        String shareText = "";
        // Prefers what the service is playing, as the now-playing text plus the current item's
        // uri, skipping the placeholder no-track text. Without a prepared service it falls back to
        // the playlist's current item. For example, now-playing "Ep 5" and uri "ep5.mp3" give the
        // listening-to text for "Ep 5" followed by " ep5.mp3".
        if (audioService != null && audioService.isPrepared()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0
              && !title.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, title);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem audioItem = playlist.getCurrentItem();
          shareText = buildTrackLabel(audioItem);
        }

        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, AppIds.getAppName(this, appNameResId));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
        break;

      case R.id.refresh:
        // Saves the scroll position and state first, because the expanded playlist replaces the
        // adapter data and refreshAdapter scrolls back to the saved position.
        savePlaybackState();
        expandPlaylist();

        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast", "Refresh", "Podcast30856");

        Analytics.trackEvent("Podcast", "Refresh", null);
        break;

      case R.id.goto_current_track:
        // Uses the same test as onPrepareOptionsMenu. The episode screen reads the playlist from
        // the manager's static slot, so it must be set before the intent is launched.
        boolean playingThisPlaylist = false;
        int currentTrackIndex = -1;
        if (playlist != null && audioService != null) {
          playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
          currentTrackIndex = playlist.getCurrentIndex();
        }
        if (playingThisPlaylist && currentTrackIndex != -1) {
          intent = new Intent(this, Podcast30856_Episode.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("TRACK_INDEX", currentTrackIndex);
          Podcast30856_PlaylistManager.setLoadedPlaylist(playlist);
        } else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        break;

      default:
        handled = false;
        break;
    }

    boolean retVal = true;
    if (handled) {
      if (intent != null) {
        startActivity(intent);
      }
    } else {
      // let the parent do the work
      retVal = super.onOptionsItemSelected(item);
    }

    return retVal;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Persists the scroll position, player state and current index every time the screen loses
    // focus.
    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
    case DIALOG_TRACK_INFO:
      // Each optional section (artist, album, year, station info, description) hides its heading,
      // divider and text when its value is null or empty. Fresh results leave artist, album and
      // year empty, so those sections stay hidden.
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView = trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
              ? trackInfoTitle : getString(R.string.track_has_no_title));
        }

        View headingView = trackInfoView.findViewById(R.id.artist_heading);
        View lineView = trackInfoView.findViewById(R.id.artist_line);
        textView = trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        } else {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        textView = trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        } else {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        textView = trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear == null || trackInfoYear.length() <= 0) {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        } else {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        } else {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        textView = trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        } else {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // Scrolling is posted so it runs after layout; an immediate scrollTo on an unmeasured
            // ScrollView would have nothing to scroll.
            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
      }
      break;

    case DIALOG_GETTING_TRACK_INFO:
      // Runs every time the progress dialog is shown. It picks the fetch that fits the item: a
      // station query for live streams, an asset file descriptor for bundled files, or a uri read
      // for everything else.
      AudioItem audioItem = pendingInfoItem;
      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          // A stream whose uri matches lastBadTrackInfoHtml, or whose uri is null, skips the
          // network request and shows the dialog with empty station info.
          if (isNewTrackInfo(audioItem.uri)) {
            pendingInfoItem = audioItem;
            StreamInfoCallback callback = new StreamInfoCallback(this, audioItem);
            ShoutcastInfoTask streamTrackInfoTask = new ShoutcastInfoTask(callback);
            pendingInfoTask = streamTrackInfoTask;
            streamTrackInfoTask.execute(new String[]{audioItem.uri});
          } else {
            showTrackInfo(audioItem, ShoutcastInfo.empty());
          }
        } else {
          pendingInfoItem = audioItem;

          final AssetInfoCallback callback = new AssetInfoCallback(this, audioItem);
          if (audioItem.isAsset()) {
            AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(callback);
            pendingInfoTask = assetTrackInfoTask;
            try {
              String assetUri = audioItem.uri;
              // Assets are opened relative to the playlist's audio folder when one is set. For
              // example, folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
              String assetFolder = playlist.audioFolder;
              if (assetFolder != null && !"".equals(assetFolder)) {
                assetUri = assetFolder + "/" + assetUri;
              }
              assetTrackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUri)});
            } catch (IOException e) {
              e.printStackTrace();

              // If the asset cannot be opened, the pending state is cleared at once and the
              // failure is reported through a posted runnable.
              pendingInfoTask = null;
              pendingInfoItem = null;
              if (mainHandler != null) {
                mainHandler.post(new TrackInfoFailure(this, audioItem));
              }
            }
          } else {
            UriTrackInfoTask urlTrackInfoTask = new UriTrackInfoTask(callback);
            pendingInfoTask = urlTrackInfoTask;
            urlTrackInfoTask.execute(new String[]{audioItem.uri});
          }
        }
      } else {
        // With no item, for example after a restore that carried none, a posted runnable reports
        // the missing item and an analytics error event is logged.
        if (mainHandler != null) {
          mainHandler.post(new TrackInfoItemMissing(this));
        }
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
      }
      break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    // show the current track menu option if the audio service plays a track of this playlist
    MenuItem menuItem = menu.findItem(R.id.goto_current_track);
    if (menuItem != null) {
      boolean enabled = false;
      if (playlist != null && audioService != null) {
        boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
        int currentTrackIndex = playlist.getCurrentIndex();
        if (playingThisPlaylist && currentTrackIndex != -1) {
          enabled = true;
        }
      }
      menuItem.setVisible(enabled);
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    // The request code is the group id passed in by requestSavePermission, which selects the
    // ringtone type. An empty result array means the request was cancelled, so nothing is set.
    switch (requestCode) {
    case GROUP_ID_SET_RINGTONE:
      // If request is cancelled, the result arrays are empty.
      if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsRingtone(pendingPermissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case GROUP_ID_SET_NOTIFICATION:
      if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsRingtone(pendingPermissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case GROUP_ID_SET_ALARM:
      if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsRingtone(pendingPermissionTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }

    // The pending request is cleared after any permission result, including results for codes the
    // parent handles.
    pendingPermissionRequestCode = -1;
    pendingPermissionTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable playlists are refreshed on restart. An EXPANDED status triggers a fresh
    // expansion; SAVED reloads the file if it is at most 86400000 ms (24 hours) old. Other
    // statuses leave the playlist as it is.
    if (playlistExpandable) {
      AdManager.onActivityRestart();

      // expand or load the playlist according to the playlist manager's status
      PlaylistStatus status = Podcast30856_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylistWithMaxAge(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being recreated for a configuration change; onPause clears it
    // again.
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);

    // The pending item is written only when a fetch is running, so a restore without it leaves
    // pendingInfoItem null.
    if (pendingInfoItem != null) {
      outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingInfoItem);
    }
    outState.putString(STATE_LAST_BAD_7HTML, lastBadTrackInfoHtml);

    outState.putBoolean(STATE_IS_SHOWING_TRACK_INFO, showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog is showing; otherwise the
    // key is absent and onCreate restores 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    
    outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
    outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    
    outState.putString(STATE_STATUS_TEXT, statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // check for new default play mode
    streamMode = PodcastPreferences.getDefaultPlayMode(this);

    // The audio service is only bound, and BIND_AUTO_CREATE creates it if needed. Setting the
    // started flag before the bind keeps a second onStart from binding again while the connection
    // is still pending.
    if (!audioServiceBound && !audioServiceStarted) {
      audioServiceStarted = true;
      Intent intent =
          new Intent("com.mivorio.dev545270.app764475.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev545270.app764475.extra.PLAYER_TYPE", 2);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is started before it is bound, so it keeps running after onStop unbinds,
    // and downloads continue in the background. BIND_IMPORTANT raises the bound service's priority
    // while this activity is visible.
    if (!cacheServiceBound && !cacheServiceStarted) {
      cacheServiceStarted = true;
      Intent intent =
          new Intent("com.mivorio.dev545270.app764475.AudioCache.action.START", null, getApplicationContext(),
              AudioCacheService.class);
      startService(intent);
      bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE
          | Context.BIND_IMPORTANT);
    } else if (cacheServiceBound && audioCacheService != null) {
      // already bound, update the service with the cache files
      audioCacheService.setCurrentFile(CACHE_FILENAME);
      audioCacheService.preload(AUDIO_CACHE_FILENAME);
    }

    // set up a receiver for broadcasts from the audio cache service
    if (cacheServiceReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("com.mivorio.dev545270.app764475.AudioCache.broadcast.DOWNLOADED");
      intentFilter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.STATUS_CHANGE");
      intentFilter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.ALREADY_IN_CACHE");
      intentFilter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.DELETED");
      intentFilter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.LOADED");
      intentFilter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.CANCELLED");
      intentFilter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      cacheServiceReceiver = new AudioCacheServiceReceiver();
      if (cacheServiceReceiver != null) {
        localBroadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
      }
    }

    // set up a receiver for broadcasts from the audio service
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("com.mivorio.dev545270.app764475.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev545270.app764475.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev545270.app764475.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev545270.app764475.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev545270.app764475.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    // set up a receiver for broadcasts from the set ringtone service
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("com.mivorio.dev545270.app764475.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev545270.app764475.SetRingtoneService.ERROR");

      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }

    // set up a receiver for broadcasts from the playlist manager
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("com.mivorio.dev545270.app764475.Podcast30856.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev545270.app764475.Podcast30856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev545270.app764475.Podcast30856.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev545270.app764475.Podcast30856.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev545270.app764475.Podcast30856.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();

    // if the playlist isn't being saved already, save it
    if (playlistExpandable && !Podcast30856_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    // stop the sync task
    if (cacheSyncTask != null) {
      // The sync task reads the service fields, which are cleared below, so it is cancelled before
      // the unbinding.
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbind from main audio service, but don't stop it
    if (audioServiceBound || audioServiceStarted) {
      // Runs when only the started flag is set, too, so a bind whose connection never arrived is
      // also released.
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      audioServiceStarted = false;
    }

    // The adapter drops its cache reference before the service field is nulled, so rows redrawn
    // after this never query an unbound service.
    EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      adapter.setCacheService((AudioCacheApi) null);
    }

    // Persists the cache state before audioCacheService is set to null below, so the call still
    // gets the bound instance.
    AudioCacheService.saveCache(this, audioCacheService);

    // Unbind from cache service, but don't stop it
    if (cacheServiceBound || cacheServiceStarted) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
      cacheServiceStarted = false;
      audioCacheService = null;
    }

    // Stop listening to cache service broadcasts
    if (cacheServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
      cacheServiceReceiver = null;
    }

    // Stop listening to audio service broadcasts
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    // Stop listening to SetRingtoneService broadcasts
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    // Stop listening to PlaylistManager broadcasts
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // release references to views
    trackTitleView = null;
    seekBar = null;

    // Collapses the spinner and clears refreshInProgress, so a refresh that is still running is
    // not shown as in progress after a restart.
    hideRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int vibrant, int dominant) {
    // -1 means no vibrant colour was found, and the previous toolbar colour is kept.
    if (vibrant != -1) {
      toolbarColor = vibrant;
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onItemClick(int trackIndex) {
    // Negative indexes come from rows without a position and are ignored.
    if (trackIndex < 0) {
      return;
    }
    Intent intent = new Intent(Podcast30856.this, Podcast30856_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", trackIndex);
    // share the playlist with the new activity
    Podcast30856_PlaylistManager.setLoadedPlaylist(playlist);
    AdManager.launchWithInterstitial(this, new IntentLauncher(this, intent));
  }
  
  // Adjusts the cache state of the playlist items to the files in the cache and to
  // what the audio service is playing.
  final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
  
    /**
     * Started by startCacheSync, and cancelled in onStop or replaced by the next startCacheSync.
     */
    public CacheSyncTask() {
    }
    
    /**
     * Runs on a worker thread. The services are read once, as onStop and onDestroy clear their
     * fields on the main thread while the loop runs; each iteration re-checks items for null and
     * stops early once the task is cancelled.
     */
    @Override
    protected Boolean doInBackground(Object... params) {
      final AudioCacheService audioCacheService = Podcast30856.this.audioCacheService;
      final AudioService audioService = Podcast30856.this.audioService;
      boolean changed = false;

      if (playlist != null && audioCacheService != null) {
        // doStorageCheck decides whether a missing file may be trusted to mean the download is
        // gone. autoDownload decides whether queued downloads are restarted.
        boolean doStorageCheck = StorageUtils.isReadable();
        boolean autoDownload = StorageUtils.isExternalStorageAvailable();

        if (audioService != null) {
          boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
          // When the service plays another playlist, comparing with an empty item means no row
          // counts as playing.
          AudioItem audioItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

          int size = playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem itemToCheck = playlist.getItem(i);
            if (itemToCheck != null) {

              String uri = itemToCheck.uri;
              boolean playingThisItem = itemToCheck.isSameAs(audioItem);

              if (audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = audioCacheService.getItem(uri);
                if (cacheItem.pinned) {
                  // A downloaded entry stays marked downloaded unless the storage can be read and
                  // its file is gone from the cache folder. Then the flag is cleared, so the row
                  // no longer offers delete or plays from a missing file.
                  boolean itemOK = !doStorageCheck || isCachedFile(cacheItem.fileName);
                  if (!itemOK) {
                    audioCacheService.setPinned(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                  boolean itemOK = doStorageCheck && isCachedFile(cacheItem.fileName);
                  if (itemOK) {
                    audioCacheService.setPinned(uri, true);
                  } else {
                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheStatus state = cacheItem.status;
                // Queued downloads are enqueued again only for remote, non-live items, and only
                // when external storage is available.
                if (autoDownload && state == CacheItem.CacheStatus.QUEUED) {
                  // restart queued downloads
                  if (itemToCheck.isRemote() && !itemToCheck.type.isLiveStream()) {
                    audioCacheService.enqueueDownload(itemToCheck.uri, false);
                  }
                } else if ((state == CacheItem.CacheStatus.PLAYING
                    || state == CacheItem.CacheStatus.STREAMING)
                    && (!playingThisPlaylist || !playingThisItem)) {
                  audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                  changed = true;
                }
              }

              // The service's current item gets a status matching the player: STREAMING or PLAYING
              // while playing, PAUSED while paused. In any other player state its status is left
              // as it is.
              if (playingThisPlaylist && playingThisItem) {
                CacheItem.CacheStatus newState;
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    newState = CacheItem.CacheStatus.STREAMING;
                  } else {
                    newState = CacheItem.CacheStatus.PLAYING;
                  }
                } else if (audioService.isPaused()) {
                  newState = CacheItem.CacheStatus.PAUSED;
                } else {
                  continue;
                }
                audioCacheService.setStatus(uri, newState);
                changed = true;
              }
            }
          }
        } else {
          // Without an audio service, only the pinned and downloaded checks run; playing states
          // cannot be judged without the player.
          int size = playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem itemToCheck = playlist.getItem(i);
            if (itemToCheck != null) {
              String uri = itemToCheck.uri;
              if (audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = audioCacheService.getItem(uri);
                if (cacheItem.pinned) {
                  if (!doStorageCheck || isCachedFile(cacheItem.fileName)) {
                    continue;
                  }
                  audioCacheService.setPinned(uri, false);
                } else {
                  if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                    continue;
                  }
                  if (doStorageCheck && isCachedFile(cacheItem.fileName)) {
                    audioCacheService.setPinned(uri, true);
                  } else {
                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (playlist != null) {
        AudioCacheService cacheService = audioCacheService;
      }

      return new Boolean(changed);
    }

    @Override
    protected void onPostExecute(Boolean notify) {
      // Rows are redrawn only for a completed, uncancelled run that changed at least one status.
      if (!isCancelled() && notify && recyclerView != null) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
    
    @Override
    protected void onCancelled() {
    }
  }

  /**
   * Receiver to receive broadcasts from SetRingtoneService
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev545270.app764475.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev545270.app764475.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Receiver to receive broadcasts from the playlist manager.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev545270.app764475.Podcast30856.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        // is the audio service playing the current playlist (or none)?
        boolean autoPlay;
        if (audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(
                playlist))) {
          autoPlay = true;
        } else {
          autoPlay = false;
        }

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loaded = Podcast30856_PlaylistManager.getLoadedPlaylist();
        if (loaded != null) {

          // The loaded playlist always starts with repeat OFF and the activity's shuffle mode,
          // whatever was stored with it.
          playlist = loaded;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Puts the service's current track and state onto the new playlist before the adapter
          // draws it, so the playing row is marked correctly.
          syncPlayerPlaylist(playlist);

          refreshAdapter();

          // Saves the loaded playlist back to the file through the manager.
          savePlaylist();

          // This only gives the playlist to the service; playback is not started here.
          if (autoPlay) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          supportInvalidateOptionsMenu();
        }
      } else if ("com.mivorio.dev545270.app764475.Podcast30856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

        // expand from scratch in this situation
        expandPlaylist();
      } else if ("com.mivorio.dev545270.app764475.Podcast30856.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

        // Follows the same path as PLAYLIST_LOADED but without a save, because the expand request
        // already asked the manager to save after expanding; the spinner is hidden even when no
        // playlist came back.
        boolean autoPlay;
        if ((audioService != null)
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(
                playlist))) {
          autoPlay = true;
        } else {
          autoPlay = false;
        }

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loaded = Podcast30856_PlaylistManager.getLoadedPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncPlayerPlaylist(playlist);

          refreshAdapter();

          if (autoPlay) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          supportInvalidateOptionsMenu();
        }

        hideRefreshProgress();
      } else if ("com.mivorio.dev545270.app764475.Podcast30856.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev545270.app764475.Podcast30856.PlaylistManager.broadcast.ERROR".equals(action)) {
        String playlistStatusText = intent.getStringExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.STATUS");
        if (playlistStatusText != null) {
          // The status extra is an enum constant name, and valueOf throws IllegalArgumentException
          // for any other string. Only expansion errors are shown to the user; save and load
          // errors pass silently.
          PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusText);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              hideRefreshProgress();
              Toast.makeText(Podcast30856.this, R.string.error_playlist_not_loaded, Toast.LENGTH_LONG).show();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Class to receive broadcasts from the service that downloads and stores files.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();

      // Any status change redraws every row, since one change can affect several rows' menu state
      // and icons.
      if ("com.mivorio.dev545270.app764475.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev545270.app764475.AudioCache.broadcast.DOWNLOADED".equals(action)
          || "com.mivorio.dev545270.app764475.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

        String fromUri =
            intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          Playlist currentPlaylist = playlist;
          if (currentPlaylist != null) {
            currentPlaylist.indexOfUri(fromUri);
          }
        }
      } else if ("com.mivorio.dev545270.app764475.AudioCache.broadcast.DELETED".equals(action)) {
        String fromUri =
            intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          // Only show toast if the item is in the current playlist
          Playlist currentPlaylist = playlist;
          // The deletion toast appears only when the uri belongs to this activity's playlist, so
          // deletions requested from other screens stay silent here.
          if (currentPlaylist != null && currentPlaylist.indexOfUri(fromUri) != -1) {
            Toast.makeText(Podcast30856.this, R.string.downloaded_file_deleted,
                Toast.LENGTH_LONG).show();
          }
        }
      } else if ("com.mivorio.dev545270.app764475.AudioCache.broadcast.LOADED".equals(action)) {

        // resync the cache states once one of our cache files is loaded
        String fileName = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FILENAME");
        // Only the two cache files this activity works with trigger a resync, followed by an
        // immediate redraw with the current states.
        if (fileName != null && (fileName.equals(CACHE_FILENAME)
            || fileName.equals(AUDIO_CACHE_FILENAME))) {
          startCacheSync();

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      } else if ("com.mivorio.dev545270.app764475.AudioCache.broadcast.CANCELLED".equals(action)) {
      } else if ("com.mivorio.dev545270.app764475.AudioCache.broadcast.ERROR".equals(action)) {
        String errorMessage =
            intent.getStringExtra("com.mivorio.dev545270.app764475.extra.ERROR_MESSAGE");
        if (errorMessage != null && errorMessage.length() > 0) {
          Toast.makeText(Podcast30856.this, errorMessage, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Receiver to receive broadcasts from AudioService
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // only handle updates for the current playlist
      boolean handle = isPlayingCurrentPlaylist();
      if (!handle) {
        return;
      }

      if ("com.mivorio.dev545270.app764475.broadcast.STATE_CHANGED".equals(action)) {
        String state =
            intent.getStringExtra("com.mivorio.dev545270.app764475.extra.STATE");
        int playerType =
            intent.getIntExtra("com.mivorio.dev545270.app764475.extra.PLAYER_TYPE", 0);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev545270.app764475.broadcast.POSITION_CHANGED".equals(action)) {
        // Seek bar and time text follow the position reported by the service; nothing happens
        // while no seek bar is set.
        if (seekBar != null) {
          int seekPosition =
              intent.getIntExtra("com.mivorio.dev545270.app764475.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);

          String timeString = TimeFormatter.formatMillis(seekPosition);
          setTimeText(timeString);
        }
      } else if ("com.mivorio.dev545270.app764475.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev545270.app764475.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev545270.app764475.broadcast.ERROR".equals(action)) {

        String errorMessage =
            intent.getStringExtra("com.mivorio.dev545270.app764475.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          // Player errors replace the status text in the title view, and the text is also saved
          // for recreation.
          setStatusText(errorMessage);
        }
      }
    }
  }

  private boolean canWriteSettings() {
    boolean canWrite = true;
    int version = Build.VERSION.SDK_INT;
    // From API 23 the app needs the user-granted permission to modify system settings; older
    // versions are treated as allowed.
    if (version >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    } else {
      canWrite = true;
    }
    return canWrite;
  }

  private void expandPlaylist() {
    Intent playlistIntent =
        new Intent("com.mivorio.dev545270.app764475.Podcast30856.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Podcast30856_PlaylistManager.class);
    // The manager reads a starting playlist from the static slot, built with the same path, modes
    // and owner as the static build in onCreate but without fromResources. The resource array ids
    // travel as extras instead. The expanded result comes back as PLAYLIST_EXPANDED.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = PLAYLIST_DIR;
    expander.expandMode = Playlist.ExpandMode.MANUAL;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = OWNER_CLASS_NAME;

    // set so the expander can access it directly
    Podcast30856_PlaylistManager.setLoadedPlaylist(expander.build());

    playlistIntent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.FILES_RES_ID",
        R.array.Podcast30856_track_files);
    playlistIntent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Podcast30856_track_titles);
    playlistIntent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Podcast30856_track_descriptions);
    playlistIntent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Podcast30856_track_types);
    playlistIntent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // Asks the manager to save the result after expanding, which is why the EXPANDED handler does
    // not save it.
    playlistIntent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(playlistIntent);
    showRefreshProgress();
  }

  private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
    // The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts a fresh
    // expansion. For example, 86400000 ms accepts a stored playlist up to 24 hours old.
    final Intent playlistIntent = new Intent(
        "com.mivorio.dev545270.app764475.Podcast30856.PlaylistManager.action.LOAD", null,
        this, Podcast30856_PlaylistManager.class);
    playlistIntent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    playlistIntent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMillisecs);
    startService(playlistIntent);
  }

  private void hideRefreshProgress() {
    MenuItem menuItem = refreshMenuItem;
    if (menuItem != null) {
      // Collapsing the refresh item's action view ends the spinner; the flag is cleared even when
      // no item exists.
      MenuItemCompat.collapseActionView(menuItem);
    }
    refreshInProgress = false;
  }

  private void refreshAdapter() {
    // update or create our adapter
    if (recyclerView == null) {
      return;
    }

    // The adapter is created only once and is given new data afterwards, so the RecyclerView keeps
    // a single adapter instance.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new EpisodeListAdapter(this, this, this,
          playlist, audioCacheService, R.layout.podcast_list_row_podcast30856));
    } else {
      EpisodeListAdapter adapter =
          (EpisodeListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
        if (audioCacheService != null) {
          adapter.setCacheService(audioCacheService);
        }
      }
    }
    
    // Scrolls to the first fully visible row saved by savePlaybackState in this activity's private
    // preferences, or to 0 if none was saved.
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int listIndex = preferences.getInt(PREF_LIST_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    if (playlist != null && audioService != null) {
      // A requested index starts playback only when the service is stopped, or paused on another
      // playlist, so a track in progress on this playlist is never interrupted. The index is
      // cleared either way.
      if (autoPlayTrackIndex >= 0) {
        boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped()
            || (audioService.isPaused() && !isPlayingThis)) {
          // start playback
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      } else {
        // With no index and no pending request, this returns before the pending flag is cleared.
        if (!autoPlayPending) {
          return;
        }
        boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped()
            || (audioService.isPaused() && !isPlayingThis)) {
          // start playback
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  // Determines whether or not the current playlist is the one that is currently loaded
  // in the audio service.
  //
  private boolean isPlayingCurrentPlaylist() {
    // An equivalent playlist, not necessarily the same instance, counts as current.
    return (audioService != null)
        && (playlist != null)
        && playlist.isSameAs(audioService.getPlaylist());
  }

  private boolean isCachedFile(String fileName) {
    // A missing service, a null or empty name, or a file absent at the service's path all mean not
    // cached.
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  private boolean isNewTrackInfo(String trackUri) {
    // A null uri counts as not new, so a live stream with a null uri skips the network fetch.
    return trackUri != null && !trackUri.equals(lastBadTrackInfoHtml);
  }

  private void syncPlayerPlaylist(Playlist newPlaylist) {
    // The playlist field has already been set to newPlaylist by the callers, so the equals test
    // compares the service's playlist with the new one. A non-equal playlist that is not
    // equivalent either is left alone and the service keeps playing it.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        if (!servicePlaylist.equals(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // keep the track that the service is on
          int trackIndex = servicePlaylist.getCurrentIndex();
          if (trackIndex == -1
              || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                  audioService.getCurrentItem())) {
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
              trackIndex = newPlaylist.indexOf(audioItem);
              if (trackIndex == -1) {
                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
              }
            } else {
              trackIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }
        // Copies the service's playback state so context menus built from playlist.playerState
        // show the correct play, pause and stop options.
        newPlaylist.playerState = audioService.getState();
      }

      // An equal or equivalent playlist, or none at all, on the service side ends here, so the
      // service then plays the new instance.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 2;
    }
  }

  private void playTrack(int trackIndex) {
    if (playlist != null) {
      // The index is set before the item lookup so the list and the service agree on the current
      // track before the play intent is sent.
      playlist.setCurrentIndex(trackIndex);
    }

    EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
    // The item comes from the adapter, so without an adapter, or with no service, no play request
    // is sent at all.
    AudioItem audioItem = adapter != null ? adapter
        .getItem(trackIndex) : null;
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setUseCache(true);
      Intent intent =
          new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev545270.app764475.extra.TRACK_INDEX", trackIndex);

      // pass on the cached progress
      if (audioCacheService != null) {
        int progress = audioCacheService.getProgress(audioItem.uri);
        // A saved progress of 0 is also sent, so a rewound episode explicitly starts at the
        // beginning.
        if (progress >= 0) {
          intent.putExtra("com.mivorio.dev545270.app764475.extra.SEEK_TO", progress);
        }
      }

      startService(intent);

      // Dropped so setStatusText looks the title view up again.
      trackTitleView = null;
      // If the service was not bound yet, it is bound with the same intent so its broadcasts and
      // controls become available after this play request.
      if (!audioServiceBound) {
        audioServiceStarted = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  private void requestSavePermission(final int requestCode, final int trackIndex) {
    // Stored before any dialog, because the rationale dialog and onRequestPermissionsResult both
    // need the action and the row.
    pendingPermissionRequestCode = requestCode;
    pendingPermissionTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {

      // When Android says a rationale is due, an explanation dialog asks first; its OK sends the
      // request with the stored code, and cancel or dismiss drops the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        // explain the need for the permission, then request it
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Podcast30856.this,
                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                      pendingPermissionRequestCode);
                  break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingPermissionRequestCode = -1;
                  pendingPermissionTrackIndex = -1;
                  break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionRequestCode = -1;
                pendingPermissionTrackIndex = -1;
              }
            });
      } else {

        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    } else {
      // With the storage permission already granted, the ringtone type is set at once and the
      // pending request is cleared. Codes other than the three ringtone groups do nothing.
      switch (requestCode) {
      case GROUP_ID_SET_RINGTONE:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;

      case GROUP_ID_SET_NOTIFICATION:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case GROUP_ID_SET_ALARM:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      }

      pendingPermissionRequestCode = -1;
      pendingPermissionTrackIndex = -1;
    }
  }

  /**
   * Only asks the user. The actual grant arrives through onActivityResult with
   * REQUEST_WRITE_SETTINGS.
   */
  private void requestWriteSettingsPermission(final int requestCode,
      final int trackIndex) {
    pendingPermissionRequestCode = requestCode;
    pendingPermissionTrackIndex = trackIndex;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              // open the system settings screen for this app
              Intent intent = new Intent(
                  Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // Opens the settings page for this app's package; the result returns to
              // onActivityResult with REQUEST_WRITE_SETTINGS.
              intent.setData(Uri.parse("package:com.mivorio.dev545270.app764475"));
              startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
              break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingPermissionRequestCode = -1;
              pendingPermissionTrackIndex = -1;
              break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionRequestCode = -1;
            pendingPermissionTrackIndex = -1;
          }
        });
  }
  
  private void setTimeText(String timeText) {
    if (currentTimeView == null) {
      // Looked up lazily so it also works before or after onStop cleared other view references.
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  private void setAsRingtone(int trackIndex, int type) {
    // Checked in order: external storage mounted, a playlist present, a valid row, not a live
    // stream, and for ringtones a device with phone service. Each failure shows its own toast.
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
          Toast.LENGTH_LONG).show();
    } else {
      if (playlist == null) {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else {
        AudioItem audioItem = null;
        boolean isValidItem = playlist.isValidIndex(trackIndex);
        if (isValidItem) {
          audioItem = playlist.getItem(trackIndex);
        }

        if (audioItem == null) {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
              .show();
        } else {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
          } else {
            TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            // A missing TelephonyManager is treated as a phone. Only ringtones are refused on
            // devices whose phone type is NONE; notification and alarm sounds are still allowed.
            boolean isPhoneDevice = telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
            if (!isPhoneDevice && type == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                  .show();
            } else {
              // The service gets the item, the playlist's audio folder and the type; its outcome
              // arrives as RINGTONE_SET or ERROR broadcasts.
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev545270.app764475.SetRingtoneService.AUDIO_ITEM", audioItem);
              intent.putExtra("com.mivorio.dev545270.app764475.SetRingtoneService.AUDIO_FOLDER",
                  playlist.audioFolder);
              intent.putExtra("com.mivorio.dev545270.app764475.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
          }
        }
      }
    }
  }

  private void savePlaylist() {
    Intent playlistIntent =
        new Intent("com.mivorio.dev545270.app764475.Podcast30856.PlaylistManager.action.SAVE", null,
            this, Podcast30856_PlaylistManager.class);
    playlistIntent.putExtra("com.mivorio.dev545270.app764475.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // set so the playlist manager can access it directly
    Podcast30856_PlaylistManager.setLoadedPlaylist(playlist);

    startService(playlistIntent);
  }

  private String buildTrackLabel(AudioItem audioItem) {
    // The result is always passed through the listening-to string, so null or empty input yields
    // that string with an empty label.
    String trackLabel = "";
    if (audioItem != null) {
      String itemTitle = audioItem.title;
      // Without a title, the label is just the uri. For example, uri "ep.mp3" gives the
      // listening-to text for "ep.mp3".
      if (itemTitle == null || itemTitle.length() <= 0) {
        // no title, use the uri if there is one
        itemTitle = audioItem.uri;
        if (itemTitle != null && itemTitle.length() > 0) {
          trackLabel = audioItem.uri;
        }
      } else {
        // add album, artist and date if available
        String album = audioItem.album;
        String artist = audioItem.artist;
        String date = audioItem.date;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasDate = date != null && date.length() > 0;
        if (hasAlbum || hasArtist || hasDate) {
          itemTitle = itemTitle + " (";
        }
        if (hasAlbum) {
          itemTitle = itemTitle + album;
          if (hasArtist) {
            itemTitle = itemTitle + ", " + artist;
          }
          if (hasDate) {
            itemTitle = itemTitle + ", " + DateUtils.formatDateTime(this,
                DateParser.parse(date).getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }
        } else if (hasArtist) {
          itemTitle = itemTitle + artist;
          if (hasDate) {
            itemTitle = itemTitle + ", " + DateUtils.formatDateTime(this,
                DateParser.parse(date).getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }
        } else if (hasDate) {
          itemTitle = itemTitle
              + DateUtils.formatDateTime(this,
                  DateParser.parse(date).getTime(),
                  DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        }
        if (hasAlbum || hasArtist || hasDate) {
          itemTitle += ")";
        }
        if (itemTitle.length() > 0) {
          trackLabel = itemTitle + " ";
        }
        trackLabel = trackLabel + audioItem.uri;
      }
    }
    trackLabel = getString(R.string.listening_to, trackLabel);
    return trackLabel;
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedbackText) {
    // The mode goes to the service and the playlist, and its enum name is stored in the shared
    // audio preferences; commit writes it synchronously.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    // Get the persisted audio preferences
    SharedPreferences settings = getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor prefEditor = settings.edit();
      if (null != prefEditor) {
        prefEditor.putString(PREF_REPEAT_MODE, repeatMode.name());
        prefEditor.commit();
      }
    }

    if (feedbackText != null && feedbackText.length() > 0) {
      if (null != feedbackText && feedbackText.length() > 0) {
        // reuse the same toast for the feedback text
        if (null == toast) {
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (null != toast) {
          toast.setText(feedbackText);

          // show new text
          toast.show();
        }
      }
    }
  }

  private void showRefreshProgress() {
    // When the refresh item exists, its action view is expanded and the pending flag is cleared.
    // Otherwise the flag records the request so onCreateOptionsMenu shows the spinner once the
    // item exists.
    MenuItem menuItem = refreshMenuItem;
    if (menuItem != null) {
      MenuItemCompat.expandActionView(menuItem);
      refreshInProgress = false;
    } else {
      // no menu item yet, show the progress once it is created
      refreshInProgress = true;
    }
  }

  // shows a dialog that explains why a permission is needed
  private void showPermissionDialog(String message,
      DialogInterface.OnClickListener onClickListener,
      DialogInterface.OnCancelListener onCancelListener) {
    // The same click listener serves both buttons and tells them apart by the which argument; a
    // dismissal goes to the cancel listener.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener).create().show();
  }

  void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo stationInfo) {
    // The pending fields are cleared at once, and the dialog work is posted through mainHandler so
    // it runs on the main thread, whichever thread called this.
    pendingInfoTask = null;
    pendingInfoItem = null;
    final Handler handler = mainHandler;
    if (handler != null) {
      handler.post(new Runnable() {
        
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          populateTrackInfo(audioItem, stationInfo);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          // The analytics label depends on whether the uri differs from lastBadTrackInfoHtml.
          String display7HtmlLabel = isNewTrackInfo(audioItem.uri)
              ? "Valid 7.html" : "Invalid 7.html";
          Analytics.trackEvent("Podcast", "Show Track Info", display7HtmlLabel);
        }
      });
    }
  }

  private void populateTrackInfo(AudioItem audioItem,
      ShoutcastInfo stationInfo) {
    // Station info counts as missing when it is null or the very ShoutcastInfo.empty() instance;
    // then only the item's title is shown and the station section is hidden.
    if (stationInfo == null || stationInfo == ShoutcastInfo.empty()) {
      trackInfoTitle = audioItem.title;
      trackInfoShoutcast = "";
    } else {
      String separator = System.getProperty("line.separator");
      // A non-empty song title is put below the item's title after a blank line.
      trackInfoTitle = (stationInfo.getSongTitle().length() > 0) ? audioItem.title
          + separator + separator + stationInfo.getSongTitle() : audioItem.title;

      StringBuilder builder = new StringBuilder();
      // Five lines of station details: online or offline (any non-zero status counts as online),
      // current and unique listeners, peak, maximum and bitrate.
      builder.append(getString(stationInfo.status != 0
              ? R.string.metadata_status_online
              : R.string.metadata_status_offline))
          .append(separator)
          .append(getString(R.string.metadata_current_listeners, stationInfo.currentListeners,
              stationInfo.uniqueListeners)).append(separator)
          .append(getString(R.string.metadata_peak_listeners, stationInfo.peakListeners))
          .append(separator)
          .append(getString(R.string.metadata_max_listeners, stationInfo.maxListeners))
          .append(separator)
          .append(getString(R.string.metadata_bitrate, stationInfo.bitrate));
      trackInfoShoutcast = builder.toString();
    }
    // Artist, album and year are always reset to empty, so onPrepareDialog hides those sections;
    // the description comes from the item.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = audioItem.description;
  }

  private static String getEventPrefix() {
    // Gives "podcast_event".
    return "Podcast".toLowerCase() + "_event";
  }

  private String getRingtoneTypeName(int type) {
    String typeName = "";
    switch (type) {
    case RingtoneManager.TYPE_RINGTONE:
      typeName = getString(R.string.ringtone);
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      typeName = getString(R.string.notification_sound);
      break;
    case RingtoneManager.TYPE_ALARM:
      typeName = getString(R.string.alarm_sound);
      break;
    default:
      // Only the three RingtoneManager types are accepted; any other value throws
      // IllegalArgumentException.
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return typeName;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    // The result is SEQUENTIAL: the local starts non-null, so the playlist and service values are
    // not consulted.
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /**
   * Shows the status text in the track title view.
   * 
   * @param text
   */
  private void setStatusText(String text) {
    // Stored even when the view is missing, so the text survives recreation through the bundle.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  private void startCacheSync() {
    // Always starts a new task and replaces the reference, so onStop can cancel the latest one.
    cacheSyncTask = new CacheSyncTask();
    if (cacheSyncTask != null) {
      cacheSyncTask.execute();
    }
  }

  private void savePlaybackState() {
    if (layoutManager != null) {
      // -1, meaning no row fully visible, for example with an empty list, is stored as 0.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if (settings != null) {
        SharedPreferences.Editor prefEditor = settings.edit();
        if (null != prefEditor) {
          prefEditor.putInt(PREF_LIST_INDEX, listIndex);
          if (playlist != null) {
            // The player state is stored by enum name, alongside the current index and the scroll
            // position in this activity's private preferences; refreshAdapter reads the scroll
            // position back.
            prefEditor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
            prefEditor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
          }
          prefEditor.commit();
        }
      }
    }
  }
}
