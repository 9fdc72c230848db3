package com.garteto.notifyduino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private StandInServer server;

    @Before
    public void startServer() {
        TestSupport.forgetLocalBroadcastManager();
        server = new StandInServer(0, "aa00");
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Taps the preference with this title in the screen's list, as a user does. */
    private static void tap(PreferenceActivity screen, CharSequence title) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = screen.getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (title.equals(((Preference) list.getItemAtPosition(i)).getTitle()))
                shadowOf(list).performItemClick(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types a value into a text preference's dialog and presses OK. */
    private static void enter(PreferenceActivity screen, String key, String value) {
        EditTextPreference preference = (EditTextPreference) screen.findPreference(key);
        tap(screen, preference.getTitle());
        preference.getEditText().setText(value);
        ((AlertDialog) preference.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void serverSetOnTheScreenGetsTheNextRequestAndResetRestoresTheDefaults() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        enter(settings, SettingsManager.DOMAIN_KEY, "127.0.0.1");
        enter(settings, SettingsManager.PORT_KEY, String.valueOf(server.getPort()));

        Intent open = new Intent(settings, ControlActivity.class)
                .putExtra("device_data", DeviceListTest.device("Garage", "aa00", true));
        ControlActivity control = Robolectric.buildActivity(ControlActivity.class, open).setup().get();
        TextView temperature = control.findViewById(R.id.temperature1_state);
        TestSupport.waitFor(() -> temperature.getText().toString().contains("22.5"));

        tap(settings, settings.getString(R.string.pref_reset));
        NotifySettings stored = SettingsManager.getSetting(settings);
        assertEquals(SettingsManager.DEFAULT_DOMAIN, stored.getServerDomain());
        assertEquals(Integer.parseInt(SettingsManager.DEFAULT_PORT), stored.getServerPort());
        assertEquals(SettingsManager.DEFAULT_DOMAIN, settings.findPreference(SettingsManager.DOMAIN_KEY).getSummary());
    }

    @Test
    public void languageChosenOnTheScreenAppliesAtTheNextStart() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListPreference language = (ListPreference) settings.findPreference(SettingsManager.LANGUAGE_KEY);
        tap(settings, language.getTitle());
        shadowOf(((AlertDialog) language.getDialog()).getListView()).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();

        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        Configuration russian = new Configuration();
        russian.setLocale(new Locale("ru"));
        assertEquals(settings.createConfigurationContext(russian).getString(R.string.register_button),
                ((Button) registration.findViewById(R.id.registration_button)).getText().toString());
    }

    @Test
    public void registrationSettingsPointAFailedRegistrationAtTheRightServer() {
        TestSupport.pointAppAt(1);
        RegistrationActivity registration = RegistrationTest.launch();
        TestSupport.waitFor(() -> registration.findViewById(R.id.registration_button).isShown());
        shadowOf(registration).clickMenuItem(R.id.settings_action);
        Intent intent = shadowOf(registration).getNextStartedActivity();
        RegistrationSettingsActivity settings = Robolectric.buildActivity(RegistrationSettingsActivity.class, intent).setup().get();
        assertNull(settings.findPreference(SettingsManager.LANGUAGE_KEY));
        enter(settings, SettingsManager.PORT_KEY, String.valueOf(server.getPort()));

        registration.findViewById(R.id.registration_button).performClick();
        RegistrationTest.runStartedService(registration);

        assertEquals(NotifyActivity.class.getName(), RegistrationTest.nextScreen(registration));
        assertTrue(server.tokenOf(SettingsManager.getSetting(settings).getAppId()) != null);
    }
}
