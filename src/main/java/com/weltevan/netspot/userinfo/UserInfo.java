package com.weltevan.netspot.userinfo;

import android.content.Context;

import com.weltevan.netspot.sqlite.DataBaseHandler;

public class UserInfo {
    private Context context;

    //Stores the user from the DB
    public static String USER_ID;
    /**
     * These fields are static, so every UserInfo instance in the process shares one copy of the
     * user's data.
     */
    public static String USER_NAME;
    public static String USER_GCM;
    public static String USER_EMAIL;
    public static String USER_AGE;
    public static String USER_GENDER;
    public static String USER_ADDRESS;
    public static String USER_API_KEY;
    public static String USER_PASSWORD;

    private DataBaseHandler db;

    public UserInfo (Context context){
        this.context = context;
    }

    /*
     * Stores the user information into the mobile database
     */
    public boolean storeUserInfoDB(String id, String name, String email, String password, String age, String gender, String address, String api_key, String gcm_id) {

        db = new DataBaseHandler(context);

        // Creates the table for the user information, if it does not exist
        db.createUserInfoTableIfNotExist();

        // Inserts the user data into the DB
        long insert = db.insertUserInfo(id, name, email, password, age, gender, address, gcm_id, api_key);

        // The insertion has been made correctly
        if (insert != -1) return true;
            // Error in the insertion
        else {
            // Only -1 from insertUserInfo counts as failure; any other returned value is reported
            // as a successful insert.
            return false;
        }
    }
}
