/*
 * Drives AudioService directly, as the screens do. bind builds the service with a controller,
 * takes it from its binder and gives it a playlist. send delivers an action intent through
 * startCommand and idles the main looper, and play advances the looper clock so the faked
 * three-second tracks move forward or end. Every local broadcast is recorded, so tests compare the
 * track indexes and states in order. The cache test binds a real AudioCacheService and downloads
 * from the podcast host, through runUntil, before the player is bound.
 */
package com.mivorio.dev545270.app764475;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import podcasthost.PodcastHost;

/** AudioService as the screens drive it: bound, handed a playlist, started with PLAY and the rest. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  private static final String P = "com.mivorio.dev545270.app764475.";
  private static final String EPISODE = "http://localhost:47030/Podcast30854/episode1.ogg";

  private final Application app = RuntimeEnvironment.getApplication();
  private final List<Intent> broadcasts = new ArrayList<>();
  /**
   * Every data source the media shadow is asked about, in order; the last one is the source most
   * recently opened.
   */
  private final List<DataSource> sources = new ArrayList<>();
  private ServiceController<AudioService> controller;
  private AudioService service;
  private AudioCacheService cache;

  @Before
  public void setUp() {
    // Every data source is a three second track; an asset is told by its offset in the package
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      sources.add(source);
      // Three seconds per source, so play(3100) carries a track just past its end.
      return new ShadowMediaPlayer.MediaInfo(3000, 0);
    });
    IntentFilter filter = new IntentFilter();
    for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED",
        "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
      filter.addAction(P + "broadcast." + action);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
  }

  /** The Audio279303 playlist (two asset tones and the radio stream), as the screen builds it. */
  private Playlist audioPlaylist() {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
    expander.path = "Audio279303/playlist_764475_545270_279303";
    // The four resource arrays give file, title, description and type for each track, read from
    // the screen's asset folder.
    expander.fromResources(app, R.array.Audio279303_track_files, R.array.Audio279303_track_titles,
        R.array.Audio279303_track_descriptions, R.array.Audio279303_track_types);
    expander.ownerClassName = P + "Audio279303";
    return expander.build();
  }

  /** Binds the service as a screen does; without a cache service it finds no downloads. */
  private void bind(Playlist playlist) {
    // Without a cache service the component is made unbindable, so the player finds no downloads;
    // the cache test sets cache first and provides its binder instead.
    if (cache == null) {
      shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
    }
    controller = Robolectric.buildService(AudioService.class).create();
    service = (AudioService) ((ServiceBinder) controller.get().onBind(
        new Intent(P + "audio.action.START"))).serviceRef.get();
    service.setPlaylist(playlist);
  }

  private void send(String action, int index) {
    // An explicit intent to AudioService; an index below zero sends no TRACK_INDEX extra.
    Intent intent = new Intent(P + "audio.action." + action, null, app, AudioService.class);
    if (index >= 0) {
      intent.putExtra(P + "extra.TRACK_INDEX", index);
    }
    controller.withIntent(intent).startCommand(0, 1);
    // Idling runs what the command posted, so broadcasts are recorded before the test reads them.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void play(int millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  private List<String> all(String action, String extra) {
    List<String> values = new ArrayList<>();
    for (Intent intent : broadcasts) {
      if (intent.getAction().equals(P + "broadcast." + action)) {
        // Values are compared as strings, and a missing extra becomes "null".
        values.add(String.valueOf(intent.getExtras().get(P + "extra." + extra)));
      }
    }
    return values;
  }

  private List<String> tracks() {
    return all("TRACK_CHANGED", "TRACK_INDEX");
  }

  private String state() {
    List<String> states = all("STATE_CHANGED", "STATE");
    // The newest state; fails with an exception if no state was broadcast.
    return states.get(states.size() - 1);
  }

  @Test
  public void playPauseResumeAndStop() throws Exception {
    bind(audioPlaylist());
    send("PLAY", 0);
    assertEquals(List.of("0"), tracks());
    // A first PLAY prepares before playing, and the source opened first is the Morning Tone asset.
    assertEquals(List.of("Preparing", "Playing"), all("STATE_CHANGED", "STATE"));
    String folder = "Audio279303/playlist_764475_545270_279303/";
    long offset = app.getAssets().openFd(folder + "morning_tone.ogg").getStartOffset();
    assertEquals(DataSource.toDataSource("asset@" + offset), sources.get(0));
    play(1500);
    assertTrue(Integer.parseInt(all("POSITION_CHANGED", "SEEK_POSITION").get(0)) > 0);
    assertTrue(service.getCurrentPosition() > 0);
    Notification notification = shadowOf(service).getLastForegroundNotification();
    // The notification opens Audio279303 and marks the launch as coming from the notification.
    Intent open = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(P + "Audio279303", open.getComponent().getClassName());
    assertTrue(open.getBooleanExtra("fromNotification", false));

    send("PAUSE", -1);
    assertEquals("Paused", state());
    send("PLAY", 0);
    // Resuming after a pause goes straight to Playing, with no second Preparing.
    assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), all("STATE_CHANGED", "STATE"));
    send("STOP", -1);
    assertEquals("Stopped", state());
    assertTrue(shadowOf(service).isForegroundStopped());
    // Stop leaves the foreground and removes the notification.
    assertTrue(shadowOf(service).getNotificationShouldRemoved());
  }

  @Test
  public void nextPreviousRepeatAndShuffle() {
    Playlist playlist = audioPlaylist();
    bind(playlist);
    send("PLAY", 0);
    send("NEXT", -1);
    send("PREVIOUS", -1);
    assertEquals(List.of("0", "1", "0"), tracks());

    // With 0, 1, 0 recorded: repeating one track replays 0; repeating all, playing 2 and letting
    // it end wraps to 0; with repeat off, playing 1 and letting it end moves to 2; the next end
    // stops playback.
    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    play(3100);
    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    send("PLAY", 2);
    play(3100);
    service.setRepeatMode(Playlist.RepeatMode.OFF);
    send("PLAY", 1);
    play(3100);
    assertEquals(List.of("0", "1", "0", "0", "2", "0", "1", "2"), tracks());
    play(3100);
    assertEquals("Stopped", state());

    broadcasts.clear();
    // Starting at the first shuffled index, three track ends walk through the order once: two
    // moves, then a stop after the last track.
    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    playlist.shuffle();
    send("PLAY", playlist.shuffleOrder.get(0));
    play(3100);
    play(3100);
    play(3100);
    List<String> order = new ArrayList<>();
    for (int index : playlist.shuffleOrder) {
      order.add(String.valueOf(index));
    }
    assertEquals(order, tracks());
    assertEquals("Stopped", state());
  }

  @Test
  public void aStreamPlaysByUrlAndACachedEpisodeFromItsFile() throws Exception {
    PodcastHost.start();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    AudioCacheService.registerMap("audio_cache.dat", null);
    ServiceController<AudioCacheService> cacheController = Robolectric.buildService(AudioCacheService.class).create();
    cache = cacheController.get();
    // Binding AudioCacheService now returns this instance's binder, so the player and the test
    // share one cache.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
    cache.setCurrentFile("audio_cache.dat");
    assertTrue(cache.enqueueDownload(EPISODE, false));
    runUntil(() -> cache.isCached(EPISODE));

    bind(audioPlaylist());
    send("PLAY", 2);
    // The stream is opened by its URL, reports streaming and has no known duration.
    assertEquals(DataSource.toDataSource("http://localhost:47030/radio"), sources.get(sources.size() - 1));
    assertTrue(service.isStreaming());
    assertEquals(-1, service.getDuration());

    // A one-episode remote playlist; with the cache in use, the player must open the downloaded
    // file rather than the URL.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast30854/episodes", "");
    service.setPlaylist(expander.expand(new String[] {EPISODE}, new String[] {"Episode 1"},
        new String[] {""}, new String[] {"remote"}).build());
    service.setUseCache(true);
    send("PLAY", 0);
    assertEquals(DataSource.toDataSource(cache.getFilePath(EPISODE)), sources.get(sources.size() - 1));
    assertTrue(new File(cache.getFilePath(EPISODE)).exists());
    assertTrue(service.isPlayingFromCache());
    assertEquals("Playing", state());
    cacheController.destroy();
  }

  /** Runs the main looper and the services the app starts until the condition holds. */
  private void runUntil(BooleanSupplier condition) {
    // Gives up after ten seconds; each round idles the main looper and then creates and starts
    // every service the app asked to start, because Robolectric only records those requests.
    long deadline = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent started;
      while ((started = shadowOf(app).getNextStartedService()) != null) {
        try {
          Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
          Robolectric.buildService(type, started).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
          throw new AssertionError(e);
        }
      }
      if (System.currentTimeMillis() > deadline) {
        fail("timed out");
      }
      try {
        // The short sleep lets background download threads advance between checks.
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
