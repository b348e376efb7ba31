/*
 * When Firebase reports a new instance token, sends it to the server with the user's email and, if
 * the server accepts it, stores it in the local database and in UserInfo.USER_GCM. Nothing is sent
 * unless a user email and an earlier token are already set in UserInfo.
 */
package com.weltevan.netspot.GCM;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.weltevan.netspot.resthandlers.UpdateGCMHandler;
import com.weltevan.netspot.sqlite.DataBaseHandler;
import com.weltevan.netspot.templates.ConsultCheck;
import com.weltevan.netspot.userinfo.UserInfo;

//Class to listen for gcm token refreshes and update the token on the server and in the local database
public class InstanceIDListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        Log.e("Enter on Refresh: ","true");
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        Log.d("Refreshed token", "Refreshed token: " + refreshedToken);
        if(refreshedToken != null) {
            try {
                // Without an email there is no account to tie the token to, so the refresh is only
                // logged.
                if (UserInfo.USER_EMAIL != null && UserInfo.USER_GCM != null) {
                    UpdateGCMHandler updateGCMHandler = new UpdateGCMHandler();
                    ConsultCheck consultCheck = updateGCMHandler.execute(UserInfo.USER_EMAIL, refreshedToken);
                    // Any consult error other than the string "true" counts as success.
                    if (!consultCheck.getConsultError().equals("true")) {
                        try {
                            DataBaseHandler db = new DataBaseHandler(getApplicationContext());
                            db.updateUserInfoGCM(refreshedToken);
                        } catch (Exception e) {
                            Log.e("Error refreshing", e.getMessage());
                        }
                        // The in-memory token is updated even if the database write above threw.
                        UserInfo.USER_GCM = refreshedToken;
                        Log.e("Refreshed Success: ", refreshedToken);
                    } else {
                        Log.e("Refreshed Failed: ", refreshedToken);
                    }
                }
            }catch (Exception e){Log.e("UserInfo: ", "Uninitialized");}
        }else
            Log.e("Refresh Error","token is null");
    }
}
