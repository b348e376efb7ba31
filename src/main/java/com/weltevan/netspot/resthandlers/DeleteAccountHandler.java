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
 * All request state lives in instance fields that each call to execute overwrites, so one instance
 * must not run two requests at the same time.
 */
public class DeleteAccountHandler {
/*
Handler que se encarga de borrar la cuenta de un usuario en la base de datos.
Se le pasa el email y la contraseña y si los datos aportados son correctos y
cuenta con permisos suficientes se borra del sistema.
Devuelve un objeto ConsultCheck para saber el estado de la operación.
*/
    private URL postUrl;
    String formatData,response;
    ConsultCheck returned;
    HttpURLConnection con;

    public ConsultCheck execute(String userEmail, String userPassword) {

        attempConnection(); //Try to set url
        // When encoding fails, format returns the fixed error message in place of a body. A real
        // body always starts with "User_Email=", so the comparison below cannot confuse the two.
        formatData = format(userEmail, userPassword);   //Apply format

        //Check url connection
        if (!formatData.equals("Oops, hemos tenido un problema, int\u00e9ntalo de nuevo m\u00e1s tarde")) {
            try {
                //Trying connection
                con = (HttpURLConnection) postUrl.openConnection();
                // These setters must run before the connection is opened, because
                // HttpURLConnection rejects them once it is connected.
                con.setDoInput(true);
                con.setDoOutput(true);
                con.setRequestMethod("POST");
                // This timeout only limits opening the connection, in milliseconds. When it
                // expires, it shows up as the SocketTimeoutException caught below.
                con.setConnectTimeout(RestConstants.DELETE_ACCOUNT_TIME_OUT);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                con.setRequestProperty("Authorization",UserInfo.USER_API_KEY);

                //Write data
                OutputStream out = new BufferedOutputStream(con.getOutputStream());
                // The body is URL-encoded and so is pure ASCII. The default charset used by
                // getBytes therefore gives the same bytes on every platform.
                out.write(formatData.getBytes());
                out.flush();
                // The body must be fully written and closed before getResponseCode, which sends
                // the request. The output stream cannot be opened after that.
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
                    // Only the last line read is kept, so the server must send the JSON object on
                    // a single line.
                    response = line;
                }
                rd.close();

                if (responseCode == HttpURLConnection.HTTP_OK) {   //Si código de respuesta 200 extraigo datos de json
                    returned = decodeJsonSuccess(response);
                } else {    //Si error, extraigo el mensaje
                    // Error bodies carry the same error and message keys. A missing key or a
                    // non-JSON body raises JSONException and ends in the generic message.
                    returned = decodeJsonFail(response);
                }

            } catch (SocketTimeoutException e) {
                // SocketTimeoutException extends IOException, so this catch must stay above that
                // one or the code does not compile. "true" is the error flag, in the same place as
                // the server's error field.
                returned = new ConsultCheck("true", "Oops, hemos tenido un problema, int\u00e9ntalo de nuevo m\u00e1s tarde");
            } catch (IOException e) {
                e.printStackTrace();
                returned = new ConsultCheck("true", "Parece que no est\u00e1s conectado a internet");
            } catch (JSONException e) {
                e.printStackTrace();
                returned = new ConsultCheck("true", "Oops, hemos tenido un problema, int\u00e9ntalo de nuevo m\u00e1s tarde");
            } finally {
                if (con != null) {
                    // This runs after success and after every caught failure, so an opened
                    // connection is always released.
                    con.disconnect();
                }
            }
        } else {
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
            postUrl = new URL(RestConstants.DELETE_ACCOUNT_DIR);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    private String format(String userEmail, String userPassword) {
    /*
    método para el formateo del contenido del post a envíar.
    Todos los caracteres codificados.
     */
        String formatNet;

        try {
            formatNet = "User_Email=" + URLEncoder.encode(userEmail, "UTF-8") +
                    "&User_Password=" + URLEncoder.encode(userPassword, "UTF-8");
        } catch (IOException e) {
            // UnsupportedEncodingException is an IOException. Returning the fixed message makes
            // execute skip the request.
            e.printStackTrace();
            formatNet = "Oops, hemos tenido un problema, int\u00e9ntalo de nuevo m\u00e1s tarde";
        }

        return formatNet;
    }

}
