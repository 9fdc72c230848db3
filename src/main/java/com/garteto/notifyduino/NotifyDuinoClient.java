/*
 * Sends HTTP requests to the configured server through one static AsyncHttpClient shared by every
 * caller, so retry, timeout and cancel settings apply to all requests.
 */
package com.garteto.notifyduino;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class NotifyDuinoClient {
    private static AsyncHttpClient client = new AsyncHttpClient();

    public void cancelAllRequests(boolean mayInterruptIfRunning)
    {
        client.cancelAllRequests(mayInterruptIfRunning);
    }
    public static void cancelRequests(Context context , boolean mayInterruptIfRunning)
    {
        client.cancelRequests(context, mayInterruptIfRunning);
    }

    public static void setMaxRetriesAndTimeout(int retries, int timeout)
    {
        client.setMaxRetriesAndTimeout(retries, timeout);
    }

    public static void get(Context context , final NotifySettings settings,RequestParams params, AsyncHttpResponseHandler responseHandler) {
        String url = "http://" + settings.getServerDomain() + ":" + String.valueOf(settings.getServerPort()) + "/api/device_data";
        client.get(context, url , params, responseHandler);
    }

    public static void post(Context context , final NotifySettings settings,RequestParams params, AsyncHttpResponseHandler responseHandler) {
        // Same host as get, but posting params to /api/apply_settings.
        String url = "http://" + settings.getServerDomain() + ":" + String.valueOf(settings.getServerPort()) + "/api/apply_settings";
        client.post(context, url , params, responseHandler);
    }
}
