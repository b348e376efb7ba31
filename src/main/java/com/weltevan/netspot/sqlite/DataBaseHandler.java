/*
 * Keeps a local SQLite table of user profile rows, built on SQLiteOpenHelper with the name,
 * version and SQL strings from DataBaseSchema. Creating the database runs the create-if-missing
 * statement, and an upgrade drops the table first, so stored rows are lost. Reads and the two
 * field updates re-run that create statement first, so they still work after dropUserInfoTable.
 * Neither update has a WHERE clause, so each one changes every row.
 */
package com.weltevan.netspot.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseHandler extends SQLiteOpenHelper {

    public DataBaseHandler(Context context) {
        super(context, DataBaseSchema.DATABASE_NAME, null, DataBaseSchema.DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DataBaseSchema.TABLE_USER_INFO_CREATE_IF);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping before recreating discards every stored user row whenever DATABASE_VERSION is
        // raised.
        db.execSQL(DataBaseSchema.TABLE_USER_INFO_DROP);
        onCreate(db);

    }

    public long insertUserInfo(String userId, String userName, String userEmail, String userPassword, String userAge, String userGender, String userAddress, String userGCMId, String userApiKey ) {
        long rowId = -1;
        try {
            SQLiteDatabase database = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(DataBaseSchema.USER_ID, userId);
            values.put(DataBaseSchema.USER_NAME, userName);
            values.put(DataBaseSchema.USER_EMAIL, userEmail);
            values.put(DataBaseSchema.USER_PASSWORD, userPassword);
            values.put(DataBaseSchema.USER_AGE, userAge);
            values.put(DataBaseSchema.USER_GENDER, userGender);
            values.put(DataBaseSchema.USER_ADDRESS, userAddress);
            values.put(DataBaseSchema.USER_API_KEY, userApiKey);
            values.put(DataBaseSchema.USER_GCM, userGCMId);

            // With CONFLICT_REPLACE, an existing row with the same User_Id primary key is replaced
            // instead of failing. The call returns the new row id, or -1 on error; -1 is also
            // returned when the SQLiteException catch runs.
            rowId = database.insertWithOnConflict(DataBaseSchema.TABLE_NAME_USER_INFO, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return rowId;
    }

    public Cursor getUserInfo() {
        // Create the table if doesn't exit
        createUserInfoTableIfNotExist();
        SQLiteDatabase database = getWritableDatabase();
        String SELECT_QUERY = "SELECT * FROM " + DataBaseSchema.TABLE_NAME_USER_INFO;
        // The caller owns the returned cursor and must close it. Its columns follow the create
        // statement's order, which matches the *_POS constants, so User_Email is at index 1.
        return database.rawQuery(SELECT_QUERY, null);
    }

    public void createUserInfoTableIfNotExist() {
        SQLiteDatabase database = getWritableDatabase();
        // Repeated calls leave an existing table and its rows untouched.
        database.execSQL(DataBaseSchema.TABLE_USER_INFO_CREATE_IF);
    }

    public void dropUserInfoTable() {
        SQLiteDatabase database = getWritableDatabase();
        database.execSQL(DataBaseSchema.TABLE_USER_INFO_DROP);
    }

    public void updateUserInfoGCM(String userGCMId) {
        createUserInfoTableIfNotExist();
        SQLiteDatabase database = getWritableDatabase();
        // With no WHERE clause, every row gets the new value. The value is bound through "?"
        // rather than joined into the SQL text.
        String UPDATE_QUERY = "UPDATE " + DataBaseSchema.TABLE_NAME_USER_INFO + " SET " + DataBaseSchema.USER_GCM + "=?";
        database.execSQL(UPDATE_QUERY, new Object[]{userGCMId});
    }

    public void updateUserInfoAddress(String userAddress) {
        createUserInfoTableIfNotExist();
        SQLiteDatabase database = getWritableDatabase();
        String UPDATE_QUERY = "UPDATE " + DataBaseSchema.TABLE_NAME_USER_INFO + " SET " + DataBaseSchema.USER_ADDRESS + "=?";
        database.execSQL(UPDATE_QUERY, new Object[]{userAddress});
    }
}
