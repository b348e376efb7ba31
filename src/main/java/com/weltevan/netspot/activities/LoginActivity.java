/*
 * Signs a user in from an email and password form. onCreate binds the toolbar, both fields, the
 * button and the progress bar, and the button's listener drives the whole flow. A click locks the
 * form. If both fields are filled, a worker thread registers with GCM, sends the credentials and
 * token through LoginHandler, copies the returned User into UserInfo's static fields and persists
 * them with storeUserInfoDB. Each outcome posts back to the UI thread to unlock the form and show
 * a toast, and only a successful store also opens BranchesActivity.
 */
package com.weltevan.netspot.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.weltevan.netspot.GCM.GCMConstants;
import com.weltevan.netspot.GCM.GCMService;
import com.weltevan.netspot.R;
import com.weltevan.netspot.resthandlers.LoginHandler;
import com.weltevan.netspot.templates.User;
import com.weltevan.netspot.userinfo.UserInfo;

public class LoginActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private EditText emailEditText, passwordEditText;
    private Button continueButton;
    private ProgressBar progressBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_in);

        toolbar = (Toolbar)findViewById(R.id.login_tool_bar);
        // The title is blanked before the toolbar becomes the action bar, so no label text appears
        // on it.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorPrimary));

        emailEditText = (EditText)findViewById(R.id.login_email);
        passwordEditText = (EditText)findViewById(R.id.login_password);
        continueButton = (Button)findViewById(R.id.login_continue_button);
        progressBar = (ProgressBar)findViewById(R.id.login_progressbar);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The form is locked before validation so a second tap cannot start another login
                // thread while one runs; every branch below re-enables the button and hides the
                // spinner.
                progressBar.setVisibility(View.VISIBLE);
                continueButton.setEnabled(false);

                final String userEmail = emailEditText.getText().toString();
                final String userPassword = passwordEditText.getText().toString();

                // Input is not trimmed, so a field holding only spaces counts as filled.
                if(!userEmail.isEmpty()&&!userPassword.isEmpty()){

                    // GCM registration and the REST call block, so they run here; views are
                    // touched only through runOnUiThread.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            //GCM PART
                            GCMService gcmService = new GCMService(getApplicationContext());
                            // The result is either a token or GCMConstants.REGISTRATION_ERROR; it
                            // is compared with equals, which needs a non-null value.
                            String userGCM = gcmService.register();

                            if(!userGCM.equals(GCMConstants.REGISTRATION_ERROR)){

                                //REST PART
                                final LoginHandler loginHandler = new LoginHandler();
                                final User response;
                                // The handler runs synchronously on this worker thread and returns
                                // a User whose consult fields carry the server's verdict and
                                // message.
                                response = loginHandler.execute(userEmail, userPassword ,userGCM, "true");

                                // The server signals failure with the text "true" in
                                // getConsultError; any other value is treated as success.
                                if(!response.getConsultError().equals("true")) {

                                    final UserInfo userInfo = new UserInfo(getApplicationContext());

                                    // These static fields act as the session for other screens;
                                    // NetActivity, for example, reads USER_EMAIL, USER_PASSWORD
                                    // and USER_NAME. The password comes from the typed field, not
                                    // from the response.
                                    UserInfo.USER_ID = response.getUserId();
                                    UserInfo.USER_NAME = response.getUserName();
                                    UserInfo.USER_EMAIL = response.getUserEmail();
                                    UserInfo.USER_PASSWORD = userPassword;
                                    UserInfo.USER_ADDRESS = response.getUserAddress();
                                    UserInfo.USER_AGE = response.getUserAge();
                                    UserInfo.USER_GENDER = response.getUserGender();
                                    UserInfo.USER_API_KEY = response.getUserApiKey();
                                    UserInfo.USER_GCM = response.getUserGCM();


                                    // If storing fails, the static fields assigned above keep
                                    // their new values even though the user stays on this screen.
                                    if (userInfo.storeUserInfoDB(UserInfo.USER_ID, UserInfo.USER_NAME,
                                            UserInfo.USER_EMAIL, UserInfo.USER_PASSWORD,
                                            UserInfo.USER_AGE, UserInfo.USER_GENDER, UserInfo.USER_ADDRESS, UserInfo.USER_API_KEY, UserInfo.USER_GCM)) {

                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                progressBar.setVisibility(View.GONE);
                                                continueButton.setEnabled(true);
                                                Toast.makeText(getApplicationContext(), response.getConsultMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                        });

                                        // This is started from the worker thread after the UI
                                        // runnable is posted; this activity is not finished, so
                                        // Back returns to the form.
                                        Intent toBranches = new Intent(LoginActivity.this, BranchesActivity.class);
                                        startActivity(toBranches);

                                    }else{

                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                progressBar.setVisibility(View.GONE);
                                                continueButton.setEnabled(true);
                                                Toast.makeText(getApplicationContext(), "Ups, parece que algo no ha ido como debía", Toast.LENGTH_SHORT).show();
                                            }
                                        });

                                    }

                                }else {

                                    // The server rejected the login, so its own message is shown
                                    // and the form is unlocked.
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            progressBar.setVisibility(View.GONE);
                                            continueButton.setEnabled(true);
                                            Toast.makeText(getApplicationContext(), response.getConsultMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    });

                                }

                                // This is reached on both the success and rejection paths, but not
                                // when GCM registration failed.
                                Log.e("GCM: ", "" + userGCM);

                            }else{

                                // GCM registration failed, so no login request was sent.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                        continueButton.setEnabled(true);
                                        Toast.makeText(getApplicationContext(), "Ups, parece que algo no ha ido como debía", Toast.LENGTH_SHORT).show();
                                    }
                                });

                            }

                        }
                    });

                    thread.start();

                }else{

                    // The empty-field case runs on the UI thread, so it undoes the lock directly
                    // without runOnUiThread.
                    progressBar.setVisibility(View.GONE);
                    continueButton.setEnabled(true);

                    Toast.makeText(getApplicationContext(), "Tienes que completar todos los campos", Toast.LENGTH_SHORT).show();

                }

            }
        });

    }
    
}
