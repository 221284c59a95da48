/*
 * Drives Podcast30854's episode list and episode screen against the podcast host, opened the way
 * the home screen opens them, with AudioCacheService and AudioService bound through the
 * AppServices rule. openList waits until the feed's three episodes are shown. Rows are read as
 * strings joined with " | ", whose last field is the status text. The tests cover the first load,
 * a refresh and a failed refresh, Up navigation, the repeat indicator, row context-menu actions,
 * the episode screen's controls and play modes, and cancelling a download that is still running.
 */
package com.mivorio.dev545270.app764475;

import static com.mivorio.dev545270.app764475.AppServices.choose;
import static com.mivorio.dev545270.app764475.AppServices.row;
import static com.mivorio.dev545270.app764475.AppServices.rows;
import static com.mivorio.dev545270.app764475.AppServices.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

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

import podcasthost.PodcastHost;

/** Podcast30854 and its episode screen as Activity000 opens them, against the podcast host. */
@RunWith(RobolectricTestRunner.class)
public class Podcast30854Test {
  private final Application app = RuntimeEnvironment.getApplication();
  @Rule public final AppServices services = new AppServices(60000, 50);

  @Before
  public void setUp() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    AudioCacheService.registerMap("audio_cache.dat", null);
    // Every source reports a 3000 ms duration and no preparation delay, long enough for seeks to
    // 1500 ms.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    // The cache service is the one bound by default (AudioService binds it as it is created);
    // the screens bind AudioService with its START or PLAY intent
    services.bind(AudioCacheService.class, true);
    services.bind(AudioService.class, false, "audio.action.START", "audio.action.PLAY");
  }

  /** Taps the podcast's row on the home screen and builds the screen it starts. */
  private Podcast30854 openList() {
    Intent intent = AppServices.fromHome(R.string.Podcast30854_activity_title);
    Podcast30854 screen = Robolectric.buildActivity(Podcast30854.class, intent).setup().get();
    // The screen counts as open only when three rows show, one per feed episode.
    services.runUntil(() -> rows(screen, " | ").size() == 3);
    return screen;
  }

  /** Long-presses the view, picks the menu entry with that title from its context menu and idles. */
  private void pick(Activity screen, View view, int title) {
    // Idling right after the pick runs what the menu action posted to the main thread, so quick
    // effects such as a rewind can be asserted without waiting.
    choose(screen, view, title);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void firstOpenListsTheFeedsEpisodesRefreshFetchesItAgainAndAStoppedHostShowsTheError() throws Exception {
    Podcast30854 list = openList();
    // Each row reads title | short date | status, and the status stays empty until something is
    // downloaded or played; after the first open the manager's status is SAVED.
    assertEquals(List.of("Workshop 3: Three Seconds | Oct 19 | ", "Workshop 2: Two Seconds | Oct 12 | ",
        "Workshop 1: One Second | Oct 5 | "), rows(list, " | "));
    assertEquals(PlaylistStatus.SAVED, Podcast30854_PlaylistManager.getStatus(list));

    // The adapter is kept so a refresh shows as its playlist reference changing; the refetched
    // feed still gives three rows.
    EpisodeListAdapter adapter = (EpisodeListAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
    Playlist first = adapter.playlist;
    shadowOf(list).clickMenuItem(R.id.refresh);
    services.runUntil(() -> adapter.playlist != first);
    assertEquals(3, rows(list, " | ").size());

    // finally restarts the host even if the wait times out; the failed refresh sets
    // ERROR_EXPANDING but keeps the old rows.
    PodcastHost.stop();
    try {
      shadowOf(list).clickMenuItem(R.id.refresh);
      services.runUntil(() -> list.getString(R.string.error_playlist_not_loaded).equals(ShadowToast.getTextOfLatestToast()));
      assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast30854_PlaylistManager.getStatus(list));
      assertEquals(3, rows(list, " | ").size());
    } finally {
      PodcastHost.start();
    }
  }

  @Test
  public void tappingAnEpisodeOpensItsScreen() {
    Podcast30854 list = openList();
    row(list, 1).performClick();
    Intent intent = shadowOf(list).getNextStartedActivity();
    Podcast30854_Episode episode = Robolectric.buildActivity(Podcast30854_Episode.class, intent).setup().get();
    services.runUntil(() -> true);
    // Row 1 is the second of three episodes, so the track text is "2 of 3" and the date has the
    // list's short form.
    assertEquals("Workshop 2: Two Seconds", text(episode.getWindow().getDecorView(), R.id.title_text));
    assertEquals("Oct 12", text(episode.getWindow().getDecorView(), R.id.date_text));
    assertEquals("Jordan Lane", text(episode.getWindow().getDecorView(), R.id.artist_text));
    assertEquals("A steady two-second tone at 659 Hz.", text(episode.getWindow().getDecorView(), R.id.description_text));
    assertEquals("2 of 3", text(episode.getWindow().getDecorView(), R.id.track_text));
  }

  @Test
  public void upLeadsFromTheEpisodeToTheListAndFromTheListHome() {
    Podcast30854 list = openList();
    row(list, 0).performClick();
    Podcast30854_Episode episode = Robolectric.buildActivity(Podcast30854_Episode.class,
        shadowOf(list).getNextStartedActivity()).setup().get();
    // A fake Up item is passed straight to onOptionsItemSelected; both screens must return true,
    // the episode screen must finish, and the list must start Activity000.
    assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
    assertTrue(episode.isFinishing());
    assertTrue(list.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
    assertEquals(Activity000.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void theRepeatIndicatorCyclesOneTrackAllTracksAndOff() {
    AppServices.tapRepeatThrice(openList());
  }

  @Test
  public void anEpisodeDownloadedWhileAnotherIsPausedTakesNoPositionOfIt() {
    Podcast30854 list = openList();
    AudioCacheService cache = services.get(AudioCacheService.class);
    // The first row is left paused at 1.5 s while another episode downloads; the finished download
    // must report progress -1 and take nothing from the paused track.
    services.streamFirstRowAndPauseAtOneAndAHalfSeconds(list);

    row(list, 2).performClick();
    Podcast30854_Episode episode = Robolectric.buildActivity(Podcast30854_Episode.class,
        shadowOf(list).getNextStartedActivity()).setup().get();
    // The uri is read from the manager's current playlist, so it is the one the cache stores.
    String uri = Podcast30854_PlaylistManager.getCurrentPlaylist().getUri(2);
    shadowOf(episode).clickMenuItem(R.id.download);
    services.runUntil(() -> cache.isCached(uri));
    assertEquals(-1, cache.getProgress(uri));
  }

  /**
   * Returns the text after the last " | ", for example "Workshop 3: Three Seconds | Oct 19 | "
   * gives an empty status.
   */
  private static String status(Activity screen, int position) {
    String row = rows(screen, " | ").get(position);
    return row.substring(row.lastIndexOf(" | ") + 3);
  }

  @Test
  public void theListsContextMenuStreamsDownloadsPlaysCancelsDeletesSharesAndShowsTrackInfo() {
    Podcast30854 list = openList();
    AudioService player = services.get(AudioService.class);
    AudioCacheService cache = services.get(AudioCacheService.class);
    Playlist playlist = Podcast30854_PlaylistManager.getCurrentPlaylist();

    // Stream plays row 0 without caching it, so isStreaming is true.
    pick(list, row(list, 0), R.string.audio_context_menu_stream);
    services.runUntil(() -> player.isPlaying());
    assertTrue(player.isStreaming());
    assertEquals(playlist.getUri(0), player.getCurrentItem().uri);

    // Row 1 is downloaded, Play then uses the cached copy, and Delete removes it and shows the
    // deleted toast.
    pick(list, row(list, 1), R.string.audio_context_menu_download);
    services.runUntil(() -> status(list, 1).equals(list.getString(R.string.status_downloaded)));
    pick(list, row(list, 1), R.string.audio_context_menu_play);
    services.runUntil(() -> player.isPlayingFromCache());
    assertEquals(playlist.getUri(1), player.getCurrentItem().uri);
    pick(list, row(list, 1), R.string.audio_context_menu_delete);
    services.runUntil(() -> !cache.isCached(playlist.getUri(1)));
    assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

    // The uri check keeps row 1's earlier cached playback from satisfying this wait.
    pick(list, row(list, 2), R.string.audio_context_menu_download_and_play);
    services.runUntil(() -> player.isPlayingFromCache() && playlist.getUri(2).equals(player.getCurrentItem().uri));

    playlist.items.get(0).uri = "http://localhost:47030/radio"; // an episode whose download takes a while
    // Pointed at the radio URL, the download stays in progress long enough to read downloading
    // before Cancel turns the status to cancelled.
    pick(list, row(list, 0), R.string.audio_context_menu_download);
    services.runUntil(() -> status(list, 0).equals(list.getString(R.string.status_downloading)));
    pick(list, row(list, 0), R.string.audio_context_menu_cancel_download);
    services.runUntil(() -> status(list, 0).equals(list.getString(R.string.status_cancelled)));

    pick(list, row(list, 1), R.string.audio_context_menu_share);
    Intent share = shadowOf(list).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Workshop 2: Two Seconds"));

    pick(list, row(list, 1), R.string.audio_context_menu_track_info);
    // showingTrackInfo marks the dialog as shown; its title view then holds row 1's title.
    services.runUntil(() -> list.showingTrackInfo);
    assertEquals("Workshop 2: Two Seconds", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
  }

  @Test
  public void theEpisodeScreenPlaysPausesSeeksRewindsStopsDownloadsAndFollowsThePlayMode() {
    Podcast30854 list = openList();
    AudioService player = services.get(AudioService.class);
    AudioCacheService cache = services.get(AudioCacheService.class);
    row(list, 2).performClick();
    // The controller is kept so the screen can later be cycled through pause, stop, restart, start
    // and resume.
    ActivityController<Podcast30854_Episode> controller =
        Robolectric.buildActivity(Podcast30854_Episode.class, shadowOf(list).getNextStartedActivity()).setup();
    Podcast30854_Episode episode = controller.get();
    View screen = episode.getWindow().getDecorView();
    String uri = Podcast30854_PlaylistManager.getCurrentPlaylist().getUri(2);
    // Lets pending work run once before the first tap.
    services.runUntil(() -> true);

    // The default play mode streams
    episode.findViewById(R.id.play).performClick();
    services.runUntil(() -> player.isPlaying());
    assertTrue(player.isStreaming());
    assertEquals(uri, player.getCurrentItem().uri);
    episode.findViewById(R.id.pause).performClick();
    services.runUntil(() -> player.isPaused());
    // While paused, a seek from the bar and a rewind are expected to take effect within one idle
    // of the main looper, so both are asserted without a wait.
    SeekBar seekBar = episode.findViewById(R.id.seekbar);
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1500, player.getCurrentPosition());
    pick(episode, episode.findViewById(R.id.buttons), R.string.audio_context_menu_rewind);
    assertEquals(0, player.getCurrentPosition());
    shadowOf(episode).clickMenuItem(R.id.stop);
    services.runUntil(() -> player.isStopped());

    // Download with progress, play the downloaded copy, delete it, download and play
    shadowOf(episode).clickMenuItem(R.id.download);
    services.runUntil(() -> cache.isCached(uri));
    assertEquals(episode.getString(R.string.status_downloaded), text(screen, R.id.status_text));
    pick(episode, episode.findViewById(R.id.buttons), R.string.audio_context_menu_play);
    services.runUntil(() -> player.isPlayingFromCache());
    pick(episode, episode.findViewById(R.id.buttons), R.string.audio_context_menu_delete);
    services.runUntil(() -> !cache.isCached(uri));
    pick(episode, episode.findViewById(R.id.buttons), R.string.audio_context_menu_download_and_play);
    // Both the cache and the player must reach the cached state before the check passes.
    services.runUntil(() -> cache.isCached(uri) && player.isPlayingFromCache());

    shadowOf(episode).clickMenuItem(R.id.share);
    // The shared text must contain the episode's uri.
    assertTrue(shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains(uri));
    shadowOf(episode).clickMenuItem(R.id.preferences);
    assertEquals(PodcastPreferences.class.getName(),
        shadowOf(episode).getNextStartedActivity().getComponent().getClassName());

    // Set to download, Play downloads the episode first and then plays it
    shadowOf(episode).clickMenuItem(R.id.stop);
    // Stopping and deleting first means Play in DOWNLOAD mode has to fetch the file again.
    pick(episode, episode.findViewById(R.id.buttons), R.string.audio_context_menu_delete);
    services.runUntil(() -> player.isStopped() && !cache.isCached(uri));
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
    // Cycling the activity after the preference change comes before Play, so the tap runs in the
    // DOWNLOAD mode.
    controller.pause().stop().restart().start().resume();
    services.runUntil(() -> true);
    episode.findViewById(R.id.play).performClick();
    services.runUntil(() -> cache.isCached(uri) && player.isPlaying());
    assertTrue(player.isPlayingFromCache());

    // A slow download shows its progress and cancels
    shadowOf(episode).clickMenuItem(R.id.stop);
    services.runUntil(() -> player.isStopped());
    // With the current item pointed at the radio URL, Play in DOWNLOAD mode shows a Downloading
    // status and the cache reports DOWNLOADING until Cancel turns the status to cancelled.
    Podcast30854_PlaylistManager.getCurrentPlaylist().items.get(2).uri = "http://localhost:47030/radio";
    episode.findViewById(R.id.play).performClick();
    services.runUntil(() -> text(screen, R.id.status_text).startsWith("Downloading"));
    assertEquals(CacheItem.CacheStatus.DOWNLOADING, cache.getStatus("http://localhost:47030/radio"));
    pick(episode, episode.findViewById(R.id.buttons), R.string.audio_context_menu_cancel_download);
    services.runUntil(() -> text(screen, R.id.status_text).equals(episode.getString(R.string.status_cancelled)));
  }
}
