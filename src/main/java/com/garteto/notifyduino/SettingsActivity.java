/*
 * Builds the settings screen in code: a server category with domain and port fields, then, unless
 * a subclass overrides addAppPreferences, an app category with language, notification sound and a
 * reset entry. Every edit field shows its stored text as its summary and keeps it current through
 * one shared listener. showPreferences replaces the whole screen, so calling it again rereads
 * every stored value.
 */
package com.garteto.notifyduino;

import android.media.RingtoneManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.text.InputType;

/**
 * The app's preferences, kept under SettingsManager's keys in the default shared preferences,
 * where SettingsManager.getSetting reads them back. A new language applies at the next start,
 * where RegistrationActivity applies it.
 */
public class SettingsActivity extends PreferenceActivity {

    // Shows a typed value as the preference's summary once it is accepted.
    private final Preference.OnPreferenceChangeListener m_summaryListener = new Preference.OnPreferenceChangeListener() {
        // Returning true lets the new value be stored, and the summary comes from that same value,
        // so a port changed to "81" shows "81" at once.
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            preference.setSummary(newValue.toString());
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_title);
        showPreferences();
    }

    /**
     * A fresh screen is built on each call, so nothing shown on an earlier screen survives a
     * reset.
     */
    void showPreferences() {
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        setPreferenceScreen(screen);
        // Server fields are added first so they stay on top; RegistrationSettingsActivity
        // overrides addAppPreferences with an empty body so that only these show.
        addServerPreferences(screen);
        addAppPreferences(screen);
    }

    void addServerPreferences(PreferenceScreen screen) {
        PreferenceCategory category = addCategory(screen, R.string.pref_category_server);
        addEditText(category, SettingsManager.DOMAIN_KEY, R.string.pref_domain, SettingsManager.DEFAULT_DOMAIN);
        NotifyEditTextPreference port = addEditText(category, SettingsManager.PORT_KEY,
                R.string.pref_port, SettingsManager.DEFAULT_PORT);
        // Limits typing to digits; the preference still stores the port as a string.
        port.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    void addAppPreferences(PreferenceScreen screen) {
        PreferenceCategory category = addCategory(screen, R.string.pref_category_app);

        ListPreference language = new ListPreference(this);
        language.setKey(SettingsManager.LANGUAGE_KEY);
        language.setTitle(R.string.pref_language);
        language.setDialogTitle(R.string.pref_language);
        language.setEntries(R.array.language_entries);
        language.setEntryValues(R.array.language_values);
        // "%s" makes ListPreference put the chosen entry's label in the summary, so no change
        // listener is needed here.
        language.setSummary("%s");
        category.addPreference(language);

        RingtonePreference sound = new RingtonePreference(this);
        sound.setKey(SettingsManager.NOTIFICATION_SOUND_KEY);
        sound.setTitle(R.string.pref_notification_sound);
        sound.setRingtoneType(RingtoneManager.TYPE_NOTIFICATION);
        category.addPreference(sound);

        Preference reset = new Preference(this);
        reset.setTitle(R.string.pref_reset);
        reset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SettingsManager.resetSettings(SettingsActivity.this);
                // Rebuilding the screen makes each field show the reset values instead of those
                // already on screen.
                showPreferences();
                return true;
            }
        });
        category.addPreference(reset);
    }

    private PreferenceCategory addCategory(PreferenceScreen screen, int titleId) {
        PreferenceCategory category = new NotifyPreferenceCategory(this);
        category.setTitle(titleId);
        screen.addPreference(category);
        return category;
    }

    private NotifyEditTextPreference addEditText(PreferenceCategory category, String key, int titleId, String defaultValue) {
        NotifyEditTextPreference preference = new NotifyEditTextPreference(this);
        preference.setKey(key);
        preference.setTitle(titleId);
        preference.setDialogTitle(titleId);
        preference.setDefaultValue(defaultValue);
        preference.setOnPreferenceChangeListener(m_summaryListener);
        category.addPreference(preference);
        // Read only after addPreference, because the stored text or the default is loaded once the
        // preference is attached to the screen.
        preference.setSummary(preference.getText());
        return preference;
    }
}
