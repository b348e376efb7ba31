/*
 * Holds the database file name, the schema version, and the column names of the single user table.
 * It also holds the matching column indexes and the create and drop statements that
 * DataBaseHandler runs. The *_POS values must stay in step with the column order in the create
 * strings.
 */
package com.weltevan.netspot.sqlite;

public class DataBaseSchema {
    // database info.
    protected static final String DATABASE_NAME = "NetspotSQL.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which drops and recreates the user
     * table.
     */
    protected static final int DATABASE_VERSION = 3;

    // user info table.
    public static final String TABLE_NAME_USER_INFO = "User_Info";

    public static final String USER_ID = "User_Id";
    public static final String USER_EMAIL = "User_Email";
    public static final String USER_NAME = "User_Name";
    public static final String USER_PASSWORD = "User_Password";
    public static final String USER_AGE = "User_Age";
    public static final String USER_GENDER = "User_Gender";
    public static final String USER_ADDRESS = "User_Address";
    public static final String USER_API_KEY = "User_Api_Key";
    public static final String USER_GCM = "User_GCM";

    /**
     * These are indexes into a SELECT * row and follow the create statement's column order, so
     * reordering columns there shifts every index.
     */
    public static final int USER_ID_POS = 0;
    public static final int USER_EMAIL_POS = 1;
    public static final int USER_NAME_POS = 2;
    public static final int USER_PASSWORD_POS = 3;
    public static final int USER_AGE_POS = 4;
    public static final int USER_GENDER_POS = 5;
    public static final int USER_ADDRESS_POS = 6;
    public static final int USER_API_KEY_POS = 7;
    public static final int USER_GCM_POS = 8;

    // user info table creation.
    protected static final String TABLE_USER_INFO_CREATE_IF = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_USER_INFO +
            " (" + USER_ID + " INT(12) PRIMARY KEY, " + USER_EMAIL + " VARCHAR(64), " + USER_NAME + " VARCHAR(32), " +
            USER_PASSWORD + " VARCHAR(255), " + USER_AGE + " INT(8), " + USER_GENDER + " VARCHAR(16), " +
            USER_ADDRESS + " VARCHAR(64), " + USER_API_KEY + " VARCHAR(255), " + USER_GCM + " VARCHAR(255));";

    /**
     * Same columns as the create-if-missing string but without IF NOT EXISTS, so running it when
     * the table exists raises an error. Under SQLite affinity rules, "INT(12) PRIMARY KEY" is not
     * a rowid alias, and the VARCHAR lengths are not enforced.
     */
    protected static final String TABLE_USER_INFO_CREATE = "CREATE TABLE " + TABLE_NAME_USER_INFO +
            " (" + USER_ID + " INT(12) PRIMARY KEY, " + USER_EMAIL + " VARCHAR(64), " + USER_NAME + " VARCHAR(32), " +
            USER_PASSWORD + " VARCHAR(255), " + USER_AGE + " INT(8), " + USER_GENDER + " VARCHAR(16), " +
            USER_ADDRESS + " VARCHAR(64), " + USER_API_KEY + " VARCHAR(255), " + USER_GCM + " VARCHAR(255));";

    // user info drop table
    protected static final String TABLE_USER_INFO_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME_USER_INFO;
}
