/*
 * Drives one MediaPlayer for the current Playlist and mirrors its state into the playlist, the
 * audio cache and local broadcasts. Commands arrive as start intents. A PLAY naming a playlist
 * that is not loaded is parked in the pending fields until a playlist manager hands the playlist
 * over through the static hooks, which reach the running instance on the main thread. playTrack
 * resets the player and prepares it asynchronously. onPrepared seeks to the start position and
 * starts only if the state is still Preparing, so a pause during preparation holds. On completion
 * the playlist advances, or the service stops playback and stops itself.
 */
package com.mivorio.dev545270.app764475;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist on a MediaPlayer: asset items from their file descriptor,
 * remote items from the cache's downloaded copy or by URL, streams by URL. Screens start it with
 * the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions, bind it for its state, and hear of changes
 * through local broadcasts. A notification shows while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  /**
   * setState copies the state into playlist.playerState, and its name travels in STATE_CHANGED
   * broadcasts.
   */
  public enum PlaybackState { Stopped, Preparing, Playing, Paused }

  private static final String PREFIX = "com.mivorio.dev545270.app764475.";
  private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
  private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
  private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
  private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
  private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
  private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
  private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
  private static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
  private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
  private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
  private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
  private static final String CHANNEL_ID = "audio_player";
  private static final int NOTIFICATION_ID = 1;
  private static final int POSITION_INTERVAL_MS = 1000;

  /** The running service, for the playlist managers' hooks. */
  private static AudioService instance;

  /** 0 for the audio screen, 2 for the podcast screens. */
  public int playerType;
  private PlaybackState state = PlaybackState.Stopped;
  /** Index in the playlist of the loaded item, -1 for none. */
  public int currentTrackIndex = -1;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private LocalBroadcastManager broadcastManager;
  private MediaPlayer player;
  private Playlist playlist;
  private AudioItem currentItem;
  private boolean prepared;
  private boolean streaming;
  private boolean useCache;
  /**
   * Milliseconds to seek to once the player is prepared. onPrepared applies it only when it is
   * above 0, then clears it to 0.
   */
  private int startPosition;
  private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
  private AudioCacheService audioCacheService;
  // A PLAY that waits for a playlist: its index and position, and the id it waits for
  private int pendingIndex = -1;
  /**
   * -1 means no explicit position, so playTrack falls back to savedProgress.
   */
  private int pendingSeek = -1;
  private String pendingPlaylistId;
  private BroadcastReceiver managerReceiver;

  private final ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // Until this runs, audioCacheService is null. In that case there is no downloaded copy, no
      // saved progress and no cache status updates.
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      audioCacheService = null;
    }
  };

  private final Runnable positionUpdater = new Runnable() {
    @Override
    public void run() {
      // The ticker reschedules itself only while Playing, so any other state ends the loop on its
      // next run. pause, stop, completion and playTrack also remove it at once.
      if (state == PlaybackState.Playing) {
        broadcastPosition();
        handler.postDelayed(this, POSITION_INTERVAL_MS);
      }
    }
  };

  /** Hook of the playlist managers after a load: hands the playlist to a PLAY that waits for it. */
  public static void onPlaylistLoaded(Playlist loaded) {
    handOver(loaded, false);
  }

  /** Hook of the playlist managers after an expand: the expanded playlist replaces its source. */
  public static void onPlaylistExpanded(Playlist expanded) {
    handOver(expanded, true);
  }

  /** On the main thread, gives the playlist to a PLAY waiting for its id, or replaces one of its id. */
  private static void handOver(final Playlist playlist, final boolean replacesSource) {
    // The hooks may be called from any thread. Posting to the main looper runs the handover on the
    // same thread as onStartCommand, which reads and writes the same fields.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        AudioService service = instance;
        // Example: an expand hook with a playlist of id "X" replaces the playing playlist "X". A
        // load hook with id "X" takes effect only while a PLAY is waiting for "X".
        if (service != null && playlist != null && playlist.id != null
            && (playlist.id.equals(service.pendingPlaylistId) || (replacesSource
                && service.playlist != null && playlist.id.equals(service.playlist.id)))) {
          service.setPlaylist(playlist);
        }
      }
    });
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The static hooks reach the service through instance. onDestroy clears it, so hooks that
    // arrive later do nothing.
    instance = this;
    broadcastManager = LocalBroadcastManager.getInstance(this);
    // The cache service is bound at creation so downloaded copies and saved progress are available
    // by the time a track is played. onDestroy releases the binding.
    bindService(new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class),
        cacheConnection, Context.BIND_AUTO_CREATE);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind when a client binds again after all have
    // unbound.
    return true;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent == null ? null : intent.getAction();
    if (ACTION_PLAY.equals(action)) {
      play(intent);
    } else if (ACTION_PAUSE.equals(action)) {
      pause();
    } else if (ACTION_STOP.equals(action)) {
      stop();
    } else if ((ACTION_NEXT.equals(action) && playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL))
        || (ACTION_PREVIOUS.equals(action) && playlist != null && playlist.previous())) {
      playTrack(playlist.getCurrentIndex(), 0);
    }
    // The service is not recreated after its process is killed; a new command is needed to play
    // again.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    // The ticks and the manager receiver are stopped before the player is released, so neither
    // touches a released player.
    handler.removeCallbacks(positionUpdater);
    unregisterManagerReceiver();
    if (player != null) {
      player.release();
      player = null;
      prepared = false;
    }
    unbindService(cacheConnection);
    stopForeground(true);
    instance = null;
    super.onDestroy();
  }

  public String getPlayAction() {
    return ACTION_PLAY;
  }

  public String getPauseAction() {
    return ACTION_PAUSE;
  }

  public String getStopAction() {
    return ACTION_STOP;
  }

  public String getNextAction() {
    return ACTION_NEXT;
  }

  public String getPreviousAction() {
    return ACTION_PREVIOUS;
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  /**
   * Takes a playlist without restarting playback: a reloaded copy of the playing playlist keeps
   * the playing item. A PLAY that waits for a playlist is then played.
   */
  public void setPlaylist(Playlist newPlaylist) {
    playlist = newPlaylist;
    // Example: if the playing item was at index 3 and sits at index 5 in the new list, the current
    // index becomes 5 and the player state is copied over. If it matches neither by item nor by
    // uri, playback stops.
    if (newPlaylist != null && currentItem != null && state != PlaybackState.Stopped) {
      int index = newPlaylist.indexOf(currentItem);
      if (index == -1) {
        index = newPlaylist.indexOfUri(currentItem.uri);
      }
      if (index == -1) {
        stop();
      } else {
        newPlaylist.setCurrentIndex(index);
        currentTrackIndex = index;
        newPlaylist.playerState = state;
      }
    }
    // A waiting PLAY runs only if the new playlist is the one it waited for. A null id, set when
    // PLAY arrived before any playlist, accepts any playlist.
    if (newPlaylist != null && pendingIndex >= 0
        && (pendingPlaylistId == null || pendingPlaylistId.equals(newPlaylist.id))) {
      int index = pendingIndex;
      pendingIndex = -1;
      pendingPlaylistId = null;
      unregisterManagerReceiver();
      playTrack(index, pendingSeek);
    }
  }

  /** Resolves a remote item to its downloaded copy and keeps the cache's status of the item. */
  public void setUseCache(boolean useCache) {
    this.useCache = useCache;
  }

  public PlaybackState getState() {
    return state;
  }

  public boolean isPlaying() {
    return state == PlaybackState.Playing;
  }

  public boolean isPaused() {
    return state == PlaybackState.Paused;
  }

  public boolean isStopped() {
    return state == PlaybackState.Stopped;
  }

  /** The player holds a prepared source, so position and duration are known. */
  public boolean isPrepared() {
    return prepared;
  }

  /** The current source is a network URL. */
  public boolean isStreaming() {
    return streaming;
  }

  /** The current source is on this device: an asset, a local file or a downloaded copy. */
  public boolean isPlayingFromCache() {
    return currentItem != null && !streaming;
  }

  public int getCurrentPosition() {
    // -1 while unprepared; broadcastPosition clamps that to 0.
    return prepared ? player.getCurrentPosition() : -1;
  }

  public int getDuration() {
    // Live streams report -1, since they have no fixed length.
    return prepared && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
  }

  public AudioItem getCurrentItem() {
    return currentItem != null ? currentItem : AudioItem.empty();
  }

  /** "title (artist, album, date)", or the "no track" text when nothing is loaded. */
  public String getNowPlayingText() {
    if (currentItem == null) {
      return getString(R.string.no_track);
    }
    StringBuilder details = new StringBuilder();
    for (String part : new String[] {currentItem.artist, currentItem.album, currentItem.date}) {
      if (part != null && part.length() > 0) {
        details.append(details.length() > 0 ? ", " : "").append(part);
      }
    }
    return details.length() > 0 ? currentItem.title + " (" + details + ")" : currentItem.title;
  }

  public void setRepeatMode(Playlist.RepeatMode mode) {
    repeatMode = mode;
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
  }

  public Playlist.RepeatMode getRepeatMode() {
    return playlist != null ? playlist.repeatMode : repeatMode;
  }

  public Playlist.ShuffleMode getShuffleMode() {
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  /** Seeks the prepared player, or keeps the position for the next start. */
  public void seekTo(int msec) {
    if (prepared) {
      player.seekTo(msec);
    } else {
      startPosition = msec;
    }
    // Progress is saved even before preparation, so the cache's position matches what will play.
    saveProgress(msec);
  }

  private void play(Intent intent) {
    playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
    // With no index extra, the index is the playlist's current index, or -1 with no playlist.
    int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
    int seek = intent.getIntExtra(EXTRA_SEEK_TO, -1);
    String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
    // The cases are checked in this order: a different or absent playlist id waits for a load; no
    // playlist waits for a handover; the same paused track resumes; the same track already playing
    // or preparing is left untouched; anything else plays.
    if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
      // The playlist is gone: its manager loads the saved one and hands it over by the hook
      waitForPlaylist(playlistId, index, seek, intent);
    } else if (playlist == null) {
      // A screen that starts PLAY before it is bound hands over its playlist next
      pendingIndex = index;
      pendingSeek = seek;
    } else if (index == currentTrackIndex && state == PlaybackState.Paused) {
      resume(seek);
    } else if (!(index == currentTrackIndex && state != PlaybackState.Stopped)) {
      playTrack(index, seek);
    }
  }

  private void waitForPlaylist(String playlistId, int index, int seek, Intent intent) {
    pendingPlaylistId = playlistId;
    pendingIndex = index;
    pendingSeek = seek;
    String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
    // The PendingIntent asks the playlist's manager to load. Its PLAYLIST_NOT_LOADED and ERROR
    // broadcasts, under the given prefix, cancel the wait.
    PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
    if (prefix != null) {
      unregisterManagerReceiver();
      IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(prefix + "broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent broadcast) {
          pendingIndex = -1;
          pendingPlaylistId = null;
          unregisterManagerReceiver();
          broadcastError(getString(R.string.error_playlist_not_loaded));
        }
      };
      broadcastManager.registerReceiver(managerReceiver, filter);
    }
    try {
      if (loadIntent != null) {
        loadIntent.send();
      }
    } catch (PendingIntent.CanceledException e) {
      // With pendingIndex at -1, a later handover of the same id still sets the playlist but
      // starts nothing.
      pendingIndex = -1;
      broadcastError(getString(R.string.error_playlist_not_loaded));
    }
  }

  private void unregisterManagerReceiver() {
    if (managerReceiver != null) {
      broadcastManager.unregisterReceiver(managerReceiver);
      managerReceiver = null;
    }
  }

  /** Loads the track at index into the player and starts it once prepared, at seek if >= 0. */
  private void playTrack(int index, int seek) {
    // A null item ends here with an error broadcast, and the player and current item are left as
    // they were.
    AudioItem item = playlist.getItem(index);
    if (item == null) {
      broadcastError(getString(R.string.error_no_track_to_play));
      return;
    }
    if (player == null) {
      player = new MediaPlayer();
      player.setOnPreparedListener(this);
      player.setOnCompletionListener(this);
      player.setOnErrorListener(this);
      // Each seek completion broadcasts the position, so screens update after a seek without
      // waiting for the next tick.
      player.setOnSeekCompleteListener(mp -> broadcastPosition());
    }
    handler.removeCallbacks(positionUpdater);
    // The outgoing item is marked STOPPED in the cache before currentItem is replaced, because
    // setCacheStatus reads currentItem.
    if (currentItem != null && state != PlaybackState.Stopped) {
      setCacheStatus(CacheItem.CacheStatus.STOPPED);
    }
    // reset returns the player to idle so a new data source can be set; prepared stays false until
    // onPrepared.
    player.reset();
    prepared = false;
    playlist.setCurrentIndex(index);
    currentTrackIndex = index;
    currentItem = item;
    // Example: a seek of 30000 starts at 30 s. With -1 and the cache in use, the saved progress is
    // used. Without the cache, a position kept earlier by seekTo (say 5000) is used.
    startPosition = seek >= 0 ? seek : savedProgress(item);
    try {
      streaming = false;
      if (item.isAsset()) {
        String folder = playlist.audioFolder;
        // The asset path joins the playlist's audioFolder: folder "audio" and uri "a.mp3" give
        // "audio/a.mp3".
        AssetFileDescriptor afd = getAssets().openFd(
            folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
      } else if (item.isLocalFile()) {
        player.setDataSource(item.uri);
      } else if (item.isRemote()) {
        String file = downloadedFile(item);
        // With no usable downloaded copy the URL is streamed. streaming then drives the STREAMING
        // cache status and isPlayingFromCache.
        streaming = file == null;
        player.setDataSource(streaming ? item.uri : file);
      } else {
        throw new IOException(getString(R.string.error_unsupported_track));
      }
      // Screens hear of the new track before the Preparing state.
      broadcastTrackChanged();
      setState(PlaybackState.Preparing);
      player.prepareAsync();
    } catch (IOException | RuntimeException e) {
      // Any setup failure stops playback and the service, then broadcasts the message or a generic
      // one.
      fail(e.getMessage());
    }
  }

  private String downloadedFile(AudioItem item) {
    // Live streams never use a downloaded copy. A cached entry whose file no longer exists falls
    // back to streaming.
    if (audioCacheService != null && !item.type.isLiveStream() && audioCacheService.isCached(item.uri)) {
      String path = audioCacheService.getFilePath(item.uri);
      if (path != null && new File(path).exists()) {
        return path;
      }
    }
    return null;
  }

  private int savedProgress(AudioItem item) {
    if (useCache && audioCacheService != null && !item.type.isLiveStream()) {
      // A negative saved value clamps to 0.
      return Math.max(0, audioCacheService.getProgress(item.uri));
    }
    // Without the cache, the position already held in startPosition is kept.
    return startPosition;
  }

  private void resume(int seek) {
    if (prepared) {
      if (seek >= 0) {
        player.seekTo(seek);
      }
      startPlaying();
    } else {
      // Paused while preparing: it starts once prepared
      if (seek >= 0) {
        startPosition = seek;
      }
      // A PLAY after a pause during preparation returns to Preparing, so onPrepared starts
      // playback.
      setState(PlaybackState.Preparing);
    }
  }

  private void pause() {
    if (state == PlaybackState.Playing) {
      player.pause();
      handler.removeCallbacks(positionUpdater);
      // The position is saved at pause so a later playTrack can resume from it.
      saveProgress(player.getCurrentPosition());
      setState(PlaybackState.Paused);
      broadcastPosition();
    } else if (state == PlaybackState.Preparing) {
      // The player is not touched here; onPrepared sees Paused and does not start.
      setState(PlaybackState.Paused);
    }
  }

  private void stop() {
    handler.removeCallbacks(positionUpdater);
    if (player != null) {
      if (prepared) {
        // Only a prepared player has a position to read.
        saveProgress(player.getCurrentPosition());
      }
      player.reset();
    }
    prepared = false;
    streaming = false;
    startPosition = 0;
    // Skipping this when already stopped avoids repeated STOPPED broadcasts.
    if (state != PlaybackState.Stopped) {
      setState(PlaybackState.Stopped);
      broadcastPosition();
    }
    stopForeground(true);
    // stopSelf ends the started state; the service lives on while screens are still bound.
    stopSelf();
  }

  private void fail(String message) {
    stop();
    broadcastError(message != null ? message : getString(R.string.error_playing_track));
  }

  private void startPlaying() {
    player.start();
    setState(PlaybackState.Playing);
    // The first position tick comes one interval after the start.
    handler.postDelayed(positionUpdater, POSITION_INTERVAL_MS);
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    prepared = true;
    // A start position of 0 means play from the beginning without seeking.
    if (startPosition > 0) {
      player.seekTo(startPosition);
    }
    startPosition = 0;
    // Only Preparing starts playback. Paused, from a pause during preparation, waits for resume.
    if (state == PlaybackState.Preparing) {
      startPlaying();
    }
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    handler.removeCallbacks(positionUpdater);
    // A finished track's progress resets to 0, so it starts over next time.
    saveProgress(0);
    // The AUTOMATIC mode is used on completion, the MANUAL mode for the NEXT command. When the
    // playlist reports no next track, playback stops.
    if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
      playTrack(playlist.getCurrentIndex(), 0);
    } else {
      stop();
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    fail(getString(R.string.error_playing_track));
    // Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
    return true;
  }

  /** Sets the state everywhere it is read, then tells the screens and updates the notification. */
  private void setState(PlaybackState newState) {
    state = newState;
    if (playlist != null) {
      playlist.playerState = newState;
    }
    // Paused maps to PAUSED and Stopped to STOPPED. Playing and Preparing map to STREAMING when
    // streaming, and to PLAYING otherwise.
    setCacheStatus(newState == PlaybackState.Paused ? CacheItem.CacheStatus.PAUSED
        : newState == PlaybackState.Stopped ? CacheItem.CacheStatus.STOPPED
        : streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
    Intent intent = broadcast("broadcast.STATE_CHANGED");
    intent.putExtra(PREFIX + "extra.STATE", newState.name());
    intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
    intent.putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem);
    broadcastManager.sendBroadcast(intent);
    // Stopped does not refresh the notification; stop() removes it with stopForeground.
    if (newState != PlaybackState.Stopped) {
      startForeground(NOTIFICATION_ID, buildNotification());
    }
  }

  private void setCacheStatus(CacheItem.CacheStatus status) {
    // Only remote items have a cache status.
    if (useCache && audioCacheService != null && currentItem != null && currentItem.isRemote()) {
      audioCacheService.setStatus(currentItem.uri, status);
    }
  }

  private void saveProgress(int position) {
    // Live streams have no position to resume from.
    if (useCache && audioCacheService != null && currentItem != null && currentItem.isRemote()
        && !currentItem.type.isLiveStream()) {
      audioCacheService.setProgress(currentItem.uri, position);
    }
  }

  private Intent broadcast(String action) {
    Intent intent = new Intent(PREFIX + action);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    return intent;
  }

  private void broadcastTrackChanged() {
    Intent track = broadcast("broadcast.TRACK_CHANGED");
    track.putExtra(EXTRA_TRACK_INDEX, currentTrackIndex);
    broadcastManager.sendBroadcast(track);
    Intent text = broadcast("broadcast.NOW_PLAYING_TEXT_CHANGED");
    text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
    broadcastManager.sendBroadcast(text);
  }

  private void broadcastPosition() {
    Intent intent = broadcast("broadcast.POSITION_CHANGED");
    // An unprepared player's -1 is sent as 0.
    intent.putExtra(PREFIX + "extra.SEEK_POSITION", Math.max(0, getCurrentPosition()));
    intent.putExtra(PREFIX + "extra.FILE", currentItem == null ? "" : currentItem.uri);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastError(String message) {
    Intent intent = broadcast("broadcast.ERROR");
    intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
    broadcastManager.sendBroadcast(intent);
  }

  /** The notification opens the playlist's own list screen, marked as coming from it. */
  private Notification buildNotification() {
    Notification.Builder builder;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
          getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
      builder = new Notification.Builder(this, CHANNEL_ID);
    } else {
      builder = new Notification.Builder(this);
    }
    Intent open = new Intent();
    // Example: ownerName "X" opens PREFIX + "X". With no owner, the app's launch intent is used.
    if (playlist != null && playlist.ownerName != null && !playlist.ownerName.isEmpty()) {
      open.setClassName(this, PREFIX + playlist.ownerName);
    } else {
      open = getPackageManager().getLaunchIntentForPackage(getPackageName());
    }
    open.putExtra("fromNotification", true);
    open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // FLAG_IMMUTABLE is added from API 23 on.
    int immutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    // The notification is ongoing except when paused, so only a paused notification can be swiped
    // away.
    return builder.setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle(getNowPlayingText())
        .setContentText(getString(state == PlaybackState.Paused ? R.string.audio_paused
            : state == PlaybackState.Preparing ? R.string.audio_preparing : R.string.audio_playing))
        .setContentIntent(PendingIntent.getActivity(this, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT | immutable))
        .setOngoing(state != PlaybackState.Paused)
        .build();
  }
}
