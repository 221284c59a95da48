package com.mivorio.dev545270.app764475;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import podcasthost.PodcastHost;

/** The playlist managers' expand, save and load, and SetRingtoneService, started as the screens start them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistServicesTest {
  private static final String P = "com.mivorio.dev545270.app764475.";
  private static final String E = P + "PlaylistManager.extra.";
  private static final String FEED = "Podcast30854/podcast_playlist_764475_545270_30854";

  private final Application app = RuntimeEnvironment.getApplication();
  private final List<Intent> broadcasts = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    PodcastHost.start();
    IntentFilter filter = new IntentFilter();
    for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
        "PLAYLIST_SAVED", "ERROR"}) {
      filter.addAction(P + "Podcast30854.PlaylistManager.broadcast." + action);
    }
    filter.addAction(P + "SetRingtoneService.RINGTONE_SET");
    filter.addAction(P + "SetRingtoneService.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
  }

  /** Starts the service with the intent and waits for its broadcast ending in the suffix. */
  private Intent startAndWait(Intent intent, String suffix) {
    try {
      Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
          .asSubclass(Service.class), intent).create().startCommand(0, 1);
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
    return waitFor(suffix);
  }

  private Intent waitFor(String suffix) {
    long deadline = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle();
      for (Intent broadcast : broadcasts) {
        if (broadcast.getAction().endsWith(suffix)) {
          return broadcast;
        }
      }
      sleep();
    }
    throw new AssertionError("no " + suffix + " in " + broadcasts);
  }

  private Intent expandIntent() {
    Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
    template.path = FEED;
    template.expandMode = Playlist.ExpandMode.MANUAL;
    Podcast30854_PlaylistManager.setCurrentPlaylist(template.build());
    Intent expand = new Intent(P + "Podcast30854.PlaylistManager.action.EXPAND", null, app,
        Podcast30854_PlaylistManager.class);
    expand.putExtra(E + "FILES_RES_ID", R.array.Podcast30854_track_files);
    expand.putExtra(E + "TITLES_RES_ID", R.array.Podcast30854_track_titles);
    expand.putExtra(E + "DESCRIPTIONS_RES_ID", R.array.Podcast30854_track_descriptions);
    expand.putExtra(E + "TRACK_TYPES_RES_ID", R.array.Podcast30854_track_types);
    expand.putExtra(E + "FILENAME", "Podcast30854_playlist.json");
    expand.putExtra(E + "SAVE_AFTER_EXPANDING", true);
    return expand;
  }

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
    assertEquals(List.of(
        "Workshop 3: Three Seconds | Mon, 19 Oct 2026 09:00:00 GMT | http://localhost:47030/Podcast30854/episode3.ogg | 3",
        "Workshop 2: Two Seconds | Mon, 12 Oct 2026 09:00:00 GMT | http://localhost:47030/Podcast30854/episode2.ogg | 2",
        "Workshop 1: One Second | Mon, 05 Oct 2026 09:00:00 GMT | http://localhost:47030/Podcast30854/episode1.ogg | 1"),
        describe(playlist));
    assertTrue(playlist.getItem(0).isRemote());
    waitFor(".PLAYLIST_SAVED");

    Podcast30854_PlaylistManager.setCurrentPlaylist(null);
    startAndWait(Podcast30854_PlaylistManager.createLoadIntent(app, "Podcast30854_playlist.json"), ".PLAYLIST_LOADED");
    Playlist loaded = Podcast30854_PlaylistManager.getCurrentPlaylist();
    assertNotSame(playlist, loaded);
    assertTrue(loaded.isSameAs(playlist));
    assertEquals(describe(playlist), describe(loaded));
    assertEquals(PlaylistStatus.FRESH, Podcast30854_PlaylistManager.getStatus(app));

    // A feed the server doesn't have builds no playlist, which the manager reports as ERROR_EXPANDING
    assertNull(new Playlist.PlaylistExpander(FEED, FEED).expand(
        new String[] {"http://localhost:47030/Podcast30854/missing.xml"}, new String[] {"Missing"},
        new String[] {""}, new String[] {"rss"}).build());
  }

  private Intent ringtoneIntent(AudioItem item) {
    Intent intent = new Intent(app, SetRingtoneService.class);
    intent.putExtra(P + "SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra(P + "SetRingtoneService.AUDIO_FOLDER", "Audio279303/playlist_764475_545270_279303");
    intent.putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
    return intent;
  }

  @Test
  public void anAssetTrackBecomesTheDefaultAlarmAndALiveStreamIsRefused() throws Exception {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
    expander.fromResources(app, R.array.Audio279303_track_files, R.array.Audio279303_track_titles,
        R.array.Audio279303_track_descriptions, R.array.Audio279303_track_types);
    Playlist playlist = expander.build();

    startAndWait(ringtoneIntent(playlist.getItem(0)), ".RINGTONE_SET");
    Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
    try (InputStream copy = app.getContentResolver().openInputStream(alarm);
        InputStream asset = app.getAssets().open("Audio279303/playlist_764475_545270_279303/morning_tone.ogg")) {
      assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
    }

    Intent error = startAndWait(ringtoneIntent(playlist.getItem(2)), "SetRingtoneService.ERROR");
    String message = app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound));
    assertEquals(message, error.getStringExtra(P + "extra.ERROR_MESSAGE"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(message, ShadowToast.getTextOfLatestToast());
    assertEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
  }

  private static void sleep() {
    try {
      Thread.sleep(20);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }
}
