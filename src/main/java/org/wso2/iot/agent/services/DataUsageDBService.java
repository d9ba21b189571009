/*
 * SQLiteOpenHelper singleton that keeps one row of usage totals per package in the app_data_usage
 * table. The COLUMNS array is the one schema list. onCreate builds the table from it, making the
 * first entry the TEXT primary key and each other entry an INTEGER. getAppUsage and addAppUsages
 * both address columns by their index in it. getAppUsage maps a row to a DataUsageHistory, and
 * addAppUsages writes a batch in one transaction, replacing rows by package.
 */
package org.wso2.iot.agent.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

import org.wso2.iot.agent.beans.DataUsageHistory;

/**
 * SQLite store of per-app data usage, one row per package.
 */
public class DataUsageDBService extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "data_usage.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "app_data_usage";
    /**
     * The order is fixed: index 0 is the key, and indexes 1 to 11 line up with the cursor reads
     * and ContentValues puts below. Inserting a column in the middle shifts every index after it.
     */
    private static final String[] COLUMNS = {"package", "lastUpdated", "wifiLastTotal",
            "mobileLastTotal", "wifiDailyTotal", "wifiWeeklyTotal", "wifiMonthlyTotal",
            "wifiCustomRangeTotal", "mobileDailyTotal", "mobileWeeklyTotal", "mobileMonthlyTotal",
            "mobileCustomRangeTotal"};
    /**
     * Shared by all callers; getInstance is synchronized, so two threads cannot both create it.
     */
    private static DataUsageDBService instance;

    private DataUsageDBService(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized DataUsageDBService getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the helper from holding an activity or service
            // context.
            instance = new DataUsageDBService(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // For example, the statement reads CREATE TABLE app_data_usage (package TEXT PRIMARY KEY,
        // lastUpdated INTEGER, wifiLastTotal INTEGER, and so on up to mobileCustomRangeTotal
        // INTEGER).
        StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE + " (package TEXT PRIMARY KEY");
        // Starts at 1 because column 0 is already declared as the key.
        for (int i = 1; i < COLUMNS.length; i++) {
            sql.append(", ").append(COLUMNS[i]).append(" INTEGER");
        }
        db.execSQL(sql.append(")").toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * @return The stored usage of the package, or null when there is none.
     */
    public DataUsageHistory getAppUsage(String packageName) {
        DataUsageHistory usage = null;
        // The package name is bound as a selection argument rather than put into the SQL text.
        // Try-with-resources closes the cursor.
        try (Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS, "package = ?",
                new String[]{packageName}, null, null, null)) {
            // The primary key allows at most one row; if there is none, usage stays null.
            if (cursor.moveToFirst()) {
                usage = new DataUsageHistory();
                usage.setPackageName(cursor.getString(0));
                usage.setLastUpdated(cursor.getLong(1));
                usage.setWifiLastTotal(cursor.getLong(2));
                usage.setMobileLastTotal(cursor.getLong(3));
                usage.setWifiDailyTotal(cursor.getLong(4));
                usage.setWifiWeeklyTotal(cursor.getLong(5));
                usage.setWifiMonthlyTotal(cursor.getLong(6));
                usage.setWifiCustomRangeTotal(cursor.getLong(7));
                usage.setMobileDailyTotal(cursor.getLong(8));
                usage.setMobileWeeklyTotal(cursor.getLong(9));
                usage.setMobileMonthlyTotal(cursor.getLong(10));
                usage.setMobileCustomRangeTotal(cursor.getLong(11));
            }
        }
        return usage;
    }

    /**
     * Inserts each usage, replacing the package's earlier row.
     */
    public void addAppUsages(List<DataUsageHistory> usages, Context context) {
        SQLiteDatabase db = getWritableDatabase();
        // If the loop throws, endTransaction runs without setTransactionSuccessful and rolls back
        // the rows already written in this batch.
        db.beginTransaction();
        try {
            for (DataUsageHistory usage : usages) {
                ContentValues values = new ContentValues();
                values.put(COLUMNS[0], usage.getPackageName());
                values.put(COLUMNS[1], usage.getLastUpdated());
                values.put(COLUMNS[2], usage.getWifiLastTotal());
                values.put(COLUMNS[3], usage.getMobileLastTotal());
                values.put(COLUMNS[4], usage.getWifiDailyTotal());
                values.put(COLUMNS[5], usage.getWifiWeeklyTotal());
                values.put(COLUMNS[6], usage.getWifiMonthlyTotal());
                values.put(COLUMNS[7], usage.getWifiCustomRangeTotal());
                values.put(COLUMNS[8], usage.getMobileDailyTotal());
                values.put(COLUMNS[9], usage.getMobileWeeklyTotal());
                values.put(COLUMNS[10], usage.getMobileMonthlyTotal());
                values.put(COLUMNS[11], usage.getMobileCustomRangeTotal());
                // CONFLICT_REPLACE deletes the package's existing row and inserts this one, so
                // every column takes the new object's value and nothing is merged.
                db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
