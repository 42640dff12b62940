/*
 * Turns Event objects into POST requests carrying app, device, user and page data. send either
 * queues the request or sends it at once, depending on the event's importance. call sends directly
 * and passes the response's "resource" object to a callback. Both wait for the device-info state
 * before building, because makeEventRequest calls DeviceInfo.getInstance, which throws until
 * DeviceInfo.fetch has run. User and location data from the setters live in fields and are
 * attached to every later request.
 */
package io.jalvato.statistics;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import io.jalvato.JalvaTo;
import io.jalvato.internal.log.Logger;
import io.jalvato.internal.networking.ABRequest;
import io.jalvato.internal.networking.ABResponse;
import io.jalvato.internal.networking.Param;
import io.jalvato.internal.networking.RequestQueue;
import io.jalvato.internal.tasks.JalvaToExecutor;
import io.jalvato.statistics.events.DeepLinkLaunchEvent;
import io.jalvato.statistics.events.Event;
import io.jalvato.statistics.page.PageTracker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds event requests and runs them on JalvaToExecutor, so the public calls return without
 * waiting for the network.
 */
public class Tracker {
    /**
     * Receives the "resource" object of a successful response; any exception it throws is caught
     * and logged by call.
     */
    public interface EventCallback {
        void done(JSONObject jsonObject) throws Exception;
    }

    private RequestQueue queue;
    public PageTracker pageTracker;

    /**
     * Sent inverted, as the device's "limitAppTracking" flag.
     */
    private boolean pageTrackingEnabled = false;

    /**
     * Created lazily and shared by setUserEmail and setUserId, so both keys build up in one
     * object; while null, requests carry no "user" key.
     */
    private Param userInfo;
    private Param locationInfo;

    public Tracker(Context context) {
        queue = new RequestQueue(context);
        pageTracker = new PageTracker(context, this);
    }

    public void setPageTrackingEnabled(boolean enabled) {
        this.pageTrackingEnabled = enabled;
    }

    public boolean isPageTrackingEnabled() {
        return this.pageTrackingEnabled;
    }

    public void setUserEmail(String email) {
        if (userInfo == null)
            userInfo = new Param();

        userInfo.put("externalUserEmail", email);
    }

    public void setUserId(String userId) {
        if (userInfo == null)
            userInfo = new Param();

        userInfo.put("externalUserID", userId);
    }

    /**
     * Replaces any earlier location as a whole; it is null until first set, and then no "location"
     * key is sent.
     */
    public void setLocationData(Location location) {
        locationInfo = new Param()
                .put("latitude", location.getLatitude())
                .put("longitude", location.getLongitude())
                .put("altitude", location.getAltitude())
                .put("speed", location.getSpeed());
    }

    public void send(final Event event) {
        if (!event.canBeSent()) return;

        JalvaToExecutor.run(new Runnable() {
            @Override
            public void run() {
                // Blocks the executor thread until device info is marked fetched or the 4500
                // timeout passes; building the request still needs the DeviceInfo singleton to
                // exist.
                StateContainer.waitFor(StateContainer.State.DEVICE_INFO_FETCHED, 4500);
                event.onBeforeSendingEvent();
                ABRequest request = makeEventRequest(event);
                // Important events skip the queue and are sent immediately.
                if (event.isImportant()) {
                    queue.sendNow(request);
                } else {
                    queue.enqueue(request);
                }
            }
        });
    }

    public void onNewIntent(Intent intent) {
        // Only VIEW intents that carry a data URI count as deep-link launches; the full URI string
        // goes into the event.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            send(new DeepLinkLaunchEvent(intent.getDataString()));
        }
    }

    public void call(final Event event, final EventCallback callback) {
        if (!event.canBeSent()) return;

        JalvaToExecutor.run(new Runnable() {
            @Override
            public void run() {
                StateContainer.waitFor(StateContainer.State.DEVICE_INFO_FETCHED, 4500);
                event.onBeforeSendingEvent();
                ABRequest request = makeEventRequest(event);
                request.callAsync(new ABRequest.Callback() {
                    @Override
                    public void done(ABRequest request, ABResponse response) {
                        // On failure, the callback is never invoked, so callers get no signal of
                        // the error.
                        if (response.isFailed()) {
                            Logger.e("Failed to send event.");
                            return;
                        }

                        try {
                            JSONObject response_json = new JSONObject(response.body);
                            // Expects a body shaped like {"resource": {...}}; a missing key or
                            // non-JSON body ends in the JSONException branch.
                            callback.done(response_json.getJSONObject("resource"));
                        } catch (JSONException ex) {
                            Logger.e("Failed to parse JSON.", ex);
                        }  catch (Throwable t) {
                            Logger.wtf("An error occurred while processing event result.", t);
                        }
                    }
                });
            }
        });
    }

    private ABRequest makeEventRequest(Event event) {
        Logger.v("Event occurred : %s (%d)", event.getClass().getSimpleName(), event.getCategory());

        DeviceInfo deviceInfo = DeviceInfo.getInstance();

        // Adding root information
        Param params = new Param()
                .put("eventTimestamp", System.currentTimeMillis())
                .put("sdkVersion", "M_A_v1.0.0-beta4")
                .put("app", getApplicationData(deviceInfo));

        // Adding device information
        Param dev = deviceInfo.serialize();
        // Recomputed on every request, so toggling page tracking affects only events built
        // afterwards.
        dev.put("limitAppTracking", !pageTrackingEnabled);
        if (locationInfo != null) dev.put("location", locationInfo);
        params.put("device", dev);

        // Adding user information
        if (userInfo != null) params.put("user", userInfo);

        // Adding event data
        Param eventData = event.getEventData(this);
        // Page state is read at build time on the executor thread, not when send was called.
        eventData.put("exActiveStatus", pageTracker.getPreviousState());
        eventData.put("page", pageTracker.getCurrentPageData());
        params.put("eventData", eventData);

        // JalvaTo.appId is read per request. For example, appId "demo" with category 9 gives
        // "/api/v2/apps/demo/events/mobile-app/9".
        final String PATH = "/api/v2/apps/" + JalvaTo.appId + "/events/mobile-app/" + event.getCategory();
        return new ABRequest("POST", PATH).setParameter(params);
    }

    /**
     * Copied from DeviceInfo's fetched fields, which hold "(N/A)" if the package lookup failed.
     */
    private Param getApplicationData(DeviceInfo info) {
        return new Param()
                .put("version", info.appVersion)
                .put("versionCode", info.appVersionCode)
                .put("packageName", info.packageName);
    }
}
