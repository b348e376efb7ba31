/*
 * Tests the location-based store notifications fired by a repeating alarm. Setup signs a user up,
 * launches the app and picks out the alarm whose pending intent targets GeocensingReceiver.
 * clockAt moves the wall clock the app reads by installing a default time zone. alarmGoesOffAtSol
 * fires the alarm, starts the GeocensingService it requested and feeds a location. It then waits
 * for notification 1 to change. The tests check which store is named, by hour window and by day.
 */
package com.weltevan.netspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.weltevan.netspot.geocensing.GeocensingReceiver;
import com.weltevan.netspot.geocensing.GeocensingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class GeocensingTest extends AppTestBase {

    private static final long MINUTE = 60 * 1000L;
    /**
     * The default zone is saved here and restored after each test, because clockAt changes it for
     * the whole JVM.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private PendingIntent geocensingAlarm;

    @Before
    public void userWithTheAppInstalled() {
        signedUp("Ana", "ana@example.com");
        launch();
        // If no alarm targets the receiver, geocensingAlarm stays null and the first send fails.
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(GeocensingReceiver.class.getName())) {
                geocensingAlarm = alarm.operation;
            }
        }
    }

    @After
    public void restoreTheClock() {
        TimeZone.setDefault(zone);
    }

    /** Sets the wall clock the app reads (through the default time zone) to this time of a day from today. */
    private void clockAt(int days, int hour, int minute) {
        long now = System.currentTimeMillis();
        // The target is the start of the current UTC day plus days, hours and minutes. For
        // example, clockAt(0, 12, 30) adds 750 minutes to that midnight. The zone offset wanted -
        // now makes local time read 12:30 now. The largest offset used, 8 days 19:30 (761,400,000
        // ms), still fits the int cast.
        long wanted = now - now % (24 * 60 * MINUTE) + ((days * 24L + hour) * 60 + minute) * MINUTE;
        TimeZone.setDefault(new SimpleTimeZone((int) (wanted - now), "Netspot-test"));
    }

    private Notification latest() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /** The hourly alarm goes off near the stores of Sol; returns the notification shown then. */
    private Notification alarmGoesOffAtSol() throws Exception {
        // Kept so that a new notification is recognised by identity, not by content.
        Notification before = latest();
        geocensingAlarm.send();
        advance(100);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(GeocensingService.class.getName(), start.getComponent().getClassName());
        // The alarm's broadcast only records a service start request, so the test builds the
        // service from that intent and delivers the start command itself.
        ServiceController<GeocensingService> service = Robolectric.buildService(GeocensingService.class, start).create().startCommand(0, 1);
        advance(100);
        // The location is given only after the service is running, so its listener receives the
        // simulated update.
        locatedAt(40.4168, -3.7038, 50);
        long end = System.currentTimeMillis() + 1500;
        // Waits in real time, up to 1.5 s, without running the looper. null is returned when no
        // new notification was posted.
        while (latest() == before && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        service.destroy();
        return latest() == before ? null : latest();
    }

    private String storeNamedBy(Notification notification) {
        // The store's name is on the second line of the expanded text.
        return shadowOf(notification).getBigText().toString().split("\n")[1];
    }

    @Test
    public void oneStoreAWindowAndNotTheSameOneTwiceInADay() throws Exception {
        // Android 8 drops notifications without a channel, and refuses this alarm's service start, from targets of 26 on.
        assertTrue(app.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.O);
        clockAt(0, 12, 30);
        Notification noon = alarmGoesOffAtSol();
        assertEquals("¡Tienes locales Netspot cerca de ti!", shadowOf(noon).getContentTitle().toString());
        assertEquals("Café del Sol", storeNamedBy(noon));

        clockAt(0, 13, 30);
        // A second firing within the same noon window notifies nothing, and the noon notification
        // stays the latest.
        assertNull(alarmGoesOffAtSol());
        assertSame(noon, latest());

        clockAt(0, 19, 30);
        assertEquals("Farmacia Arenal", storeNamedBy(alarmGoesOffAtSol()));
    }

    @Test
    public void nothingOutsideTheWindows() throws Exception {
        // 03:30 and 15:30 both fall outside the hours when stores are notified.
        clockAt(0, 3, 30);
        assertNull(alarmGoesOffAtSol());
        clockAt(0, 15, 30);
        assertNull(alarmGoesOffAtSol());
    }

    @Test
    public void aStoreIsNotifiedAgainOnlyAfterAWeek() throws Exception {
        clockAt(0, 12, 30);
        assertEquals("Café del Sol", storeNamedBy(alarmGoesOffAtSol()));
        // Day 3 skips the store notified on day 0, and day 8, more than a week on, names it again.
        // At 19:30 on day 8, that store was already notified earlier today and the day-3 store is
        // only five days old, so a third store is named.
        clockAt(3, 12, 30);
        assertEquals("Farmacia Arenal", storeNamedBy(alarmGoesOffAtSol()));
        clockAt(8, 12, 30);
        assertEquals("Café del Sol", storeNamedBy(alarmGoesOffAtSol()));
        clockAt(8, 19, 30);
        assertEquals("Galería Lumen", storeNamedBy(alarmGoesOffAtSol()));
    }
}
