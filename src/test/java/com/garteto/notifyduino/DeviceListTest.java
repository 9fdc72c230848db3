/*
 * Tests the device list screen under Robolectric, with devices put straight into NotifyDataBase
 * before the list opens. The add and edit flows build the activity the list started for a result,
 * drive it, then hand its result intent back to the list with receiveResult, because Robolectric
 * does not pass results between activities by itself. Remove and edit are reached by long-pressing
 * a row and picking from its context menu, as a user does.
 */
package com.garteto.notifyduino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

    /**
     * Built on the same application the screens use, so devices added here are the ones the list
     * loads when it opens.
     */
    private final NotifyDataBase dataBase = new NotifyDataBase(RuntimeEnvironment.getApplication());

    /**
     * Shared with ControlTest and PushTest to build a device from just a name, a serial and a
     * registered flag.
     */
    static DeviceData device(String name, String serial, boolean registered) {
        DeviceData device = new DeviceData();
        device.setName(name);
        device.setSerial(serial);
        device.setRegistered(registered);
        return device;
    }

    private static NotifyActivity openList() {
        return Robolectric.buildActivity(NotifyActivity.class).setup().get();
    }

    private static View row(NotifyActivity activity, int position) {
        ListView list = activity.findViewById(R.id.devicesView);
        // Asks the adapter for the row directly, so the row can be read whether or not the list
        // has laid it out.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int iconOf(View row) {
        // The drawable resource the icon was created from tells a registered row from an
        // unregistered one.
        return shadowOf(((ImageView) row.findViewById(R.id.registeredView)).getDrawable()).getCreatedFromResId();
    }

    /** Long-presses a row and picks an item of its context menu, as a user does. */
    private static void chooseFromContextMenu(NotifyActivity activity, int position, String item) {
        ListView list = activity.findViewById(R.id.devicesView);
        // Idling first lets the list lay out its rows so that getChildAt finds the row.
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(position).performLongClick();
        // Under Robolectric the context menu shows as an AlertDialog listing the item titles, so
        // items are matched by text.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItemAtPosition(i).toString().equals(item))
                shadowOf(items).performItemClick(i);
        // Runs the work posted by the item click, such as starting the editor or updating the
        // list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listShowsStoredDevicesWithTheirRegisteredIcon() {
        dataBase.addDevice(device("Garage", "aa00", true));
        dataBase.addDevice(device("Boiler", "bb11", false));
        NotifyActivity activity = openList();

        View first = row(activity, 0);
        assertEquals("Garage", text(first, R.id.deviceName));
        // The serial is shown with a "Serial - " prefix.
        assertEquals("Serial - aa00", text(first, R.id.deviceSerial));
        assertEquals(R.drawable.ic_registered, iconOf(first));
        assertEquals(R.drawable.ic_not_registered, iconOf(row(activity, 1)));
        // With rows present the empty view is hidden.
        assertEquals(View.GONE, activity.findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void emptyListShowsItsEmptyViewAndOnlyASecondBackWithinTwoSecondsLeaves() {
        NotifyActivity activity = openList();
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());

        // A first back press only shows the exit toast.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.exit_message), ShadowToast.getTextOfLatestToast());
        // Three seconds of fake time passes the two-second window, so the next press counts as a
        // first press again and only toasts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        activity.onBackPressed();
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        // A second press right after the first leaves by moving the task to the back.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void addDeviceSuggestsANameRejectsBadOrTakenValuesAndListsTheDevice() {
        dataBase.addDevice(device("Device7", "aa00", false));
        NotifyActivity list = openList();
        list.findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        NewDeviceActivity add = Robolectric.buildActivity(NewDeviceActivity.class, intent).setup().get();
        EditText name = add.findViewById(R.id.name_edit);
        EditText serial = add.findViewById(R.id.serial_edit);
        // With "Device7" stored, the suggested name is "Device8".
        assertEquals("Device8", name.getText().toString());

        // "zz" is not hex, so isSerialValid fails before anything is stored.
        serial.setText("zz");
        add.findViewById(R.id.add_button).performClick();
        assertEquals(add.getString(R.string.serial_error), serial.getError());

        serial.setText("aa00");
        // "aa00" already belongs to a stored device, so the error appears on screen and the screen
        // stays open.
        name.setText("Device7");
        add.findViewById(R.id.add_button).performClick();
        TestSupport.waitFor(() -> TestSupport.texts(add.getWindow().getDecorView())
                .contains(add.getString(R.string.device_serial_exist_error)));
        assertFalse(add.isFinishing());

        serial.setText("bb11");
        name.setText("Device8");
        add.findViewById(R.id.add_button).performClick();
        // A free serial and name let the screen finish; its result is then delivered to the list
        // by hand.
        assertTrue(add.isFinishing());
        shadowOf(list).receiveResult(intent, Activity.RESULT_OK, shadowOf(add).getResultIntent());

        // The new device becomes the second row, after Device7.
        assertEquals("Device8", text(row(list, 1), R.id.deviceName));
        assertEquals("Device8", dataBase.getDeviceBySerial("bb11").getName());
    }

    @Test
    public void editDeviceStoresItAndAChangedSerialMakesItUnregistered() {
        dataBase.addDevice(device("Garage", "aa00", true));
        dataBase.addDevice(device("Boiler", "bb11", true));
        NotifyActivity list = openList();
        chooseFromContextMenu(list, 0, list.getString(R.string.edit_context));
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        DeviceActivity edit = Robolectric.buildActivity(DeviceActivity.class, intent).setup().get();
        EditText name = edit.findViewById(R.id.name_edit);
        EditText serial = edit.findViewById(R.id.serial_edit);
        assertEquals("Garage", name.getText().toString());

        // "Boiler" is the other stored device's name, so the edit is refused with a toast.
        name.setText("Boiler");
        edit.findViewById(R.id.edit_button).performClick();
        assertEquals(edit.getString(R.string.device_exist_error), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        name.setText("Garage 2");
        // Changing a registered device's serial must clear its registered flag, checked in both
        // the row icon and the database.
        serial.setText("cc22");
        edit.findViewById(R.id.edit_button).performClick();
        shadowOf(list).receiveResult(intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());

        assertEquals("Garage 2", text(row(list, 0), R.id.deviceName));
        assertEquals(R.drawable.ic_not_registered, iconOf(row(list, 0)));
        DeviceData stored = dataBase.getDeviceBySerial("cc22");
        assertEquals("Garage 2", stored.getName());
        assertFalse(stored.isRegistered());
    }

    @Test
    public void removeDeviceTakesItOffTheListAndTheDatabase() {
        dataBase.addDevice(device("Garage", "aa00", false));
        dataBase.addDevice(device("Boiler", "bb11", false));
        NotifyActivity list = openList();
        chooseFromContextMenu(list, 0, list.getString(R.string.remove_context));

        ListView devices = list.findViewById(R.id.devicesView);
        // One row is left, and the database's name check no longer finds "Garage".
        assertEquals(1, devices.getAdapter().getCount());
        assertEquals("Boiler", text(row(list, 0), R.id.deviceName));
        assertFalse(dataBase.isNameExist("Garage"));
    }

    @Test
    public void helpMenuShowsTheHelpDialog() {
        NotifyActivity list = openList();
        // Clicks the help entry of the options menu through the shadow.
        shadowOf(list).clickMenuItem(R.id.help_action);

        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertTrue(TestSupport.texts(help.getWindow().getDecorView()).contains(list.getString(R.string.help_text)));
    }
}
