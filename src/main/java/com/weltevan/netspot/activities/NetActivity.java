/*
 * Shows one Wi-Fi network, described by intent extras keyed by WifiActivity constants, and offers
 * ways to join it. onCreate reads those extras, and BRANCHESEXTRA decides which of two buttons is
 * visible. introducePasswordButton always forwards the network to PasswordActivity.
 * requestAccessButton does the same for networks not flagged as Netspot. Otherwise it calls
 * ConnectToNetHandler on a worker thread with the session stored in UserInfo's static fields, and
 * then opens WaitActivity. When the server reports the network as added, its password is placed in
 * WaitActivity's static netPassword before that screen starts.
 */
package com.weltevan.netspot.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weltevan.netspot.R;
import com.weltevan.netspot.connecter.WifiConnecter;
import com.weltevan.netspot.resthandlers.ConnectToNetHandler;
import com.weltevan.netspot.templates.Net;
import com.weltevan.netspot.userinfo.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class NetActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView toolbarTitleTextView, infoConnectTextView, exitTextView;
    /**
     * netName and storeFB are optional extras and stay null when absent; the other three strings
     * are always read.
     */
    private String netName, netESSID, netBSSID, netSecurity, storeFB;
    private int netIntensity, branchesExtra;
    /**
     * This is compared with the server's getNetAdded() value and also sent to WaitActivity as
     * GRANTED_FROM_NET_ADDED_EXTRA.
     */
    private final int NET_ADDED = 1;
    /**
     * This decides whether requesting access goes to the server (true) or falls back to the
     * password screen (false).
     */
    private boolean netNetspot;
    private Button requestAccessButton, introducePasswordButton;
    private RelativeLayout netSeparatorRelativeLayout;
    /**
     * This is replaced wholesale by the handler's result; only element 0 is ever read.
     */
    private List<Net> connectionList;
    private ProgressBar progressBar;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_net);

        toolbar = (Toolbar)findViewById(R.id.net_toolbar);
        toolbarTitleTextView = (TextView)findViewById(R.id.net_toolbar_title);
        progressBar = (ProgressBar)findViewById(R.id.net_progressbar);

        requestAccessButton = (Button)findViewById(R.id.request_access_button);
        introducePasswordButton = (Button)findViewById(R.id.introduce_password_button);
        netSeparatorRelativeLayout = (RelativeLayout)findViewById(R.id.net_separator);
        infoConnectTextView = (TextView)findViewById(R.id.info_connect_textview);

        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorFill));

        // getExtras() is dereferenced without a check, so this activity must be started with
        // extras. An absent string key yields null, an absent int yields 0 and an absent boolean
        // yields false.
        netESSID = getIntent().getExtras().getString(WifiActivity.NET_ESSID_EXTRA);
        netBSSID = getIntent().getExtras().getString(WifiActivity.NET_BSSID_EXTRA);
        netIntensity = getIntent().getExtras().getInt(WifiActivity.NET_INTENSITY_EXTRA);
        netSecurity = getIntent().getExtras().getString(WifiActivity.NET_SECURITY_EXTRA);
        netNetspot = getIntent().getExtras().getBoolean(WifiActivity.NET_NETSPOT_EXTRA);
        // An absent key yields 0, which selects the else branch unless CONNECTEXTRA is 0.
        branchesExtra = getIntent().getExtras().getInt(BranchesActivity.BRANCHESEXTRA);

        // In CONNECTEXTRA mode only the request button and its info text remain; otherwise only
        // the password button remains. The separator is hidden in both cases.
        if(branchesExtra==BranchesActivity.CONNECTEXTRA) {
            introducePasswordButton.setVisibility(View.GONE);
            netSeparatorRelativeLayout.setVisibility(View.GONE);
        }else{
            requestAccessButton.setVisibility(View.GONE);
            netSeparatorRelativeLayout.setVisibility(View.GONE);
            infoConnectTextView.setVisibility(View.GONE);
        }

        // Name and store are optional. When they are missing, netName stays null and the title
        // falls back to the ESSID.
        try {
            netName = getIntent().getExtras().getString(WifiActivity.NET_NAME_EXTRA);
            storeFB = getIntent().getExtras().getString(WifiActivity.STORE_FB_EXTRA);
        }catch (Exception e){
            e.printStackTrace();
        }

        // For example, with no NET_NAME_EXTRA the title shows the raw ESSID.
        if(netName!=null) {
            toolbarTitleTextView.setText(netName);
        }else{
            toolbarTitleTextView.setText(netESSID);
        }

        connectionList = new ArrayList<>();

        introducePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Clear the list
                WifiConnecter wifiConnecter = new WifiConnecter(getApplicationContext());
                // The WifiConnecter list is cleared before leaving for the password screen.
                wifiConnecter.cleanList();
                wifiConnecter.cleanList();

                Intent toPassword = new Intent(NetActivity.this, PasswordActivity.class);
                toPassword.putExtra(WifiActivity.NET_ESSID_EXTRA, netESSID);
                toPassword.putExtra(WifiActivity.NET_BSSID_EXTRA, netBSSID);
                toPassword.putExtra(WifiActivity.NET_INTENSITY_EXTRA, netIntensity);
                toPassword.putExtra(WifiActivity.NET_SECURITY_EXTRA, netSecurity);
                // Only the name is forwarded when present; storeFB is not passed to
                // PasswordActivity on this path.
                if(netName!=null) {
                    toPassword.putExtra(WifiActivity.NET_NAME_EXTRA, netName);
                }
                startActivity(toPassword);
            }
        });

        requestAccessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Clear the list
                WifiConnecter wifi = new WifiConnecter(getApplicationContext());
                wifi.cleanList();
                wifi.cleanList();

                // Only networks flagged as Netspot are sent to the server; the others go to the
                // password screen after a long toast.
                if(netNetspot) {
                    final ConnectToNetHandler connectToNetHandler = new ConnectToNetHandler();

                    // The spinner is shown here on the UI thread, and each of the three result
                    // branches below hides it again.
                    progressBar.setVisibility(View.VISIBLE);

                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // This blocking call sends the session credentials from UserInfo with
                            // the network's identifiers. get(0) below requires the returned list
                            // to hold at least one element.
                            connectionList = connectToNetHandler.execute(UserInfo.USER_EMAIL, UserInfo.USER_PASSWORD, netBSSID, netSecurity, netESSID, UserInfo.USER_NAME);

                            // As in the login flow, the error flag is the text "true".
                            if(!connectionList.get(0).getConsultError().equals("true")){

                                // The network is added: its password is written to WaitActivity's
                                // static netPassword on this thread before the intent is built, so
                                // the value is set when WaitActivity starts.
                                if(connectionList.get(0).getNetAdded()==NET_ADDED) {

                                    WaitActivity.netPassword = connectionList.get(0).getNetPassword();
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            Log.e("wifiConnecter: ", "connected succesfully");

                                            progressBar.setVisibility(View.GONE);
                                            Intent toWait = new Intent(NetActivity.this, WaitActivity.class);
                                            toWait.putExtra(WifiActivity.NET_ESSID_EXTRA, netESSID);
                                            toWait.putExtra(WifiActivity.NET_BSSID_EXTRA, netBSSID);
                                            toWait.putExtra(WifiActivity.NET_INTENSITY_EXTRA, netIntensity);
                                            toWait.putExtra(WifiActivity.NET_SECURITY_EXTRA, netSecurity);
                                            // These two extras mark the added path; the other
                                            // branch omits them, so WaitActivity sees their
                                            // absent-key defaults there.
                                            toWait.putExtra(WaitActivity.LISTENING_FROM_NET_ADDED_EXTRA, false);
                                            toWait.putExtra(WaitActivity.GRANTED_FROM_NET_ADDED_EXTRA, NET_ADDED);
                                            // Name and store are forwarded only as a pair; if
                                            // either is null, neither is sent.
                                            if(netName!=null && storeFB!=null) {
                                                toWait.putExtra(WifiActivity.NET_NAME_EXTRA, netName);
                                                toWait.putExtra(WifiActivity.STORE_FB_EXTRA, storeFB);
                                            }
                                            startActivity(toWait);

                                        }
                                    });

                                }else{
                                    // The network is not added: WaitActivity opens with only the
                                    // network extras, and netPassword is not written.
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            progressBar.setVisibility(View.GONE);
                                            Intent toWait = new Intent(NetActivity.this, WaitActivity.class);
                                            toWait.putExtra(WifiActivity.NET_ESSID_EXTRA, netESSID);
                                            toWait.putExtra(WifiActivity.NET_BSSID_EXTRA, netBSSID);
                                            toWait.putExtra(WifiActivity.NET_INTENSITY_EXTRA, netIntensity);
                                            toWait.putExtra(WifiActivity.NET_SECURITY_EXTRA, netSecurity);
                                            if(netName!=null && storeFB!=null) {
                                                toWait.putExtra(WifiActivity.NET_NAME_EXTRA, netName);
                                                toWait.putExtra(WifiActivity.STORE_FB_EXTRA, storeFB);
                                            }
                                            startActivity(toWait);
                                        }
                                    });
                                }

                            }else{
                                // On a server error only its message is shown, and the user stays
                                // on this screen.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                        Toast.makeText(getApplicationContext(), connectionList.get(0).getConsultMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                        }
                    });

                    thread.start();

                }else{
                    // The network is not yet in Netspot, so the user is sent to enter its
                    // password, with the same extras as introducePasswordButton.
                    Toast.makeText(getApplicationContext(), "Esta red aun no pertenece a Netspot, introduce su contraseña para compartirla con quien tú quieras o elige otra red", Toast.LENGTH_LONG).show();

                    Intent toPassword = new Intent(NetActivity.this, PasswordActivity.class);
                    toPassword.putExtra(WifiActivity.NET_ESSID_EXTRA, netESSID);
                    toPassword.putExtra(WifiActivity.NET_BSSID_EXTRA, netBSSID);
                    toPassword.putExtra(WifiActivity.NET_INTENSITY_EXTRA, netIntensity);
                    toPassword.putExtra(WifiActivity.NET_SECURITY_EXTRA, netSecurity);
                    if(netName!=null) {
                        toPassword.putExtra(WifiActivity.NET_NAME_EXTRA, netName);
                    }
                    startActivity(toPassword);
                }
            }
        });

    }

}
