/*
 * Shows the user's position on a map above a list of nearby stores, and opens a store profile when
 * a row is tapped. The Google API client is built in onCreate and connected in onStart. On
 * connection, onConnected reads the last known location and calls settingsrequest, which
 * subscribes to fused location updates and checks the location settings. A settings dialog, if one
 * is shown, reports back to onActivityResult. Accepted fixes in onLocationChanged recentre the map
 * and call findStores, which fetches stores on a worker thread and then fills the markers and the
 * list on the UI thread. The callbacks share mMap, location and firstLocation, and mMap stays null
 * until onMapReady runs.
 */
package com.weltevan.netspot.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.weltevan.netspot.R;
import com.weltevan.netspot.adapters.NearMeListAdapter;
import com.weltevan.netspot.animations.DividerItemDecoration;
import com.weltevan.netspot.resthandlers.NearMeHandler;
import com.weltevan.netspot.templates.Store;
import com.weltevan.netspot.userinfo.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own map-ready, connection and location listener, so the map fragment, the API
 * client and the fused location provider all call back into this one instance.
 */
public class NearMeActivity extends AppCompatActivity implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * Null until onMapReady assigns it, so a callback that arrives earlier must not draw on the
     * map.
     */
    private GoogleMap mMap;
    private Toolbar toolbar;
    private RecyclerView nearMeRecyclerView;

    private RelativeLayout nearMeRecyclerViewRelativeLayout;
    private RelativeLayout mapRelativeLayout;
    private ImageView mapArrowImageView;

    private ProgressBar progressBar;

    /**
     * The best fix held so far: first the last known location from onConnected, which may be null,
     * and then replaced by fixes that onLocationChanged accepts.
     */
    private Location location;
    private LocationRequest locationRequest;
    private GoogleApiClient googleApiClient;
    /**
     * True from onCreate until the first fix reaches onLocationChanged; it makes that first fix
     * bypass the accuracy comparison.
     */
    private boolean firstLocation;

    private NearMeListAdapter nearMeListAdapter;
    /**
     * Created empty in onCreate; findStores declares a local list of the same name, so search
     * results never land in this field.
     */
    private List<Store> nearMeList;

    /**
     * Only its length is read in findStores, and it caps map markers at 26 per search; stores
     * beyond that still get a distance and a list row.
     */
    private final int[] markerArray = new int[]{
            R.drawable.marker_a,
            R.drawable.marker_b,
            R.drawable.marker_c,
            R.drawable.marker_d,
            R.drawable.marker_e,
            R.drawable.marker_f,
            R.drawable.marker_g,
            R.drawable.marker_h,
            R.drawable.marker_i,
            R.drawable.marker_j,
            R.drawable.marker_k,
            R.drawable.marker_l,
            R.drawable.marker_m,
            R.drawable.marker_n,
            R.drawable.marker_o,
            R.drawable.marker_p,
            R.drawable.marker_q,
            R.drawable.marker_r,
            R.drawable.marker_s,
            R.drawable.marker_t,
            R.drawable.marker_u,
            R.drawable.marker_v,
            R.drawable.marker_w,
            R.drawable.marker_x,
            R.drawable.marker_y,
            R.drawable.marker_z
    };

    /**
     * Pixel size passed to createScaledBitmap for the store-type icon.
     */
    private final int markerWidth = 100;
    private final int markerHeight = 100;

    /**
     * Accuracy radius in metres. A stored fix worse than this can be replaced by any more accurate
     * fix, which also starts a new search. For example, stored 80 and new 60 gives a replacement
     * and a search. For a stored fix of 40 and a new one of 30, only the camera moves.
     */
    private final int ACCURACY = 50;
    /**
     * Request code matched in onRequestPermissionsResult; results with any other code are ignored
     * there.
     */
    private final int MY_PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_near_me);

        toolbar = (Toolbar) findViewById(R.id.near_me_toolbar);

        // The title is cleared before the toolbar becomes the action bar, so the bar shows no
        // title text.
        toolbar.setTitle("");
        toolbar.showOverflowMenu();
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorFill));

        nearMeRecyclerView = (RecyclerView) findViewById(R.id.near_me_recyclerview);
        mapArrowImageView = (ImageView) findViewById(R.id.near_me_arrow_imageview);
        mapRelativeLayout = (RelativeLayout) findViewById(R.id.map_layout);
        nearMeRecyclerViewRelativeLayout = (RelativeLayout) findViewById(R.id.near_me_recyclerview_relativelayout);
        progressBar = (ProgressBar) findViewById(R.id.near_me_progressbar);

        // A fresh instance has no client yet. The client must exist before onStart calls connect,
        // and onCreate always runs first.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }


        // Makes the next onLocationChanged accept its fix unconditionally, centre the map and
        // start the first search.
        firstLocation = true;

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.near_me_map);

        // Calls onMapReady later, and until then mMap stays null.
        mapFragment.getMapAsync(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(),
                LinearLayoutManager.VERTICAL, false);
        nearMeRecyclerView.setLayoutManager(layoutManager);
        nearMeRecyclerView.addItemDecoration(new DividerItemDecoration(this, R.xml.divider));
        nearMeRecyclerView.setItemAnimator(new DefaultItemAnimator());

        nearMeList = new ArrayList<>();

        // Stays visible until one of the three UI runnables in findStores hides it.
        progressBar.setVisibility(View.VISIBLE);

        // The arrow toggles between a large map and a collapsed map. The current state is read
        // from the drawable being shown, not from a flag.
        mapArrowImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Drawables loaded from the same resource share a constant state, so this tells
                // whether the up arrow is showing.
                if (mapArrowImageView.getDrawable().getConstantState() ==
                        getResources().getDrawable(R.drawable.map_arrow).getConstantState()) {

                    mapArrowImageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.map_arrow_down));

                    // Collapses the map: its weight animates from 0.55 to 0.1 over 150 ms. The
                    // list jumps to 0.9 at once, so the weights again sum to 1.0.
                    NearMeActivity.ExpandAnimation expandAni = new NearMeActivity.ExpandAnimation(0.55f, 0.1f);
                    expandAni.setDuration(150);
                    mapRelativeLayout.startAnimation(expandAni);

                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, 0);
                    lp.weight = 0.9f;
                    nearMeRecyclerViewRelativeLayout.setLayoutParams(lp);

                } else {

                    mapArrowImageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.map_arrow));

                    // Restores the map: its weight animates from 0.1 to 0.55 over 200 ms, and the
                    // list drops to 0.45, summing to 1.0.
                    NearMeActivity.ExpandAnimation expandAni = new NearMeActivity.ExpandAnimation(0.1f, 0.55f);
                    expandAni.setDuration(200);
                    mapRelativeLayout.startAnimation(expandAni);

                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, 0);
                    lp.weight = 0.45f;
                    nearMeRecyclerViewRelativeLayout.setLayoutParams(lp);

                }
            }
        });
    }

    /**
     * Runs the store search for one position. The network call happens on a new thread, and every
     * visible outcome (stores, server message or generic failure) is posted to the UI thread and
     * hides the progress bar. The coordinates are captured so the row click listener can pass them
     * on.
     */
    private void findStores(final Double userLatitude, final Double userLongitude) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                NearMeHandler nearMeHandler = new NearMeHandler();
                // This call runs off the UI thread. All view and map work below is posted back
                // with runOnUiThread.
                // Each search keeps its own list, so one that overlaps another reads only its own.
                final List<Store> nearMeList = nearMeHandler.execute(UserInfo.USER_EMAIL, UserInfo.USER_PASSWORD,
                        Double.toString(userLatitude), Double.toString(userLongitude));

                // A null result is treated as a failed request and gets the generic toast.
                // Otherwise element 0 carries the server's error flag and message.
                if (nearMeList != null) {
                    // get(0) assumes any non-null result has at least one element; only the first
                    // element's flag is checked.
                    if (!nearMeList.get(0).getConsultError().equals("true")) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A null name on the first element means there are no stores to
                                // show. The map and list are then left as they were, but the
                                // progress bar is still hidden.
                                if (nearMeList.get(0).getStoreName() != null) {

                                    Location userLocation = new Location("");
                                    userLocation.setLatitude(userLatitude);
                                    userLocation.setLongitude(userLongitude);
                                    // The markers of an earlier search give way to this one's.
                                    if (mMap != null) {
                                        mMap.clear();
                                    }

                                    for (int i = 0; i < nearMeList.size(); i++) {
                                        Location storeLocation = new Location("");
                                        storeLocation.setLatitude(nearMeList.get(i).getStoreLatitude());
                                        storeLocation.setLongitude(nearMeList.get(i).getStoreLongitude());

                                        // distanceTo returns metres as a float, and the cast
                                        // truncates it, so 152.8 becomes "152m" for the list row.
                                        nearMeList.get(i).setStoreDistance((int) userLocation.distanceTo(storeLocation) + "m");

                                        // Markers need a ready map and stay within the 26-entry
                                        // cap; the distance above is set for every store either
                                        // way.
                                        if (mMap != null && i < markerArray.length) {
                                            LinearLayout markerLayout = (LinearLayout) getLayoutInflater()
                                                    .inflate(R.layout.marker_layout, null, false);
                                            ((TextView) markerLayout.getChildAt(0)).setText(nearMeList.get(i).getStoreName());
                                            ((ImageView) markerLayout.getChildAt(1)).setImageDrawable(getMarker(nearMeList.get(i).getStoreType()));
                                            // UNSPECIFIED lets the inflated layout take its
                                            // natural size. layout() must then run, or the drawing
                                            // cache would render an unsized, empty view.
                                            markerLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                                            markerLayout.layout(0, 0, markerLayout.getMeasuredWidth(), markerLayout.getMeasuredHeight());
                                            // The drawing cache snapshots the name label and type
                                            // icon into one bitmap, which becomes the marker icon.
                                            markerLayout.setDrawingCacheEnabled(true);
                                            markerLayout.buildDrawingCache();
                                            Bitmap bm = markerLayout.getDrawingCache();
                                          Drawable markerDrawable = getMarker(nearMeList.get(i).getStoreType());
                                            BitmapDrawable bitmapDrawable = (BitmapDrawable) markerDrawable;
                                            Bitmap.createScaledBitmap(bitmapDrawable.getBitmap(), markerWidth, markerHeight, false);
                                            // Each marker sits at the store's own coordinates and
                                            // uses the snapshot bitmap as its icon.
                                            mMap.addMarker(new MarkerOptions()
                                                    .icon(BitmapDescriptorFactory.fromBitmap(bm))
                                                    .position(new LatLng(storeLocation.getLatitude(), storeLocation.getLongitude())));
                                        }
                                    }

                                    // A new adapter is built for each completed search, replacing
                                    // the rows of any earlier one.
                                    nearMeListAdapter = new NearMeListAdapter(nearMeList, getApplicationContext(), NearMeActivity.this);
                                    nearMeRecyclerView.setAdapter(nearMeListAdapter);
                                    nearMeListAdapter.notifyDataSetChanged();
                                    Log.e("S", "SI");
                                    // The row index comes from getChildAdapterPosition, so the
                                    // tapped view must still be attached to the RecyclerView. It
                                    // indexes into this search's list, matching the adapter it was
                                    // built with.
                                    nearMeListAdapter.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent toStoreProfile = new Intent(NearMeActivity.this, StoreProfileActivity.class);
                                            // Passes the store id, both coordinate pairs, the
                                            // store type under "icon" and the store name to the
                                            // profile screen.
                                            toStoreProfile.putExtra("Store_Id", nearMeList.get(nearMeRecyclerView.getChildAdapterPosition(v)).getStoreId());
                                            toStoreProfile.putExtra("User_Latitude", userLatitude);
                                            toStoreProfile.putExtra("User_Longitude", userLongitude);
                                            toStoreProfile.putExtra("Store_Latitude", nearMeList.get(nearMeRecyclerView.getChildAdapterPosition(v)).getStoreLatitude());
                                            toStoreProfile.putExtra("Store_Longitude", nearMeList.get(nearMeRecyclerView.getChildAdapterPosition(v)).getStoreLongitude());
                                            toStoreProfile.putExtra("icon", nearMeList.get(nearMeRecyclerView.getChildAdapterPosition(v)).getStoreType());
                                            toStoreProfile.putExtra("Net_Store", nearMeList.get(nearMeRecyclerView.getChildAdapterPosition(v)).getStoreName());
                                            startActivity(toStoreProfile);
                                        }
                                    });
                                }
                                // Runs whether or not stores were found, ending the spinner for
                                // this search.
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                // Shows the message the server put on the first element.
                                Toast.makeText(getApplicationContext(), nearMeList.get(0).getConsultMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            // Covers a null result from the handler.
                            Toast.makeText(getApplicationContext(), "Oops, parece que algo no ha ido bien, inténtalo de nuevo más tarde", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        // No handle to the thread is kept, so a later fix can start a second search while the
        // first is still running.
        thread.start();
    }


    /**
     * Subscribes this activity to high-accuracy fused updates. It does nothing when neither
     * location permission is held.
     */
    protected void startLocationUpdates() {

        // Asks for a fix every 1000 ms, but accepts one as often as every 500 ms if another client
        // triggers it.
        locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(1 * 1000)
                .setFastestInterval(500);

        // Either fine or coarse permission is enough. With neither, no updates are requested and
        // no error is shown.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);

        }
    }

    //Conexion de API GoogleApi
    @Override
    public void onConnected(Bundle bundle) {
        // Runs after connect() from onStart succeeds. Without a location permission, no location
        // is read and no updates start.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // May return null when the device has no recent fix; onMapReady and onActivityResult
            // check for that.
            location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

            // Location updates only begin here, so they depend on a successful connection.
            settingsrequest();

        }
    }

    /**
     * Suspension is ignored; the client's own reconnection, if any, calls onConnected again.
     */
    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Failures are ignored, so no location arrives and the progress bar stays visible.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {

        // The first fix is always taken, whatever its accuracy: it centres the map and starts the
        // store search. Later fixes are judged against the stored one by accuracy radius in
        // metres. A fix that comes before the map has loaded is centred on by onMapReady.
        if (firstLocation) {
            this.location = location;
            if (mMap != null) {
                mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15));
            }
            findStores(this.location.getLatitude(), this.location.getLongitude());
            Log.e("Location_changed:", location.toString());
            firstLocation = false;
        } else {
            // Each later fix is compared with the stored one by accuracy radius in metres.
            try {
                Log.e("Location_not_changed", this.location.getAccuracy() + "");//Convert le location.getAccuracy() on string
                // The stored fix is still coarser than 50 m, so a better fix is worth a new
                // search.
                if (this.location.getAccuracy() > ACCURACY) {
                    if (location.getAccuracy() < this.location.getAccuracy()) {
                        this.location = location;
                        if (mMap != null) {
                            mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15));
                        }
                        findStores(this.location.getLatitude(), this.location.getLongitude());
                        Log.e("Location_changed:", location.toString());
                    } else {
                        Log.e("Location_not_changed", "Not enought accurate");
                    }
                } else {
                    Log.e("Location_changed", "Location is already accurate enough");
                    // Once the stored fix is within 50 m, a better fix only recentres the map and
                    // starts no new search.
                    if (location.getAccuracy() < this.location.getAccuracy()) {
                        this.location = location;
                        mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15));
                        Log.e("Location_changed:", location.toString());
                    } else {
                        Log.e("Location_not_changed", "Not enought accurate");
                    }
                }
            } catch (Exception e) {
                // Any exception while comparing or moving the camera is logged and the fix is
                // dropped.
                Log.e("Location_catch", e.getMessage());
            }
        }
    }

    @Override
    protected void onStart() {
        // Connecting here leads to onConnected and, from there, to the location updates.
        googleApiClient.connect();
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Disconnecting in onStop pairs with the connect in onStart, so each visible period starts
        // a new connection.
        googleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only request code 5 is handled; any other code falls through with no effect.
        switch (requestCode) {
            case MY_PERMISSION_REQUEST_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // A grant only shows a hint. Updates are not started here, so they begin on
                    // the next onConnected.
                    Toast.makeText(getApplicationContext(),
                            "Conecta el GPS e inténtalo de nuevo en 20 segundos",
                            Toast.LENGTH_SHORT).show();

                } else {
                    Toast.makeText(getApplicationContext(),
                            "Es necesario que concedas este permiso para poder administrar redes",
                            Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }

    }

    /**
     * Subscribes to updates and then checks whether device settings can satisfy the request. If
     * they cannot, it may show the system dialog, whose result comes to onActivityResult with code
     * 1000. The check runs only when a location permission is held.
     */
    public void settingsrequest() {

        locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(1 * 1000)
                .setFastestInterval(500);

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // Updates are requested before the settings check, so fixes start flowing without
            // waiting for it when settings already allow them.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().
                    addLocationRequest(locationRequest);
            // Makes the system show the settings dialog without offering a "never" choice.
            builder.setAlwaysShow(true);

            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.
                    checkLocationSettings(googleApiClient, builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult locationSettingsResult) {

                    final Status status = locationSettingsResult.getStatus();
                    locationSettingsResult.getLocationSettingsStates();
                    // Only RESOLUTION_REQUIRED is acted on. Other status codes fall through, and
                    // updates were already requested above.
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied. But could be fixed by showing the user
                            // a dialog.
                            try {
                                // Show the dialog by calling startResolutionForResult(),
                                // and check the result in onActivityResult().
                                status.startResolutionForResult(NearMeActivity.this, 1000);

                            } catch (IntentSender.SendIntentException e) {
                                // Ignore the error.
                            }
                            break;
                    }
                }
            });
        }
    }

    /**
     * Receives the answer to the settings dialog started with code 1000.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // OK and CANCELED are handled the same way: with a stored fix, the map is recentred at
            // zoom 15 and a search starts. firstLocation is left as it is, so a later first fix
            // starts another search.
            case 1000:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        if (location != null) {
                            mMap.moveCamera(CameraUpdateFactory.newLatLng(
                                    new LatLng(location.getLatitude(), location.getLongitude())));
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                    new LatLng(location.getLatitude(), location.getLongitude()), 15));
                            findStores(location.getLatitude(), location.getLongitude());
                            Log.e("Location:", location.toString());
                        }
                        break;
                    case Activity.RESULT_CANCELED:
                        if (location != null) {
                            mMap.moveCamera(CameraUpdateFactory.newLatLng(
                                    new LatLng(location.getLatitude(), location.getLongitude())));
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                    new LatLng(location.getLatitude(), location.getLongitude()), 15));
                            findStores(location.getLatitude(), location.getLongitude());
                            Log.e("Location:", location.toString());
                        }
                        break;

                }
                break;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // From here on, markers and camera moves in other callbacks can reach the map.
        mMap = googleMap;

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // The my-location layer needs a location permission, so it is only enabled inside this
            // check.
            mMap.setMyLocationEnabled(true);
            // Covers a fix that arrived before the map was ready, when onLocationChanged could not
            // move the camera. Without any fix, the camera goes to a fixed coordinate instead.
            if (location != null) {
                LatLng userPosition = new LatLng(location.getLatitude(), location.getLongitude());
                mMap.moveCamera(CameraUpdateFactory.newLatLng(userPosition));
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(userPosition, 15));
            } else {
                LatLng randomPosition = new LatLng(100, 50);
                mMap.moveCamera(CameraUpdateFactory.newLatLng(randomPosition));
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(randomPosition, 15));
            }
        }
    }

    /**
     * Maps a store-type string to its icon by exact, case-sensitive match. "Clínica" and
     * "Farmacia" share the pharmacy icon, and "Oficina" and every unknown type get the "other"
     * icon. A null type makes the String switch throw NullPointerException.
     */
    private Drawable getMarker(String storeType) {
        Drawable returned;

        switch (storeType) {
            case "Restaurante":
                returned = getResources().getDrawable(R.drawable.restaurant);
                break;
            case "Bar":
                returned = getResources().getDrawable(R.drawable.pub);
                break;
            case "Oficina":
                returned = getResources().getDrawable(R.drawable.other);
                break;
            case "Tienda":
                returned = getResources().getDrawable(R.drawable.shop);
                break;
            case "Arte":
                returned = getResources().getDrawable(R.drawable.art);
                break;
            case "Ocio y Turismo":
                returned = getResources().getDrawable(R.drawable.joy);
                break;
            case "Clínica":
                returned = getResources().getDrawable(R.drawable.pharmacy);
                break;
            case "Farmacia":
                returned = getResources().getDrawable(R.drawable.pharmacy);
                break;
            case "Gimnasio":
                returned = getResources().getDrawable(R.drawable.gym);
                break;
            case "Herbolario":
                returned = getResources().getDrawable(R.drawable.plant);
                break;
            case "Hotel":
                returned = getResources().getDrawable(R.drawable.hotel);
                break;
            case "Moda Infantil":
                returned = getResources().getDrawable(R.drawable.clothes);
                break;
            case "Panadería":
                returned = getResources().getDrawable(R.drawable.cake);
                break;
            case "Pastelería":
                returned = getResources().getDrawable(R.drawable.cupcake);
                break;
            case "Peluquería":
                returned = getResources().getDrawable(R.drawable.hair);
                break;
            default:
                returned = getResources().getDrawable(R.drawable.other);
                break;
        }

        return returned;
    }


    //----------------------ANIMATION CLASS------------------------------------------------------------------------------------------------//

    public class ExpandAnimation extends Animation {
        /**
         * The animation keeps the start weight and the difference to the end weight, so each frame
         * needs only one multiply and one add.
         */
        private final float mStartWeight;
        private final float mDeltaWeight;

        /**
         * For the collapse case (0.55, 0.1), the stored delta is -0.45.
         */
        public ExpandAnimation(float startWeight, float endWeight) {
            mStartWeight = startWeight;
            mDeltaWeight = endWeight - startWeight;
        }

        /**
         * Interpolates the map layout's weight: start + delta * t. For the collapse, t = 0.5 gives
         * 0.55 - 0.225 = 0.325 and t = 1 gives 0.1. Setting the params again on each frame makes
         * the parent lay out with the new weight.
         */
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mapRelativeLayout.getLayoutParams();
            lp.weight = (mStartWeight + (mDeltaWeight * interpolatedTime));
            mapRelativeLayout.setLayoutParams(lp);
        }

        /**
         * Tells the framework the animation changes the view's bounds, so the layout is redrawn
         * across frames rather than only transformed.
         */
        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }
}
