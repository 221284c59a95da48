/*
 * Drives Podcast30850's episode list and episode screen under Robolectric against the podcast
 * host, with AudioCacheService and AudioService bound through the AppServices rule. Each test
 * opens the list from the intent the home screen builds and waits for both episode rows. An
 * episode opens when its row is tapped and the activity that tap started is built. The tests then
 * use the options menu, row context menus, buttons and seek bar, and wait with services.runUntil
 * until the cache, the player or the views reach the expected state.
 */
package com.mivorio.dev545270.app764475;

import static com.mivorio.dev545270.app764475.AppServices.P;
import static com.mivorio.dev545270.app764475.AppServices.contextItem;
import static com.mivorio.dev545270.app764475.AppServices.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import podcasthost.PodcastHost;

/** Podcast30850 and its episode screen as the home screen opens them, on the podcast host. */
@RunWith(RobolectricTestRunner.class)
public class Podcast30850Test {
  /**
   * URI of the episode in row 0, against which the download and playback checks compare.
   */
  private static final String EPISODE1 = "http://localhost:47030/Podcast30850/episode2.ogg";

  private final Application app = RuntimeEnvironment.getApplication();
  @Rule public final AppServices services = new AppServices(30000, 0);
  private AudioService player;
  private AudioCacheService cache;

  @Before
  public void setUp() {
    // Every media source reports a 3000 ms duration and no preparation delay, so tracks prepare at
    // once and can seek to 1500 ms.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    AudioCacheService.registerMap("audio_cache.dat", null);
    // The cache is bound before the player, and the player gets the START and PLAY actions the
    // screens use; both fields keep the bound instances for direct checks.
    cache = services.bind(AudioCacheService.class, false, "AudioCache.action.START");
    player = services.bind(AudioService.class, false, "audio.action.START", "audio.action.PLAY");
  }

  private <T extends Activity> T start(Intent intent, Class<T> type) {
    // Fails early if the app's intent targets another activity than the one about to be built.
    assertEquals(type.getName(), intent.getComponent().getClassName());
    // setup() takes the activity through create, start and resume, so its views and menu exist on
    // return.
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  /** Taps Podcast30850's row on the home screen and waits for its episodes. */
  private Podcast30850 openList() {
    Podcast30850 list = start(AppServices.fromHome(R.string.Podcast30850_activity_title), Podcast30850.class);
    // The feed arrives in the background, so the list counts as open only once its two rows show.
    services.runUntil(() -> rows(list).getChildCount() == 2);
    return list;
  }

  private static RecyclerView rows(Activity list) {
    return (RecyclerView) list.findViewById(R.id.recycler);
  }

  private static void choose(Activity activity, View view, int title) {
    assertTrue(AppServices.choose(activity, view, title));
  }

  private Podcast30850_Episode openEpisode(Podcast30850 list, int row) {
    // A tap only records the started intent in the shadow; the test builds that activity itself
    // and waits for the title text, which is filled in after setup.
    rows(list).getChildAt(row).performClick();
    Podcast30850_Episode episode = start(shadowOf(list).getNextStartedActivity(), Podcast30850_Episode.class);
    services.runUntil(() -> text(episode, R.id.title_text).length() > 0);
    return episode;
  }

  @Test
  public void firstOpenListsTheFeedRefreshFetchesItAgainAndAStoppedHostShowsTheError() throws Exception {
    Podcast30850 list = openList();
    View row = rows(list).getChildAt(0);
    // Row 0 holds the feed's first episode and row 1 the second; the date is only checked to be
    // non-empty, so the display zone and format don't matter.
    assertEquals("Tone One: A Calm Start", text(row, R.id.title_text));
    assertTrue(text(row, R.id.date_text).length() > 0);
    assertEquals("Tone Zero: Welcome", text(rows(list).getChildAt(1), R.id.title_text));

    // A refresh is detected by the adapter holding a different Playlist instance, because the
    // refetched feed has the same two episodes.
    Playlist first = ((EpisodeListAdapter) rows(list).getAdapter()).playlist;
    shadowOf(list).clickMenuItem(R.id.refresh);
    services.runUntil(() -> ((EpisodeListAdapter) rows(list).getAdapter()).playlist != first);
    assertEquals(2, rows(list).getChildCount());

    // With the host stopped a refresh fails; finally restarts it even if the wait times out, and
    // the two old rows must stay shown.
    PodcastHost.stop();
    try {
      shadowOf(list).clickMenuItem(R.id.refresh);
      services.runUntil(() -> list.getString(R.string.error_playlist_not_loaded).equals(ShadowToast.getTextOfLatestToast()));
    } finally {
      PodcastHost.start();
    }
    assertEquals(2, rows(list).getChildCount());
  }

  @Test
  public void tappingAnEpisodeShowsItsDetailsAndUpLeadsBackHome() {
    Podcast30850 list = openList();
    Podcast30850_Episode episode = openEpisode(list, 1);
    // Row 1 is the second of two episodes, hence "2 of 2"; the screen's title is the podcast's
    // name, not the episode's.
    assertEquals("Morning Tones", episode.getTitle().toString());
    assertEquals("Tone Zero: Welcome", text(episode, R.id.title_text));
    assertEquals("2 of 2", text(episode, R.id.track_text));
    assertTrue(text(episode, R.id.date_text).length() > 0);
    assertEquals("Alex Reed", text(episode, R.id.artist_text));
    assertEquals("A short welcome tone that opens the series.", text(episode, R.id.description_text));

    // Up on the episode screen only finishes it and starts nothing, while Up on the list starts
    // Activity000.
    shadowOf(episode).clickMenuItem(android.R.id.home);
    assertTrue(episode.isFinishing());
    assertNull(shadowOf(episode).getNextStartedActivity());
    shadowOf(list).clickMenuItem(android.R.id.home);
    assertEquals(Activity000.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void theListsContextMenuDownloadsDeletesSharesShowsTrackInfoDownloadsAndPlaysPausesRewindsAndStops() {
    Podcast30850 list = openList();
    // After a download the row's status reads downloaded and its context menu loses the Download
    // entry, so contextItem returns null.
    choose(list, rows(list).getChildAt(0), R.string.audio_context_menu_download);
    services.runUntil(() -> cache.isCached(EPISODE1));
    services.runUntil(() -> list.getString(R.string.status_downloaded).equals(text(rows(list).getChildAt(0), R.id.status_text)));
    assertNull(contextItem(rows(list).getChildAt(0), R.string.audio_context_menu_download));

    choose(list, rows(list).getChildAt(0), R.string.audio_context_menu_delete);
    services.runUntil(() -> !cache.isCached(EPISODE1));

    choose(list, rows(list).getChildAt(0), R.string.audio_context_menu_share);
    Intent share = shadowOf(list).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Tone One: A Calm Start"));

    // The track-info dialog appears asynchronously, so the test waits for it before reading row
    // 1's title and description from its views.
    choose(list, rows(list).getChildAt(1), R.string.audio_context_menu_track_info);
    services.runUntil(() -> ShadowDialog.getLatestDialog() != null);
    Dialog info = ShadowDialog.getLatestDialog();
    assertEquals("Tone Zero: Welcome", text(info.getWindow().getDecorView(), R.id.title_text));
    assertEquals("A short welcome tone that opens the series.", text(info.getWindow().getDecorView(), R.id.description_text));

    // Download and play must leave the episode cached and play the file, not a stream; seeking to
    // 1000 ms gives rewind a position to return to 0 from.
    choose(list, rows(list).getChildAt(0), R.string.audio_context_menu_download_and_play);
    services.runUntil(() -> player.isPlaying());
    assertTrue(cache.isCached(EPISODE1));
    assertEquals(EPISODE1, player.getCurrentItem().uri);
    assertFalse(player.isStreaming());
    player.seekTo(1000);
    choose(list, rows(list).getChildAt(0), R.string.audio_context_menu_pause);
    services.runUntil(() -> player.isPaused());
    choose(list, rows(list).getChildAt(0), R.string.audio_context_menu_rewind);
    services.runUntil(() -> player.getCurrentPosition() == 0);
    choose(list, rows(list).getChildAt(0), R.string.audio_context_menu_stop);
    services.runUntil(() -> player.isStopped());
  }

  @Test
  public void theEpisodeScreenDownloadsWithProgressDeletesDownloadsAndPlaysCancelsAndShares() {
    Podcast30850 list = openList();
    Podcast30850_Episode episode = openEpisode(list, 0);
    View play = episode.findViewById(R.id.play);

    // Downloading from the options menu caches EPISODE1, after which the progress bar's maximum is
    // checked in TimeFormatter's progress units and the status must read downloaded.
    shadowOf(episode).clickMenuItem(R.id.download);
    services.runUntil(() -> cache.isCached(EPISODE1));
    assertEquals(TimeFormatter.toProgressUnits(4197), ((ProgressBar) episode.findViewById(R.id.download_progress)).getMax());
    services.runUntil(() -> episode.getString(R.string.status_downloaded).equals(text(episode, R.id.status_text)));

    // On this screen the context menu is opened from the play button view.
    choose(episode, play, R.string.audio_context_menu_delete);
    services.runUntil(() -> !cache.isCached(EPISODE1));

    choose(episode, play, R.string.audio_context_menu_download_and_play);
    services.runUntil(() -> player.isPlaying());
    assertTrue(cache.isCached(EPISODE1));
    assertEquals(EPISODE1, player.getCurrentItem().uri);
    // Deleting again leaves nothing cached, so the Download then Cancel below start from an
    // episode that isn't stored.
    choose(episode, play, R.string.audio_context_menu_delete);
    services.runUntil(() -> !cache.isCached(EPISODE1));

    // A queued download can be cancelled: the screen asks the downloader to drop it
    choose(episode, play, R.string.audio_context_menu_download);
    choose(episode, play, R.string.audio_context_menu_cancel_download);
    // Drains every recorded service start; the check only needs one CANCEL request for EPISODE1
    // among them, whatever else was started.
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
    // In the default play mode Play streams, so isStreaming is true and the pause button shows.
    episode.findViewById(R.id.play).performClick();
    services.runUntil(() -> player.isPlaying());
    assertTrue(player.isStreaming());
    assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

    SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
    // Calls the seek bar's listener with fromUser true, as a drag would, then waits until playback
    // reaches 1500 ms.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
    services.runUntil(() -> player.getCurrentPosition() >= 1500);
    episode.findViewById(R.id.pause).performClick();
    services.runUntil(() -> player.isPaused());
    shadowOf(episode).clickMenuItem(R.id.rewind);
    services.runUntil(() -> player.getCurrentPosition() == 0);
    shadowOf(episode).clickMenuItem(R.id.stop);
    services.runUntil(() -> player.isStopped());

    shadowOf(episode).clickMenuItem(R.id.preferences);
    assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());

    // With Download as the default play mode, Play fetches the episode first and plays the file
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
    // Row 1 is opened anew after the preference change; isPlaying being false right after the tap
    // shows playback waits for the download, and track index 1 shows the tapped row is the one
    // played.
    Podcast30850_Episode second = openEpisode(list, 1);
    second.findViewById(R.id.play).performClick();
    assertFalse(player.isPlaying());
    services.runUntil(() -> player.isPlaying());
    assertTrue(cache.isCached("http://localhost:47030/Podcast30850/episode1.ogg"));
    assertFalse(player.isStreaming());
    assertEquals(1, player.currentTrackIndex);
  }
}
