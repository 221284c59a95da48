package com.mivorio.dev545270.app764475;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import podcasthost.PodcastHost;

/** Podcast30856 and its episode screen, opened from the home screen, against the podcast host. */
@RunWith(RobolectricTestRunner.class)
public class Podcast30856Test {
  private static final String P = "com.mivorio.dev545270.app764475.";
  private static final String HOST = "http://localhost:47030/Podcast30856/";

  private final Application app = RuntimeEnvironment.getApplication();
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  private final List<DataSource> sources = new ArrayList<>();
  private AudioService audio;
  private AudioCacheService cache;

  @Before
  public void bindServices() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    AudioCacheService.registerMap("audio_cache.dat", null);
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      sources.add(source);
      return new ShadowMediaPlayer.MediaInfo(3000, 0);
    });
    cache = bindable(AudioCacheService.class, "AudioCache.action.START");
    audio = bindable(AudioService.class, "audio.action.START");
  }

  @After
  public void stopServices() {
    for (ServiceController<? extends Service> service : services.values()) {
      service.destroy();
    }
  }

  /** A service the screens bind with that action; a bind with another intent (PLAY) gets the last one. */
  private <T extends Service> T bindable(Class<T> type, String action) {
    ServiceController<T> controller = Robolectric.buildService(type).create();
    services.put(type.getName(), controller);
    ComponentName name = new ComponentName(app, type);
    IBinder binder = controller.get().onBind(new Intent());
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent(P + action, null, app, type), name, binder);
    shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
    return controller.get();
  }

  /** Taps the podcast on the home screen and opens what it starts, with its feed listed. */
  private Podcast30856 openList() {
    host();
    Activity000 home = Robolectric.setupActivity(Activity000.class);
    ListView list = (ListView) home.findViewById(R.id.activity_000_list);
    for (int i = 0; i < list.getCount(); i++) {
      if (list.getItemAtPosition(i).toString().equals(home.getString(R.string.Podcast30856_activity_title))) {
        shadowOf(list).performItemClick(i);
      }
    }
    Intent intent = shadowOf(home).getNextStartedActivity();
    Podcast30856 screen = Robolectric.buildActivity(Podcast30856.class, intent).setup().get();
    runUntil(() -> rows(screen).size() == 3);
    return screen;
  }

  private static List<String> rows(Activity screen) {
    RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < recycler.getChildCount(); i++) {
      View row = recycler.getChildAt(i);
      rows.add(text(row, R.id.title_text) + "|" + text(row, R.id.date_text) + "|" + text(row, R.id.status_text));
    }
    return rows;
  }

  private static String text(View root, int id) {
    TextView view = (TextView) root.findViewById(id);
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
  }

  @Test
  public void firstOpenExpandsTheFeedRefreshFetchesItAgainAndAStoppedHostShowsTheError() {
    Podcast30856 list = openList();
    runUntil(() -> Podcast30856_PlaylistManager.readStatus(list) == PlaylistStatus.SAVED);
    List<String> rows = rows(list);
    // title, date and download state (none yet)
    assertTrue(rows.get(0).startsWith("Signal 3: Long Hum|"));
    for (String row : rows) {
      assertTrue(row, row.matches("Signal \\d: \\w+ Hum\\|[^|]+\\|"));
    }
    EpisodeListAdapter adapter = (EpisodeListAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
    Playlist first = adapter.playlist;
    shadowOf(list).clickMenuItem(R.id.refresh);
    runUntil(() -> adapter.playlist != first && rows(list).equals(rows));

    PodcastHost.stop();
    try {
      shadowOf(list).clickMenuItem(R.id.refresh);
      runUntil(() -> Podcast30856_PlaylistManager.readStatus(list) == PlaylistStatus.ERROR_EXPANDING);
      assertEquals(list.getString(R.string.error_playlist_not_loaded), ShadowToast.getTextOfLatestToast());
      assertEquals(rows, rows(list));
      select(list, row(list, 0), R.string.audio_context_menu_download);
      runUntil(() -> !list.getString(R.string.error_playlist_not_loaded).equals(ShadowToast.getTextOfLatestToast()));
      assertEquals("Connection refused", ShadowToast.getTextOfLatestToast());
      assertTrue(rows(list).get(0).endsWith("|" + list.getString(R.string.status_error)));
    } finally {
      host();
    }
  }

  @Test
  public void tappingAnEpisodeOpensItsDetailsAndUpLeadsBack() {
    Podcast30856 list = openList();
    Podcast30856_Episode episode = openEpisode(list, 1);
    View root = episode.getWindow().getDecorView();
    assertEquals("Signal 2: Soft Hum", text(root, R.id.title_text));
    assertFalse(text(root, R.id.date_text).isEmpty());
    assertEquals("Robin Hale", text(root, R.id.artist_text));
    assertEquals("A two-second tone at 392 Hz.", text(root, R.id.description_text));
    assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
    assertTrue(episode.isFinishing());
    assertNull(shadowOf(episode).getNextStartedActivity());
    assertTrue(list.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
    assertEquals(Activity000.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void theListsContextMenuStreamsDownloadsPlaysTheCopyDeletesSharesAndShowsTrackInfo() {
    Podcast30856 list = openList();
    String episode3 = HOST + "episode3.ogg";
    select(list, row(list, 0), R.string.audio_context_menu_stream);
    runUntil(() -> audio.isPlaying() && rows(list).get(0).endsWith("|Streaming"));
    assertEquals(DataSource.toDataSource(episode3), lastSource());
    select(list, row(list, 0), R.string.audio_context_menu_stop);
    runUntil(() -> audio.isStopped());
    select(list, row(list, 0), R.string.audio_context_menu_download);
    runUntil(() -> cache.isCached(episode3) && rows(list).get(0).endsWith("|Downloaded"));
    select(list, row(list, 0), R.string.audio_context_menu_play);
    runUntil(() -> audio.isPlaying());
    assertEquals(DataSource.toDataSource(cache.getFilePath(episode3)), lastSource());
    select(list, row(list, 0), R.string.audio_context_menu_delete);
    runUntil(() -> !cache.isCached(episode3));
    assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

    String episode2 = HOST + "episode2.ogg";
    select(list, row(list, 1), R.string.audio_context_menu_download_and_play);
    runUntil(() -> cache.isCached(episode2) && audio.isPlaying() && audio.getCurrentItem().uri.equals(episode2));
    assertEquals(DataSource.toDataSource(cache.getFilePath(episode2)), lastSource());

    select(list, row(list, 2), R.string.audio_context_menu_share);
    Intent share = shadowOf(list).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).matches(
        "Listening to Signal 1: Short Hum \\(Quiet Signals, Robin Hale, .*\\) " + HOST + "episode1.ogg"));
    select(list, row(list, 2), R.string.audio_context_menu_track_info);
    runUntil(() -> list.showingTrackInfo);
    View info = ShadowDialog.getLatestDialog().findViewById(R.id.title_text).getRootView();
    assertEquals("Signal 1: Short Hum", text(info, R.id.title_text));
    assertEquals("A one-second tone at 330 Hz.", text(info, R.id.description_text));
  }

  @Test
  public void theEpisodeScreenStreamsPausesSeeksRewindsStopsAndOpensSettings() {
    Podcast30856_Episode episode = openEpisode(openList(), 0);
    View root = episode.getWindow().getDecorView();
    episode.findViewById(R.id.play).performClick();
    runUntil(() -> audio.isPlaying());
    assertEquals(DataSource.toDataSource(HOST + "episode3.ogg"), lastSource());
    assertEquals("Streaming", text(root, R.id.status_text));
    episode.findViewById(R.id.pause).performClick();
    runUntil(() -> audio.isPaused());
    assertEquals("Paused", text(root, R.id.status_text));
    SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1500, audio.getCurrentPosition());
    assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(R.id.rewind)));
    runUntil(() -> audio.getCurrentPosition() == 0);
    assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(R.id.stop)));
    runUntil(() -> audio.isStopped());
    assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(R.id.preferences)));
    assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void inDownloadModeTheEpisodeScreenDownloadsFirstAndItsMenusDownloadCancelDeleteAndShare() {
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
    Podcast30856_Episode episode = openEpisode(openList(), 2);
    View root = episode.getWindow().getDecorView();
    String episode1 = HOST + "episode1.ogg";
    episode.findViewById(R.id.play).performClick();
    runUntil(() -> cache.isCached(episode1) && audio.isPlaying());
    assertEquals(DataSource.toDataSource(cache.getFilePath(episode1)), lastSource());
    ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
    assertTrue(progress.getMax() > 0 && progress.getProgress() == progress.getMax());
    assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(R.id.stop)));
    runUntil(() -> audio.isStopped());

    select(episode, episode.findViewById(R.id.play), R.string.audio_context_menu_delete);
    runUntil(() -> !cache.isCached(episode1));
    assertEquals("Deleted", text(root, R.id.status_text));

    assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(R.id.download)));
    assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(R.id.cancel_download)));
    List<Intent> started = shadowOf(app).getAllStartedServices();
    Intent cancel = started.get(started.size() - 1);
    assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
    assertEquals(episode1, cancel.getStringExtra(P + "extra.FROM_URI"));
    runUntil(() -> cache.getStatus(episode1) != CacheItem.CacheStatus.QUEUED);

    assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
    Intent share = shadowOf(episode).getNextStartedActivity();
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).matches(
        "Listening to Signal 1: Short Hum \\(Robin Hale, Quiet Signals, .*\\) " + episode1));
  }

  private DataSource lastSource() {
    return sources.get(sources.size() - 1);
  }

  private View row(Activity screen, int index) {
    return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
  }

  /** Long-presses the view for its context menu and picks the entry with that title. */
  private void select(Activity screen, View view, int title) {
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    view.createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
        screen.onContextItemSelected(menu.getItem(i));
        return;
      }
    }
    fail("no " + screen.getString(title) + " in " + menu);
  }

  private Podcast30856_Episode openEpisode(Podcast30856 list, int index) {
    row(list, index).performClick();
    Intent intent = shadowOf(list).getNextStartedActivity();
    Podcast30856_Episode episode = Robolectric.buildActivity(Podcast30856_Episode.class, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return episode;
  }

  /** Starts the podcast host again if a test stopped it. */
  private static com.sun.net.httpserver.HttpServer host() {
    try {
      return PodcastHost.start();
    } catch (java.io.IOException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * Runs the main looper and every service the app started (one instance per service, as the
   * platform does) until the condition holds.
   */
  private void runUntil(BooleanSupplier condition) {
    long deadline = System.currentTimeMillis() + 10000;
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
        controller.get().onStartCommand(started, 0, services.size());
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
}
