/*
 * Describes one call to the JalvaTo server, sends it through JalvaToExecutor and delivers the
 * result to a Callback on the main thread. On a 5xx or 404 without shouldBackoff, callAsync
 * resends the same object once with retryingToSecondaryServer set. While that flag is set, getUrl
 * and getParam return the secondary endpoint and a wrapped body. toJson and fromJson give the form
 * that RequestQueue persists, and because the flag lives on the object, all calls on it share it.
 */
package io.jalvato.internal.networking;

import android.os.Handler;
import android.os.Looper;

import io.jalvato.Constants;
import io.jalvato.internal.log.Logger;
import io.jalvato.internal.tasks.JalvaToExecutor;

import java.net.ConnectException;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class ABRequest {
    private static ABHttpClient httpClient = new ABHttpClient();

    /**
     * Replaces the one client used by every request in the process.
     */
    static void setHttpClient(ABHttpClient c) {
        httpClient = c;
    }

    protected String method;
    protected String url;
    protected JSONObject param;
    boolean shouldBackoff = false;

    /**
     * Inverse of toJson; throws JSONException if any of the five keys is missing or has the wrong
     * type.
     */
    public static ABRequest fromJson(final String str) throws JSONException {
        final JSONObject data = new JSONObject(str);
        final ABRequest request= new ABRequest(data.getString("requestMethod"), data.getString("requestEndpoint"));
        request.param = data.getJSONObject("requestBody");
        request.retryDelay = data.getInt("retryDelay");
        request.shouldBackoff = data.getBoolean("shouldBackoff");
        return request;
    }

    int retryDelay = 0;

    public ABRequest(String method, String path) {
        this.method = method;
        url = path;
        param = new JSONObject();
    }

    private boolean retryingToSecondaryServer = false;

    public void callAsync(final Callback callback) {
        final ABRequest request = this;
        JalvaToExecutor.runSerialTask(new Runnable() {
            @Override
            public void run() {
                try {
                    // Rewritten on each attempt, including the secondary resend.
                    param.put("requestTimestamp", System.currentTimeMillis());
                    Logger.v("Request    => %s %s", getUrl(), param);

                    final ABResponse response = httpClient.call(request);
                    Logger.v("└ Response => HTTP %d, %s", response.status, response.body);
                    if(response.isFailed()){
                        if(response.status == 401){
                            throw new Exception("Unauthorized Error. Please reissue the app token in Dashboard." );
                        } else if(response.status >= 500 || response.status == 404){
                            if(!retryingToSecondaryServer) {
                                // Backoff requests skip the secondary server; the thrown error
                                // becomes status 1000, and RequestQueue's callback retries it
                                // later with a growing delay.
                                if(shouldBackoff)
                                    throw new Exception("Internal server error. Retrying in minutes..." );

                                Logger.d("Internal server error occured. Trying again to SQS..." );

                                retryingToSecondaryServer = true;
                                // This run returns without a callback; only the resend, now using
                                // the secondary URL, reports a result.
                                callAsync(callback);
                                return;
                            }
                            else {
                                retryingToSecondaryServer = false;
                                throw new Exception("Internal server error." );
                            }
                        }
                    } else if(retryingToSecondaryServer){
                        retryingToSecondaryServer = false;
                    }

                    // 204 gets no callback; other statuses, including unhandled failures such as
                    // 400 or 403, reach the callback with the real response.
                    if(response.status == 204) return;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.done(request, response);
                        }
                    });
                } catch (UnknownHostException|ConnectException e) {
                    Logger.e("Request failed - Internet not connected.");
                    if(retryingToSecondaryServer)
                        retryingToSecondaryServer=false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 1000 is at least 400, so isFailed holds and RequestQueue retries the
                            // request.
                            callback.done(request, new ABResponse(1000));
                        }
                    });
                } catch (Exception e) {
                    Logger.e("Request failed - " + param, e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The flag is read on the main thread when this runs; a failed
                            // secondary attempt has already cleared it, so that failure is still
                            // reported.
                            if(retryingToSecondaryServer)
                                return;
                            callback.done(request, new ABResponse(1000));
                        }
                    });
                }
            }
        });
    }

    static private Handler handler;
    /**
     * The main-looper Handler is created on first use and shared by all requests.
     */
    private void runOnUiThread(Runnable runnable){
        if(handler == null)
            handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }

    public ABRequest setParameter(Param param) {
        this.param = param.toJson();
        return this;
    }

    public String getMethod() {
        return method;
    }

    public final String getUrl() {
        // The secondary URL ignores the request's path; getParam puts the path into the body
        // instead.
        return isRetryingToSecondaryServer() ? "https://secondary.jalvato.io/sqs/jalvato-mobile-events" : Constants.getHost() + url;
    }

    public boolean isRetryingToSecondaryServer(){
        return retryingToSecondaryServer;
    }

    public String getParam() {
        // While retrying, the body is the whole toJson form with the endpoint made absolute, e.g.
        // /events becomes Constants.getHost() + /events; if that edit fails, the plain body is
        // sent.
        if(isRetryingToSecondaryServer()) {
            try {
                final JSONObject newRequest = this.toJson();
                final String requestPath = newRequest.getString("requestEndpoint");
                newRequest.put("requestEndpoint", Constants.getHost() + requestPath);
                return newRequest.toString();
            } catch (JSONException e) { /* let it be */ }
        }

        return param.toString();
    }

    /**
     * Any failed put yields an empty object, which fromJson would reject.
     */
    public JSONObject toJson() {
        try {
            final JSONObject self = new JSONObject();
            self.put("requestMethod", method);
            self.put("requestEndpoint", url);
            self.put("requestBody", param);
            self.put("retryDelay", retryDelay);
            self.put("shouldBackoff", shouldBackoff);
            return self;
        } catch(Exception e) {
            return new JSONObject();
        }
    }

    @Override
    public String toString() {
        return param.toString();
    }

    public interface Callback {
        void done(ABRequest request, ABResponse response);
    }
}
