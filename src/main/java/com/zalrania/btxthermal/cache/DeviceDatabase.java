/*
 * Stores known devices in one SQLite table keyed by a unique address, reached through a lazily
 * created shared helper. save looks up the stored row by address, fills unset fields from it, then
 * updates or inserts. loadAll and findByAddress map rows back to DeviceInfo using the same columns
 * that toContentValues writes. Each write opens its own transaction on the writable database.
 */
package com.zalrania.btxthermal.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalrania.btxthermal.App;
import com.zalrania.btxthermal.model.DeviceInfo;
import com.zalrania.btxthermal.util.AppKeys;

import java.util.ArrayList;
import java.util.List;

public class DeviceDatabase extends SQLiteOpenHelper {

    /**
     * Shared helper, built once by getInstance and then reused for every call.
     */
    private static DeviceDatabase instance;

    /**
     * Double-checked locking: the outer check skips the lock once the helper exists, and the inner
     * check stops two threads that both saw null from building two helpers. It opens devices.db at
     * schema version 1 with App.instance as the context.
     */
    public static DeviceDatabase getInstance() {
        if (instance == null) {
            synchronized (DeviceDatabase.class) {
                if (instance == null) {
                    instance = new DeviceDatabase(App.instance, "devices.db", null, 1);
                }
            }
        }
        return instance;
    }

    public DeviceDatabase(Context context, String name,
                         SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Runs only when the file has no schema yet. device_address is unique, and save, delete
        // and findByAddress all key on it. toContentValues never writes id, so SQLite assigns it.
        sqLiteDatabase.execSQL("create table device_info(" +
                "id integer primary key autoincrement," +
                "com_type integer not null," +
                "device_model string not null," +
                "device_address string not null unique," +
                "device_last_connect_time string not null," +
                "device_resolution string not null);");

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Any version change drops the table, so every stored device is lost and onCreate rebuilds
        // it empty.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS device_info");
        onCreate(sqLiteDatabase);
    }


    /**
     * Mutates the passed device, so the caller sees the merged values afterwards. Blank fields are
     * filled from the stored row or from placeholders. A status of 0 counts as unset, so a stored
     * non-zero status is never overwritten with 0 here.
     */
    public void save(DeviceInfo device) {
        // At most one row can match because device_address is unique.
        DeviceInfo oldDevice = findByAddress(device.address);
        if (oldDevice != null) {
            if (device.resolution == null) {
                device.resolution = oldDevice.resolution;
            }
            if (device.lastConnectTime == null) {
                device.lastConnectTime = oldDevice.lastConnectTime;
            }
            if (device.deviceType == null) {
                device.deviceType = oldDevice.deviceType;
            }
            if (device.status == 0) {
                device.status = oldDevice.status;
            }
        }
        // An existing row is rewritten only when it differs after the merge. A new one is
        // inserted, where a missing model or resolution gets the AppKeys placeholder.
        if (oldDevice != null && !oldDevice.equals(device)) {
            update(device);
        } else if (oldDevice == null) {
            if (device.deviceType == null) {
                device.deviceType = AppKeys.unknownName;
            }
            if (device.resolution == null) {
                device.resolution = AppKeys.unknownResolution;
            }
            // lastConnectTime gets no placeholder. If it or the address is null, a not-null column
            // fails; SQLiteDatabase.insert then returns -1 and stores no row instead of throwing.
            insert(device);
        }
    }

    private void insert(DeviceInfo device) {
        SQLiteDatabase db = getWritableDatabase();
        // If insert throws, endTransaction runs without setTransactionSuccessful and the write is
        // rolled back.
        db.beginTransaction();
        try {
            db.insert("device_info", null, toContentValues(device));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Matches on address only and ignores the other fields; an unknown address deletes nothing.
     */
    public void delete(DeviceInfo device) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("device_info", "device_address=?",
                    new String[]{device.address});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update(DeviceInfo device) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Rewrites every mapped column of the row with this address. id is absent from the
            // values, so it stays unchanged.
            db.update("device_info", toContentValues(device), "device_address=?",
                    new String[]{device.address});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns an empty list, never null, when there are no rows or the query gives no cursor.
     */
    public List<DeviceInfo> loadAll() {
        List<DeviceInfo> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("device_info", null, null, null, null, null,
                "device_last_connect_time desc", null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                DeviceInfo device = new DeviceInfo();
                // Column mapping mirrors toContentValues: com_type to status, device_model to
                // deviceType, and device_last_connect_time to lastConnectTime.
                device.id = cursor.getLong(cursor.getColumnIndex("id"));
                device.status = cursor.getInt(cursor.getColumnIndex("com_type"));
                device.deviceType = cursor.getString(cursor.getColumnIndex("device_model"));
                device.address = cursor.getString(cursor.getColumnIndex("device_address"));
                device.lastConnectTime = cursor.getString(cursor.getColumnIndex("device_last_connect_time"));
                device.resolution = cursor.getString(cursor.getColumnIndex("device_resolution"));
                list.add(device);
            }
            cursor.close();
        }
        return list;
    }


    /**
     * Returns null when no row has this address.
     */
    public DeviceInfo findByAddress(String address) {
        Cursor cursor = rawQuery("SELECT * FROM device_info WHERE device_address=?",
                new String[]{address});
        DeviceInfo device = null;
        if (cursor != null) {
            // On a fresh cursor, moveToNext moves to the first row; false means there is no match.
            if (cursor.moveToNext()) {
                device = new DeviceInfo();
                device.id = cursor.getLong(cursor.getColumnIndex("id"));
                device.status = cursor.getInt(cursor.getColumnIndex("com_type"));
                device.deviceType = cursor.getString(cursor.getColumnIndex("device_model"));
                device.address = cursor.getString(cursor.getColumnIndex("device_address"));
                device.lastConnectTime = cursor.getString(cursor.getColumnIndex("device_last_connect_time"));
                device.resolution = cursor.getString(cursor.getColumnIndex("device_resolution"));
            }
            cursor.close();
        }
        return device;
    }

    /**
     * Returns an open cursor that the caller owns and must close, as findByAddress does.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery(sql, selectionArgs);
    }

    /**
     * There is no id entry, so inserts get a new autoincrement id and updates keep the existing
     * one. Null fields are stored as SQL NULL.
     */
    public ContentValues toContentValues(DeviceInfo device) {
        ContentValues values = new ContentValues();
        values.put("device_model", device.deviceType);
        values.put("device_address", device.address);
        values.put("device_last_connect_time", device.lastConnectTime);
        values.put("com_type", device.status);
        values.put("device_resolution", device.resolution);
        return values;
    }

}
