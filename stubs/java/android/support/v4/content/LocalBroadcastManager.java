// Stands in for the Android support library's LocalBroadcastManager (not available here): in-process
// broadcasts matched with the framework's IntentFilter and delivered on the main looper.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {

    private static final Object LOCK = new Object();
    private static LocalBroadcastManager instance;

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        boolean dead;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private final Context appContext;
    private final Handler mainHandler;
    private final List<Registration> registrations = new ArrayList<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /** One instance per application context; a new application context gets a new instance. */
    public static LocalBroadcastManager getInstance(Context context) {
        synchronized (LOCK) {
            Context app = context.getApplicationContext();
            // The support library keeps its first instance for the whole process; this stub makes
            // a new one, without earlier registrations, when the application context changes.
            if (instance == null || instance.appContext != app) {
                instance = new LocalBroadcastManager(app);
            }
            return instance;
        }
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    /** Removes every registration of the receiver; broadcasts already queued for it are dropped. */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                Registration r = registrations.get(i);
                if (r.receiver == receiver) {
                    r.dead = true;
                    registrations.remove(i);
                }
            }
        }
    }

    /** Queues the intent for every receiver whose filter matches it; returns whether any matched. */
    public boolean sendBroadcast(final Intent intent) {
        final List<Registration> targets = new ArrayList<>();
        final List<BroadcastReceiver> matched = new ArrayList<>();
        synchronized (registrations) {
            String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
            for (Registration r : registrations) {
                // A receiver registered with several matching filters gets the intent once.
                if (!matched.contains(r.receiver) && r.filter.match(intent.getAction(), type, intent.getScheme(),
                        intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    targets.add(r);
                    matched.add(r.receiver);
                }
            }
        }
        if (targets.isEmpty()) {
            return false;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Registration r : targets) {
                    boolean dead;
                    synchronized (registrations) {
                        dead = r.dead;
                    }
                    if (!dead) {
                        r.receiver.onReceive(appContext, intent);
                    }
                }
            }
        });
        return true;
    }
}
