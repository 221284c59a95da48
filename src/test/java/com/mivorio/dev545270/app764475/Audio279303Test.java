/*
 * Drives the Audio279303 screen under Robolectric as a user would. Each test opens the screen with
 * the home-screen intent, with the cache and audio services bound by the AppServices rule. It then
 * taps rows, buttons and menu items, and waits through services.runUntil until the views show the
 * playback state. Media is faked: every source reports sixty seconds, and each bundled asset
 * becomes "asset@" plus its offset in the package, so metadata can be attached to one track.
 * Context-menu actions go through pick, which long-presses a row and clicks the dialog entry with
 * that title, and trackInfo builds on pick.
 */
package com.mivorio.dev545270.app764475;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import podcasthost.PodcastHost;

/** Audio279303 as the home screen opens it, with its services bound and started. */
@RunWith(RobolectricTestRunner.class)
public class Audio279303Test {
  private final Application app = RuntimeEnvironment.getApplication();
  @Rule public final AppServices services = new AppServices(30000, 50);
  private ActivityController<Audio279303> controller;
  private Audio279303 screen;

  @Before
  public void open() throws Exception {
    // The offset alone identifies the asset, so the source for morning_tone.ogg is the same string
    // that trackInfoShowsTagsOfABundledTrackAndTheStatusOfTheStream builds when it attaches the
    // artist tag.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    // Every track and the stream report 60_000 ms, which is why the total time reads "1:00" once a
    // track plays.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
    services.bind(AudioCacheService.class, true);
    services.bind(AudioService.class, false, "audio.action.START", "audio.action.PLAY");
    // The title resource passed to fromHome is the one upReturnsToTheHomeScreen expects in the
    // action bar; setup runs the activity through to resumed before any test touches its views.
    controller = Robolectric.buildActivity(Audio279303.class,
        AppServices.fromHome(R.string.Audio279303_activity_title)).setup();
    screen = controller.get();
  }

  @Test
  public void theListShowsTheTracksAndTappingOnePlaysIt() {
    RecyclerView list = screen.findViewById(R.id.recycler);
    // Three rows: two bundled tones at positions 0 and 1 and the radio stream at position 2.
    assertEquals(3, list.getChildCount());
    assertEquals("Local Radio", text(list.getChildAt(2), R.id.title_text));

    list.getChildAt(1).performClick();
    SeekBar seekBar = screen.findViewById(R.id.seekbar);
    // Waiting on both the title and a moving seek bar shows that playback has really started, not
    // just that the title has been switched.
    services.runUntil(() -> "Evening Tone".equals(text(screen, R.id.track_title)) && seekBar.getProgress() > 0);
    assertEquals("1:00", text(screen, R.id.time_total));
    assertTrue(list.getChildAt(1).isActivated());

    View play = screen.findViewById(R.id.play);
    View pause = screen.findViewById(R.id.pause);
    pause.performClick();
    services.runUntil(() -> play.getVisibility() == View.VISIBLE && pause.getVisibility() == View.GONE);
    // The progress captured while paused is the baseline, so resuming is proven only by the bar
    // moving beyond it.
    int pausedAt = seekBar.getProgress();
    play.performClick();
    services.runUntil(() -> pause.getVisibility() == View.VISIBLE && seekBar.getProgress() > pausedAt);

    // Calling the listener with fromUser true acts as a user drag to 30 s; the wait then requires
    // playback to continue past 30_000 ms and the clock to read 0:3x.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30_000, true);
    services.runUntil(() -> seekBar.getProgress() > 30_000 && text(screen, R.id.time_current).startsWith("0:3"));

    // From row 1, next moves to the stream at row 2 and previous moves back, so both directions
    // are checked against neighbours of one row.
    screen.findViewById(R.id.next).performClick();
    services.runUntil(() -> "Local Radio".equals(text(screen, R.id.track_title)));
    screen.findViewById(R.id.prev).performClick();
    services.runUntil(() -> "Evening Tone".equals(text(screen, R.id.track_title)));
  }

  @Test
  public void shuffleAndRepeatSwitchSaySoAndComeBackWhenTheScreenOpensAgain() {
    screen.findViewById(R.id.indicator_shuffle).performClick();
    // The first tap on each indicator switches it on, and each tap shows its own toast; repeat
    // starts with the current song, and the menu then changes it to all tracks.
    assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    screen.findViewById(R.id.indicator_repeat).performClick();
    assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));

    // A second, separate activity with no launch intent must show both choices checked, so the
    // modes are stored outside the first instance.
    Menu menu = optionsMenu(Robolectric.buildActivity(Audio279303.class).setup().get());
    assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
  }

  @Test
  public void shareSendsWhatPlaysAndStopStopsIt() {
    RecyclerView list = screen.findViewById(R.id.recycler);
    // Row 0 is Morning Tone, the title the share text must name.
    list.getChildAt(0).performClick();
    SeekBar seekBar = screen.findViewById(R.id.seekbar);
    services.runUntil(() -> seekBar.getProgress() > 0);

    screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
    Intent share = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals(screen.getString(R.string.listening_to, "Morning Tone"), share.getStringExtra(Intent.EXTRA_TEXT));

    // After stop, play is visible again and the seek bar is back at zero.
    screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
    services.runUntil(() -> screen.findViewById(R.id.play).getVisibility() == View.VISIBLE
        && seekBar.getProgress() == 0);
  }

  /**
   * Builds the options menu by hand, calling create before prepare as the platform does, so any
   * checks set in either callback are present when the shuffle and repeat items are read.
   */
  private static Menu optionsMenu(Audio279303 screen) {
    Menu menu = new MenuBuilder(screen);
    screen.onCreateOptionsMenu(menu);
    screen.onPrepareOptionsMenu(menu);
    return menu;
  }

  @Test
  public void trackInfoShowsTagsOfABundledTrackAndTheStatusOfTheStream() throws Exception {
    // The start offset of the asset in the package is the number the transform writes into its
    // data source, so the artist tag attached here is returned only for Morning Tone.
    long offset = app.getAssets().openFd(
        "Audio279303/playlist_764475_545270_279303/morning_tone.ogg").getStartOffset();
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset),
        MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Tones");

    View info = trackInfo(0);
    assertEquals("Morning Tone", text(info, R.id.title_text));
    assertEquals("Test Tones", text(info, R.id.artist_text));
    // The description comes from the playlist resources, not from the retriever.
    assertEquals("A calm 440 Hz tone", text(info, R.id.description_text));

    // The stream on the local podcast host has a status page, so the title ends with the host's
    // radio title and the status line reports online at bitrate 16.
    info = trackInfo(2);
    assertTrue(text(info, R.id.title_text).endsWith(PodcastHost.RADIO_TITLE));
    assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_status_online)));
    assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 16)));

    // A stream server without a status page
    RecyclerView list = screen.findViewById(R.id.recycler);
    ((EpisodeListAdapter) list.getAdapter()).getItem(2).uri = "http://localhost:1/radio";
    // With a port that serves nothing, the title falls back to the playlist name, the status line
    // is hidden and the failed address is kept in lastBadHtml.
    info = trackInfo(2);
    assertEquals("Local Radio", text(info, R.id.title_text));
    assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    assertEquals("http://localhost:1/radio", screen.lastBadHtml);
  }

  @Test
  public void ringtoneNotificationAndAlarmSoundsAsksForWriteSettingsAndRefusesTheStream() {
    // Storage is mounted and writable, but the write-settings operation is denied, so the first
    // ringtone request has to ask the user.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
    shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
        AppOpsManager.MODE_ERRORED);

    pick(0, R.string.audio_context_menu_ringtone);
    AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(screen.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage());
    ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idling runs the work posted by the button click before the started activity is read.
    shadowOf(Looper.getMainLooper()).idle();
    Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    // The operation is allowed before the result arrives, so a check made when the result comes
    // back passes and the ringtone is set.
    shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
        AppOpsManager.MODE_ALLOWED);
    shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
    services.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

    // The operation is still allowed, so the notification sound is set without asking again.
    pick(1, R.string.audio_context_menu_notification_sound);
    services.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);

    // The stream row cannot become the alarm: a toast names the alarm sound and the default alarm
    // stays null.
    pick(2, R.string.audio_context_menu_alarm_sound);
    assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
        ShadowToast.getTextOfLatestToast());
    assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
  }

  /** Long-presses the track's row and picks the entry with that title from its context menu. */
  private void pick(int track, int title) {
    // Each long press opens a new dialog, so the latest dialog is this row's context menu.
    RecyclerView list = screen.findViewById(R.id.recycler);
    list.getChildAt(track).performLongClick();
    ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    for (int i = 0; i < items.getCount(); i++) {
      if (items.getItemAtPosition(i).toString().equals(screen.getString(title))) {
        // Entries are matched by their text, and position i is passed as both position and id;
        // when no entry matches, the loop ends and the test fails naming the title.
        items.performItemClick(items.getChildAt(i), i, i);
        return;
      }
    }
    fail(screen.getString(title) + " not in the menu");
  }

  @Test
  public void turningTheScreenKeepsThePlayingTrackAndAnOpenTrackInfo() {
    RecyclerView list = screen.findViewById(R.id.recycler);
    // Evening Tone plays while track info for Morning Tone is open, so after recreation the two
    // states can be told apart.
    list.getChildAt(1).performClick();
    services.runUntil(() -> "Evening Tone".equals(text(screen, R.id.track_title)));
    trackInfo(0);

    // recreate returns a new instance, so screen is replaced and every later lookup reads the new
    // views.
    screen = controller.recreate().get();
    services.runUntil(() -> "Evening Tone".equals(text(screen, R.id.track_title)));
    // The platform shows the managed dialog again from these (Robolectric does not)
    assertTrue(screen.showingTrackInfo);
    assertEquals("Morning Tone", screen.trackInfoTitle);
    assertEquals("A calm 440 Hz tone", screen.trackInfoDescription);
  }

  @Test
  public void upReturnsToTheHomeScreen() {
    assertEquals(screen.getString(R.string.Audio279303_activity_title), screen.getTitle().toString());
    // Up is handled, starts Activity000 and finishes this screen.
    assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
    assertEquals(Activity000.class.getName(),
        shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    assertTrue(screen.isFinishing());
  }

  /** Long-presses the track's row, picks Track info and waits for the dialog. */
  private View trackInfo(int track) {
    // Robolectric prepares a managed dialog only when it creates it
    screen.removeDialog(2);
    // The flag is cleared so the wait below ends only when this dialog is shown, not an earlier
    // one.
    screen.showingTrackInfo = false;
    pick(track, R.string.audio_context_menu_track_info);
    services.runUntil(() -> screen.showingTrackInfo);
    // The dialog content is returned through its scroll view, so callers read the fields beneath
    // it.
    return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
  }

  /**
   * Accepts a View or an Activity as the parent; anything else, or a view that is not a TextView,
   * throws a ClassCastException.
   */
  private static String text(Object parent, int id) {
    View view = parent instanceof View ? ((View) parent).findViewById(id)
        : ((android.app.Activity) parent).findViewById(id);
    return ((TextView) view).getText().toString();
  }
}
