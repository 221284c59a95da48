package com.mivorio.dev545270.app764475;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import podcasthost.PodcastHost;

/** Podcast30850 and its episode screen as the home screen opens them, on the podcast host. */
@RunWith(RobolectricTestRunner.class)
public class Podcast30850Test {
  private static final String P = "com.mivorio.dev545270.app764475.";
  private static final String EPISODE1 = "http://localhost:47030/Podcast30850/episode2.ogg";

  private final Application app = RuntimeEnvironment.getApplication();
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  private AudioService player;
  private AudioCacheService cache;

  @Before
  public void setUp() throws Exception {
    PodcastHost.start();
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    AudioCacheService.registerMap("audio_cache.dat", null);
    cache = (AudioCacheService) bindable(AudioCacheService.class, "AudioCache.action.START");
    player = (AudioService) bindable(AudioService.class, "audio.action.START", "audio.action.PLAY");
  }

  @After
  public void tearDown() {
    for (ServiceController<? extends Service> service : services.values()) {
      service.destroy();
    }
  }

  /** One running instance per service, handed to every bindService with these actions. */
  private Service bindable(Class<? extends Service> type, String... actions) {
    ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
    services.put(type.getName(), controller);
    IBinder binder = controller.get().onBind(new Intent());
    for (String action : actions) {
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
          new Intent(P + action, null, app, type), new ComponentName(app, type), binder);
    }
    return controller.get();
  }

  /** Runs the main looper and the services the app starts until the condition holds. */
  private void runUntil(BooleanSupplier condition) {
    long deadline = System.currentTimeMillis() + 30000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent started;
      while ((started = shadowOf(app).getNextStartedService()) != null) {
        String name = started.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
          try {
            controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
          } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
          }
          services.put(name, controller);
        }
        controller.get().onStartCommand(started, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
      }
      if (condition.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > deadline) {
        fail("timed out");
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  private <T extends Activity> T start(Activity from, Class<T> type) {
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  /** Taps Podcast30850's row on the home screen and waits for its episodes. */
  private Podcast30850 openList() {
    Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
    ListView screens = (ListView) home.findViewById(R.id.activity_000_list);
    for (int i = 0; i < screens.getCount(); i++) {
      if ("Morning Tones".equals(screens.getItemAtPosition(i).toString())) {
        screens.performItemClick(null, i, i);
      }
    }
    Podcast30850 list = start(home, Podcast30850.class);
    runUntil(() -> rows(list).getChildCount() == 2);
    return list;
  }

  private static RecyclerView rows(Activity list) {
    return (RecyclerView) list.findViewById(R.id.recycler);
  }

  private static String text(View root, int id) {
    TextView view = (TextView) root.findViewById(id);
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
  }

  private static String text(Activity activity, int id) {
    return text(activity.getWindow().getDecorView(), id);
  }

  /** The context menu item titled so, as a long press on the view builds it; null if absent. */
  private static MenuItem contextItem(View view, int title) {
    ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
    view.createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getTitle().toString().equals(view.getContext().getString(title))) {
        return menu.getItem(i);
      }
    }
    return null;
  }

  private static void choose(Activity activity, View view, int title) {
    assertTrue(activity.onContextItemSelected(contextItem(view, title)));
  }

  private Podcast30850_Episode openEpisode(Podcast30850 list, int row) {
    rows(list).getChildAt(row).performClick();
    Podcast30850_Episode episode = start(list, Podcast30850_Episode.class);
    runUntil(() -> text(episode, R.id.title_text).length() > 0);
    return episode;
  }

  @Test
  public void firstOpenListsTheFeedRefreshFetchesItAgainAndAStoppedHostShowsTheError() throws Exception {
    Podcast30850 list = openList();
    View row = rows(list).getChildAt(0);
    assertEquals("Tone One: A Calm Start", text(row, R.id.title_text));
    assertTrue(text(row, R.id.date_text).length() > 0);
    assertEquals("Tone Zero: Welcome", text(rows(list).getChildAt(1), R.id.title_text));

    Playlist first = ((EpisodeListAdapter) rows(list).getAdapter()).playlist;
    shadowOf(list).clickMenuItem(R.id.refresh);
    runUntil(() -> ((EpisodeListAdapter) rows(list).getAdapter()).playlist != first);
    assertEquals(2, rows(list).getChildCount());

    PodcastHost.stop();
    try {
      shadowOf(list).clickMenuItem(R.id.refresh);
      runUntil(() -> list.getString(R.string.error_playlist_not_loaded).equals(ShadowToast.getTextOfLatestToast()));
    } finally {
      PodcastHost.start();
    }
    assertEquals(2, rows(list).getChildCount());
  }

  @Test
  public void tappingAnEpisodeShowsItsDetailsAndUpLeadsBackHome() {
    Podcast30850 list = openList();
    Podcast30850_Episode episode = openEpisode(list, 1);
    assertEquals("Morning Tones", episode.getTitle().toString());
    assertEquals("Tone Zero: Welcome", text(episode, R.id.title_text));
    assertEquals("2 of 2", text(episode, R.id.track_text));
    assertTrue(text(episode, R.id.date_text).length() > 0);
    assertEquals("Alex Reed", text(episode, R.id.artist_text));
    assertEquals("A short welcome tone that opens the series.", text(episode, R.id.description_text));

    shadowOf(episode).clickMenuItem(android.R.id.home);
    assertTrue(episode.isFinishing());
    assertNull(shadowOf(episode).getNextStartedActivity());
    shadowOf(list).clickMenuItem(android.R.id.home);
    assertEquals(Activity000.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void theListsContextMenuDownloadsDeletesSharesShowsTrackInfoDownloadsAndPlaysPausesRewindsAndStops() {
    Podcast30850 list = openList();
    choose(list, rows(list).getChildAt(0), R.string.audio_context_menu_download);
    runUntil(() -> cache.isCached(EPISODE1));
    runUntil(() -> list.getString(R.string.status_downloaded).equals(text(rows(list).getChildAt(0), R.id.status_text)));
    assertNull(contextItem(rows(list).getChildAt(0), R.string.audio_context_menu_download));

    choose(list, rows(list).getChildAt(0), R.string.audio_context_menu_delete);
    runUntil(() -> !cache.isCached(EPISODE1));

    choose(list, rows(list).getChildAt(0), R.string.audio_context_menu_share);
    Intent share = shadowOf(list).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Tone One: A Calm Start"));

    choose(list, rows(list).getChildAt(1), R.string.audio_context_menu_track_info);
    runUntil(() -> ShadowDialog.getLatestDialog() != null);
    Dialog info = ShadowDialog.getLatestDialog();
    assertEquals("Tone Zero: Welcome", text(info.getWindow().getDecorView(), R.id.title_text));
    assertEquals("A short welcome tone that opens the series.", text(info.getWindow().getDecorView(), R.id.description_text));

    choose(list, rows(list).getChildAt(0), R.string.audio_context_menu_download_and_play);
    runUntil(() -> player.isPlaying());
    assertTrue(cache.isCached(EPISODE1));
    assertEquals(EPISODE1, player.getCurrentItem().uri);
    assertFalse(player.isStreaming());
    player.seekTo(1000);
    choose(list, rows(list).getChildAt(0), R.string.audio_context_menu_pause);
    runUntil(() -> player.isPaused());
    choose(list, rows(list).getChildAt(0), R.string.audio_context_menu_rewind);
    runUntil(() -> player.getCurrentPosition() == 0);
    choose(list, rows(list).getChildAt(0), R.string.audio_context_menu_stop);
    runUntil(() -> player.isStopped());
  }

  @Test
  public void theEpisodeScreenDownloadsWithProgressDeletesDownloadsAndPlaysCancelsAndShares() {
    Podcast30850 list = openList();
    Podcast30850_Episode episode = openEpisode(list, 0);
    View play = episode.findViewById(R.id.play);

    shadowOf(episode).clickMenuItem(R.id.download);
    runUntil(() -> cache.isCached(EPISODE1));
    assertEquals(TimeFormatter.toProgressUnits(4197), ((ProgressBar) episode.findViewById(R.id.download_progress)).getMax());
    runUntil(() -> episode.getString(R.string.status_downloaded).equals(text(episode, R.id.status_text)));

    choose(episode, play, R.string.audio_context_menu_delete);
    runUntil(() -> !cache.isCached(EPISODE1));

    choose(episode, play, R.string.audio_context_menu_download_and_play);
    runUntil(() -> player.isPlaying());
    assertTrue(cache.isCached(EPISODE1));
    assertEquals(EPISODE1, player.getCurrentItem().uri);
    choose(episode, play, R.string.audio_context_menu_delete);
    runUntil(() -> !cache.isCached(EPISODE1));

    // A queued download can be cancelled: the screen asks the downloader to drop it
    choose(episode, play, R.string.audio_context_menu_download);
    choose(episode, play, R.string.audio_context_menu_cancel_download);
    List<Intent> requests = new ArrayList<>();
    for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
      requests.add(started);
    }
    assertTrue(requests.stream().anyMatch(request -> request.getAction() != null
        && request.getAction().endsWith("FileDownloader.action.CANCEL")
        && EPISODE1.equals(request.getStringExtra(P + "extra.FROM_URI"))));

    shadowOf(episode).clickMenuItem(R.id.share);
    assertTrue(shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("Tone One: A Calm Start"));
  }

  @Test
  public void theEpisodeScreenPlaysPausesSeeksRewindsStopsAndThePlayModeDecides() {
    Podcast30850 list = openList();
    Podcast30850_Episode episode = openEpisode(list, 0);
    episode.findViewById(R.id.play).performClick();
    runUntil(() -> player.isPlaying());
    assertTrue(player.isStreaming());
    assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

    SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
    runUntil(() -> player.getCurrentPosition() >= 1500);
    episode.findViewById(R.id.pause).performClick();
    runUntil(() -> player.isPaused());
    shadowOf(episode).clickMenuItem(R.id.rewind);
    runUntil(() -> player.getCurrentPosition() == 0);
    shadowOf(episode).clickMenuItem(R.id.stop);
    runUntil(() -> player.isStopped());

    shadowOf(episode).clickMenuItem(R.id.preferences);
    assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());

    // With Download as the default play mode, Play fetches the episode first and plays the file
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
    Podcast30850_Episode second = openEpisode(list, 1);
    second.findViewById(R.id.play).performClick();
    assertFalse(player.isPlaying());
    runUntil(() -> player.isPlaying());
    assertTrue(cache.isCached("http://localhost:47030/Podcast30850/episode1.ogg"));
    assertFalse(player.isStreaming());
    assertEquals(1, player.currentTrackIndex);
  }
}
