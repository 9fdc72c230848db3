/*
 * Receives cloud messages carrying a message and a device serial and, when the serial matches a
 * stored device, posts a notification titled with that device's name. Tapping it opens
 * NotifyActivity with the OPEN_DEVICE action and the device attached, which forwards it to
 * ControlActivity. The sound comes from the saved preference if set, otherwise the system default
 * notification sound.
 */
package com.garteto.notifyduino;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

public class NotifyGcmListenerService  extends GcmListenerService {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        String serial = data.getString("serial");

        // A failed lookup leaves deviceData null, so an unknown serial or a database error
        // produces no notification.
        DeviceData deviceData = null;
        try {
            NotifyDataBase dataBase = new NotifyDataBase(this);
            deviceData = dataBase.getDeviceBySerial(serial);
        } catch(Exception e) {
            e.printStackTrace();
        }
        if(deviceData!=null) {

            if (from.startsWith("/topics/")) {
            }
            sendNotification(message,deviceData);
        }
    }

    private void sendNotification(String message, DeviceData deviceData) {
        Intent intent = new Intent(this, NotifyActivity.class);
        intent.putExtra("device_data",deviceData);
        intent.setAction(NotifyActivity.OPEN_DEVICE_ACTION);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras, so a tap opens the device the latest notification names.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 , intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored value is parsed as a URI only when the key exists; otherwise the system
        // notification sound is used.
        if (sharedPref.contains(SettingsManager.NOTIFICATION_SOUND_KEY))
        {
            String strUrl = sharedPref.getString(SettingsManager.NOTIFICATION_SOUND_KEY, SettingsManager.DEFAULT_NOTIFICATION_SOUND);
            defaultSoundUri = Uri.parse(strUrl);
        } else
            defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.ic_small_notification)
                .setContentTitle(deviceData.getName())
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Fixed id 0 makes each new notification replace the previous one.
        notificationManager.notify(0 , notificationBuilder.build());
    }

}
