package com.weltevan.netspot.resthandlers;

import com.weltevan.netspot.templates.User;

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
 * Each execute call overwrites the instance fields, so one instance must not run concurrent
 * logins. No Authorization header is sent with this request.
 */
public class LoginHandler {
/*
Handler que se encarga de devolver los datos de un usuario.
Se le pasa el email y la contraseña junto con el GCM y el identificador Android.
Devuelve un objeto usuario con todos los datos del usuario o, en caso
de error, un usuario con error y mensaje de error.
*/
    private URL postUrl;
    String formatData,response;
    User returned;
    HttpURLConnection con;

    public User execute(String userEmail, String userPassword, String userGCM, String userAndroid) {

        attempConnection(); //Try to set url
        // format returns the fixed error message when encoding fails. Because a real body starts
        // with "User_Email=", the comparison below is unambiguous.
        formatData = format(userEmail, userPassword, userGCM, userAndroid);   //Apply format

        //Check url connection
        if (!formatData.equals("Oops, hemos tenido un problema, int\u00e9ntalo de nuevo m\u00e1s tarde")) {
            try {
                //Trying connection
                con = (HttpURLConnection) postUrl.openConnection();
                // These settings have to be applied before the connection opens; afterwards
                // HttpURLConnection rejects them.
                con.setDoInput(true);
                con.setDoOutput(true);
                con.setRequestMethod("POST");
                // This is a 10-second limit, in milliseconds, on opening the connection only. Its
                // expiry is caught as SocketTimeoutException.
                con.setConnectTimeout(10000);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                //Write data
                OutputStream out = new BufferedOutputStream(con.getOutputStream());
                // All characters in the encoded body are ASCII, so the default charset of getBytes
                // gives identical bytes on every platform.
                out.write(formatData.getBytes());
                out.flush();
                // The request is sent by getResponseCode, so the body must be complete and closed
                // first.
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
                    // Only the last line is kept, so the server has to send the user JSON on one
                    // line.
                    response = line;
                }
                rd.close();

                if (responseCode == HttpURLConnection.HTTP_OK) {   //Si código de respuesta 200 extraigo datos de json
                    returned = decodeJsonSuccess(response);
                } else {    //Si error, extraigo el mensaje
                    // An error body only needs the error and message keys. Without them,
                    // JSONException produces the generic message.
                    returned = decodeJsonFail(response);
                }

            }catch (SocketTimeoutException e) {
                // Placed before the IOException catch because SocketTimeoutException is its
                // subclass. "true" is the error flag.
                returned = new User("true", "Oops, hemos tenido un problema, int\u00e9ntalo de nuevo m\u00e1s tarde");
            } catch (IOException e) {
                e.printStackTrace();
                returned = new User("true", "Parece que no est\u00e1s conectado a internet");
            } catch (JSONException e) {
                e.printStackTrace();
                returned = new User("true", "Oops, hemos tenido un problema, int\u00e9ntalo de nuevo m\u00e1s tarde");
            } finally {
                if (con != null) {
                    // Releases the connection after success and after every caught failure.
                    con.disconnect();
                }
            }
        }
        else {
            returned = new User("true", "Oops, hemos tenido un problema, int\u00e9ntalo de nuevo m\u00e1s tarde");
        }

        return returned;
    }

    private User decodeJsonSuccess(String response) throws JSONException {
    /*
    Decodificador de respuesta de éxito del servidor.
     */

        JSONObject jsonObject = new JSONObject(response);

        //Extraigo cada campo
        String userId = jsonObject.getString("User_Id");
        // Each of these eleven keys is required. If any one is missing, JSONException replaces the
        // whole user with the generic error.
        String userName = jsonObject.getString("User_Name");
        String userEmail = jsonObject.getString("User_Email");
        String userPassword = jsonObject.getString("User_Password");
        String userAge = jsonObject.getString("User_Age");
        String userGender = jsonObject.getString("User_Gender");
        String userAddress = jsonObject.getString("User_Address");
        String userGCM = jsonObject.getString("User_GCM");
        String userApiKey = jsonObject.getString("User_Api_Key");
        String consultError = jsonObject.getString("error");
        String consultMessage = jsonObject.getString("message");

        //Monto usuario a devolver
        User decoded = new User(userId, userName, userEmail, userPassword,
                userAge, userGender, userAddress, userGCM, userApiKey, consultError, consultMessage);

        return decoded;
    }


    private User decodeJsonFail(String response) throws JSONException {
    /*
    Decodificador de respuesta de error del servidor.
     */

        JSONObject jsonObject = new JSONObject(response);

        //Extraigo campos.
        String consultError = jsonObject.getString("error");
        String consultMessage = jsonObject.getString("message");

        //Monto usuario a devolver.
        User decoded = new User(consultError, consultMessage);

        return decoded;
    }

    private void attempConnection() {

        /*
        Instancio la url del servicio.
         */

        try {
            postUrl = new URL(RestConstants.LOGIN_DIR);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    private String format(String userEmail, String userPassword,  String userGCM, String userAndroid) {
    /*
    método para el formateo del contenido del post a envíar.
    Todos los caracteres codificados.
    */
        String formatNet;

        try {
            formatNet = "User_Email=" + URLEncoder.encode(userEmail, "UTF-8") +
                    "&User_Password=" + URLEncoder.encode(userPassword, "UTF-8") +
                    "&User_GCM=" + URLEncoder.encode(userGCM, "UTF-8") +
                    "&User_Android=" + URLEncoder.encode(userAndroid, "UTF-8");

        } catch (IOException e) {
            // UnsupportedEncodingException is an IOException. The fixed message returned here
            // makes execute skip the request.
            e.printStackTrace();
            formatNet = "Oops, hemos tenido un problema, int\u00e9ntalo de nuevo m\u00e1s tarde";
        }

        return formatNet;
    }

}
