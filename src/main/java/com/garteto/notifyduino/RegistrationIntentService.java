/*
 * Fetches a GCM token for the app's sender id, then reports it to the configured server as either
 * a new registration or a token change, and subscribes it to the listed topics. Each outcome
 * reaches the activity through sendBroadcast, which stores the success flag and any error text in
 * default shared preferences before firing the local REGISTRATION_COMPLETE intent. Server replies
 * arrive later in appRegHandler or tokenRefreshHandler. Both handlers count a JSON "status" equal
 * to "successfully" as success; other bodies, parse errors and HTTP failures count as failure.
 * m_lastReggedToken carries the token from onHandleIntent to saveToken in those handlers.
 */
package com.garteto.notifyduino;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;

import org.json.JSONObject;

public class RegistrationIntentService extends IntentService
{
    private static final String TAG = "RegIntentService";
    //Имм та темы, на которые будет подписано устройство
    private static final String[] TOPICS = {"global"};
    //токен, который мы пытаемся зарегистрировать
    private String m_lastReggedToken = null;
    //обработчик ответов сервера на регистрацию приложения
    private AsyncHttpResponseHandler appRegHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // The body is decoded with the platform default charset.
            String response = new String(responseBody);
            try {
                // A body that is not JSON, or has no "status" key, throws here and is reported as
                // a failure by the catch.
                if (new JSONObject(response).getString("status").equals("successfully")) {
                    //подтверждаем регистрацию
                    saveToken();
                    // The registered flag makes the next run of sendRegistrationToServer take the
                    // token-refresh branch instead of registering again.
                    setAppRegistered();
                    sendBroadcast(true, null);
                } else sendBroadcast(false, getResources().getString(R.string.reg_fail));
            } catch (Exception e) {
                //какие-то проблемы, значит регистрация неудачна
                sendBroadcast(false, getResources().getString(R.string.reg_fail));
            }
        }


        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            sendBroadcast(false, getResources().getString(R.string.reg_fail));
        }
    };
    //обработчик ответов сервера на смену токена
    private AsyncHttpResponseHandler tokenRefreshHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            String response = new String(responseBody);
            try {
                if (new JSONObject(response).getString("status").equals("successfully")) {
                    // The registered flag is not touched here, because this handler is used only
                    // when the app is already registered.
                    saveToken();
                    sendBroadcast(true, null);
                } else
                    sendBroadcast(false, getResources().getString(R.string.reg_refresh_token_server));
            } catch (Exception e) {
                sendBroadcast(false, getResources().getString(R.string.reg_refresh_token_server));
            }


        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            sendBroadcast(false, getResources().getString(R.string.reg_refresh_token_server));
        }
    };

    public RegistrationIntentService()
    {
        // TAG becomes the name of the IntentService worker thread.
        super(TAG);
    }

    private void saveToken()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        // This key literal must match the one sendRegistrationToServer checks when deciding
        // whether a refresh is needed.
        editor.putString("last_registered_token", m_lastReggedToken);
        editor.apply();
    }

    private void setAppRegistered()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(SettingsManager.REGISTERED_KEY, true);
        editor.apply();
    }

    /**
     * Stores the success flag on every call. The error text is written only when it is non-null,
     * so a success leaves the previous error text unchanged; the activity reads that text only on
     * failure.
     */
    public void sendBroadcast(boolean successfully, String error_message)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.edit().putBoolean(SettingsManager.SENT_TOKEN_TO_SERVER, successfully).apply();
        if (error_message != null) {
            sharedPreferences.edit().putString(SettingsManager.LAST_REGISTRATION_ERROR, error_message).apply();
        }
        Intent registrationComplete = new Intent(SettingsManager.REGISTRATION_COMPLETE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        try
        {
            InstanceID instanceID = InstanceID.getInstance(this);
            // A blocking network call. It runs on the IntentService worker thread, and any
            // exception it throws lands in the catch below.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            Log.i(TAG, "GCM Registration Token received");
            m_lastReggedToken = token;

            // The server request is asynchronous, so subscribeTopics runs before the server's
            // reply is handled.
            sendRegistrationToServer(token);

            subscribeTopics(token);
        } catch (Exception e)
        {

            // Covers failures in fetching the token, dispatching the request and subscribing to
            // topics.
            sendBroadcast(false, getResources().getString(R.string.reg_token_refresh_fail));

        }
    }

    private void sendRegistrationToServer(String token)
    {
        // getSetting may create and store the app id on the first run.
        NotifySettings settings = SettingsManager.getSetting(this);
        EventClient.setMaxRetriesAndTimeout(3, 500);
        //регистрируем устрйство или меняем его токен на сервере
        if (settings.appIsRegistered())
        {
            // When the app is already registered, the last confirmed token decides whether the
            // server needs a refresh request at all.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            if(sharedPref.contains("last_registered_token"))
            {
                String lastReggedToken = sharedPref.getString("last_registered_token", "");
                // An unchanged token is reported as success without contacting the server.
                if (lastReggedToken.equals(token)) {
                    sendBroadcast(true, null);
                } else {
                    RequestParams params = new RequestParams();
                    String appId = settings.getAppId();
                    String domain = settings.getServerDomain();
                    String port = String.valueOf(settings.getServerPort());
                    String url;
                    url = "http://" + domain + ":" + port + EventClient.TOKEN_REFRESH_URL;

                    params.put("app_id", appId);
                    params.put("gcm_token", token);
                    EventClient.post(this, url, params, tokenRefreshHandler);
                }
            }
            else
            {
                // Registered but with no confirmed token stored. The "*" suffix sets this case
                // apart from the reg_fail reported after a server reply.
                sendBroadcast(false, getResources().getString(R.string.reg_fail) + "*");
            }
        } else
        {
            RequestParams params = new RequestParams();
            String appId = settings.getAppId();
            String domain = settings.getServerDomain();
            String port = String.valueOf(settings.getServerPort());
            String url;
            // Same URL shape as the refresh request, but with the registration path, and answered
            // by appRegHandler.
            url = "http://" + domain + ":" + port + EventClient.APP_REG_URL;

            params.put("app_id", appId);
            params.put("gcm_token", token);
            EventClient.post(this, url, params, appRegHandler);
        }
    }

    private void subscribeTopics(String token) throws IOException
    {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS)
        {
            // With TOPICS as {"global"}, this makes one subscription, to "/topics/global".
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
