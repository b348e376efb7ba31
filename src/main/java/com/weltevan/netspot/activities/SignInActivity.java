/*
 * Collects the registration form, checks it on the UI thread, then on a worker thread gets a push
 * token from GCMService, sends the form to SignInHandler and stores the returned user in UserInfo
 * before opening BranchesActivity. The visible progress bar and the disabled Continue button mark
 * a request in flight. showResult is the only way back to the UI thread, and it hides the bar and
 * enables the button again on each of the worker's four outcomes, success included.
 */
package com.weltevan.netspot.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.weltevan.netspot.GCM.GCMConstants;
import com.weltevan.netspot.GCM.GCMService;
import com.weltevan.netspot.R;
import com.weltevan.netspot.resthandlers.SignInHandler;
import com.weltevan.netspot.templates.User;
import com.weltevan.netspot.toasts.ToastsMessages;
import com.weltevan.netspot.userinfo.UserInfo;

/**
 * Register screen, opened by LoadingActivity when no user is stored. Users who already have an
 * account go on from here to LoginActivity.
 */
public class SignInActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private EditText nameEditText, emailEditText, passwordEditText, repeatPasswordEditText, ageEditText;
    private RadioGroup genderRadioGroup;
    private CheckBox termsCheckBox;
    private Button continueButton;
    private TextView loginTextView;
    private ProgressBar progressBar;

    //Values ProfileActivity compares
    private final String MALE = "Masculino";
    private final String FEMALE = "Femenino";
    //The address stays unknown until WifiActivity finds the postal code
    private final String UNKNOWN_ADDRESS = "00000";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        toolbar = (Toolbar) findViewById(R.id.sign_in_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorFill));

        nameEditText = (EditText) findViewById(R.id.sign_in_name);
        emailEditText = (EditText) findViewById(R.id.sign_in_email);
        passwordEditText = (EditText) findViewById(R.id.sign_in_password);
        repeatPasswordEditText = (EditText) findViewById(R.id.sign_in_repeat_password);
        ageEditText = (EditText) findViewById(R.id.sign_in_age);
        genderRadioGroup = (RadioGroup) findViewById(R.id.sign_in_gender);
        termsCheckBox = (CheckBox) findViewById(R.id.sign_in_terms);
        continueButton = (Button) findViewById(R.id.sign_in_continue_button);
        loginTextView = (TextView) findViewById(R.id.sign_in_login_textview);
        progressBar = (ProgressBar) findViewById(R.id.sign_in_progressbar);

        loginTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent toLogin = new Intent(SignInActivity.this, LoginActivity.class);
                startActivity(toLogin);
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // These are final so the Runnable below can capture them, and the worker reads
                // these copies rather than the views.
                final String userName = nameEditText.getText().toString();
                final String userEmail = emailEditText.getText().toString();
                final String userPassword = passwordEditText.getText().toString();
                final String userRepeatPassword = repeatPasswordEditText.getText().toString();
                final String userAge = ageEditText.getText().toString();
                int checkedGender = genderRadioGroup.getCheckedRadioButtonId();
                // With no button checked, getCheckedRadioButtonId gives -1, which matches neither
                // id, so the gender is empty and the check below rejects the form.
                final String userGender = checkedGender == R.id.sign_in_male ? MALE
                        : checkedGender == R.id.sign_in_female ? FEMALE : "";

                // The checks run in this order and only the first failure is shown: a form with an
                // empty name and mismatched passwords reports just the empty fields.
                if (userName.isEmpty() || userEmail.isEmpty() || userPassword.isEmpty()
                        || userRepeatPassword.isEmpty() || userAge.isEmpty() || userGender.isEmpty()) {
                    Toast.makeText(getApplicationContext(), ToastsMessages.TOASTFIELDSNOTFILLED, Toast.LENGTH_SHORT).show();
                } else if (!userPassword.equals(userRepeatPassword)) {
                    Toast.makeText(getApplicationContext(), ToastsMessages.TOASTDIFERENTPASSWORDS, Toast.LENGTH_SHORT).show();
                } else if (!Patterns.EMAIL_ADDRESS.matcher(userEmail).matches()) {
                    Toast.makeText(getApplicationContext(), ToastsMessages.TOASTINVALIDEMAIL, Toast.LENGTH_SHORT).show();
                } else if (!termsCheckBox.isChecked()) {
                    Toast.makeText(getApplicationContext(), ToastsMessages.TERMSANDCONDITIONSCHECK, Toast.LENGTH_SHORT).show();
                } else {

                    // Disabling Continue stops a second tap from starting a second registration
                    // while this one runs.
                    progressBar.setVisibility(View.VISIBLE);
                    continueButton.setEnabled(false);

                    // The network calls run off the UI thread, so from here on every view change
                    // goes through showResult.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            //GCM PART
                            GCMService gcmService = new GCMService(getApplicationContext());
                            // The token comes first because it is sent as part of the
                            // registration; if getting it fails, no account request is made.
                            String userGCM = gcmService.register();

                            if (userGCM.equals(GCMConstants.REGISTRATION_ERROR)) {
                                showResult(ToastsMessages.TOASTCONSULTFAILED);
                                return;
                            }

                            //REST PART
                            SignInHandler signInHandler = new SignInHandler();
                            final User response = signInHandler.execute(userName, userEmail, userPassword,
                                    userAge, userGender, UNKNOWN_ADDRESS, userGCM, "true");

                            // The error flag is the text "true", not a boolean, and the server's
                            // own message is shown.
                            if (response.getConsultError().equals("true")) {
                                showResult(response.getConsultMessage());
                                return;
                            }

                            UserInfo userInfo = new UserInfo(getApplicationContext());

                            // The session lives in UserInfo's static fields, filled from the
                            // server's answer, and those same values are then written to the
                            // database.
                            UserInfo.USER_ID = response.getUserId();
                            UserInfo.USER_NAME = response.getUserName();
                            UserInfo.USER_EMAIL = response.getUserEmail();
                            // Only the password comes from the form, since User has no getter for
                            // the one it holds.
                            UserInfo.USER_PASSWORD = userPassword;
                            UserInfo.USER_ADDRESS = response.getUserAddress();
                            UserInfo.USER_AGE = response.getUserAge();
                            UserInfo.USER_GENDER = response.getUserGender();
                            UserInfo.USER_API_KEY = response.getUserApiKey();
                            UserInfo.USER_GCM = response.getUserGCM();

                            // If the write returns false, the user stays on this screen and sees
                            // the consult-failed toast.
                            if (userInfo.storeUserInfoDB(UserInfo.USER_ID, UserInfo.USER_NAME,
                                    UserInfo.USER_EMAIL, UserInfo.USER_PASSWORD,
                                    UserInfo.USER_AGE, UserInfo.USER_GENDER, UserInfo.USER_ADDRESS, UserInfo.USER_API_KEY, UserInfo.USER_GCM)) {
                                showResult(ToastsMessages.SIGNEDIN);
                                // showResult only queues its work on the UI thread, so the toast
                                // and the button reset may run after this start request.
                                Intent toBranches = new Intent(SignInActivity.this, BranchesActivity.class);
                                startActivity(toBranches);
                            } else {
                                showResult(ToastsMessages.TOASTCONSULTFAILED);
                            }
                        }
                    });

                    thread.start();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // As on BranchesActivity, Back opens the launcher: the splash below would open this screen again.
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(homeIntent);
    }

    /**
     * The worker thread may not touch views, so this posts the reset and the toast to the UI
     * thread.
     */
    private void showResult(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.GONE);
                continueButton.setEnabled(true);
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
