package com.mivorio.dev545270.app764475;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's nine screens: sets the screen's layout through {@link #setContentView()},
 * its Toolbar as action bar, its title, and the Up arrow.
 */
public abstract class MivorioActivity extends AppCompatActivity {

  /** Sets the screen's layout with setContentView(int). */
  protected abstract void setContentView();

  protected abstract boolean isToolbarEnabled();

  protected abstract boolean getHandleCustomWindowColor();

  /** A background of -1 means no swatch; a title colour of -1 means the theme's. */
  protected abstract void onToolbarSwatchReady(int backgroundColor, int titleColor);

  /** A detail screen's Up arrow finishes it; a top-level screen's goes to its parent. */
  protected abstract boolean isDetailActivity();

  protected abstract boolean isParentReachable();

  /** Class names of the screens that Up may lead to, the first reachable one is used. */
  public abstract String[] getParentClassNamesArray();

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  /** Runs once after the screen is created, when its content is laid out. */
  public void onDelayedAdLoad() {
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must run before the toolbar lookup, which needs the layout in place.
    setContentView();
    if (isToolbarEnabled()) {
      Toolbar toolbar = findViewById(R.id.toolbar);
      // A layout without a toolbar keeps whatever action bar the theme gives.
      if (toolbar != null) {
        setSupportActionBar(toolbar);
      }
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
        // The Up arrow is shown only when onOptionsItemSelected can act on it.
        actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
      }
    }
    // Posting to the decor view defers the call until after the first layout pass. A screen
    // finished during creation skips it.
    getWindow().getDecorView().post(new Runnable() {
      @Override
      public void run() {
        if (!isFinishing()) {
          onDelayedAdLoad();
        }
      }
    });
  }

  @Override
  protected void onStart() {
    super.onStart();
    Analytics.startSession(this);
    Analytics.trackScreen(this, getActivityTitleForAnalytics());
  }

  @Override
  protected void onStop() {
    super.onStop();
    AdManager.pause(this);
    Analytics.stopSession(this);
  }

  protected void setToolbarTitle(int resId) {
    setTitle(resId);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(resId);
    }
  }

  /** Called last by the screens' onCreateOptionsMenu(Menu); the base adds no items of its own. */
  public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
    // The flag passed in is returned unchanged, so it alone decides whether the menu shows.
    return showMenu;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      if (isDetailActivity()) {
        finish();
        return true;
      }
      // If no parent resolves, the Up press falls through to the superclass.
      String parent = isParentReachable() ? NavigationHelper.findParent(this) : null;
      if (parent != null) {
        Intent intent = new Intent().setClassName(this, parent);
        // CLEAR_TOP brings back an existing instance of the parent in the task and drops the
        // screens above it, instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        return true;
      }
    }
    return super.onOptionsItemSelected(item);
  }

  /** Tells whether a screen has a parent screen in this app to go Up to. */
  public static class NavigationHelper {

    /**
     * True when any listed parent exists as an activity in this package.
     */
    public boolean isReachable(MivorioActivity activity, String style) {
      return findParent(activity) != null;
    }

    static String findParent(MivorioActivity activity) {
      String[] names = activity.getParentClassNamesArray();
      if (names == null) {
        return null;
      }
      for (String name : names) {
        // Skipping the screen's own class and names that resolve to no activity means Up never
        // restarts the same screen or fails to launch.
        if (name != null && !name.equals(activity.getClass().getName())
            && new Intent().setClassName(activity, name)
                .resolveActivity(activity.getPackageManager()) != null) {
          return name;
        }
      }
      return null;
    }
  }
}
