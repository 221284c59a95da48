/*
 * Runs the PodcastPreferences activity under Robolectric and checks that its toolbar title, the
 * play-mode list in its preference fragment and the stored default play mode agree, first on
 * stream and then after download is chosen. It then checks that the home item finishes the
 * activity.
 */
package com.mivorio.dev545270.app764475;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Toolbar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

  @Test
  public void choosingDownloadStoresItAndUpCloses() {
    final PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
    assertEquals("Settings", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
    assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

    final PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
        activity.getFragmentManager().findFragmentById(R.id.podcast_pref_content);
    final android.preference.ListPreference list = (android.preference.ListPreference)
        fragment.getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    assertEquals("Stream", list.getSummary().toString());

    // The list dialog's Download entry stores its value through the preference.
    list.setValue(list.getEntryValues()[1].toString());
    // Runs the main looper's pending work, so anything the value change posted is done before the
    // stored mode and summary are read.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
    assertEquals("Download", list.getSummary().toString());

    // Up arrives as the android.R.id.home menu item, and the activity answers it by finishing.
    shadowOf(activity).clickMenuItem(android.R.id.home);
    assertTrue(activity.isFinishing());
  }
}
