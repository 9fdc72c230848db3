/*
 * Shows the saved devices in a list and keeps an in-memory list, its adapter and the
 * NotifyDataBase table in step. Devices are added through the floating button and
 * NewDeviceActivity, edited through the context menu and DeviceActivity, and removed from the
 * context menu. Add and edit results come back through onActivityResult, which writes both the
 * list and the database. A broadcast carrying a freshly registered device replaces the matching
 * entry. When launched with the OPEN_DEVICE action, as a notification does, it forwards the
 * attached device straight to ControlActivity.
 */
package com.garteto.notifyduino;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class NotifyActivity extends AppCompatActivity {

    /**
     * Built while the activity object is constructed; the helper only opens the database file on
     * the first read or write, which first happens in fillDevicesView.
     */
    private NotifyDataBase m_dataBase = new NotifyDataBase(this);
    /**
     * Backing list handed to DeviceAdapter; entries are replaced in place by index, so a list
     * change reaches the screen only after notifyDataSetChanged on m_deviceAdapter.
     */
    ArrayList<DeviceData> m_deviceList = new ArrayList<DeviceData>();

    DeviceAdapter m_deviceAdapter = null;
    /**
     * Set by the first back press and cleared 2000 ms later; a second press while it is set sends
     * the task to the background.
     */
    private boolean doubleBackToExitPressedOnce = false;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult, where only
     * add and edit have cases.
     */
    final int REQUEST_ADD_DEVICE = 1;
    final int REQUEST_EDIT_DEVICE = 2;
    final int REQUEST_REGISTER_DEVICE = 3;

    /**
     * Item ids for the device context menu, added in onCreateContextMenu and dispatched in
     * onContextItemSelected.
     */
    public static final int IDM_EDIT = 101;
    public static final int IDM_REMOVE = 102;

    /**
     * Intent action that makes onCreate open the attached device in ControlActivity;
     * NotifyGcmListenerService sets it on the intent behind its notifications.
     */
    public static final String OPEN_DEVICE_ACTION = "OPEN_DEVICE";

    /**
     * Broadcast action the registration receiver listens for; the broadcast must carry the
     * registered device under the device_data extra.
     */
    public static String DEVICE_REGISTERED = "device_registered";

    private BroadcastReceiver m_registrationReceiver = null;
    private IntentFilter m_registrationIntentFilter = new IntentFilter(DEVICE_REGISTERED);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent newDeviceIntent = new Intent(view.getContext(), NewDeviceActivity.class);
                startActivityForResult(newDeviceIntent, REQUEST_ADD_DEVICE);
            }
        });

        ListView devicesView = (ListView)findViewById(R.id.devicesView);
        devicesView.setEmptyView(findViewById(android.R.id.empty));
        registerForContextMenu(devicesView);

        // Loads the stored devices and creates m_deviceAdapter before the receiver or any activity
        // result can touch them.
        fillDevicesView();

        Intent intent = getIntent();
        String action=intent.getAction();

        // Only a launch whose action is OPEN_DEVICE forwards its device_data extra to
        // ControlActivity; a registered device is started for a result under
        // REQUEST_REGISTER_DEVICE, an unregistered one is started plainly.
        if (action != null && action.equals(OPEN_DEVICE_ACTION)) {
            Intent controlIntent = new Intent(this, ControlActivity.class);
            DeviceData data = (DeviceData) getIntent().getSerializableExtra("device_data");
            controlIntent.putExtra("device_data", data);
            if(data.isRegistered())
                startActivityForResult(controlIntent, REQUEST_REGISTER_DEVICE);
            else
                startActivity(controlIntent);
        }

        m_registrationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    DeviceData newData = (DeviceData) intent.getSerializableExtra("device_data");
                    // The list still holds the device as it was before registration, so a copy
                    // with the registered flag cleared is used to find it by indexOf, which relies
                    // on DeviceData.equals; the same copy then selects the database row by its
                    // name.
                    DeviceData oldData = new DeviceData();
                    oldData.copyObject(newData);
                    oldData.setRegistered(false);
                    // If no entry matches, indexOf returns -1 and set throws before anything
                    // changes; the empty catch below absorbs it.
                    int index = m_deviceList.indexOf(oldData);
                    m_deviceList.set(index, newData);
                    m_deviceAdapter.notifyDataSetChanged();
                    m_dataBase.updateDevice(newData,oldData);
                } catch(Exception e) {

                }
            }
        };
        // Registered for the activity's whole life and unregistered in onDestroy, so broadcasts
        // arriving while the activity is stopped still update the list.
        registerReceiver(m_registrationReceiver, m_registrationIntentFilter);
    }

    @Override
    public void onBackPressed() {
        // Example: a press at 0 ms shows the exit toast and a press at 1500 ms moves the task
        // back, while a press at 2500 ms only shows the toast again because the delayed runnable
        // has already reset the flag.
        if (doubleBackToExitPressedOnce) {
            moveTaskToBack(true);
        } else {
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, getResources().getString(R.string.exit_message), Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_notify, menu);
        return true;
    }

    /**
     * Tapping a row opens ControlActivity for that device without waiting for a result.
     */
    public AdapterView.OnItemClickListener deviceClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view,
                                int position, long id) {
            DeviceData data = (DeviceData)parent.getAdapter().getItem(position);
            Intent editDevice = new Intent(view.getContext(), ControlActivity.class);
            editDevice.putExtra("device_data", data);
            startActivity(editDevice);
        }

    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId())
        {
            case R.id.settings_action:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.help_action:
                // Help shows a dialog with a custom coloured title and the main_help_layout
                // content.
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                TextView title = new TextView(this);
                title.setText(getResources().getString(R.string.action_help));
                title.setBackground(getResources().getDrawable(R.drawable.dialog_header));
                title.setPadding(10, 10, 10, 10);
                title.setGravity(Gravity.CENTER);
                title.setTextColor(Color.WHITE);
                title.setTextSize(25);
                LinearLayout view = (LinearLayout)getLayoutInflater().inflate(R.layout.main_help_layout, null);
                alertDialog.setCustomTitle(title);
                alertDialog.setView(view);
                alertDialog.show();
                break;
            default:
                break;
        }

        // Every item, handled or not, returns the superclass result.
        return super.onOptionsItemSelected(item);
    }

    private void fillDevicesView() {
        // Appends rather than replaces, so it relies on m_deviceList being empty, as it is when
        // onCreate calls it once on a new activity.
        List<DeviceData> deviceList = m_dataBase.getAllDevices();
        for (DeviceData device : deviceList)
            m_deviceList.add(device);

        m_deviceAdapter = new DeviceAdapter(this, m_deviceList);
        ListView devicesView = (ListView)findViewById(R.id.devicesView);
        devicesView.setAdapter(m_deviceAdapter);

        devicesView.setOnItemClickListener(deviceClickListener);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Only the devices list gets a menu; the header shows the long-pressed device's name,
        // looked up through the adapter position in menuInfo.
        if (v.getId()==R.id.devicesView) {

            ListView lv = (ListView)v;
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)menuInfo;

            DeviceData deviceData = (DeviceData) lv.getItemAtPosition(acmi.position);

            TextView title = new TextView(this);
            title.setText( deviceData.getName());
            title.setBackground(getResources().getDrawable(R.drawable.dialog_header));
            title.setPadding(10, 10, 10, 10);
            title.setGravity(Gravity.CENTER);
            title.setTextColor(Color.WHITE);
            title.setTextSize(25);

            menu.setHeaderView(title);
            menu.add(0, IDM_EDIT, 0, getResources().getString(R.string.edit_context));
            menu.add(0, IDM_REMOVE, 0, getResources().getString(R.string.remove_context));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(m_registrationReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled child activities leave the list and database untouched.
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                case REQUEST_ADD_DEVICE:
                    try {
                        // If reading the extra or addDevice throws, the list add is skipped and
                        // the add error is shown; the adapter is notified either way.
                        DeviceData deviceData = (DeviceData)data.getSerializableExtra("device_data");
                        m_dataBase.addDevice(deviceData);
                        m_deviceList.add(deviceData);
                    } catch (Exception e) {
                        showError(getResources().getString(R.string.add_device_error));
                    }
                    m_deviceAdapter.notifyDataSetChanged();
                    break;
                case REQUEST_EDIT_DEVICE:
                    try {
                        DeviceData newData = (DeviceData)data.getSerializableExtra("new_device_data");
                        DeviceData oldData = (DeviceData)data.getSerializableExtra("old_device_data");

                        // A device whose serial changed is stored as unregistered.
                        if(!newData.getSerial().equals(oldData.getSerial()))
                            newData.setRegistered(false);
                        // The entry is found by the old data, the one DeviceActivity received, and
                        // the database row by the old name; a missing entry makes set throw and
                        // shows the edit error.
                        int index = m_deviceList.indexOf(oldData);
                        m_deviceList.set(index, newData);

                        m_dataBase.updateDevice(newData, oldData);

                    } catch (Exception e) {
                        showError(getResources().getString(R.string.edit_device_error));
                    }
                    m_deviceAdapter.notifyDataSetChanged();

                    break;
            }
        }
    }

    /**
     * Restyles the default toast view with dark red text, no shadow and a black background; it
     * depends on Toast.getView returning a view containing android.R.id.message.
     */
    void showError(String errorMessage)
    {
        Toast t = Toast.makeText(this,errorMessage,Toast.LENGTH_SHORT);
        View view = t.getView();

        TextView text = (TextView)view.findViewById(android.R.id.message);
        text.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        text.setShadowLayer(0, 0, 0, 0);
        view.setBackgroundResource(android.R.color.black);

        t.show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // menuInfo.position is the row that was long-pressed, so both actions act on the device
        // under the finger.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId())
        {
            case IDM_EDIT:
                // DeviceActivity must return new_device_data and old_device_data, which
                // onActivityResult reads under REQUEST_EDIT_DEVICE.
                Intent intent = new Intent(this, DeviceActivity.class);
                ListView view = (ListView)findViewById(R.id.devicesView);
                DeviceData data = (DeviceData)view.getItemAtPosition(menuInfo.position);
                intent.putExtra("device_data",data);
                startActivityForResult(intent, REQUEST_EDIT_DEVICE);
                return super.onContextItemSelected(item);
            case IDM_REMOVE:
                ListView devicesView = (ListView)findViewById(R.id.devicesView);
                DeviceAdapter adapter = (DeviceAdapter)devicesView.getAdapter();
                DeviceData deviceData = (DeviceData)devicesView.getItemAtPosition(menuInfo.position);
                // Removes the device from the adapter first, then deletes every database row with
                // the same name.
                adapter.remove(deviceData);
                m_dataBase.removeDevice(deviceData);
                return super.onContextItemSelected(item);
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Maps the screen density bucket to a label such as XHDPI for DENSITY_XHIGH; any density
     * without a case, including intermediate ones, yields Unknown.
     */
    private String getDeviceResolution()
    {
        String resolution = "";
        switch(getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                resolution ="LDPI";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                resolution ="MDPI";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                resolution ="HDPI";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                resolution ="XHDPI";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                resolution ="XXHDPI";
                break;
            case DisplayMetrics.DENSITY_TV:
                resolution ="TV";
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                resolution ="XXXHDPI";
                break;
            default:
                resolution ="Unknown";
                break;
        }
        return resolution;
    }

}
