/*
 * Shows the signed-in user's profile from the static `UserInfo` fields and offers two server
 * actions, both run on new threads with results posted back through `runOnUiThread`. The resend
 * button sends the user's email to `ResendMailHandler` and shows the returned message. The delete
 * button first asks for confirmation in a list dialog. On success it clears every `UserInfo` field
 * and drops the local user table through `DataBaseHandler`, then opens `LoadingActivity`.
 */
package com.weltevan.netspot.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.weltevan.netspot.R;
import com.weltevan.netspot.resthandlers.DeleteAccountHandler;
import com.weltevan.netspot.resthandlers.ResendMailHandler;
import com.weltevan.netspot.sqlite.DataBaseHandler;
import com.weltevan.netspot.templates.ConsultCheck;
import com.weltevan.netspot.userinfo.UserInfo;

public class ProfileActivity extends AppCompatActivity {

    private TextView emailTextView;
    private TextView nameTextView;
    private TextView ageTextView;
    private ImageView genderMaleImageView;
    private ImageView genderFemaleImageView;
    private Toolbar toolbar;
    private Button resendButton;
    private ProgressBar progressBar;
    private Button deleteAccountButton;
    private DataBaseHandler db;

    /**
     * Dialog title and the two list entries. `YES` and `NO` must stay in the order matching
     * `OPTION_YES` (0) and `OPTION_NO` (1).
     */
    private final String CONFIRMDELETE = "¿Estás seguro de que quieres abandonarnos?";
    private final String YES = "Lo siento, pero sí";
    private final String NO = "¡Claro que no!";
    private final int OPTION_YES = 0;
    private final int OPTION_NO = 1;


    /**
     * Compared with `UserInfo.USER_GENDER` to choose which gender icon is highlighted.
     */
    private final String MALE = "Masculino";
    private final String FEMALE = "Femenino";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        toolbar = (Toolbar) findViewById(R.id.profile_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorFill));

        progressBar = (ProgressBar) findViewById(R.id.profile_progressbar);

        resendButton = (Button) findViewById(R.id.resend_button);
        deleteAccountButton = (Button) findViewById(R.id.delete_account_button);

        emailTextView = (TextView) findViewById(R.id.profile_email);
        nameTextView = (TextView) findViewById(R.id.profile_name);
        ageTextView = (TextView) findViewById(R.id.profile_age);
        genderMaleImageView = (ImageView) findViewById(R.id.profile_gender_male);
        genderFemaleImageView = (ImageView) findViewById(R.id.profile_gender_female);

        // Kept as a field so the delete thread can drop the user table after the server confirms
        // the deletion.
        db = new DataBaseHandler(this);

        emailTextView.setText(UserInfo.USER_EMAIL);
        nameTextView.setText(UserInfo.USER_NAME);
        ageTextView.setText(UserInfo.USER_AGE);
        // Only the exact string "Masculino" highlights the male icon. Any other value, including
        // an empty one, highlights the female icon.
        if (UserInfo.USER_GENDER.equals(MALE)) {
            genderMaleImageView.setImageDrawable(getResources().getDrawable(R.drawable.male_selected));
        } else {
            genderFemaleImageView.setImageDrawable(getResources().getDrawable(R.drawable.female_selected));
        }

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                // The request runs off the UI thread. The server's message is shown in both
                // branches; only a flag of exactly "true" takes the error branch.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ResendMailHandler resendMailHandler = new ResendMailHandler();
                        final ConsultCheck consultCheck = resendMailHandler.execute(UserInfo.USER_EMAIL);
                        if (!consultCheck.getConsultError().equals("true")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    Context context = getApplicationContext();
                                    Toast.makeText(context, consultCheck.getConsultMessage(), Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    Context context = getApplicationContext();
                                    Toast.makeText(context, consultCheck.getConsultMessage(), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
                thread.start();
            }
        });
        deleteAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The array order fixes the `which` index in the dialog callback. Tapping the
                // first entry gives 0 (`OPTION_YES`), the second gives 1 (`OPTION_NO`).
                CharSequence[] options = {YES, NO};
                AlertDialog.Builder deleteAccountDialog = new AlertDialog.Builder(ProfileActivity.this);
                deleteAccountDialog.setTitle(CONFIRMDELETE);
                deleteAccountDialog.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == OPTION_YES) {
                            progressBar.setVisibility(View.VISIBLE);
                            Thread thread = new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    DeleteAccountHandler deleteAccountHandler = new DeleteAccountHandler();
                                    // Sends the stored email and password. Local data is cleared
                                    // only after the response, and only when its error flag is not
                                    // "true".
                                    final ConsultCheck consultCheck = deleteAccountHandler.execute(UserInfo.USER_EMAIL, UserInfo.USER_PASSWORD);
                                    if (!consultCheck.getConsultError().equals("true")) {
                                        // Every session field is reset to an empty string and the
                                        // local user table is dropped, both on the background
                                        // thread. The login state is gone before `LoadingActivity`
                                        // starts.
                                        UserInfo.USER_ID = "";
                                        UserInfo.USER_EMAIL = "";
                                        UserInfo.USER_NAME = "";
                                        UserInfo.USER_PASSWORD = "";
                                        UserInfo.USER_AGE = "";
                                        UserInfo.USER_GENDER = "";
                                        UserInfo.USER_ADDRESS = "";
                                        UserInfo.USER_API_KEY = "";
                                        UserInfo.USER_GCM = "";
                                        db.dropUserInfoTable();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressBar.setVisibility(View.GONE);
                                                Context context = getApplicationContext();
                                                Toast.makeText(context, consultCheck.getConsultMessage(), Toast.LENGTH_SHORT).show();
                                                // The user is sent back to the loading screen once
                                                // local data is gone.
                                                Intent toLoading = new Intent(ProfileActivity.this, LoadingActivity.class);
                                                startActivity(toLoading);
                                            }
                                        });
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressBar.setVisibility(View.GONE);
                                                Context context = getApplicationContext();
                                                Toast.makeText(context, consultCheck.getConsultMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            });
                            thread.start();
                        } else {
                            // Choosing the second entry just closes the dialog without contacting
                            // the server.
                            if (which == OPTION_NO) dialog.cancel();
                        }
                    }
                });
                deleteAccountDialog.show();
            }
        });
    }
}
