/*
 * Tracks the app's live activities in one static list guarded by its own lock. Activities join
 * through addActivity and leave when the lifecycle callback reports them destroyed.
 * finishSingleActivityByClass and exit take their targets out of the list under the lock, then
 * call finish on them outside it, skipping any already finishing. finishActivity and closeActivity
 * simply forward to the by-class finish.
 */
package com.brareto.calligraphy.activitys;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: keeps the stack of live activities so that they can be finished by class or all at once.
 */
public class MyApplication extends Application {

    /**
     * Set in onCreate, so getInstance returns null until the application object has been created.
     */
    private static MyApplication instance;
    /**
     * Static and shared by every caller; each read or change goes through
     * synchronized(activities).
     */
    private static final List<Activity> activities = new ArrayList<>();

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Only destruction is acted on; the other callbacks are left empty.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Keeps destroyed activities out of the list; remove does nothing if the activity
                // was never added or a finish method already took it out.
                synchronized (activities) {
                    activities.remove(activity);
                }
            }
        });
    }

    /** Adds an activity to the stack (BaseActivity.onCreate); it leaves it when destroyed. */
    public void addActivity(Activity activity) {
        synchronized (activities) {
            // The contains check keeps an activity from being listed twice, so one remove clears
            // it.
            if (!activities.contains(activity)) {
                activities.add(activity);
            }
        }
    }

    /** Finishes every live activity of the given class. */
    public static void finishSingleActivityByClass(Class<?> cls) {
        List<Activity> matching = new ArrayList<>();
        synchronized (activities) {
            for (Activity a : activities) {
                // Exact class match: a subclass of cls is not finished.
                if (a.getClass().equals(cls)) {
                    matching.add(a);
                }
            }
            // Matches leave the list inside the lock, and finish runs after the lock is released,
            // so the lock is not held during the finish calls.
            activities.removeAll(matching);
        }
        for (Activity a : matching) {
            // An activity already finishing is skipped rather than finished again.
            if (!a.isFinishing()) {
                a.finish();
            }
        }
    }

    public static void finishActivity(Class<?> cls) {
        finishSingleActivityByClass(cls);
    }

    public static void closeActivity(Class<?> cls) {
        finishSingleActivityByClass(cls);
    }

    /** Finishes every activity in the stack (the app closes with its last screen). */
    public static void exit() {
        List<Activity> all;
        synchronized (activities) {
            // Copying and clearing happen in one locked step, so the loop below walks a private
            // copy that later removals by onActivityDestroyed cannot disturb.
            all = new ArrayList<>(activities);
            activities.clear();
        }
        for (Activity a : all) {
            if (!a.isFinishing()) {
                a.finish();
            }
        }
    }
}
