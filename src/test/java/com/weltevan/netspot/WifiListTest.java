/*
 * Tests the Wi-Fi list opened from the branches screen in its two modes. The connect mode shows
 * only nets the service knows, names store nets after their store, and learns the user's postal
 * code. The admin mode also shows nets unknown to the service. Other tests cover the no-nets
 * toast, rebuilding the list on a swipe, and a row opening the net screen with the net's details.
 * Scans are set before the list opens or is rebuilt, and the list fills in the background, so
 * tests wait for its progress bar to go.
 */
package com.weltevan.netspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import com.weltevan.netspot.activities.BranchesActivity;
import com.weltevan.netspot.activities.NetActivity;
import com.weltevan.netspot.activities.WifiActivity;
import com.weltevan.netspot.sqlite.DataBaseHandler;
import com.weltevan.netspot.toasts.ToastsMessages;
import com.weltevan.netspot.userinfo.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Set;

public class WifiListTest extends AppTestBase {

    @Before
    public void neighbourhood() {
        anaAtSolNearBeasNet();
    }

    private void openList(int branchesButton) {
        launch();
        click(branchesButton);
        follow();
        current(WifiActivity.class);
        // The list is built in the background and is ready once its progress bar is GONE.
        until(() -> view(R.id.wifi_progressbar).getVisibility() == View.GONE);
    }

    @Test
    public void connectListShowsRegisteredAndNearStoreNetsAndLearnsThePostalCode() throws Exception {
        scanFinds("CafeDelSol_WiFi", "aa:bb:cc:00:00:01", WPA, -50,
                "CasaBea", "02:00:00:00:00:b1", WPA, -60,
                "Vecino", "02:00:00:00:00:c3", "[WEP][ESS]", -70);
        openList(R.id.connect_to_net_button);

        // A store's net is listed under the store's name and type, not under its SSID.
        View store = row(R.id.wifi_recyclerview, "Café del Sol");
        assertEquals("Bar", ((TextView) store.findViewById(R.id.store_type_textview)).getText().toString());
        assertNull(row(R.id.wifi_recyclerview, "CafeDelSol_WiFi"));
        assertNotNull(row(R.id.wifi_recyclerview, "CasaBea"));
        // Vecino, a WEP net unknown to the service, is left out of the connect list.
        assertNull(row(R.id.wifi_recyclerview, "Vecino"));

        // The learned postal code is saved in three places: the server's user record, UserInfo,
        // and column 6 of the local user row.
        assertEquals("28013", server.user("ana@example.com").getString("User_Address"));
        assertEquals("28013", UserInfo.USER_ADDRESS);
        Cursor stored = new DataBaseHandler(app).getUserInfo();
        stored.moveToFirst();
        assertEquals("28013", stored.getString(6));
    }

    @Test
    public void adminListAlsoShowsNetsNotInTheService() {
        scanFinds("CasaBea", "02:00:00:00:00:b1", WPA, -60,
                "Vecino", "02:00:00:00:00:c3", "[WEP][ESS]", -70);
        openList(R.id.admin_my_net_button);

        assertNotNull(row(R.id.wifi_recyclerview, "CasaBea"));
        assertNotNull(row(R.id.wifi_recyclerview, "Vecino"));
        assertNull(row(R.id.wifi_recyclerview, "Café del Sol"));
    }

    @Test
    public void noNetsOfTheServiceIsToldAndASwipeRebuildsTheList() throws Exception {
        scanFinds("Vecino", "02:00:00:00:00:c3", "[WEP][ESS]", -70);
        openList(R.id.connect_to_net_button);
        // With only an unknown net around, the user is told that no nets of the service are
        // available.
        assertEquals(ToastsMessages.NOAVAILABLENETS, ShadowToast.getTextOfLatestToast());

        scanFinds("Vecino", "02:00:00:00:00:c3", "[WEP][ESS]", -70, "CasaBea", "02:00:00:00:00:b1", WPA, -60);
        swipe();
        until(() -> row(R.id.wifi_recyclerview, "CasaBea") != null);
    }

    private void swipe() throws Exception {
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener
        // field is read by reflection and called the way a swipe would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view(R.id.wifi_swiperefreshlayout))).onRefresh();
    }

    private String storeTypeOf(String shownName) {
        return ((TextView) row(R.id.wifi_recyclerview, shownName).findViewById(R.id.store_type_textview)).getText().toString();
    }

    @Test
    public void aRebuiltListShowsTheLatestScanAsItIs() throws Exception {
        // CasaCarla gets an admin, so it counts as a net of the service even though it has no
        // store.
        adminOf("Carla", "carla-phone", "CasaCarla", "02:00:00:00:00:d1", "wifi-de-carla");
        scanFinds("CafeDelSol_WiFi", "aa:bb:cc:00:00:01", WPA, -50, "CasaBea", "02:00:00:00:00:b1", WPA, -60);
        openList(R.id.connect_to_net_button);

        // The rows that showed a store now show home nets, which have no store type
        scanFinds("CasaBea", "02:00:00:00:00:b1", WPA, -60, "CasaCarla", "02:00:00:00:00:d1", WPA, -65);
        swipe();
        until(() -> row(R.id.wifi_recyclerview, "CasaCarla") != null && view(R.id.wifi_progressbar).getVisibility() == View.GONE);
        assertEquals("", storeTypeOf("CasaBea"));
        assertEquals("", storeTypeOf("CasaCarla"));

        // Swiped again before the last pass has shown its rows, after the nets have gone
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        swipe();
        for (Thread pass : Thread.getAllStackTraces().keySet()) {
            if (!running.contains(pass) && pass.getName().startsWith("Thread-")) {
                pass.join(15000);
            }
        }
        scanFinds("Vecino", "02:00:00:00:00:c3", "[WEP][ESS]", -70);
        swipe();
        // The last rebuild must drop CasaBea and show the no-nets toast, with no rows left over
        // from the earlier pass.
        until(() -> view(R.id.wifi_progressbar).getVisibility() == View.GONE);
        assertNull(row(R.id.wifi_recyclerview, "CasaBea"));
        assertEquals(ToastsMessages.NOAVAILABLENETS, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRowOpensItsNet() {
        scanFinds("CasaBea", "02:00:00:00:00:b1", WPA, -60);
        openList(R.id.connect_to_net_button);
        // A dialog over the list pauses it for a moment
        screen.pause().resume();

        // The net screen's intent carries the net's ESSID, BSSID and security, marks it as a net
        // of the service, and records that the list was opened in connect mode.
        row(R.id.wifi_recyclerview, "CasaBea").performClick();
        follow();
        Intent opened = current(NetActivity.class).getIntent();
        assertEquals("CasaBea", opened.getStringExtra("NET_ESSID_EXTRA"));
        assertEquals("02:00:00:00:00:b1", opened.getStringExtra("NET_BSSID_EXTRA"));
        assertEquals(WPA, opened.getStringExtra("NET_SECURITY_EXTRA"));
        assertTrue(opened.getBooleanExtra("NET_NETSPOT_EXTRA", false));
        assertEquals(BranchesActivity.CONNECTEXTRA, opened.getIntExtra(BranchesActivity.BRANCHESEXTRA, -1));
    }
}
