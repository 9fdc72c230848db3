package com.garteto.notifyduino;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Passes 0 as the layout resource because getView inflates device_item itself.
 */
public class DeviceAdapter extends ArrayAdapter<DeviceData> {
    public DeviceAdapter(Context context, ArrayList<DeviceData> devices) {
       super(context, 0, devices);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
       // Get the data item for this position
       DeviceData deviceData = getItem(position);
       // Check if an existing view is being reused, otherwise inflate the view
       if (convertView == null) {
          // attachToRoot is false because the list adds the returned row to the parent itself.
          convertView = LayoutInflater.from(getContext()).inflate(
             R.layout.device_item, parent, false);
       }
       // Lookup view for data population
       TextView deviceName = (TextView) convertView.findViewById(R.id.deviceName);
       TextView deviceSerial = (TextView) convertView.findViewById(R.id.deviceSerial);
       ImageView deviceRegisteredView = (ImageView)convertView.findViewById(R.id.registeredView);
       // Populate the data into the template view using the data object
       deviceName.setText(deviceData.getName());
       deviceSerial.setText("Serial - "+deviceData.getSerial());
       // Both branches set an image, since a recycled row would otherwise keep the previous
       // device's icon.
       if(deviceData.isRegistered()){
          deviceRegisteredView.setImageResource(R.drawable.ic_registered);
       }else {
          deviceRegisteredView.setImageResource(R.drawable.ic_not_registered);
       }
       // Return the completed view to render on screen
       return convertView;
    }
}
