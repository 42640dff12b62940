/*
 * End-to-end tests of the Tracker against a local EventServer. They cover batched goals, the event
 * body layout, user and location data, deep link intents, and direct calls that hand back the
 * server's resource.
 */
package io.jalvato;

import static io.jalvato.TestSupport.await;
import static io.jalvato.TestSupport.awaitEvents;
import static io.jalvato.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import io.jalvato.statistics.Tracker;
import io.jalvato.statistics.goals.AddToCartGoalBuilder;
import io.jalvato.statistics.goals.SignUpGoalBuilder;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.EventServer;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
    private EventServer server;

    @Before
    public void setUp() throws IOException {
        server = new EventServer();
        // Each test starts the SDK anew so the tracker and the device snapshot belong to this
        // test's server.
        TestSupport.start(server);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void goalsSentInOneBatchReachTheServerAfterTheBatch() throws Exception {
        long sent = System.currentTimeMillis();
        JalvaTo.getTracker().send(new AddToCartGoalBuilder().build());
        JalvaTo.getTracker().send(new AddToCartGoalBuilder().build());

        List<EventServer.Event> events = awaitEvents(server, 2);
        // Both goals arrive only after about five seconds, so sending queues them into one delayed
        // batch rather than posting each at once.
        assertTrue(System.currentTimeMillis() - sent >= 4900);
        assertEquals(2, events.size());
        EventServer.Event event = events.get(0);
        // Event paths are built from the app id and the event category, here demo and 9360 for a
        // goal.
        assertEquals("/api/v2/apps/demo/events/mobile-app/9360", event.path);
        JSONObject body = event.body;
        assertTrue(body.getLong("eventTimestamp") >= sent);
        assertEquals("M_A_v1.0.0-beta4", body.getString("sdkVersion"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(),
                body.getJSONObject("app").getString("packageName"));
        JSONObject device = body.getJSONObject("device");
        for (String key : new String[] {"locale", "timezone", "deviceUUID", "screen", "network"})
            assertTrue(key, device.has(key));
        // Without page tracking enabled the device is reported with limitAppTracking true, and a
        // goal without user data sends no user object.
        assertTrue(device.getBoolean("limitAppTracking"));
        assertFalse(body.has("user"));
        JSONObject goal = body.getJSONObject("eventData").getJSONObject("goal");
        assertEquals("jalvato.product", goal.getString("category"));
        assertEquals("addedToCart", goal.getString("action"));
    }

    @Test
    public void signUpGoalCarriesUserLocationAndTracking() throws Exception {
        Tracker tracker = JalvaTo.getTracker();
        Location location = new Location("gps");
        location.setLatitude(52.5);
        location.setLongitude(13.4);
        // Location and page tracking are set before sending so both show up in this event's body.
        tracker.setLocationData(location);
        tracker.setPageTrackingEnabled(true);
        tracker.send(new SignUpGoalBuilder().setUserId("u-1").setUserEmail("u1@example.com").build());

        JSONObject body = awaitEvents(server, 1).get(0).body;
        JSONObject user = body.getJSONObject("user");
        assertEquals("u-1", user.getString("externalUserID"));
        assertEquals("u1@example.com", user.getString("externalUserEmail"));
        JSONObject device = body.getJSONObject("device");
        assertEquals(52.5, device.getJSONObject("location").getDouble("latitude"), 0);
        // With page tracking enabled, limitAppTracking is expected to be false.
        assertFalse(device.getBoolean("limitAppTracking"));
        assertEquals("signup", body.getJSONObject("eventData").getJSONObject("goal").getString("action"));
    }

    @Test
    public void onlyViewIntentsWithDataSendDeepLinks() throws Exception {
        Tracker tracker = JalvaTo.getTracker();
        // A MAIN intent, even with data, must send nothing; only the VIEW intent yields a 9161
        // event.
        tracker.onNewIntent(new Intent(Intent.ACTION_MAIN, Uri.parse("myapp://home")));
        tracker.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://product/42")));

        List<EventServer.Event> events = awaitEvents(server, 1);
        // Idling another second lets any second deep link event arrive, so a count of one shows
        // the MAIN intent was ignored.
        idle(1000);
        assertEquals(1, server.events().size());
        assertEquals("/api/v2/apps/demo/events/mobile-app/9161", events.get(0).path);
        assertEquals("myapp://product/42", events.get(0).body.getJSONObject("eventData").getString("deeplink"));
    }

    @Test
    public void callHandsBackTheResourceAndNothingWhenUnreachable() throws Exception {
        List<JSONObject> resources = new CopyOnWriteArrayList<>();
        // On success, call hands the server's resource object to the callback; this server's
        // resource has id 1.
        JalvaTo.getTracker().call(new AddToCartGoalBuilder().build(), resources::add);
        await(() -> !resources.isEmpty(), 5000);
        assertEquals(1, resources.get(0).getInt("id"));

        int closedPort;
        // Binding port zero and then closing the socket leaves a local port with nothing
        // listening, so the next call fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Constants.setHost("http://127.0.0.1:" + closedPort);
        JalvaTo.getTracker().call(new AddToCartGoalBuilder().build(), resources::add);
        // After the failed connection the callback is never invoked, so the list keeps its single
        // resource.
        idle(1500);
        assertEquals(1, resources.size());
    }
}
