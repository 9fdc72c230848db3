package com.garteto.notifyduino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.yahoo.mobile.client.android.util.rangeseekbar.RangeSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.time.Duration;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ControlTest {

    private StandInServer server;
    private ControlActivity activity;

    @Before
    public void startServer() {
        server = TestSupport.startServer("aa00");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Opens the control screen of a registered device and waits for its first read. */
    private void open(String serial) {
        // The device is passed as registered, under the "device_data" extra the screen takes its
        // device from.
        open(new Intent(RuntimeEnvironment.getApplication(), ControlActivity.class)
                .putExtra("device_data", DeviceListTest.device("Garage", serial, true)));
    }

    /** Opens the screen with a copy of the intent, parcelled as the system delivers it. */
    private void open(Intent intent) {
        // Writing the intent to a parcel and reading it back gives the activity its own copy of
        // the DeviceData, as happens when the system delivers an intent.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        activity = Robolectric.buildActivity(ControlActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup().get();
        parcel.recycle();
        // Runs main-thread work posted during setup, up to 100 ms of fake time, before waiting for
        // the first answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitForAnswer();
    }

    private void waitForAnswer() {
        // A read or save counts as answered once the latest dialog is no longer showing.
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        waitForAnswer();
    }

    private void refresh() {
        activity.refreshPage();
        waitForAnswer();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A label is the string resource followed by the value, for example the temp1_state text
     * followed by " 22.5°C".
     */
    private String label(int stringId, String value) {
        return activity.getString(stringId) + value;
    }

    private void check(int switchId, boolean checked) {
        ((Switch) activity.findViewById(switchId)).setChecked(checked);
    }

    private void type(int editId, String text) {
        ((EditText) activity.findViewById(editId)).setText(text);
    }

    private void assertShows(String message) {
        TestSupport.waitFor(() -> TestSupport.texts(activity.getWindow().getDecorView()).contains(message));
    }

    /**
     * The connection state is an options menu entry, so it is found through the shadow's menu
     * rather than the view tree.
     */
    private MenuItem stateItem() {
        return shadowOf(activity).getOptionsMenu().findItem(R.id.state_action);
    }

    @Test
    public void readFillsTheViewsAndShowsTheDeviceConnected() {
        open("aa00");

        assertEquals(label(R.string.temp1_state, " 22.5\u00B0C"), text(R.id.temperature1_state));
        assertEquals("N/A", text(R.id.temperature2_state));
        assertEquals(label(R.string.port1_state, " 0"), text(R.id.port1_state));
        assertEquals(label(R.string.event1_state, " OFF"), text(R.id.event1_state));
        assertEquals(label(R.string.mobile_event_state, " ON"), text(R.id.mobile_state_view));
        assertEquals("T1: OFF", text(R.id.temperature_event_state));
        assertEquals(label(R.string.output_port_state, " LOW"), text(R.id.output_port_state));
        assertTrue(text(R.id.last_seen).matches(label(R.string.last_connection, " \\d+ s ago")));
        assertEquals("192.168.0.20", text(R.id.ip_edit));
        assertEquals("DE:AD:BE:EF:FE:ED", text(R.id.mac_edit));
        // The state entry's visibility and title are checked only after a refresh.
        refresh();
        assertTrue(stateItem().isVisible());
        assertEquals(activity.getString(R.string.connected_state), stateItem().getTitle());
    }

    @Test
    public void failedInvalidAndMissingAnswersShowTheirErrors() throws Exception {
        open("ff99");
        assertShows("unknown c_DevID");
        refresh();
        assertEquals(activity.getString(R.string.disconnected_state), stateItem().getTitle());

        // A second server on a free local port answers 200 with a four-byte body that is not JSON,
        // which should reach the invalid-response message.
        HttpServer notJson = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        notJson.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("<ok>".getBytes());
            exchange.close();
        });
        notJson.start();
        TestSupport.pointAppAt(notJson.getAddress().getPort());
        open("aa00");
        assertShows("Invalid response from device ...");
        notJson.stop(0);

        // Port 1 is expected to refuse the connection, so the test waits for any shown text
        // containing "refused".
        TestSupport.pointAppAt(1);
        open("aa00");
        TestSupport.waitFor(() -> TestSupport.texts(activity.getWindow().getDecorView()).stream()
                .anyMatch(shown -> shown.contains("refused")));
    }

    @Test
    public void eachTabExpandsAndCollapsesItsOwnSection() {
        open("aa00");
        Button power = activity.findViewById(R.id.power_tab);
        Button settings = activity.findViewById(R.id.settings_tab);
        View section = activity.findViewById(R.id.power_control_layout);

        power.performClick();
        assertEquals(View.VISIBLE, section.getVisibility());
        // Index 2 of the compound drawables is the right-hand one, the arrow that flips between
        // expand-less and expand-more.
        assertEquals(R.drawable.ic_expand_less_white_24dp, shadowOf(power.getCompoundDrawables()[2]).getCreatedFromResId());
        power.performClick();
        assertEquals(View.GONE, section.getVisibility());
        assertEquals(R.drawable.ic_expand_more_white_24dp, shadowOf(power.getCompoundDrawables()[2]).getCreatedFromResId());

        // Settings is checked against its own section, so a tab is shown to act only on the
        // section it owns.
        settings.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settings_layout).getVisibility());
        assertEquals(R.drawable.ic_expand_less_white_24dp, shadowOf(settings.getCompoundDrawables()[2]).getCreatedFromResId());
    }

    @Test
    public void firstGoodReadRegistersTheDeviceInTheListAndDatabase() {
        Robolectric.buildIntentService(RegistrationIntentService.class).create().handleIntent();
        String appId = SettingsManager.getSetting(RuntimeEnvironment.getApplication()).getAppId();
        TestSupport.waitFor(() -> server.tokenOf(appId) != null);
        NotifyDataBase dataBase = new NotifyDataBase(RuntimeEnvironment.getApplication());
        // The device is stored unregistered; the screen's first good read is what should mark it
        // registered.
        dataBase.addDevice(DeviceListTest.device("Garage", "aa00", false));
        NotifyActivity list = Robolectric.buildActivity(NotifyActivity.class).setup().get();
        ListView devices = list.findViewById(R.id.devicesView);
        // Idling lets the adapter fill the list before row 0 is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(devices).performItemClick(0);

        // The intent the list started is opened as it is, so the DeviceData travels from list to
        // control screen as in use.
        open(shadowOf(list).getNextStartedActivity());

        TestSupport.waitFor(() -> dataBase.getDeviceBySerial("aa00").isRegistered());
        assertTrue(server.hasDevice(appId, "aa00"));
        // Reads the list's own item, proving the row was updated as well as the database.
        assertTrue(((DeviceData) devices.getItemAtPosition(0)).isRegistered());
    }

    @Test
    public void networkSettingsAreCheckedThenSavedAndReadBack() {
        open("aa00");
        type(R.id.ip_edit, "192.168.0.30");
        type(R.id.mask_edit, "255.0.255.0");
        click(R.id.network_save_button);
        assertEquals(activity.getString(R.string.mask_error), ((EditText) activity.findViewById(R.id.mask_edit)).getError());
        assertEquals("192.168.0.20", server.setting("aa00", "c_net_ip"));

        type(R.id.mask_edit, "255.255.0.0");
        click(R.id.network_save_button);
        assertEquals("192.168.0.30", server.setting("aa00", "c_net_ip"));
        // Clearing the field before refreshing shows that the IP on screen comes back from the
        // device and is not left over from typing.
        type(R.id.ip_edit, "");
        refresh();
        assertEquals("192.168.0.30", text(R.id.ip_edit));
        assertEquals("255.255.0.0", text(R.id.mask_edit));
    }

    @Test
    public void notificationSettingsCheckTheAddressOnlyWhenEmailIsOn() {
        open("aa00");
        // The address is checked because the email switch is on; "me@" fails the email pattern.
        check(R.id.email_switch, true);
        type(R.id.email_edit, "me@");
        click(R.id.notification_save_button);
        assertEquals(activity.getString(R.string.email_error), ((EditText) activity.findViewById(R.id.email_edit)).getError());

        type(R.id.email_edit, "me@example.com");
        // Mobile notifications are switched off in the same save, so the refresh shows both switch
        // states as they were sent.
        check(R.id.mobile_switch, false);
        click(R.id.notification_save_button);
        assertEquals("me@example.com", server.setting("aa00", "c_email_addr"));
        refresh();
        assertEquals(label(R.string.email_event_state, " ON"), text(R.id.email_state_view));
        assertEquals(label(R.string.mobile_event_state, " OFF"), text(R.id.mobile_state_view));
    }

    @Test
    public void portEventsSendTheContactOnlyForPortsThatAreOn() {
        open("aa00");
        check(R.id.port1_switch, true);
        // Both contact switches are on but only port 1's event is on, so c_port2_opened is sent as
        // "0".
        check(R.id.port1_contact_switch, true);
        check(R.id.port2_contact_switch, true);
        click(R.id.port_events_save_button);
        assertEquals("1", server.setting("aa00", "c_port1_opened"));
        assertEquals("0", server.setting("aa00", "c_port2_opened"));
        refresh();
        assertEquals(label(R.string.event1_state, " ON"), text(R.id.event1_state));
        assertEquals(label(R.string.event2_state, " OFF"), text(R.id.event2_state));
    }

    @Test
    public void temperatureThresholdsAreSentOnlyWhileTheirEventIsOn() {
        open("aa00");
        check(R.id.temp_switch, true);
        RangeSeekBar range = activity.findViewById(R.id.temp1_range);
        range.setSelectedMinValue(5);
        range.setSelectedMaxValue(40);
        click(R.id.temp_save_button);
        ((RangeSeekBar) activity.findViewById(R.id.temp2_range)).setSelectedMinValue(-20);
        click(R.id.temp2_save_button);
        assertEquals("10", server.setting("aa00", "c_temp2_min"));
        refresh();
        // T1's summary is built from the selected range: at most 5 °C or at least 40 °C.
        assertEquals("T1: \u22645\u00B0C ; \u226540\u00B0C", text(R.id.temperature_event_state));
        assertEquals("T2: OFF", text(R.id.temperature2_event_state));
    }

    @Test
    public void outputToggleSelectionIsSavedAsThePortState() {
        open("aa00");
        ViewGroup toggle = activity.findViewById(R.id.mstb_multi_id);
        // Child 1 of the multi-state toggle is its second choice, saved as c_port_out "1" and
        // shown as HIGH.
        toggle.getChildAt(1).performClick();
        click(R.id.power_control_save_button);
        assertEquals("1", server.setting("aa00", "c_port_out"));
        refresh();
        assertEquals(label(R.string.output_port_state, " HIGH"), text(R.id.output_port_state));
    }

    @Test
    public void rebootIsSentOnlyAfterItIsConfirmed() throws InterruptedException {
        open("aa00");
        String justRebooted = label(R.string.last_connection, " 0 s ago");
        // Sleeping over one second makes the last-seen text differ from " 0 s ago" unless a reboot
        // resets it.
        Thread.sleep(1100);
        activity.findViewById(R.id.reboot_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        refresh();
        assertNotEquals(justRebooted, text(R.id.last_seen));

        activity.findViewById(R.id.reboot_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirmed reboot sends a request, so its answer is awaited before refreshing.
        waitForAnswer();
        refresh();
        assertEquals(justRebooted, text(R.id.last_seen));
    }
}
