package com.mivorio.dev545270.app764475;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import podcasthost.PodcastHost;

/**
 * The services the screens bind and start, one instance per service class as the platform keeps
 * them, and the screens' steps the tests share. Starts the podcast host before each test and
 * destroys the services after it.
 */
class AppServices extends ExternalResource {
  /**
   * Package prefix of the app's actions. bind appends names such as audio.action.START to it.
   */
  static final String P = "com.mivorio.dev545270.app764475.";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Keyed by class name, so the service that a started intent names can be found in runUntil.
   */
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  private final long timeout;
  private final long step;

  /** runUntil fails after timeout ms; each pass moves the main looper's clock on by step ms. */
  AppServices(long timeout, long step) {
    this.timeout = timeout;
    this.step = step;
  }

  @Override
  protected void before() throws Throwable {
    PodcastHost.start();
  }

  @Override
  protected void after() {
    // Also destroys the services that runUntil created for started intents.
    for (ServiceController<? extends Service> controller : services.values()) {
      controller.destroy();
    }
  }

  /** Creates the service's one running instance. */
  <T extends Service> T create(Class<T> type) {
    ServiceController<T> controller = Robolectric.buildService(type).create();
    // A second create of the same class replaces the earlier entry.
    services.put(type.getName(), controller);
    return controller.get();
  }

  /**
   * Creates the service and hands its binder to every bindService with these actions, and with
   * byDefault to every other bindService too.
   */
  <T extends Service> T bind(Class<T> type, boolean byDefault, String... actions) {
    T service = create(type);
    ComponentName name = new ComponentName(app, type);
    // The binder is taken once and handed to every matching bind, so all screens share this one
    // instance.
    IBinder binder = service.onBind(new Intent());
    for (String action : actions) {
      // Only intents with this action and this component match. Any other bind falls to the
      // default binding, if there is one.
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
          new Intent(P + action, null, app, type), name, binder);
    }
    if (byDefault) {
      shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
    }
    return service;
  }

  @SuppressWarnings("unchecked")
  <T extends Service> T get(Class<T> type) {
    // Fails with a NullPointerException when the class was never created or has been destroyed.
    return (T) services.get(type.getName()).get();
  }

  void destroy(Class<? extends Service> type) {
    // The entry is removed, so a later start in runUntil creates a new instance.
    services.remove(type.getName()).destroy();
  }

  /**
   * Runs the main looper and every service the app started (one instance per service, as the
   * platform does) until the condition holds; downloads run on the services' own threads.
   */
  void runUntil(BooleanSupplier condition) {
    // The deadline is in wall-clock time, because downloads run on real threads that the looper
    // clock does not drive.
    long deadline = System.currentTimeMillis() + timeout;
    while (true) {
      // Moves the looper clock by step ms so delayed posts become due. With step 0, only tasks
      // that are already due run.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
      Intent started;
      // Delivers every started intent in order. A service is created on its first start, as the
      // platform does.
      while ((started = shadowOf(app).getNextStartedService()) != null) {
        String name = started.getComponent().getClassName();
        if (!services.containsKey(name)) {
          try {
            create(Class.forName(name).asSubclass(Service.class));
          } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
          }
        }
        // The start id passed is the number of known services, not a count kept per service.
        services.get(name).get().onStartCommand(started, 0, services.size());
        // Runs what onStartCommand posted before the next intent is delivered.
        shadowOf(Looper.getMainLooper()).idle();
      }
      // Checked after the started services have run, so state they set is seen in the same pass.
      if (condition.getAsBoolean()) {
        return;
      }
      // The test fails only after a check that came past the deadline has also failed.
      if (System.currentTimeMillis() > deadline) {
        fail("timed out");
      }
      try {
        // Gives the service threads real time to progress between passes.
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Taps the row with that title in the home screen's list; the intent it starts. */
  static Intent fromHome(int title) {
    // Each call sets up a new home screen.
    Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
    ListView list = home.findViewById(R.id.activity_000_list);
    // Every row with that title is clicked. The intent returned is the first one started, or null
    // when no row matched.
    for (int i = 0; i < list.getCount(); i++) {
      if (home.getString(title).equals(list.getItemAtPosition(i).toString())) {
        shadowOf(list).performItemClick(i);
      }
    }
    return shadowOf(home).getNextStartedActivity();
  }

  static View row(Activity screen, int position) {
    // The position counts laid-out child views, not adapter positions, so only rows on screen can
    // be reached.
    return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
  }

  /** The texts of the list's rows: title, date and status, with the separator between them. */
  static List<String> rows(Activity screen, String separator) {
    RecyclerView recycler = screen.findViewById(R.id.recycler);
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < recycler.getChildCount(); i++) {
      View row = recycler.getChildAt(i);
      rows.add(text(row, R.id.title_text) + separator + text(row, R.id.date_text) + separator
          + text(row, R.id.status_text));
    }
    return rows;
  }

  /** The view's text, empty when it is not shown. */
  static String text(View root, int id) {
    TextView view = root.findViewById(id);
    // Invisible and gone views both give empty text.
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
  }

  static String text(Activity screen, int id) {
    return text(screen.getWindow().getDecorView(), id);
  }

  /** The context menu item titled so, as a long press on the view builds it; null if absent. */
  static MenuItem contextItem(View view, int title) {
    // Fills a menu the way a long press would, without showing it.
    ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
    view.createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      // Titles are compared as strings, because resource ids are not kept on the items.
      if (menu.getItem(i).getTitle().toString().equals(view.getContext().getString(title))) {
        return menu.getItem(i);
      }
    }
    return null;
  }

  /** Streams the list screen's first row and pauses it at 1.5 s. */
  void streamFirstRowAndPauseAtOneAndAHalfSeconds(Activity list) {
    AudioService audio = get(AudioService.class);
    choose(list, row(list, 0), R.string.audio_context_menu_stream);
    runUntil(() -> audio.isPlaying());
    // Pause is sent as a started intent. runUntil delivers it to the running instance.
    list.startService(new Intent(audio.getPauseAction(), null, list, AudioService.class));
    runUntil(() -> audio.isPaused());
    // Seeking while paused keeps the position at 1500 for the check below.
    audio.seekTo(1500);
    runUntil(() -> audio.getCurrentPosition() == 1500);
  }

  /** Taps the list screen's repeat indicator three times: repeat one track, all tracks, then off. */
  static void tapRepeatThrice(Activity screen) {
    // A new view that carries only the indicator's id. The screen must be the click listener, or
    // the cast fails.
    View repeat = new View(screen);
    repeat.setId(R.id.indicator_repeat);
    // The order matters: each tap moves repeat on by one mode, and the toast is checked after each
    // tap.
    for (int message : new int[] {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off}) {
      ((View.OnClickListener) screen).onClick(repeat);
      assertEquals(screen.getString(message), ShadowToast.getTextOfLatestToast());
    }
  }

  /** Long-presses the view and picks the entry with that title from its context menu. */
  static boolean choose(Activity screen, View view, int title) {
    MenuItem item = contextItem(view, title);
    // The assertion message names the missing title.
    assertNotNull("no " + screen.getString(title) + " in the menu", item);
    return screen.onContextItemSelected(item);
  }
}
