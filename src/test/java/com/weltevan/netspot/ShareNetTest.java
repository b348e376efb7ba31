/*
 * Drives sharing a home net. A signed-up user on the office Wi-Fi picks an unshared scanned net,
 * types its password and, after a delayed link check, becomes its admin on the server, which also
 * receives the password and location. Each test starts on the password screen that the @Before
 * method reaches. The tests then vary the password, the location permission and the location
 * accuracy. The clock only moves when it is advanced, so outcomes that follow a delay are polled
 * for.
 */
package com.weltevan.netspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;

import com.weltevan.netspot.activities.BranchesActivity;
import com.weltevan.netspot.activities.NetActivity;
import com.weltevan.netspot.activities.PasswordActivity;
import com.weltevan.netspot.toasts.ToastsMessages;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

public class ShareNetTest extends AppTestBase {

    /**
     * Network id of the office Wi-Fi, kept so a test can rejoin it and check that the phone ends
     * up back on it.
     */
    private int office;

    @Before
    public void phoneOnTheOfficeWifiNextToAnUnsharedNet() {
        signedUp("Ana", "ana@example.com");
        WifiConfiguration config = new WifiConfiguration();
        // Android stores WifiConfiguration SSIDs with quotes around the name.
        config.SSID = "\"Oficina\"";
        office = wifi().addNetwork(config);
        wifiJoined(office);
        // A WPA net at -40 dBm; the wrong-password test checks that the server still has no entry
        // for this BSSID afterwards.
        scanFinds("CasaAna", "02:00:00:00:00:a1", WPA, -40);

        launch();
        click(R.id.admin_my_net_button);
        follow();
        // The row appears only after the scan results are processed, so it is polled for before it
        // is clicked.
        until(() -> row(R.id.wifi_recyclerview, "CasaAna") != null);
        row(R.id.wifi_recyclerview, "CasaAna").performClick();
        follow();
        current(NetActivity.class);
        click(R.id.introduce_password_button);
        follow();
        current(PasswordActivity.class);
    }

    /** The link is checked on a thread of its own, CHECK_DELAY (14 s) after that thread starts. */
    private void afterTheCheckDelay(BooleanSupplier outcome) {
        // Each poll moves the clock forward 1000 ms and then tests the outcome, so the delayed
        // check gets its turn after enough polls.
        until(() -> {
            advance(1000);
            return outcome.getAsBoolean();
        });
    }

    @Test
    public void rightPasswordMakesTheUserAdminOfTheNetWhereItIs() throws Exception {
        // A location accurate to 10 m lets the share go ahead; the 80 m reading in the last test
        // does not.
        locatedAt(40.4200, -3.7000, 10);
        type(R.id.introduce_password_edittext, "clave-de-casa");
        click(R.id.populate_admin_button);
        assertEquals(ToastsMessages.WAITCONFIRMATION, ShadowToast.getTextOfLatestToast());
        // The join starts at once: the typed password is saved, in quotes, as the WPA key of a
        // phone config for the scanned net.
        assertEquals("\"clave-de-casa\"", shadowOf(wifi()).getWifiConfiguration(savedNetworkId("CasaAna")).preSharedKey);

        // The delayed check only passes once the phone is on the saved net; after that the screen
        // moves on to the branches screen.
        wifiJoined(savedNetworkId("CasaAna"));
        afterTheCheckDelay(() -> screen.get() instanceof BranchesActivity);

        // The server holds the typed password as plain text and the latitude 40.42 from the
        // location reading, with Net_Added at 0.
        JSONObject net = server.net("02:00:00:00:00:a1");
        assertEquals("ana@example.com", net.getString("Admin_Email"));
        assertEquals("clave-de-casa", net.getString("Net_Password"));
        assertEquals(40.42, net.getDouble("Net_Latitude"), 1e-9);
        assertEquals(0, net.getInt("Net_Added"));
    }

    @Test
    public void wrongPasswordRollsTheJoinBack() {
        locatedAt(40.4200, -3.7000, 10);
        type(R.id.introduce_password_edittext, "otra");
        click(R.id.populate_admin_button);
        // The id is read before the rollback removes the config, so that the removal can be
        // checked afterwards.
        int joined = savedNetworkId("CasaAna");
        // The password doesn't open the net: the phone stays on the office Wi-Fi
        wifiJoined(office);

        afterTheCheckDelay(() -> ToastsMessages.INCORRECTPASSWORD.equals(ShadowToast.getTextOfLatestToast()));

        // A failed check removes the saved config and enables the office net again. Nothing
        // reaches the server, and the user stays on the password screen to try again.
        assertNull(shadowOf(wifi()).getWifiConfiguration(joined));
        assertEquals(office, (int) shadowOf(wifi()).getLastEnabledNetwork().first);
        assertNull(server.net("02:00:00:00:00:a1"));
        current(PasswordActivity.class);
    }

    @Test
    public void locationGrantedWhenThisScreenAsksIsUsedAtOnce() {
        // Location was refused at the start, so this screen asks for it, and this time it is granted
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // Opening the screen again with location denied makes it ask for location. Because no
        // system dialog runs here, the grant is answered by hand.
        open(PasswordActivity.class, new Intent(screen.get().getIntent()));
        ShadowActivity.PermissionsRequest asked = shadowOf(screen.get()).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        screen.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        locatedAt(40.4200, -3.7000, 10);
        type(R.id.introduce_password_edittext, "clave-de-casa");
        click(R.id.populate_admin_button);
        // Reaching the wait toast shows that the permission granted in this screen was used
        // without opening the screen again.
        assertEquals(ToastsMessages.WAITCONFIRMATION, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAnAccurateFixItAsksForTheGps() {
        // An 80 m reading is too coarse. The user is asked to turn on location, and no net config
        // is saved, so savedNetworkId returns -1.
        locatedAt(40.4200, -3.7000, 80);
        type(R.id.introduce_password_edittext, "clave-de-casa");
        click(R.id.populate_admin_button);

        assertEquals(ToastsMessages.ENABLELOCATION, ShadowToast.getTextOfLatestToast());
        assertEquals(-1, savedNetworkId("CasaAna"));
    }
}
