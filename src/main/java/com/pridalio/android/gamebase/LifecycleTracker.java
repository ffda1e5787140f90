package com.pridalio.android.gamebase;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.pridalio.android.gamebase.base.lifecycle.AppStateListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Tells its listeners when the app goes to the background (no started activity left) and comes
 * back. It is set up while an activity already runs, so it starts in the foreground.
 */
final class LifecycleTracker implements Application.ActivityLifecycleCallbacks {
    private static final LifecycleTracker INSTANCE = new LifecycleTracker();

    private final Set<AppStateListener> listeners = new CopyOnWriteArraySet<>();
    private Application application;
    /** Started activities; the app is in the foreground while this is above 0. */
    private int started = 1;

    private LifecycleTracker() {
    }

    static LifecycleTracker getInstance() {
        return INSTANCE;
    }

    synchronized void initialize(Application application) {
        if (this.application != application) {
            if (this.application != null) {
                this.application.unregisterActivityLifecycleCallbacks(this);
            }
            this.application = application;
            started = 1;
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    void addListener(AppStateListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (started++ == 0) {
            for (AppStateListener listener : listeners) {
                listener.onForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (started > 0 && --started == 0) {
            for (AppStateListener listener : listeners) {
                listener.onBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
