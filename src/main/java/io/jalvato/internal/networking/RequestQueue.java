/*
 * Sends ABRequests with batching, offline holding and exponential retry. enqueue gathers requests
 * for SEND_DELAY before passing each one to sendNow. sendNow calls the server at once or, when
 * offline, parks the request in failQueue and waits for a connectivity broadcast. Failed responses
 * go through responseCallback, which doubles the request's retryDelay and reschedules it.
 * failQueue is mirrored to the ab_session preferences, so pending requests survive a restart and
 * are reloaded by the constructor.
 */
package io.jalvato.internal.networking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import io.jalvato.internal.log.Logger;
import io.jalvato.internal.tasks.JalvaToExecutor;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;

public class RequestQueue {
    private static final int SEND_DELAY = 5;
    private static final IntentFilter RECONNECT_INTENT = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    /**
     * When false, nothing is loaded from the persisted fail queue or resent out of it.
     */
    public static boolean ensureRequestMode = true;

    private volatile boolean collectingRequests = false;
    private Queue<ABRequest> requestQueue = new LinkedBlockingQueue<>();
    private Queue<ABRequest> failQueue = new LinkedBlockingQueue<>();

    private Context context;
    private SharedPreferences prefs;
    private ConnectivityManager cm;


    public RequestQueue(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("ab_session", Context.MODE_PRIVATE);
        this.cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        loadOfflineQueue();
    }

    private void loadOfflineQueue() {
        if(!ensureRequestMode) return;
        try {
            // A malformed entry ends the loop but keeps the entries read before it; loaded
            // requests wait for the next sendNow or reconnect to go out.
            final JSONArray jsonQueue = new JSONArray(prefs.getString("queue", "[]"));
            for(int length = jsonQueue.length(), i =0; i < length; i++)
                failQueue.add(ABRequest.fromJson(jsonQueue.get(i).toString()));
        } catch(Exception e) {
            Logger.e("Failed to load offline request queue", e);
        }
    }

    void retrySending() {
        if(!ensureRequestMode) return;

        ABRequest request = null;
        while((request = failQueue.poll()) != null){
            // Requests past the retry limit are dropped; the remove call only re-saves, since poll
            // already took them out.
            if(request.retryDelay > 1024) {
                removeFromFailQueue(request);
                continue;
            }
            request.callAsync(responseCallback);
        }
        // Saving after the drain clears the stored queue; requests return to it only if they fail
        // again.
        saveQueueToOffline();
        Logger.d("Retry sending all request");
    }

    public void sendNow(ABRequest request) {
        request.shouldBackoff = true;
        if(!isNetworkConnected()) {
            addToFailQueue(request);
            // The receiver unregisters itself on the first broadcast that finds a connection.
            context.registerReceiver(reconnectReceiver, RECONNECT_INTENT);
            Logger.d("Internet is not connected - pending request. [waitingQueueLength=%d]", failQueue.size());
        } else {
            request.callAsync(responseCallback);

            if(!failQueue.isEmpty())
                retrySending();
        }
    }

    public void enqueue(ABRequest request) {
        requestQueue.add(request);

        // Only the first request of a window schedules a send, and later ones ride along; e.g.
        // three enqueue calls within SEND_DELAY give one scheduled task that sends all three.
        if(collectingRequests) return;
        Logger.v("Collecting requests...");

        collectingRequests = true;
        JalvaToExecutor.runAfterTime(SEND_DELAY, new Runnable() {
            @Override
            public void run() {
                ABRequest request;
                Logger.v("Finished collecting. Sending %d requests.", requestQueue.size());

                // Cleared before draining, so a request enqueued during the drain is either picked
                // up by this loop or starts a new window.
                collectingRequests = false;
                while((request = requestQueue.poll()) != null) {
                    sendNow(request);
                }
            }
        });
    }

    private final ABRequest.Callback responseCallback = new ABRequest.Callback() {
        @Override
        public void done(final ABRequest request, ABResponse response) {
            if(response.isFailed() && response.status != 400) {// dont retry when it is request error (400)
                // Delays run 1, 2, 4 and so on up to 1024; a failure at 1024 doubles it to 2048,
                // and the request is dropped without being queued.
                if(request.retryDelay == 0) request.retryDelay = 1;
                else request.retryDelay *= 2;

                if(request.retryDelay > 1024) {
                    return;
                }
                addToFailQueue(request);
                JalvaToExecutor.runAfterTime(request.retryDelay, new Runnable() {
                    @Override
                    public void run() {
                        Logger.v("Retrying request after %d seconds.", request.retryDelay);
                        // The request is removed before resending, unless retrySending already took
                        // it. A new failure adds it back through this callback.
                        if(!removeFromFailQueue(request)) return;
                        request.callAsync(responseCallback);
                    }
                });
            }
        }
    };

    private final BroadcastReceiver reconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(!isNetworkConnected()) return;

            // Uses the queue's stored context, which registered the receiver, rather than the
            // context passed to the broadcast.
            RequestQueue.this.context.unregisterReceiver(this);
            Logger.d("Internet reconnected!");
            retrySending();
        }
    };

    private void addToFailQueue(ABRequest request) {
        failQueue.add(request);
        // Every change to failQueue rewrites the whole stored array, and apply writes it in the
        // background.
        saveQueueToOffline();
    }

    private boolean removeFromFailQueue(ABRequest request) {
        boolean removed = failQueue.remove(request);
        saveQueueToOffline();
        return removed;
    }

    private void saveQueueToOffline() {
        final JSONArray jsonQueue = new JSONArray();
        for(final ABRequest req : failQueue)
            jsonQueue.put(req.toJson());
        prefs.edit().putString("queue", jsonQueue.toString()).apply();
    }

    private boolean isNetworkConnected() {
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }
}
