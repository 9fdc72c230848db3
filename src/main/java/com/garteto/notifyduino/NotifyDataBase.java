/*
 * Stores devices in one SQLite table and converts rows to and from DeviceData. Reads and writes
 * here use the name, serial and registered columns; the ip, port, username and password columns
 * are created but never read or written by these methods. Rows are selected by name for updates
 * and deletes and by serial for lookups, so a name shared by two rows makes an update or delete
 * hit both, while a serial lookup takes the first match.
 */
package com.garteto.notifyduino;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class NotifyDataBase extends SQLiteOpenHelper {

    public static final String DEVICES_TABLE = "Devices";

    public static final String DEVICE_NAME = "name";
    public static final String DEVICE_SERIAL = "serial";
    public static final String DEVICE_REGISTERED = "registered";

    public static final String DATABASE_NAME = "NotifyDuino.db";

    public NotifyDataBase(Context context){
        // Version 1 of NotifyDuino.db; raising the number triggers onUpgrade.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + DEVICES_TABLE +
                " (name string," +
                "ip string , " +
                "port int, " +
                "username string, " +
                "password  string , " +
                "serial string , " +
                "registered boolean)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading drops the table and every stored device before recreating it empty.
        db.execSQL("DROP TABLE IF EXISTS " + DEVICES_TABLE);
        onCreate(db);
    }

    public void addDevice(DeviceData device) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(DEVICE_NAME, device.getName());
        values.put(DEVICE_SERIAL, device.getSerial());
        // The Boolean is stored as 1 or 0, which the readers turn back into a flag with getInt
        // greater than 0.
        values.put(DEVICE_REGISTERED, device.isRegistered());

        db.insert(DEVICES_TABLE, null, values);

        db.close();
    }

    public List<DeviceData> getAllDevices() {
        List<DeviceData> deviceList = new ArrayList<DeviceData>();
        String selectQuery = "SELECT  * FROM " + DEVICES_TABLE;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // An empty table leaves moveToFirst false and returns an empty list.
        if (cursor.moveToFirst()) {
            do {
                DeviceData device = new DeviceData();
                device.setName(cursor.getString(cursor.getColumnIndex(DEVICE_NAME)));
                device.setSerial(cursor.getString(cursor.getColumnIndex(DEVICE_SERIAL)));
                device.setRegistered(cursor.getInt(cursor.getColumnIndex(DEVICE_REGISTERED)) > 0);

                deviceList.add(device);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return deviceList;
    }

    public DeviceData getDeviceBySerial(String serial) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(DEVICES_TABLE, new String[] { DEVICE_NAME,DEVICE_SERIAL , DEVICE_REGISTERED }, DEVICE_SERIAL + "=?",
                new String[] { serial }, null, null, null, null);
        // Returns null when no row has that serial; with several matches only the first is read.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        DeviceData device = new DeviceData();
        device.setName(cursor.getString(cursor.getColumnIndex(DEVICE_NAME)));
        device.setSerial(cursor.getString(cursor.getColumnIndex(DEVICE_SERIAL)));
        device.setRegistered(cursor.getInt(cursor.getColumnIndex(DEVICE_REGISTERED)) > 0);
        cursor.close();

        return device;
    }

    public int updateDevice(DeviceData newDevice, DeviceData oldDevice) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(DEVICE_NAME, newDevice.getName());
        values.put(DEVICE_SERIAL, newDevice.getSerial());
        values.put(DEVICE_REGISTERED, newDevice.isRegistered());
        // The row is found by the old name, so a rename works; the return value is the count of
        // rows changed, 0 when the old name is absent.
        return db.update(DEVICES_TABLE, values, DEVICE_NAME + " = ?",
                new String[]{String.valueOf(oldDevice.getName())});
    }

    public void removeDevice(DeviceData device) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes by name alone, so every row sharing that name goes.
        db.delete(DEVICES_TABLE, DEVICE_NAME + " = ?",
                new String[] { device.getName() });
        db.close();
    }

    public boolean isNameExist(String deviceName)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(DEVICES_TABLE, new String[] {DEVICE_NAME,DEVICE_SERIAL , DEVICE_REGISTERED }, DEVICE_NAME + "=?",
                new String[] { deviceName }, null, null, null, null);
        // A null cursor counts as existing; otherwise the name exists when the query has at least
        // one row.
        boolean exists = cursor==null ? true : cursor.moveToFirst();
        if (cursor != null)
            cursor.close();
        return exists;
    }

    public List<String> getNames()
    {
        List<String> nameList = new ArrayList<String>();
        String selectQuery = "SELECT name FROM " + DEVICES_TABLE;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                // Column 0 is name, the only column the query selects.
                nameList.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return nameList;
    }

    public boolean isSerialExist(String deviceSerial)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(DEVICES_TABLE, new String[] {DEVICE_NAME,DEVICE_SERIAL , DEVICE_REGISTERED }, DEVICE_SERIAL + "=?",
                new String[] { deviceSerial }, null, null, null, null);
        boolean exists = cursor==null ? true : cursor.moveToFirst();
        if (cursor != null)
            cursor.close();
        return exists;
    }

    public String getNameBySerial(String deviceSerial)
    {
        // Stays empty when no row has the serial.
        String sDevice="";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(DEVICES_TABLE, new String[] {DEVICE_NAME,DEVICE_SERIAL , DEVICE_REGISTERED }, DEVICE_SERIAL + "=?",
                new String[] { deviceSerial }, null, null, null, null);

        if(cursor.moveToFirst())
            sDevice = cursor.getString(cursor.getColumnIndex(DEVICE_NAME));
        cursor.close();

        return sDevice;

    }

    public void setDevicesNotRegistered()
    {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // Stores the text false in every row; SQLite's getInt reads non-numeric text as 0, so
            // getAllDevices and getDeviceBySerial then report each device as unregistered.
            db.execSQL("UPDATE " + DEVICES_TABLE + " SET " + DEVICE_REGISTERED + "='" + "false" + "'");
        } catch (Exception exc)
        {
            exc.getMessage();
        }
    }
}
