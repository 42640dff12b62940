/*
 * Drives a Robolectric activity through its lifecycle and trims the application's memory, then
 * checks which page and state events the SDK sends. Hiding sends a background event, destroying
 * the root activity sends a shutdown event, and a rotation sends no shutdown.
 */
package io.jalvato.statistics.page;

import static io.jalvato.TestSupport.awaitEvents;
import static io.jalvato.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import io.jalvato.JalvaTo;
import io.jalvato.TestSupport;
import io.jalvato.statistics.goals.AddToCartGoalBuilder;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.EventServer;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTrackingTest {
    /**
     * An empty activity whose class name becomes the expected page name.
     */
    public static class PageActivity extends Activity {
    }

    private EventServer server;
    private Application application;

    @Before
    public void setUp() throws IOException {
        server = new EventServer();
        TestSupport.start(server);
        application = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void eventsCarryTheResumedActivityAsPage() throws Exception {
        // setup takes the activity through create, start and resume, so it is the current page
        // before the goal is sent.
        Robolectric.buildActivity(PageActivity.class).setup();
        JalvaTo.getTracker().send(new AddToCartGoalBuilder().build());

        JSONObject eventData = awaitEvents(server, 1).get(0).body.getJSONObject("eventData");
        assertEquals(PageActivity.class.getName(), eventData.getJSONObject("page").getString("componentName"));
        // The goal data carries the page and exActiveStatus, which here is OFF's code.
        assertEquals(AppActiveState.OFF.state, eventData.getInt("exActiveStatus"));
    }

    @Test
    public void hiddenAppSendsOneBackgroundEventWithoutTheBatch() throws Exception {
        Robolectric.buildActivity(PageActivity.class).setup();
        long hidden = System.currentTimeMillis();
        // TRIM_MEMORY_UI_HIDDEN is the signal that the app's UI went into the background.
        application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);

        List<EventServer.Event> events = awaitEvents(server, 1);
        long waited = System.currentTimeMillis() - hidden;
        // The background event arrives between about 2 and 4.5 seconds after hiding, sooner than
        // the five-second goal batch.
        assertTrue(waited >= 1900 && waited < 4500);
        assertEquals("/api/v2/apps/demo/events/mobile-app/9269", events.get(0).path);
        // Unlike the goal in the first test, the background event reports ACTIVE's code as
        // exActiveStatus.
        assertEquals(AppActiveState.ACTIVE.state, events.get(0).body.getJSONObject("eventData").getInt("exActiveStatus"));

        // Hiding again without coming back must not send a second background event within three
        // seconds.
        application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        idle(3000);
        assertEquals(1, server.events().size());
    }

    @Test
    public void rootActivityDestroyedSendsShutdownInsteadOfBackground() {
        ActivityController<PageActivity> controller = Robolectric.buildActivity(PageActivity.class).setup();
        application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // Destroying the root activity right after hiding leads to a single shutdown event,
        // category 9260, instead of a background event.
        controller.pause().stop().destroy();

        List<EventServer.Event> events = awaitEvents(server, 1);
        // The extra half second shows that no background event follows the shutdown.
        idle(500);
        assertEquals(1, server.events().size());
        assertEquals("/api/v2/apps/demo/events/mobile-app/9260", events.get(0).path);
    }

    @Test
    public void rotatedRootActivityIsNoShutdown() throws Exception {
        ActivityController<PageActivity> controller = Robolectric.buildActivity(PageActivity.class).setup();
        Configuration rotated = new Configuration(application.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A configuration change destroys and recreates the root activity, and that must not count
        // as a shutdown.
        controller.configurationChange(rotated);
        application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);

        List<EventServer.Event> events = awaitEvents(server, 1);
        // After the rotation, hiding still yields a background event.
        assertEquals("/api/v2/apps/demo/events/mobile-app/9269", events.get(0).path);
        assertEquals(AppActiveState.ACTIVE.state, events.get(0).body.getJSONObject("eventData").getInt("exActiveStatus"));
    }
}
