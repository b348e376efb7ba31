/*
 * On each broadcast it receives, creates a GcmKeepAlive for the receiving context and has it send
 * its keep-alive intents.
 */
package com.weltevan.netspot.GCM;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

//Receiver that broadcasts the gcm keep-alive intents when triggered
public class GcmKeepAliveReceiver extends BroadcastReceiver {

    private GcmKeepAlive gcmKeepAlive;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("GCM:", "KEEP ALIVE RECEIVER");

        // A new instance is made per broadcast; the field keeps only the latest one.
        gcmKeepAlive = new GcmKeepAlive(context);
        gcmKeepAlive.broadcastIntents();
    }
}
