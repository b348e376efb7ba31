/*
 * Robolectric tests that drive a request for Wi-Fi access, from picking a network in the scanned
 * list to the verdict on the waiting screen, and check what the phone ends up saving. Setup scans
 * two WPA networks. The cases cover a network that grants at once, security taken from the scan,
 * replacing an earlier saved network, an administrator granting by push, a countdown running out,
 * an administrator who won't be disturbed, and a network outside the service.
 */
package com.weltevan.netspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.weltevan.netspot.GCM.NotificationClickHandlerService;
import com.weltevan.netspot.activities.NetActivity;
import com.weltevan.netspot.activities.PasswordActivity;
import com.weltevan.netspot.activities.WaitActivity;
import com.weltevan.netspot.toasts.ToastsMessages;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AccessTest extends AppTestBase {

    @Before
    public void neighbourhood() {
        anaAtSolNearBeasNet();
        scanFinds("CafeDelSol_WiFi", "aa:bb:cc:00:00:01", WPA, -50, "CasaBea", "02:00:00:00:00:b1", WPA, -60);
    }

    /**
     * These are the shared steps for a request from the list: wait until the row exists, tap it,
     * land on NetActivity and tap request. Rows are matched by their shown name, which differs
     * from the scanned SSID.
     */
    private void askFor(String shownName) {
        click(R.id.connect_to_net_button);
        follow();
        until(() -> row(R.id.wifi_recyclerview, shownName) != null);
        row(R.id.wifi_recyclerview, shownName).performClick();
        follow();
        current(NetActivity.class);
        click(R.id.request_access_button);
    }

    private String accessState() {
        return this.<TextView>view(R.id.wait_requested_access_textview).getText().toString();
    }

    private WifiConfiguration saved(String ssid) {
        return shadowOf(wifi()).getWifiConfiguration(savedNetworkId(ssid));
    }

    /** Plays the phone with this push token: Play services hands it the pushes waiting for it. */
    private void pushesArriveAt(String token) {
        // Polls until at least one push is delivered. Any exception becomes an AssertionError, so
        // a failed delivery fails the test.
        until(() -> {
            try {
                return FirebaseMessagingService.deliverPendingMessages(app, token) > 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void storeNetHandsItsPasswordAndTakesOneReview() {
        launch();
        askFor("Café del Sol");
        until(() -> screen.get() instanceof WaitActivity);
        advance(1000);

        // This network grants without waiting: one second in, the state reads granted, the WPA key
        // is saved in quotes, and that saved network is the last one enabled.
        assertEquals(app.getString(R.string.accessgranted), accessState());
        assertEquals("\"cafesol2026\"", saved("CafeDelSol_WiFi").preSharedKey);
        assertEquals(savedNetworkId("CafeDelSol_WiFi"), (int) shadowOf(wifi()).getLastEnabledNetwork().first);

        // Three taps check the review rules: an empty comment is refused, a typed one is accepted,
        // and a second send is refused as already sent.
        click(R.id.send_comment_button);
        assertEquals(ToastsMessages.REVIEWNOTMESSAGE, ShadowToast.getTextOfLatestToast());
        type(R.id.comment_edittext, "Muy buen café");
        click(R.id.send_comment_button);
        untilToast("¡Gracias por tu opinión!");
        click(R.id.send_comment_button);
        assertEquals(ToastsMessages.REVIEWALREADYSENT, ShadowToast.getTextOfLatestToast());

        click(R.id.wait_like_imageview);
        follow();
        assertEquals("https://www.facebook.com/cafedelsol.example", outside.get(0).getDataString());
    }

    @Test
    public void theSavedNetTakesTheSecurityItsScanTells() {
        scanFinds("CafeDelSol_WiFi", "aa:bb:cc:00:00:01", "[WEP][ESS]", -50, "FarmaciaArenal", "aa:bb:cc:00:00:02", "[ESS]", -50);
        launch();
        askFor("Café del Sol");
        until(() -> screen.get() instanceof WaitActivity);
        advance(1000);
        // The WEP key here is not 10, 26 or 58 hex digits, so it is stored quoted as text. The
        // open network gets key management NONE and no pre-shared key.
        assertEquals("\"cafesol2026\"", saved("CafeDelSol_WiFi").wepKeys[0]);

        click(R.id.wait_next_arrow);
        follow();
        askFor("Farmacia Arenal");
        until(() -> screen.get() instanceof WaitActivity);
        advance(1000);
        assertTrue(saved("FarmaciaArenal").allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertNull(saved("FarmaciaArenal").preSharedKey);
    }

    @Test
    public void askingAgainReplacesTheNetTheLastRequestSaved() {
        launch();
        askFor("Café del Sol");
        until(() -> screen.get() instanceof WaitActivity);
        advance(1000);
        // Asking twice for the same network must leave one saved configuration, not two, so the
        // earlier one has to be removed.
        assertEquals(1, wifi().getConfiguredNetworks().size());

        click(R.id.wait_next_arrow);
        follow();
        askFor("Café del Sol");
        until(() -> screen.get() instanceof WaitActivity);
        advance(1000);

        assertEquals(1, wifi().getConfiguredNetworks().size());
    }

    @Test
    public void adminGrantsByPushAndTheAskerJoins() throws Exception {
        launch();
        askFor("CasaBea");
        until(() -> screen.get() instanceof WaitActivity);
        advance(5000);
        // Five seconds into the wait the countdown shows 54. After leaving the screen and coming
        // back, one more second shows 53, so the countdown keeps its place instead of restarting.
        assertEquals("54", this.<TextView>view(R.id.wait_countdown_textView).getText().toString());
        // Ana looks at another app for a moment and comes back: the wait goes on
        screen.pause().stop();
        screen.restart().resume();
        advance(1000);
        assertEquals("53", this.<TextView>view(R.id.wait_countdown_textView).getText().toString());

        // Bea's phone: the request arrives as a notification, and Bea taps it
        pushesArriveAt("bea-phone");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification request = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Petición de conexión de Ana", shadowOf(request).getContentTitle().toString());
        // Tapping the notification starts a service, which Robolectric does not run by itself, so
        // the test builds it from the started intent and runs it here.
        request.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(NotificationClickHandlerService.class, tap).create().handleIntent();

        // Ana's phone
        pushesArriveAt(FirebaseInstanceId.getInstance().getToken());
        advance(1000);
        assertEquals(app.getString(R.string.accessgranted), accessState());
        assertEquals("\"wifi-de-bea\"", saved("CasaBea").preSharedKey);
    }

    @Test
    public void noAnswerBeforeTheCountdownEndsIsADenial() {
        launch();
        askFor("CasaBea");
        until(() -> screen.get() instanceof WaitActivity);
        // 62 seconds runs past the end of the countdown, so the wait ends as a denial, with the
        // countdown hidden and nothing saved (-1).
        advance(62000);

        assertEquals(app.getString(R.string.accessdennied), accessState());
        assertEquals(View.GONE, view(R.id.wait_countdown_textView).getVisibility());
        assertEquals(-1, savedNetworkId("CasaBea"));
    }

    @Test
    public void anAdminWhoDoesNotWantToBeDisturbedIsNotAsked() throws Exception {
        server.net("02:00:00:00:00:b1").put("Not_Disturb", "true");
        launch();
        askFor("CasaBea");

        untilToast("El administrador de esta red no acepta peticiones ahora mismo");
        current(NetActivity.class);
        // The refusal comes before any push, so no message waits at the administrator's token.
        assertEquals(0, FirebaseMessagingService.deliverPendingMessages(app, "bea-phone"));
    }

    @Test
    public void aNetNotInTheServiceLeadsToSharingIt() {
        launch();
        // These are the extras the list would pass, with the flag marking the network as outside
        // the service, so a request leads to PasswordActivity with the same ESSID.
        Intent net = new Intent().putExtra("NET_ESSID_EXTRA", "Vecino").putExtra("NET_BSSID_EXTRA", "02:00:00:00:00:c3")
                .putExtra("NET_SECURITY_EXTRA", "[WEP][ESS]").putExtra("NET_NETSPOT_EXTRA", false).putExtra("BranchesExtra", 0);
        open(NetActivity.class, net);
        click(R.id.request_access_button);
        follow();

        assertEquals(ToastsMessages.NETNOTNETSPOT, ShadowToast.getTextOfLatestToast());
        assertEquals("Vecino", current(PasswordActivity.class).getIntent().getStringExtra("NET_ESSID_EXTRA"));
    }
}
