/*
 * Starts the per-screen playlist manager services and SetRingtoneService under Robolectric, with
 * the podcast host running, the way the screens start them. setUp registers one local receiver for
 * the five manager broadcasts of each screen and for both ringtone broadcasts, collecting every
 * intent in broadcasts. The helpers build a service from its intent, start it, and poll the main
 * looper until a broadcast whose action ends in a given suffix arrives. The tests cover several
 * cases: expanding a feed, then saving and reloading it; an expand replacing AudioService's
 * playlist; a file that fails to load; a cancel followed by an expand; and setting an alarm tone.
 */
package com.mivorio.dev545270.app764475;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import podcasthost.PodcastHost;

/** The playlist managers' expand, save and load, and SetRingtoneService, started as the screens start them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistServicesTest {
  /**
   * Prefix of every action, class name and extra key built below; E adds the manager's extra
   * namespace to it.
   */
  private static final String P = "com.mivorio.dev545270.app764475.";
  private static final String E = P + "PlaylistManager.extra.";
  /**
   * Handed to the expander as the feed source; an expand reports it back as PLAYLIST_ID.
   */
  private static final String FEED = "Podcast30854/podcast_playlist_764475_545270_30854";

  /** Each screen's playlist manager, by the setter its screen hands the playlist over with. */
  private static final Map<String, Consumer<Playlist>> MANAGERS = Map.of(
      "Audio279303", Audio279303_PlaylistManager::setCurrentPlaylist,
      "Podcast30850", Podcast30850_PlaylistManager::setCurrentPlaylist,
      "Podcast30854", Podcast30854_PlaylistManager::setCurrentPlaylist,
      "Podcast30855", Podcast30855_PlaylistManager::setCurrentPlaylist,
      "Podcast30856", Podcast30856_PlaylistManager::setLoadedPlaylist);

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Every received intent, in arrival order; JUnit creates a new test instance per test, so the
   * list starts empty each time.
   */
  private final List<Intent> broadcasts = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    // The feeds and episodes fetched here are served by the podcast host, so it runs before any
    // service is started.
    PodcastHost.start();
    IntentFilter filter = new IntentFilter();
    // All actions of all screens go into one filter, so broadcasts from any manager land in the
    // same list whichever test sends them.
    for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
        "PLAYLIST_SAVED", "ERROR"}) {
      for (String screen : MANAGERS.keySet()) {
        filter.addAction(P + screen + ".PlaylistManager.broadcast." + action);
      }
    }
    filter.addAction(P + "SetRingtoneService.RINGTONE_SET");
    filter.addAction(P + "SetRingtoneService.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // LocalBroadcastManager posts delivery to the main looper, which is why the waits idle it
    // before reading broadcasts.
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
  }

  /** The manager's intent for the action, as its screen builds it: for EXPAND the screen's arrays and file. */
  private Intent managerIntent(String screen, String action) {
    // Action and class are derived from the screen name: Podcast30854 and EXPAND give
    // ...Podcast30854.PlaylistManager.action.EXPAND sent to ...Podcast30854_PlaylistManager.
    Intent intent = new Intent(P + screen + ".PlaylistManager.action." + action)
        .setClassName(app, P + screen + "_PlaylistManager");
    String[][] arrays = {{"FILES", "files"}, {"TITLES", "titles"}, {"DESCRIPTIONS", "descriptions"},
        {"TRACK_TYPES", "types"}};
    // Each array id is looked up by name, for example Podcast30850_track_titles for TITLES_RES_ID;
    // getIdentifier returns 0 when no such array exists.
    for (String[] array : arrays) {
      intent.putExtra(E + array[0] + "_RES_ID", app.getResources().getIdentifier(
          screen + "_track_" + array[1], "array", app.getPackageName()));
    }
    // FILENAME is derived from the screen as well, so a LOAD reads the same file the load test
    // writes for that screen.
    return intent.putExtra(E + "FILENAME", screen + "_playlist.json");
  }

  /** The statuses of the screen's ERROR broadcasts. */
  private List<String> errors(String screen) {
    // Kept in arrival order so a test can assert the sequence of statuses; a broadcast without
    // STATUS adds null.
    List<String> statuses = new ArrayList<>();
    for (Intent broadcast : broadcasts) {
      if (broadcast.getAction().endsWith(screen + ".PlaylistManager.broadcast.ERROR")) {
        statuses.add(broadcast.getStringExtra(E + "STATUS"));
      }
    }
    return statuses;
  }

  /** A new instance of the service the intent names. */
  private static ServiceController<? extends Service> build(Intent intent) {
    try {
      // The class comes from the intent's component, so the intent must be explicit; a missing
      // class fails the test, and create() runs onCreate without onStartCommand.
      return Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
          .asSubclass(Service.class), intent).create();
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  /** Starts the service with the intent and waits for its broadcast ending in the suffix. */
  private Intent startAndWait(Intent intent, String suffix) {
    // Flags 0 and start id 1 are passed to onStartCommand.
    build(intent).startCommand(0, 1);
    return waitFor(suffix);
  }

  private Intent waitFor(String suffix) {
    // Polls for up to ten seconds, idling the main looper so queued broadcasts run, then sleeping
    // 20 ms so work on other threads can progress.
    long deadline = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle();
      // The first match wins, so an earlier broadcast with the same suffix, even from a previous
      // step of the same test, satisfies the wait.
      for (Intent broadcast : broadcasts) {
        if (broadcast.getAction().endsWith(suffix)) {
          return broadcast;
        }
      }
      sleep();
    }
    // On timeout the message lists everything that did arrive.
    throw new AssertionError("no " + suffix + " in " + broadcasts);
  }

  private Intent expandIntent() {
    // A manual-expand template with FEED as its path is installed as the manager's current
    // playlist before EXPAND is sent, as a screen does.
    Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
    template.path = FEED;
    template.expandMode = Playlist.ExpandMode.MANUAL;
    Podcast30854_PlaylistManager.setCurrentPlaylist(template.build());
    Intent expand = new Intent(P + "Podcast30854.PlaylistManager.action.EXPAND", null, app,
        Podcast30854_PlaylistManager.class);
    // Unlike managerIntent this uses the R.array constants directly and asks for
    // SAVE_AFTER_EXPANDING, so PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
    expand.putExtra(E + "FILES_RES_ID", R.array.Podcast30854_track_files);
    expand.putExtra(E + "TITLES_RES_ID", R.array.Podcast30854_track_titles);
    expand.putExtra(E + "DESCRIPTIONS_RES_ID", R.array.Podcast30854_track_descriptions);
    expand.putExtra(E + "TRACK_TYPES_RES_ID", R.array.Podcast30854_track_types);
    expand.putExtra(E + "FILENAME", "Podcast30854_playlist.json");
    expand.putExtra(E + "SAVE_AFTER_EXPANDING", true);
    return expand;
  }

  /**
   * Flattens each item to title | date | uri | duration so playlists compare as string lists; the
   * date is the feed's own text, as the expected values show.
   */
  private static List<String> describe(Playlist playlist) {
    List<String> episodes = new ArrayList<>();
    for (AudioItem item : playlist.items) {
      episodes.add(item.title + " | " + item.date + " | " + item.uri + " | " + item.duration);
    }
    return episodes;
  }

  @Test
  public void expandFetchesTheFeedSavesItAndALaterLoadReadsItBack() {
    Intent expanded = startAndWait(expandIntent(), ".PLAYLIST_EXPANDED");
    assertEquals(FEED, expanded.getStringExtra(E + "PLAYLIST_ID"));
    Playlist playlist = Podcast30854_PlaylistManager.getCurrentPlaylist();
    // The three episodes come newest first, with durations 3, 2 and 1.
    assertEquals(List.of(
        "Workshop 3: Three Seconds | Mon, 19 Oct 2026 09:00:00 GMT | http://localhost:47030/Podcast30854/episode3.ogg | 3",
        "Workshop 2: Two Seconds | Mon, 12 Oct 2026 09:00:00 GMT | http://localhost:47030/Podcast30854/episode2.ogg | 2",
        "Workshop 1: One Second | Mon, 05 Oct 2026 09:00:00 GMT | http://localhost:47030/Podcast30854/episode1.ogg | 1"),
        describe(playlist));
    assertTrue(playlist.getItem(0).isRemote());
    // The save runs after the expand, so the load below must wait for PLAYLIST_SAVED or it could
    // read a stale file.
    waitFor(".PLAYLIST_SAVED");

    // With the current playlist cleared, the loaded one can only come from the file.
    Podcast30854_PlaylistManager.setCurrentPlaylist(null);
    startAndWait(Podcast30854_PlaylistManager.createLoadIntent(app, "Podcast30854_playlist.json"), ".PLAYLIST_LOADED");
    Playlist loaded = Podcast30854_PlaylistManager.getCurrentPlaylist();
    // A new instance that isSameAs the expanded one and describes identically shows that titles,
    // dates, uris and durations survive the save; after the load the status is FRESH.
    assertNotSame(playlist, loaded);
    assertTrue(loaded.isSameAs(playlist));
    assertEquals(describe(playlist), describe(loaded));
    assertEquals(PlaylistStatus.FRESH, Podcast30854_PlaylistManager.getStatus(app));

    // A feed the server doesn't have builds no playlist, which the manager reports as ERROR_EXPANDING
    assertNull(new Playlist.PlaylistExpander(FEED, FEED).expand(
        new String[] {"http://localhost:47030/Podcast30854/missing.xml"}, new String[] {"Missing"},
        new String[] {""}, new String[] {"rss"}).build());
  }

  @Test
  public void anExpandedPlaylistReplacesItsSourceInTheAudioService() {
    // bindService for AudioCacheService then returns false, so AudioService is created without a
    // cache service running.
    shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
    ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
    try {
      for (String screen : MANAGERS.keySet()) {
        // Each screen's source starts empty and is given to both the manager and AudioService;
        // after EXPAND the service must hold a non-empty playlist with the source's id.
        Playlist source = new Playlist.PlaylistExpander(screen + "/list", screen + "/list").build();
        MANAGERS.get(screen).accept(source);
        audio.get().setPlaylist(source);
        startAndWait(managerIntent(screen, "EXPAND"), screen + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        // One more idle runs main-thread work the expand posted before AudioService is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen, source.id, audio.get().getPlaylist().id);
        assertFalse(screen, audio.get().getPlaylist().items.isEmpty());
      }
    } finally {
      audio.destroy();
    }
  }

  @Test
  public void aFileThatIsNoPlaylistLoadsAsAnError() throws Exception {
    for (String screen : MANAGERS.keySet()) {
      // The screen's playlist file is overwritten with text that is no playlist, and LOAD must
      // answer PLAYLIST_NOT_LOADED with status ERROR_LOADING.
      try (OutputStream out = app.openFileOutput(screen + "_playlist.json", Context.MODE_PRIVATE)) {
        out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
      }
      Intent notLoaded = startAndWait(managerIntent(screen, "LOAD"), screen + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      assertEquals(screen, "ERROR_LOADING", notLoaded.getStringExtra(E + "STATUS"));
    }
  }

  @Test
  public void anExpandAfterACancelIsReportedCancelledOnce() {
    for (String screen : MANAGERS.keySet()) {
      MANAGERS.get(screen).accept(new Playlist.PlaylistExpander(screen + "/list", screen + "/list").build());
      Intent cancel = managerIntent(screen, "CANCEL");
      // One instance receives CANCEL, EXPAND and SAVE through direct onStartCommand calls with
      // start ids 1, 2 and 3, in that order.
      ServiceController<? extends Service> manager = build(cancel);
      manager.get().onStartCommand(cancel, 0, 1);
      manager.get().onStartCommand(managerIntent(screen, "EXPAND"), 0, 2);
      // A save of no file ends in an error after the expand is done with
      Intent save = managerIntent(screen, "SAVE").putExtra(E + "FILENAME", "");
      manager.get().onStartCommand(save, 0, 3);
      long deadline = System.currentTimeMillis() + 10000;
      // The wait is for ERROR_SAVING because it comes last; the assertion then requires exactly
      // one CANCELLED_EXPANDING before it and no other error.
      while (!errors(screen).contains("ERROR_SAVING") && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle();
        sleep();
      }
      assertEquals(screen, List.of("CANCELLED_EXPANDING", "ERROR_SAVING"), errors(screen));
    }
  }

  /**
   * The item travels as an extra, AUDIO_FOLDER names the folder holding the asset file, and
   * TYPE_ALARM picks which default tone changes.
   */
  private Intent ringtoneIntent(AudioItem item) {
    Intent intent = new Intent(app, SetRingtoneService.class);
    intent.putExtra(P + "SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra(P + "SetRingtoneService.AUDIO_FOLDER", "Audio279303/playlist_764475_545270_279303");
    intent.putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
    return intent;
  }

  @Test
  public void anAssetTrackBecomesTheDefaultAlarmAndALiveStreamIsRefused() throws Exception {
    // Builds the Audio279303 playlist from its resource arrays; the assertions below use item 0 as
    // an asset track and item 2 as a live stream.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
    expander.fromResources(app, R.array.Audio279303_track_files, R.array.Audio279303_track_titles,
        R.array.Audio279303_track_descriptions, R.array.Audio279303_track_types);
    Playlist playlist = expander.build();

    startAndWait(ringtoneIntent(playlist.getItem(0)), ".RINGTONE_SET");
    Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
    // The default alarm URI must now open to a byte-for-byte copy of morning_tone.ogg from the
    // assets.
    try (InputStream copy = app.getContentResolver().openInputStream(alarm);
        InputStream asset = app.getAssets().open("Audio279303/playlist_764475_545270_279303/morning_tone.ogg")) {
      assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
    }

    // The stream is refused: ERROR carries the formatted message, the same text shows as a toast
    // once the looper idles, and the alarm URI stays as set before.
    Intent error = startAndWait(ringtoneIntent(playlist.getItem(2)), "SetRingtoneService.ERROR");
    String message = app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound));
    assertEquals(message, error.getStringExtra(P + "extra.ERROR_MESSAGE"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(message, ShadowToast.getTextOfLatestToast());
    assertEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
  }

  private static void sleep() {
    try {
      // A 20 ms pause between polls; an interrupt fails the test.
      Thread.sleep(20);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }
}
