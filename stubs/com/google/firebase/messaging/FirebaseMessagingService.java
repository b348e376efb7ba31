package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Firebase's FirebaseMessagingService. Play services would hand each push to the
 * service the app registers for com.google.firebase.MESSAGING_EVENT; here the host asks for that
 * with deliverPendingMessages, which takes the pushes for a device's token from the push server the
 * netspot.server setting names (the server stand-in) and hands them to that service.
 */
public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Returns how many pushes were delivered. */
    public static int deliverPendingMessages(Context context, String token) throws Exception {
        String server = System.getProperty("netspot.server");
        if (server == null) {
            return 0;
        }
        HttpURLConnection con = (HttpURLConnection) new URL(server + "/push?token=" + URLEncoder.encode(token, "UTF-8")).openConnection();
        StringBuilder body = new StringBuilder();
        BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
        String line;
        while ((line = rd.readLine()) != null) {
            body.append(line);
        }
        rd.close();
        JSONArray pushes = new JSONArray(body.toString());
        if (pushes.length() == 0) {
            return 0;
        }
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveService(event, 0);
        FirebaseMessagingService service = (FirebaseMessagingService) Class.forName(info.serviceInfo.name).newInstance();
        service.attachBaseContext(context.getApplicationContext());
        service.onCreate();
        for (int i = 0; i < pushes.length(); i++) {
            JSONObject push = pushes.getJSONObject(i);
            JSONObject data = push.getJSONObject("data");
            Map<String, String> map = new HashMap<>();
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, data.getString(key));
            }
            service.onMessageReceived(new RemoteMessage(push.getString("from"), map));
        }
        service.onDestroy();
        return pushes.length();
    }
}
