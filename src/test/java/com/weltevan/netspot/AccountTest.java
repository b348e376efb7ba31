/*
 * Exercises the account screens end to end under Robolectric through the AppTestBase helpers:
 * registration, login, resending the confirmation mail, deleting the account and refreshing the
 * push token. Each test seeds state with signedUp, or by dropping the phone's user table, and then
 * launches from the launcher intent. It types into fields and clicks, waiting with until or
 * untilToast for the app's worker threads. It then asserts on toasts, on the test server's records
 * and on the phone's stored user row. Dropping the table after signedUp leaves a user the server
 * knows but the phone has not stored.
 */
package com.weltevan.netspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;

import com.google.firebase.iid.FirebaseInstanceId;
import com.weltevan.netspot.GCM.InstanceIDListenerService;
import com.weltevan.netspot.activities.BranchesActivity;
import com.weltevan.netspot.activities.LoginActivity;
import com.weltevan.netspot.activities.ProfileActivity;
import com.weltevan.netspot.activities.SignInActivity;
import com.weltevan.netspot.sqlite.DataBaseHandler;
import com.weltevan.netspot.toasts.ToastsMessages;
import com.weltevan.netspot.userinfo.UserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {

    /**
     * Every field is overwritten on each call, so a later call never inherits an earlier mistake.
     * Only the email, the two passwords and the terms box vary, which lets each call break one
     * validation rule at a time. Name, age 41 and male gender stay fixed, and male is sent to the
     * server as "Masculino".
     */
    private void fillSignIn(String email, String password, String repeatPassword, boolean terms) {
        type(R.id.sign_in_name, "Luis");
        type(R.id.sign_in_email, email);
        type(R.id.sign_in_password, password);
        type(R.id.sign_in_repeat_password, repeatPassword);
        type(R.id.sign_in_age, "41");
        click(R.id.sign_in_male);
        this.<CheckBox>view(R.id.sign_in_terms).setChecked(terms);
    }

    /**
     * Returns column 1 of the first stored user row, which these tests compare with the email, or
     * null when no row exists.
     */
    private String storedEmail() {
        Cursor cursor = new DataBaseHandler(app).getUserInfo();
        return cursor.moveToFirst() ? cursor.getString(1) : null;
    }

    @Test
    public void registerStoresTheUserAndOpensBranches() throws Exception {
        launch();
        // With no stored user, launch ends on the sign-in screen. The back press must send a
        // home-category intent out of the app and leave the screen unfinished.
        current(SignInActivity.class).onBackPressed();
        follow();
        assertTrue(outside.get(0).hasCategory(Intent.CATEGORY_HOME));
        assertFalse(screen.get().isFinishing());

        fillSignIn("luis@example.com", "clave123", "clave123", true);
        click(R.id.sign_in_continue_button);
        // Registration completes off the main thread, so the test polls until the branches screen
        // is in front, failing after 15 s.
        until(() -> screen.get() instanceof BranchesActivity);

        assertEquals(ToastsMessages.SIGNEDIN, ShadowToast.getTextOfLatestToast());
        JSONObject user = server.user("luis@example.com");
        assertEquals("Masculino", user.getString("User_Gender"));
        assertEquals("00000", user.getString("User_Address"));
        // The token sent at registration must be the phone's current Firebase token.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), user.getString("User_GCM"));
        assertEquals("luis@example.com", storedEmail());
        // The key the server issued is also kept in the static UserInfo field.
        assertEquals(user.getString("User_Api_Key"), UserInfo.USER_API_KEY);
    }

    @Test
    public void registerShowsTheFormsMistakesAndTheServersRefusal() {
        signedUp("Ana", "ana@example.com");
        new DataBaseHandler(app).dropUserInfoTable();
        launch();

        // Each of these four refusals is asserted straight after the click, with no waiting, so
        // the form checks run on the main thread before any request is made.
        click(R.id.sign_in_continue_button);
        assertEquals(ToastsMessages.TOASTFIELDSNOTFILLED, ShadowToast.getTextOfLatestToast());
        fillSignIn("ana@example.com", "clave123", "clave124", true);
        click(R.id.sign_in_continue_button);
        assertEquals(ToastsMessages.TOASTDIFERENTPASSWORDS, ShadowToast.getTextOfLatestToast());
        fillSignIn("ana@example", "clave123", "clave123", true);
        click(R.id.sign_in_continue_button);
        assertEquals(ToastsMessages.TOASTINVALIDEMAIL, ShadowToast.getTextOfLatestToast());
        fillSignIn("ana@example.com", "clave123", "clave123", false);
        click(R.id.sign_in_continue_button);
        assertEquals(ToastsMessages.TERMSANDCONDITIONSCHECK, ShadowToast.getTextOfLatestToast());

        fillSignIn("ana@example.com", "clave123", "clave123", true);
        click(R.id.sign_in_continue_button);
        // The server refuses because signedUp already registered this email. The toast shows the
        // server's text, the screen stays on sign-in and nothing is stored.
        untilToast("Ya existe una cuenta con este correo");
        current(SignInActivity.class);
        assertNull(storedEmail());
    }

    @Test
    public void loginFromSignInStoresTheUserOrShowsTheServersRefusal() {
        signedUp("Ana", "ana@example.com");
        new DataBaseHandler(app).dropUserInfoTable();
        launch();
        click(R.id.sign_in_login_textview);
        follow();
        current(LoginActivity.class);

        click(R.id.login_continue_button);
        assertEquals(ToastsMessages.TOASTFIELDSNOTFILLED, ShadowToast.getTextOfLatestToast());
        type(R.id.login_email, "ana@example.com");
        type(R.id.login_password, "otra");
        click(R.id.login_continue_button);
        // The password signedUp registers is "secreto1", so "otra" must be rejected by the server.
        untilToast("El correo o la contraseña no son correctos");
        assertNull(storedEmail());
        // The server is out of service for a moment
        server.down(true);
        // The same wrong credentials, sent while the server is down, must give the generic error
        // toast rather than the credential refusal. The server has to be brought back before the
        // successful login.
        click(R.id.login_continue_button);
        untilToast("Oops, hemos tenido un problema, inténtalo de nuevo más tarde");
        server.down(false);

        // Only the password is retyped; the email field keeps its earlier value.
        type(R.id.login_password, "secreto1");
        click(R.id.login_continue_button);
        until(() -> screen.get() instanceof BranchesActivity);
        assertEquals("ana@example.com", storedEmail());
        // The name was given only to the server at signedUp, so this value shows that login copies
        // it from the server's reply.
        assertEquals("Ana", UserInfo.USER_NAME);
    }

    @Test
    public void profileResendsTheMail() {
        signedUp("Ana", "ana@example.com");
        launch();
        // A user stored on the phone makes launch land on the branches screen, whose options menu
        // leads to the profile.
        shadowOf(current(BranchesActivity.class)).clickMenuItem(R.id.action_profile);
        follow();
        current(ProfileActivity.class);

        click(R.id.resend_button);
        untilToast("Te hemos reenviado el correo de confirmación");
        // The server records each mail it is asked to send; the first one must go to this user.
        assertEquals("ana@example.com", server.mails().get(0));
    }

    @Test
    public void deletingTheAccountForgetsTheUserAndStartsAgain() {
        signedUp("Ana", "ana@example.com");
        launch();
        shadowOf(current(BranchesActivity.class)).clickMenuItem(R.id.action_profile);
        follow();

        click(R.id.delete_account_button);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks position 0 of the dialog's list, which this test treats as the confirming choice.
        confirm.getListView().performItemClick(null, 0, 0);
        untilToast("Tu cuenta se ha eliminado");
        // After the toast, the return to sign-in happens on a delay. Advancing 2000 ms runs the
        // main looper in 100 ms steps and brings the started screen to the front.
        advance(2000);

        current(SignInActivity.class);
        assertNull(server.user("ana@example.com"));
        assertNull(storedEmail());
    }

    @Test
    public void tokenRefreshReachesTheServerAndThePhone() throws Exception {
        signedUp("Ana", "ana@example.com");
        launch();
        String oldToken = FirebaseInstanceId.getInstance().getToken();

        // Deleting the instance id makes getToken return a fresh token. onTokenRefresh is called
        // directly on a created service, without starting it.
        FirebaseInstanceId.getInstance().deleteInstanceId();
        Robolectric.buildService(InstanceIDListenerService.class).create().get().onTokenRefresh();

        String newToken = FirebaseInstanceId.getInstance().getToken();
        assertNotEquals(oldToken, newToken);
        assertEquals(newToken, server.user("ana@example.com").getString("User_GCM"));
        Cursor cursor = new DataBaseHandler(app).getUserInfo();
        assertTrue(cursor.moveToFirst());
        // storeUserInfoDB takes nine values with the GCM token last, so the token sits at column
        // index 8.
        assertEquals(newToken, cursor.getString(8));
        // A single row shows that the refresh updates the stored user rather than adding a second
        // one.
        assertFalse(cursor.moveToNext());
    }
}
