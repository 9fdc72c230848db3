/*
 * Collects a new device's name and serial and returns them as an activity result. onCreate
 * attaches input filters and proposes a default name one above the highest numbered Device name
 * already stored. The button handler validates both fields and rejects any name or serial already
 * in the database. Only when every check passes does it return a new DeviceData under device_data.
 * Errors appear as red Snackbar messages.
 */
package com.garteto.notifyduino;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garteto.notifyduino.com.garteto.validator.NameInputFilter;
import com.garteto.notifyduino.com.garteto.validator.SerialInputFilter;
import com.garteto.notifyduino.com.garteto.validator.Validator;

import java.util.List;

public class NewDeviceActivity extends AppCompatActivity {

    private NotifyDataBase m_dataBase = new NotifyDataBase(NewDeviceActivity.this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_device);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        setTitle(R.string.new_device_title);
        final EditText serial_edit = (EditText)findViewById(R.id.serial_edit);
        final EditText name_edit = (EditText)findViewById(R.id.name_edit);
        final Button button = (Button)findViewById(R.id.add_button);

        serial_edit.setFilters(new InputFilter[]{new SerialInputFilter()});
        name_edit.setFilters(new InputFilter[]{new NameInputFilter()});

        // The names are read once, when the screen opens; with no matching stored names the field
        // shows Device1.
        List<String> names = m_dataBase.getNames();
        int biggest_index = getBiggestNameIndex(names);
        name_edit.setText("Device"+String.valueOf(biggest_index+1));
        assert button != null;
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // All checks run, so field errors and clash messages can appear together; both
                // clash checks always run because there is no existing record to exclude.
                boolean has_errors = false;

                 if(!Validator.isSerialValid(serial_edit.getText().toString()))
                 {
                     serial_edit.setError(getResources().getString(R.string.serial_error));
                     has_errors = true;
                 }

                if(!Validator.isNameValid(name_edit.getText().toString()))
                {
                    name_edit.setError(getResources().getString(R.string.name_error));
                    has_errors = true;
                }
                if(m_dataBase.isNameExist(name_edit.getText().toString())){
                    has_errors = true;
                    showError(getResources().getString(R.string.device_exist_error));

                }
                if(m_dataBase.isSerialExist(serial_edit.getText().toString())){
                    has_errors = true;
                    showError(getResources().getString(R.string.device_serial_exist_error));

                }
                if(!has_errors)
                {
                    Intent intent = new Intent();
                    EditText name_edit = (EditText)findViewById(R.id.name_edit);
                    EditText serial_edit = (EditText)findViewById(R.id.serial_edit);
                    // The registered flag keeps the constructor default of false, and the typed
                    // serial replaces the default one.
                    DeviceData deviceData = new DeviceData();
                    deviceData.setName(name_edit.getText().toString());
                    deviceData.setSerial(serial_edit.getText().toString());
                    intent.putExtra("device_data",deviceData);
                    setResult(RESULT_OK,intent);
                    finish();
                }
            }
        });
    }

    /**
     * Returns the largest number among names that start with Device and are all digits once Device
     * is removed, or 0 if none qualify; Device3, Device10, Devicex and Lamp give 10, so the
     * suggestion becomes Device11.
     */
    int getBiggestNameIndex(List<String> names){
        int biggest_index = 0;
        for (String name: names) {
            if(name.startsWith("Device")){
                // replace removes every occurrence and not just the prefix, so DeviceDevice2 is
                // read as 2.
                String index = name.replace("Device","");
                try {
                    // isNumeric accepts the empty string, so a bare Device name reaches parseInt
                    // empty and throws, as does a digit run too long for an int; both are caught
                    // and that name is ignored.
                    if(isNumeric(index))
                    {
                        int cur_index = Integer.parseInt(index);
                        if(cur_index > biggest_index)
                            biggest_index = cur_index;
                    }
                } catch(NumberFormatException e) {

                }
            }
        }
        return biggest_index;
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
     * Returns true when every character is a digit, which includes the empty string because the
     * loop never runs.
     */
    public static boolean isNumeric(String str)
    {
        for (char c : str.toCharArray())
        {
            if (!Character.isDigit(c)) return false;
        }
        return true;
    }
    /**
     * Shows a long Snackbar anchored to root_layout, with its message text turned red.
     */
    private void showError(String error_message) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.root_layout), error_message, Snackbar.LENGTH_LONG);
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.RED);
        snackbar.show();
    }
}
