/*
 * Lets the user edit an existing device record passed in by the caller, and returns the edit as an
 * activity result. onCreate reads the DeviceData from the launching intent, fills the serial and
 * name fields, and attaches input filters. The button handler validates both fields and checks the
 * database for clashes. Only when every check passes does it send back both the new and the old
 * record. The Up button closes the screen without a result.
 */
package com.garteto.notifyduino;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garteto.notifyduino.com.garteto.validator.NameInputFilter;
import com.garteto.notifyduino.com.garteto.validator.SerialInputFilter;
import com.garteto.notifyduino.com.garteto.validator.Validator;

public class DeviceActivity extends AppCompatActivity {

    /**
     * The record being edited; it is never changed, so it can be returned as the old value and
     * used to tell which fields the user changed.
     */
    private DeviceData m_deviceData = null;
    private NotifyDataBase m_dataBase = new NotifyDataBase(DeviceActivity.this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        Intent intent = getIntent();
        m_deviceData = (DeviceData) intent.getSerializableExtra("device_data");
        // Without a record there is nothing to edit, so the screen closes at once and the return
        // skips all view setup.
        if(m_deviceData == null){
            finish();
            return;
        }
        final EditText serial_edit = (EditText)findViewById(R.id.serial_edit);
        final EditText name_edit = (EditText)findViewById(R.id.name_edit);
        final Button button = (Button)findViewById(R.id.edit_button);

        serial_edit.setText(m_deviceData.getSerial());
        name_edit.setText(m_deviceData.getName());


        // Filters are attached after setText, so the stored values are shown as they are even if a
        // filter would reject some of their characters.
        serial_edit.setFilters(new InputFilter[]{new SerialInputFilter()});
        name_edit.setFilters(new InputFilter[]{new NameInputFilter()});

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Every check runs even after one fails, so all field errors and clash messages
                // appear together.
                boolean has_errors = false;
                EditText ip_edit = (EditText)findViewById(R.id.ip_edit);
                String name = name_edit.getText().toString();
                String serial = serial_edit.getText().toString();
                if(!Validator.isSerialValid(serial))
                {
                    has_errors = true;
                    serial_edit.setError(getResources().getString(R.string.serial_error));
                }

                if(!Validator.isNameValid(name))
                {
                    name_edit.setError(getResources().getString(R.string.name_error));
                    has_errors = true;
                }

                // The lookup is skipped when the name is unchanged; otherwise the record would
                // clash with itself, so keeping the name Device1 while changing only the serial
                // would report Device1 as taken.
                if(!m_deviceData.getName().equals(name)){
                    if(m_dataBase.isNameExist(name)){
                        has_errors = true;
                        showError(getResources().getString(R.string.device_exist_error));
                    }
                }

                // Same rule for the serial: only a changed serial is looked up in the database.
                if(!m_deviceData.getSerial().equals(serial)){
                    if(m_dataBase.isSerialExist(serial)){
                        has_errors = true;
                        showError(getResources().getString(R.string.device_serial_exist_error));
                    }
                }

                if(!has_errors)
                {
                    Intent intent = new Intent();
                    // A new object is built instead of changing m_deviceData, so the old record
                    // still holds the values from before the edit; the registered flag is carried
                    // over because this screen cannot change it.
                    DeviceData deviceData = new DeviceData();
                    deviceData.setName(name);
                    deviceData.setSerial(serial);
                    deviceData.setRegistered(m_deviceData.isRegistered());
                    intent.putExtra("new_device_data",deviceData);
                    intent.putExtra("old_device_data",m_deviceData);
                    setResult(RESULT_OK,intent);
                    finish();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishing without setResult hands the caller RESULT_CANCELED.
                finish();

                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * Shows a short Toast with a black background and dark red text whose shadow is removed.
     */
    void showError(String error_message){
        Toast toast = Toast.makeText(this, error_message, Toast.LENGTH_SHORT);
        View view = toast.getView();

        //Replaces the Toast background with black
        view.setBackgroundResource(android.R.color.black);

        //Gets the TextView from the Toast so it can be editted
        TextView text = (TextView) view.findViewById(android.R.id.message);
        text.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        text.setShadowLayer(0, 0, 0, 0);

        toast.show();
    }
}
