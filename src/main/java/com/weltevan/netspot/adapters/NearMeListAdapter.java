/*
 * Fills a RecyclerView with one row per Store from a list it shares with its caller, and passes
 * row clicks on to one outside listener. onCreateViewHolder inflates near_me_row, sets the adapter
 * itself as the row's click listener and caches the row's views in a NearMeViewHolder.
 * onBindViewHolder then writes one Store into those cached views. The literal string "NULL" marks
 * an absent message, time or image URL, and the view for each such field is shown or set to gone
 * to match. add and remove change the shared list first and then notify the RecyclerView for that
 * single index.
 */
package com.weltevan.netspot.adapters;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltevan.netspot.R;
import com.weltevan.netspot.templates.Store;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * The adapter is the click listener of every row it creates, so the outside listener can be set or
 * replaced later without rebinding any row.
 */
public class NearMeListAdapter extends RecyclerView.Adapter<NearMeListAdapter.NearMeViewHolder> implements View.OnClickListener{

    //CONSTANTS
    final private int NET_ADDED = 1;
    final private int NET_NOT_ADDED = 0;

    //ATTRIBUTES
    private List<Store> data;
    /**
     * Stays null until setOnClickListener is called, and while it is null, row clicks do nothing.
     */
    private View.OnClickListener listener;

    //Toast
    Context context;

    //Activity
    private Activity activity;

    //CONSTRUCTOR
    public NearMeListAdapter(List<Store> data, Context context, Activity activity) {
        // The list is kept by reference, not copied, so caller and adapter see the same entries;
        // changes made outside add and remove must be followed by a notify call from the caller.
        this.data = data;
        this.context = context;
        this.activity = activity;
    }

    //VIEW INFLATER METHOD
    /* Define la vista representativa de un item en la lista. Para ello la infla a partir del xml
    correspondiente y vamos guardando las vistas de cada fila mediante la subclase estática de
    NearMeViewHolder.
     */
    @Override
    public NearMeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the row layout params from the
        // RecyclerView while leaving the attaching to the RecyclerView itself.
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.near_me_row, parent, false);
        // All rows share this adapter as listener, so onClick receives the clicked row view, not
        // its position.
        row.setOnClickListener(this);
        NearMeViewHolder nearMeViewHolder = new NearMeViewHolder(row);
        return nearMeViewHolder;
    }

    //DATA BINDER METHOD
    /* Es llamado para que asocie el ViewHolder a un dato en una posición concreta de la lista. */
    @Override
    public void onBindViewHolder(NearMeViewHolder holder, int position) {

        //Name TextView
        holder.getNearMeNameTextView().setText(data.get(position).getStoreName());

        //ESSID TextView
        if(!data.get(position).getStoreMessage().equals("NULL")) {

            // When a message exists it takes the place of the ESSID in this view, and the message
            // view below shows it too. Every getter compared with equals here must return a
            // non-null string.
            holder.getNearMeESSIDTextView().setText(data.get(position).getStoreMessage());

        } else {

            holder.getNearMeESSIDTextView().setText(data.get(position).getStoreESSID());

        }

        //Address&Distance
        String[] explodeAddress = data.get(position).getStoreAddress().split(",");
        // Only the part before the first comma is kept: for example "Calle Mayor 3, Madrid" with
        // distance "250 m" shows "Calle Mayor 3 - 250 m". An address with no comma is shown whole,
        // and an empty one still yields one empty element, so index 0 always exists.
        holder.getNearMeAddressTextView().setText(explodeAddress[0] + " - " + data.get(position).getStoreDistance());

        //Time
        if(!data.get(position).getStoreTime().equals("NULL")){

            // Visibility is set in both branches because holders are recycled: a row hidden for
            // one store must be shown again when bound to a store that has a time.
            holder.getNearMeTimeTextView().setVisibility(View.VISIBLE);
            holder.getNearMeTimeTextView().setText( data.get(position).getStoreTime() );

        } else {

            // GONE rather than INVISIBLE, so the row collapses the space the time would have
            // taken.
            holder.getNearMeTimeTextView().setVisibility(View.GONE);

        }

        //Image with Picasso
        if(!data.get(position).getStoreImageURL().equals("NULL")) {

            holder.getNearMeImageImageView().setVisibility(View.VISIBLE);
            Uri uri = Uri.parse(data.get(position).getStoreImageURL());
            Context ctx = holder.getNearMeImageImageView().getContext();
            // Picasso loads the image in the background and sets it when ready. A new request into
            // the same ImageView replaces an earlier one, so a recycled row does not keep loading
            // the previous store's picture.
            Picasso.with(ctx).load(uri).into( holder.getNearMeImageImageView() );

        } else {

            holder.getNearMeImageImageView().setVisibility(View.GONE);

        }

        //Store Type
        switch (data.get(position).getStoreType()){
            // Matching is exact, so case and accents count; any type not listed, or spelled
            // another way, gets the default icon. A null type throws NullPointerException, as any
            // switch on a null String does.
            case "Restaurante":
                holder.getNearMeTypeIconImageView().setImageDrawable( context.getResources().getDrawable( R.drawable.restaurant ));
                break;

            // "Oficina" shares its icon with the default branch.
            case "Oficina":
                holder.getNearMeTypeIconImageView().setImageDrawable( context.getResources().getDrawable( R.drawable.other ));
                break;

            case "Bar":
                holder.getNearMeTypeIconImageView().setImageDrawable( context.getResources().getDrawable( R.drawable.pub ));
                break;

            case "Tienda":
                holder.getNearMeTypeIconImageView().setImageDrawable( context.getResources().getDrawable( R.drawable.shop ));
                break;

            case "Arte":
                holder.getNearMeTypeIconImageView().setImageDrawable( context.getResources().getDrawable( R.drawable.art ));
                break;

            case "Ocio y Turismo":
                holder.getNearMeTypeIconImageView().setImageDrawable( context.getResources().getDrawable( R.drawable.joy ));
                break;

            // "Clínica" and "Farmacia" map to the same pharmacy icon.
            case "Clínica":
                holder.getNearMeTypeIconImageView().setImageDrawable( context.getResources().getDrawable( R.drawable.pharmacy ));
                break;

            case "Farmacia":
                holder.getNearMeTypeIconImageView().setImageDrawable( context.getResources().getDrawable( R.drawable.pharmacy ));
                break;

            case "Gimnasio":
                holder.getNearMeTypeIconImageView().setImageDrawable( context.getResources().getDrawable( R.drawable.gym ));
                break;

            case "Herbolario":
                holder.getNearMeTypeIconImageView().setImageDrawable( context.getResources().getDrawable( R.drawable.plant ));
                break;

            case "Hotel":
                holder.getNearMeTypeIconImageView().setImageDrawable( context.getResources().getDrawable( R.drawable.hotel ));
                break;

            case "Moda Infantil":
                holder.getNearMeTypeIconImageView().setImageDrawable( context.getResources().getDrawable( R.drawable.clothes ));
                break;


            case "Panadería":
                holder.getNearMeTypeIconImageView().setImageDrawable( context.getResources().getDrawable( R.drawable.cake ));
                break;

            case "Pastelería":
                holder.getNearMeTypeIconImageView().setImageDrawable( context.getResources().getDrawable( R.drawable.cupcake ));
                break;

            case "Peluquería":
                holder.getNearMeTypeIconImageView().setImageDrawable( context.getResources().getDrawable( R.drawable.hair ));
                break;

            default:
                holder.getNearMeTypeIconImageView().setImageDrawable( context.getResources().getDrawable( R.drawable.other ));
                break;


        }

        // Uses the same "NULL" test as the ESSID view above, so the message either fills both
        // views or neither.
        if(!data.get(position).getStoreMessage().equals("NULL")) {

            holder.getNearMeMessageTextView().setVisibility(View.VISIBLE);
            holder.getNearMeMessageTextView().setText( data.get(position).getStoreMessage() );

        } else {

            holder.getNearMeMessageTextView().setVisibility(View.GONE);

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
    public void add(Store item, int position) {
        // position may range from 0 to the current size inclusive. Out of range, the list throws
        // before any notify, so the RecyclerView is never told of a row that was not added.
        data.add(position, item);
        notifyItemInserted(position);
    }

    //ITEM INTERACTION METHOD
    /* Elimina el elemento de la posición indicada de data y lo notifica. */
    public void remove(int position) {
        // position must be from 0 to size minus one. Notifying only this index lets the rows below
        // shift without rebinding the whole list.
        data.remove(position);
        notifyItemRemoved(position);
    }

    //ITEM INTERACTION (ON CLICK EVENT) METHODS
    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Clicks made before a listener is set are dropped.
        if(listener != null) {
            listener.onClick(v);
        }
    }

    // CLASS ViewHolder
    /* GUARDA LA REFERENCIA A LAS VISTAS QUE CONTIENE UNA FILA.
    Usa mediante RecyclerView para recordar los componentes que ya se buscaron.
    Se usa como argumento en el onBindViewHolder.
     */
    public static class NearMeViewHolder extends RecyclerView.ViewHolder {

        //ATTRIBUTES

        //TextView
        private TextView nearMeNameTextView;
        private TextView nearMeESSIDTextView;
        private TextView nearMeAddressTextView;
        private TextView nearMeTimeTextView;
        private TextView nearMeMessageTextView;

        //ImageView
        private ImageView nearMeTypeIconImageView;
        /**
         * Holds the store picture; set to gone when the image URL is "NULL".
         */
        private ImageView nearMeImageImageView;

        public NearMeViewHolder(View itemView) {
            super(itemView);

            // All seven IDs must exist in near_me_row, otherwise the getters return null and binding
            // fails.
            nearMeTypeIconImageView = (ImageView) itemView.findViewById(R.id.store_type_icon_imageview);
            nearMeNameTextView = (TextView) itemView.findViewById(R.id.near_me_name_textview);
            nearMeAddressTextView = (TextView) itemView.findViewById(R.id.near_me_address_textview);
            nearMeESSIDTextView = (TextView) itemView.findViewById(R.id.near_me_essid_textview);
            nearMeMessageTextView = (TextView) itemView.findViewById(R.id.near_me_message_textview);
            nearMeTimeTextView = (TextView) itemView.findViewById(R.id.near_me_time_textview);
            nearMeImageImageView = (ImageView) itemView.findViewById(R.id.store_row_image_imageview);

        }

        //GETTERS AND SETTERS METHODS
        public TextView getNearMeNameTextView() {
            return nearMeNameTextView;
        }

        public ImageView getNearMeTypeIconImageView() {
            return nearMeTypeIconImageView;
        }

        /**
         * Despite its name, this view shows the store message instead of the ESSID whenever a
         * message exists.
         */
        public TextView getNearMeESSIDTextView() {
            return nearMeESSIDTextView;
        }

        public TextView getNearMeTimeTextView() {
            return nearMeTimeTextView;
        }

        public TextView getNearMeMessageTextView() {
            return nearMeMessageTextView;
        }

        public TextView getNearMeAddressTextView() {
            return nearMeAddressTextView;
        }

        public ImageView getNearMeImageImageView() {
            return nearMeImageImageView;
        }
    }

}
