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
  public void bindsRowsMarksTheCurrentTrackAndReportsTaps() {
    Context context = RuntimeEnvironment.getApplication();
    Playlist playlist = new Playlist();
    AudioItem first = new AudioItem(AudioItem.Type.REMOTE, "http://localhost/a.mp3", "First", "");
    first.date = "not a date";
    playlist.items.add(first);
    playlist.items.add(new AudioItem(AudioItem.Type.REMOTE, "http://localhost/b.mp3", "Second", ""));
    playlist.setCurrentIndex(1);
    AudioCacheApi cache = new AudioCacheApi() {
      @Override
      public CacheItem.CacheStatus getStatus(String uri) {
        return uri.endsWith("a.mp3") ? CacheItem.CacheStatus.DOWNLOADED : CacheItem.CacheStatus.NONE;
      }

      @Override
      public int getProgress(String uri) {
        return -1;
      }
    };
    final int[] tapped = {-1};
    EpisodeListAdapter adapter = new EpisodeListAdapter(context, position -> tapped[0] = position,
        (menu, position) -> { }, playlist, cache, R.layout.podcast_list_row_podcast30854);

    RecyclerView list = new RecyclerView(context);
    list.setLayoutManager(new LinearLayoutManager(context));
    list.setAdapter(adapter);
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 800);

    View row0 = list.getChildAt(0);
    View row1 = list.getChildAt(1);
    assertEquals("First", text(row0, R.id.title_text));
    assertEquals("not a date", text(row0, R.id.date_text));
    assertEquals(context.getString(R.string.status_downloaded), text(row0, R.id.status_text));
    assertEquals(View.GONE, row1.findViewById(R.id.status_text).getVisibility());
    assertFalse(row0.isActivated());
    assertTrue(row1.isActivated());

    row1.performClick();
    assertEquals(1, tapped[0]);
  }

  private static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }
}
