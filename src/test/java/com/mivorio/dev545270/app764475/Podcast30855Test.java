/*
 * Robolectric tests that open one podcast screen from the home screen and drive its feed list and
 * episode screen against a local HTTP podcast host, with the audio and cache services bound before
 * each test. Every wait goes through runUntil, which starts the host on each poll unless a test
 * set hostStopped. tearDown starts the host again, so a stopped host does not carry into the next
 * test. Helpers build screens through Robolectric controllers and force a fixed layout on the list
 * so its rows exist. The episode controller is kept in a field so a test can cycle that screen's
 * lifecycle later.
 */
package com.mivorio.dev545270.app764475;

import static com.mivorio.dev545270.app764475.AppServices.choose;
import static com.mivorio.dev545270.app764475.AppServices.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import podcasthost.PodcastHost;

/** Podcast30855 and its episode screen, opened from the home screen against the podcast host. */
@RunWith(RobolectricTestRunner.class)
public class Podcast30855Test {
  /**
   * The feed lists Practice 2 first, so row 0 plays EPISODE2 and row 1 plays this file.
   */
  private static final String EPISODE1 = "http://localhost:47030/Podcast30855/episode1.ogg";
  private static final String EPISODE2 = "http://localhost:47030/Podcast30855/episode2.ogg";
  @Rule public final AppServices services = new AppServices(10000, 0);
  private AudioService audio;
  private AudioCacheService cache;
  /**
   * Set only by the test that stops the host, so runUntil does not bring it back mid-test; JUnit
   * builds a new instance for each test, so it starts false every time.
   */
  private boolean hostStopped;
  /**
   * Assigned by openEpisode and read by the download-mode test, so it holds a value only after
   * openEpisode has run.
   */
  private ActivityController<Podcast30855_Episode> episodeController;

  @Before
  public void setUp() {
    // Every source the player is given reports a 3000 ms duration and no preparation delay, so
    // playback starts without real audio.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    // Storage is reported as mounted before either service is bound.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    AudioCacheService.registerMap("audio_cache.dat", null);
    // Both services are kept so tests can read playback and cache state directly instead of
    // through the screens.
    cache = services.bind(AudioCacheService.class, false, "AudioCache.action.START");
    audio = services.bind(AudioService.class, false, "audio.action.START");
  }

  @After
  public void tearDown() throws Exception {
    // Starts the host after every test, which brings it back after a test that stopped it.
    PodcastHost.start();
  }

  /** Runs the services until the condition holds; the host runs again unless the test stopped it. */
  private void runUntil(BooleanSupplier condition) {
    services.runUntil(() -> {
      try {
        if (!hostStopped) {
          PodcastHost.start(); // takes over when another test JVM's host on the port went away
        }
      } catch (IOException e) {
        // A BooleanSupplier cannot throw a checked exception, so a failed start is rethrown as an
        // AssertionError that fails the test.
        throw new AssertionError(e);
      }
      // The condition is read only after the host check, so each poll sees a running host unless
      // hostStopped is set.
      return condition.getAsBoolean();
    });
  }

  /** Taps Podcast30855's row on the home screen and opens what it starts. */
  private Podcast30855 open() {
    // setup() runs create, start and resume, so the returned screen is visible and has begun
    // loading its feed.
    return Robolectric.buildActivity(Podcast30855.class,
        AppServices.fromHome(R.string.Podcast30855_activity_title)).setup().get();
  }

  private Podcast30855 openList() {
    Podcast30855 screen = open();
    // Two rows means the feed was fetched and shown; recycler() lays the list out again on every
    // poll, so the count is current.
    runUntil(() -> recycler(screen).getChildCount() == 2);
    return screen;
  }

  private static RecyclerView recycler(Activity screen) {
    RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
    // Without an explicit measure and layout the list attaches no row views, so getChildCount and
    // getChildAt rely on this fixed 480 by 800 size.
    recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    recycler.layout(0, 0, 480, 800);
    return recycler;
  }

  /** Taps the row and opens the episode screen it starts, with both services bound. */
  private Podcast30855_Episode openEpisode(Podcast30855 list, int row) {
    // The click only records an intent; the episode screen is then built from that intent.
    recycler(list).getChildAt(row).performClick();
    episodeController = Robolectric.buildActivity(Podcast30855_Episode.class,
        shadowOf(list).getNextStartedActivity()).setup();
    // One pass of the services lets the new screen connect to them before the test touches it.
    runUntil(() -> true);
    return episodeController.get();
  }

  private static View row(Podcast30855 list, int row) {
    return recycler(list).getChildAt(row);
  }

  private static MenuItem option(Activity screen, int id) {
    return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
  }

  @Test
  public void firstOpenListsTheFeedRefreshFetchesItAgain() throws Exception {
    Podcast30855 screen = openList();
    assertEquals(screen.getString(R.string.Podcast30855_activity_title), screen.getTitle().toString());
    RecyclerView list = recycler(screen);
    assertEquals("Practice 2: Reference A", text(list.getChildAt(0), R.id.title_text));
    assertEquals("Practice 1: Reference G", text(list.getChildAt(1), R.id.title_text));
    assertTrue(text(list.getChildAt(0), R.id.date_text).startsWith("Sep 14"));
    assertEquals("", text(list.getChildAt(0), R.id.status_text));
    Playlist first = Podcast30855_PlaylistManager.getCurrentPlaylist();

    MenuItem refresh = option(screen, R.id.refresh);
    shadowOf(screen).clickMenuItem(R.id.refresh);
    // The refresh item's action view stays expanded while the feed reloads, so its collapse is the
    // signal that the reload ended.
    assertTrue(refresh.isActionViewExpanded());
    runUntil(() -> !refresh.isActionViewExpanded());
    // A different Playlist object shows the feed was fetched again rather than the old one kept.
    assertNotSame(first, Podcast30855_PlaylistManager.getCurrentPlaylist());
    assertEquals(2, recycler(screen).getChildCount());
  }

  @Test
  public void withTheHostStoppedTheScreenShowsItsErrorAndTheListStaysEmpty() throws Exception {
    PodcastHost.stop();
    hostStopped = true;
    Podcast30855 screen = open();
    // Waits for any status a load can end or move on to, so a load that succeeded ends the wait
    // and fails the next assertion instead of timing out.
    runUntil(() -> Arrays.asList(PlaylistStatus.ERROR_EXPANDING, PlaylistStatus.EXPANDED, PlaylistStatus.SAVING,
        PlaylistStatus.SAVED).contains(Podcast30855_PlaylistManager.getStoredStatus(screen)));
    assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast30855_PlaylistManager.getStoredStatus(screen));
    // The error toast is waited for separately, since it can show after the status is stored.
    runUntil(() -> screen.getString(R.string.error_playlist_not_loaded).equals(ShadowToast.getTextOfLatestToast()));
    assertFalse(option(screen, R.id.refresh).isActionViewExpanded());
    // No rows are built because no feed was ever loaded.
    assertEquals(0, recycler(screen).getChildCount());
  }

  @Test
  public void tappingAnEpisodeOpensItsTitleDateAuthorAndDescription() {
    Podcast30855_Episode episode = openEpisode(openList(), 1);
    View screen = episode.getWindow().getDecorView();
    assertEquals("Practice 1: Reference G", text(screen, R.id.title_text));
    assertEquals("2 of 2", text(screen, R.id.track_text));
    assertTrue(text(screen, R.id.date_text).startsWith("Sep 7"));
    assertEquals("Casey Moore", text(screen, R.id.artist_text));
    assertEquals("A two-second reference tone at 784 Hz.", text(screen, R.id.description_text));
    assertEquals("0:02", text(screen, R.id.time_total));
  }

  @Test
  public void upLeadsFromTheEpisodeToTheListAndFromTheListHome() throws Exception {
    Podcast30855 list = openList();
    Podcast30855_Episode episode = openEpisode(list, 0);
    shadowOf(episode).clickMenuItem(android.R.id.home);
    assertTrue(episode.isFinishing());
    // Up from the episode only finishes it; the way back to the list rests on the parent declared
    // for the episode activity, read here through the package manager.
    assertEquals(Podcast30855.class.getName(),
        episode.getPackageManager().getActivityInfo(episode.getComponentName(), 0).parentActivityName);

    shadowOf(list).clickMenuItem(android.R.id.home);
    // Up from the list starts the home screen explicitly and finishes the list.
    assertEquals(Activity000.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    assertTrue(list.isFinishing());
  }

  @Test
  public void theRepeatIndicatorCyclesOneTrackAllTracksAndOff() {
    AppServices.tapRepeatThrice(openList());
  }

  @Test
  public void theListsContextMenuStreamsDownloadsPlaysTheCopyDeletesSharesAndShowsTrackInfo() {
    Podcast30855 list = openList();
    // Row 0 is Practice 2, so streaming it plays EPISODE2 from the host.
    choose(list, row(list, 0), R.string.audio_context_menu_stream);
    runUntil(() -> audio.isPlaying());
    assertTrue(audio.isStreaming());
    assertEquals(EPISODE2, audio.getCurrentItem().uri);

    choose(list, row(list, 1), R.string.audio_context_menu_download_and_play);
    // Playing from the cache can only happen once the download of EPISODE1 has finished.
    runUntil(() -> audio.isPlayingFromCache());
    assertEquals(EPISODE1, audio.getCurrentItem().uri);
    assertTrue(cache.isCached(EPISODE1));

    choose(list, row(list, 0), R.string.audio_context_menu_download);
    runUntil(() -> cache.isCached(EPISODE2));
    assertEquals(list.getString(R.string.status_downloaded), text(row(list, 0), R.id.status_text));
    choose(list, row(list, 0), R.string.audio_context_menu_play);
    // Both conditions are needed, because EPISODE1 was still the current item from the step
    // before.
    runUntil(() -> audio.isPlaying() && EPISODE2.equals(audio.getCurrentItem().uri));
    assertTrue(audio.isPlayingFromCache());

    // The path is read while EPISODE1 is still cached, so the file itself can be checked after the
    // delete removes the entry.
    File copy = new File(cache.getFilePath(EPISODE1));
    choose(list, row(list, 1), R.string.audio_context_menu_delete);
    // Waits for both the file removal and a toast, since either may come first.
    runUntil(() -> !copy.exists() && ShadowToast.getLatestToast() != null);
    assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    assertFalse(cache.isCached(EPISODE1));

    choose(list, row(list, 1), R.string.audio_context_menu_share);
    Intent share = shadowOf(list).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    // The share text carries title, podcast and date, then ends with the episode URL.
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Practice 1: Reference G (Pitch Practice, Sep 7"));
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(EPISODE1));

    choose(list, row(list, 1), R.string.audio_context_menu_track_info);
    runUntil(() -> list.showingTrackInfo);
    Dialog info = ShadowDialog.getLatestDialog();
    assertEquals("Practice 1: Reference G", text(info.getWindow().getDecorView(), R.id.title_text));
    assertEquals("A two-second reference tone at 784 Hz.", text(info.getWindow().getDecorView(), R.id.description_text));
  }

  @Test
  public void theEpisodeScreenPlaysPausesSeeksRewindsStopsOpensSettingsAndDownloadsBeforePlayingInDownloadMode() {
    // Row 1 opens Practice 1, whose file is EPISODE1.
    Podcast30855_Episode episode = openEpisode(openList(), 1);
    View screen = episode.getWindow().getDecorView();
    screen.findViewById(R.id.play).performClick();
    runUntil(() -> audio.isPlaying());
    assertTrue(audio.isStreaming());
    assertEquals(EPISODE1, audio.getCurrentItem().uri);
    // While playing, the pause button replaces the play button.
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

    screen.findViewById(R.id.pause).performClick();
    runUntil(() -> audio.isPaused());
    assertEquals(episode.getString(R.string.status_paused), text(screen, R.id.status_text));
    SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
    // Passing fromUser as true makes the listener treat it as a drag; 1500 ms is half the 3000 ms
    // duration set in setUp.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
    runUntil(() -> audio.getCurrentPosition() == 1500);
    shadowOf(episode).clickMenuItem(R.id.rewind);
    runUntil(() -> audio.getCurrentPosition() == 0);

    shadowOf(episode).clickMenuItem(R.id.stop);
    runUntil(() -> audio.isStopped());
    shadowOf(episode).clickMenuItem(R.id.preferences);
    assertEquals(PodcastPreferences.class.getName(),
        shadowOf(episode).getNextStartedActivity().getComponent().getClassName());

    // commit() writes at once, so the setting is stored before the screen cycles.
    PreferenceManager.getDefaultSharedPreferences(episode).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
    // The screen goes through pause, stop, restart, start and resume so its lifecycle callbacks
    // run again after the play mode changed.
    episodeController.pause().stop().restart().start().resume();
    runUntil(() -> true);
    screen.findViewById(R.id.play).performClick();
    // In download mode play first caches the file and then plays the copy, so both must hold.
    runUntil(() -> cache.isCached(EPISODE1) && audio.isPlaying());
    assertTrue(audio.isPlayingFromCache());
    ProgressBar progress = (ProgressBar) screen.findViewById(R.id.download_progress);
    // 3879 / 1024 is 3 in integer division, so the bar is expected to count whole blocks of 1024
    // bytes with the remainder dropped.
    assertEquals(3879 / 1024, progress.getMax());
    assertEquals(progress.getMax(), progress.getProgress());
    assertEquals(episode.getString(R.string.status_playing), text(screen, R.id.status_text));
  }

  @Test
  public void theEpisodeScreenDownloadsDeletesDownloadsAndPlaysAndShares() {
    // Row 0 opens Practice 2, whose file is EPISODE2.
    Podcast30855_Episode episode = openEpisode(openList(), 0);
    View screen = episode.getWindow().getDecorView();
    // Delete and download-and-play are chosen from the context menu on the button bar.
    View controls = screen.findViewById(R.id.buttons);
    assertTrue(option(episode, R.id.download).isVisible());
    shadowOf(episode).clickMenuItem(R.id.download);
    runUntil(() -> cache.isCached(EPISODE2)
        && text(screen, R.id.status_text).equals(episode.getString(R.string.status_downloaded)));
    // Once the episode is cached the download menu item is hidden.
    assertFalse(option(episode, R.id.download).isVisible());

    File copy = new File(cache.getFilePath(EPISODE2));
    choose(episode, controls, R.string.audio_context_menu_delete);
    runUntil(() -> !copy.exists() && ShadowToast.getLatestToast() != null);
    assertEquals(episode.getString(R.string.status_deleted), text(screen, R.id.status_text));
    assertEquals(episode.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

    choose(episode, controls, R.string.audio_context_menu_download_and_play);
    runUntil(() -> audio.isPlaying());
    assertTrue(audio.isPlayingFromCache());
    assertEquals(EPISODE2, audio.getCurrentItem().uri);

    shadowOf(episode).clickMenuItem(R.id.share);
    String text = shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    assertTrue(text.contains("Practice 2: Reference A (Casey Moore, Pitch Practice, Sep 14"));
    assertTrue(text.endsWith(EPISODE2));
  }

  @Test
  public void aRunningDownloadIsCancelledFromTheListAndFromTheEpisodeScreen() throws Exception {
    // start() returns the running server, so the test can add its own handler for episode1's path.
    HttpServer host = PodcastHost.start();
    // With no permits each request to that path blocks in the handler until the test releases one.
    Semaphore gate = new Semaphore(0);
    host.createContext("/Podcast30855/episode1.ogg", exchange -> { // holds each download open until let through
      gate.acquireUninterruptibly();
      // Sends 3879 zero bytes with a matching content length once let through.
      exchange.sendResponseHeaders(200, 3879);
      exchange.getResponseBody().write(new byte[3879]);
      exchange.close();
    });
    try {
      Podcast30855 list = openList();
      choose(list, row(list, 1), R.string.audio_context_menu_download);
      // hasQueuedThreads shows the request reached the handler and is held, so the download is in
      // flight when cancelled.
      runUntil(() -> gate.hasQueuedThreads() && cache.getStatus(EPISODE1) == CacheItem.CacheStatus.DOWNLOADING);
      assertEquals(list.getString(R.string.status_downloading), text(row(list, 1), R.id.status_text));
      choose(list, row(list, 1), R.string.audio_context_menu_cancel_download);
      runUntil(() -> true); // the cancel reaches the downloader while the transfer is held
      // One permit lets the held transfer finish; the status must still end as CANCELLED and leave
      // no file.
      gate.release();
      runUntil(() -> cache.getStatus(EPISODE1) == CacheItem.CacheStatus.CANCELLED);
      assertEquals(list.getString(R.string.status_cancelled), text(row(list, 1), R.id.status_text));
      assertFalse(new File(cache.getFilePath(EPISODE1)).exists());

      // The same episode is opened from row 1 and the cancel repeated from its own screen.
      Podcast30855_Episode episode = openEpisode(list, 1);
      shadowOf(episode).clickMenuItem(R.id.download);
      runUntil(() -> gate.hasQueuedThreads() && cache.getStatus(EPISODE1) == CacheItem.CacheStatus.DOWNLOADING);
      assertTrue(option(episode, R.id.cancel_download).isVisible());
      shadowOf(episode).clickMenuItem(R.id.cancel_download);
      runUntil(() -> true);
      gate.release();
      runUntil(() -> cache.getStatus(EPISODE1) == CacheItem.CacheStatus.CANCELLED);
      assertEquals(episode.getString(R.string.status_cancelled),
          text(episode.getWindow().getDecorView(), R.id.status_text));
      assertFalse(new File(cache.getFilePath(EPISODE1)).exists());
    } finally {
      // Ten permits free any handler still blocked, and removing the context stops later requests
      // reaching this handler.
      gate.release(10);
      host.removeContext("/Podcast30855/episode1.ogg");
    }
  }
}
