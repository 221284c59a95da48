package com.mivorio.dev545270.app764475;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class ShoutcastInfoTaskTest {
  private final List<Object> results = new ArrayList<>();

  @Test
  public void readsTheStreamStatusFromThePodcastHost() throws Exception {
    PodcastHost.start();
    run("http://localhost:" + PodcastHost.PORT + "/radio");
    ShoutcastInfo info = (ShoutcastInfo) results.get(0);
    assertEquals(1, info.status);
    assertEquals(16, info.bitrate);
    assertEquals(32, info.maxListeners);
    assertEquals(PodcastHost.RADIO_TITLE, info.getSongTitle());
  }

  @Test
  public void aStreamWithoutStatusPageIsReportedAsBad() throws Exception {
    run("http://localhost:1/radio");
    assertEquals(List.of("http://localhost:1/radio", -1), results.subList(0, 2));
    assertNull(results.get(2));
  }

  private void run(String uri) throws InterruptedException {
    new ShoutcastInfoTask(new ShoutcastInfoTask.ResultListener() {
      @Override
      public void onResult(ShoutcastInfo info) {
        results.add(info);
      }

      @Override
      public void onError(String streamUri, int errorCode) {
        results.add(streamUri);
        results.add(errorCode);
      }
    }).execute(uri);
    for (int i = 0; i < 200 && results.isEmpty(); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }
}
