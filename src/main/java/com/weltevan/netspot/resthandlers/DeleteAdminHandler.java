package com.weltevan.netspot.resthandlers;

import com.weltevan.netspot.templates.ConsultCheck;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All request state lives in instance fields that each execute call replaces, so one instance must
 * not serve overlapping requests.
 */
public class DeleteAdminHandler {
/*
Handler que se encarga de borrar un admin en la base de datos para la red indicada por el bssid.
Se le pasa el email y la contraseña y BSSID y si los datos
aportados son correctos y cuenta con permisos suficientes se borra del sistema.
Devuelve un objeto ConsultCheck para saber el estado de la operación.
*/
    private URL postUrl;
    String formatData,response;
    ConsultCheck returned;
    HttpURLConnection con;

    public ConsultCheck execute(String userEmail, String userPassword, String netBSSID) {

        attempConnection(); //Try to set url
        // On an encoding failure, format returns the fixed error message. Every real body starts
        // with "User_Email=", so the check below tells the two apart.
        formatData = format(userEmail, userPassword, netBSSID);   //Apply format

        //Check url connection
        if (!formatData.equals("Oops, hemos tenido un problema, int\u00e9ntalo de nuevo m\u00e1s tarde")) {
            try {
                //Trying connection
                con = (HttpURLConnection) postUrl.openConnection();
                // HttpURLConnection only accepts these settings before it connects, so they must
                // all come before the output stream is requested.
                con.setDoInput(true);
                con.setDoOutput(true);
                con.setRequestMethod("POST");
                // The timeout is in milliseconds and covers only opening the connection. Its
                // expiry is caught below as SocketTimeoutException.
                con.setConnectTimeout(RestConstants.DELETE_ADMIN_TIME_OUT);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                con.setRequestProperty("Authorization",UserInfo.USER_API_KEY);

                //Write data
                OutputStream out = new BufferedOutputStream(con.getOutputStream());
                // URL encoding leaves only ASCII characters, so the default charset used by
                // getBytes does not change the bytes sent.
                out.write(formatData.getBytes());
                out.flush();
                // getResponseCode sends the request, so writing and closing the body has to happen
                // first. The output stream is unavailable afterwards.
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
                    // Each line overwrites the previous one, so the JSON object has to arrive on
                    // one line.
                    response = line;
                }
                rd.close();

                if (responseCode == HttpURLConnection.HTTP_OK) {   //Si código de respuesta 200 extraigo datos de json
                    returned = decodeJsonSuccess(response);
                } else {    //Si error, extraigo el mensaje
                    // Non-200 bodies are read with the same error and message keys. A missing key
                    // or malformed JSON falls through to the JSONException handler.
                    returned = decodeJsonFail(response);
                }

            }catch (SocketTimeoutException e) {
                // This catch must precede the IOException catch, because SocketTimeoutException is
                // a subclass of it. "true" flags the result as an error.
                returned = new ConsultCheck("true", "Oops, hemos tenido un problema, int\u00e9ntalo de nuevo m\u00e1s tarde");
            } catch (IOException e) {
                e.printStackTrace();
                returned = new ConsultCheck("true", "Parece que no est\u00e1s conectado a internet");
            } catch (JSONException e) {
                e.printStackTrace();
                returned = new ConsultCheck("true", "Oops, hemos tenido un problema, int\u00e9ntalo de nuevo m\u00e1s tarde");
            } finally {
                if (con != null) {
                    // Runs whether the request succeeded or any caught exception occurred, so the
                    // connection is released either way.
                    con.disconnect();
                }
            }
        }
        else {
            returned = new ConsultCheck("true", "Oops, hemos tenido un problema, int\u00e9ntalo de nuevo m\u00e1s tarde");
        }

        return returned;
    }

    private ConsultCheck decodeJsonSuccess(String response) throws JSONException {
    /*
    Decodificador de respuesta de éxito del servidor.
     */

        JSONObject jsonObject = new JSONObject(response);

        //Extraigo campos
        String consultError = jsonObject.getString("error");
        String consultMessage = jsonObject.getString("message");

        //Monto resultado a devolver
        ConsultCheck decoded = new ConsultCheck(consultError, consultMessage);

        return decoded;
    }


    private ConsultCheck decodeJsonFail(String response) throws JSONException {
    /*
    Decodificador de respuesta de error del servidor.
     */

        JSONObject jsonObject = new JSONObject(response);

        //Extraigo campos.
        String consultError = jsonObject.getString("error");
        String consultMessage = jsonObject.getString("message");

        //Monto resultado a devolver.
        ConsultCheck decoded = new ConsultCheck(consultError, consultMessage);

        return decoded;
    }

    private void attempConnection() {

        /*
        Instancio la url del servicio para borrar admin.
         */

        try {
            postUrl = new URL(RestConstants.DELETE_ADMIN_DIR);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    private String format(String userEmail, String userPassword, String netBSSID) {
    /*
    método para el formateo del contenido del post a envíar.
    Todos los caracteres codificados.
     */
        String formatNet;

        try {
            // Example: BSSID "aa:bb:cc:dd:ee:ff" is sent as
            // "Net_BSSID=aa%3Abb%3Acc%3Add%3Aee%3Aff". Encoding keeps & and = inside values from
            // breaking the field list.
            formatNet = "User_Email=" + URLEncoder.encode(userEmail, "UTF-8") +
                    "&User_Password=" + URLEncoder.encode(userPassword, "UTF-8") +
                    "&Net_BSSID=" + URLEncoder.encode(netBSSID, "UTF-8");
        } catch (IOException e) {
            // UnsupportedEncodingException is an IOException. The fixed message returned here
            // tells execute not to send anything.
            e.printStackTrace();
            formatNet = "Oops, hemos tenido un problema, int\u00e9ntalo de nuevo m\u00e1s tarde";
        }

        return formatNet;
    }

}
