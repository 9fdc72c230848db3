/*
 * Tests the push listener service by starting it with a message intent, then reads the posted
 * notifications through the NotificationManager shadow. A message names a device by serial; a
 * notification is expected only for a serial stored in NotifyDataBase, titled with the device name
 * and carrying the message text and the chosen sound. Tapping is simulated by opening the list
 * with the notification's saved intent.
 */
package com.garteto.notifyduino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Delivers a push message to the listener service, as the push service does. */
    private void push(String serial) {
        Intent message = new Intent(app, NotifyGcmListenerService.class)
                .putExtra("from", "/topics/global")
                .putExtra("message", "Port 1 opened")
                .putExtra("serial", serial);
        // startCommand hands the message intent to the created service, as the system does when it
        // starts a service.
        Robolectric.buildService(NotifyGcmListenerService.class, message).create().startCommand(0, 1);
    }

    @Test
    public void messageForAStoredDeviceNotifiesAndOpensItsControlScreen() {
        new NotifyDataBase(app).addDevice(DeviceListTest.device("Garage", "aa00", true));
        String sound = "content://media/internal/audio/media/7";
        // Stores a sound URI under the settings key, so the notification is expected to carry that
        // URI.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(SettingsManager.NOTIFICATION_SOUND_KEY, sound).commit();
        push("aa00");

        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Garage", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Port 1 opened", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(sound, notification.sound.toString());

        // The content PendingIntent's saved intent is what a tap would send; opening the list with
        // it must forward to the control screen for "aa00".
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        NotifyActivity list = Robolectric.buildActivity(NotifyActivity.class, tapped).setup().get();
        Intent control = shadowOf(list).getNextStartedActivity();
        assertEquals(ControlActivity.class.getName(), control.getComponent().getClassName());
        assertEquals("aa00", ((DeviceData) control.getSerializableExtra("device_data")).getSerial());
    }

    @Test
    public void messageForAnUnknownSerialPostsNothing() {
        new NotifyDataBase(app).addDevice(DeviceListTest.device("Garage", "aa00", true));
        push("ff99");

        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // An unknown serial must not be added to the database as a side effect.
        assertNull(new NotifyDataBase(app).getDeviceBySerial("ff99"));
    }

    @Test
    public void aSecondMessageOpensItsOwnDevice() {
        NotifyDataBase dataBase = new NotifyDataBase(app);
        dataBase.addDevice(DeviceListTest.device("Garage", "aa00", true));
        dataBase.addDevice(DeviceListTest.device("Cellar", "bb11", true));
        push("aa00");
        push("bb11");

        // Index 0 is expected to be the Cellar notification, and its tap intent must carry "bb11"
        // rather than the earlier "aa00".
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Cellar", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("bb11", ((DeviceData) tapped.getSerializableExtra("device_data")).getSerial());
    }
}
