/*
 * Shows a full-screen map with the user's position, a marker for one store and a walking route
 * between them. onCreate reads both coordinate pairs and the store's type and name from the
 * launching intent's extras, then asks the map fragment for its map. onMapReady places the camera
 * and the marker, then starts a background thread that gets the route and hands it back to the UI
 * thread to draw. getMarker turns the store type into the marker icon. Nothing is drawn unless a
 * location permission is already granted.
 */
package com.weltevan.netspot.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.weltevan.netspot.R;
import com.weltevan.netspot.directions.GMapV2Direction;

import java.util.ArrayList;

import org.w3c.dom.Document;

public class FullMapActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Set in onMapReady and read later by the UI-thread runnable that draws the route; null until
     * the map is ready.
     */
    private GoogleMap mMap; //Google Maps

    private Double userLatitude;
    private Double userLongitude;
    private Double storeLatitude;
    private Double storeLongitude;
    private String storeType;
    private String storeName;

    /**
     * Size in pixels that the store icon bitmap is scaled to before it becomes the marker,
     * whatever the drawable's own size.
     */
    private final int markerWidth = 80;
    private final int markerHeight = 80;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_map);

        // getExtras() must be non-null here; a missing coordinate key gives 0.0 from
        // Bundle.getDouble instead of failing.
        userLatitude = getIntent().getExtras().getDouble("User_Latitude");
        userLongitude = getIntent().getExtras().getDouble("User_Longitude");

        storeLatitude = getIntent().getExtras().getDouble("Store_Latitude");
        storeLongitude = getIntent().getExtras().getDouble("Store_Longitude");
        // storeType feeds the switch in getMarker, so the "icon" extra must be present: a switch
        // on a null string throws NullPointerException.
        storeType = getIntent().getExtras().getString("icon");
        storeName = getIntent().getExtras().getString("Net_Store");

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.full_map);
        // The call returns at once and onMapReady is called later with the map, so no map work can
        // be done in onCreate.
        mapFragment.getMapAsync(this);
    }

    /**
     * Se ejecuta cuando el mapa está listo.
     * Debe ser usado cuando se manipula el mapa.
     * @param googleMap mapa ya inicializado.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        //Solo se muestra el mapa con la ruta si hay permiso de ubicación
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            // The my-location layer needs a location permission, so it sits inside this check.
            // With neither fine nor coarse location granted, there is no camera move, no marker
            // and no route.
            mMap.setMyLocationEnabled(true);
            LatLng userPosition = new LatLng(userLatitude, userLongitude);
            mMap.moveCamera(CameraUpdateFactory.newLatLng(userPosition));
            // The instant move centres the map on the user, then the animation zooms to level 15
            // around the same point.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(userPosition, 15));
            Drawable iconMarker = getMarker(storeType);
            // The cast expects getMarker to return a bitmap drawable. createScaledBitmap then
            // resizes it to 80x80 without filtering.
            BitmapDrawable bitmapDrawable = (BitmapDrawable) iconMarker;
            Bitmap smallMarker = Bitmap.createScaledBitmap(bitmapDrawable.getBitmap(), markerWidth, markerHeight, false);
            mMap.addMarker(new MarkerOptions().position(new LatLng(storeLatitude, storeLongitude))
                    .icon(BitmapDescriptorFactory.fromBitmap(smallMarker))
                    .title(storeName));

            // getDocument runs on this new thread, apart from the UI thread. Every call on mMap is
            // posted back through runOnUiThread, because the map's objects must be changed only
            // from the main thread.
            Thread thread = new Thread(new Runnable(){
                @Override
                public void run() {
                    // Se obtiene la ruta a pie fuera del hilo principal
                    final GMapV2Direction md = new GMapV2Direction();
                    // md and doc are final so that the UI-thread runnable below can capture them.
                    final Document doc = md.getDocument(new LatLng(userLatitude, userLongitude),
                            new LatLng(storeLatitude, storeLongitude), "walking");

                    FullMapActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // getDirection turns the document into the ordered route points. The
                            // polyline joins them in that order, 14 pixels wide, in the primary
                            // colour.
                            ArrayList<LatLng> directionPoint = md.getDirection(doc);
                            PolylineOptions rectLine = new PolylineOptions().width(14).color(
                                    getResources().getColor(R.color.colorPrimary));

                            for (int i = 0; i < directionPoint.size(); i++) {
                                rectLine.add(directionPoint.get(i));
                            }
                            // Adding route on the map
                            mMap.addPolyline(rectLine);
                        }

                    });

                }
            });

            thread.start();
        }
    }

    /**
     * Maps a store type label to a drawable by exact, case-sensitive match. "Clínica" and
     * "Farmacia" share the pharmacy icon. "Oficina" and any unknown label both get the default
     * icon, so a new type shows that icon until a case is added for it.
     */
    private Drawable getMarker(String type) {
        Drawable draw = null;
        switch (type) {
            case "Bar":
                draw = getResources().getDrawable(R.drawable.pub);
                break;
            case "Restaurante":
                draw = getResources().getDrawable(R.drawable.restaurant);
                break;
            case "Clínica":
                draw = getResources().getDrawable(R.drawable.pharmacy);
                break;
            case "Panadería":
                draw = getResources().getDrawable(R.drawable.cake);
                break;
            case "Pastelería":
                draw = getResources().getDrawable(R.drawable.cupcake);
                break;
            case "Farmacia":
                draw = getResources().getDrawable(R.drawable.pharmacy);
                break;
            case "Hotel":
                draw = getResources().getDrawable(R.drawable.hotel);
                break;
            case "Moda Infantil":
                draw = getResources().getDrawable(R.drawable.clothes);
                break;
            case "Peluquería":
                draw = getResources().getDrawable(R.drawable.hair);
                break;
            case "Herbolario":
                draw = getResources().getDrawable(R.drawable.plant);
                break;
            case "Gimnasio":
                draw = getResources().getDrawable(R.drawable.gym);
                break;
            case "Ocio y Turismo":
                draw = getResources().getDrawable(R.drawable.joy);
                break;
            case "Arte":
                draw = getResources().getDrawable(R.drawable.art);
                break;
            case "Tienda":
                draw = getResources().getDrawable(R.drawable.shop);
                break;
            case "Oficina":
                draw = getResources().getDrawable(R.drawable.other);
                break;
            default:
                draw = getResources().getDrawable(R.drawable.other);
                break;
        }
        return draw;
    }
}
