package com.mivorio.dev545270.app764475;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import podcasthost.PodcastHost;

/** Audio279303 as the home screen opens it, with its services bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio279303Test {
  private final Application app = RuntimeEnvironment.getApplication();
  private Audio279303 screen;

  @Before
  public void open() throws Exception {
    PodcastHost.start();
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent("com.mivorio.dev545270.app764475.AudioCache.action.START", null, app, AudioCacheService.class),
        new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
    AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, AudioService.class), audio.onBind(new Intent()));

    Activity000 home = Robolectric.setupActivity(Activity000.class);
    ListView screens = home.findViewById(R.id.activity_000_list);
    screens.performItemClick(screens.getChildAt(0), 0, 0);
    screen = Robolectric.buildActivity(Audio279303.class, shadowOf(home).getNextStartedActivity())
        .setup().get();
  }

  @Test
  public void trackInfoShowsTagsOfABundledTrackAndTheStatusOfTheStream() throws Exception {
    long offset = app.getAssets().openFd(
        "Audio279303/playlist_764475_545270_279303/morning_tone.ogg").getStartOffset();
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset),
        MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Tones");

    View info = trackInfo(0);
    assertEquals("Morning Tone", text(info, R.id.title_text));
    assertEquals("Test Tones", text(info, R.id.artist_text));
    assertEquals("A calm 440 Hz tone", text(info, R.id.description_text));

    info = trackInfo(2);
    assertTrue(text(info, R.id.title_text).endsWith(PodcastHost.RADIO_TITLE));
    assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_status_online)));
    assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 16)));

    // A stream server without a status page
    RecyclerView list = screen.findViewById(R.id.recycler);
    ((EpisodeListAdapter) list.getAdapter()).getItem(2).uri = "http://localhost:1/radio";
    info = trackInfo(2);
    assertEquals("Local Radio", text(info, R.id.title_text));
    assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    assertEquals("http://localhost:1/radio", screen.lastBadHtml);
  }

  /** Long-presses the track's row, picks Track info and waits for the dialog. */
  private View trackInfo(int track) throws InterruptedException {
    // Robolectric prepares a managed dialog only when it creates it
    screen.removeDialog(2);
    screen.showingTrackInfo = false;
    RecyclerView list = screen.findViewById(R.id.recycler);
    list.getChildAt(track).performLongClick();
    Dialog menu = ShadowDialog.getLatestDialog();
    ListView items = ((android.app.AlertDialog) menu).getListView();
    for (int i = 0; i < items.getCount(); i++) {
      if (items.getItemAtPosition(i).toString().equals(screen.getString(R.string.audio_context_menu_track_info))) {
        items.performItemClick(items.getChildAt(i), i, i);
      }
    }
    for (int i = 0; i < 300 && !screen.showingTrackInfo; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
  }

  private static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }
}
