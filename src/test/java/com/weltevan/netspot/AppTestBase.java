package com.weltevan.netspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.weltevan.netspot.activities.LoadingActivity;
import com.weltevan.netspot.resthandlers.PopulateAdminHandler;
import com.weltevan.netspot.resthandlers.SignInHandler;
import com.weltevan.netspot.templates.User;
import com.weltevan.netspot.userinfo.UserInfo;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.StandInServer;

/**
 * Runs the app as a phone would: launched from its launcher activity, each screen it starts
 * brought to the front (the one before it paused and stopped), the main looper run as the clock
 * goes, pointed at the server stand-in through the netspot.server setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String WPA = "[WPA2-PSK-CCMP][ESS]";

    protected static StandInServer server;

    protected Application app;
    /** The screen in front. */
    protected ActivityController<? extends Activity> screen;
    /** Intents the app sent to other apps. */
    protected final List<Intent> outside = new ArrayList<>();

    @Before
    public void startServerAndDevice() throws Exception {
        if (server == null) {
            server = StandInServer.start();
            System.setProperty("netspot.server", server.base());
        }
        server.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        UserInfo.USER_ID = UserInfo.USER_NAME = UserInfo.USER_EMAIL = UserInfo.USER_PASSWORD = UserInfo.USER_AGE = null;
        UserInfo.USER_GENDER = UserInfo.USER_ADDRESS = UserInfo.USER_API_KEY = UserInfo.USER_GCM = null;
    }

    /** A user who registered on an earlier run of the app: on the server and stored on the phone. */
    protected User signedUp(String name, String email) {
        User user = new SignInHandler().execute(name, email, "secreto1", "30", "Femenino", "00000",
                FirebaseInstanceId.getInstance().getToken(), "true");
        assertEquals("false", user.getConsultError());
        new UserInfo(app).storeUserInfoDB(user.getUserId(), name, email, "secreto1", "30", "Femenino", "00000",
                user.getUserApiKey(), user.getUserGCM());
        return user;
    }

    /** Another user, on another phone (push token given), who shares a net of theirs and so is its admin. */
    protected User adminOf(String name, String token, String essid, String bssid, String password) {
        String email = name.toLowerCase() + "@example.com";
        User admin = new SignInHandler().execute(name, email, "secreto2", "35", "Masculino", "00000", token, "true");
        UserInfo.USER_API_KEY = admin.getUserApiKey();
        assertEquals("false", new PopulateAdminHandler().execute(email, "secreto2", essid, bssid, password,
                "40.4170", "-3.7040").getConsultError());
        UserInfo.USER_API_KEY = null;
        return admin;
    }

    /** Ana, signed up on this phone at Puerta del Sol, near the net Bea shares from her own phone. */
    protected void anaAtSolNearBeasNet() {
        adminOf("Bea", "bea-phone", "CasaBea", "02:00:00:00:00:b1", "wifi-de-bea");
        signedUp("Ana", "ana@example.com");
        locatedAt(40.4168, -3.7038, 20);
    }

    /** Starts the app from its MAIN/LAUNCHER intent and lets the splash run. */
    protected void launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoadingActivity.class.getName(), launcher.getComponent().getClassName());
        screen = Robolectric.buildActivity(LoadingActivity.class, launcher).setup();
        follow();
        advance(2000);
    }

    /** Opens a screen of the app as another one of its screens would. */
    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        app.startActivity(intent.setClass(app, type).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        follow();
        return current(type);
    }

    /** Brings each screen the app started to the front, in the order they were started. */
    @SuppressWarnings("unchecked")
    protected void follow() {
        List<Intent> started = new ArrayList<>();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(0, next);
        }
        for (Intent next : started) {
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) {
                outside.add(next);
                continue;
            }
            if (screen != null) {
                screen.pause().stop();
            }
            try {
                Class<Activity> type = (Class<Activity>) Class.forName(next.getComponent().getClassName());
                screen = Robolectric.buildActivity(type, next).setup();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        if (!started.isEmpty()) {
            follow();
        }
    }

    protected <T extends Activity> T current(Class<T> type) {
        assertEquals(type, screen.get().getClass());
        return type.cast(screen.get());
    }

    /** Moves the clock on, running what falls due on the main thread, a tenth of a second at a time. */
    protected void advance(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            follow();
        }
    }

    /** Waits, with the clock stopped, for the app's worker threads until the condition holds. */
    protected void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            follow();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting on " + screen.get().getClass().getSimpleName());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void untilToast(String text) {
        until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    // ------------------------------------------------------------------------------- the device

    protected WifiManager wifi() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    /** What the phone's last Wi-Fi scan found: SSID, BSSID, capabilities and level (dBm) for each net. */
    protected void scanFinds(Object... nets) {
        List<ScanResult> results = new ArrayList<>();
        for (int i = 0; i < nets.length; i += 4) {
            results.add(ShadowScanResult.newInstance((String) nets[i], (String) nets[i + 1], (String) nets[i + 2], (Integer) nets[i + 3], 2412));
        }
        shadowOf(wifi()).setScanResults(results);
    }

    /** The phone is at this place, as its location providers tell. */
    protected void locatedAt(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        ShadowLocationManager locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        shadowOf(Looper.getMainLooper()).idle();
        locationManager.simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone is connected to the Wi-Fi network with this id, or to none with -1. */
    protected void wifiJoined(int networkId) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(networkId);
        shadowOf(wifi()).setConnectionInfo(info);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                networkId == -1 ? NetworkInfo.DetailedState.DISCONNECTED : NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, networkId != -1));
    }

    /** The id the phone gave the saved network with this SSID, or -1. */
    protected int savedNetworkId(String ssid) {
        for (WifiConfiguration config : wifi().getConfiguredNetworks()) {
            if (config.SSID.equals("\"" + ssid + "\"")) {
                return config.networkId;
            }
        }
        return -1;
    }

    /** The row of a list on screen that shows this text, scrolled into view, or null. */
    protected View row(int listId, String text) {
        RecyclerView list = view(listId);
        int count = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
        for (int position = 0; position < count; position++) {
            list.scrollToPosition(position);
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            for (int i = 0; i < list.getChildCount(); i++) {
                if (hasText(list.getChildAt(i), text)) {
                    return list.getChildAt(i);
                }
            }
        }
        return null;
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected <T extends View> T view(int id) {
        T view = screen.get().findViewById(id);
        if (view == null) {
            fail("No view " + app.getResources().getResourceEntryName(id));
        }
        return view;
    }

    protected void type(int id, String text) {
        this.<EditText>view(id).setText(text);
    }

    protected void click(int id) {
        view(id).performClick();
    }
}
