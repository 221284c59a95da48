package com.mivorio.dev545270.app764475;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {

  @Test
  public void upFinishesADetailScreen() {
    Detail detail = Robolectric.setupActivity(Detail.class);
    assertTrue(detail.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
    assertNull(shadowOf(detail).getNextStartedActivity());
    assertTrue(detail.isFinishing());
  }

  /** A detail screen, as the episode screens are (they are not in the build yet). */
  public static class Detail extends MivorioActivity {

    @Override
    protected void setContentView() {
      setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
      return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
      return false;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
    }

    @Override
    protected boolean isDetailActivity() {
      return true;
    }

    @Override
    protected boolean isParentReachable() {
      return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
      return "Audio";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
      return "Audio";
    }
  }
}
