/*
 * Lets the user enter the password of a chosen Wi-Fi network and, once the device has joined it
 * and has a precise location, registers the user as that network's administrator with the server.
 * The network's ESSID, BSSID, security type and optional display name arrive as intent extras. A
 * Google API client feeds fused location updates into the `location` field, which the button
 * handler reads. The handler asks `WifiConnecter` to join the network, then a background looper
 * thread waits `CHECK_DELAY` ms. It checks which network is active and either calls
 * `PopulateAdminHandler` or removes the attempted configuration.
 */
package com.weltevan.netspot.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.weltevan.netspot.R;
import com.weltevan.netspot.connecter.WifiConnecter;
import com.weltevan.netspot.resthandlers.PopulateAdminHandler;
import com.weltevan.netspot.templates.ConsultCheck;
import com.weltevan.netspot.userinfo.UserInfo;

public class PasswordActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private Toolbar toolbar;
    private TextView toolbarTitleTextView;
    private ProgressBar progressBar;
    private Button populateAdminButton;
    private EditText passwordEditText;

    private String netESSID;
    private String netBSSID;
    private String netName;
    private int netIntensity;
    private String netSecurity;
    private Location location;
    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;
    private double netLatitude;
    private double netLongitude;
    /**
     * Indexes into the array returned by `WifiConnecter.connect`. Slot 1 holds the id of the
     * network just configured; the device must be on it after the delay. Slot 0 holds an id that
     * is re-enabled when the attempt fails, or -1 when there is none.
     */
    private final int CURRENT_NETWORK_ID = 1;
    private final int NEW_NETWORK_ID = 0;

    /**
     * Request code passed to `requestPermissions`; `onRequestPermissionsResult` matches on it to
     * recognise its own answer.
     */
    private final int MY_PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 5;

    /**
     * Largest accuracy radius, in metres as reported by `Location.getAccuracy`, for a fix to be
     * stored. A fix of 20 m is kept, one of 50 m is discarded.
     */
    private final int ACCURACY = 35;

    /**
     * Created on the checking thread once its looper is prepared. They schedule the single delayed
     * connection check, which later removes itself through them.
     */
    private Handler handler;
    private Runnable runnable;
    /**
     * Delay in milliseconds (14 s) between starting the connection attempt and checking whether
     * the device actually joined the network.
     */
    protected static final int CHECK_DELAY = 14000;

    private String userEmailReceiver;
    private String userPasswordReceiver;
    private int isTutorialReceiver;
    private String netPasswordReceiver;
    private int[] networkIdsReceiver;

    WifiManager wifiManager;

    private TextView exitTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        toolbar = (Toolbar) findViewById(R.id.password_toolbar);
        toolbarTitleTextView = (TextView) findViewById(R.id.password_toolbar_title);
        progressBar = (ProgressBar) findViewById(R.id.password_progressbar);
        populateAdminButton = (Button) findViewById(R.id.populate_admin_button);
        passwordEditText = (EditText) findViewById(R.id.introduce_password_edittext);

        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorFill));

        // All four values are read from the extras without a null check. Starting this activity
        // without extras would fail here.
        netESSID = getIntent().getExtras().getString(WifiActivity.NET_ESSID_EXTRA);
        netBSSID = getIntent().getExtras().getString(WifiActivity.NET_BSSID_EXTRA);
        netIntensity = getIntent().getExtras().getInt(WifiActivity.NET_INTENSITY_EXTRA);
        netSecurity = getIntent().getExtras().getString(WifiActivity.NET_SECURITY_EXTRA);
        // The display name is optional; when it is absent the toolbar falls back to the ESSID
        // below.
        try {
            netName = getIntent().getExtras().getString(WifiActivity.NET_NAME_EXTRA);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Location updates start in onConnected, or in onRequestPermissionsResult when the
        // permission is granted after the client connected.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives asynchronously in `onRequestPermissionsResult`. Until then no
            // location updates are requested, and the button keeps reporting that GPS is needed.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
        }

        // Create the WifiManager object
        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

        if (googleApiClient == null) {
            // The activity registers itself for both connection callbacks and connection failures.
            // `onStart` connects the client and `onStop` disconnects it, so `onConnected` runs
            // each time the activity becomes visible.
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        // -1 marks coordinates not yet taken from a fix. The click handler overwrites them from
        // `location` before using them.
        netLatitude = -1;
        netLongitude = -1;
        if(netName!=null){
            toolbarTitleTextView.setText(netName);
        }
        else{
            toolbarTitleTextView.setText(netESSID);
        }

        populateAdminButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read into finals so the background thread uses the credentials and password as
                // they were at the moment of the click.
                final String userEmail = UserInfo.USER_EMAIL;
                final String userPassword = UserInfo.USER_PASSWORD;
                final String netPassword = passwordEditText.getText().toString();

                // The progress bar is shown and the button disabled so the flow cannot start
                // twice. Every outcome path below hides the bar and re-enables the button, either
                // directly or through `runOnUiThread`.
                progressBar.setVisibility(View.VISIBLE);
                populateAdminButton.setEnabled(false);

                // `location` stays null until `onLocationChanged` has accepted a fix within
                // `ACCURACY`. Without one, the user is asked to turn on GPS and retry.
                if (location != null) {
                    netLatitude = location.getLatitude();
                    netLongitude = location.getLongitude();
                    // This only rejects coordinates exactly equal to -1. Any real fix, e.g. 40.41,
                    // -3.70, passes.
                    if(netLatitude != -1 && netLongitude != -1) {

                        // Starts the connection attempt synchronously on the UI thread. A null
                        // result means `WifiConnecter` could not set the network up, which is
                        // treated as a wrong password.
                        final int[] networkIds = passwordCorrect(netPassword);


                        if (networkIds != null) {
                            Log.e("passwordcorrect", "ya");


                            // The check runs on its own thread with a private looper.
                            // `Looper.prepare` lets the `Handler` below bind to this thread, and
                            // `Looper.loop` keeps the thread alive until the delayed runnable
                            // quits it.
                            Thread checkConnectionThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Looper.prepare();

                                    handler = new Handler();

                                    runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.e("entra: ", "si");
                                            final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                                            final NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                                            // Reads the Wi-Fi state as it is after the delay. If
                                            // Wi-Fi is not connected at all, the else branch
                                            // treats the password as wrong and cleans up.
                                            if (networkInfo.isConnected()) {
                                                Log.e("para", "si");
                                                int currentNetworkId = wifiManager.getConnectionInfo().getNetworkId();
                                                // Joining some Wi-Fi is not enough. The active
                                                // network id must equal the id just configured,
                                                // otherwise the device fell back to another network.
                                                if (currentNetworkId == networkIds[CURRENT_NETWORK_ID]) {
                                                    Log.e("conectado: ", "si estoy conectado");

                                                    // Get NetSpot message:
                                                    PopulateAdminHandler populateAdminHandler = new PopulateAdminHandler();
                                                    // The request runs on this background thread, so its
                                                    // wait does not block the UI. Coordinates are sent
                                                    // as decimal strings, e.g. 40.4168 becomes
                                                    // "40.4168".
                                                    final ConsultCheck response = populateAdminHandler.execute(userEmail, userPassword, netESSID, netBSSID, netPassword, Double.toString(netLatitude), Double.toString(netLongitude));
                                                    // Success only when the error flag is exactly
                                                    // "false". Any other value, including "true", shows
                                                    // the server's message and stays on this screen.
                                                    if (response.getConsultError().equals("false")) {
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                progressBar.setVisibility(View.GONE);
                                                                populateAdminButton.setEnabled(true);
                                                                Toast.makeText(getApplicationContext(), response.getConsultMessage(), Toast.LENGTH_SHORT).show();
                                                                // After a successful registration the user is sent
                                                                // to the branches screen, and the joined network is
                                                                // left connected.
                                                                Intent toBranches = new Intent(PasswordActivity.this, BranchesActivity.class);
                                                                startActivity(toBranches);
                                                            }
                                                        });
                                                    } else {
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                progressBar.setVisibility(View.GONE);
                                                                populateAdminButton.setEnabled(true);
                                                                Toast.makeText(getApplicationContext(), response.getConsultMessage(), Toast.LENGTH_SHORT).show();
                                                            }
                                                        });
                                                    }
                                                } else {
                                                    // Wrong-network case: the same cleanup as the
                                                    // not-connected branch below. It runs on the UI
                                                    // thread together with the toast and view updates.
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            progressBar.setVisibility(View.GONE);
                                                            populateAdminButton.setEnabled(true);
                                                            Toast.makeText(getApplicationContext(), "Parece que esta no es la contraseña de la red", Toast.LENGTH_SHORT).show();
                                                            // Disconnects, then disables and removes the
                                                            // configuration created for this attempt and
                                                            // persists that removal. A failed guess then leaves
                                                            // no saved network behind.
                                                            wifiManager.disconnect();
                                                            wifiManager.disableNetwork(networkIds[CURRENT_NETWORK_ID]);
                                                            wifiManager.removeNetwork(networkIds[CURRENT_NETWORK_ID]);
                                                            wifiManager.saveConfiguration();
                                                            // Restores the previously used network, when
                                                            // `WifiConnecter` reported one, and asks the Wi-Fi
                                                            // service to reconnect to it.
                                                            if (networkIds[NEW_NETWORK_ID] != -1) {
                                                                wifiManager.enableNetwork(networkIds[NEW_NETWORK_ID], true);
                                                                wifiManager.reconnect();
                                                            }
                                                        }
                                                    });
                                                }
                                            } else {
                                                Log.e("para1", "si");
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        progressBar.setVisibility(View.GONE);
                                                        populateAdminButton.setEnabled(true);
                                                        Toast.makeText(getApplicationContext(), "Parece que esta no es la contraseña de la red", Toast.LENGTH_SHORT).show();
                                                        wifiManager.disconnect();
                                                        wifiManager.disableNetwork(networkIds[CURRENT_NETWORK_ID]);
                                                        wifiManager.removeNetwork(networkIds[CURRENT_NETWORK_ID]);
                                                        wifiManager.saveConfiguration();
                                                        if (networkIds[NEW_NETWORK_ID] != -1) {
                                                            wifiManager.enableNetwork(networkIds[NEW_NETWORK_ID], true);
                                                            wifiManager.reconnect();
                                                        }
                                                    }
                                                });
                                            }
                                            // Quitting the looper makes `Looper.loop()` return, so
                                            // `run` finishes and the checking thread ends after
                                            // its single check.
                                            handler.removeCallbacks(this);
                                            Looper.myLooper().quit();
                                        }
                                    };
                                    // Posted to this thread's own handler, so the check itself
                                    // also runs off the UI thread. Only the UI updates are posted
                                    // back with `runOnUiThread`.
                                    handler.postDelayed(runnable, CHECK_DELAY);
                                    Looper.loop();
                                }
                            });

                            checkConnectionThread.start();
                        } else {
                            // No network ids came back, so nothing was configured and no cleanup
                            // is needed; the user may just retry.
                            progressBar.setVisibility(View.GONE);
                            populateAdminButton.setEnabled(true);
                            Toast.makeText(getApplicationContext(), "Parece que esta no es la contraseña de la red", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else{
                        progressBar.setVisibility(View.GONE);
                        populateAdminButton.setEnabled(true);
                        Toast.makeText(getApplicationContext(), "Conecta el GPS e inténtalo de nuevo en 20 segundos", Toast.LENGTH_SHORT).show();
                    }
                }
                else{
                    progressBar.setVisibility(View.GONE);
                    populateAdminButton.setEnabled(true);
                    Toast.makeText(getApplicationContext(), "Conecta el GPS e inténtalo de nuevo en 20 segundos", Toast.LENGTH_SHORT).show();
                }
            }

        });
    }

    /**
     * The toast is shown right after the connect call. It tells the user the password is being
     * verified while the delayed check is pending.
     */
    private int[] passwordCorrect(String netPassword) {
        WifiConnecter wifiConnecter = new WifiConnecter(getApplicationContext());
        int[] networkIds = wifiConnecter.connect(netESSID, netBSSID, netPassword, netSecurity);
        Toast.makeText(getApplicationContext(), "Espera un segundo, estamos comprobando si la contraseña es correcta", Toast.LENGTH_SHORT).show();
        return networkIds;
    }

    /**
     * True only when Wi-Fi is connected and its BSSID string equals the given one exactly. When
     * there is no connection, `getCurrentBSSID` returns null and the result is false.
     */
    private boolean userConnected(String netBSSID) {
        String networkBSSIDConnected = getCurrentBSSID();
        if (networkBSSIDConnected != null) {
            if (networkBSSIDConnected.equals(netBSSID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when Wi-Fi is not connected or the connection info is missing. Otherwise it
     * returns the BSSID of the access point currently joined.
     */
    private String getCurrentBSSID() {
        String networkBSSID = null;
        final ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo.isConnected()) {
            final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            final WifiInfo connectionWifiInfo = wifiManager.getConnectionInfo();
            if (connectionWifiInfo != null) {
                networkBSSID = connectionWifiInfo.getBSSID();
            }
        }
        return networkBSSID;
    }

    //Starts location updates
    protected void startLocationUpdates() {

        // Create the location request object
        locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(1000)
                .setFastestInterval(500);
        // Request location updates
        if(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED||
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Fixes are delivered to `onLocationChanged` of this activity, at most every 500 ms
            // and nominally every second. Either location permission is enough to request them.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient,
                    locationRequest, this);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {

        //Starts tracking
        // Check if we have permission to Location
        if(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED||
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            // At this point `location` holds a fix only if one was accepted before an earlier
            // reconnect. It is logged for reference only.
            if (location != null) {
                Log.e("Location:", location.toString());
            }
            startLocationUpdates();
        }

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes worse than `ACCURACY` are ignored, so `location` keeps the last accurate fix
        // rather than the newest one.
        if(location.getAccuracy() < ACCURACY){
            this.location = location;
            Log.e("Location_changed:", location.toString());
        }
        else{
            Log.e("Location_not_changed", "Not enought accurate");
        }
    }

    @Override
    protected void onStart() {
        // Connecting here leads to `onConnected`, which starts the location updates; `onStop` ends
        // them by disconnecting.
        googleApiClient.connect();

        super.onStart();
    }

    @Override
    protected void onStop() {
        googleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // `grantResults` is empty when the request was cancelled, which counts as denied.
            case MY_PERMISSION_REQUEST_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission granted
                    if (googleApiClient.isConnected()) {
                        // If the client is not connected yet, `onConnected` will start the updates
                        // instead, because the permission check there now passes.
                        startLocationUpdates();
                    }
                    // Shown even after a grant, because a precise fix is still needed before the
                    // button can succeed.
                    Toast.makeText(getApplicationContext(), "Conecta el GPS e inténtalo de nuevo en 20 segundos", Toast.LENGTH_SHORT).show();

                } else {

                    // Permission denied
                    Toast.makeText(getApplicationContext(), "Es necesario que concedas este permiso para poder administrar redes", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }
}
