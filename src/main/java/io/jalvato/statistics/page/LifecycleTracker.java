/*
 * Turns Android activity and memory callbacks into app state changes on the shared page tracker
 * and into events sent through the tracker. Resuming an activity marks the app active and records
 * the page. Hiding the UI schedules a delayed check that sends a background event only if the app
 * has not returned to the foreground and no shutdown has happened. Destroying the current root
 * activity marks the app off, sends a shutdown event and sets a flag that makes the next delayed
 * check skip itself. Both volatile flags are read by that delayed task.
 */
package io.jalvato.statistics.page;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

import io.jalvato.internal.log.Logger;
import io.jalvato.internal.tasks.JalvaToExecutor;
import io.jalvato.statistics.Tracker;
import io.jalvato.statistics.events.AppShutdownEvent;
import io.jalvato.statistics.events.BackgroundEvent;

/**
 * Lifecycle tracker to recognize 'appActive' and 'appInactive' events.
 */
@SuppressLint("NewApi")
class LifecycleTracker implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    /**
     * Set on the first resume after the UI was hidden and cleared when it is hidden again; the
     * delayed background check reads it.
     */
    private volatile boolean isInForeground = false;
    private PageTracker pageTracker;
    private Tracker tracker;
    /**
     * Set by a shutdown and consumed, then reset to false, by the next delayed background check,
     * which then sends nothing.
     */
    private volatile boolean isBackgroundEventCancelled = false;

    LifecycleTracker(PageTracker pageTracker, Tracker tracker) {
        this.pageTracker = pageTracker;
        this.tracker = tracker;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {}

    @Override
    public void onLowMemory() {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {
        // The first resume after hiding always records the page, even when it is the same activity
        // as before.
        if (!isInForeground) {
            isInForeground = true;
            Logger.d("App is on foreground.");
        } else if (activity.getClass().getName().equals(pageTracker.currentPageInfo.componentName)) { // If activity is same with current, just return
            return;
        }
        // Reached on a foreground transition or when a different activity resumes, such as moving
        // from one screen to another.
        pageTracker.setCurrentState(AppActiveState.ACTIVE);
        pageTracker.setCurrentPage(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {
        String destroyedActivityName = activity.getClass().getName();
        String currentActivityName = pageTracker.currentPageInfo.componentName;

        // A shutdown counts only when the destroyed activity is both the task root and the current
        // page and is not being recreated for a configuration change. Destroying any other
        // activity does nothing here.
        if (activity.isTaskRoot() && !activity.isChangingConfigurations() && destroyedActivityName.equals(currentActivityName)) {
            Logger.d("App is shutting down.");
            // If no background check is pending, the flag stays set and suppresses the next one
            // that runs.
            isBackgroundEventCancelled = true;
            pageTracker.setCurrentState(AppActiveState.OFF);
            tracker.send(new AppShutdownEvent());
        }
    }

    @Override
    public void onTrimMemory(final int level) {
        // Repeated UI-hidden calls while already in the background are ignored, so one check is
        // scheduled for each hide.
        if (level == TRIM_MEMORY_UI_HIDDEN && isInForeground) {
            isInForeground = false;

            // The delay lets a quick return to the foreground set isInForeground again before the
            // check runs.
            JalvaToExecutor.runAfterTime(2, new Runnable() {
                @Override
                public void run() {
                    if (isBackgroundEventCancelled) {
                        isBackgroundEventCancelled = false;
                        return;
                    }
                    // The app came back to the foreground within the delay.
                    if (isInForeground) return;
                    pageTracker.setCurrentState(AppActiveState.INACTIVE);
                    tracker.send(new BackgroundEvent());
                }
            });
            Logger.d("App is on background.");
        }
    }
}
