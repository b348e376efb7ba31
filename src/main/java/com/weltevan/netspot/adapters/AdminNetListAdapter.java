package com.weltevan.netspot.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.weltevan.netspot.R;
import com.weltevan.netspot.resthandlers.AdminDisturbHandler;
import com.weltevan.netspot.templates.ConsultCheck;
import com.weltevan.netspot.templates.Net;
import com.weltevan.netspot.userinfo.UserInfo;

import java.util.List;

/**
 * <h1>AdminNetListAdapter</h1>
 * <p>
 * <i>
 * AdminNetListAdapter es la clase que permitirá rellenar una RecyclerView con Nets y vincularle acciones a sus items.
 * </i>
 * </p>
 */
public class AdminNetListAdapter extends RecyclerView.Adapter<AdminNetListAdapter.AdminNetViewHolder> implements View.OnClickListener{

    //CONSTANTS
    final private int NET_ADDED = 1;
    final private int NET_NOT_ADDED = 0;

    //ATTRIBUTES
    private List<Net> data;

    private View.OnClickListener listener;

    //Toast
    Context context;


    //Activity
    private Activity activity;

    //CONSTRUCTOR
    public AdminNetListAdapter(List<Net> data, Context context, Activity activity) {
        this.data = data;
        this.context = context;
        this.activity = activity;
    }

    //VIEW INFLATER METHOD
    /* Define la vista representativa de un item en la lista. Para ello la infla a partir del xml
    correspondiente y vamos guardando las vistas de cada fila mediante la subclase estática de
    AdminNetViewHolder.
     */
    @Override
    public AdminNetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false because RecyclerView attaches the row itself. The
        // adapter is each row's click listener and forwards clicks to the listener given to
        // setOnClickListener.
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.admin_net_row, parent, false);
        row.setOnClickListener(this);
        AdminNetViewHolder adminNetViewHolder = new AdminNetViewHolder(row);
        return adminNetViewHolder;
    }


    //DATA BINDER METHOD
    /* Es llamado para que asocie el ViewHolder a un dato en una posición concreta de la lista. */
    @Override
    public void onBindViewHolder(final AdminNetViewHolder holder, final int position) {

        //Avoid Listener loop
        holder.getAdminNetCheckBox().setOnCheckedChangeListener(null);

        //ESSID TextView
        holder.getNetESSIDTextView().setText(data.get(position).getNetESSID());

        // The switch is on when the stored disturb flag is the text "false". Any other text,
        // including "FALSE", shows it off. The flag must not be null, because equals is called on
        // it.
        if(data.get(position).getNetDisturb().equals("false")) {

            holder.getAdminNetCheckBox().setChecked(true);
            holder.getAdminNetCheckBox().setText( context.getResources().getString(R.string.notdisturb) );

        } else {

            holder.getAdminNetCheckBox().setChecked(false);
            holder.getAdminNetCheckBox().setText( context.getResources().getString(R.string.notdisturb) );

        }

        // The listener is attached only after setChecked has applied the bound state, so rebinding
        // a recycled row sends no request. This relies on the listener having been cleared first.
        holder.getAdminNetCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Row values are read from the index the holder stands at now, which a row added or
                // removed above it since binding has moved. Of these, the request below sends only
                // the BSSID.
                final int position = holder.getAdapterPosition();
                final String netESSID = data.get(position).getNetESSID();
                final String netBSSID = data.get(position).getNetBSSID();
                final String netPassword = data.get(position).getNetPassword();
                final double netLatitude = data.get(position).getNetLatitude();
                final double netLongitude = data.get(position).getNetLongitude();



                // The value sent is the inverse of the switch. Switch on sends "false" (do not
                // disturb off), and switch off sends "true".
                if(buttonView.isChecked()) {

                    final AdminDisturbHandler adminDisturbHandler = new AdminDisturbHandler();

                    // The request runs on a new thread so the UI thread is not blocked while
                    // execute waits for its result.
                    Thread thread = new Thread(
                            new Runnable() {
                                @Override
                                public void run() {

                                    final ConsultCheck consultCheck;
                                    // Credentials come from the static UserInfo fields. The net is
                                    // identified by BSSID only.
                                    consultCheck = adminDisturbHandler.execute(UserInfo.USER_EMAIL, UserInfo.USER_PASSWORD, netBSSID, "false");

                                    // Any consultError other than the exact text "true" counts as
                                    // success. A null value would throw here.
                                    if (!consultCheck.getConsultError().equals("true")) {

                                        // Toasts, view changes and list changes are posted back
                                        // with runOnUiThread because views may only be touched on
                                        // the UI thread.
                                        activity.runOnUiThread(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(context, consultCheck.getConsultMessage(), Toast.LENGTH_SHORT).show();
                                                        holder.getAdminNetCheckBox().setText( context.getResources().getString(R.string.notdisturb) );
                                                        // Keeps the model flag in step with the switch, so a
                                                        // later rebind shows the same state.
                                                        data.get(position).setNetDisturb("false");
                                                    }
                                                }
                                        );

                                    } else {

                                        activity.runOnUiThread(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(context, consultCheck.getConsultMessage(), Toast.LENGTH_SHORT).show();
                                                        // On a reported error, the model flag goes back to its
                                                        // state before the toggle, and binding the row again
                                                        // sets the switch without sending another change.
                                                        holder.getAdminNetCheckBox().setText( context.getResources().getString(R.string.notdisturb) );
                                                        data.get(position).setNetDisturb("true");
                                                        notifyItemChanged(position);
                                                    }
                                                }
                                        );

                                    }

                                }
                            }
                    );

                    //START THREAD
                    thread.start();

                } else {

                    final AdminDisturbHandler adminDisturbHandler = new AdminDisturbHandler();

                    Thread thread = new Thread(
                            new Runnable() {
                                @Override
                                public void run() {

                                    final ConsultCheck consultCheck;
                                    // Switch turned off sends "true", the opposite of the branch
                                    // above.
                                    consultCheck = adminDisturbHandler.execute(UserInfo.USER_EMAIL, UserInfo.USER_PASSWORD, netBSSID, "true");

                                    if (!consultCheck.getConsultError().equals("true")) {

                                        activity.runOnUiThread(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(context, consultCheck.getConsultMessage(), Toast.LENGTH_SHORT).show();
                                                        holder.getAdminNetCheckBox().setText( context.getResources().getString(R.string.notdisturb) );
                                                        data.get(position).setNetDisturb("true");
                                                    }
                                                }
                                        );

                                    } else {

                                        activity.runOnUiThread(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(context, consultCheck.getConsultMessage(), Toast.LENGTH_SHORT).show();
                                                        // On a reported error, the model flag goes back to its
                                                        // state before the toggle, and binding the row again
                                                        // sets the switch without sending another change.
                                                        holder.getAdminNetCheckBox().setText( context.getResources().getString(R.string.notdisturb) );
                                                        data.get(position).setNetDisturb("false");
                                                        notifyItemChanged(position);
                                                    }
                                                }
                                        );

                                    }

                                }
                            }
                    );

                    //START THREAD
                    thread.start();

                }

            }
        });

    }

    //ITEM COUNT METHOD
    /* Devuelve el tamaño de la lista. Establecido por convenio. */
    @Override
    public int getItemCount() {
        return data.size();
    }

    //ITEM INTERACTION METHOD
    /* Añadir un elemento a la lista en una posición concreta dentro del conjunto de datos(data). */
    public void add(Net item, int position) {
        // position must be 0..size, or List.add throws. The list changes before the notify call so
        // RecyclerView reads the new size.
        data.add(position, item);
        notifyItemInserted(position);
    }



    //ITEM INTERACTION METHOD
    /* Elimina el elemento de la posición indicada de data y lo notifica. */
    public void remove(int position) {
        // Removes by index, and an out-of-range position throws. The notify call follows the list
        // change for the same reason as in add.
        data.remove(position);
        notifyItemRemoved(position);
    }

    //ITEM INTERACTION (ON CLICK EVENT) METHODS
    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // With no listener set, row clicks are ignored.
        if(listener != null) {
            listener.onClick(v);
        }
    }


    
    // CLASS ViewHolder
    /* GUARDA LA REFERENCIA A LAS VISTAS QUE CONTIENE UNA FILA.
    Usa mediante RecyclerView para recordar los componentes que ya se buscaron.
    Se usa como argumento en el onBindViewHolder.
     */
    public static class AdminNetViewHolder extends RecyclerView.ViewHolder {

        //ATTRIBUTES
        private SwitchCompat adminNetCheckBox;

        private TextView adminNetESSIDTextView;
        private TextView adminNetCheckBoxTextView;

        public AdminNetViewHolder(View itemView) {
            super(itemView);

            // Both IDs must exist in admin_net_row, otherwise the getters return null and binding
            // fails.
            adminNetCheckBox = (SwitchCompat) itemView.findViewById(R.id.admin_net_check_box);
            adminNetESSIDTextView = (TextView) itemView.findViewById(R.id.admin_net_ESSID_textview);

        }

        //GETTERS AND SETTERS METHODS
        public TextView getNetESSIDTextView() {
            return adminNetESSIDTextView;
        }

        public SwitchCompat getAdminNetCheckBox() {
            return adminNetCheckBox;
        }




    }

}
