/*
 * Handles incoming Firebase messages for connection requests and their answers, choosing the case
 * by the net_permission field. A message without that field is a request from another user and is
 * shown as a notification whose tap starts NotificationClickHandlerService with the request data.
 * A message with it answers this user's own request: if WaitActivity is still listening, the
 * static fields it checks are set to the password and GRANTED, or to NOT_GRANTED, and listening is
 * cleared.
 */
package com.weltevan.netspot.GCM;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.weltevan.netspot.R;
import com.weltevan.netspot.activities.WaitActivity;

import java.util.Map;

//SERVICE
//Service that gets the gcm message and either shows a connection request notification or passes the answer to WaitActivity
public class WifiGcmListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();
        // Keys are the GCMConstants names; any key the sender left out reads as null.
        Map<String, String> data = message.getData();

        //Get data internal
        String askerGCM = data.get(GCMConstants.GCM_ASKER_GCM);
        String netBSSID = data.get(GCMConstants.GCM_NET_BSSID);

        String netPermission = data.get(GCMConstants.GCM_NET_PERMISSION);
        String netPassword = data.get(GCMConstants.GCM_NET_PASSWORD);

        String netSecurity = data.get(GCMConstants.GCM_NET_SECURITY);
        String netESSID = data.get(GCMConstants.GCM_NET_ESSID);
        String askerName = data.get(GCMConstants.GCM_ASKER_NAME);

            if (netPermission == null) {

                Log.e("Asker_Name", askerName);
                Log.e("Asker_GCM:", askerGCM);
                Log.e("Net_BSSID: ", netBSSID);
                Log.e("Net_Security: ", netSecurity);
                Log.e("Net_ESSID: ", netESSID);

                // The current Wi-Fi SSID is read only for logging; it does not affect whether the
                // notification is shown.
                WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                String connectedNetESSID = wifiInfo.getSSID();

                Log.e("connectionInfo",connectedNetESSID);

                    // Topic messages and direct messages are handled the same way.
                    if (from.startsWith("/topics/")) {
                        sendNotification(askerGCM, netBSSID, netSecurity, netESSID, askerName);
                    } else {
                        sendNotification(askerGCM, netBSSID, netSecurity, netESSID, askerName);

                    }
            } else if (netPermission.equals(GCMConstants.GCM_NET_PERMISSION_TRUE)) {

                Log.e("NetPermission:", netPermission);
                Log.e("Net_BSSID: ", netBSSID);
                Log.e("Net_Security: ", netSecurity);
                Log.e("Net_ESSID: ", netESSID);

                // Only a WaitActivity that is still waiting takes the answer; an answer arriving
                // after listening was cleared is dropped. Setting listening to false last marks
                // the wait as over.
                if(WaitActivity.listening){
                    WaitActivity.netPassword = netPassword;
                    WaitActivity.granted = WaitActivity.GRANTED;
                    WaitActivity.listening = false;
                }

            } else {

                Log.e("NetPermission:", netPermission);
                Log.e("Net_BSSID: ", netBSSID);
                Log.e("Net_Security: ", netSecurity);
                Log.e("Net_ESSID: ", netESSID);

                // Any permission value other than "true", such as "false", counts as a refusal and
                // leaves netPassword untouched.
                if(WaitActivity.listening){
                    WaitActivity.granted = WaitActivity.NOT_GRANTED;
                    WaitActivity.listening = false;
                }
            }
    }

    /**
     * Builds the tap intent carrying the request data and posts a notification titled with the
     * asker's name.
     */
    private void sendNotification(String askerGCM, String netBSSID, String netSecurity, String netESSID, String askerName){
        Intent intent = new Intent(this,NotificationClickHandlerService.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(GCMConstants.GCM_ASKER_GCM,askerGCM);
        intent.putExtra(GCMConstants.GCM_NET_BSSID,netBSSID);
        intent.putExtra(GCMConstants.GCM_NET_SECURITY, netSecurity);
        intent.putExtra(GCMConstants.GCM_NET_ESSID, netESSID);
        intent.putExtra(GCMConstants.GCM_ASKER_NAME, askerName);

        // The request code comes from the current time so each request gets its own PendingIntent
        // instead of updating an earlier one with the same code; the cast keeps only the low 32
        // bits.
        int requestID = (int) System.currentTimeMillis();
        // FLAG_ONE_SHOT lets the pending intent fire once, so one notification can grant
        // permission only once.
        PendingIntent pendingIntent = PendingIntent.getService(this,requestID,intent,PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(getSmallIcon())
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),R.drawable.notification_icon))
                .setContentTitle("Petición de conexión de " + askerName)
                .setContentText("Pulsa para aceptar la conexión")
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Each request has its own id, so a later one doesn't replace one not yet answered.
        notificationManager.notify(requestID, notificationBuilder.build());
    }

    /**
     * Returns the same white icon on every Android version; the version check leaves the result
     * unchanged.
     */
    protected int getSmallIcon() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        }
        return R.drawable.notification_icon_white;
    }
}
