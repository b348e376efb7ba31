/*
 * Shows a waiting screen after a Wi-Fi network has been requested. A Handler reposts one Runnable
 * every second: while the static listening flag is true it counts down, and once the flag turns
 * false it reads the static granted state, then either connects with WifiConnecter or shows access
 * denied. The network details come from intent extras stored under WifiActivity keys. When no
 * network name is passed, the review and like widgets are hidden and the screen later opens
 * BranchesActivity by itself. A review form sends its rating and message through SendReviewHandler
 * on a background thread and reports back on the UI thread, while onPause, onStop and onResume
 * halt and restart the ticks.
 */
package com.weltevan.netspot.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.weltevan.netspot.R;
import com.weltevan.netspot.connecter.WifiConnecter;
import com.weltevan.netspot.resthandlers.SendReviewHandler;
import com.weltevan.netspot.templates.ConsultCheck;
import com.weltevan.netspot.userinfo.UserInfo;

@SuppressWarnings("ALL")
public class WaitActivity extends AppCompatActivity {

    /**
     * Counted in ticks of REFRESH_DELAY ms, so 60 ticks of 1000 ms give a wait of about 60 s.
     */
    private final int COUNTDOWN_MAX = 60;
    private final int REFRESH_DELAY = 1000;
    /**
     * Ticks after the result is shown before a screen without a network name opens
     * BranchesActivity; resolved counts 1, 2, 3 and the next tick opens it.
     */
    private final int RESOLVED_MAX = 3;

    private final int CURRENT_NETWORK_ID = 1;
    private final int NEW_NETWORK_ID = 0;

    private Toolbar toolbar;
    private TextView toolbarTitleTextView;

    private TextView accessStateTextView;
    private TextView waitingConnectionTextView;

    private ImageView imageView;

    private TextView countdownTextView;
    private TextView exitTextView;
    private TextView waitExplainTextView;

    private View waitReviewDivider;
    private TextView waitReviewTextView;
    private RatingBar waitReviewRatingBar;
    private EditText waitReviewMessageEditText;
    private Button waitReviewButton;
    private ImageView nextArrow;

    private ImageView waitLikeImageView;

    private String netESSID;
    private String netBSSID;
    private int netIntensity;
    private String netSecurity;
    private String netName;
    private String storeFB;
    private int countdown;

    /**
     * The tick reads these static fields on every run, so any code that sets listening to false
     * and granted to a state ends the wait with that result. netPassword is passed to
     * WifiConnecter as it stands.
     */
    public static boolean listening;
    public static int granted;
    public static String netPassword;
    /**
     * ERROR_CONNECTING and WAITING both fall into the switch default, so they show the same denied
     * screen as NOT_GRANTED.
     */
    public static final int WAITING = 0;
    public static final int GRANTED = 1;
    public static final int NOT_GRANTED = 2;
    public static final int ERROR_CONNECTING = 3;
    /**
     * Starts at WAITING (0), meaning no result has been shown yet; after that it works as a plain
     * counter toward RESOLVED_MAX.
     */
    private int resolved;

    protected static final String LISTENING_FROM_NET_ADDED_EXTRA = "listening_from_net_added_extra";
    protected static final String GRANTED_FROM_NET_ADDED_EXTRA = "granted_from_net_added_extra";

    private Handler handler;
    private Runnable runnable;
    private WifiManager wifiManager;
    private CallbackManager callbackManager;
    /**
     * Set only after the server accepts a review, so a failed send can be retried but a successful
     * one blocks further sends.
     */
    private boolean reviewSent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wait);

        toolbar = (Toolbar) findViewById(R.id.wait_toolbar);
        toolbarTitleTextView = (TextView) findViewById(R.id.wait_toolbar_title);
        imageView = (ImageView) findViewById(R.id.wait_imageview);
        accessStateTextView = (TextView) findViewById(R.id.wait_requested_access_textview);
        waitingConnectionTextView = (TextView) findViewById(R.id.wait_waiting_connection_textview);
        countdownTextView = (TextView) findViewById(R.id.wait_countdown_textView);
        waitReviewRatingBar = (RatingBar) findViewById(R.id.ratingbar);
        waitReviewMessageEditText = (EditText) findViewById(R.id.comment_edittext);
        waitReviewButton = (Button) findViewById(R.id.send_comment_button);
        waitReviewDivider = findViewById(R.id.wait_separator);
        waitReviewTextView = (TextView) findViewById(R.id.comment_textview);

        nextArrow = (ImageView) findViewById(R.id.wait_next_arrow);

        waitLikeImageView = (ImageView) findViewById(R.id.wait_like_imageview);


        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorFill));

        // These keys are read without a null check, so the activity must be started with extras
        // holding at least the network fields.
        netESSID = getIntent().getExtras().getString(WifiActivity.NET_ESSID_EXTRA);
        netBSSID = getIntent().getExtras().getString(WifiActivity.NET_BSSID_EXTRA);
        netIntensity = getIntent().getExtras().getInt(WifiActivity.NET_INTENSITY_EXTRA);
        netSecurity = getIntent().getExtras().getString(WifiActivity.NET_SECURITY_EXTRA);
        try {
            netName = getIntent().getExtras().getString(WifiActivity.NET_NAME_EXTRA);
            storeFB = getIntent().getExtras().getString(WifiActivity.STORE_FB_EXTRA);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A missing network name means there is no known place to review, so the divider, rating
        // bar, message box, send button and like image are all hidden.
        if (netName != null) {
            toolbarTitleTextView.setText(netName);
        } else {
            toolbarTitleTextView.setText(netESSID);
            waitReviewDivider.setVisibility(View.GONE);
            waitReviewTextView.setVisibility(View.GONE);
            waitReviewRatingBar.setVisibility(View.GONE);
            waitReviewMessageEditText.setVisibility(View.GONE);
            waitReviewButton.setVisibility(View.GONE);
            waitLikeImageView.setVisibility(View.GONE);
        }

        wifiManager = (WifiManager) getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);


        // Both a null link and the literal string "NULL" count as no page, and in either case the
        // like image is hidden.
        if (!(storeFB == null) && !(storeFB.equals("NULL"))) {
            waitLikeImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(storeFB));
                    startActivity(browserIntent);
                }
            });
        } else {
            waitLikeImageView.setVisibility(View.GONE);
        }


        // The label shows 60 before the first tick, which then lowers it to 59.
        countdown = COUNTDOWN_MAX;
        countdownTextView.setText(String.valueOf(countdown));


        // Both extras must be present to carry over an earlier listening and granted state; if
        // either is missing the wait starts fresh, listening with granted at WAITING.
        if (getIntent().getExtras().containsKey(LISTENING_FROM_NET_ADDED_EXTRA) && getIntent().getExtras().containsKey(GRANTED_FROM_NET_ADDED_EXTRA)) {
            listening = getIntent().getExtras().getBoolean(LISTENING_FROM_NET_ADDED_EXTRA);
            granted = getIntent().getExtras().getInt(GRANTED_FROM_NET_ADDED_EXTRA);
        } else {
            listening = true;
            granted = WAITING;
        }

        // Reset on every creation so the result is shown once for this screen, even though granted
        // may already hold a final state from the extras.
        resolved = WAITING;

        handler = new Handler();
        // Ticks once per REFRESH_DELAY. While listening it counts countdown down; at zero it times
        // out as NOT_GRANTED. Once listening is false, the first tick shows the result and later
        // ticks count resolved up to RESOLVED_MAX. Example: from 60 it takes 60 ticks to reach 0,
        // and the 61st tick times out, about 60 s in all.
        runnable = new Runnable() {
            @Override
            public void run() {
                if (listening) {
                    if (countdown > 0) {
                        countdown--;
                        countdownTextView.setText(String.valueOf(countdown));
                    } else {
                        listening = false;
                        granted = NOT_GRANTED;
                    }
                } else if (resolved == RESOLVED_MAX) {
                    if (netName == null) {
                        Intent intentToBranches = new Intent(WaitActivity.this, BranchesActivity.class);
                        startActivity(intentToBranches);
                    }
                } else {
                    // The result is shown on the first tick only; later ticks just count up to RESOLVED_MAX
                    if (resolved == WAITING) {
                        switch (granted) {
                            case GRANTED:
                                WifiConnecter wifiConnecter = new WifiConnecter(getApplicationContext());
                                // A null return is treated as a failed connection and gets the
                                // denied screen, even though access was granted.
                                int[] netIDConnected = wifiConnecter.connect(netESSID, netBSSID, netPassword, netSecurity);
                                if (netIDConnected != null) {
                                    accessStateTextView.setText(R.string.accessgranted);
                                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.happy_face));
                                    countdownTextView.setVisibility(View.GONE);
                                    waitingConnectionTextView.setVisibility(View.GONE);
                                    if (netName != null) {
                                        // The arrow appears only for a named network after a
                                        // successful connection, which is the only way to reach
                                        // its click handler.
                                        nextArrow.setVisibility(View.VISIBLE);
                                    }
                                    Log.e("wifiConnecter: ", "connected succesfully to: " + netESSID);
                                } else {
                                    accessStateTextView.setText(R.string.accessdennied);
                                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.sad_face));
                                    countdownTextView.setVisibility(View.GONE);
                                    waitingConnectionTextView.setVisibility(View.GONE);
                                    Log.e("wifiConnecter: ", "connection failed");
                                }
                                break;
                            case NOT_GRANTED:
                                accessStateTextView.setText(R.string.accessdennied);
                                imageView.setImageDrawable(getResources().getDrawable(R.drawable.sad_face));
                                countdownTextView.setVisibility(View.GONE);
                                waitingConnectionTextView.setVisibility(View.GONE);
                                break;
                            default:
                                accessStateTextView.setText(R.string.accessdennied);
                                imageView.setImageDrawable(getResources().getDrawable(R.drawable.sad_face));
                                countdownTextView.setVisibility(View.GONE);
                                waitingConnectionTextView.setVisibility(View.GONE);
                                break;
                        }
                    }
                    resolved++;
                }

                // Reposting at the end of each run keeps the tick going at a steady rate until
                // onPause or onStop removes it.
                handler.postDelayed(this, REFRESH_DELAY);


            }

        };

        // Starts the first tick at once. onResume, which follows onCreate, removes this post and
        // posts the Runnable again.
        handler.post(runnable);

        waitReviewButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!reviewSent) {

                    final String reviewMessage = waitReviewMessageEditText.getText().toString();
                    // An empty message is refused before any thread is started, so a rating alone
                    // is never sent.
                    if (!reviewMessage.isEmpty()) {
                        // getRating returns a float, so for example 3.5 stars becomes "3.5" and no
                        // stars becomes "0.0".
                        final String reviewRating = "" + waitReviewRatingBar.getRating();

                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                SendReviewHandler sendReviewHandler = new SendReviewHandler();
                                // The call runs on this worker thread so the network request does
                                // not block the UI; the user's fields come from the static
                                // UserInfo values, and the literal "NULL" fills the fourth
                                // argument.
                                final ConsultCheck returned = sendReviewHandler.execute(UserInfo.USER_EMAIL, UserInfo.USER_NAME, netBSSID, "NULL", reviewRating, reviewMessage, UserInfo.USER_API_KEY);
                                // An error flag of exactly "true" means failure; any other value
                                // is handled as success.
                                if (!returned.getConsultError().equals("true")) {

                                    // Views may only be touched on the UI thread, so the result is
                                    // handed back with runOnUiThread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), returned.getConsultMessage(), Toast.LENGTH_SHORT).show();
                                            waitReviewButton.setEnabled(true);
                                            waitReviewMessageEditText.setText("");
                                            // Clears the form and sets reviewSent, so the
                                            // re-enabled button now only shows the already-sent
                                            // message.
                                            waitReviewRatingBar.setProgress(0);
                                            reviewSent = true;
                                        }
                                    });
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), returned.getConsultMessage(), Toast.LENGTH_SHORT).show();
                                            // On failure the inputs are kept and the button is
                                            // turned back on, so the user can send the same review
                                            // again.
                                            waitReviewButton.setEnabled(true);
                                        }
                                    });
                                }

                            }
                        });
                        // The button stays off while the review is on its way, so it is sent once.
                        waitReviewButton.setEnabled(false);
                        thread.start();

                    } else {
                        Toast.makeText(getApplicationContext(), "Escribe un mensaje antes de enviarla", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Shown on every click after a successful send, since reviewSent is never
                    // reset while this activity lives.
                    Toast.makeText(getApplicationContext(), "Ya has enviado una opinión a este local", Toast.LENGTH_SHORT).show();
                }

            }
        });

        nextArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentToBranches = new Intent(WaitActivity.this, BranchesActivity.class);
                startActivity(intentToBranches);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause stops the ticks and the listening; a wait still open listens again, and the
        // ticks go on from where they stopped (the first resume replaces the post from onCreate).
        if (resolved == WAITING && granted == WAITING) {
            listening = true;
        }
        // Removing before posting keeps exactly one copy of the Runnable queued, so resuming twice
        // does not double the tick rate.
        handler.removeCallbacks(runnable);
        handler.post(runnable);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onResume posts the runnable again when the screen comes back.
        if ((handler != null) && (runnable != null)) {
            handler.removeCallbacks(runnable);
            // The countdown field keeps its value, so a later resume continues from where the
            // count stopped instead of starting again at 60.
            listening = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the ticks and listening as soon as the screen loses focus; onResume starts them
        // again, and onStop does the same in case it runs on its own.
        if ((handler != null) && (runnable != null)) {
            handler.removeCallbacks(runnable);
            listening = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
