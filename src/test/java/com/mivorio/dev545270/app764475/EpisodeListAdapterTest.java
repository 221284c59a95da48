/*
 * Binds a two-item playlist in a real RecyclerView under Robolectric and checks the adapter's
 * rows. The second item is the current one and the player is Playing. Only that row must be
 * activated and show the player state, the other row's status text must be gone, and tapping a row
 * must report its position through the adapter's click callback.
 */
package com.mivorio.dev545270.app764475;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EpisodeListAdapterTest {

  @Test
  public void marksTheCurrentTrackWithThePlayerStateAndReportsTaps() {
    Context context = RuntimeEnvironment.getApplication();
    Playlist playlist = new Playlist();
    playlist.items.add(new AudioItem(AudioItem.Type.ASSET, "a.ogg", "First", ""));
    playlist.items.add(new AudioItem(AudioItem.Type.STREAM, "http://localhost/radio", "Second", ""));
    playlist.setCurrentIndex(1);
    playlist.playerState = AudioService.PlaybackState.Playing;
    // A one-element array lets the lambda below record the tapped position, since a lambda can
    // only change captured state through such a holder; -1 means no tap yet.
    final int[] tapped = {-1};
    RecyclerView list = new RecyclerView(context);
    list.setLayoutManager(new LinearLayoutManager(context));
    // The second callback, taking a menu and a position, does nothing here.
    list.setAdapter(new EpisodeListAdapter(context, position -> tapped[0] = position,
        (menu, position) -> { }, playlist));
    // Measuring and laying out with exact sizes makes the RecyclerView create and bind its rows,
    // so getChildAt returns them; without this the list has no children.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 800);

    View first = list.getChildAt(0);
    View current = list.getChildAt(1);
    assertFalse(first.isActivated());
    assertEquals(View.GONE, first.findViewById(R.id.status_text).getVisibility());
    assertTrue(current.isActivated());
    assertEquals("Second", ((TextView) current.findViewById(R.id.title_text)).getText().toString());
    assertEquals("Playing", ((TextView) current.findViewById(R.id.status_text)).getText().toString());
    current.performClick();
    assertEquals(1, tapped[0]);
  }
}
