/*
 * Settings screen that hosts PodcastPreferencesFragment under a toolbar used as the action bar,
 * where the Up button closes the activity. It also reads the default play mode from the default
 * shared preferences, starts an analytics session and records the screen in onStart, and ends them
 * in onStop.
 */
package com.mivorio.dev545270.app764475;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

  protected Toolbar toolbar;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.podcast_preferences_layout);
    // The fragment is put in the content container on every onCreate, including after the activity
    // is recreated.
    getSupportFragmentManager()
        .beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
        .commit();

    toolbar = findViewById(R.id.toolbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);
    }
    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayShowCustomEnabled(false);
      actionBar.setDisplayUseLogoEnabled(false);
      actionBar.setDisplayShowTitleEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
      actionBar.setTitle(R.string.options_menu_preferences);
    }
  }

  /**
   * Returns STREAM when the key is not set; a stored value must be a PlayMode name, or valueOf
   * throws IllegalArgumentException.
   */
  public static PlayMode getDefaultPlayMode(final Context context) {
    PlayMode mode = PlayMode.STREAM;
    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    if (sp != null) {
      mode = PlayMode.valueOf(
          sp.getString("DEFAULT_PLAY_MODE",
              PlayMode.STREAM.name()));
    }
    return mode;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // Up finishes this activity, returning to whatever screen started it.
      this.finish();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStart() {
    super.onStart();
    Analytics.startSession(this);
    // The screen is recorded each time the activity becomes visible again, not only on first
    // creation.
    Analytics.trackScreen(this, "Podcast Settings");
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Ads are paused and the analytics session ends in onStop, matching startSession in onStart.
    AdManager.pause(this);
    Analytics.stopSession(this);
  }
}
