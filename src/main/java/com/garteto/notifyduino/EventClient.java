/*
 * Wraps one static AsyncHttpClient shared by every caller, so retry, timeout and cancel settings
 * apply to all requests sent through post. The URL constants are paths only, and post passes the
 * given url on unchanged.
 */
package com.garteto.notifyduino;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class EventClient {

    public static  String APP_REG_URL ="/api/app_reg";
    public static  String TOKEN_REFRESH_URL ="/api/token_refresh";
    public static  String ADD_DEVICE_URL ="/api/add_device";

    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void setMaxRetriesAndTimeout(int a_iRetries, int a_iTimeout)
    {
        client.setMaxRetriesAndTimeout(a_iRetries,a_iTimeout);
    }

    /**
     * Cancels requests that were started with the same context.
     */
    public static void cancelRequests(Context context, boolean mayInterruptIfRunning)
    {
        client.cancelRequests(context, mayInterruptIfRunning);
    }

    public static void post(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.post(context, url, params, responseHandler);
    }
}
