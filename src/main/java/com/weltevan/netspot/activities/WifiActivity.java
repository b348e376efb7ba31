/*
 * Shows the Wi-Fi networks around the device that the server knows about, and opens a tapped one
 * in NetActivity. onStart connects the location client and registers wifiScanReceiver. A
 * scan-results broadcast, or a swipe that calls refreshItems, clears netList and starts a worker
 * thread. That thread checks each scanned BSSID with the server and, in CONNECTEXTRA mode with a
 * known fix, also fetches nearby store networks. It posts every list change back to the UI thread,
 * where listPass drops the output of a pass that a newer pass has replaced. onStop undoes the
 * registration and the connection made in onStart.
 */
package com.weltevan.netspot.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.weltevan.netspot.R;
import com.weltevan.netspot.adapters.WifiListAdapter;
import com.weltevan.netspot.resthandlers.GetNearStoreNetsHandler;
import com.weltevan.netspot.resthandlers.NetExistHandler;
import com.weltevan.netspot.resthandlers.UpdateAddressHandler;
import com.weltevan.netspot.resthandlers.ZipCodeHandler;
import com.weltevan.netspot.sqlite.DataBaseHandler;
import com.weltevan.netspot.templates.ConsultCheck;
import com.weltevan.netspot.templates.Net;
import com.weltevan.netspot.userinfo.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own Google API connection callback and location listener. The client built
 * in onCreate reports to onConnected, and the updates requested in settingsrequest arrive in
 * onLocationChanged, so the location field has only these two writers.
 */
public class WifiActivity extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener
{

    private GoogleApiClient googleApiClient;
    /**
     * Starts null. onConnected sets it to the last known fix, which can itself be null, and
     * onLocationChanged replaces it. The worker passes skip the store lookup while it is null.
     */
    private Location location;
    private LocationRequest locationRequest;
    private Toolbar toolbar;
    private ProgressBar progressBar;
    private RecyclerView wifiRecyclerView;
    private TextView exitTextView;
    private TextView menuNewsTextView;
    /**
     * Mode taken from the starting Intent. CONNECTEXTRA adds the nearby store-network lookup, and
     * ADMINEXTRA also lists networks the server reports as unregistered. It is forwarded to
     * NetActivity on each click.
     */
    private int branchesExtra;
    /**
     * Rows shown by the adapter built in onCreate. It is changed only on the UI thread, and each
     * change is followed by notifyDataSetChanged. The click handler reads it by adapter position,
     * so row order and list order must match.
     */
    private List<Net> netList;
    /** Counts the list's rebuilds; a pass adds nothing once a later one has cleared the list. */
    private int listPass;
    private WifiListAdapter wifiListAdapter;
    /**
     * Holds three actions, but wifiScanReceiver acts only on scan results and connectivity
     * changes. A Wi-Fi state change matches neither of its branches and does nothing.
     */
    IntentFilter intentFilter;
    private SwipeRefreshLayout swipeRefreshLayout;

    private WifiManager wifiManager;
    ConnectivityManager connectivityManager;

    //INTENTs KEYs
    protected static String NET_ESSID_EXTRA = "NET_ESSID_EXTRA";
    protected static String NET_BSSID_EXTRA = "NET_BSSID_EXTRA";
    protected static String NET_INTENSITY_EXTRA = "NET_INTENSITY_EXTRA";
    protected static String NET_SECURITY_EXTRA = "NET_SECURITY_EXTRA";
    protected static String NET_NETSPOT_EXTRA = "NET_NETSPOT_EXTRA";
    /**
     * The name and store-page extras are added only when the clicked Net's getters succeed. The
     * other five extras are always set before NetActivity starts.
     */
    protected static String NET_NAME_EXTRA = "NET_NAME_EXTRA";
    protected static String STORE_FB_EXTRA = "STORE_FB_EXTRA";

    private final int ACCURACY = 35;

    private final int MY_PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 5;
    /**
     * Compared for exact equality with the message NetExistHandler returns. Any other message,
     * NET_NOT_EXIST included, puts the network on the unregistered path, which lists it only in
     * ADMINEXTRA mode.
     */
    private final String NET_EXIST = "La red está registrada";
    private final String NET_NOT_EXIST = "La red no está registrada";

    private final int ENABLING_DELAY = 6000;
    private final int MY_PERMISSION_REQUEST_ACCESS_COARSE_LOCATION = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wifi);

        toolbar = (Toolbar) findViewById(R.id.wifi_toolbar);
        progressBar = (ProgressBar) findViewById(R.id.wifi_progressbar);
        wifiRecyclerView = (RecyclerView) findViewById(R.id.wifi_recyclerview);
        menuNewsTextView = (TextView) findViewById(R.id.wifi_toolbar_menu_news_textview);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.wifi_swiperefreshlayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorArrow);

        toolbar.setTitle("");
        toolbar.showOverflowMenu();
        toolbar.setPopupTheme(R.style.OverFlowMenuTheme);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorFill));

        // Requires the starting Intent to carry extras, because getExtras would otherwise be null
        // here. A missing key reads as 0.
        branchesExtra = getIntent().getExtras().getInt(BranchesActivity.BRANCHESEXTRA);

        if (googleApiClient == null)
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();

        // A one-time badge. The first launch finds no stored flag, gets the default true, leaves
        // the badge visible and stores false. Every later launch reads false and hides it. commit
        // writes the flag synchronously before the layout setup continues.
        SharedPreferences prefs = getSharedPreferences("menunews", MODE_PRIVATE);
        boolean menunews = prefs.getBoolean("menunews", true);
        if(menunews)
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("menunews", false);
            editor.commit();
        }
        else
        {
            menuNewsTextView.setVisibility(View.GONE);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        wifiRecyclerView.setLayoutManager(layoutManager);
        wifiRecyclerView.setItemAnimator(new DefaultItemAnimator());
        netList = new ArrayList<>();
        // The adapter is built on netList itself, so every later add or clear must be followed by
        // notifyDataSetChanged to keep the rows in step.
        wifiListAdapter = new WifiListAdapter(netList, getApplicationContext());
        wifiRecyclerView.setAdapter(wifiListAdapter);

        wifiManager = (WifiManager) this.getSystemService(WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);

        // SCAN_RESULTS_AVAILABLE_ACTION drives the list rebuild. CONNECTIVITY_ACTION makes the
        // receiver switch Wi-Fi on and start a new scan.
        intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // netList was created empty just above, so the spinner always shows on creation. It stays
        // until a worker pass ends or the receiver hides it.
        if (netList.isEmpty())
        {
            progressBar.setVisibility(View.VISIBLE);
        }

        // The clicked view's adapter position indexes netList directly. If the view has no
        // position, getChildAdapterPosition returns -1, netList.get throws, and the outer catch
        // only prints the trace, so nothing opens.
        wifiListAdapter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    String clickedESSID = netList.get(wifiRecyclerView.getChildAdapterPosition(v)).getNetESSID();
                    String clickedBSSID = netList.get(wifiRecyclerView.getChildAdapterPosition(v)).getNetBSSID();
                    int clickedIntensity = netList.get(wifiRecyclerView.getChildAdapterPosition(v)).getNetIntensity();
                    String clickedSecurity = netList.get(wifiRecyclerView.getChildAdapterPosition(v)).getNetSecurity();
                    boolean clickedNetNetspot = netList.get(wifiRecyclerView.getChildAdapterPosition(v)).getNetNetspot();

                    Intent toNet = new Intent(WifiActivity.this, NetActivity.class);
                    toNet.putExtra(NET_ESSID_EXTRA, clickedESSID);
                    toNet.putExtra(NET_BSSID_EXTRA, clickedBSSID);
                    toNet.putExtra(NET_INTENSITY_EXTRA, clickedIntensity);
                    toNet.putExtra(NET_SECURITY_EXTRA, clickedSecurity);
                    toNet.putExtra(NET_NETSPOT_EXTRA, clickedNetNetspot);
                    toNet.putExtra(BranchesActivity.BRANCHESEXTRA, branchesExtra);

                    // Kept in its own try so that a failure reading the name or store page still
                    // lets NetActivity start with the basic extras.
                    try
                    {
                        String clickedName = netList.get(wifiRecyclerView.getChildAdapterPosition(v)).getNetName();
                        toNet.putExtra(NET_NAME_EXTRA, clickedName);

                        String clickedFB = netList.get(wifiRecyclerView.getChildAdapterPosition(v)).getStoreFB();
                        toNet.putExtra(STORE_FB_EXTRA, clickedFB);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }

                    startActivity(toNet);
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });

        // A pull-to-refresh rebuilds the list from the scan results the WifiManager already holds.
        // It does not start a new scan.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                refreshItems();
            }
        });
    }

    /**
     * Rebuilds netList from the current scan results; it does the same work as the receiver's
     * scan-results branch. The list is cleared and the pass number raised first, so rows still in
     * flight from an older pass are discarded. With no active connection, the list just stays
     * empty.
     */
    void refreshItems()
    {
        // Example: a receiver pass has taken 3, and this refresh makes it 4. Every runnable from
        // pass 3 then finds 3 != 4 and returns without touching netList or the progress bar.
        final int thisPass = ++listPass;
        netList.clear();
        wifiListAdapter.notifyDataSetChanged();

        if(isNetworkAvailable())
        {
            progressBar.setVisibility(View.VISIBLE);
            // Both lists below are matched against this snapshot. It is final so the worker thread
            // and the posted runnables all use the same scan.
            final List<ScanResult> wifiList = wifiManager.getScanResults();
            Log.e("enter:", "yes");
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            final String connectedNetESSID = wifiInfo.getSSID();
            Log.e("connecteditem: ", connectedNetESSID);
            Log.e("wifilistsize: ", wifiList.size() + "");

            // An empty scan starts no worker. Only the toast is shown, since no server query could
            // add anything.
            if(wifiList.size() > 0)
            {
                // The server calls run on this thread, away from the UI thread. Every change to
                // netList or to the views is posted back with runOnUiThread.
                Thread thread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The fix this pass started with; onConnected may set the field to null meanwhile.
                        final Location location = WifiActivity.this.location;
                        // The store lookup needs both the CONNECTEXTRA mode and a fix. Otherwise
                        // the thread goes straight to checking each scanned BSSID.
                        if(branchesExtra == BranchesActivity.CONNECTEXTRA && location != null)
                        {
                            // A null address, or "00000", is treated as unknown. The zip code is
                            // then looked up from the fix, sent to the server, and saved in
                            // UserInfo and the local database only when the server reports consult
                            // error "false".
                            if(UserInfo.USER_ADDRESS == null || UserInfo.USER_ADDRESS.equals("00000"))
                            {
                                ZipCodeHandler zipCodeHandler = new ZipCodeHandler();

                                try
                                {
                                    ConsultCheck returned = zipCodeHandler.execute(Double.toString(location.getLatitude()), Double.toString(location.getLongitude()));

                                    String userAddress = returned.getConsultMessage();
                                    Log.e("POSTAL CODE", userAddress);

                                    // Both a null message and the literal "NULL" are skipped, so
                                    // neither is ever sent to the server or stored.
                                    if(returned.getConsultMessage() != null && !returned.getConsultMessage().equals("NULL"))
                                    {
                                        UpdateAddressHandler updateAddressHandler = new UpdateAddressHandler();
                                        ConsultCheck consultCheck = updateAddressHandler.execute(UserInfo.USER_EMAIL, userAddress);

                                        if(consultCheck.getConsultError().equals("false"))
                                        {
                                            UserInfo.USER_ADDRESS = userAddress;

                                            try
                                            {
                                                DataBaseHandler db = new DataBaseHandler(getApplicationContext());
                                                db.updateUserInfoAddress(userAddress);
                                            }
                                            catch (Exception ex)
                                            {
                                                Log.e("Error_storing_address", ex.getMessage());
                                            }
                                        }
                                    }
                                }
                                catch (Exception zipCodeException)
                                {
                                    Log.e("POSTAL CODE", zipCodeException.getMessage());
                                }
                            }
                            else
                            {
                                Log.e("POSTAL CODE", UserInfo.USER_ADDRESS);
                            }

                            final GetNearStoreNetsHandler getNearStoreNetsHandler = new GetNearStoreNetsHandler();
                            // Element 0 of the returned list carries the consult error flag and
                            // message for the whole reply. The checks below read it before looking
                            // at any network.
                            final List<Net> returnedNetList = getNearStoreNetsHandler.execute(UserInfo.USER_EMAIL, UserInfo.USER_PASSWORD, Double.toString(location.getLatitude()), Double.toString(location.getLongitude()));

                            // Any error value other than "true" counts as success. On "true",
                            // element 0's message is toasted and no store networks are added.
                            if(!returnedNetList.get(0).getConsultError().equals("true"))
                            {
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (thisPass != listPass) return;
                                        // A null ESSID on element 0 is taken to mean there are no
                                        // store networks, and the matching is skipped.
                                        if (returnedNetList.get(0).getNetESSID() != null)
                                        {
                                            for(int i = 0; i < returnedNetList.size(); i++)
                                            {
                                                for (int j = 0; j < wifiList.size(); j++)
                                                {
                                                    // Matched by ESSID against the scan. The stored row
                                                    // takes its name, BSSID, store type and page from
                                                    // the server, and its signal level and capabilities
                                                    // from the scan.
                                                    if (returnedNetList.get(i).getNetESSID().equals(wifiList.get(j).SSID))
                                                    {
                                                        netList.add(new Net(returnedNetList.get(i).getNetName(), wifiList.get(j).SSID, returnedNetList.get(i).getNetBSSID(), wifiList.get(j).level, wifiList.get(j).capabilities, true, returnedNetList.get(i).getStoreType(), returnedNetList.get(i).getStoreFB()));
                                                        wifiListAdapter.notifyDataSetChanged();
                                                        Log.e("storenet", wifiList.get(j).SSID + " added");
                                                        // Setting j to the size ends the inner loop after
                                                        // the first match. Example: with scan SSIDs B, A, A
                                                        // and server ESSID A, only the entry at j=1 is
                                                        // added.
                                                        j = wifiList.size();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                            else
                            {
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Toast.makeText(getApplicationContext(), returnedNetList.get(0).getConsultMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }

                        // Runs for every scan result whether or not the store lookup ran. The
                        // server check is keyed on BSSID, while the duplicate check on the UI
                        // thread is keyed on ESSID.
                        for(int i = 0; i < wifiList.size(); i++)
                        {
                            final String netESSID = wifiList.get(i).SSID;
                            final String netSecurity = wifiList.get(i).capabilities;
                            final String netBSSID = wifiList.get(i).BSSID;
                            final int netIntensity = wifiList.get(i).level;

                            NetExistHandler netExistHandler = new NetExistHandler();
                            try
                            {
                                ConsultCheck netExist = netExistHandler.execute(UserInfo.USER_EMAIL, UserInfo.USER_PASSWORD, netBSSID);

                                // Only error "true" means the check failed. Any other value lets
                                // the message decide between the registered and unregistered
                                // paths.
                                if (!netExist.getConsultError().equals("true"))
                                {
                                    if (netExist.getConsultMessage().equals(NET_EXIST))
                                    {
                                        runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                if (thisPass != listPass) return;
                                                // The duplicate check runs on the UI thread when the
                                                // runnable executes, so it sees rows already added
                                                // by store matching and by earlier scan results.
                                                // Example: two access points named A both pass the
                                                // server check, but only the first becomes a row.
                                                // Null or empty SSIDs are never listed.
                                                if (!wifiListAdapter.exist(netESSID) && netESSID != null && !netESSID.isEmpty())
                                                {
                                                    netList.add(new Net(netESSID, netBSSID, netIntensity, netSecurity, true));
                                                    Log.e("item: ", netESSID);
                                                    Log.e("connecteditem: ", connectedNetESSID);
                                                    wifiListAdapter.notifyDataSetChanged();
                                                }
                                            }
                                        });
                                    }
                                    else
                                    {
                                        runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                if (thisPass != listPass) return;
                                                // Unregistered networks are listed, marked false,
                                                // only in ADMINEXTRA mode. In every other mode they
                                                // are dropped.
                                                if (branchesExtra == BranchesActivity.ADMINEXTRA)
                                                {
                                                    if (!wifiListAdapter.exist(netESSID) && netESSID != null && !netESSID.isEmpty())
                                                    {
                                                        netList.add(new Net(netESSID, netBSSID, netIntensity, netSecurity, false));
                                                        Log.e("item: ", netESSID);
                                                        Log.e("connecteditem: ", connectedNetESSID);
                                                        wifiListAdapter.notifyDataSetChanged();
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                                else
                                {
                                    runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                        }
                                    });
                                }
                            }
                            catch (Exception networkException)
                            {
                                networkException.printStackTrace();
                            }
                        }

                        // Posted after every add from the loop above. The UI thread runs posted
                        // runnables in order, so this count includes all rows from this pass
                        // before it decides on the "no nearby Netspot Wi-Fi" toast.
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // A replaced pass must not hide the progress bar, because the
                                // newer pass is still filling the list.
                                if (thisPass != listPass) return;
                                if (netList.size() <= 0)
                                {
                                    Toast.makeText(getApplicationContext(), "No hay redes Wi-Fi de Netspot cercanas", Toast.LENGTH_LONG).show();
                                }

                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                });
                thread.start();
            }
            else
            {
                Toast.makeText(getApplicationContext(), "No se detectan redes Wi-Fi cercanas, conecta el GPS", Toast.LENGTH_LONG).show();
            }
        }

        // Called as soon as the worker has started, so the swipe spinner stops at once. The
        // progress bar is what stays up until the final runnable of the pass.
        onItemsLoadComplete();
    }

    void onItemsLoadComplete()
    {
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * No active network gives null here, which counts as unavailable. A network that exists but is
     * not connected also returns false.
     */
    private boolean isNetworkAvailable()
    {
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null ? activeNetworkInfo.isConnected() : false;
    }

    protected void startLocationUpdates()
    {
    }

    /**
     * The receiver registered here is unregistered in onStop. If Wi-Fi is off, enabling it raises
     * a connectivity broadcast, and the receiver starts the scan at that point. Without an active
     * connection no scan is started here, since the list needs server calls.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Connecting is asynchronous. onConnected later reads the last fix and calls
        // settingsrequest, so location can still be null when the first scan results arrive.
        googleApiClient.connect();

        // From here on, scan and connectivity broadcasts reach wifiScanReceiver until onStop
        // unregisters it.
        registerReceiver(wifiScanReceiver, intentFilter);

        if(isNetworkAvailable())
        {
            if(wifiManager.isWifiEnabled())
            {
                Log.e("scan", "started");
                wifiManager.startScan();
            }
            else
            {
                wifiManager.setWifiEnabled(true);
                Toast.makeText(getApplicationContext(), "Habilitando la conexión Wi-Fi...", Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            Toast.makeText(getApplicationContext(), "Parece que no estás conectado a internet", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.e("onPause", "true");
    }

    @Override
    protected void onStop()
    {
        // Unregistering before the disconnect stops any further broadcast from starting a pass
        // while the activity is stopped.
        unregisterReceiver(wifiScanReceiver);
        googleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.activity_wifi_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_profile)
        {
            Intent toProfile = new Intent(WifiActivity.this, ProfileActivity.class);
            startActivity(toProfile);
            return true;
        }
        else if (id == R.id.action_admin_nets)
        {
            Intent toAdminNets = new Intent(WifiActivity.this, AdminNetsActivity.class);
            startActivity(toAdminNets);
            return true;
        }
        else if (id == R.id.action_share)
        {
            // A plain-text share aimed at one fixed app package. If that app is missing,
            // startActivity throws ActivityNotFoundException and a toast explains it instead.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setPackage("com.whatsapp");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Conéctate a mi Wi-Fi con un clic y sin contraseñas cuando vengas a casa. Descarga Netspot Gratis! https://download-site.example/descargar");
            sendIntent.setType("text/plain");

            try
            {
                startActivity(sendIntent);
            }
            catch (ActivityNotFoundException ex)
            {
                Toast.makeText(getApplicationContext(), "No se puede compartir por Whatsapp porque no está instalado", Toast.LENGTH_SHORT).show();
            }
        }
        else if (id == R.id.action_near_me)
        {
            Intent toNearMe = new Intent(WifiActivity.this, NearMeActivity.class);
            startActivity(toNearMe);
        }
        // The share and near-me branches fall through to the superclass result, while profile and
        // admin nets return true directly.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Requests high-accuracy updates for onLocationChanged, then checks the device location
     * settings. Only RESOLUTION_REQUIRED acts: it shows the system dialog with request code 1000,
     * and onActivityResult handles the answer. Any other status is ignored.
     */
    public void settingsrequest()
    {
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Updates every 30000 ms normally, and no more often than every 5000 ms.
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);

        // Either location permission is enough. Without both, no updates are requested and the
        // settings dialog never appears.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest);
            builder.setAlwaysShow(true);

            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());

            result.setResultCallback(new ResultCallback<LocationSettingsResult>()
            {
                @Override
                public void onResult(@NonNull LocationSettingsResult result)
                {
                    final Status status = result.getStatus();
                    result.getLocationSettingsStates();
                    switch (status.getStatusCode())
                    {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:

                            try
                            {
                                // Show the dialog by calling startResolutionForResult(),
                                // and check the result in onActivityResult().
                                status.startResolutionForResult(WifiActivity.this, 1000);
                            }
                            catch (IntentSender.SendIntentException ex)
                            {
                                // Ignore the error.
                            }
                            break;

                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 1000:
                switch (resultCode)
                {
                    case Activity.RESULT_OK:
                        registerReceiver(wifiScanReceiver, intentFilter);

                        if (isNetworkAvailable())
                        {
                            if (wifiManager.isWifiEnabled())
                            {
                                wifiManager.startScan();
                                Log.e("scan", "started");
                            }
                            else
                            {
                                wifiManager.setWifiEnabled(true);
                                Toast.makeText(getApplicationContext(), "Habilitando la conexión Wi-Fi...", Toast.LENGTH_SHORT).show();
                            }
                        }

                        Log.e("result", "ok");
                        break;
                    // A refusal still scans. The store lookup is skipped anyway while no fix has
                    // arrived.
                    case Activity.RESULT_CANCELED:
                        registerReceiver(wifiScanReceiver, intentFilter);
                        if (isNetworkAvailable())
                        {
                            if (wifiManager.isWifiEnabled())
                            {
                                wifiManager.startScan();
                                Log.e("scan", "started");
                            }
                            else
                            {
                                wifiManager.setWifiEnabled(true);
                                Toast.makeText(getApplicationContext(), "Habilitando la conexión Wi-Fi...", Toast.LENGTH_SHORT).show();
                            }
                        }
                        Log.e("result", "cancel");
                        break;
                }
                break;
        }
    }

    /**
     * Acts on two actions from intentFilter. Scan results rebuild the list in the same way as
     * refreshItems. A connectivity change switches Wi-Fi on and starts a scan, which in turn leads
     * back here with results.
     */
    private final BroadcastReceiver wifiScanReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
            {
                Log.e("SCAN_RESULTS_AVAILABLE", "ACTION");
                // Shares listPass with refreshItems, so a swipe and a broadcast always invalidate
                // each other's earlier passes.
                final int thisPass = ++listPass;
                netList.clear();
                wifiListAdapter.notifyDataSetChanged();

                if(isNetworkAvailable())
                {
                    progressBar.setVisibility(View.VISIBLE);
                    final List<ScanResult> wifiList = wifiManager.getScanResults();
                    Log.e("enter:", "yes");
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    final String connectedNetESSID = wifiInfo.getSSID();
                    Log.e("connecteditem: ", connectedNetESSID);
                    Log.e("wifilistsize: ", wifiList.size() + "");

                    if(wifiList.size() > 0)
                    {
                        // Worker pass identical to the one in refreshItems. A change made to one
                        // copy does not reach the other.
                        Thread thread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The fix this pass started with; onConnected may set the field to null meanwhile.
                                final Location location = WifiActivity.this.location;
                                if(branchesExtra == BranchesActivity.CONNECTEXTRA && location != null)
                                {
                                    if(UserInfo.USER_ADDRESS == null || UserInfo.USER_ADDRESS.equals("00000"))
                                    {
                                        ZipCodeHandler zipCodeHandler = new ZipCodeHandler();

                                        try
                                        {
                                            ConsultCheck returned = zipCodeHandler.execute(Double.toString(location.getLatitude()), Double.toString(location.getLongitude()));

                                            String userAddress = returned.getConsultMessage();
                                            Log.e("POSTAL CODE", userAddress);

                                            if(returned.getConsultMessage() != null && !returned.getConsultMessage().equals("NULL"))
                                            {
                                                UpdateAddressHandler updateAddressHandler = new UpdateAddressHandler();
                                                ConsultCheck consultCheck = updateAddressHandler.execute(UserInfo.USER_EMAIL, userAddress);

                                                if(consultCheck.getConsultError().equals("false"))
                                                {
                                                    UserInfo.USER_ADDRESS = userAddress;

                                                    try
                                                    {
                                                        DataBaseHandler db = new DataBaseHandler(getApplicationContext());
                                                        db.updateUserInfoAddress(userAddress);
                                                    }
                                                    catch (Exception ex)
                                                    {
                                                        Log.e("Error_storing_address", ex.getMessage());
                                                    }
                                                }
                                            }
                                        }
                                        catch (Exception zipCodeException)
                                        {
                                            Log.e("POSTAL CODE", zipCodeException.getMessage());
                                        }
                                    }
                                    else
                                    {
                                        Log.e("POSTAL CODE", UserInfo.USER_ADDRESS);
                                    }

                                    final GetNearStoreNetsHandler getNearStoreNetsHandler = new GetNearStoreNetsHandler();
                                    final List<Net> returnedNetList = getNearStoreNetsHandler.execute(UserInfo.USER_EMAIL, UserInfo.USER_PASSWORD, Double.toString(location.getLatitude()), Double.toString(location.getLongitude()));

                                    if(!returnedNetList.get(0).getConsultError().equals("true"))
                                    {
                                        runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                if (thisPass != listPass) return;
                                                if (returnedNetList.get(0).getNetESSID() != null)
                                                {
                                                    for(int i = 0; i < returnedNetList.size(); i++)
                                                    {
                                                        for (int j = 0; j < wifiList.size(); j++)
                                                        {
                                                            if (returnedNetList.get(i).getNetESSID().equals(wifiList.get(j).SSID))
                                                            {
                                                                netList.add(new Net(returnedNetList.get(i).getNetName(), wifiList.get(j).SSID, returnedNetList.get(i).getNetBSSID(), wifiList.get(j).level, wifiList.get(j).capabilities, true, returnedNetList.get(i).getStoreType(), returnedNetList.get(i).getStoreFB()));
                                                                wifiListAdapter.notifyDataSetChanged();
                                                                Log.e("storenet", wifiList.get(j).SSID + " added");
                                                                j = wifiList.size();
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        });
                                    }
                                    else
                                    {
                                        runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                Toast.makeText(getApplicationContext(), returnedNetList.get(0).getConsultMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }

                                for(int i = 0; i < wifiList.size(); i++)
                                {
                                    final String netESSID = wifiList.get(i).SSID;
                                    final String netSecurity = wifiList.get(i).capabilities;
                                    final String netBSSID = wifiList.get(i).BSSID;
                                    final int netIntensity = wifiList.get(i).level;

                                    NetExistHandler netExistHandler = new NetExistHandler();
                                    try
                                    {
                                        ConsultCheck netExist = netExistHandler.execute(UserInfo.USER_EMAIL, UserInfo.USER_PASSWORD, netBSSID);

                                        if (!netExist.getConsultError().equals("true"))
                                        {
                                            if (netExist.getConsultMessage().equals(NET_EXIST))
                                            {
                                                runOnUiThread(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        if (thisPass != listPass) return;
                                                        if (!wifiListAdapter.exist(netESSID) && netESSID != null && !netESSID.isEmpty())
                                                        {
                                                            netList.add(new Net(netESSID, netBSSID, netIntensity, netSecurity, true));
                                                            Log.e("item: ", netESSID);
                                                            Log.e("connecteditem: ", connectedNetESSID);
                                                            wifiListAdapter.notifyDataSetChanged();
                                                        }
                                                    }
                                                });
                                            }
                                            else
                                            {
                                                runOnUiThread(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        if (thisPass != listPass) return;
                                                        if (branchesExtra == BranchesActivity.ADMINEXTRA)
                                                        {
                                                            if (!wifiListAdapter.exist(netESSID) && netESSID != null && !netESSID.isEmpty())
                                                            {
                                                                netList.add(new Net(netESSID, netBSSID, netIntensity, netSecurity, false));
                                                                Log.e("item: ", netESSID);
                                                                Log.e("connecteditem: ", connectedNetESSID);
                                                                wifiListAdapter.notifyDataSetChanged();
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                        else
                                        {
                                            runOnUiThread(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                }
                                            });
                                        }
                                    }
                                    catch (Exception networkException)
                                    {
                                        networkException.printStackTrace();
                                    }
                                }

                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (thisPass != listPass) return;
                                        if (netList.size() <= 0)
                                        {
                                            Toast.makeText(getApplicationContext(), "No hay redes Wi-Fi de Netspot cercanas", Toast.LENGTH_LONG).show();
                                        }

                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                            }
                        });
                        thread.start();
                    }
                    else
                    {
                        // Shown only when the scan list is empty while a connection exists; the
                        // message asks the user to turn on GPS.
                        Toast.makeText(getApplicationContext(), "No se detectan redes Wi-Fi cercanas, conecta el GPS", Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
            {
                // Runs on every connectivity change after registration. startScan is called even
                // right after setWifiEnabled(true), and the later scan-results broadcast is what
                // refreshes the list.
                Log.e("CONNECTIVITY", "ACTION");

                if(!wifiManager.isWifiEnabled())
                {
                    wifiManager.setWifiEnabled(true);
                    Toast.makeText(getApplicationContext(), "Habilitando la conexión Wi-Fi...", Toast.LENGTH_SHORT).show();
                }

                wifiManager.startScan();
            }
        }
    };

    @Override
    public void onConnected(@Nullable Bundle bundle)
    {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            // getLastLocation may return null. In that case the worker passes skip the store
            // lookup until onLocationChanged delivers a fix.
            location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            Log.e("Location_changed:", "lastKnown if it's not empty");
            // Called only after the client has connected, because both the update request and the
            // settings check use googleApiClient.
            settingsrequest();
        }
    }

    @Override
    public void onConnectionSuspended(int i)
    {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult)
    {
    }

    /**
     * This replaces the field that the next list pass starts from. A pass already running keeps
     * the fix it started with.
     */
    @Override
    public void onLocationChanged(Location location)
    {
        this.location = location;
        Log.e("Location_changed:", "yes");
    }

    @Override
    public void onBackPressed()
    {
        // Starts BranchesActivity instead of the default back action. super is not called, so this
        // activity is not finished and stays below the new one.
        Intent toBranches = new Intent(WifiActivity.this, BranchesActivity.class);
        startActivity(toBranches);
    }
}
