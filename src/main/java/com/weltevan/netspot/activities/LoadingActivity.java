package com.weltevan.netspot.activities;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;

import com.weltevan.netspot.GCM.GcmKeepAliveReceiver;
import com.weltevan.netspot.R;
import com.weltevan.netspot.geocensing.GeocensingReceiver;
import com.weltevan.netspot.sqlite.DataBaseHandler;
import com.weltevan.netspot.sqlite.DataBaseSchema;
import com.weltevan.netspot.userinfo.UserInfo;

/**
 * La actividad principal de carga es importante para que podamos demostrar al usuario que nuestra
 * aplicación se está cargando correctamente, y no haya ninguna duda de que la app está congelada.
 */
public class LoadingActivity extends AppCompatActivity {
    //Constantes relativas al tiempo de carga
    private final int MAX_LOOP = 6;
    /**
     * Each tick waits 250 ms. With MAX_LOOP 6, the runnable counts six ticks and acts on the
     * seventh, about 6 x 250 = 1500 ms after onStart posts it.
     */
    private final int LOADING_DELAY = 250;
    private ImageView loadingImageView;
    private Handler handler;
    private Runnable runnable;
    /**
     * loop is never reset. Once it has reached MAX_LOOP, a later onStart navigates on the first
     * tick.
     */
    private int loop;
    // Declaracion Acceso
    private final int MY_PERMISSION_REQUEST_ACCESS_COARSE_LOCATION = 6;
    private final String ACCESS_COARSE_LOCATION_EXPLANATION = "Necesitamos poder acceder a " +
            "tu ubicación para poder mostrarte las redes Wifi que están cerca de ti\n\n¿Quieres que " +
            "Netspot funcione?";
    private final String ACCESS_COARSE_LOCATION_REQUIRED = "Permiso requerido";
    private final String YES = "Sí";
    private final String NO = "No";
    DataBaseHandler db;         //Base de datos de SQLite
    private boolean exist;      //Información de usuario está guardada o no

    /**
     * Método inflate() principal donde se establece el contenido que se visualizará en la pantalla del
     * usuario mediante un xml. En el método también se guardan las variables relevantes al usuario
     * para el posterior uso en el programa como es el estado de si hay usuario logeado o no.
     * @param savedInstanceState es un objeto Bundle que contiene el estado más reciente de los datos.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Constructor de la clase padre
        super.onCreate(savedInstanceState);
        //Muestra el xml correspondiente a la Actividad de carga inicial
        setContentView(R.layout.activity_loading);
        //Inicialiamos las variables
        loadingImageView = (ImageView) findViewById(R.id.loading_imageView);
        loadingImageView.setImageDrawable(getResources().getDrawable(R.drawable.loading_icon_4));
        db = new DataBaseHandler(this);
        loop = 0;
        //Se encarga de que el servicio de GCM esté corriendo siempre.
        //Configuración del servicio GCM
        Intent alarmIntent = new Intent(getApplicationContext(), GcmKeepAliveReceiver.class);
        // Both PendingIntents use request code 1234 but target different receivers, so the system
        // keeps them apart. Each onCreate schedules again with an equal PendingIntent, which
        // replaces the earlier alarm instead of adding one.
        PendingIntent pIntent = PendingIntent.getBroadcast(getApplicationContext(), 1234, alarmIntent, 0);
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The value is in milliseconds: 30 * 1000 = 30000 ms. setInexactRepeating lets the system
        // shift and batch deliveries, and RTC_WAKEUP wakes the device for them.
        int alarmTimeInMillis = 30 * 1000; // 30 seconds
        alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                alarmTimeInMillis, pIntent);
        //Configuración para servicio Geocensing.
        Intent alarmIntentGeo = new Intent(getApplicationContext(), GeocensingReceiver.class);
        PendingIntent pIntentGeo = PendingIntent.getBroadcast(getApplicationContext(), 1234, alarmIntentGeo, 0);
        AlarmManager alarmGeo = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        //La frecuencia de chequeo es de 1h.
        int intervalGeo = 1 * 60 * 60 * 1000;
        // 1 * 60 * 60 * 1000 = 3600000 ms, one hour, starting immediately.
        alarmGeo.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                intervalGeo, pIntentGeo);

        // La Actividad de carga se hace visible mediante un handler para dar una sensación de tiempo
        // de carga, para luego saltar a la siguiente actividad, dependiendo de si el usuario ya se
        // ha logeado o no.
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {

                if (loop < MAX_LOOP) {
                    loop++;
                } else {
                    // removeCallbacks only drops pending posts. The postDelayed at the end still
                    // queues this runnable again, and onPause or onStop remove it once the next
                    // activity covers this one.
                    handler.removeCallbacks(runnable);
                    db.createUserInfoTableIfNotExist();     // Crear tabla de usuario si no existe
                    Cursor userInfoCursor = db.getUserInfo();       // Obtener info de usuario

                    // exist is set before any permission request so that
                    // onRequestPermissionsResult can pick the next screen from it.
                    if (userInfoCursor.moveToFirst()) {     // Si existe info de usuario se recoge
                        exist = true;
                        // Indices 0 to 8 assume the column order of the cursor returned by
                        // getUserInfo.
                        UserInfo.USER_ID = userInfoCursor.getString(DataBaseSchema.USER_ID_POS);
                        UserInfo.USER_EMAIL = userInfoCursor.getString(DataBaseSchema.USER_EMAIL_POS);
                        UserInfo.USER_NAME = userInfoCursor.getString(DataBaseSchema.USER_NAME_POS);
                        UserInfo.USER_PASSWORD = userInfoCursor.getString(DataBaseSchema.USER_PASSWORD_POS);
                        UserInfo.USER_AGE = userInfoCursor.getString(DataBaseSchema.USER_AGE_POS);
                        UserInfo.USER_GENDER = userInfoCursor.getString(DataBaseSchema.USER_GENDER_POS);
                        UserInfo.USER_ADDRESS = userInfoCursor.getString(DataBaseSchema.USER_ADDRESS_POS);
                        UserInfo.USER_API_KEY = userInfoCursor.getString(DataBaseSchema.USER_API_KEY_POS);
                        UserInfo.USER_GCM = userInfoCursor.getString(DataBaseSchema.USER_GCM_POS);

                        Log.e("USER_EMAIL", UserInfo.USER_EMAIL);

                        // Without coarse location, this tick only asks for it, and
                        // onRequestPermissionsResult starts the next activity.
                        if (ContextCompat.checkSelfPermission(LoadingActivity.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(LoadingActivity.this,
                                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                    MY_PERMISSION_REQUEST_ACCESS_COARSE_LOCATION);
                        } else {
                            Intent toBranches = new Intent(getApplicationContext(), BranchesActivity.class);
                            startActivity(toBranches);
                        }
                    } else {
                        exist = false;
                        if (ContextCompat.checkSelfPermission(LoadingActivity.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(LoadingActivity.this,
                                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                    MY_PERMISSION_REQUEST_ACCESS_COARSE_LOCATION);
                        } else {
                            Intent toSignIn = new Intent(getApplicationContext(), SignInActivity.class);
                            startActivity(toSignIn);
                        }

                    }
                    userInfoCursor.close();
                }
                handler.postDelayed(this, LOADING_DELAY);

            }
        };
    }

    /**
     * Método de la vida de la app para detener el handler y, por tanto, la actividad de carga.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // onPause and onStop stop the ticks, and onStart posts the runnable again immediately.
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * Método de la vida de la app para parar momentaneamente el handler que simula el tiempo de carga
     * al abierto la app.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * Método de la vida de la app cuando se empieza nuestra Actividad.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (handler != null && runnable != null) {
            // onCreate assigns handler and runnable before onStart runs, so the first tick is
            // posted here.
            handler.post(runnable);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults means the request was interrupted, and it is handled like a
        // denial.
        if (requestCode == MY_PERMISSION_REQUEST_ACCESS_COARSE_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Permiso concedido: se pasa a la siguiente actividad.

            if (exist) {
                Intent toBranches = new Intent(getApplicationContext(), BranchesActivity.class);
                startActivity(toBranches);
            } else {
                Intent toSignIn = new Intent(getApplicationContext(), SignInActivity.class);
                startActivity(toSignIn);
            }

        } else {
            // Se explica por qué hace falta el permiso y se vuelve a pedir o se sigue sin él
            AlertDialog.Builder explainDialog = new AlertDialog.Builder(this);
            explainDialog.setTitle(ACCESS_COARSE_LOCATION_REQUIRED);
            explainDialog.setMessage(ACCESS_COARSE_LOCATION_EXPLANATION);
            explainDialog.setPositiveButton(YES, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Yes asks again, and this callback runs once more with the new answer. The
                    // request can repeat any number of times.
                    dialog.cancel();
                    // Ask Permission again
                    ActivityCompat.requestPermissions(LoadingActivity.this,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            MY_PERMISSION_REQUEST_ACCESS_COARSE_LOCATION);
                }
            });
            explainDialog.setNegativeButton(NO, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,int id) {
                    // No continues without the permission, to the same screen a grant would have
                    // opened.
                    dialog.cancel();

                    if (exist) {
                        Intent toBranches = new Intent(getApplicationContext(), BranchesActivity.class);
                        startActivity(toBranches);
                    } else {
                        Intent toSignIn = new Intent(getApplicationContext(), SignInActivity.class);
                        startActivity(toSignIn);
                    }
                }
            });
            AlertDialog dialog = explainDialog.create();
            dialog.show();

        }
    }
}
