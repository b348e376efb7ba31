/*
 * Sends an admin's change to a network's state, with the network identified by BSSID, to the
 * admin-disturb endpoint as a URL-encoded POST. It returns the server's error flag and message as
 * a ConsultCheck. execute sets postUrl through attempConnection, builds the body with format,
 * writes it, reads the reply and parses it. Encoding, network and JSON failures are returned as a
 * ConsultCheck with error "true" and a Spanish message rather than thrown.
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

public class AdminDisturbHandler {

    private URL postUrl;
    HttpURLConnection con;
    String response;
    ConsultCheck returned;
    String formatData;

    public ConsultCheck execute(String userEmail, String userPassword, String netBSSID, String netDisturb){

        attempConnection();

        formatData = format(userEmail, userPassword, netBSSID, netDisturb);
        // The body is compared with the failure text that format returns when encoding fails; the
        // two literals have to stay identical for this branch to trigger.
        if(!formatData.equals("Oops, hemos tenido un problema, inténtalo de nuevo más tarde")) {
            try {
                con = (HttpURLConnection) postUrl.openConnection();
                con.setDoInput(true);
                con.setDoOutput(true);
                con.setRequestMethod("POST");
                // Shares the add-net connect timeout; only connecting is bounded, not reading.
                con.setConnectTimeout(RestConstants.ADD_NET_TIME_OUT);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                //API KEY
                con.setRequestProperty("Authorization", UserInfo.USER_API_KEY);

                OutputStream out = new BufferedOutputStream(con.getOutputStream());

                out.write(formatData.getBytes());
                out.flush();
                // The body must be fully written and closed before getResponseCode, since the
                // connection accepts no more output once the response is read.
                out.close();

                BufferedReader rd;
                int responseCode = con.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
                } else {
                    // With no error stream the reader gets an empty byte stream, so response stays
                    // "" and the JSON decoders throw, ending in the generic message.
                    rd = new BufferedReader(new InputStreamReader(con.getErrorStream() != null ? con.getErrorStream() : new ByteArrayInputStream(new byte[0])));
                }

                String line;
                response = "";
                // Only the last line survives this loop, so the reply must fit on one line to be
                // parsed.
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
                // Listed ahead of IOException, its superclass, so a timeout yields the retry
                // message rather than the offline one.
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

    /**
     * Parses the same way as the success path, so a non-200 JSON reply passes its own error and
     * message through unchanged.
     */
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

    /**
     * A malformed address is only printed, leaving postUrl as it was; execute then uses whatever
     * postUrl holds.
     */
    private void attempConnection(){
        try {
            postUrl = new URL(RestConstants.ADMIN_DISTURB_DIR);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The disturb value goes out under the Net_State key; every field is URL-encoded in UTF-8 and
     * joined with &.
     */
    private String format(String userEmail, String userPassword, String netBSSID, String netDisturb) {
        try {
            return "User_Email=" + URLEncoder.encode(userEmail, "UTF-8") + "&" +
                    "User_Password=" + URLEncoder.encode(userPassword, "UTF-8") + "&" +
                    "Net_BSSID=" + URLEncoder.encode(netBSSID, "UTF-8") + "&" +
                    "Net_State=" + URLEncoder.encode(netDisturb, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "Oops, hemos tenido un problema, inténtalo de nuevo más tarde";
        }
    }

}
