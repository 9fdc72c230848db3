/*
 * Shows and edits the settings of one device. On creation it reads the device from the launching
 * intent, wires up the collapsible sections and switches, and requests the device's status and
 * settings. getJsonHandler fills the views from that reply, sets the action-bar state icon to
 * connected or disconnected, and for an unregistered device posts its serial to the event server
 * and then broadcasts the result. Each save button goes through saveOnClickListener, which checks
 * connectivity and then posts one group of fields, tagged with the device serial, through
 * NotifyDuinoClient to postHandler. The device requests share the single progressDialog field:
 * showWaitDialog opens it before a request and the handlers close it.
 */
package com.garteto.notifyduino;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.garteto.notifyduino.com.garteto.validator.IpInputFilter;
import com.garteto.notifyduino.com.garteto.validator.PortInputFilter;
import com.garteto.notifyduino.com.garteto.validator.Validator;
import com.yahoo.mobile.client.android.util.rangeseekbar.RangeSeekBar;

import cz.msebera.android.httpclient.Header;

import org.honorato.multistatetogglebutton.MultiStateToggleButton;
import org.json.JSONObject;

/**
 * Views are looked up once in onCreate and kept in the m_ fields. The anonymous listeners and HTTP
 * handlers read and write those same fields, so onCreate must bind them before any request is
 * started.
 */
public class ControlActivity extends AppCompatActivity {

    private NotifyDuinoClient notifyClient = new NotifyDuinoClient();
    /**
     * Device being controlled, taken from the launching intent's device_data extra. Its serial
     * goes out as c_DevID with every device request. Its registered flag decides whether
     * registerDeviceOnServer runs after a status read.
     */
    private DeviceData m_deviceData = null;
    /**
     * Wait dialog shared by every device request. showWaitDialog replaces the reference.
     * tryCloseProgressDialog dismisses it only while it is showing, so repeated close calls are
     * harmless.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Separate from progressDialog so closing the wait dialog does not close it. It is dismissed
     * by the registration request's own callbacks or in onDestroy.
     */
    private ProgressDialog registrationDialog = null;

    /**
     * Threshold pickers for the two temperature events. They are loaded from c_temp1_min/max and
     * c_temp2_min/max, and read back through intValue when the matching save button is pressed.
     */
    private RangeSeekBar m_temp1Range = null;
    private RangeSeekBar m_temp2Range = null;

    /**
     * Read-only labels rebuilt from each status reply: temperatures, port values, event summaries
     * and notification states.
     */
    private TextView m_temp1StateView = null;
    private TextView m_temp2StateView = null;
    private TextView m_tempEventStateView  = null;
    private TextView m_temp2EventStateView = null;
    private TextView m_emailEventStateView = null;
    private TextView m_mobileEventStateView = null;

    private TextView m_port1ValueView = null;
    private TextView m_port2ValueView = null;
    private TextView m_port3ValueView = null;
    private TextView m_port4ValueView = null;

    private TextView m_event1StateView = null;
    private TextView m_event2StateView = null;
    private TextView m_event3StateView = null;
    private TextView m_event4StateView = null;

    /**
     * Network and email editors. They are loaded from the settings section of a status reply and
     * read back by sendNetworkSettings and sendNotificationSettings.
     */
    private EditText m_portEdit = null;
    private EditText m_ipEdit = null;
    private EditText m_gatewayEdit = null;
    private EditText m_macEdit = null;
    private EditText m_dnsEdit = null;
    private EditText m_maskEdit = null;
    private EditText m_emailEdit = null;

    /**
     * Feature switches. Each is loaded from a 0/1 flag in the settings reply and sent back as "1"
     * or "0". Listeners set in onCreate show or hide the control that depends on each one.
     */
    private Switch m_emailSwitch = null;
    private Switch m_mobileSwitch = null;
    private Switch m_port1Switch = null;
    private Switch m_port2Switch = null;
    private Switch m_port3Switch = null;
    private Switch m_port4Switch = null;
    private Switch m_port1ContactSwitch = null;
    private Switch m_port2ContactSwitch = null;
    private Switch m_port3ContactSwitch = null;
    private Switch m_port4ContactSwitch = null;
    private Switch m_temperatureSwitch = null;
    private Switch m_temperature2Switch = null;

    /**
     * Save buttons all routed to saveOnClickListener, which picks the request to send by the
     * button's view id.
     */
    private Button m_portEventsSave = null;
    private Button m_networkSave = null;
    private Button m_teperatureSave = null;
    private Button m_teperature2Save = null;

    private Button power_control_save_button = null;
    private Button reboot_button = null;

    /**
     * Action-bar item that shows connection state. It is null until onCreateOptionsMenu runs, and
     * updateDeviceState does nothing while it is null.
     */
    private MenuItem m_stateItem = null;
    /**
     * NO_STATE hides the state item. The other two states show it with a connected or disconnected
     * icon and title.
     */
    enum DEVICE_STATE { NO_STATE, CONNECTED_STATE, DISCONNECTED_STATE};

    /**
     * Loaded once in onCreate. It is passed to every NotifyDuinoClient call and supplies the event
     * server's app id, domain and port.
     */
    NotifySettings settings = null;

    /**
     * Handles both buttons of the reboot confirmation. Only the positive button acts: it opens the
     * wait dialog and posts web_reboot=1 for this device; postHandler closes the dialog when the
     * request ends.
     */
    DialogInterface.OnClickListener rebootDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:

                    RequestParams params = new RequestParams();
                    params.put("c_DevID", m_deviceData.getSerial());
                    params.put("web_reboot", "1");
                    showWaitDialog();
                    NotifyDuinoClient.post(ControlActivity.this, settings, params, postHandler);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    break;
            }
        }
    };

    /**
     * Shared callback for every settings post and for the reboot. It does not re-read the device,
     * so after a save the views keep the user's edits rather than values read back from the
     * device.
     */
    AsyncHttpResponseHandler postHandler =  new AsyncHttpResponseHandler() {
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
        {
            try {
                String response = new String(responseBody);
                JSONObject jsonResponse = new JSONObject(response);

                // A reply counts as failed only when it has a status equal to "failed"; any other
                // reply, including one with no status key, passes silently. If a failed reply
                // lacks error_message, getString throws and the catch below runs instead.
                if(
                    jsonResponse.has("status") &&
                    jsonResponse.getString("status").equals("failed")
                ){
                    showError(jsonResponse.getString("error_message"));
                }

            } catch (Exception e) {
                // Reached when the body is not JSON or a key lookup throws. The device is then
                // also marked disconnected.
                showError("Invalid response from device ...");
                updateDeviceState(ControlActivity.DEVICE_STATE.DISCONNECTED_STATE);
            }
        }

        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
        {
            try {
                // getMessage may return null, and then isEmpty throws a NullPointerException. That
                // exception and the explicit throw for an empty message both land in the catch, so
                // the user sees "Unknown error" instead of nothing.
                String errorMessage = error.getMessage();

                if(!errorMessage.isEmpty()){
                    showError(errorMessage);
                } else {
                    throw (new Exception());
                }

            } catch (Exception e) {
                showError("Unknown error");
            }
        }

        // Runs after either success or failure, so the wait dialog closes on every outcome of a
        // post.
        @Override
        public void onFinish() {
            tryCloseProgressDialog();
        }
    };

    /**
     * Callback for the status read started by refreshPage. It parses the reply, fills the views,
     * and may start event-server registration. Any parse error aborts the whole update, so views
     * are filled all at once or not at all from that point.
     */
    AsyncHttpResponseHandler getJsonHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

            try {
                String response = new String(responseBody);
                JSONObject jsonResponse = new JSONObject(response);
                String status_json_str;
                String settings_json_str;

                // An explicit failed status stops here: the error is shown, the device is marked
                // disconnected and no view is changed.
                if(jsonResponse.has("status")) {
                    String status = jsonResponse.getString("status");

                    if(status.equals("failed")) {
                        showError(jsonResponse.getString("error_message"));
                        updateDeviceState(DEVICE_STATE.DISCONNECTED_STATE);
                        tryCloseProgressDialog();
                        return;
                    }
                }

                // Both sections are read as text and parsed again as JSON objects. A missing key
                // throws JSONException, which the catch turns into the invalid-response message.
                status_json_str = jsonResponse.getString("device_status");
                settings_json_str = jsonResponse.getString("device_settings");

                JSONObject json_status = new JSONObject(status_json_str);
                JSONObject json_settings = new JSONObject(settings_json_str);

                // c_last_seen arrives as a string of whole seconds. For example, "3725" becomes "1
                // h ago" through secondsToTime; non-numeric text throws and falls into the catch.
                int totalSecs = Integer.parseInt(jsonResponse.getString("c_last_seen"));
                String last_connect_time = secondsToTime(totalSecs);
                Resources res = getResources();

                String ip = json_settings.getString("c_net_ip");
                String port = json_settings.getString("c_net_port");
                String gateway = json_settings.getString("c_net_host");
                String mac = json_settings.getString("c_net_mac");
                String dns = json_settings.getString("c_net_dns");
                String mask = json_settings.getString("c_net_mask");

                TextView last_seen_view = (TextView)findViewById(R.id.last_seen);
                last_seen_view.setText(res.getString(R.string.last_connection) + " " + last_connect_time);

                String email = json_settings.getString("c_email_addr");
                String port1_state = json_status.getString("c_port1_value");
                String port2_state = json_status.getString("c_port2_value");
                String port3_state = json_status.getString("c_port3_value");
                String port4_state = json_status.getString("c_port4_value");

                String temp1 = json_status.getString("c_temp1");
                String temp2 = json_status.getString("c_temp2");

                // A reading equal to -200 is shown as N/A. Any other reading keeps its text and
                // gets the label and a degree-Celsius suffix, so "21.5" shows as the label
                // followed by 21.5°C.
                if(Float.parseFloat(temp1) == -200)
                    m_temp1StateView.setText("N/A");
                else
                    m_temp1StateView.setText(res.getString(R.string.temp1_state) + " " + temp1 + "\u00B0" + "C");

                if(Float.parseFloat(temp2) == -200)
                    m_temp2StateView.setText("N/A");
                else
                    m_temp2StateView.setText(res.getString(R.string.temp2_state) + " " + temp2 + "\u00B0" + "C");

                // Port1
                boolean port1On;
                // Each flag is decimal text: 0 means off and any other number, not only 1, means
                // on. Non-numeric text throws NumberFormatException and is handled like any
                // malformed reply.
                if(Integer.parseInt(json_settings.getString("c_port1_on")) == 0) {
                    port1On = false;
                } else {
                    port1On = true;
                }

                // Port2
                boolean port2On;
                if(Integer.parseInt(json_settings.getString("c_port2_on")) == 0) {
                    port2On = false;
                } else {
                    port2On = true;
                }

                // Port3
                boolean port3On;
                if(Integer.parseInt(json_settings.getString("c_port3_on")) == 0) {
                    port3On = false;
                } else {
                    port3On = true;
                }

                boolean port4On;
                if(Integer.parseInt(json_settings.getString("c_port4_on")) == 0) {
                    port4On = false;
                } else {
                    port4On = true;
                }

                // Port1
                boolean port1Opened;
                // The c_portN_opened flags feed the contact switches, while the c_portN_on flags
                // above feed the port switches.
                if(Integer.parseInt(json_settings.getString("c_port1_opened")) == 0) {
                    port1Opened = false;
                } else {
                    port1Opened = true;
                }

                boolean port2Opened;
                if(Integer.parseInt(json_settings.getString("c_port2_opened")) == 0) {
                    port2Opened = false;
                } else {
                    port2Opened = true;
                }

                // Port3
                boolean port3Opened;
                if(Integer.parseInt(json_settings.getString("c_port3_opened")) == 0) {
                    port3Opened = false;
                } else {
                    port3Opened = true;
                }

                boolean port4Opened;
                if(Integer.parseInt(json_settings.getString("c_port4_opened")) == 0) {
                    port4Opened = false;
                } else {
                    port4Opened = true;
                }

                // Email Event
                boolean emailIsOn;
                if(Integer.parseInt(json_settings.getString("c_email_en")) == 0) {
                    emailIsOn = false;
                } else {
                    emailIsOn = true;
                }

                // Mobile Event
                boolean mobileIsOn;
                if(Integer.parseInt(json_settings.getString("c_GCM_en")) == 0) {
                    mobileIsOn = false;
                } else {
                    mobileIsOn = true;
                }

                // Temp event
                boolean tempIsOn;
                if(Integer.parseInt(json_settings.getString("c_temp1_en")) == 0) {
                    tempIsOn = false;
                } else {
                    tempIsOn = true;
                }

                // Temp2 event
                boolean temp2IsOn;
                if(Integer.parseInt(json_settings.getString("c_temp2_en")) == 0) {
                    temp2IsOn = false;
                } else {
                    temp2IsOn = true;
                }

                TextView output_state = (TextView)findViewById(R.id.output_port_state);
                // Any nonzero c_port_out is shown as HIGH and zero as LOW.
                if(Integer.parseInt(json_settings.getString("c_port_out")) != 0) {
                    output_state.setText(getResources().getString(R.string.output_port_state) + " HIGH");
                } else {
                    output_state.setText(getResources().getString(R.string.output_port_state) + " LOW");
                }

                // Thresholds must be integer text for parseInt. Text with a decimal point throws
                // and ends the update in the catch.
                int minTemp = Integer.parseInt(json_settings.getString("c_temp1_min"));
				int maxTemp = Integer.parseInt(json_settings.getString("c_temp1_max"));
				
				int minTemp2 = Integer.parseInt(json_settings.getString("c_temp2_min"));
                int maxTemp2 = Integer.parseInt(json_settings.getString("c_temp2_max"));

                String temp_event_state;
                // When the event is enabled, the summary lists both thresholds; min 10 and max 30
                // give "≤10°C ; ≥30°C". When it is disabled, the summary reads OFF and the
                // thresholds are not shown.
                if(tempIsOn){
                    temp_event_state = "\u2264" + Integer.toString(minTemp) +
                            "\u00B0" + "C ; \u2265" +
                            Integer.toString(maxTemp) + "\u00B0" + "C"
                            ;
                }else {
                    temp_event_state = "OFF";
                 }

                String temp2_event_state;
                if(temp2IsOn){
                    temp2_event_state = "\u2264" + Integer.toString(minTemp2) +
                            "\u00B0" + "C ; \u2265" +
                            Integer.toString(maxTemp2) + "\u00B0" + "C"
                            ;
                }else {
                    temp2_event_state = "OFF";
                }

                m_tempEventStateView.setText("T1: " + temp_event_state);
                m_temp2EventStateView.setText("T2: " + temp2_event_state);

                m_port1ValueView.setText(res.getString(R.string.port1_state) + " " + port1_state);
                m_port2ValueView.setText(res.getString(R.string.port2_state) + " " + port2_state);
                m_port3ValueView.setText(res.getString(R.string.port3_state) + " " + port3_state);
                m_port4ValueView.setText(res.getString(R.string.port4_state) + " " + port4_state);

                m_event1StateView.setText(res.getString(R.string.event1_state) + (port1On?" ON":" OFF"));
                m_event2StateView.setText(res.getString(R.string.event2_state) + (port2On?" ON":" OFF"));
                m_event3StateView.setText(res.getString(R.string.event3_state) + (port3On?" ON":" OFF"));
                m_event4StateView.setText(res.getString(R.string.event4_state) + (port4On?" ON":" OFF"));

                m_emailEventStateView.setText(res.getString(R.string.email_event_state) + (emailIsOn?" ON":" OFF"));
                m_mobileEventStateView.setText(res.getString(R.string.mobile_event_state) + (mobileIsOn?" ON":" OFF"));

                // Editors get the device's current network values, so a later network save sends
                // these same values back unless the user edits them.
                m_ipEdit.setText(ip);
                m_portEdit.setText(port);
                m_gatewayEdit.setText(gateway);
                m_macEdit.setText(mac);
                m_dnsEdit.setText(dns);
                m_maskEdit.setText(mask);

                // setChecked notifies the listeners from onCreate only when the state actually
                // changes. A change shows or hides the matching contact switch, range or email
                // field; a switch that already matches leaves its dependent view as it was.
                m_port1Switch.setChecked(port1On);
                m_port2Switch.setChecked(port2On);
                m_port3Switch.setChecked(port3On);
                m_port4Switch.setChecked(port4On);

                m_port1ContactSwitch.setChecked(port1Opened);
                m_port2ContactSwitch.setChecked(port2Opened);
                m_port3ContactSwitch.setChecked(port3Opened);
                m_port4ContactSwitch.setChecked(port4Opened);

                m_emailSwitch.setChecked(emailIsOn);
                m_mobileSwitch.setChecked(mobileIsOn);
                m_temperatureSwitch.setChecked(tempIsOn);
                m_temperature2Switch.setChecked(temp2IsOn);

                m_emailEdit.setText(email);

                // Ranges are set from the parsed integers even when the event is off. Their
                // dependent visibility comes only from the temperature switch listeners.
                m_temp1Range.setSelectedMinValue(minTemp);
                m_temp1Range.setSelectedMaxValue(maxTemp);
				
				m_temp2Range.setSelectedMinValue(minTemp2);
                m_temp2Range.setSelectedMaxValue(maxTemp2);

                // State and dialog are settled before registration, so the registration dialog
                // opened next is not the one this close affects.
                updateDeviceState(DEVICE_STATE.CONNECTED_STATE);
                tryCloseProgressDialog();

                // Registration is attempted only after a reply parsed without error, and only
                // while the device's registered flag is false. Every successful read of an
                // unregistered device therefore tries again.
                if(!m_deviceData.isRegistered())
                    registerDeviceOnServer();

            } catch(Exception e){
                showError("Invalid response from device ...");
                updateDeviceState(DEVICE_STATE.DISCONNECTED_STATE);
            }

            // Closing again here covers the catch path. tryCloseProgressDialog ignores a dialog
            // that is already closed.
            tryCloseProgressDialog();
        }

        // Network or HTTP failure. It marks the device disconnected and closes the dialog first,
        // then reports the message with the same null and empty fallback as postHandler.
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            updateDeviceState(DEVICE_STATE.DISCONNECTED_STATE);
            tryCloseProgressDialog();

            try{
                String errorMessage = error.getMessage();
                if(!errorMessage.isEmpty()){
                    showError(errorMessage);
                } else {
                    throw (new Exception());
                }

            } catch (Exception e) {
                showError("Unknown error");
            }
        }

        // Runs after either callback, as a final guarantee that the wait dialog is closed.
        public void onFinish(){
            tryCloseProgressDialog();
        }
    };

    /**
     * Reads the device and settings, binds views and listeners, then starts the first status read.
     * The device_data extra must be present because the device name is used at once for the title.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control);

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        m_deviceData = (DeviceData)getIntent().getSerializableExtra("device_data");

        setTitle(m_deviceData.getName());

        // Settings must be loaded before refreshPage below, since every request takes them.
        settings = SettingsManager.getSetting(this);

        final Button settings_tab = (Button) findViewById(R.id.settings_tab);
        final Button power_tab = (Button) findViewById(R.id.power_tab);
        final Button output_tab = (Button) findViewById(R.id.output_tab);
        final Switch email_switch = (Switch)findViewById(R.id.email_switch);
        final Button event_tab = (Button) findViewById(R.id.event_tab);
        final Button notificationSave = (Button)findViewById(R.id.notification_save_button);
        final Switch  mobile_switch = (Switch)findViewById(R.id.mobile_switch);

        m_temp1Range = (RangeSeekBar)findViewById(R.id.temp1_range);
        m_temp2Range = (RangeSeekBar)findViewById(R.id.temp2_range);
        m_portEventsSave = (Button)findViewById(R.id.port_events_save_button);
        m_networkSave    = (Button)findViewById(R.id.network_save_button);
        m_teperatureSave = (Button)findViewById(R.id.temp_save_button);
        m_teperature2Save = (Button)findViewById(R.id.temp2_save_button);
        power_control_save_button = (Button)findViewById(R.id.power_control_save_button);
        reboot_button = (Button)findViewById(R.id.reboot_button);
        m_temp1StateView = (TextView)findViewById(R.id.temperature1_state);
        m_temp2StateView = (TextView)findViewById(R.id.temperature2_state);
        m_tempEventStateView = (TextView)findViewById(R.id.temperature_event_state);
        m_temp2EventStateView = (TextView)findViewById(R.id.temperature2_event_state);
        m_port1ValueView = (TextView)findViewById(R.id.port1_state);
        m_port2ValueView = (TextView)findViewById(R.id.port2_state);
        m_port3ValueView = (TextView)findViewById(R.id.port3_state);
        m_port4ValueView = (TextView)findViewById(R.id.port4_state);
        m_event1StateView = (TextView)findViewById(R.id.event1_state);
        m_event2StateView = (TextView)findViewById(R.id.event2_state);
        m_event3StateView = (TextView)findViewById(R.id.event3_state);
        m_event4StateView = (TextView)findViewById(R.id.event4_state);
        m_emailEventStateView = (TextView)findViewById(R.id.email_state_view);
        m_mobileEventStateView = (TextView)findViewById(R.id.mobile_state_view);
        m_portEdit = (EditText)findViewById(R.id.port_edit);
        m_ipEdit = (EditText)findViewById(R.id.ip_edit);
        m_gatewayEdit = (EditText)findViewById(R.id.gate_edit);
        m_macEdit = (EditText)findViewById(R.id.mac_edit);
        m_dnsEdit = (EditText)findViewById(R.id.dns_edit);
        m_maskEdit = (EditText)findViewById(R.id.mask_edit);
        m_emailEdit = (EditText)findViewById(R.id.email_edit);
        // Address fields get the IP input filter and the port field the port filter, limiting what
        // can be typed. isNetworkFormValid still checks the full values before a save.
        m_ipEdit.setFilters(new InputFilter[] {new IpInputFilter()});
        m_maskEdit.setFilters(new InputFilter[] {new IpInputFilter()});
        m_dnsEdit.setFilters(new InputFilter[] {new IpInputFilter()});
        m_gatewayEdit.setFilters(new InputFilter[] {new IpInputFilter()});
        m_portEdit.setFilters(new InputFilter[] {new PortInputFilter()});

        // These look up the same ids as email_switch and mobile_switch above, so the local
        // variable and the field refer to one switch each.
        m_mobileSwitch =  (Switch)findViewById(R.id.mobile_switch);
        m_emailSwitch  =  (Switch)findViewById(R.id.email_switch);
        m_temperatureSwitch = (Switch)findViewById(R.id.temp_switch);
        m_temperature2Switch = (Switch)findViewById(R.id.temp2_switch);
        m_port1Switch = (Switch)findViewById(R.id.port1_switch);
        m_port2Switch = (Switch)findViewById(R.id.port2_switch);
        m_port3Switch = (Switch)findViewById(R.id.port3_switch);
        m_port4Switch = (Switch)findViewById(R.id.port4_switch);
        m_port1ContactSwitch = (Switch)findViewById(R.id.port1_contact_switch);
        m_port2ContactSwitch = (Switch)findViewById(R.id.port2_contact_switch);
        m_port3ContactSwitch = (Switch)findViewById(R.id.port3_contact_switch);
        m_port4ContactSwitch = (Switch)findViewById(R.id.port4_contact_switch);

		m_mobileSwitch.setSwitchTextAppearance(this, R.style.NotifySwitchTextAppearance);
        m_emailSwitch.setSwitchTextAppearance(this, R.style.NotifySwitchTextAppearance);
        m_port1Switch.setSwitchTextAppearance(this, R.style.NotifySwitchTextAppearance);
        m_port2Switch.setSwitchTextAppearance(this, R.style.NotifySwitchTextAppearance);
        m_port3Switch.setSwitchTextAppearance(this, R.style.NotifySwitchTextAppearance);
        m_port4Switch.setSwitchTextAppearance(this, R.style.NotifySwitchTextAppearance);
        m_port1ContactSwitch.setSwitchTextAppearance(this, R.style.NotifySwitchTextAppearance);
        m_port2ContactSwitch.setSwitchTextAppearance(this, R.style.NotifySwitchTextAppearance);
        m_port3ContactSwitch.setSwitchTextAppearance(this, R.style.NotifySwitchTextAppearance);
        m_port4ContactSwitch.setSwitchTextAppearance(this, R.style.NotifySwitchTextAppearance);
        m_temperatureSwitch.setSwitchTextAppearance(this, R.style.NotifySwitchTextAppearance);
        m_temperature2Switch.setSwitchTextAppearance(this, R.style.NotifySwitchTextAppearance);

        SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_container);

        // A pull to refresh clears focus from the scroll view and stops the swipe spinner at once.
        // Progress is then shown by the wait dialog that refreshPage opens.
        swipeLayout.setOnRefreshListener(
            new SwipeRefreshLayout.OnRefreshListener() {
                public void onRefresh() {

                    ScrollView scrollV = (ScrollView)findViewById(R.id.scrollView);
                    scrollV.clearFocus();

                    SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
                    swipeLayout.setRefreshing(false);

                    refreshPage();
                }
            });

        // These checks run only when Java assertions are enabled.
        assert(m_deviceData != null);
        assert(notifyClient != null);
        assert(settings_tab != null);
        assert(power_tab != null);

        final ScrollView scroll_view = (ScrollView)findViewById(R.id.scrollView);
        final ExpandLayout event_layout = (ExpandLayout)findViewById(R.id.event_control_layout);
        final ExpandLayout power_layout = (ExpandLayout)findViewById(R.id.power_control_layout);
        final ExpandLayout output_layout = (ExpandLayout)findViewById(R.id.output_layout);
        final ExpandLayout settings_layout = (ExpandLayout)findViewById(R.id.settings_layout);

        MultiStateToggleButton button = (MultiStateToggleButton)findViewById(R.id.mstb_multi_id);

        // Toggles the event section between VISIBLE and GONE and swaps the arrow icon. A section
        // in any other visibility, such as INVISIBLE, is left unchanged.
        event_tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LinearLayout layout = (LinearLayout)findViewById(R.id.event_control_layout);

                switch (layout.getVisibility()) {
                    case View.VISIBLE:
                        layout.setVisibility(View.GONE);
                        event_tab.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_more_white_24dp, 0);
                        break;

                    case View.GONE:
                        layout.setVisibility(View.VISIBLE);
                        event_tab.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_less_white_24dp, 0);
                        break;
                }
            }
        });

        // After a layout pass, if the event section has its visibility_changed flag set and is
        // visible, this scrolls so the tab sits at the top and then clears the flag. Clearing the
        // flag stops later layout passes from scrolling again, and reading the tab's position here
        // uses the layout that includes the expanded section.
        event_layout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if(event_layout.visibility_changed) {
                            if(event_layout.getVisibility() == View.VISIBLE)
                            {
                                scroll_view.smoothScrollTo(0, (int) event_tab.getY());
                                event_layout.visibility_changed = false;
                            }
                        }
                    }
                }
        );

        // Same one-shot scroll for the settings section, keyed on its own visibility_changed flag.
        settings_layout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if(settings_layout.visibility_changed) {
                            if(settings_layout.getVisibility() == View.VISIBLE)
                            {
                                scroll_view.smoothScrollTo(0, (int) settings_tab.getY());
                                settings_layout.visibility_changed = false;
                            }
                        }
                    }
                }
        );

        // Unlike the other tabs, this one also scrolls directly when expanding, using the tab
        // position from before the new layout pass.
        settings_tab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                LinearLayout layout = (LinearLayout)findViewById(R.id.settings_layout);
                final ScrollView view = (ScrollView)findViewById(R.id.scrollView);

                switch (layout.getVisibility()) {
                    case View.VISIBLE:
                        layout.setVisibility(View.GONE);
                        settings_tab.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_more_white_24dp, 0);
                        break;
                    case View.GONE:
                        layout.setVisibility(View.VISIBLE);
                        // The global layout listener above may scroll again after layout, when the
                        // section's visibility_changed flag is set.
                        view.smoothScrollTo(0, (int) settings_tab.getY());
                        settings_tab.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_less_white_24dp, 0);
                        break;
                }
            }

        });

        // Same one-shot scroll for the power section, keyed on its own flag and aligned to the
        // power tab.
        power_layout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if(power_layout.visibility_changed) {
                            if(power_layout.getVisibility() == View.VISIBLE)
                            {
                                scroll_view.smoothScrollTo(0, (int) power_tab.getY());
                                power_layout.visibility_changed = false;
                            }
                        }
                    }
                }
        );

        // Works on the power_layout reference found above rather than a fresh lookup. Only VISIBLE
        // and GONE are switched.
        power_tab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                switch (power_layout.getVisibility()) {
                    case View.VISIBLE:
                        power_layout.setVisibility(View.GONE);
                        power_tab.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_more_white_24dp, 0);
                        break;
                    case View.GONE:
                        power_layout.setVisibility(View.VISIBLE);
                        power_tab.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_less_white_24dp, 0);
                        break;
                }
            }

        });

        // Same one-shot scroll for the output section, aligned to the output tab.
        output_layout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if(output_layout.visibility_changed) {
                            if(output_layout.getVisibility() == View.VISIBLE)
                            {
                                scroll_view.smoothScrollTo(0, (int) output_tab.getY());
                                output_layout.visibility_changed = false;
                            }
                        }
                    }
                }
        );

        output_tab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                switch (output_layout.getVisibility()) {
                    case View.VISIBLE:
                        output_layout.setVisibility(View.GONE);
                        output_tab.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_more_white_24dp, 0);
                        break;
                    case View.GONE:
                        output_layout.setVisibility(View.VISIBLE);
                        output_tab.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_less_white_24dp, 0);
                        break;
                }
            }

        });

        // The second temperature range is shown only while its event switch is on.
        // sendTemperature2Settings likewise sends thresholds only in that state.
        m_temperature2Switch.setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        m_temp2Range.setVisibility(View.VISIBLE);
                    } else {
                        m_temp2Range.setVisibility(View.GONE);
                    }
                }
            }
        );

        // Same rule for the first range and its switch.
        m_temperatureSwitch.setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        m_temp1Range.setVisibility(View.VISIBLE);
                    } else {
                        m_temp1Range.setVisibility(View.GONE);
                    }
                }
            }
        );

        // The email editor is hidden while email is off but keeps its text.
        // sendNotificationSettings sends the address only when the switch is on.
        email_switch.setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    EditText email_edit = (EditText)findViewById(R.id.email_edit);
                    if (isChecked) {
                        email_edit.setVisibility(View.VISIBLE);
                    } else {
                        email_edit.setVisibility(View.GONE);
                    }
                }
            }
        );

        // Each port switch shows or hides its contact switch. A hidden contact switch's value is
        // not sent, because sendPortsEventsSettings includes c_portN_opened only for enabled
        // ports.
        m_port1Switch.setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Switch  port1ContactSwitch = (Switch)findViewById(R.id.port1_contact_switch);
                    if (isChecked) {
                        port1ContactSwitch.setVisibility(View.VISIBLE);
                    } else {
                        port1ContactSwitch.setVisibility(View.GONE);
                    }
                }
            }
        );

        m_port2Switch.setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Switch port2ContactSwitch = (Switch)findViewById(R.id.port2_contact_switch);
                    if (isChecked) {
                        port2ContactSwitch.setVisibility(View.VISIBLE);
                    } else {
                        port2ContactSwitch.setVisibility(View.GONE);
                    }
                }
            }
        );

        m_port3Switch.setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Switch port3ContactSwitch = (Switch)findViewById(R.id.port3_contact_switch);
                    if (isChecked) {
                        port3ContactSwitch.setVisibility(View.VISIBLE);
                    } else {
                        port3ContactSwitch.setVisibility(View.GONE);
                    }
                }
            }
        );

        m_port4Switch.setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Switch port4ContactSwitch = (Switch)findViewById(R.id.port4_contact_switch);
                    if (isChecked) {
                        port4ContactSwitch.setVisibility(View.VISIBLE);
                    } else {
                        port4ContactSwitch.setVisibility(View.GONE);
                    }
                }
            }
        );

        // Asks for confirmation before rebooting. The same listener handles both buttons and
        // decides by which button was pressed.
        reboot_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                String message = getResources().getString(R.string.reboot_dialog_message);
                String positive = getResources().getString(R.string.yes);
                String negative = getResources().getString(R.string.no);

                builder.setMessage(message).setPositiveButton(positive, rebootDialogListener)
                        .setNegativeButton(negative, rebootDialogListener).show();
            }
        });

        // All six save buttons share one listener that dispatches by view id.
        power_control_save_button.setOnClickListener(saveOnClickListener);
        m_networkSave.setOnClickListener(saveOnClickListener);
        notificationSave.setOnClickListener(saveOnClickListener);
        m_portEventsSave.setOnClickListener(saveOnClickListener);
        m_teperature2Save.setOnClickListener(saveOnClickListener);
        m_teperatureSave.setOnClickListener(saveOnClickListener);

        // Client retry and timeout settings are applied before the first status read so that
        // request uses them.
        NotifyDuinoClient.setMaxRetriesAndTimeout(2, 500);
        refreshPage();
    }

    /**
     * Shows the message for LENGTH_LONG in a snackbar attached to the swipe container. The text is
     * coloured red through the design library's snackbar_text view.
     */
    private void showError(String error_message) {

        SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
        final Snackbar snackbar = Snackbar.make(swipeLayout, error_message, Snackbar.LENGTH_LONG);

        View snackBarView = snackbar.getView();
        TextView textView = (TextView)snackBarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.RED);
        snackbar.show();
    }

    /**
     * Without an active connection it only shows the network error and sends nothing. Otherwise it
     * sends a GET with the device serial to getJsonHandler, opens the wait dialog, and hides the
     * state icon until the reply marks the device connected or disconnected.
     */
    public void refreshPage(){

        if (!isNetworkAvailable()) {

            showError(getResources().getString(R.string.network_error));

        } else {

            RequestParams params = new RequestParams();

            params.put("c_DevID", m_deviceData.getSerial());
            NotifyDuinoClient.get(ControlActivity.this, settings, params, getJsonHandler);

            showWaitDialog();
            updateDeviceState(DEVICE_STATE.NO_STATE);
        }
    }

    void registerDeviceOnServer() {

        EventClient.setMaxRetriesAndTimeout(3, 5000);
        RequestParams params = new RequestParams();

        String appId  = settings.getAppId();
        String domain = settings.getServerDomain();
        String port   = String.valueOf(settings.getServerPort());
        String url   = "http://" + domain + ":" + port + EventClient.ADD_DEVICE_URL;

        params.put("app_id", appId);
        params.put("serial", m_deviceData.getSerial());

        // This dialog has its own field, so the status read's handler, which closes the wait dialog
        // after this call, leaves it open until the event server answers.
        registrationDialog = ProgressDialog.show(ControlActivity.this,
                getResources().getString(R.string.progress_dialog_connecting),
                getResources().getString(R.string.progress_dialog_wait),
                true, false);

        EventClient.post(ControlActivity.this, url, params, new AsyncHttpResponseHandler() {

            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)  {

                try {
                    String response = new String(responseBody);
                    JSONObject jsonResponse = new JSONObject(response);
                    String status = jsonResponse.getString("status");
                    // Only a status of exactly "successfully" marks the device registered and
                    // broadcasts it. Any other status closes the dialog without an error and
                    // leaves the flag false, so the next successful status read tries again.
                    if(status.equals("successfully")) {

                        m_deviceData.setRegistered(true);
                        registerDevice();
                    }
                } catch (Exception e) {
                    showError("Failed to register on event server ...");
                }

                // Dismissal sits after the try/catch, so it runs on both the success path and the
                // parse-failure path.
                registrationDialog.dismiss();
            }

            // Transport failure closes the dialog before reporting. The registered flag stays
            // false.
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                registrationDialog.dismiss();
                showError("Failed to register on event server ...");
            }
        });
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    /**
     * The state item starts hidden. updateDeviceState shows it once a status read finishes.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_connected, menu);

        m_stateItem = menu.findItem(R.id.state_action);
        m_stateItem.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Formats an age using only the largest whole unit, with truncating division. For example,
     * 3725 gives "1 h ago", 125 gives "2 m ago" and 45 gives "45 s ago"; any value under 60,
     * including a negative one, is shown in seconds.
     */
    String secondsToTime(int totalSecs) {

        String result;

        if(totalSecs >=  3600)
        {
            result = String.valueOf(totalSecs / 3600) + " h";
        } else if(totalSecs >= 60) {
            result =  String.valueOf(totalSecs / 60) + " m";
        } else {
            result = String.valueOf(totalSecs) + " s";
        }

        result += " ago";

        return result;
    }

    /**
     * Does nothing until the menu exists. Calls made before onCreateOptionsMenu, such as from the
     * first refreshPage, are therefore dropped.
     */
    void updateDeviceState(DEVICE_STATE state) {

        if(m_stateItem != null)
        {
            switch (state) {
                case NO_STATE:
                    m_stateItem.setVisible(false);
                    break;
                case CONNECTED_STATE:
                    m_stateItem.setVisible(true);
                    m_stateItem.setIcon(R.drawable.ic_connected);
                    m_stateItem.setTitle(getResources().getString(R.string.connected_state));
                    break;
                case DISCONNECTED_STATE:
                    m_stateItem.setVisible(true);
                    m_stateItem.setIcon(R.drawable.ic_disconnected);
                    m_stateItem.setTitle(getResources().getString(R.string.disconnected_state));
                    break;
            }
        }
    }

    /**
     * Broadcasts NotifyActivity.DEVICE_REGISTERED with the device, now flagged as registered, so a
     * receiver for that action gets the updated copy.
     */
    void registerDevice() {

        Intent intent = new Intent(NotifyActivity.DEVICE_REGISTERED);
        intent.putExtra("device_data", m_deviceData);
        sendBroadcast(intent);
    }

    /**
     * Checks every field rather than stopping at the first failure, so each bad field gets its own
     * error mark in one pass. It returns true only when all six checks pass, and DNS and gateway
     * use the same IP rule as the address.
     */
    public boolean isNetworkFormValid() {

        boolean isValid = true;
        String port = m_portEdit.getText().toString();
        String ip   = m_ipEdit.getText().toString();
        String gateway = m_gatewayEdit.getText().toString();
        String mac = m_macEdit.getText().toString();
        String dns = m_dnsEdit.getText().toString();
        String mask = m_maskEdit.getText().toString();

        if(!Validator.isSubnetMaskValid(mask)) {
            m_maskEdit.setError(getResources().getString(R.string.mask_error));
            isValid = false;
        }

        if(!Validator.isPortValid(port)) {
            m_portEdit.setError(getResources().getString(R.string.port_error));
            isValid = false;
        }

        if(!Validator.isValidIp(ip)) {
            m_ipEdit.setError(getResources().getString(R.string.ip_error));
            isValid = false;
        }

        if(!Validator.isMacValid(mac)) {
            m_macEdit.setError(getResources().getString(R.string.mac_error));
            isValid = false;
        }

        if(!Validator.isValidIp(dns)) {
            m_dnsEdit.setError(getResources().getString(R.string.dns_error));
            isValid = false;
        }

        if(!Validator.isValidIp(gateway)) {
            m_gatewayEdit.setError(getResources().getString(R.string.gateway_error));
            isValid = false;
        }

        return isValid;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing true allows requests that are already running to be interrupted; pending
        // requests tied to this activity are cancelled so their handlers do not reach a finished
        // screen, and their dialogs are closed with it.
        NotifyDuinoClient.cancelRequests(this, true);
        EventClient.cancelRequests(this, true);
        tryCloseProgressDialog();
        // registrationDialog stays null if registration never started, hence the check.
        if(registrationDialog != null)
            registrationDialog.dismiss();
    }

    /**
     * Safe to call any number of times or before any dialog was created.
     */
    void tryCloseProgressDialog() {

        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Opens an indeterminate progress dialog that cannot be cancelled and stores it in the shared
     * field, replacing the previous reference.
     */
    void showWaitDialog() {

        progressDialog = ProgressDialog.show(this,
                getResources().getString(R.string.progress_dialog_connecting),
                getResources().getString(R.string.progress_dialog_wait),
                true, false);
    }

    /**
     * The action-bar home button closes this screen. Other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * If validation fails, nothing is sent and no dialog opens; the editors show their error marks
     * instead. The parameter keys match those read in getJsonHandler, so a read followed by a save
     * round-trips the same values.
     */
    public void sendNetworkSettings() {

        if(isNetworkFormValid()) {

            String port = m_portEdit.getText().toString();
            String ip   = m_ipEdit.getText().toString();
            String gateway = m_gatewayEdit.getText().toString();
            String mac = m_macEdit.getText().toString();
            String dns = m_dnsEdit.getText().toString();
            String mask = m_maskEdit.getText().toString();

            RequestParams params = new RequestParams();
            params.put("c_DevID", m_deviceData.getSerial());
            params.put("c_net_ip", ip);
            params.put("c_net_port", port);
            params.put("c_net_host", gateway);
            params.put("c_net_dns", dns);
            params.put("c_net_mask", mask);
            params.put("c_net_mac", mac);

            showWaitDialog();
            NotifyDuinoClient.post(ControlActivity.this, settings, params, postHandler);
        }
    }

    /**
     * One listener for all save buttons. It checks connectivity first so no request starts
     * offline, then picks the sender by view id; unknown ids do nothing.
     */
    private View.OnClickListener saveOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int id = v.getId();

            if(!isNetworkAvailable()) {

                showError(getResources().getString(R.string.network_error));

            } else { switch (id){

                case R.id.notification_save_button:
                    sendNotificationSettings();
                    break;

                case R.id.port_events_save_button:
                    sendPortsEventsSettings();
                    break;

                case R.id.temp_save_button:
                    sendTemperature1Settings();
                    break;

                case R.id.temp2_save_button:
                    sendTemperature2Settings();
                    break;

                case R.id.power_control_save_button:
                    sendPowerControlSettings();
                    break;

                case R.id.network_save_button:
                    sendNetworkSettings();
                    break;

                default:
                    break;
            }
            }
        }
    };

    /**
     * The enable flag is always sent. Thresholds are sent only when the event is enabled, so
     * turning it off leaves c_temp1_min and c_temp1_max out of the request. The selected values
     * are converted with intValue, so a selection of 18 to 25 sends "18" and "25".
     */
    public void sendTemperature1Settings() {

        RequestParams params = new RequestParams();

        params.put("c_DevID", m_deviceData.getSerial());
        params.put("c_temp1_en", m_temperatureSwitch.isChecked() ? "1" : "0");

        if(m_temperatureSwitch.isChecked()) {

            String min_temp = Integer.toString(m_temp1Range.getSelectedMinValue().intValue());
            String max_temp = Integer.toString(m_temp1Range.getSelectedMaxValue().intValue());

            params.put("c_temp1_min", min_temp);
            params.put("c_temp1_max", max_temp);
        }

        showWaitDialog();
        NotifyDuinoClient.post(ControlActivity.this, settings, params, postHandler);
    }

    /**
     * Mirrors sendTemperature1Settings for the second sensor's switch, range and c_temp2 keys.
     */
    public void sendTemperature2Settings() {

        RequestParams params = new RequestParams();

        params.put("c_DevID", m_deviceData.getSerial());
        params.put("c_temp2_en", m_temperature2Switch.isChecked() ? "1" : "0");

        if(m_temperature2Switch.isChecked()) {

            String min_temp = Integer.toString(m_temp2Range.getSelectedMinValue().intValue());
            String max_temp = Integer.toString(m_temp2Range.getSelectedMaxValue().intValue());

            params.put("c_temp2_min", min_temp);
            params.put("c_temp2_max", max_temp);
        }

        showWaitDialog();
        NotifyDuinoClient.post(ControlActivity.this, settings, params, postHandler);
    }

    /**
     * Sends the toggle's current value as c_port_out. getJsonHandler shows that key as HIGH when
     * nonzero and LOW when zero.
     */
    public void sendPowerControlSettings() {

        MultiStateToggleButton button = (MultiStateToggleButton)findViewById(R.id.mstb_multi_id);
        RequestParams params = new RequestParams();

        params.put("c_DevID", m_deviceData.getSerial());
        params.put("c_port_out", button.getValue());

        showWaitDialog();
        NotifyDuinoClient.post(ControlActivity.this, settings, params, postHandler);
    }

    /**
     * Turns the four port switches and four contact switches into "1" or "0" strings before
     * building the request.
     */
    public void sendPortsEventsSettings() {

        RequestParams params = new RequestParams();

        String e_port1_value;
        String e_port2_value;
        String e_port3_value;
        String e_port4_value;

        String e_port1_on;
        String e_port2_on;
        String e_port3_on;
        String e_port4_on;

        if(m_port1Switch.isChecked())
            e_port1_value = "1";
        else
            e_port1_value = "0";

        if(m_port2Switch.isChecked())
            e_port2_value = "1";
        else
            e_port2_value = "0";

        if(m_port3Switch.isChecked())
            e_port3_value = "1";
        else
            e_port3_value = "0";

        if(m_port4Switch.isChecked())
            e_port4_value = "1";
        else
            e_port4_value = "0";

        if(m_port1ContactSwitch.isChecked())
            e_port1_on = "1";
        else
            e_port1_on = "0";

        if(m_port2ContactSwitch.isChecked())
            e_port2_on = "1";
        else
            e_port2_on = "0";

        if(m_port3ContactSwitch.isChecked())
            e_port3_on = "1";
        else
            e_port3_on = "0";

        if(m_port4ContactSwitch.isChecked())
            e_port4_on = "1";
        else
            e_port4_on = "0";

        // c_portN_on carries the port switch and c_portN_opened carries the contact switch,
        // matching how getJsonHandler loads them.
        params.put("c_DevID", m_deviceData.getSerial());
        params.put("c_port1_on", e_port1_value);
        params.put("c_port2_on", e_port2_value);
        params.put("c_port3_on", e_port3_value);
        params.put("c_port4_on", e_port4_value);

        // Contact settings are sent only for enabled ports, so a disabled port's c_portN_opened is
        // left out of the request.
        if(m_port1Switch.isChecked())
            params.put("c_port1_opened", e_port1_on);

        if(m_port2Switch.isChecked())
            params.put("c_port2_opened", e_port2_on);

        if(m_port3Switch.isChecked())
            params.put("c_port3_opened", e_port3_on);

        if(m_port4Switch.isChecked())
            params.put("c_port4_opened", e_port4_on);

        showWaitDialog();
        NotifyDuinoClient.post(ControlActivity.this, settings, params, postHandler);
    }


    /**
     * Sends the email and mobile notification flags, plus the email address when email is enabled.
     */
    public void sendNotificationSettings() {

        // The address is validated only when email is enabled. An invalid address marks the
        // editor, sends nothing and opens no dialog.
        if(m_emailSwitch.isChecked() && !Validator.isValidEmailAddress(m_emailEdit.getText().toString())) {

            m_emailEdit.setError(getResources().getString(R.string.email_error));

        } else {

            RequestParams params = new RequestParams();

            String emailIsOn;
            if (m_emailSwitch.isChecked())
                emailIsOn = "1";
            else
                emailIsOn = "0";

            String mobileIsOn;
            if (m_mobileSwitch.isChecked())
                mobileIsOn = "1";
            else
                mobileIsOn = "0";

            String email = m_emailEdit.getText().toString();

            params.put("c_DevID", m_deviceData.getSerial());
            params.put("c_email_en", emailIsOn);
            params.put("c_GCM_en", mobileIsOn);

            // With email off, the address is not sent, even if the hidden editor still holds text.
            if (m_emailSwitch.isChecked())
                params.put("c_email_addr", email);


            showWaitDialog();
            NotifyDuinoClient.post(ControlActivity.this, settings, params, postHandler);
        }
    }

    /**
     * True only when there is an active network and it reports connected. This says nothing about
     * whether the device or the event server can be reached.
     */
    private boolean isNetworkAvailable() {

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
