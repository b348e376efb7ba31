/*
 * Broadcast receiver that logs and starts GeocensingService for each broadcast it gets; it reads
 * neither the intent's action nor its extras.
 */
package com.weltevan.netspot.geocensing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GeocensingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("GEOCENSING", "GEOCENSING RECEIVER");
        //Iniciar el servicio geocensing
        Intent myIntent = new Intent(context, GeocensingService.class);
        context.startService(myIntent);
    }
}
