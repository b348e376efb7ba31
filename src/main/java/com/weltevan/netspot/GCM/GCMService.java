package com.weltevan.netspot.GCM;

import android.content.Context;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

//Class to get the unique token for a user.
public class GCMService {
    private Context context;

    public GCMService(Context context) {
        this.context = context;
    }


    public String register() {
        String gcm;

        try {
            gcm = FirebaseInstanceId.getInstance().getToken();
            Log.e("RegisterToken: ", gcm);
            if (gcm == null) {
                gcm = GCMConstants.REGISTRATION_ERROR;
            }
        } catch (Exception e) {
            Log.e("RegisterToken: ", "NULL");
            gcm = GCMConstants.REGISTRATION_ERROR;
        }

        //Return the gcm unique token to further save in sqlite database
        return gcm;
    }
}
