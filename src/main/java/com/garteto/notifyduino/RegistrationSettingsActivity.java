package com.garteto.notifyduino;

import android.preference.PreferenceScreen;

/**
 * Only the server domain and port that registration posts to, so that a user whose registration
 * failed can point it at the right server and press Register again.
 */
public class RegistrationSettingsActivity extends SettingsActivity {

    @Override
    void addAppPreferences(PreferenceScreen screen) {
    }
}
