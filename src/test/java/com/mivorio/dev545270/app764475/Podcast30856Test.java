/*
 * Robolectric tests for a second podcast screen and its episode screen, driven through the bound
 * audio and cache services against the local podcast host. The media player shadow records each
 * data source it is given into sources, so lastSource tells whether the latest playback came from
 * the host URL or from the cached file. Rows are read as strings joined with "|" (title, date,
 * download state). Most waits go through services.runUntil, while a few steps idle the main looper
 * directly. The test that stops the host starts it again in a finally block through host().
 */
package com.mivorio.dev545270.app764475;

import static com.mivorio.dev545270.app764475.AppServices.P;
import static com.mivorio.dev545270.app764475.AppServices.choose;
import static com.mivorio.dev545270.app764475.AppServices.row;
import static com.mivorio.dev545270.app764475.AppServices.rows;
import static com.mivorio.dev545270.app764475.AppServices.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
  /**
   * Base URL of the episodes; the feed lists episode3 in row 0 and episode1 in row 2.
   */
  private static final String HOST = "http://localhost:47030/Podcast30856/";

  private final Application app = RuntimeEnvironment.getApplication();
  @Rule public final AppServices services = new AppServices(10000, 0);
  /**
   * Filled by the media info provider in bindServices, in the order the player was given its
   * sources.
   */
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
    // A bind with another intent (PLAY) gets the last one bound
    cache = services.bind(AudioCacheService.class, false, "AudioCache.action.START");
    audio = services.bind(AudioService.class, true, "audio.action.START");
  }

  /** Taps the podcast on the home screen and opens what it starts, with its feed listed. */
  private Podcast30856 openList() {
    Intent intent = AppServices.fromHome(R.string.Podcast30856_activity_title);
    Podcast30856 screen = Robolectric.buildActivity(Podcast30856.class, intent).setup().get();
    // Three rows means the feed was read and listed.
    services.runUntil(() -> rows(screen, "|").size() == 3);
    return screen;
  }

  @Test
  public void firstOpenExpandsTheFeedRefreshFetchesItAgainAndAStoppedHostShowsTheError() {
    Podcast30856 list = openList();
    // Waits until the stored playlist status reaches SAVED before the rows are read.
    services.runUntil(() -> Podcast30856_PlaylistManager.readStatus(list) == PlaylistStatus.SAVED);
    List<String> rows = rows(list, "|");
    // title, date and download state (none yet)
    assertTrue(rows.get(0).startsWith("Signal 3: Long Hum|"));
    for (String row : rows) {
      // Each row must hold a title, a non-empty date and an empty download state; the row itself
      // is the failure message.
      assertTrue(row, row.matches("Signal \\d: \\w+ Hum\\|[^|]+\\|"));
    }
    EpisodeListAdapter adapter = (EpisodeListAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
    Playlist first = adapter.playlist;
    shadowOf(list).clickMenuItem(R.id.refresh);
    // A different Playlist object listing the same rows shows the feed was fetched again with the
    // same content.
    services.runUntil(() -> adapter.playlist != first && rows(list, "|").equals(rows));

    PodcastHost.stop();
    try {
      shadowOf(list).clickMenuItem(R.id.refresh);
      services.runUntil(() -> list.getString(R.string.error_playlist_not_loaded).equals(ShadowToast.getTextOfLatestToast()));
      assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast30856_PlaylistManager.readStatus(list));
      // The failed refresh keeps the rows from before.
      assertEquals(rows, rows(list, "|"));
      choose(list, row(list, 0), R.string.audio_context_menu_download);
      // Waits for a toast other than the refresh error; with the host down the download fails with
      // the connection error text.
      services.runUntil(() -> !list.getString(R.string.error_playlist_not_loaded).equals(ShadowToast.getTextOfLatestToast()));
      assertEquals("Connection refused", ShadowToast.getTextOfLatestToast());
      assertTrue(rows(list, "|").get(0).endsWith("|" + list.getString(R.string.status_error)));
    } finally {
      // Starts the host again even when an assertion failed, so later tests find it running.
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
    // onOptionsItemSelected returns true when the screen handles the item.
    assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
    assertTrue(episode.isFinishing());
    // Up from the episode only finishes it and starts nothing, while Up from the list starts the
    // home screen.
    assertNull(shadowOf(episode).getNextStartedActivity());
    assertTrue(list.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
    assertEquals(Activity000.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void theListsContextMenuStreamsDownloadsPlaysTheCopyDeletesSharesAndShowsTrackInfo() {
    Podcast30856 list = openList();
    String episode3 = HOST + "episode3.ogg";
    choose(list, row(list, 0), R.string.audio_context_menu_stream);
    services.runUntil(() -> audio.isPlaying() && rows(list, "|").get(0).endsWith("|Streaming"));
    // Streaming hands the player the host URL itself.
    assertEquals(DataSource.toDataSource(episode3), lastSource());
    choose(list, row(list, 0), R.string.audio_context_menu_stop);
    services.runUntil(() -> audio.isStopped());
    choose(list, row(list, 0), R.string.audio_context_menu_download);
    services.runUntil(() -> cache.isCached(episode3) && rows(list, "|").get(0).endsWith("|Downloaded"));
    choose(list, row(list, 0), R.string.audio_context_menu_play);
    services.runUntil(() -> audio.isPlaying());
    // After the download, play hands the player the cached file path instead of the URL.
    assertEquals(DataSource.toDataSource(cache.getFilePath(episode3)), lastSource());
    choose(list, row(list, 0), R.string.audio_context_menu_delete);
    services.runUntil(() -> !cache.isCached(episode3));
    assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

    String episode2 = HOST + "episode2.ogg";
    choose(list, row(list, 1), R.string.audio_context_menu_download_and_play);
    // Waits for the download, the playback and the current item together, since download-and-play
    // does them in turn.
    services.runUntil(() -> cache.isCached(episode2) && audio.isPlaying() && audio.getCurrentItem().uri.equals(episode2));
    assertEquals(DataSource.toDataSource(cache.getFilePath(episode2)), lastSource());

    choose(list, row(list, 2), R.string.audio_context_menu_share);
    Intent share = shadowOf(list).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).matches(
        "Listening to Signal 1: Short Hum \\(Quiet Signals, Robin Hale, .*\\) " + HOST + "episode1.ogg"));
    choose(list, row(list, 2), R.string.audio_context_menu_track_info);
    services.runUntil(() -> list.showingTrackInfo);
    // The dialog's root view is reached through its title view.
    View info = ShadowDialog.getLatestDialog().findViewById(R.id.title_text).getRootView();
    assertEquals("Signal 1: Short Hum", text(info, R.id.title_text));
    assertEquals("A one-second tone at 330 Hz.", text(info, R.id.description_text));
  }

  @Test
  public void theEpisodeScreenStreamsPausesSeeksRewindsStopsAndOpensSettings() {
    Podcast30856_Episode episode = openEpisode(openList(), 0);
    View root = episode.getWindow().getDecorView();
    episode.findViewById(R.id.play).performClick();
    services.runUntil(() -> audio.isPlaying());
    assertEquals(DataSource.toDataSource(HOST + "episode3.ogg"), lastSource());
    assertEquals("Streaming", text(root, R.id.status_text));
    episode.findViewById(R.id.pause).performClick();
    services.runUntil(() -> audio.isPaused());
    assertEquals("Paused", text(root, R.id.status_text));
    SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
    // Idling the main looper runs the seek at once, so the position is checked directly instead of
    // polled.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1500, audio.getCurrentPosition());
    assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(R.id.rewind)));
    services.runUntil(() -> audio.getCurrentPosition() == 0);
    assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(R.id.stop)));
    services.runUntil(() -> audio.isStopped());
    assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(R.id.preferences)));
    assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void inDownloadModeTheEpisodeScreenDownloadsFirstAndItsMenusDownloadCancelDeleteAndShare() {
    // Set before the screen opens, so the episode screen is in download mode from the start.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
    Podcast30856_Episode episode = openEpisode(openList(), 2);
    View root = episode.getWindow().getDecorView();
    String episode1 = HOST + "episode1.ogg";
    episode.findViewById(R.id.play).performClick();
    services.runUntil(() -> cache.isCached(episode1) && audio.isPlaying());
    assertEquals(DataSource.toDataSource(cache.getFilePath(episode1)), lastSource());
    ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
    // A full bar with a positive maximum shows the download ran to its end.
    assertTrue(progress.getMax() > 0 && progress.getProgress() == progress.getMax());
    assertTrue(((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete).isVisible());
    assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(R.id.stop)));
    services.runUntil(() -> audio.isStopped());

    // The delete entry comes from the context menu on the play button.
    choose(episode, episode.findViewById(R.id.play), R.string.audio_context_menu_delete);
    services.runUntil(() -> !cache.isCached(episode1));
    assertEquals("Deleted", text(root, R.id.status_text));

    assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(R.id.download)));
    // Download and then cancel at once, with no wait in between.
    assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(R.id.cancel_download)));
    List<Intent> started = shadowOf(app).getAllStartedServices();
    // The cancel reaches the downloader as a service intent, so the last started service is
    // checked for its action and URI.
    Intent cancel = started.get(started.size() - 1);
    assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
    assertEquals(episode1, cancel.getStringExtra(P + "extra.FROM_URI"));
    // Waits until the item has left the queued state.
    services.runUntil(() -> cache.getStatus(episode1) != CacheItem.CacheStatus.QUEUED);

    assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
    Intent share = shadowOf(episode).getNextStartedActivity();
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).matches(
        "Listening to Signal 1: Short Hum \\(Robin Hale, Quiet Signals, .*\\) " + episode1));
  }

  @Test
  public void anEpisodeDownloadedWhileAnotherIsPausedTakesNoPositionOfIt() {
    Podcast30856 list = openList();
    services.streamFirstRowAndPauseAtOneAndAHalfSeconds(list);

    Podcast30856_Episode episode = openEpisode(list, 2);
    String episode1 = HOST + "episode1.ogg";
    assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(R.id.download)));
    services.runUntil(() -> cache.isCached(episode1));
    // episode1 was never played, so it must report -1 and not the position of the episode left
    // paused.
    assertEquals(-1, cache.getProgress(episode1));
  }

  @Test
  public void downloadsAreKeptWhileTheStorageCannotBeRead() {
    ActivityController<Podcast30856> controller = Robolectric.buildActivity(Podcast30856.class,
        AppServices.fromHome(R.string.Podcast30856_activity_title)).setup();
    Podcast30856 list = controller.get();
    services.runUntil(() -> rows(list, "|").size() == 3);
    String episode3 = HOST + "episode3.ogg";
    choose(list, row(list, 0), R.string.audio_context_menu_download);
    services.runUntil(() -> cache.isCached(episode3));

    // Storage now reads as unmounted, and the screen goes through stop, restart and start.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    controller.stop().restart().start();
    long settled = System.currentTimeMillis() + 300; // lets the restarted screen sync its rows
    services.runUntil(() -> System.currentTimeMillis() > settled);
    // The cached entry is still present after the screen restarts with unreadable storage.
    assertTrue(cache.isCached(episode3));
  }

  private DataSource lastSource() {
    // Throws if the player has not been given any source yet.
    return sources.get(sources.size() - 1);
  }

  private Podcast30856_Episode openEpisode(Podcast30856 list, int index) {
    row(list, index).performClick();
    Intent intent = shadowOf(list).getNextStartedActivity();
    Podcast30856_Episode episode = Robolectric.buildActivity(Podcast30856_Episode.class, intent).setup().get();
    // Idling the main looper runs the new screen's pending work before the test uses it.
    shadowOf(Looper.getMainLooper()).idle();
    return episode;
  }

  /** Starts the podcast host again if a test stopped it. */
  private static com.sun.net.httpserver.HttpServer host() {
    try {
      return PodcastHost.start();
    } catch (java.io.IOException e) {
      // Turns the checked IOException into an AssertionError so callers need no throws clause.
      throw new AssertionError(e);
    }
  }
}
