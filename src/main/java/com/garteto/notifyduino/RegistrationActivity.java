/*
 * Drives the registration screen: it applies a saved language, then starts
 * RegistrationIntentService once the Google Play services check passes. The service answers
 * through a local REGISTRATION_COMPLETE broadcast, and the receiver reads the shared preferences
 * the service wrote just before sending it. A true sent-token flag opens NotifyActivity. Otherwise
 * the stored error text is shown together with the retry button and the settings menu item. Retry
 * starts the same service again and hides both controls while the progress bar runs. The receiver
 * is registered in onCreate and removed in onDestroy.
 */
package com.garteto.notifyduino;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Locale;

public class RegistrationActivity extends AppCompatActivity
{

    private TextView mInformationTextView;
    private ProgressBar mRegistrationProgressBar;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Set to true once registerReceiver has added the receiver, so repeated calls register it only
     * once.
     */
    private boolean isReceiverRegistered;
    /**
     * Request code passed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String TAG = "RegistrationActivity";
    private Button m_registerButton;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why setSettingsVisible checks it first.
     */
    private MenuItem m_settingsItem = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The locale is applied before super.onCreate and setContentView so the inflated layout
        // and later getString calls use the chosen language. When no language key is stored, the
        // device locale is left as it is.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPref.contains(SettingsManager.LANGUAGE_KEY))
        {
            String language = sharedPref.getString(SettingsManager.LANGUAGE_KEY, SettingsManager.DEFAULT_LANGUAGE);
            Locale locale = new Locale(language);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        mRegistrationProgressBar = (ProgressBar) findViewById(R.id.registrationProgressBar);
        m_registerButton = (Button)findViewById(R.id.registration_button);
        // Hidden at start. Only a failure broadcast makes it visible.
        m_registerButton.setVisibility(View.GONE);
        mRegistrationBroadcastReceiver = new BroadcastReceiver()
        {

            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The progress bar is hidden on both outcomes, because each broadcast marks the
                // end of one attempt.
                mRegistrationProgressBar.setVisibility(View.GONE);
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                // RegistrationIntentService.sendBroadcast writes this flag with apply() before
                // sending the intent. apply() updates the in-memory preferences at once, so the
                // value read here belongs to the attempt that just finished.
                boolean sentToken = sharedPreferences
                        .getBoolean(SettingsManager.SENT_TOKEN_TO_SERVER, false);
                if (sentToken)
                {
                    Intent notifyIntent = new Intent(context, NotifyActivity.class);
                    startActivity(notifyIntent);
                } else
                {
                    // "Error occured" is used only when no error text was ever stored.
                    String error_message = sharedPreferences.getString(SettingsManager.LAST_REGISTRATION_ERROR, "Error occured");
                    mInformationTextView.setText(error_message);
                    m_registerButton.setVisibility(View.VISIBLE);
                    // The settings item is shown only in the failure state and is hidden again
                    // when a retry starts.
                    setSettingsVisible(true);
                }
            }
        };

        mInformationTextView = (TextView) findViewById(R.id.informationTextView);
        m_registerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(!isNetworkAvailable())
                {
                    showError(getResources().getString(R.string.network_error));
                }
                // Puts the screen back into its in-progress state, the same state it had when
                // onCreate auto-started the service.
                m_registerButton.setVisibility(View.GONE);
                mRegistrationProgressBar.setVisibility(View.VISIBLE);
                setSettingsVisible(false);
                mInformationTextView.setText(getString(R.string.registering_message));
                Intent intent = new Intent(v.getContext(), RegistrationIntentService.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startService(intent);
            }
        });

        // Registering before the service is started keeps the completion broadcast from arriving
        // with no receiver listening.
        registerReceiver();

        // On false, no automatic attempt is made. Either the Play services error dialog is showing
        // or the activity is already finishing.
        if (checkPlayServices())
        {

            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registration made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
    }

    private void registerReceiver()
    {
        if (!isReceiverRegistered)
        {
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter(SettingsManager.REGISTRATION_COMPLETE));
            isReceiverRegistered = true;
        }
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. Both failure paths return false: a
     * user-resolvable error shows the Google dialog, and any other error logs and closes the
     * activity.
     */
    private boolean checkPlayServices()
    {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS)
        {
            if (apiAvailability.isUserResolvableError(resultCode))
            {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else
            {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.registration_menu, menu);
        // The item is kept so the receiver and the click handler can toggle it later. It starts
        // hidden, matching the in-progress state set in onCreate.
        m_settingsItem = menu.findItem(R.id.settings_action);
        m_settingsItem.setVisible(false);
        return true;
    }

    /**
     * Does nothing before the menu exists, so a failure that arrives before onCreateOptionsMenu
     * leaves the item hidden.
     */
    public void setSettingsVisible(boolean visible)
    {
        if(m_settingsItem != null)
        {
            m_settingsItem.setVisible(visible);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.settings_action:
            {
                // After opening the settings screen, the handler still falls through to the
                // superclass call below.
                Intent intent = new Intent(this, RegistrationSettingsActivity.class);
                startActivity(intent);
                break;
            }
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // False both when there is no active network (null) and when one exists but is not
        // connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void showError(String error_message)
    {
        // The Snackbar is anchored on root_layout. The cast requires that view to be a
        // RelativeLayout in activity_registration.
        RelativeLayout root = (RelativeLayout)findViewById(R.id.root_layout);
        Snackbar snackbar = Snackbar
                .make(root, error_message, Snackbar.LENGTH_LONG);
        snackbar.show();
    }
}
