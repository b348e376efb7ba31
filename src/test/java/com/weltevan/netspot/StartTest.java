/*
 * Covers app start from the launcher. On a first run with no stored user, two repeating alarms are
 * scheduled and sign-in opens. A stored user is loaded into UserInfo and sent to the branches
 * screen. A denied location permission is explained and asked for again until the user declines.
 * Permission results are given to the activity by hand because no system dialog runs.
 */
package com.weltevan.netspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;

import com.weltevan.netspot.GCM.GcmKeepAliveReceiver;
import com.weltevan.netspot.activities.BranchesActivity;
import com.weltevan.netspot.activities.LoadingActivity;
import com.weltevan.netspot.activities.SignInActivity;
import com.weltevan.netspot.geocensing.GeocensingReceiver;
import com.weltevan.netspot.userinfo.UserInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class StartTest extends AppTestBase {

    @Test
    public void firstStartSchedulesTheAlarmsAndOpensSignIn() {
        launch();

        current(SignInActivity.class);
        // Each alarm is matched to its receiver through the intent saved in its PendingIntent. The
        // keep-alive alarm must repeat every 30000 ms (30 s) and the geocensing alarm every
        // 3600000 ms (1 h); any other receiver is expected at -1 and so fails the check.
        List<ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(2, alarms.size());
        for (ScheduledAlarm alarm : alarms) {
            String receiver = shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
            long interval = receiver.equals(GcmKeepAliveReceiver.class.getName()) ? 30000
                    : receiver.equals(GeocensingReceiver.class.getName()) ? 3600000 : -1;
            assertEquals(interval, alarm.getIntervalMs());
        }
    }

    @Test
    public void storedUserIsLoadedAndGoesToBranches() {
        signedUp("Ana", "ana@example.com");

        launch();

        current(BranchesActivity.class);
        // The stored account, password included, is copied into the static UserInfo fields.
        assertEquals("ana@example.com", UserInfo.USER_EMAIL);
        assertEquals("Ana", UserInfo.USER_NAME);
        assertEquals("secreto1", UserInfo.USER_PASSWORD);
    }

    @Test
    public void deniedLocationIsExplainedAskedAgainAndNoGoesOn() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        launch();
        LoadingActivity loading = current(LoadingActivity.class);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(loading).getLastRequestedPermission().requestedPermissions[0]);
        int requestCode = shadowOf(loading).getLastRequestedPermission().requestCode;
        String[] coarse = {Manifest.permission.ACCESS_COARSE_LOCATION};
        int[] denied = {PackageManager.PERMISSION_DENIED};

        // The system's permission dialog covers the splash while it asks
        screen.pause();
        loading.onRequestPermissionsResult(requestCode, coarse, denied);
        screen.resume();
        AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        // The current request is kept so that a new, distinct request object proves the permission
        // was asked for again.
        Object firstRequest = shadowOf(loading).getLastRequestedPermission();
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The clock is advanced so that work posted by the button click runs.
        advance(100);
        assertNotSame(firstRequest, shadowOf(loading).getLastRequestedPermission());
        current(LoadingActivity.class);

        // A second denial brings the explanation back, and declining it lets start go on without
        // location to sign-in.
        loading.onRequestPermissionsResult(requestCode, coarse, denied);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        advance(100);
        current(SignInActivity.class);
    }
}
