package com.weltevan.netspot.adapters;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltevan.netspot.R;
import com.weltevan.netspot.templates.Net;

import java.util.List;

/**
 * <h1>WifiListAdapter</h1>
 * <p>
 * <i>
 * WifiListAdapter es la clase que permitirá rellenar una RecyclerView con Nets y vincularle acciones a sus items.
 * </i>
 * </p>
 */

public class WifiListAdapter extends RecyclerView.Adapter<WifiListAdapter.WifiListViewHolder> implements View.OnClickListener {

    //CONSTANTS
    final private int WIFI_INTENSITY_HIGH = 10;
    final private int WIFI_INTENSITY_MEDIUM = 7;
    final private int WIFI_INTENSITY_LOW = 5;
    final private int WIFI_INTENSITY_MIN = 3;

    //ATTRIBUTES
    private List<Net> data;
    private View.OnClickListener listener;

    //Toast
    Context context;

    //CONSTRUCTOR
    public WifiListAdapter(List<Net> data, Context context) {
        this.data = data;
        this.context = context;
    }

    //VIEW INFLATER METHOD
    /* Define la vista representativa de un item en la lista. Para ello la infla a partir del xml
    correspondiente y vamos guardando las vistas de cada fila mediante la subclase estática de
    WifiListViewHolder.
     */
    @Override
    public WifiListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false because RecyclerView attaches the row itself. The
        // adapter is each row's click listener and forwards clicks to the listener given to
        // setOnClickListener.
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.net_row, parent, false);
        row.setOnClickListener(this);
        WifiListViewHolder wifiListViewHolder = new WifiListViewHolder(row);
        return wifiListViewHolder;
    }

    //DATA BINDER METHOD
    /* Es llamado para que asocie el ViewHolder a un dato en una posición concreta de la lista. */
    @Override
    public void onBindViewHolder(final WifiListViewHolder holder, int position) {

        //ESSID TextView(Net(Name or ESSID))
        if(data.get(position).getNetName() != null) {

            // A net name, when present, is shown in place of the ESSID.
            holder.getNetESSIDTextView().setText(data.get(position).getNetName());

        } else {

            holder.getNetESSIDTextView().setText(data.get(position).getNetESSID());

        }

        //Intensity ImageView
        int readableIntensity = WifiManager.calculateSignalLevel(data.get(position).getNetIntensity(), 10);

        Log.e("intensity:", "" + readableIntensity);

        // calculateSignalLevel with 10 levels returns 0..9, so the upper check always passes.
        // Levels 8–9 show high, 6–7 medium, 4–5 low and 0–3 min. For example, level 6 is medium
        // and level 3 is min.
        if(readableIntensity <= WIFI_INTENSITY_HIGH && readableIntensity > WIFI_INTENSITY_MEDIUM) {

            holder.getIntensityImageView().setImageDrawable(context.getResources().getDrawable(R.drawable.wifi_intensity_high));

        } else if(readableIntensity <= WIFI_INTENSITY_MEDIUM && readableIntensity > WIFI_INTENSITY_LOW) {

            holder.getIntensityImageView().setImageDrawable(context.getResources().getDrawable(R.drawable.wifi_intensity_medium));

        } else if(readableIntensity <= WIFI_INTENSITY_LOW && readableIntensity > WIFI_INTENSITY_MIN) {

            holder.getIntensityImageView().setImageDrawable(context.getResources().getDrawable(R.drawable.wifi_intensity_low));

        } else {

            holder.getIntensityImageView().setImageDrawable(context.getResources().getDrawable(R.drawable.wifi_intensity_min));

        }

        //Netspot ImageView
        if(data.get(position).getNetNetspot()) {

            // The store type text is shown only for netspot nets. Both branches set visibility
            // because rows are recycled.
            holder.getNetNetspotImageView().setVisibility(View.VISIBLE);
            holder.getStoreTypeTextView().setVisibility(View.VISIBLE);

        } else {

            holder.getNetNetspotImageView().setVisibility(View.GONE);
            holder.getStoreTypeTextView().setVisibility(View.GONE);

        }

        //Store Type
        if(data.get(position).getStoreType() != null) {

            // Type names must match exactly, including case and accents. This list uses "Otro"
            // where the store list uses "Oficina", and both map to the "other" icon. Unknown types
            // fall to the default.
            String storeType = data.get(position).getStoreType();

            switch (storeType){

                case "Restaurante":
                    holder.getNetNetspotImageView().setImageDrawable(context.getResources().getDrawable(R.drawable.restaurant));
                    break;

                case "Otro":
                    holder.getNetNetspotImageView().setImageDrawable(context.getResources().getDrawable(R.drawable.other));
                    break;

                case "Bar":
                    holder.getNetNetspotImageView().setImageDrawable(context.getResources().getDrawable(R.drawable.pub));
                    break;

                case "Tienda":
                    holder.getNetNetspotImageView().setImageDrawable(context.getResources().getDrawable(R.drawable.shop));
                    break;

                case "Arte":
                    holder.getNetNetspotImageView().setImageDrawable(context.getResources().getDrawable(R.drawable.art));
                    break;

                case "Clínica":
                    holder.getNetNetspotImageView().setImageDrawable(context.getResources().getDrawable(R.drawable.pharmacy));
                    break;

                case "Ocio y Turismo":
                    holder.getNetNetspotImageView().setImageDrawable(context.getResources().getDrawable(R.drawable.joy));
                    break;

                case "Farmacia":
                    holder.getNetNetspotImageView().setImageDrawable(context.getResources().getDrawable(R.drawable.pharmacy));
                    break;

                case "Gimnasio":
                    holder.getNetNetspotImageView().setImageDrawable(context.getResources().getDrawable(R.drawable.gym));
                    break;

                case "Herbolario":
                    holder.getNetNetspotImageView().setImageDrawable(context.getResources().getDrawable(R.drawable.plant));
                    break;

                case "Hotel":
                    holder.getNetNetspotImageView().setImageDrawable(context.getResources().getDrawable(R.drawable.hotel));
                    break;

                case "Moda Infantil":
                    holder.getNetNetspotImageView().setImageDrawable(context.getResources().getDrawable(R.drawable.clothes));
                    break;


                case "Panadería":
                    holder.getNetNetspotImageView().setImageDrawable(context.getResources().getDrawable(R.drawable.cake));
                    break;

                case "Pastelería":
                    holder.getNetNetspotImageView().setImageDrawable(context.getResources().getDrawable(R.drawable.cupcake));
                    break;

                case "Peluquería":
                    holder.getNetNetspotImageView().setImageDrawable(context.getResources().getDrawable(R.drawable.hair));
                    break;

                default:
                    holder.getNetNetspotImageView().setImageDrawable(context.getResources().getDrawable(R.drawable.other));
                    break;

            }

            // The store type text shows the type when one exists, and is cleared when none does.
            holder.getStoreTypeTextView().setText(storeType);

        } else {

            // A net with no store type gets the home icon.
            holder.getNetNetspotImageView().setImageDrawable(context.getResources().getDrawable(R.drawable.home));
            holder.getStoreTypeTextView().setText("");

        }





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
        data.add(position, item);
        notifyItemInserted(position);
    }

    //ITEM INTERACTION METHOD
    /* Elimina el elemento de la posición indicada de data y lo notifica. */
    public void remove(int position) {
        data.remove(position);
        notifyItemRemoved(position);
    }

    //ITEM INTERACTION METHOD
    /* Comprueba en data si existe el parámetro. */
    public boolean exist(String netESSID) {

        // Linear scan over the whole list, named store entries included, compared by ESSID. Every
        // entry must have a non-null ESSID, and a null argument gives false.
        for(int i = 0; i<data.size(); i++) {

            if(data.get(i).getNetESSID().equals(netESSID)){

                return true;

            }

        }

        return false;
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
    public static class WifiListViewHolder extends RecyclerView.ViewHolder {

        //ATTRIBUTES

        //TextView
        private TextView netESSIDTextView;
        private TextView storeTypeTextView;

        //ImageView
        private ImageView intensityImageView;
        private ImageView netNetspotImageView;

        public WifiListViewHolder(View itemView) {
            super(itemView);

            // All four IDs must exist in net_row, otherwise the getters return null and binding
            // fails.
            intensityImageView = (ImageView) itemView.findViewById(R.id.intensity_imageview);
            netESSIDTextView = (TextView) itemView.findViewById(R.id.net_ESSID_textview);
            netNetspotImageView = (ImageView) itemView.findViewById(R.id.net_netspot_imageview);
            storeTypeTextView = (TextView) itemView.findViewById(R.id.store_type_textview);

        }

        //GETTERS AND SETTERS METHODS
        public TextView getNetESSIDTextView() {
            return netESSIDTextView;
        }

        public ImageView getIntensityImageView() {
            return intensityImageView;
        }

        public ImageView getNetNetspotImageView() {
            return netNetspotImageView;
        }

        public TextView getStoreTypeTextView() {
            return storeTypeTextView;
        }
    }


}
