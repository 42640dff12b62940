/*
 * Holds the app's foreground state and current screen. A LifecycleTracker registered on the
 * Application updates them from activity and component callbacks. They are read back as the
 * previous state's code and as page data.
 */
package io.jalvato.statistics.page;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import io.jalvato.internal.networking.Param;
import io.jalvato.statistics.Tracker;

/**
 * Keeps the app's active state and its current page, as the LifecycleTracker that it registers
 * on the Application reports them.
 */
public class PageTracker {
    static class PageInfo {
        final String componentName;

        PageInfo(String componentName) {
            this.componentName = componentName;
        }
    }

    /**
     * Starts with a null name, so page data taken before any activity is recorded has no
     * componentName key.
     */
    volatile PageInfo currentPageInfo = new PageInfo(null);
    private volatile AppActiveState currentState = AppActiveState.OFF;
    private volatile AppActiveState previousState = AppActiveState.OFF;

    public PageTracker(Context context, Tracker tracker) {
        Application application = (Application) context.getApplicationContext();
        LifecycleTracker lifecycleTracker = new LifecycleTracker(this, tracker);
        application.registerActivityLifecycleCallbacks(lifecycleTracker);
        application.registerComponentCallbacks(lifecycleTracker);
    }

    /**
     * Synchronized so the previous and current states move together when two callbacks race.
     */
    synchronized void setCurrentState(AppActiveState state) {
        previousState = currentState;
        currentState = state;
    }

    void setCurrentPage(Activity activity) {
        // The page is named by the activity's fully qualified class name.
        currentPageInfo = new PageInfo(activity.getClass().getName());
    }

    /**
     * The int code of the state that the current one replaced.
     */
    public int getPreviousState() {
        return previousState.state;
    }

    public Param getCurrentPageData() {
        return new Param().put("componentName", currentPageInfo.componentName);
    }
}
