/*
 * Posts a new network's details plus the user's credentials to the add-net endpoint as a
 * URL-encoded form and turns the JSON reply into a ConsultCheck of error flag and message. execute
 * runs the steps in order: attempConnection sets postUrl, format builds the body, the connection
 * is written and then read, and one of the two decoders parses the reply. Encoding, network and
 * JSON failures become a ConsultCheck with error "true" and a Spanish message for the user rather
 * than an exception.
 */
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

public class AddNetHandler {

    private URL postUrl;
    /**
     * These fields hold per-call state that each execute call overwrites, so they describe only
     * the latest request.
     */
    HttpURLConnection con;
    String response;
    ConsultCheck returned;
    String formatData;

    public ConsultCheck execute(String userEmail, String userPassword, String netESSID, String netBSSID,
                                String netPassword, String netLatitude, String netLongitude){

        attempConnection();

        formatData = format(userEmail, userPassword, netESSID, netBSSID, netPassword, netLatitude, netLongitude);
        // format reports failure by returning this exact text in place of a body, so the literal
        // here must match the one format returns, or that message would be posted as form data.
        if(!formatData.equals("Oops, hemos tenido un problema, inténtalo de nuevo más tarde")) {
            try {
                con = (HttpURLConnection) postUrl.openConnection();
                con.setDoInput(true);
                con.setDoOutput(true);
                con.setRequestMethod("POST");
                con.setConnectTimeout(RestConstants.ADD_NET_TIME_OUT);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                //API KEY
                con.setRequestProperty("Authorization", UserInfo.USER_API_KEY);

                OutputStream out = new BufferedOutputStream(con.getOutputStream());

                // URL-encoded text is pure ASCII, so getBytes with the default charset sends it
                // unchanged.
                out.write(formatData.getBytes());
                out.flush();
                out.close();

                BufferedReader rd;
                int responseCode = con.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
                } else {
                    // Non-200 bodies come from the error stream; if there is none, an empty byte
                    // stream is read and response stays empty. JSONObject rejects empty text, so
                    // the JSONException handler returns the generic message.
                    rd = new BufferedReader(new InputStreamReader(con.getErrorStream() != null ? con.getErrorStream() : new ByteArrayInputStream(new byte[0])));
                }

                String line;
                response = "";
                // Each line replaces the previous one, so only the body's last line is parsed.
                while ((line = rd.readLine()) != null) {
                    response = line;
                }
                rd.close();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    returned = decodeJsonSuccess(response);
                } else {
                    returned = decodeJsonFail(response);
                }

            } catch (SocketTimeoutException e) {
                // This catch precedes the IOException one because SocketTimeoutException is its
                // subclass and would otherwise be reported as having no internet.
                returned = new ConsultCheck("true", "Oops, hemos tenido un problema, inténtalo de nuevo más tarde");
            } catch (IOException e) {
                e.printStackTrace();
                returned = new ConsultCheck("true", "Parece que no estás conectado a internet");
            } catch (JSONException e) {
                e.printStackTrace();
                returned = new ConsultCheck("true", "Oops, hemos tenido un problema, inténtalo de nuevo más tarde");
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
        } else{
            returned =  new ConsultCheck("true", "Oops, hemos tenido un problema, inténtalo de nuevo más tarde");
        }

        return returned;
    }

    /**
     * Both keys are required; a missing key or non-JSON text throws JSONException, which execute
     * maps to the generic failure.
     */
    private ConsultCheck decodeJsonSuccess(String response) throws JSONException {

        JSONObject jsonObject;
        String consultError;
        String consultMessage;

        jsonObject = new JSONObject(response);

        consultError = jsonObject.getString("error");
        consultMessage = jsonObject.getString("message");

        ConsultCheck decoded = new ConsultCheck(consultError, consultMessage);

        return decoded;
    }

    private ConsultCheck decodeJsonFail(String response) throws JSONException {

        JSONObject jsonObject;
        String consultError;
        String consultMessage;

        jsonObject = new JSONObject(response);

        consultError = jsonObject.getString("error");
        consultMessage = jsonObject.getString("message");

        ConsultCheck decoded = new ConsultCheck(consultError, consultMessage);

        return decoded;
    }


    private void attempConnection(){
        try {
            postUrl = new URL(RestConstants.ADD_NET_DIR);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Values are UTF-8 URL-encoded and joined as key=value pairs with &, so an ESSID "Casa 2"
     * becomes Net_ESSID=Casa+2. The caught IOException is the UnsupportedEncodingException that
     * encode declares, and it is answered with the shared failure text.
     */
    private String format(String userEmail, String userPassword, String netESSID, String netBSSID,
                          String netPassword, String netLatitude, String netLongitude) {
        try {
            return "User_Email=" + URLEncoder.encode(userEmail, "UTF-8") + "&" +
                    "User_Password=" + URLEncoder.encode(userPassword, "UTF-8") + "&" +
                    "Net_ESSID=" + URLEncoder.encode(netESSID, "UTF-8") + "&" +
                    "Net_BSSID=" + URLEncoder.encode(netBSSID, "UTF-8") + "&" +
                    "Net_Password=" + URLEncoder.encode(netPassword, "UTF-8") + "&" +
                    "Net_Latitude=" + URLEncoder.encode(netLatitude, "UTF-8") + "&" +
                    "Net_Longitude=" + URLEncoder.encode(netLongitude, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "Oops, hemos tenido un problema, inténtalo de nuevo más tarde";
        }
    }

}
