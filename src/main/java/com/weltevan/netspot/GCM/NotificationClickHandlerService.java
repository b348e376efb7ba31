/*
 * Runs when the user taps a connection-request notification: it reads the asker's token and the
 * network's BSSID, security and ESSID from the intent extras and tells the server, through
 * ManageConnectionHandler, that permission for that network is granted. The server call runs on a
 * separate thread and its result is only logged.
 */
package com.weltevan.netspot.GCM;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.weltevan.netspot.resthandlers.ManageConnectionHandler;
import com.weltevan.netspot.templates.ConsultCheck;

//SERVICE
//IntentService that updates the manageConnection table and tells that this user has granted permission to the asker, and logs the result
public class NotificationClickHandlerService extends IntentService {

    /**
     * IntentService needs a worker name passed to its constructor, and the public no-argument
     * constructor lets the system create the service.
     */
    public NotificationClickHandlerService(){
        super("name");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        final String askerGCM = intent.getExtras().getString(GCMConstants.GCM_ASKER_GCM);
        final String netBSSID = intent.getExtras().getString(GCMConstants.GCM_NET_BSSID);
        final String netSecurity = intent.getExtras().getString(GCMConstants.GCM_NET_SECURITY);
        final String netESSID = intent.getExtras().getString(GCMConstants.GCM_NET_ESSID);

        Log.e("askerGCM Service", askerGCM);
        Log.e("netBSSID Service", netBSSID);
        Log.e("netSecurity Service", netSecurity);
        Log.e("netESSID Service", netESSID);
        final ManageConnectionHandler manageConnectionHandler = new ManageConnectionHandler();

        // onHandleIntent returns right after starting this thread, so it does not wait for the
        // server's answer.
        Thread manageWorkerThread = new Thread(new Runnable() {
            @Override
            public void run() {

                final ConsultCheck consultCheck = manageConnectionHandler.execute(netBSSID,askerGCM,GCMConstants.GCM_NET_PERMISSION_TRUE,netSecurity,netESSID);
                if (!consultCheck.getConsultError().equals("true")) {
                    Log.e("manageConnection: ", consultCheck.getConsultMessage());
                }else{
                    Log.e("manageConnection: ", consultCheck.getConsultMessage());
                }
            }
        });
        manageWorkerThread.start();
    }
}
