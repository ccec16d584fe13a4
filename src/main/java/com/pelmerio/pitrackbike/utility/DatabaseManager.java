/*
 * Stores positions in a single table, debug_positions, with one row per position, tagged with the
 * device's address. addDebugPosition inserts one row per call. getDebugPositions rebuilds Position
 * objects for one address through the full Position constructor. Both methods open their own
 * database handle and close it before returning.
 */
package com.pelmerio.pitrackbike.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelmerio.pitrackbike.model.Device;
import com.pelmerio.pitrackbike.model.Position;

import java.util.ArrayList;
import java.util.Date;

/**
 * SQLite store of the positions read from a tracker's debug characteristic.
 */
public class DatabaseManager extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "pitrackbike.db";
    /**
     * Raising this number runs onUpgrade, which drops the table and discards every stored debug
     * position.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_DEBUG_POSITIONS = "debug_positions";
    /**
     * Rows are matched by the exact string that Device.getAddress returns, so the same address in
     * a different case or format will not match.
     */
    private static final String COL_ADDRESS = "device_address";
    private static final String COL_DATE = "date";
    private static final String COL_LATITUDE = "latitude";
    private static final String COL_LONGITUDE = "longitude";
    private static final String COL_SYSTEM_TIMESTAMP = "system_timestamp";
    private static final String COL_SPEED = "speed";
    private static final String COL_3D_FIX = "is_3d_fix";
    private static final String COL_HDOP = "hdop";

    public DatabaseManager(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is the only key and there is no unique constraint, so storing the same position
        // twice produces two rows.
        db.execSQL("CREATE TABLE " + TABLE_DEBUG_POSITIONS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_ADDRESS + " TEXT, " + COL_DATE + " INTEGER, " + COL_LATITUDE + " REAL, " + COL_LONGITUDE + " REAL, "
                + COL_SYSTEM_TIMESTAMP + " INTEGER, " + COL_SPEED + " INTEGER, " + COL_3D_FIX + " INTEGER, " + COL_HDOP + " REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops the table rather than migrating it, then recreates an empty one.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEBUG_POSITIONS);
        onCreate(db);
    }

    public void addDebugPosition(Position position, Device device) {
        ContentValues values = new ContentValues();
        values.put(COL_ADDRESS, device.getAddress());
        // The date is stored in milliseconds from Date.getTime, and getDebugPositions reads it
        // back with new Date(ms), so the round trip keeps the value; the system timestamp is
        // stored in whatever unit Position holds.
        values.put(COL_DATE, position.getDate().getTime());
        values.put(COL_LATITUDE, position.getLatitude());
        values.put(COL_LONGITUDE, position.getLongitude());
        values.put(COL_SYSTEM_TIMESTAMP, position.getSystemTimestamp());
        values.put(COL_SPEED, position.getSpeed());
        // SQLite has no boolean type, so the flag is stored as 1 or 0 and read back with == 1.
        values.put(COL_3D_FIX, position.is3DFix() ? 1 : 0);
        values.put(COL_HDOP, position.getHdop());
        SQLiteDatabase db = getWritableDatabase();
        db.insert(TABLE_DEBUG_POSITIONS, null, values);
        // The handle is closed after each insert, so every call reopens the database.
        db.close();
    }

    /**
     * The device's stored debug positions, newest first.
     */
    public ArrayList<Position> getDebugPositions(Device device) {
        ArrayList<Position> positions = new ArrayList<Position>();
        SQLiteDatabase db = getReadableDatabase();
        // The address is passed as a bound argument rather than spliced into the SQL. Ordering by
        // date descending puts the newest first; an address with no rows yields an empty list.
        Cursor cursor = db.query(TABLE_DEBUG_POSITIONS, null, COL_ADDRESS + " = ?", new String[]{device.getAddress()}, null, null, COL_DATE + " DESC");
        while (cursor.moveToNext()) {
            positions.add(new Position(new Date(cursor.getLong(cursor.getColumnIndexOrThrow(COL_DATE))),
                    cursor.getFloat(cursor.getColumnIndexOrThrow(COL_LATITUDE)),
                    cursor.getFloat(cursor.getColumnIndexOrThrow(COL_LONGITUDE)),
                    cursor.getLong(cursor.getColumnIndexOrThrow(COL_SYSTEM_TIMESTAMP)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(COL_SPEED)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(COL_3D_FIX)) == 1,
                    cursor.getFloat(cursor.getColumnIndexOrThrow(COL_HDOP))));
        }
        // The cursor is closed before the database handle it reads from.
        cursor.close();
        db.close();
        return positions;
    }
}
