package com.garteto.notifyduino;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.StandInServer;

/** Starts the server stand-in for a test and waits on the app's asynchronous requests. */
class TestSupport {

    static StandInServer startServer(String... serials) {
        StandInServer server = new StandInServer(0, serials);
        server.start();
        pointAppAt(server.getPort());
        return server;
    }

    /**
     * The support library keeps one LocalBroadcastManager for the process, bound to the context
     * of the test that made it; each test's app starts without one, as a new process does.
     */
    static void forgetLocalBroadcastManager() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void pointAppAt(int port) {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(SettingsManager.DOMAIN_KEY, "127.0.0.1")
                .putString(SettingsManager.PORT_KEY, String.valueOf(port))
                .commit();
    }

    /**
     * Runs the main looper, where the HTTP answers arrive, until the condition holds. Counts
     * real sleeps, since Robolectric's clock stands still.
     */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; ; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (i == 3000)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of every TextView shown under the view, snackbars included. */
    static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        if (view instanceof TextView && view.isShown())
            result.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                result.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return result;
    }
}
