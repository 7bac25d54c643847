// Stand-in for the support library's LocalBroadcastManager: broadcasts that stay inside the app,
// matched against the registered IntentFilters and delivered on the main looper.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public final class LocalBroadcastManager {
    private static final Object lock = new Object();
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<Registration> registrations = new ArrayList<>();

    /** One filter of one receiver; unregistered is set so a delivery already posted is dropped. */
    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        volatile boolean unregistered;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * One instance per application context. A different application context (a new application,
     * as each Robolectric test has) gets a fresh instance, so no receiver outlives its application.
     */
    public static LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        synchronized (lock) {
            // Unlike the real class, which keeps its first instance for the life of the process,
            // this stub replaces the instance, and drops every receiver, when another application
            // context asks.
            if (instance == null || instance.appContext != appContext) {
                instance = new LocalBroadcastManager(appContext);
            }
            return instance;
        }
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                Registration registration = registrations.get(i);
                if (registration.receiver == receiver) {
                    registration.unregistered = true;
                    registrations.remove(i);
                }
            }
        }
    }

    /**
     * Returns whether any receiver matched. Matching happens now, delivery later on the main
     * looper, so senders on worker threads are fine and receivers always run on the main thread.
     */
    public boolean sendBroadcast(final Intent intent) {
        String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        ArrayList<Registration> matched = new ArrayList<>();
        synchronized (registrations) {
            for (Registration registration : registrations) {
                int match = registration.filter.match(intent.getAction(), type, intent.getScheme(),
                        intent.getData(), intent.getCategories(), "LocalBroadcastManager");
                if (match >= 0) {
                    matched.add(registration);
                }
            }
        }
        for (final Registration registration : matched) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // a receiver unregistered after the send but before delivery gets nothing
                    if (!registration.unregistered) {
                        registration.receiver.onReceive(appContext, intent);
                    }
                }
            });
        }
        return !matched.isEmpty();
    }
}
