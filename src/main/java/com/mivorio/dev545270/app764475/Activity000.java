/*
 * Builds the home list from the class names in the activity_000_screens array, showing each
 * screen's manifest label and starting the screen whose row is tapped. A name the package manager
 * cannot resolve is shown as the raw class name instead of a label.
 */
package com.mivorio.dev545270.app764475;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the top-level screens by title and opens the one tapped.
 */
public class Activity000 extends Activity {

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_000);
    setActionBar(findViewById(R.id.activity_000_toolbar));

    // The array order sets both the row order and the class started on a tap, so rows and screens
    // stay in step.
    final String[] screens = getResources().getStringArray(R.array.activity_000_screens);
    final CharSequence[] titles = new CharSequence[screens.length];
    for (int i = 0; i < screens.length; i++) {
      try {
        titles[i] = getPackageManager()
            .getActivityInfo(new ComponentName(this, screens[i]), 0).loadLabel(getPackageManager());
      } catch (PackageManager.NameNotFoundException e) {
        titles[i] = screens[i];
      }
    }
    final ListView list = findViewById(R.id.activity_000_list);
    list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the same screens array the titles came from; for example, tapping
        // row 2 starts screens[2].
        startActivity(new Intent().setClassName(Activity000.this, screens[position]));
      }
    });
  }
}
