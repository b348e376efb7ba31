package com.weltevan.netspot.resthandlers;

import android.util.Log;

import com.weltevan.netspot.templates.Net;
import com.weltevan.netspot.userinfo.UserInfo;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request state sits in instance fields that each execute call overwrites, so one instance must
 * not run two requests at once. The returned list is never empty.
 */
public class GetNearStoreNetsHandler {
/*
Handler que se encarga de extraer las redes más cercanas a las coordenadas indicadas.
Se le pasa el email y la contraseña junto con las coordenadas.
Devuelve un listado de redes.
En caso de error, la primera posición contendrá error y mensaje de error.
*/
    private URL postUrl;
    String formatData,response;
    /**
     * Every top-level key other than error and message is counted as a net by decodeJsonSuccess.
     */
    final private int OUTBOUNDSOBJECTS = 2;    //Número de objetos fuera de net en el json (error y mensaje)
    List <Net> returned;
    HttpURLConnection con;

    public List<Net> execute(String userEmail, String userPassword, String userLatitude, String userLongitude) {

        attempConnection(); //Try to set url
        // On an encoding failure, format returns the fixed error message. A real body begins with
        // "User_Email=", so the check below cannot mistake one for the other.
        formatData = format(userEmail, userPassword, userLatitude, userLongitude);   //Apply format
        // A new list is made on every call. Decoders only assign it when they return, so on any
        // failure it is still empty and the error Net becomes its only element.
        returned = new ArrayList<Net>();    //Instancio respuesta

        //Check url connection
        if (!formatData.equals("Oops, hemos tenido un problema, int\u00e9ntalo de nuevo m\u00e1s tarde")) {
            try {
                //Trying connection
                con = (HttpURLConnection) postUrl.openConnection();
                // These settings are only accepted before the connection opens.
                con.setDoInput(true);
                con.setDoOutput(true);
                con.setRequestMethod("POST");
                // 10000 ms gives a 10-second limit on opening the connection. Expiry arrives as
                // SocketTimeoutException.
                con.setConnectTimeout(10000);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                con.setRequestProperty("Authorization",UserInfo.USER_API_KEY);

                //Write data
                OutputStream out = new BufferedOutputStream(con.getOutputStream());
                // The URL-encoded body is pure ASCII, so the default charset of getBytes makes no
                // difference.
                out.write(formatData.getBytes());
                out.flush();
                // getResponseCode sends the request, so the body must be written and closed before
                // it is called.
                out.close();

                //Tomo el código de respuesta del servidor
                int responseCode = con.getResponseCode();
                BufferedReader rd;
                if (responseCode == HttpURLConnection.HTTP_OK) {   //Si código de respuesta 200
                    rd = new BufferedReader(new InputStreamReader(con.getInputStream()));   //Leo
                } else {    //Si código de error
                    rd = new BufferedReader(new InputStreamReader(con.getErrorStream() != null ? con.getErrorStream() : new ByteArrayInputStream(new byte[0])));   //Leo
                }
                String line;
                response = "";
                while ((line = rd.readLine()) != null) {
                    // Only the final line survives this loop, so the JSON must be sent on a single
                    // line.
                    response = line;
                }
                rd.close();

                if (responseCode == HttpURLConnection.HTTP_OK) {   //Si código de respuesta 200 extraigo datos de json
                    returned = decodeJsonSuccess(response);
                } else {    //Si error, extraigo el mensaje
                    // Error bodies are expected to carry error and message. Anything else leads to
                    // the JSONException handler.
                    returned = decodeJsonFail(response);
                }

            }catch (SocketTimeoutException e) {
                // SocketTimeoutException is an IOException, so this catch has to stay first.
                // "true" marks the Net as an error entry.
                returned.add(new Net("true", "Oops, hemos tenido un problema, int\u00e9ntalo de nuevo m\u00e1s tarde"));
            } catch (IOException e) {
                e.printStackTrace();
                returned.add(new Net("true", "Parece que no est\u00e1s conectado a internet"));
            } catch (JSONException e) {
                e.printStackTrace();
                returned.add(new Net("true", "Oops, hemos tenido un problema, int\u00e9ntalo de nuevo m\u00e1s tarde"));
            } finally {
                if (con != null) {
                    // Runs after success and after every caught failure, releasing the connection
                    // in both cases.
                    con.disconnect();
                }
            }
        }
        else {
            returned.add(new Net("true", "Oops, hemos tenido un problema, int\u00e9ntalo de nuevo m\u00e1s tarde"));
        }

        return returned;
    }

    private List<Net> decodeJsonSuccess(String response) throws JSONException {
    /*
    Decodificador de respuesta de éxito del servidor.
    El Array Json puede o no contener información, si no lo contiene el sistema
    no falla, simplemente devuelve un listado con error y mensaje de error, para
    cualquiera de los 2 casos los 2 primeros campos mostrarán error y mensaje de error.
     */
        List<Net> decoded = new ArrayList<Net>();
        JSONObject jsonObject = new JSONObject(response);
        Log.e("response",response);
        //Extraigo campos
        String consultError = jsonObject.getString("error");
        String consultMessage = jsonObject.getString("message");

        // Nets are keyed "0", "1", and so on. Example: keys error, message, "0" and "1" give a
        // length of 4, so 2 nets are read. A gap in the numbering or any extra top-level key makes
        // getJSONObject throw JSONException.
        if (jsonObject.length() > OUTBOUNDSOBJECTS) {    //Continúo si datos fuera error y mensaje
            //Extraigo cada posición del json
            for (int i = 0; i < (jsonObject.length() - OUTBOUNDSOBJECTS); i++) {

                //Extraigo la red de la posición i
                JSONObject jsonObjectSub = jsonObject.getJSONObject(""+i);

                //Extraigo datos de cada una de las redes. Son tantas como el tamaño del json menos los objetos fuera de red
                String netName = jsonObjectSub.getString("Net_Name");
                String netESSID = jsonObjectSub.getString("Net_ESSID");
                String netBSSID = jsonObjectSub.getString("Net_BSSID");
                String storeType = jsonObjectSub.getString("Store_Type");
                String storeFB = jsonObjectSub.getString("Store_FB");

                //Creo red con los datos extraídos
                Net net = new Net(netName, netESSID, netBSSID, consultError, consultMessage, storeType, storeFB);
                // Each net also carries the top-level error and message, so callers can read the
                // status from the first element in every case.
                decoded.add(net);   //Añado red
            }
        }
        else {  //Si array sin resultados
            Log.e("jsonArray","Empty Array");
            // With no nets, the list still gets one entry holding only the error and message.
            decoded.add(new Net(consultError, consultMessage));
        }

        return decoded;
    }


    private List<Net> decodeJsonFail(String response) throws JSONException {
    /*
    Decodificador de respuesta de error del servidor.
     */

        List<Net> decoded = new ArrayList<Net>();
        JSONObject jsonObject = new JSONObject(response);
        Log.e("response",response);
        //Extraigo campos
        String consultError = jsonObject.getString("error");
        String consultMessage = jsonObject.getString("message");

        // A failed response always yields exactly one Net, holding just the status.
        decoded.add(new Net(consultError, consultMessage));

        return decoded;
    }

    private void attempConnection() {

        /*
        Instancio la url del servicio.
         */

        try {
            postUrl = new URL(RestConstants.NEAR_STORE_NETS_DIR);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    private String format(String userEmail, String userPassword, String userLatitude, String userLongitude) {
    /*
    método para el formateo del contenido del post a envíar.
    Todos los caracteres codificados.
     */
        String formatNet;

        try {
            // Example: latitude "40.4" and longitude "-3.7" pass through unchanged, since digits,
            // "." and "-" are not escaped. Characters such as & or space would be escaped.
            formatNet = "User_Email=" + URLEncoder.encode(userEmail, "UTF-8") +
                    "&User_Password=" + URLEncoder.encode(userPassword, "UTF-8") +
                    "&User_Latitude=" + URLEncoder.encode(userLatitude, "UTF-8") +
                    "&User_Longitude=" + URLEncoder.encode(userLongitude, "UTF-8");
        } catch (IOException e) {
            // UnsupportedEncodingException is an IOException. Returning the fixed message makes
            // execute skip the request.
            e.printStackTrace();
            formatNet = "Oops, hemos tenido un problema, int\u00e9ntalo de nuevo m\u00e1s tarde";
        }

        return formatNet;
    }

}
