/*
 * Stores tracked points in a single SQLite table so they can be sent later. storeLocation inserts
 * a WLLocation and writes the new row id back onto it; getLocations rebuilds WLLocation objects
 * from every row in id order; removeLocations deletes a batch by those same ids. All three public
 * methods synchronize on the helper, so calls on one instance run one at a time, but separate
 * instances over the same file do not share that lock.
 */
package com.lordanex.lordanex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import java.util.ArrayList;

/**
 * Points that could not be pushed, kept until a later push succeeds.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "points.db";
    private static final String TABLE = "points";

    public DBHelper(Context context) {
        // Version 1 with no cursor factory; the file is opened lazily by the first get…Database
        // call, which runs onCreate when the file does not exist yet.
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, latitude REAL,"
                + " longitude REAL, altitude REAL, accuracy REAL, sats INTEGER, battery INTEGER, invis INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void storeLocation(WLLocation l) {
        ContentValues v = new ContentValues();
        v.put("time", l.loc.getTime());
        v.put("latitude", l.loc.getLatitude());
        v.put("longitude", l.loc.getLongitude());
        v.put("altitude", l.loc.getAltitude());
        v.put("accuracy", l.loc.getAccuracy());
        v.put("sats", l.sats);
        v.put("battery", l.battery);
        v.put("invis", l.invis ? 1 : 0);
        // insert returns the new row id, or -1 if the insert fails, so a failed store leaves id at
        // -1 just like an unstored point.
        l.id = getWritableDatabase().insert(TABLE, null, v);
    }

    /**
     * The stored points, oldest first, or null when none are stored.
     */
    public synchronized ArrayList<WLLocation> getLocations() {
        ArrayList<WLLocation> list = new ArrayList<WLLocation>();
        // Ordered by the autoincrement id, so rows come back in the order they were stored.
        Cursor c = getReadableDatabase().query(TABLE, null, null, null, null, null, "id");
        try {
            while (c.moveToNext()) {
                Location loc = new Location("db");
                loc.setTime(c.getLong(c.getColumnIndexOrThrow("time")));
                loc.setLatitude(c.getDouble(c.getColumnIndexOrThrow("latitude")));
                loc.setLongitude(c.getDouble(c.getColumnIndexOrThrow("longitude")));
                loc.setAltitude(c.getDouble(c.getColumnIndexOrThrow("altitude")));
                loc.setAccuracy(c.getFloat(c.getColumnIndexOrThrow("accuracy")));
                // sats and battery are narrowed back to byte, matching the WLLocation fields they
                // were stored from.
                WLLocation l = new WLLocation(loc, (byte) c.getInt(c.getColumnIndexOrThrow("sats")),
                        (byte) c.getInt(c.getColumnIndexOrThrow("battery")), c.getInt(c.getColumnIndexOrThrow("invis")) != 0);
                l.id = c.getLong(c.getColumnIndexOrThrow("id"));
                list.add(l);
            }
        } finally {
            c.close();
        }
        return list.isEmpty() ? null : list;
    }

    public synchronized void removeLocations(ArrayList<WLLocation> locations) {
        SQLiteDatabase db = getWritableDatabase();
        // One transaction for the whole batch: if any delete throws, endTransaction runs without
        // setTransactionSuccessful and every delete in the batch is rolled back. A point whose id
        // is still -1 matches no row.
        db.beginTransaction();
        try {
            for (WLLocation l : locations)
                db.delete(TABLE, "id = ?", new String[]{String.valueOf(l.id)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
