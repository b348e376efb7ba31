/*
 * Tests the main branches screen for a user already signed up, so launch lands on it. The two
 * buttons open WifiActivity in connect or admin mode. The help texts toggle so that at most one is
 * open. The options menu opens other screens or reports a missing app. The rater prompt appears
 * only past its thresholds, back goes home, and the keep-alive alarm sends heartbeat broadcasts.
 * open starts a screen as the app would, and follow brings it to the front.
 */
package com.weltevan.netspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.weltevan.netspot.GCM.GcmKeepAliveReceiver;
import com.weltevan.netspot.activities.AdminNetsActivity;
import com.weltevan.netspot.activities.BranchesActivity;
import com.weltevan.netspot.activities.NearMeActivity;
import com.weltevan.netspot.activities.ProfileActivity;
import com.weltevan.netspot.activities.WifiActivity;
import com.weltevan.netspot.toasts.ToastsMessages;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class MainMenuTest extends AppTestBase {

    @Before
    public void signedUpUser() {
        signedUp("Ana", "ana@example.com");
    }

    @Test
    public void buttonsOpenTheWifiListToConnectOrToAdmin() {
        launch();
        click(R.id.connect_to_net_button);
        follow();
        // WifiActivity is the same screen for both buttons; only the BRANCHESEXTRA value tells
        // connect from admin.
        assertEquals(BranchesActivity.CONNECTEXTRA, current(WifiActivity.class).getIntent().getIntExtra(BranchesActivity.BRANCHESEXTRA, -1));

        // follow changes the front screen only when an activity is started. The next click
        // therefore needs the back press to start the branches screen again.
        current(WifiActivity.class).onBackPressed();
        follow();
        click(R.id.admin_my_net_button);
        follow();
        assertEquals(BranchesActivity.ADMINEXTRA, current(WifiActivity.class).getIntent().getIntExtra(BranchesActivity.BRANCHESEXTRA, -1));
    }

    @Test
    public void helpTextsToggleAndOnlyOneStaysOpen() {
        launch();
        TextView connectInfo = view(R.id.tutorial_info_connect_textview);
        TextView adminInfo = view(R.id.tutorial_info_admin_textview);

        // Opening one help text closes the other, a tap on the dummy view closes the open one, and
        // a second tap on the same question closes it.
        click(R.id.tutorial_question_connect_textview);
        assertEquals(View.VISIBLE, connectInfo.getVisibility());
        click(R.id.tutorial_question_admin_textview);
        assertEquals(View.GONE, connectInfo.getVisibility());
        assertEquals(View.VISIBLE, adminInfo.getVisibility());
        click(R.id.branches_dummyview);
        assertEquals(View.GONE, adminInfo.getVisibility());
        click(R.id.tutorial_question_connect_textview);
        click(R.id.tutorial_question_connect_textview);
        assertEquals(View.GONE, connectInfo.getVisibility());
    }

    @Test
    public void menuOpensProfileAdminNetsNearMeAndSharesByWhatsApp() {
        launch();
        // With activity checking on, starting an intent that no installed activity resolves
        // throws, and the share item answers with the not-installed toast.
        shadowOf(app).checkActivities(true);
        BranchesActivity branches = current(BranchesActivity.class);

        shadowOf(branches).clickMenuItem(R.id.action_share);
        assertEquals(ToastsMessages.NOTINSTALLED, ShadowToast.getTextOfLatestToast());

        shadowOf(branches).clickMenuItem(R.id.action_profile);
        follow();
        current(ProfileActivity.class);
        // A fresh branches screen is opened each time instead of pressing back from the opened
        // screen.
        open(BranchesActivity.class, new Intent());
        shadowOf(screen.get()).clickMenuItem(R.id.action_admin_nets);
        follow();
        current(AdminNetsActivity.class);
        open(BranchesActivity.class, new Intent());
        shadowOf(screen.get()).clickMenuItem(R.id.action_near_me);
        follow();
        current(NearMeActivity.class);
    }

    @Test
    public void appRaterAsksOnlyPastItsThresholds() {
        // With 5 launches and a first launch 4 days ago, launch itself shows no dialog but the
        // next opening of the branches screen does. The threshold is therefore crossed only by
        // that further opening.
        app.getSharedPreferences("apprater", Context.MODE_PRIVATE).edit()
                .putLong("launch_count", 5)
                .putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 24 * 60 * 60 * 1000L).commit();
        launch();
        assertTrue(ShadowDialog.getLatestDialog() == null);

        open(BranchesActivity.class, new Intent());
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        // The positive button sends a market intent out of the app. The short advance lets follow
        // move it into outside.
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        advance(100);
        assertEquals("market://details?id=com.weltevan.netspot", outside.get(0).getDataString());

        open(BranchesActivity.class, new Intent());
        // No new dialog is created on a further opening, so the latest dialog is still the one
        // already answered.
        assertTrue(ShadowDialog.getLatestDialog() == rate);
    }

    @Test
    public void backGoesHome() {
        launch();
        // Back sends a home intent out of the app while the branches screen stays in front.
        current(BranchesActivity.class).onBackPressed();
        follow();
        assertTrue(outside.get(0).hasCategory(Intent.CATEGORY_HOME));
        current(BranchesActivity.class);
    }

    @Test
    public void keepAliveAlarmBroadcastsTheHeartbeats() throws Exception {
        launch();
        // Fires each alarm whose pending intent targets GcmKeepAliveReceiver. The advance lets the
        // two heartbeat broadcasts it sends be recorded.
        List<ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        for (ScheduledAlarm alarm : alarms) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(GcmKeepAliveReceiver.class.getName())) {
                alarm.operation.send();
            }
        }
        advance(100);

        List<String> actions = new ArrayList<>();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            actions.add(broadcast.getAction());
        }
        assertTrue(actions.contains("com.google.android.intent.action.GTALK_HEARTBEAT"));
        assertTrue(actions.contains("com.google.android.intent.action.MCS_HEARTBEAT"));
    }
}
