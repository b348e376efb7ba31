/*
 * Background location check that shows at most one notification about a nearby store in the
 * late-morning window and at most one in the evening window each day. onCreate resets the per-day
 * flags, and it asks the service to stop outside the windows or when the current window's flag is
 * already set. onStartCommand connects the Google API client, onConnected requests high-accuracy
 * updates, and the first fix better than ACCURACY loads the stored user and queries NearMeHandler
 * on a worker thread. sendNotification picks one store that has not been notified in the last
 * seven days, using a JSON history kept in shared preferences whose dates isCurrentWeek decodes.
 * The worker calls stopSelf when it is done, and onDestroy disconnects the client.
 */
package com.weltevan.netspot.geocensing;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.weltevan.netspot.R;
import com.weltevan.netspot.activities.NearMeActivity;
import com.weltevan.netspot.resthandlers.NearMeHandler;
import com.weltevan.netspot.sqlite.DataBaseHandler;
import com.weltevan.netspot.sqlite.DataBaseSchema;
import com.weltevan.netspot.templates.Local;
import com.weltevan.netspot.templates.Store;
import com.weltevan.netspot.userinfo.UserInfo;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeocensingService extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener{

    /**
     * Latest fix that passed the accuracy limit; onLocationChanged sets it, and onConnected only
     * logs it if it is set.
     */
    private Location location;
    private GoogleApiClient googleApiClient;
    /**
     * Rebuilt in startLocationUpdates each time the client connects.
     */
    private LocationRequest locationRequest;
    //SharedPreferences
    private String GEOCENSING_PREFERENCES="Geocensing_Preferences";
    /**
     * Key in the GEOCENSING_PREFERENCES file; it is set to the text NULL when the nearby query
     * returns a first store without an ESSID.
     */
    private String LAST_LOCATION_PREFERENCE="Last_Location";
    //2 notificaciones por día
    private String GEOCENSING_TODAY="Geocensing_Today";
    /**
     * Keys in the GEOCENSING_TODAY file: CURRENT_DATE holds the last day seen, TODAY_1 and TODAY_2
     * mark that the morning or evening notification went out, and LOCAL_LIST_1 holds the JSON
     * history of notified stores, which both windows share.
     */
    private String TODAY="Today", TODAY_1="Today_1", TODAY_2="Today_2", CURRENT_DATE="Current_Date", LOCAL_LIST_1="Local_List_1";
    /**
     * Accuracy limit in meters, compared strictly; a fix reporting 120 or worse is dropped and the
     * service waits for the next update.
     */
    private final int ACCURACY = 120;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so no binder is offered.
        return null;
    }

    public GeocensingService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.e("GEOCENSING", "GEOCENSING SERVICE ONCREATE");

        //Comprobar horario para que no comprueben despues de la noche
        int hourOfDay, month, dayOfMonth, year;
        Calendar c = Calendar.getInstance();
        hourOfDay = c.get(Calendar.HOUR_OF_DAY);
        month = c.get(Calendar.MONTH);
        dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        year = c.get(Calendar.YEAR);
        // Calendar months start at 0, so month index 2, day 7, year Y gives "2 7 Y"; the same text
        // is the day key and the date stored with each notified store, and isCurrentWeek later
        // shifts it to a 1-based month.
        String formattedDate = month + " " + dayOfMonth + " " + year;

        SharedPreferences prefs = getSharedPreferences(GEOCENSING_TODAY, MODE_PRIVATE);

        // On the first run of a new day, or when no date has been stored yet, both window flags
        // are cleared so each window may notify once again.
        if (!prefs.getString(CURRENT_DATE,"NULL").equals(formattedDate)) {
            Log.e("Geocensing_current_dat0", formattedDate);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(CURRENT_DATE, formattedDate);
            editor.putBoolean(TODAY_1, false);
            editor.putBoolean(TODAY_2, false);
            editor.apply();
        }

        // Only hours 10 to 14 and 17 to 21 pass; at 9:30 or 16:45 the else branch asks to stop.
        // stopSelf does not end onCreate, so the client below is still built on every path.
        if(hourOfDay<15 && hourOfDay>9 ){
            if(prefs.getBoolean(TODAY_1, false)){
                Log.e("Geocensing_today_post1", prefs.getBoolean(TODAY_1, false)+"");
                stopSelf();
            }
        }else if (hourOfDay<22 && hourOfDay>16){
            if (prefs.getBoolean(TODAY_2, false)) {
                Log.e("Geocensing_today_post2", prefs.getBoolean(TODAY_2, false)+"");
                stopSelf();
            }
        }else{
            stopSelf();
        }

        // Built once per service instance; onStartCommand and onDestroy both call it without a
        // null check.
        if (googleApiClient == null) {
            /// Create an google api client builder to access google api
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    @Override
    public void onDestroy() {
        Log.e("GEOCENSING", "GEOCENSING SERVICE ONDESTROY");
        // Ends location updates if they are still running, for example when no accurate fix or no
        // stored user was found.
        googleApiClient.disconnect();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /// Connect the google api client
        googleApiClient.connect();
        // If the process is killed, the system does not recreate the service until something
        // starts it again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onLocationChanged(final Location location) {
        // Updates keep arriving until a fix passes this check and a user row exists; only then is
        // the client disconnected.
        if (location.getAccuracy() < ACCURACY ){
            this.location = location;
            Log.e("Location_changed:", location.toString());
            DataBaseHandler db = new DataBaseHandler(this);
            db.createUserInfoTableIfNotExist();
            // Only the first row is read. With no row, no request is made and the client stays
            // connected, so later accurate fixes repeat this lookup.
            Cursor cursor = db.getUserInfo();
            if (cursor.moveToFirst()) {
                // it is not empty
                UserInfo.USER_ID = cursor.getString(DataBaseSchema.USER_ID_POS);
                UserInfo.USER_EMAIL = cursor.getString(DataBaseSchema.USER_EMAIL_POS);
                UserInfo.USER_NAME = cursor.getString(DataBaseSchema.USER_NAME_POS);
                UserInfo.USER_PASSWORD = cursor.getString(DataBaseSchema.USER_PASSWORD_POS);
                UserInfo.USER_AGE = cursor.getString(DataBaseSchema.USER_AGE_POS);
                UserInfo.USER_GENDER = cursor.getString(DataBaseSchema.USER_GENDER_POS);
                UserInfo.USER_ADDRESS = cursor.getString(DataBaseSchema.USER_ADDRESS_POS);
                UserInfo.USER_API_KEY = cursor.getString(DataBaseSchema.USER_API_KEY_POS);
                UserInfo.USER_GCM = cursor.getString(DataBaseSchema.USER_GCM_POS);

                Log.e("GEOCENSING", UserInfo.USER_EMAIL);

                // The request runs on its own thread, not on the main thread that delivers
                // location updates. The client is disconnected first, which ends the updates, so
                // one accurate fix starts one request.
                googleApiClient.disconnect();
                Thread separateThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        NearMeHandler nearMeHandler = new NearMeHandler();
                        // The coordinates go as decimal text, and the call returns the store list
                        // on this worker thread, so the main thread is not held up.
                        final List<Store> stores = nearMeHandler.execute(UserInfo.USER_EMAIL, UserInfo.USER_PASSWORD,
                                Double.toString(location.getLatitude()),
                                Double.toString(location.getLongitude()));
                        // Only the first store decides the outcome: a null list, or a consultError
                        // of "true", sends nothing and goes straight to stopSelf.
                        if (stores != null && !stores.get(0).getConsultError().equals("true")){
                            if (stores.get(0).getStoreESSID() != null) {
                                try {
                                    sendNotification(stores);
                                } catch (IOException e) {
                                    Log.e("Geocensing","Not Sent");
                                    e.printStackTrace();
                                }
                            } else {
                                // A first store with no ESSID sends no notification and writes
                                // NULL to the last-location key in the other preferences file
                                // instead.
                                SharedPreferences prefs = getSharedPreferences(GEOCENSING_PREFERENCES, MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString(LAST_LOCATION_PREFERENCE, "NULL");
                                editor.apply();
                            }
                        }
                        // Runs on every path of the worker, whatever the outcome; it leads to
                        // onDestroy and the client's disconnect.
                        stopSelf();
                    }
                });
                separateThread.start();
            }
            // The worker reads only the UserInfo fields and the captured location, not the cursor
            // or the database, which are released here right after it starts.
            cursor.close();
            db.close();
        } else{
            Log.e("GEOCENSING", "Not enought accurate");
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Once connected with google api, get the location
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            stopSelf();
        } else {
                if(location!=null){
                    Log.e("Location:", location.toString());
                }
                startLocationUpdates();
        }
    }

    /**
     * Starts receiving location updates if a location permission is granted
     * */
    protected void startLocationUpdates() {
        try {
            // Create the location request to start receiving updates
            locationRequest = LocationRequest.create();

            // High accuracy is needed so that fixes can pass the 120 meter limit in
            // onLocationChanged.
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Updates come about every second, but no faster than every 500 ms, until an accurate
            // fix starts the request, or stopSelf leads to onDestroy, and the client disconnects.
            locationRequest.setInterval(1000);
            locationRequest.setFastestInterval(500);

            // Same rule as in onConnected: either permission allows the request, and with neither
            // the service stops.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                stopSelf();
            } else {
                // Request for location updates
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        googleApiClient, locationRequest, this);
            }
        }catch (Exception e){
            // Any failure is only logged, and the service then runs without location updates until
            // it is stopped.
            Log.e("GEOCENSING", e.getMessage());
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    //Borrar las notificaciones más de una semana
    //Enviar notificación 9 - 15
    //Enviar notificacion 16 - 21
    private void sendNotification(List<Store> localsCerca) throws IOException {

        // Runs on the worker thread with the list from NearMeHandler, whose first element the
        // caller has already read. The date and flags are checked again because the hour may have
        // changed since onCreate; one call notifies at most one store, and only in a window whose
        // flag is still false.
        Log.e("Geocensing_send_notif", "enter");

        //Comprobar horario para que no comprueben despues de la noche
        int hourOfDay, month, dayOfMonth, year;
        Calendar c = Calendar.getInstance();
        hourOfDay = c.get(Calendar.HOUR_OF_DAY);
        month = c.get(Calendar.MONTH);
        dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        year = c.get(Calendar.YEAR);
        // Same zero-based month format as in onCreate, so it matches CURRENT_DATE and the stored
        // history dates.
        String formattedDate = month + " " + dayOfMonth + " " + year;

        SharedPreferences prefs = getSharedPreferences(GEOCENSING_TODAY, MODE_PRIVATE);
        // Repeats the day reset for a service that started before midnight and got its fix after
        // it.
        if (!prefs.getString(CURRENT_DATE,"NULL").equals(formattedDate)) {
            Log.e("Geocensing_current_dat1", formattedDate);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(CURRENT_DATE, formattedDate);
            editor.putBoolean(TODAY_1, false);
            editor.putBoolean(TODAY_2, false);
            editor.apply();
        }

        // Morning window, hours 10 to 14, which sets TODAY_1 when it sends. Outside both windows
        // the method does nothing.
        if(hourOfDay<15 && hourOfDay>9 ){
            if(!prefs.getBoolean(TODAY_1, false)){
                SharedPreferences.Editor editor = prefs.edit();
                Log.e("Geocensing_send_notif", "enter1");
                List<Local> localNotificado = new ArrayList<Local>();
                // If the history is missing or is not a JSON array, jsonToList returns an empty
                // list.
                String jsonToConvert = prefs.getString(LOCAL_LIST_1,"NULL");
                localNotificado = jsonToList(jsonToConvert);
                Log.e("Geocensing_send_notif", "enter4");
                // With no history at all, the first store is notified straight away.
                if(localNotificado.size()==0 && localsCerca.size()>0){
                    sendNotificationReal(localsCerca.get(0).getStoreName(), localsCerca.get(0).getStoreMessage());
                    editor.putBoolean(TODAY_1, true);
                    editor.apply();
                    Log.e("Geocensing_send_notif", "enter7");
                    localNotificado.add( new Local(localsCerca.get(0).getStoreId(), localsCerca.get(0).getStoreName(), formattedDate) );
                    Log.e("Geocensing locallist" , listToJson(localNotificado) );
                    // The whole history is rewritten as one JSON array after each append.
                    editor.putString(LOCAL_LIST_1, listToJson(localNotificado) );
                    editor.apply();
                } else {
                    // The first store that has no history, or whose latest entry is over a week old, is
                    // notified. Setting i to the size ends the loop, so one call sends at most one
                    // notification.
                    for (int i = 0; i < localsCerca.size(); i++) {
                        // Example: stores A and B, where A was notified three days ago and B never
                        // was; A's newest entry is neither from today nor a week old, so A is
                        // skipped and B is sent.
                        int index = -1;
                        for (int j = 0; j < localNotificado.size(); j++) {
                            if (localNotificado.get(j).getLocalId() == localsCerca.get(i).getStoreId()) {
                                // The search goes on to the last, newest, entry for this store.
                                index = j;
                            }
                        }
                        if (index == -1) {
                            sendNotificationReal(localsCerca.get(i).getStoreName(), localsCerca.get(i).getStoreMessage());
                            editor.putBoolean(TODAY_1, true);
                            editor.apply();
                            Log.e("Geocensing_send_notif", "enter6");
                            localNotificado.add( new Local(localsCerca.get(i).getStoreId(), localsCerca.get(i).getStoreName(),formattedDate) );
                            Log.e("Geocensing locallist" , listToJson(localNotificado) );
                            editor.putString(LOCAL_LIST_1, listToJson(localNotificado) );
                            editor.apply();
                            // Ends the outer loop after the first send.
                            i = localsCerca.size();

                        } else {
                            // An entry dated today means the store was already notified today, in
                            // either window, so it is skipped without parsing the date.
                            if ( !(localNotificado.get(index).getLocalDate().equals(formattedDate)) ){//Mirar si han pasado 7 dias aqui
                                // isCurrentWeek returns false only once the newest entry is seven
                                // or more days old, and only then is the store notified again.
                                if (!isCurrentWeek(localNotificado.get(index).getLocalDate())) {
                                    sendNotificationReal(localsCerca.get(i).getStoreName(), localsCerca.get(i).getStoreMessage());
                                    editor.putBoolean(TODAY_1, true);
                                    editor.apply();
                                    localNotificado.add(new Local(localsCerca.get(i).getStoreId(), localsCerca.get(i).getStoreName(), formattedDate));
                                    Log.e("Geocensing locallist", listToJson(localNotificado));
                                    editor.putString(LOCAL_LIST_1, listToJson(localNotificado));
                                    editor.apply();
                                    i = localsCerca.size();
                                }
                            }
                        }
                    }
                }
            }
        }else if(hourOfDay<22 && hourOfDay>16 ){
            // Evening window, hours 17 to 21, which uses TODAY_2 but reads the same LOCAL_LIST_1
            // history as the morning, so a store notified this morning is skipped tonight.
            if(!prefs.getBoolean(TODAY_2, false)){
                SharedPreferences.Editor editor = prefs.edit();
                Log.e("Geocensing_send_notif", "enter2");
                List<Local> localNotificado = new ArrayList<Local>();
                String jsonToConvert = prefs.getString(LOCAL_LIST_1,"NULL");
                localNotificado = jsonToList(jsonToConvert);
                Log.e("Geocensing_send_notif", "enter3");
                if(localNotificado.size() == 0 && localsCerca.size()>0){
                    sendNotificationReal(localsCerca.get(0).getStoreName(), localsCerca.get(0).getStoreMessage());
                    editor.putBoolean(TODAY_2, true);
                    editor.apply();
                    Log.e("Geocensing_send_notif", "enter8");
                    localNotificado.add( new Local(localsCerca.get(0).getStoreId(), localsCerca.get(0).getStoreName(), formattedDate) );
                    Log.e("Geocensing locallist" , listToJson(localNotificado) );
                    editor.putString(LOCAL_LIST_1, listToJson(localNotificado) );
                    editor.apply();
                }else{
                    // Same selection as the morning loop: the first store with no entry, or whose
                    // newest entry is seven or more days old, gets the one notification.
                    for (int i=0 ; i<localsCerca.size() ; i++) {
                        int index = -1;
                        for (int j = 0; j < localNotificado.size(); j++) {
                            if (localNotificado.get(j).getLocalId() == localsCerca.get(i).getStoreId()) {
                                index = j;
                            }
                        }
                        if (index == -1) {
                            sendNotificationReal(localsCerca.get(i).getStoreName(), localsCerca.get(i).getStoreMessage());
                            editor.putBoolean(TODAY_2, true);
                            editor.apply();
                            Log.e("Geocensing_send_notif", "enter6");
                            localNotificado.add(new Local(localsCerca.get(i).getStoreId(), localsCerca.get(i).getStoreName(), formattedDate));
                            Log.e("Geocensing locallist", listToJson(localNotificado));
                            editor.putString(LOCAL_LIST_1, listToJson(localNotificado));
                            editor.apply();
                            i = localsCerca.size();
                        } else {
                            if (!(localNotificado.get(index).getLocalDate().equals(formattedDate))) {//Mirar si han pasado 7 dias aqui
                                if (!isCurrentWeek(localNotificado.get(index).getLocalDate())) {
                                    sendNotificationReal(localsCerca.get(i).getStoreName(), localsCerca.get(i).getStoreMessage());
                                    editor.putBoolean(TODAY_2, true);
                                    editor.apply();
                                    localNotificado.add(new Local(localsCerca.get(i).getStoreId(), localsCerca.get(i).getStoreName(), formattedDate));
                                    Log.e("Geocensing locallist1", listToJson(localNotificado));
                                    editor.putString(LOCAL_LIST_1, listToJson(localNotificado));
                                    editor.apply();
                                    i = localsCerca.size();
                                }
                            }
                        }
                    }
                }
                // Only this branch prunes the history. Entries seven or more days old are dropped
                // and the rest are saved, also when no notification was sent.
                Log.e("Geocensing_preremovedli",listToJson(localNotificado));
                editor.putString(LOCAL_LIST_1, cleanList(localNotificado));
                editor.apply();
            }
        }
    }

    protected int getSmallIcon() {
        // same icon on every Android version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            return R.drawable.notification_icon_white;
        }
        else
        {
            return R.drawable.notification_icon_white;
        }
    }

    private void sendNotificationReal(String localName, String message) {
        // Milliseconds cut down to an int; the value changes with each call, so each PendingIntent
        // gets its own request code instead of reusing an earlier one.
        int requestID = (int) System.currentTimeMillis();

        // build notification
        Intent notificationIntent = new Intent(this, NearMeActivity.class);
        // CLEAR_TOP together with SINGLE_TOP brings an existing NearMeActivity to the front and
        // hands it the intent, instead of stacking a new copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(this, requestID,
                notificationIntent, 0);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The text NULL from the store data stands for no message and is replaced with a default
        // prompt.
        if (message.equals("NULL")){
            message = "Pulsa para conocerlo";
        }

        NotificationCompat.Builder notification = new NotificationCompat.Builder(this)
                .setSmallIcon(getSmallIcon())
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),R.drawable.notification_icon))
                .setContentTitle("¡Tienes locales Netspot cerca de ti!") // title for notification
                .setStyle(new NotificationCompat.BigTextStyle().bigText("\n"+localName+"\n"+message))
                .setAutoCancel(true) // clear notification after click
                .setSound(soundUri)
                .setContentIntent(intent);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id of 1 makes each new notification replace the previous one instead of adding
        // another.
        mNotificationManager.notify(1, notification.build());
    }

    /**
     * Returns true when localDate is fewer than seven days before today, which is a rolling
     * seven-day span rather than a calendar week; localDate uses the zero-based month text built
     * in onCreate.
     */
    private boolean isCurrentWeek(String localDate){
        int month, dayOfMonth, year;
        Calendar c = Calendar.getInstance();
        month = c.get(Calendar.MONTH);
        dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        year = c.get(Calendar.YEAR);
        // currentDate is today with its month counted from 1, as the pattern reads it. The stored
        // dates keep Calendar's zero-based month, which is moved on by one below before parsing.
        String currentDate = (month + 1) + " " + dayOfMonth + " " + year;
        String inputPattern = "MM dd yyyy";
        boolean isWeek = true;
        SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);

        Date parsedLocalDate;
        try {
            int monthEnd = localDate.indexOf(' ');
            // Example: a stored "2 3 Y" becomes "3 3 Y"; with today at "3 12 Y" the difference is
            // 9 days, so the method returns false.
            parsedLocalDate = inputFormat.parse((Integer.parseInt(localDate.substring(0, monthEnd)) + 1) + localDate.substring(monthEnd));
            Date parsedCurrentDate = inputFormat.parse(currentDate);

            long diff = parsedCurrentDate.getTime() - parsedLocalDate.getTime();
            // TimeUnit.convert truncates, so 6 days and 23 hours count as 6 days.
            int diffDays = (int) (TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS));
            Log.e("date", " " + diffDays);
            Log.e("date", localDate);
            // A date in the future gives a negative count and is also treated as within the week.
            if (diffDays < 7) {
                isWeek = true;
            } else {
                isWeek = false;
            }
        }catch (ParseException e){
            // A date that cannot be parsed counts as recent: its store is not notified again, and
            // cleanList keeps the entry.
            isWeek = true;
            e.printStackTrace();
            Log.e("parse error",e.getMessage());
        }
        return isWeek;
    }

    /**
     * Each Local becomes an object with id, name and date; if a put fails, only that entry is left
     * out and the rest of the array is still built.
     */
    private String listToJson(List<Local> list){
        JSONArray jArray = new JSONArray();
        JSONObject jLocal;

        for (int i=0;i<list.size();i++) {
            try {
                jLocal = new JSONObject();
                jLocal.put("id", list.get(i).getLocalId());
                jLocal.put("name", list.get(i).getLocalName());
                jLocal.put("date", list.get(i).getLocalDate());
                jArray.put(jLocal);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        return jArray.toString();
    }

    /**
     * Reverses listToJson. Any JSONException, including text that is not a JSON array, ends the
     * parse and returns the entries read so far, which is an empty list for unreadable input.
     */
    private List<Local> jsonToList(String json){
        List<Local> list = new ArrayList<Local>();
        JSONArray jsonArray;
        try{
            jsonArray = new JSONArray(json);
            for (int i=0;i<jsonArray.length();i++) {
                list.add( new Local(jsonArray.getJSONObject(i).getInt("id"), jsonArray.getJSONObject(i).getString("name"), jsonArray.getJSONObject(i).getString("date")) );
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Keeps only the entries isCurrentWeek accepts, so entries seven or more days old are dropped,
     * and returns the rest as JSON for storage.
     */
    private String cleanList(List<Local> list){
        // Removals also shrink the caller's list, which is the same object.
        for (int i=0;i<list.size();i++) {
            if (!isCurrentWeek(list.get(i).getLocalDate())) {
                list.remove(i);
                // stay on this index, the next element has moved into it
                i--;
            }
        }
        String finalString = listToJson(list);
        Log.e("Geocensing_removedlist",finalString);
        return finalString;
    }
}
