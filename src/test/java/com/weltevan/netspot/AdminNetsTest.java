/*
 * Tests the admin-nets screen for a user who administers two nets. Each row's switch turns
 * do-not-disturb on and off on the server and flips back when the server refuses. A confirmed
 * click on a row ends admin of that net. Setup registers the user, registers both nets through
 * PopulateAdminHandler and opens the screen from the branches menu. It then waits until both rows
 * can be found.
 */
package com.weltevan.netspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;

import com.weltevan.netspot.activities.AdminNetsActivity;
import com.weltevan.netspot.activities.BranchesActivity;
import com.weltevan.netspot.resthandlers.PopulateAdminHandler;
import com.weltevan.netspot.templates.User;
import com.weltevan.netspot.userinfo.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AdminNetsTest extends AppTestBase {

    @Before
    public void adminOfTwoNetsOpensTheirList() {
        User ana = signedUp("Ana", "ana@example.com");
        // The key is put in the static UserInfo field before the handler calls, as adminOf in
        // AppTestBase also does.
        UserInfo.USER_API_KEY = ana.getUserApiKey();
        new PopulateAdminHandler().execute("ana@example.com", "secreto1", "CasaAna", "02:00:00:00:00:a1", "uno", "40.41", "-3.70");
        new PopulateAdminHandler().execute("ana@example.com", "secreto1", "Chalet", "02:00:00:00:00:a2", "dos", "40.50", "-3.90");
        launch();
        shadowOf(current(BranchesActivity.class)).clickMenuItem(R.id.action_admin_nets);
        follow();
        current(AdminNetsActivity.class);
        until(() -> row(R.id.admin_nets_recyclerview, "CasaAna") != null && row(R.id.admin_nets_recyclerview, "Chalet") != null);
    }

    private SwitchCompat switchOf(String essid) {
        return row(R.id.admin_nets_recyclerview, essid).findViewById(R.id.admin_net_check_box);
    }

    @Test
    public void theSwitchTurnsDoNotDisturbOnAndOff() throws Exception {
        // A checked switch goes with Not_Disturb "false". Each click flips it, and the server
        // record follows.
        assertTrue(switchOf("CasaAna").isChecked());

        switchOf("CasaAna").performClick();
        untilToast("No recibirás peticiones de CasaAna");
        assertEquals("true", server.net("02:00:00:00:00:a1").getString("Not_Disturb"));

        switchOf("CasaAna").performClick();
        untilToast("Vuelves a recibir peticiones de CasaAna");
        assertEquals("false", server.net("02:00:00:00:00:a1").getString("Not_Disturb"));
    }

    @Test
    public void theSwitchGoesBackWhenTheServerRefuses() {
        // Wiping the server's records after the list has loaded makes the next request fail with a
        // permission refusal.
        server.reset();

        switchOf("Chalet").performClick();
        // The switch flips at once on click, then returns to checked only after the server's
        // refusal arrives.
        assertFalse(switchOf("Chalet").isChecked());
        untilToast("No tienes permiso para hacer esto");
        assertTrue(switchOf("Chalet").isChecked());
    }

    @Test
    public void aRowConfirmedStopsBeingAdminOfItsNet() {
        row(R.id.admin_nets_recyclerview, "Chalet").performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getListView().performItemClick(null, 0, 0);

        untilToast("Ya no eres administrador de Chalet");
        // The removed net's row disappears and its server record is gone, while the other net's
        // row remains.
        until(() -> row(R.id.admin_nets_recyclerview, "Chalet") == null);
        assertNull(server.net("02:00:00:00:00:a2"));
        assertNotNull(row(R.id.admin_nets_recyclerview, "CasaAna"));
    }
}
