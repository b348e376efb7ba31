/*
 * Posts a user's email, password and a network BSSID as a form to the endpoint in
 * RestConstants.UNREGISTER_NET_DIR and turns the JSON reply into a ConsultCheck. execute drives
 * each step in order: attempConnection sets postUrl, format builds the body, the request is sent,
 * and the reply's "error" and "message" fields are decoded whatever the status. Timeouts, I/O and
 * JSON failures are caught and returned as a ConsultCheck whose error value is "true" with a
 * Spanish message for the user. The fields hold per-call state that each execute overwrites, so
 * one instance should not run two calls at once.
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

public class UnregisterNetHandler {

    HttpURLConnection con;
    private URL postUrl;
    String formatData;
    String response;
    ConsultCheck returned;

    public ConsultCheck execute(String userEmail, String userPassword, String netBSSID) {
        attempConnection();
        formatData = format(userEmail, userPassword, netBSSID);
        // format returns this exact text only when encoding fails. A real body starts with
        // "User_Email=", so it can never match, and on a match no request is sent.
        if (!formatData.equals("Oops, hemos tenido un problema, inténtalo de nuevo más tarde")) {
            try {
                this.con = (HttpURLConnection) this.postUrl.openConnection();
                this.con.setDoInput(true);
                this.con.setDoOutput(true);
                this.con.setRequestMethod("POST");
                // The timeout covers only the connect phase, in milliseconds. Expiring there
                // raises the SocketTimeoutException caught below.
                this.con.setConnectTimeout(RestConstants.UNREGISTER_NET_TIME_OUT);
                this.con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                this.con.setRequestProperty("Authorization", UserInfo.USER_API_KEY);
                OutputStream out = new BufferedOutputStream(this.con.getOutputStream());
                // The body is URL-encoded and therefore plain ASCII, so getBytes gives the same
                // bytes under any ASCII-compatible default charset.
                out.write(formatData.getBytes());
                out.flush();
                out.close();
                int responseCode = this.con.getResponseCode();
                BufferedReader rd;
                if (responseCode == 200) {
                    rd = new BufferedReader(new InputStreamReader(this.con.getInputStream()));
                } else {
                    // Non-200 replies carry their body on the error stream, which can be null. The
                    // empty stream then leaves response as "", new JSONObject("") throws, and the
                    // caller gets the generic message.
                    rd = new BufferedReader(new InputStreamReader(this.con.getErrorStream() != null ? this.con.getErrorStream() : new ByteArrayInputStream(new byte[0])));
                }
                String line;
                response = "";
                // Each line overwrites the last, so only the final line of the body is kept. The
                // server's JSON must therefore arrive on one line.
                while ((line = rd.readLine()) != null) {
                    response = line;
                }
                rd.close();
                // Both branches read the same two fields, so a rejected request still returns the
                // server's own error and message.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    returned = decodeJsonSuccess(response);
                } else {
                    returned = decodeJsonFail(response);
                }
            } catch (SocketTimeoutException e) {
                returned = new ConsultCheck("true", "Oops, hemos tenido un problema, inténtalo de nuevo más tarde");
            } catch (IOException e) {
                e.printStackTrace();
                returned = new ConsultCheck("true", "Parece que no estás conectado a internet");
            } catch (JSONException e) {
                e.printStackTrace();
                returned = new ConsultCheck("true", "Oops, hemos tenido un problema, inténtalo de nuevo más tarde");
            } finally {
                if (con != null) {
                    this.con.disconnect();
                }
            }
        } else {
            returned = new ConsultCheck("true", "Oops, hemos tenido un problema, inténtalo de nuevo más tarde");
        }
        return returned;
    }

    /*
    * The server json response is built
    * with a field error and a field message.
    * */
    private ConsultCheck decodeJsonSuccess(String response) throws JSONException {
        // getString throws JSONException when a key is missing, and execute maps that to the
        // generic error message.
        JSONObject jsonObject = new JSONObject(response);
        String consultError = jsonObject.getString("error");
        String consultMessage = jsonObject.getString("message");
        ConsultCheck decoded = new ConsultCheck(consultError, consultMessage);
        return decoded;
    }

    /**
     * Parses exactly like decodeJsonSuccess, so both status branches in execute need the same
     * error and message fields.
     */
    private ConsultCheck decodeJsonFail(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        String consultError = jsonObject.getString("error");
        String consultMessage = jsonObject.getString("message");
        ConsultCheck decoded = new ConsultCheck(consultError, consultMessage);
        return decoded;
    }

    /**
     * The URL is rebuilt on every execute call. A malformed address is only logged, and postUrl
     * keeps whatever it held before.
     */
    private void attempConnection() {
        try {
            postUrl = new URL(RestConstants.UNREGISTER_NET_DIR);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    private String format(String userEmail, String userPassword, String netBSSID) {
        String message;
        try {
            message = "User_Email=" +
                    URLEncoder.encode(userEmail, "UTF-8") +
                    "&User_Password=" +
                    URLEncoder.encode(userPassword, "UTF-8") +
                    "&Net_BSSID=" +
                    URLEncoder.encode(netBSSID, "UTF-8");
        } catch (IOException e) {
            // UnsupportedEncodingException is an IOException, and every JVM must support UTF-8, so
            // this branch is not expected to run. Its message doubles as the marker that execute
            // tests for.
            e.printStackTrace();
            message = "Oops, hemos tenido un problema, inténtalo de nuevo más tarde";
        }
        return message;
    }
}
