package com.garteto.notifyduino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.iid.InstanceID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private StandInServer server;

    @Before
    public void startServer() {
        TestSupport.forgetLocalBroadcastManager();
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the launcher and runs the registration service it starts, as the phone would. */
    static RegistrationActivity launch() {
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        runStartedService(activity);
        return activity;
    }

    static void runStartedService(RegistrationActivity activity) {
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, service).create().handleIntent();
    }

    static String nextScreen(RegistrationActivity activity) {
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private String appId() {
        return SettingsManager.getSetting(RuntimeEnvironment.getApplication()).getAppId();
    }

    @Test
    public void firstLaunchRegistersTheTokenAndOpensTheDeviceList() {
        RegistrationActivity activity = launch();

        assertEquals(NotifyActivity.class.getName(), nextScreen(activity));
        assertTrue(SettingsManager.getSetting(activity).appIsRegistered());
        assertTrue(server.tokenOf(appId()).startsWith(activity.getString(R.string.gcm_defaultSenderId)));
    }

    @Test
    public void laterLaunchesGoToTheListAndSendAChangedToken() {
        nextScreen(launch());
        String firstToken = server.tokenOf(appId());

        RegistrationActivity unchanged = launch();
        assertEquals(NotifyActivity.class.getName(), nextScreen(unchanged));
        assertEquals(firstToken, server.tokenOf(appId()));

        unchanged.getSharedPreferences(InstanceID.PREFERENCES_NAME, Context.MODE_PRIVATE).edit().clear().commit();
        RegistrationActivity changed = launch();
        assertEquals(NotifyActivity.class.getName(), nextScreen(changed));
        TestSupport.waitFor(() -> !firstToken.equals(server.tokenOf(appId())));
    }

    @Test
    public void aClosedLauncherNoLongerTakesRegistrationResults() {
        Robolectric.buildActivity(RegistrationActivity.class).setup().destroy();

        assertFalse(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent(SettingsManager.REGISTRATION_COMPLETE)));
    }

    @Test
    public void failedRegistrationShowsTheErrorAndRegisterRetries() {
        TestSupport.pointAppAt(1);
        RegistrationActivity activity = launch();
        TextView information = activity.findViewById(R.id.informationTextView);
        View register = activity.findViewById(R.id.registration_button);
        TestSupport.waitFor(() -> register.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.reg_fail), information.getText().toString());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        TestSupport.pointAppAt(server.getPort());
        register.performClick();
        TestSupport.waitFor(() -> TestSupport.texts(activity.getWindow().getDecorView())
                .contains(activity.getString(R.string.network_error)));
        assertEquals(View.GONE, register.getVisibility());

        runStartedService(activity);
        assertEquals(NotifyActivity.class.getName(), nextScreen(activity));
    }
}
