/*
 * Lists the networks the user administers and lets the user stop administering one. onCreate sets
 * up the toolbar and list, shows the progress bar and starts a thread that fetches the nets from
 * AdminNetsHandler with the credentials in UserInfo; UI changes are posted back with
 * runOnUiThread. The first list element carries the consult error and message for the whole
 * request, and if its ESSID is null no adapter is set. Tapping a row opens a confirmation dialog;
 * on yes, another thread calls DeleteAdminHandler and, on success, removes the net from the list
 * and refreshes the adapter.
 */
package com.weltevan.netspot.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.weltevan.netspot.R;
import com.weltevan.netspot.adapters.AdminNetListAdapter;
import com.weltevan.netspot.animations.DividerItemDecoration;
import com.weltevan.netspot.resthandlers.AdminNetsHandler;
import com.weltevan.netspot.resthandlers.DeleteAdminHandler;
import com.weltevan.netspot.templates.ConsultCheck;
import com.weltevan.netspot.templates.Net;
import com.weltevan.netspot.userinfo.UserInfo;

import java.util.ArrayList;
import java.util.List;

//ACTIVITY
//Activity that handle the admin-nets of the user
public class AdminNetsActivity extends AppCompatActivity{

    //Layouts
    private Toolbar toolbar;
    private RecyclerView adminNetsRecyclerView;
    private ProgressBar progressBar;

    //Variables
    private AdminNetListAdapter adminNetListAdapter;
    /**
     * Replaced by the loader thread with the handler's result; its first element holds the consult
     * error and message.
     */
    private List<Net> adminNetList;
    /**
     * Title of the confirmation dialog, followed by its two choices.
     */
    private final String CONFIRMDELETE = "¿Quieres dejar de ser administrador?";
    private final String YES = "Sí";
    private final String NO = "Aun no";
    /**
     * These match the positions of YES and NO in the items array built on click; reordering that
     * array requires changing them.
     */
    private final int OPTION_YES = 0;
    private final int OPTION_NO = 1;


    //Overriden method
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_nets);

        //Show Toolbar
        toolbar = (Toolbar)findViewById(R.id.admin_nets_toolbar);
        // An empty title leaves the toolbar without text.
        toolbar.setTitle("");
        toolbar.showOverflowMenu();
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorFill));

        //Show Admin Nets recyclerview and progress bar
        adminNetsRecyclerView = (RecyclerView) findViewById(R.id.admin_nets_recyclerview);
        progressBar = (ProgressBar) findViewById(R.id.admin_nets_progressbar);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        adminNetsRecyclerView.setLayoutManager(layoutManager);
        // Draws dividers between rows from the R.xml.divider resource.
        adminNetsRecyclerView.addItemDecoration(new DividerItemDecoration(this, R.xml.divider));
        adminNetsRecyclerView.setItemAnimator(new DefaultItemAnimator());

        adminNetList = new ArrayList<>();
        // Stays visible until the loader thread reports back, on success or on error.
        progressBar.setVisibility(View.VISIBLE);

        //Thread that loads the admin nets of the user and lets the user stop being admin of one of them
        Thread myAdminNets = new Thread(new Runnable() {
            @Override
            public void run() {
                // execute returns its result directly, so it is called on this worker thread
                // rather than on the UI thread.
                AdminNetsHandler adminNetsHandler = new AdminNetsHandler();
                adminNetList.clear();
                // The old list is emptied, then the field is pointed at the handler's result; a
                // null result means the request failed outright.
                adminNetList = adminNetsHandler.execute(UserInfo.USER_EMAIL, UserInfo.USER_PASSWORD);

                if (adminNetList != null) {
                    // A consult error of "true" in the first element marks the whole request as
                    // failed, and its message is shown instead.
                    if (!adminNetList.get(0).getConsultError().equals("true")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                // If the first element has no ESSID, no adapter is attached and
                                // the list stays empty.
                                if (adminNetList.get(0).getNetESSID() != null) {
                                    // The adapter gets the same list object, so removals made
                                    // below show up after notifyDataSetChanged.
                                    adminNetListAdapter = new AdminNetListAdapter(adminNetList, getApplicationContext(),AdminNetsActivity.this);
                                    adminNetsRecyclerView.setAdapter(adminNetListAdapter);
                                    adminNetListAdapter.notifyDataSetChanged();
                                    Log.e("S","SI");
                                    // One listener serves all rows; the clicked row's view v is
                                    // mapped back to a list position when the user confirms.
                                    adminNetListAdapter.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(final View v) {
                                            final CharSequence[] items = {YES, NO};

                                            AlertDialog.Builder deleteAdminDialog = new AlertDialog.Builder(AdminNetsActivity.this);
                                            deleteAdminDialog.setTitle(CONFIRMDELETE);
                                            deleteAdminDialog.setItems(items, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (which == OPTION_YES) {
                                                        // Shown again while the delete request runs; both
                                                        // answer paths hide it.
                                                        progressBar.setVisibility(View.VISIBLE);
                                                        // The BSSID is read here on the UI thread, so the
                                                        // worker only needs this string.
                                                        final String netBSSID = adminNetList.get(adminNetsRecyclerView.getChildAdapterPosition(v)).getNetBSSID();
                                                        // The row's view may show another net by the time the server answers.
                                                        final Net confirmedNet = adminNetList.get(adminNetsRecyclerView.getChildAdapterPosition(v));
                                                        Thread deleteAdmin = new Thread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                DeleteAdminHandler deleteAdminHandler= new DeleteAdminHandler();
                                                                // The server decides whether the user stops being
                                                                // admin; on error the list is left as is and only
                                                                // the message is shown.
                                                                final ConsultCheck consultCheck = deleteAdminHandler.execute(UserInfo.USER_EMAIL,UserInfo.USER_PASSWORD,netBSSID);
                                                                if (!consultCheck.getConsultError().equals("true")) {
                                                                    runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            progressBar.setVisibility(View.GONE);

                                                                            //Show result
                                                                            Toast.makeText(getApplicationContext(), consultCheck.getConsultMessage(), Toast.LENGTH_SHORT).show();
                                                                            // remove(Object) uses Net's equals; the first
                                                                            // matching element is removed, and nothing happens
                                                                            // if it is already gone.
                                                                            adminNetList.remove(confirmedNet);
                                                                            // Redraws the whole list, since the removed position
                                                                            // is not tracked.
                                                                            adminNetListAdapter.notifyDataSetChanged();
                                                                        }
                                                                    });
                                                                } else {
                                                                    runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            progressBar.setVisibility(View.GONE);
                                                                            //Show result
                                                                            Toast.makeText(getApplicationContext(), consultCheck.getConsultMessage(), Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        });
                                                        deleteAdmin.start();
                                                    }else if (which == OPTION_NO) {
                                                        // Closes the dialog without any server call.
                                                        dialog.cancel();
                                                    }
                                                }
                                            });
                                            deleteAdminDialog.show();
                                        }
                                    });
                                }
                            }
                        });

                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The list is not shown; only the server's message from the first
                                // element appears.
                                progressBar.setVisibility(View.GONE);
                                //Show error 
                                Toast.makeText(getApplicationContext(), adminNetList.get(0).getConsultMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {

                    // A null list gets a generic error message, since there is no consult message
                    // to show.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            //Show error
                            Toast.makeText(getApplicationContext(), "Oops, parece que algo no ha ido bien, inténtalo de nuevo más tarde", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        // onCreate returns at once; the progress bar stays visible until the thread posts its
        // result.
        myAdminNets.start();
    }
}
