/*
 * Shows one store's profile screen and lets the user call, browse, share, route to and review the
 * store. onCreate reads the store id, both coordinate pairs, the type and the name from the
 * launching intent's extras, binds every view, then starts a background thread that loads the
 * profile through StoreProfileHandler and posts the result to the UI thread. On that thread each
 * section whose value is the literal string "NULL" is hidden together with its icon and divider.
 * Click listeners open the dialer, a browser, a share to one messaging app and FullMapActivity,
 * passing the same extras on. The review button reads the logged-in user's row from the local
 * SQLite database on a second thread and sends it through SendReviewHandler, and the reviewSent
 * flag together with the button's enabled state lets one screen send at most one accepted review.
 */
package com.weltevan.netspot.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.weltevan.netspot.R;
import com.weltevan.netspot.resthandlers.SendReviewHandler;
import com.weltevan.netspot.resthandlers.StoreProfileHandler;
import com.weltevan.netspot.sqlite.DataBaseHandler;
import com.weltevan.netspot.sqlite.DataBaseSchema;
import com.weltevan.netspot.templates.ConsultCheck;
import com.weltevan.netspot.templates.Store;
import com.squareup.picasso.Picasso;

/**
 * Activity whose whole setup happens in onCreate; all network and database work runs on plain
 * threads, and every view change is posted back with runOnUiThread.
 */
public class StoreProfileActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private ProgressBar progressBar;
    private TextView storeNameTextView;
    private TextView storeTypeTextView;
    private TextView storeBioTextView;
    private TextView storeMessageTextView;
    private TextView storePhoneTextView;
    private TextView storeWebTextView;
    private TextView storeAddressTextView;
    /**
     * The store*TextView fields for each weekday hold the opening hours, while the plain weekday
     * fields below hold the day labels; both sets are hidden together when the store has no
     * schedule.
     */
    private TextView storeMondayTextView;
    private TextView storeTuesdayTextView;
    private TextView storeWednesdayTextView;
    private TextView storeThursdayTextView;
    private TextView storeFridayTextView;
    private TextView storeSaturdayTextView;
    private TextView storeSundayTextView;
    private TextView mondayTextView;
    private TextView tuesdayTextView;
    private TextView wednesdayTextView;
    private TextView thursdayTextView;
    private TextView fridayTextView;
    private TextView saturdayTextView;
    private TextView sundayTextView;
    /**
     * Divider views sit between profile sections and are hidden along with the section they
     * follow, so an absent field leaves no empty line behind.
     */
    private View messageDividerView;
    private View phoneDividerView;
    private View webDividerView;
    private View addressDividerView;
    private View scheduleDividerView;
    private ImageView phoneIconImageView;
    private ImageView webIconImageView;
    private ImageView locationIconImageView;
    private ImageView addressIconImageView;
    private ImageView timeIconImageView;
    private ImageView storeImageImageView;
    private Button storeRouteButton;
    private Button sendReviewButton;
    private EditText reviewMessageEditText;
    private RatingBar reviewRatingBar;
    private ImageView likeImageView;

    //Data
    private int storeId;
    /**
     * Boxed Doubles filled from the intent extras; a missing coordinate extra reads back as 0.0
     * from Bundle.getDouble rather than null, and the four values are only passed on to
     * FullMapActivity.
     */
    private Double userLatitude, userLongitude, storeLatitude, storeLongitude;
    private String storeType, storeName;
    private CallbackManager callbackManager;
    /**
     * Set to true only after the server accepts a review; from then on the review button shows a
     * notice instead of sending again.
     */
    private boolean reviewSent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_profile);

        //Get informations of the params
        storeId=getIntent().getExtras().getInt("Store_Id");
        // The coordinates, type and name are not used to draw this screen; they are kept so the
        // route button can hand them to FullMapActivity under the same keys.
        userLatitude=getIntent().getExtras().getDouble("User_Latitude");
        userLongitude=getIntent().getExtras().getDouble("User_Longitude");
        storeLatitude=getIntent().getExtras().getDouble("Store_Latitude");
        storeLongitude=getIntent().getExtras().getDouble("Store_Longitude");
        storeType=getIntent().getExtras().getString("icon");
        storeName=getIntent().getExtras().getString("Net_Store");

        //Widgets
        toolbar=(Toolbar)findViewById(R.id.store_profile_toolbar);
        // The title is blanked so the toolbar shows no text; the store name appears in
        // storeNameTextView once the profile has loaded.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorFill));

        progressBar=(ProgressBar)findViewById(R.id.store_profile_progressbar);

        storeNameTextView=(TextView)findViewById(R.id.store_name_textview);
        storeTypeTextView=(TextView)findViewById(R.id.store_type_textview);
        storeBioTextView=(TextView)findViewById(R.id.store_bio_textview);
        storeMessageTextView=(TextView)findViewById(R.id.store_message_textview);
        storePhoneTextView=(TextView)findViewById(R.id.store_phone_textview);
        storeWebTextView=(TextView)findViewById(R.id.store_web_textview);
        storeAddressTextView=(TextView)findViewById(R.id.store_address_textview);
        storeMondayTextView=(TextView)findViewById(R.id.store_monday_textview);
        storeTuesdayTextView=(TextView)findViewById(R.id.store_tuesday_textview);
        storeWednesdayTextView=(TextView)findViewById(R.id.store_wednesday_textview);
        storeThursdayTextView=(TextView)findViewById(R.id.store_thursday_textview);
        storeFridayTextView=(TextView)findViewById(R.id.store_friday_textview);
        storeSaturdayTextView=(TextView)findViewById(R.id.store_saturday_textview);
        storeSundayTextView=(TextView)findViewById(R.id.store_sunday_textview);
        mondayTextView=(TextView)findViewById(R.id.monday_textview);
        tuesdayTextView=(TextView)findViewById(R.id.tuesday_textview);
        wednesdayTextView=(TextView)findViewById(R.id.wednesday_textview);
        thursdayTextView=(TextView)findViewById(R.id.thursday_textview);
        fridayTextView=(TextView)findViewById(R.id.friday_textview);
        saturdayTextView=(TextView)findViewById(R.id.saturday_textview);
        sundayTextView=(TextView)findViewById(R.id.sunday_textview);

        messageDividerView=findViewById(R.id.message_divider);
        phoneDividerView=findViewById(R.id.phone_divider);
        webDividerView=findViewById(R.id.web_divider);
        addressDividerView=findViewById(R.id.address_divider);
        scheduleDividerView=findViewById(R.id.schedule_divider);

        phoneIconImageView=(ImageView)findViewById(R.id.phone_icon);
        webIconImageView=(ImageView)findViewById(R.id.web_icon);
        locationIconImageView=(ImageView)findViewById(R.id.location_indicator_imageview);
        addressIconImageView=(ImageView)findViewById(R.id.address_icon);
        timeIconImageView=(ImageView)findViewById(R.id.time_indicator_imageview);
        storeImageImageView=(ImageView)findViewById(R.id.store_image_imageview);

        storeRouteButton=(Button)findViewById(R.id.store_route_button);
        sendReviewButton=(Button)findViewById(R.id.store_review_button);

        reviewMessageEditText=(EditText)findViewById(R.id.store_review_edittext);
        reviewRatingBar=(RatingBar)findViewById(R.id.store_review_ratingbar);

        likeImageView=(ImageView)findViewById(R.id.like_imageview);

        //Retrieve the store profile in background
        Thread thread=new Thread(new Runnable() {
            // Runs off the UI thread so the network call in StoreProfileHandler does not block the
            // screen; no view is touched here directly.
            @Override
            public void run() {

                //Retrieve store profile info of the RESTHandler
                StoreProfileHandler storeProfileHandler = new StoreProfileHandler();
                // The handler returns a Store whose consult error field is the string "true" on
                // failure; every optional text field uses the string "NULL" to mean absent.
                final Store storeProfile = storeProfileHandler.execute(storeId);

                if(!storeProfile.getConsultError().equals("true")){
                    //Attach information to the views
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The progress bar is hidden first on both the success and the failure
                            // path, so it never stays on screen after the load finishes.
                            progressBar.setVisibility(View.GONE);

                            storeNameTextView.setText(storeProfile.getStoreName());
                            storeTypeTextView.setText(storeProfile.getStoreType());

                            //FB Intent
                            if(!storeProfile.getStoreFB().equals("NULL")){
                                // The listener is attached only when a Facebook link exists;
                                // otherwise the like icon is removed, so a click can never reach a
                                // "NULL" link.
                                likeImageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try{
                                            Intent facebookIntent=new Intent(Intent.ACTION_VIEW);
                                            String facebookUrl=storeProfile.getStoreFB();
                                            if (facebookUrl.contains("http")) {
                                                facebookIntent.setData(Uri.parse(facebookUrl));
                                            } else {
                                                facebookIntent.setData(Uri.parse("https://" + facebookUrl));
                                            }
                                            startActivity(facebookIntent);
                                        }catch(Exception e){
                                            // Any failure to start the viewer, such as no app
                                            // handling the URI, is only logged and the screen
                                            // stays as it is.
                                            Log.e("FBIntent Error", e.getMessage());
                                        }
                                    }
                                });
                            }else{
                                likeImageView.setVisibility(View.GONE);
                            }

                            if (!storeProfile.getStoreImageURL().equals("NULL")) {
                                //WORKING WITH PICASSO
                                Uri uri = Uri.parse(storeProfile.getStoreImageURL());
                                // Picasso loads the image asynchronously into the view; when the
                                // URL is "NULL" the image view keeps whatever the layout gives it.
                                Context ctx = storeImageImageView.getContext();
                                Picasso.with(ctx).load(uri).into(storeImageImageView);
                            }

                            // Each block below follows the same rule: show the value when it is
                            // not "NULL", else hide the text and, where present, its divider and
                            // icons.
                            if(!storeProfile.getStoreBio().equals("NULL")){
                                storeBioTextView.setText(storeProfile.getStoreBio());
                            }else{
                                storeBioTextView.setVisibility(View.GONE);
                            }
                            if(!storeProfile.getStoreMessage().equals("NULL")){
                                storeMessageTextView.setText(storeProfile.getStoreMessage());
                            }else{
                                storeMessageTextView.setVisibility(View.GONE);
                                messageDividerView.setVisibility(View.GONE);
                            }
                            // Hiding the phone icon here also removes the dial listener's trigger,
                            // so the dialer is only reachable when a number was shown.
                            if(!storeProfile.getStorePhone().equals("NULL")){
                                storePhoneTextView.setText(storeProfile.getStorePhone());
                            }else{
                                storePhoneTextView.setVisibility(View.GONE);
                                phoneDividerView.setVisibility(View.GONE);
                                phoneIconImageView.setVisibility(View.GONE);
                            }
                            if(!storeProfile.getStoreWeb().equals("NULL")){
                                storeWebTextView.setText(storeProfile.getStoreWeb());
                            }else{
                                storeWebTextView.setVisibility(View.GONE);
                                webDividerView.setVisibility(View.GONE);
                                webIconImageView.setVisibility(View.GONE);
                            }
                            // The address case also hides the location indicator, which has no
                            // listener of its own, along with the share icon.
                            if(!storeProfile.getStoreAddress().equals("NULL")) {
                                storeAddressTextView.setText(storeProfile.getStoreAddress());
                            }else{
                                storeAddressTextView.setVisibility(View.GONE);
                                addressDividerView.setVisibility(View.GONE);
                                addressIconImageView.setVisibility(View.GONE);
                                locationIconImageView.setVisibility(View.GONE);
                            }

                            // The whole schedule block, labels, hours, divider and clock icon, is
                            // dropped only when all seven days are "NULL"; indices 0 to 6 run
                            // Monday to Sunday.
                            if(storeProfile.getStoreSchedule()[0].equals("NULL")
                                    && storeProfile.getStoreSchedule()[1].equals("NULL")
                                    && storeProfile.getStoreSchedule()[2].equals("NULL")
                                    && storeProfile.getStoreSchedule()[3].equals("NULL")
                                    && storeProfile.getStoreSchedule()[4].equals("NULL")
                                    && storeProfile.getStoreSchedule()[5].equals("NULL")
                                    && storeProfile.getStoreSchedule()[6].equals("NULL")){
                                // All fourteen day views are hidden so that no day label is left
                                // without hours.
                                storeMondayTextView.setVisibility(View.GONE);
                                storeTuesdayTextView.setVisibility(View.GONE);
                                storeWednesdayTextView.setVisibility(View.GONE);
                                storeThursdayTextView.setVisibility(View.GONE);
                                storeFridayTextView.setVisibility(View.GONE);
                                storeSaturdayTextView.setVisibility(View.GONE);
                                storeSundayTextView.setVisibility(View.GONE);
                                mondayTextView.setVisibility(View.GONE);
                                tuesdayTextView.setVisibility(View.GONE);
                                wednesdayTextView.setVisibility(View.GONE);
                                thursdayTextView.setVisibility(View.GONE);
                                fridayTextView.setVisibility(View.GONE);
                                saturdayTextView.setVisibility(View.GONE);
                                sundayTextView.setVisibility(View.GONE);
                                scheduleDividerView.setVisibility(View.GONE);
                                timeIconImageView.setVisibility(View.GONE);
                            }else{
                                // With at least one day set, each "NULL" day is shown as "cerrado"
                                // instead of hidden, keeping the weekly grid complete; for example
                                // a store open only on Monday shows hours for index 0 and
                                // "cerrado" for indices 1 to 6.
                                if(!storeProfile.getStoreSchedule()[0].equals("NULL")){
                                    storeMondayTextView.setText(storeProfile.getStoreSchedule()[0]);
                                }else{
                                    storeMondayTextView.setText("cerrado");
                                }

                                if(!storeProfile.getStoreSchedule()[1].equals("NULL")){
                                    storeTuesdayTextView.setText(storeProfile.getStoreSchedule()[1]);
                                }else{
                                    storeTuesdayTextView.setText("cerrado");
                                }

                                if(!storeProfile.getStoreSchedule()[2].equals("NULL")){
                                    storeWednesdayTextView.setText(storeProfile.getStoreSchedule()[2]);
                                }else{
                                    storeWednesdayTextView.setText("cerrado");
                                }

                                if(!storeProfile.getStoreSchedule()[3].equals("NULL")){
                                    storeThursdayTextView.setText(storeProfile.getStoreSchedule()[3]);
                                }else{
                                    storeThursdayTextView.setText("cerrado");
                                }

                                if(!storeProfile.getStoreSchedule()[4].equals("NULL")){
                                    storeFridayTextView.setText(storeProfile.getStoreSchedule()[4]);
                                }else{
                                    storeFridayTextView.setText("cerrado");
                                }

                                if(!storeProfile.getStoreSchedule()[5].equals("NULL")){
                                    storeSaturdayTextView.setText(storeProfile.getStoreSchedule()[5]);
                                }else{
                                    storeSaturdayTextView.setText("cerrado");
                                }

                                if(!storeProfile.getStoreSchedule()[6].equals("NULL")){
                                    storeSundayTextView.setText(storeProfile.getStoreSchedule()[6]);
                                }else{
                                    storeSundayTextView.setText("cerrado");
                                }
                            }
                        }
                    });
                }else{
                    // On a failed load no view is filled and only a toast is shown; the sections
                    // keep their layout defaults.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(getApplicationContext(), "Oops, parece que algo no ha ido bien, inténtalo de nuevo más tarde", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        // Listeners below are set at once, while the profile may still be loading, so they read
        // the current text of the views at click time rather than the Store object.
        thread.start();

        //Make call with Intent
        phoneIconImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only opens the dialer with the number filled in and does not place
                // the call, so no call permission is involved.
                Uri uri = Uri.parse("tel:" + storePhoneTextView.getText().toString());
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(uri);
                startActivity(intent);
            }
        });

        //Show web with Intent
        webIconImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try{
                    Uri uri;
                    if (storeWebTextView.getText().toString().contains("http")) {
                        uri = Uri.parse(storeWebTextView.getText().toString());
                    } else {
                        uri = Uri.parse("http://" + storeWebTextView.getText().toString());
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }catch(Exception e){
                    Log.e("URI",e.getMessage());
                }
            }
        });

        //Share address via Whatsapp
        addressIconImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The shared text is the address exactly as shown on screen, sent as plain text.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // Setting the package limits the share to that one app, so when it is not
                // installed startActivity throws ActivityNotFoundException, which the catch below
                // turns into a toast.
                sendIntent.setPackage("com.whatsapp");
                sendIntent.putExtra(Intent.EXTRA_TEXT, storeAddressTextView.getText().toString());
                sendIntent.setType("text/plain");
                try {
                    startActivity(sendIntent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getApplicationContext(), "No se puede compartir por Whatsapp porque no está instalado", Toast.LENGTH_SHORT).show();
                }
            }
        });

        //Go to FullMap Activity
        storeRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the six extras read in onCreate unchanged, using the same keys, so
                // FullMapActivity can draw both positions and the store marker.
                Intent toFullMap=new Intent(StoreProfileActivity.this, FullMapActivity.class);
                toFullMap.putExtra("User_Latitude", userLatitude);
                toFullMap.putExtra("User_Longitude", userLongitude);
                toFullMap.putExtra("Store_Latitude", storeLatitude);
                toFullMap.putExtra("Store_Longitude", storeLongitude);
                toFullMap.putExtra("icon",storeType);
                toFullMap.putExtra("Net_Store",storeName);
                startActivity(toFullMap);
            }
        });

        //Send review to this store
        sendReviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Once a review has been accepted every later click only shows a notice; a
                // rejected or failed send leaves reviewSent false so the user can retry.
                if(!reviewSent){
                    // The progress bar is shown before the message check and hidden again in the
                    // empty-message branch, so it only stays visible while a send is running.
                    progressBar.setVisibility(View.VISIBLE);
                    final String reviewMessage=reviewMessageEditText.getText().toString();
                    if(!reviewMessage.isEmpty()){

                        // The float rating is turned into a string by concatenation, so three and
                        // a half stars becomes "3.5" and four stars becomes "4.0".
                        final String reviewRating=""+reviewRatingBar.getRating();

                        // The message and rating are captured as final values before the thread
                        // starts, so later edits to the form do not change what is sent.
                        Thread sendReviewThread=new Thread(new Runnable() {
                            @Override
                            public void run() {
                                //Retrieve currently logged user data
                                DataBaseHandler db=new DataBaseHandler(getApplicationContext());
                                // The user table is created first so the query below finds an
                                // empty table rather than a missing one when no user has logged in
                                // yet.
                                db.createUserInfoTableIfNotExist();
                                Cursor cursor=db.getUserInfo();
                                // Only the first row is read; an empty result means no logged-in
                                // user and leads to the generic error toast below.
                                if(cursor.moveToFirst()){

                                    String userEmail=cursor.getString(DataBaseSchema.USER_EMAIL_POS);
                                    String userName=cursor.getString(DataBaseSchema.USER_NAME_POS);
                                    String userApiKey=cursor.getString(DataBaseSchema.USER_API_KEY_POS);

                                    // The cursor and database are closed before the network call,
                                    // so they are not held open while the request is in flight.
                                    cursor.close();
                                    db.close();
                                    //Send data to server
                                    SendReviewHandler sendReviewHandler=new SendReviewHandler();
                                    // Arguments go in this order: email, name, store id as a
                                    // string, the fixed string "NULL", the rating string, the
                                    // message and the API key; the returned ConsultCheck marks
                                    // failure with the error string "true".
                                    final ConsultCheck returned=sendReviewHandler.execute(userEmail,userName,String.valueOf(storeId),"NULL",reviewRating,reviewMessage,userApiKey);

                                    if(!returned.getConsultError().equals("true")){
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressBar.setVisibility(View.GONE);
                                                // The button is enabled again on success too; the
                                                // reviewSent flag set below is what blocks a second
                                                // send.
                                                sendReviewButton.setEnabled(true);
                                                Toast.makeText(getApplicationContext(),returned.getConsultMessage() , Toast.LENGTH_SHORT).show();
                                                reviewMessageEditText.setText("");
                                                // Clearing the text and setting the rating bar's
                                                // progress to zero resets the form after an accepted
                                                // review.
                                                reviewRatingBar.setProgress(0);
                                                reviewSent = true;
                                            }
                                        });
                                    }else{
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressBar.setVisibility(View.GONE);
                                                sendReviewButton.setEnabled(true);
                                                Toast.makeText(getApplicationContext(), returned.getConsultMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }else{
                                    cursor.close();
                                    db.close();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar.setVisibility(View.GONE);
                                            // Every failure path re-enables the button, because it
                                            // was disabled before the thread started and would
                                            // otherwise stay off.
                                            sendReviewButton.setEnabled(true);
                                            Toast.makeText(getApplicationContext(), "Ups, parece que algo no ha ido como debía", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        });
                        // The button stays off while the review is on its way, so it is sent once.
                        sendReviewButton.setEnabled(false);
                        // The thread starts only after the button is disabled, so the button is
                        // already off before any result can be posted back.
                        sendReviewThread.start();
                    }else{
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(), "Escribe un mensaje antes de enviarla", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    // Shown instead of sending once reviewSent is true, which lasts for the life
                    // of this activity instance.
                    Toast.makeText(getApplicationContext(), "Ya has enviado una opinión a este local", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Passes every activity result to the superclass and then to the callback manager field.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
