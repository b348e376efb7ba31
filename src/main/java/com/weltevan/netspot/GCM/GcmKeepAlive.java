package com.weltevan.netspot.GCM;

import android.content.Context;
import android.content.Intent;

//Sends the heartbeats that make Google Play services refresh its push connection, so pushes are not delayed
public class GcmKeepAlive {

    private static final String GTALK_HEARTBEAT = "com.google.android.intent.action.GTALK_HEARTBEAT";
    private static final String MCS_HEARTBEAT = "com.google.android.intent.action.MCS_HEARTBEAT";

    private Context context;

    public GcmKeepAlive(Context context) {
        this.context = context;
    }

    public void broadcastIntents() {
        context.sendBroadcast(new Intent(GTALK_HEARTBEAT));
        context.sendBroadcast(new Intent(MCS_HEARTBEAT));
    }
}
