package com.weltevan.netspot.connecter;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

//Joins a Wi-Fi network with a password the user never sees, and forgets the networks it joined before
public class WifiConnecter {

    //Ids of the networks this class has added, kept between instances
    private static final String PREFERENCES = "wificonnecter";
    private static final String ADDED_NETWORKS = "added_networks";

    private Context context;
    private WifiManager wifiManager;

    public WifiConnecter(Context context) {
        this.context = context;
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /*
     * Adds the network with the security its capabilities tell (WEP, WPA/WPA2 or open), enables it
     * and reconnects. Returns {id of the network connected before or -1, id of the new network}, or
     * null when the join can't start.
     */
    public int[] connect(String netESSID, String netBSSID, String netPassword, String netCapabilities) {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int previousNetworkId = wifiInfo != null ? wifiInfo.getNetworkId() : -1;

        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + netESSID + "\"";
        config.BSSID = netBSSID;
        if (netCapabilities != null && netCapabilities.contains("WEP")) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            //Hexadecimal keys go as they are, text keys in quotes
            config.wepKeys[0] = netPassword.matches("[0-9A-Fa-f]{10}|[0-9A-Fa-f]{26}|[0-9A-Fa-f]{58}")
                    ? netPassword : "\"" + netPassword + "\"";
            config.wepTxKeyIndex = 0;
        } else if (netCapabilities != null && netCapabilities.contains("PSK")) {
            config.preSharedKey = "\"" + netPassword + "\"";
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }

        int newNetworkId = wifiManager.addNetwork(config);
        if (newNetworkId == -1) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        prefs.edit().putString(ADDED_NETWORKS, prefs.getString(ADDED_NETWORKS, "") + newNetworkId + ",").apply();

        if (!wifiManager.enableNetwork(newNetworkId, true)) {
            return null;
        }
        wifiManager.reconnect();
        return new int[]{previousNetworkId, newNetworkId};
    }

    //Removes the networks this class added earlier, so repeated requests don't pile them up
    public void cleanList() {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        for (String networkId : prefs.getString(ADDED_NETWORKS, "").split(",")) {
            if (!networkId.isEmpty()) {
                wifiManager.removeNetwork(Integer.parseInt(networkId));
            }
        }
        wifiManager.saveConfiguration();
        prefs.edit().remove(ADDED_NETWORKS).apply();
    }
}
