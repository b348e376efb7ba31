package com.weltevan.netspot.resthandlers;

import com.weltevan.netspot.templates.ConsultCheck;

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
 * The instance fields are replaced on each execute call, so one instance must not serve
 * overlapping requests. No Authorization header is set on this request.
 */
public class ManageConnectionHandler {
    /*
Handler que se encarga de gestionar permisos y solicitudes de permisos.
Se le pasa el BSSID de la red, el GCM del que realiza la petición, el permiso, la seguridad y el
ESSID de la red.
Devuelve un objeto ConsultCheck para saber el estado de la operación.
*/
        private URL postUrl;
        String formatData,response;
        ConsultCheck returned;
        HttpURLConnection con;

        public ConsultCheck execute(String netBSSID, String askerGCM, String netPermission, String netSecurity, String netESSID) {

            attempConnection(); //Try to set url
            // format returns the fixed error message when encoding fails. This body starts with
            // "Net_BSSID=" rather than an email, so the check below still cannot confuse the two.
            formatData = format(netBSSID, askerGCM, netPermission, netSecurity, netESSID);   //Apply format

            //Check url connection
            if (!formatData.equals("Oops, hemos tenido un problema, int\u00e9ntalo de nuevo m\u00e1s tarde")) {
                try {
                    //Trying connection
                    con = (HttpURLConnection) postUrl.openConnection();
                    // HttpURLConnection only accepts these settings before it connects.
                    con.setDoInput(true);
                    con.setDoOutput(true);
                    con.setRequestMethod("POST");
                    // The timeout is in milliseconds and covers only opening the connection. Its
                    // expiry arrives as SocketTimeoutException.
                    con.setConnectTimeout(RestConstants.MANAGE_CONNECTION_TIME_OUT);
                    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                    //Write data
                    OutputStream out = new BufferedOutputStream(con.getOutputStream());
                    // The body holds only URL-encoded ASCII, so the default charset of getBytes
                    // does not affect it.
                    out.write(formatData.getBytes());
                    out.flush();
                    // getResponseCode sends the request, so the body must be fully written and
                    // closed before it is called. The output stream cannot be reopened afterwards.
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
                        // Every line overwrites the previous one, so the JSON must come back on a
                        // single line.
                        response = line;
                    }
                    rd.close();

                    if (responseCode == HttpURLConnection.HTTP_OK) {   //Si código de respuesta 200 extraigo datos de json
                        returned = decodeJsonSuccess(response);
                    } else {    //Si error, extraigo el mensaje
                        // Failure bodies are decoded with the same error and message keys. A
                        // missing key or non-JSON text ends in the JSONException handler.
                        returned = decodeJsonFail(response);
                    }

                }catch (SocketTimeoutException e) {
                    // SocketTimeoutException extends IOException, so this catch must stay above
                    // that one. "true" marks the result as an error.
                    returned = new ConsultCheck("true", "Oops, hemos tenido un problema, int\u00e9ntalo de nuevo m\u00e1s tarde");
                } catch (IOException e) {
                    e.printStackTrace();
                    returned = new ConsultCheck("true", "Parece que no est\u00e1s conectado a internet");
                } catch (JSONException e) {
                    e.printStackTrace();
                    returned = new ConsultCheck("true", "Oops, hemos tenido un problema, int\u00e9ntalo de nuevo m\u00e1s tarde");
                } finally {
                    if (con != null) {
                        // Runs after success and after every caught exception, so an opened
                        // connection is always released.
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
            Instancio la url del servicio.
             */

            try {
                postUrl = new URL(RestConstants.MANAGE_CONNECTION_DIR);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        private String format(String netBSSID, String askerGCM, String netPermission, String netSecurity, String netESSID) {
        /*
        método para el formateo del contenido del post a envíar.
        Todos los caracteres codificados.
         */
            String formatNet;

            try {
                // Example: BSSID "aa:bb:cc:dd:ee:ff" is sent as
                // "Net_BSSID=aa%3Abb%3Acc%3Add%3Aee%3Aff". All five values are encoded, so & or =
                // inside one cannot split the fields.
                formatNet = "Net_BSSID=" + URLEncoder.encode(netBSSID, "UTF-8") +
                        "&Asker_GCM=" + URLEncoder.encode(askerGCM, "UTF-8") +
                        "&Net_Permission=" + URLEncoder.encode(netPermission, "UTF-8") +
                        "&Net_Security=" + URLEncoder.encode(netSecurity, "UTF-8") +
                        "&Net_ESSID=" + URLEncoder.encode(netESSID, "UTF-8");
            } catch (IOException e) {
                // UnsupportedEncodingException is an IOException. Returning the fixed message
                // makes execute skip the request and report the same text.
                e.printStackTrace();
                formatNet = "Oops, hemos tenido un problema, int\u00e9ntalo de nuevo m\u00e1s tarde";
            }

            return formatNet;
        }

    }
