package com.weltevan.netspot.activities;

import android.animation.LayoutTransition;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weltevan.netspot.R;
import com.weltevan.netspot.rate.AppRater;

/**
 * Clase BranchesActivity que muestra la actividad principal de la app.
 * El diseño de la actividad está especificado en un xml que se hereda en el método onCreate().
 * Permite que el usuario realice dos posibles acciones:
 *      1) El usuario quiere conectarse a una red Wifi sin conocer la clave.
 *      2) El usuario quiere administrar su propia red Wifi.
 */
public class BranchesActivity extends AppCompatActivity {

    /**
     * Key of the int extra that tells WifiActivity which button opened it. Its value is always
     * CONNECTEXTRA or ADMINEXTRA.
     */
    public static final String BRANCHESEXTRA = "BranchesExtra";
    public static final int CONNECTEXTRA = 0;
    public static final int ADMINEXTRA = 1;
    private Button adminButton;         //Botón de admin red
    private Button connectButton;   //Botón de connect red
    private ImageView dummyView;            //Dummy view para cerrar los info TextViews
    private Toolbar toolbar;                    //Barra de tareas
    private TextView questionConnectTextView;   //TextView de "Qué es esto?" conectar
    private TextView infoConnectTextView;   //TextView con información de conectar a una red
    private TextView questionAdminTextView; //TextView de "Qué es esto?" admin
    private TextView infoAdminTextView; //TextView con información de administrar una red
    /**
     * The layout must declare animateLayoutChanges. Otherwise getLayoutTransition() in onCreate
     * returns null and enabling CHANGING throws.
     */
    private RelativeLayout mainRelativeLayout;  //Layout principal que contiene todos los ID.
    private TextView menuNewsTextView; //TexView Novedad en menu superior
    /**
     * Método inflate() principal donde se establece el contenido que se visualizará en la pantalla del
     * usuario mediante un xml.
     * En el se inicializarán las variables y el correspondiente xml se cargará en la pantalla del
     * usuario. Cabe destacar también los Listener para saber que acción se ha seleccionado:
     *      1/ Si se pulsa que el usuario quiere conectarse a una red se cambia a la actividad
     *      correpondiente a conectarse.
     *      2/ Si el usuario se ha pulsado que quiere administrar una red se cambia a la actividad
     *      correspondiente.
     * @param savedInstanceState es un objeto Bundle que contiene el estado más reciente de los datos.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Constructor padre
        super.onCreate(savedInstanceState);
        //Establecer el contenido que se visualizará en la pantalla mediante un xml
        setContentView(R.layout.activity_branches);
        //Se inicializan las variables
        adminButton = (Button) findViewById(R.id.admin_my_net_button);
        connectButton = (Button) findViewById(R.id.connect_to_net_button);
        questionConnectTextView = (TextView) findViewById(R.id.tutorial_question_connect_textview);
        questionAdminTextView = (TextView) findViewById(R.id.tutorial_question_admin_textview);
        infoConnectTextView = (TextView) findViewById(R.id.tutorial_info_connect_textview);
        infoAdminTextView = (TextView) findViewById(R.id.tutorial_info_admin_textview);
        dummyView = (ImageView) findViewById(R.id.branches_dummyview);
        mainRelativeLayout = (RelativeLayout) findViewById(R.id.tutorial_branches_choose_relativelayout);
        toolbar = (Toolbar) findViewById(R.id.tutorial_branches_choose_toolbar);
        menuNewsTextView = (TextView) findViewById(R.id.tutorial_branches_menu_news_textview);
        toolbar.setTitle("");
        toolbar.showOverflowMenu();
        toolbar.setPopupTheme(R.style.OverFlowMenuTheme);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorFill));
        //Check si es la novedad se ha visto
        SharedPreferences prefs = getSharedPreferences("menunews", MODE_PRIVATE);
        // The flag defaults to true, so on the first launch the news label stays visible and the
        // flag is cleared at once. On every later launch the label is hidden. commit() writes
        // synchronously, so the flag is stored before onCreate continues.
        if (prefs.getBoolean("menunews", true)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("menunews", false);
            editor.commit();
        } else {
            //Quitar el TextView de novedad en el menu
            menuNewsTextView.setVisibility(View.GONE);
        }
        //Se checkea si se debe mostrar el solicitar calificación.
        AppRater.app_launched(this);
        //Se cargan las animaciones de cualquier cambio visual en el xml
        mainRelativeLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        //Listener del Dummy View
        dummyView.setOnClickListener(new View.OnClickListener() {
            /**
             * Método onClick con el que el ImageView ocupa el mismo espacio que los TextView informativos (info)
             * por lo que el textview no se verá si se pulsa sobre el ImageView (con mayor prioridad).
             * @param v vista actual a la que se le aplica el onClick.
             */
            @Override
            public void onClick(View v) {
                //Si el infoConnect es visible, entonces que se cierre.
                if (infoConnectTextView.getVisibility() == View.VISIBLE) {
                    // Both checks run on every tap, so one tap on the dummy view closes whichever
                    // info text is open.
                    infoConnectTextView.setVisibility(View.GONE);
                }
                //Si el infoAdmin es visible, entonces que se cierre.
                if (infoAdminTextView.getVisibility() == View.VISIBLE) {
                    infoAdminTextView.setVisibility(View.GONE);
                }
            }
        });
        //Listener del botón de administrar una red
        adminButton.setOnClickListener(new View.OnClickListener() {
            /**
             * Método onClick de administrar una red. Cuando se pulse se cambiará a la siguiente
             * actividad para administrar una red.
             * @param v vista actual a la que se le aplica el onClick.
             */
            @Override
            public void onClick(View v) {
                // Both buttons start the same WifiActivity, and only the BRANCHESEXTRA value
                // differs. This activity is not finished, so Back from WifiActivity returns here.
                Intent toWifi = new Intent(BranchesActivity.this, WifiActivity.class);
                toWifi.putExtra(BRANCHESEXTRA, ADMINEXTRA);
                startActivity(toWifi);
            }
        });
        //Listener del botón de conectar a una red
        connectButton.setOnClickListener(new View.OnClickListener() {
            /**
             * Método onClick de conectar a una red. Cuando se pulse se cambiará a la siguiente
             * actividad para conectar a una red.
             * @param v vista actual a la que se le aplica el onClick.
             */
            @Override
            public void onClick(View v) {
                Intent toWifi = new Intent(BranchesActivity.this, WifiActivity.class);
                toWifi.putExtra(BRANCHESEXTRA, CONNECTEXTRA);
                startActivity(toWifi);
            }
        });
        //Listener de la pregunta del botón de conectar a una red
        questionConnectTextView.setOnClickListener(new View.OnClickListener() {
            /**
             * Método onClick donde se tendrá una pequeña ayuda al usuario sobre el botón de conectar
             * a una red.
             * Cuando se pulse se despliega información relativa al botón.
             * @param v vista actual a la que se le aplica el onClick.
             */
            @Override
            public void onClick(View v) {
                //Se muestra u oculta el infoConnect al pulsar la pregunta.
                if (infoConnectTextView.getVisibility() == View.GONE) {
                    // The toggle tests only for GONE, so an INVISIBLE info text counts as shown
                    // and gets hidden. The other info text is always hidden below, so at most one
                    // of the two is visible at a time.
                    infoConnectTextView.setVisibility(View.VISIBLE);
                } else {
                    infoConnectTextView.setVisibility(View.GONE);
                }
                //Al mismo tiempo que se esconde el infoAdmin.
                infoAdminTextView.setVisibility(View.GONE);
            }
        });
        //Listener de la pregunta del botón de administrar una red
        questionAdminTextView.setOnClickListener(new View.OnClickListener() {
            /**
             * Método onClick donde se tendrá una pequeña ayuda al usuario sobre el botón de administrar
             * una red.
             * Cuando se pulse se despliega información relativa al botón.
             * @param v vista actual a la que se le aplica el onClick.
             */
            @Override
            public void onClick(View v) {
                //Se muestra u oculta el infoAdmin al pulsar la pregunta.
                if (infoAdminTextView.getVisibility() == View.GONE) {
                    // The rule mirrors the connect question: toggle this text and always hide the
                    // connect info, keeping at most one open.
                    infoAdminTextView.setVisibility(View.VISIBLE);
                } else {
                    infoAdminTextView.setVisibility(View.GONE);
                }
                //Al mismo tiempo que se esconde el infoConnect.
                infoConnectTextView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Al pulsar el botón de volver hacia atrás se lleva al usuario a la pantalla de inicio del
     * dispositivo en lugar de realizar la acción estándar.
     */
    @Override
    public void onBackPressed() {
        // Back opens the launcher instead of calling super. This activity is never finished by
        // Back and stays in its task, so returning to the app shows it again.
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(homeIntent);
    }

    /**
     * Crear y mostrar el menú.
     * @param menu es el objeto donde está el xml del menú.
     * @return se devuelve un true para mostrar el menú.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu resource must define action_profile, action_admin_nets, action_share and
        // action_near_me for onOptionsItemSelected to react to them.
        getMenuInflater().inflate(R.menu.activity_wifi_menu, menu);
        return true;
    }

    /**
     * Método llamado cuando se selecciona un botón del menú.
     *      1/ Se selecciona el botón de perfil de usuario.
     *      2/ Se selecciona el botón de administración de redes.
     *      3/ Se selecciona el botón de compartir por Whatsapp.
     *      4/ Se selecciona el botón de ver cercanía con comercios.
     * @param item Es el botón seleccionado.
     * @return true si se ha abierto el perfil o la administración de redes; en otro caso el resultado
     * del método del padre.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Manejar cuando se selecciona botón del action bar (Cualquier botón).
        int id = item.getItemId();

        //Con este if se maneja cuando se selecciona el perfil de usuario.
        if (id == R.id.action_profile) {
            Intent toProfile = new Intent(this, ProfileActivity.class);
            startActivity(toProfile);
            return true;
        } else if (id == R.id.action_admin_nets) { //Se administran las redes
            Intent toAdminNets = new Intent(this, AdminNetsActivity.class);
            startActivity(toAdminNets);
            return true;
        } else if (id == R.id.action_share) { //Se comparte por Whatsapp
            // Enviar un mensaje en WhatsApp específicamente.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // setPackage limits the share to WhatsApp. When WhatsApp is absent, startActivity
            // throws ActivityNotFoundException, which the catch turns into a toast instead of a
            // crash.
            sendIntent.setPackage("com.whatsapp");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Conéctate a mi Wi-Fi con un clic y sin contraseñas cuando " +
                    "vengas a casa. Descarga Netspot Gratis! https://www.app-download.example/descargar");
            sendIntent.setType("text/plain");
            //Intentar mandar el mensaje anterior
            try {
                startActivity(sendIntent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getApplicationContext(), "No se puede compartir por Whatsapp porque no está instalado", Toast.LENGTH_SHORT).show();
            }

        } else if (id == R.id.action_near_me) { //Se quiere saber que comercios están cerca
            Intent toNearMe = new Intent(this, NearMeActivity.class);
            startActivity(toNearMe);
        }

        // The share and near-me branches reach this line, as do ids no branch matches, so they
        // return the superclass result rather than true.
        return super.onOptionsItemSelected(item);
    }
}
