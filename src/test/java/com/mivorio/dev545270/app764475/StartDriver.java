/*
 * Drives one launch under Robolectric with native graphics, so that drawing the window gives real
 * pixels. The only assertion is that the app name is among the visible texts. collectTexts gathers
 * those texts depth first, in child order, from the decor view.
 */
package com.mivorio.dev545270.app764475;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import podcasthost.PodcastHost;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the host's part only. Starts the podcast host, lets MediaPlayer accept every data
 * source, launches the manifest's launcher activity, writes target/start.png and prints the texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartDriver {

  @Test
  public void start() throws Exception {
    PodcastHost.start();
    // Each source reports a 60,000 ms duration and prepares with no delay.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
    // Resolves the launcher activity from the manifest rather than naming a class, and hands its
    // intent to the activity as a real launch would.
    final Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    final Activity activity = Robolectric.buildActivity(
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
        .setup().get();
    // Lets posted startup work finish before the window is drawn for the screenshot.
    shadowOf(Looper.getMainLooper()).idle();

    final View root = activity.getWindow().getDecorView();
    // Uses the decor view's laid-out size; a zero width or height would make createBitmap throw.
    final Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(shot));
    // The path is relative, so the file lands in the working directory's target folder, which must
    // already exist or FileOutputStream throws.
    final File png = new File("target/start.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      shot.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    final List<String> texts = new ArrayList<>();
    collectTexts(root, texts);
    System.out.println("Screen " + activity.getClass().getSimpleName() + ": " + png.getAbsolutePath());
    for (String text : texts) {
      System.out.println("  " + text);
    }
    assertTrue(texts.contains(activity.getString(R.string.app_name)));
  }

  /**
   * Skips a view that is invisible or gone, together with its whole subtree, and records only
   * non-empty texts.
   */
  private static void collectTexts(final View view, final List<String> texts) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      texts.add(((TextView) view).getText().toString());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collectTexts(((ViewGroup) view).getChildAt(i), texts);
      }
    }
  }
}
