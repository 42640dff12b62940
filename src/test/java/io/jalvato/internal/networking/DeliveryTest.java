/*
 * Tests how requests are delivered when the network or server fails. A scripted client injects
 * error statuses before passing requests through, and the queue kept in the ab_session preferences
 * shows which requests wait for a retry. The tests cover backoff timing, resending stored requests
 * with the next one, dropping bad requests and too-old entries, waiting for connectivity, and
 * falling back to the secondary endpoint.
 */
package io.jalvato.internal.networking;

import static io.jalvato.TestSupport.await;
import static io.jalvato.TestSupport.awaitEvents;
import static io.jalvato.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import io.jalvato.JalvaTo;
import io.jalvato.TestSupport;
import io.jalvato.statistics.events.BackgroundEvent;
import io.jalvato.statistics.goals.AddToCartGoalBuilder;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.EventServer;

@RunWith(RobolectricTestRunner.class)
public class DeliveryTest {
    private static final String EVENTS = "/api/v2/apps/demo/events/mobile-app/";

    /**
     * Answers the scripted statuses first, then passes requests on to the server.
     */
    static class ScriptedHttpClient extends ABHttpClient {
        /**
         * Statuses are used one per request from the front; once the queue is empty, each request
         * goes to the real client.
         */
        final Queue<Integer> statuses;
        final List<String> urls = new CopyOnWriteArrayList<>();
        final List<String> bodies = new CopyOnWriteArrayList<>();
        /**
         * Send times let tests measure the gap between a failure and its retry.
         */
        final List<Long> times = new CopyOnWriteArrayList<>();

        ScriptedHttpClient(Integer... statuses) {
            this.statuses = new ConcurrentLinkedQueue<>(Arrays.asList(statuses));
        }

        @Override
        public ABResponse call(ABRequest request) throws IOException {
            urls.add(request.getUrl());
            bodies.add(request.getParam());
            times.add(System.currentTimeMillis());
            Integer status = statuses.poll();
            // A scripted reply always carries a resource with id 99, whatever its status.
            return status == null ? super.call(request) : new ABResponse(status, "{\"resource\": {\"id\": 99}}");
        }
    }

    private EventServer server;
    private Application application;

    @Before
    public void setUp() throws IOException {
        server = new EventServer();
        application = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // The HTTP client is static, and restoring a plain one keeps the scripted client from
        // leaking into later tests.
        ABRequest.setHttpClient(new ABHttpClient());
        server.close();
    }

    private JSONArray storedQueue() {
        try {
            // A missing queue key reads as an empty array.
            return new JSONArray(application.getSharedPreferences("ab_session", Context.MODE_PRIVATE).getString("queue", "[]"));
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    @Test
    public void serverErrorIsStoredAndRetriedAfterOneThenTwoSeconds() throws Exception {
        TestSupport.start(server);
        // Two scripted failures, then the real server: three sends in all.
        ScriptedHttpClient client = new ScriptedHttpClient(503, 500);
        ABRequest.setHttpClient(client);
        JalvaTo.getTracker().send(new BackgroundEvent());

        await(() -> storedQueue().length() == 1, 5000);
        JSONObject stored = storedQueue().getJSONObject(0);
        assertEquals(EVENTS + "9269", stored.getString("requestEndpoint"));
        // After the first failure the request is stored with a retry delay of 1 second.
        assertEquals(1, stored.getInt("retryDelay"));

        awaitEvents(server, 1);
        assertEquals(3, client.times.size());
        // Retries wait 1 second, then 2, so the delay doubles after each failure.
        assertTrue(client.times.get(1) - client.times.get(0) >= 990);
        assertTrue(client.times.get(2) - client.times.get(1) >= 1990);
        await(() -> storedQueue().length() == 0, 2000);
    }

    @Test
    public void failedRequestSentAgainWithTheNextRequestIsNotResentByItsDelayedRetry() {
        TestSupport.start(server);
        ScriptedHttpClient client = new ScriptedHttpClient(503);
        ABRequest.setHttpClient(client);
        JalvaTo.getTracker().send(new BackgroundEvent());
        await(() -> storedQueue().length() == 1, 5000);

        // The second send carries the stored request along, so both events arrive. Idling two
        // seconds more shows that the scheduled retry then finds nothing left to send.
        JalvaTo.getTracker().send(new BackgroundEvent());
        awaitEvents(server, 2);
        idle(2000);
        assertEquals(2, server.events().size());
        assertEquals(0, storedQueue().length());
    }

    @Test
    public void badRequestIsNeverRetried() {
        TestSupport.start(server);
        ScriptedHttpClient client = new ScriptedHttpClient(400);
        ABRequest.setHttpClient(client);
        JalvaTo.getTracker().send(new BackgroundEvent());

        // A 400 is sent once and never stored, unlike the 503 above.
        await(() -> client.times.size() == 1, 5000);
        // Two idle seconds outlast the first retry delay, so a retry would have shown up as a
        // second send.
        idle(2000);
        assertEquals(1, client.times.size());
        assertEquals(0, storedQueue().length());
    }

    @Test
    public void storedQueueIsSentWithTheNextStartsFirstRequest() throws Exception {
        ABRequest kept = new ABRequest("POST", EVENTS + "1");
        // retryDelay is set directly on the stored requests: the entry with 2 is sent, while the
        // one with 2048 is not sent and leaves the queue.
        kept.retryDelay = 2;
        ABRequest expired = new ABRequest("POST", EVENTS + "2");
        expired.retryDelay = 2048;
        // Writing the queue before start makes it the state left behind by a previous run.
        application.getSharedPreferences("ab_session", Context.MODE_PRIVATE).edit()
                .putString("queue", new JSONArray().put(kept.toJson()).put(expired.toJson()).toString()).commit();

        TestSupport.start(server);
        // The stored queue goes out with this first request of the new start.
        JalvaTo.getTracker().send(new BackgroundEvent());

        awaitEvents(server, 2);
        // The extra second lets any send of the expired entry arrive before the events are
        // counted.
        idle(1000);
        List<EventServer.Event> events = server.events();
        assertEquals(2, events.size());
        assertTrue(events.stream().anyMatch(event -> event.path.equals(EVENTS + "1")));
        assertTrue(events.stream().anyMatch(event -> event.path.equals(EVENTS + "9269")));
        assertEquals(0, storedQueue().length());
    }

    @Test
    public void requestWithoutNetworkWaitsForTheReconnection() throws Exception {
        TestSupport.start(server);
        ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the tracker store the request instead of sending it.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        JalvaTo.getTracker().send(new BackgroundEvent());

        await(() -> storedQueue().length() == 1, 5000);
        // Half a second of idling shows that nothing reaches the server while offline.
        idle(500);
        assertEquals(0, server.events().size());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The queued request is expected to go out once the connectivity broadcast follows the
        // restored network.
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(EVENTS + "9269", awaitEvents(server, 1).get(0).path);
        await(() -> storedQueue().length() == 0, 2000);
    }

    @Test
    public void callGoesToTheSecondaryEndpointOnServerErrorButNotOnUnauthorized() throws Exception {
        TestSupport.start(server);
        // 503 on the primary endpoint, then 200 from the secondary one.
        ScriptedHttpClient client = new ScriptedHttpClient(503, 200);
        ABRequest.setHttpClient(client);
        List<JSONObject> resources = new CopyOnWriteArrayList<>();
        JalvaTo.getTracker().call(new AddToCartGoalBuilder().build(), resources::add);

        await(() -> !resources.isEmpty(), 5000);
        assertEquals(99, resources.get(0).getInt("id"));
        // The second request goes to the secondary endpoint, and its body wraps the original
        // method, full endpoint and request body.
        assertEquals("https://secondary.jalvato.io/sqs/jalvato-mobile-events", client.urls.get(1));
        JSONObject forwarded = new JSONObject(client.bodies.get(1));
        assertEquals("POST", forwarded.getString("requestMethod"));
        assertEquals(server.url() + EVENTS + "9360", forwarded.getString("requestEndpoint"));
        assertEquals("addedToCart", forwarded.getJSONObject("requestBody")
                .getJSONObject("eventData").getJSONObject("goal").getString("action"));

        // A 401 is answered once, with no fallback and no callback.
        ScriptedHttpClient unauthorized = new ScriptedHttpClient(401);
        ABRequest.setHttpClient(unauthorized);
        JalvaTo.getTracker().call(new AddToCartGoalBuilder().build(), resources::add);
        // 1.5 seconds of idling gives any fallback request or callback time to happen.
        idle(1500);
        assertEquals(1, unauthorized.urls.size());
        assertEquals(1, resources.size());
    }
}
