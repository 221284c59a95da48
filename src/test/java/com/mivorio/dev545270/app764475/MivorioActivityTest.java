package com.mivorio.dev545270.app764475;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {

  @Test
  public void upLeadsATopLevelScreenToTheHomeScreen() {
    Screen screen = Robolectric.setupActivity(Screen.class);
    assertEquals(screen.getString(R.string.Audio279303_activity_title), screen.getTitle().toString());
    assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
    Intent up = shadowOf(screen).getNextStartedActivity();
    assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
    assertTrue(screen.isFinishing());
  }

  @Test
  public void upFinishesADetailScreen() {
    Detail detail = Robolectric.setupActivity(Detail.class);
    assertTrue(detail.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
    assertNull(shadowOf(detail).getNextStartedActivity());
    assertTrue(detail.isFinishing());
  }

  public static class Screen extends MivorioActivity {
    private static final MivorioActivity.NavigationHelper helper = new MivorioActivity.NavigationHelper();

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setToolbarTitle(R.string.Audio279303_activity_title);
    }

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
      return false;
    }

    @Override
    protected boolean isParentReachable() {
      return helper.isReachable(this, "material");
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

  public static class Detail extends Screen {
    @Override
    protected boolean isDetailActivity() {
      return true;
    }
  }
}
